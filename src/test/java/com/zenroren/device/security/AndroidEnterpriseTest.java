package com.zenroren.device.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import agentservice.AgentServiceStandIn;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.admin.SetupComplete;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkAccountClientStandIn.class)
public class AndroidEnterpriseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final ComponentName admin = DeviceAdminPolicy.getComponentName(context);
    private AgentServiceStandIn server;

    @Before
    public void startServerOnAWorkProfile() throws Exception {
        server = new AgentServiceStandIn().start();
        server.trustInThisJvm();
        server.addAccount("ann@example.com", "secret", "5150");
        prefs.edit().putString("serverurl", server.httpsUrl()).putString("fcm_token", "push-token-1").commit();
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        LoginPage.statusMessage = "";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void withPlayReadyTheWorkAccountIsAddedFromTheTokenAndTheLoginGoesOn() throws Exception {
        install("com.android.vending", 81531400);
        install("com.google.android.gms", 12800000);
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        LoginPageTest.await(() -> "Android Enterprise environment initialization success.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(context.getSystemService(DevicePolicyManager.class).getApplicationRestrictions(admin, "com.google.android.gms")
                .getBoolean("enableWorkAccountAdmin"));

        ((EditText) page.findViewById(R.id.userideditor)).setText("ann@example.com");
        ((EditText) page.findViewById(R.id.passwordeditor)).setText("secret");
        page.findViewById(R.id.loginbutton).performClick();
        LoginPageTest.await(page::isFinishing);
        assertEquals(1, server.calls("afwEnroll").size());
        assertEquals(1, AccountManager.get(context).getAccountsByType("com.google.work").length);
        assertTrue(page.initialized);
        assertTrue(prefs.getBoolean("enrolled", false));
        assertEquals(SetupComplete.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
