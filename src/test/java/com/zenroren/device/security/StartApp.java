package com.zenroren.device.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import agentservice.AgentServiceStandIn;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), the host's part and not a test: runs the app in Robolectric with the
 * SOAP stand-in up and the app's server setting pointing at it, launches the manifest's launcher
 * activity as Android's launcher does, follows the screens it hands on to, and writes a PNG of the
 * screen that stays. Surefire runs it only by name: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            server.trustInThisJvm();
            Application app = RuntimeEnvironment.getApplication();
            // Android installs the app's content providers (Firebase's initialiser) when its process starts.
            Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverurl", server.httpsUrl()).commit();
            // A device that has been through Android's setup wizard, with the app just installed.
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen;
            while (true) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
                screen = controller.get();
                if (!screen.isFinishing()) {
                    controller.start().postCreate(null).resume().visible();
                    break;
                }
                intent = shadowOf(screen).getNextStartedActivity();
            }
            View decor = screen.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + screen.getClass().getName() + ", server " + server.httpsUrl() + "; screen: " + png);
        } finally {
            server.stop();
        }
    }
}
