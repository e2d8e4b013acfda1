/*
 * Robolectric tests of EnablePermission. The continue button requests a permission the app lacks,
 * and a denied or empty result shows a not-granted message on the page. A later continue still
 * opens MainPage.
 */
package com.zenroren.device.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EnablePermissionTest {
    @Test
    public void continueAsksForEachMissingPermissionThenOpensTheMainPage() {
        Application app = RuntimeEnvironment.getApplication();
        // Only GET_ACCOUNTS is denied while the contacts permissions are granted, so it must be
        // the permission named first in the request.
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        EnablePermission page = Robolectric.buildActivity(EnablePermission.class).setup().get();
        page.findViewById(R.id.permissioncontinue).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
        // Robolectric records the request without answering it, so the test delivers the result
        // itself, here a denial.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission could not be granted!", ((TextView) page.findViewById(R.id.permissionstatus)).getText().toString());

        // The second continue opens MainPage even though GET_ACCOUNTS is still denied.
        page.findViewById(R.id.permissioncontinue).performClick();
        assertEquals(MainPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInterruptedRequestWithEmptyResultsIsShownAsNotGranted() {
        EnablePermission page = Robolectric.buildActivity(EnablePermission.class).setup().get();
        // Empty arrays model a request that was cut short; the page treats having no result as not
        // granted.
        page.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("Permission could not be granted!", ((TextView) page.findViewById(R.id.permissionstatus)).getText().toString());
    }
}
