/*
 * Robolectric test of EulaPage: the agreement text comes with the app, and pressing Agree stores
 * eula_accepted as true in the default preferences and finishes the page.
 */
package com.zenroren.device.security;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EulaPageTest {
    @Test
    public void theBuiltInEulaIsShownAndAgreeingRecordsIt() {
        EulaPage page = Robolectric.buildActivity(EulaPage.class).setup().get();
        assertTrue(((TextView) page.findViewById(R.id.EulaText)).getText().toString().startsWith("END USER LICENSE AGREEMENT"));
        page.findViewById(R.id.Agree).performClick();
        // The default is false, so a key that was never written fails this check.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(page).getBoolean("eula_accepted", false));
        assertTrue(page.isFinishing());
    }
}
