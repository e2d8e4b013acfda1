/*
 * Robolectric tests of EnrollPage's three buttons and of the SubscribePage that one of them opens.
 * choose builds a new page for each click, checks the page finishes, and returns the intent it
 * started, so each button is tested on its own page.
 */
package com.zenroren.device.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnrollPageTest {
    /**
     * The next started activity is read from the shadow, so the page must have started one or the
     * caller gets null.
     */
    private static Intent choose(int button) {
        EnrollPage page = Robolectric.buildActivity(EnrollPage.class).setup().get();
        page.findViewById(button).performClick();
        assertTrue(page.isFinishing());
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void eachChoiceOpensItsScreenAndSubscribeShowsItsLinks() {
        assertEquals(LoginPage.class.getName(), choose(R.id.gotologinbutton).getComponent().getClassName());
        // The scanner receives its next screen, LoginPage, and the enrolment type, CorpEnrollment,
        // as extras.
        Intent scan = choose(R.id.gotoqrscanbutton);
        assertEquals(QrCodeScanner.class.getName(), scan.getComponent().getClassName());
        assertEquals(LoginPage.class, scan.getSerializableExtra("targetClass"));
        assertEquals("CorpEnrollment", scan.getStringExtra("enrollType"));
        Intent subscribe = choose(R.id.gotosubscribebutton);
        assertEquals(SubscribePage.class.getName(), subscribe.getComponent().getClassName());

        // SubscribePage is started with the exact intent EnrollPage built, so any extras in it
        // reach the page.
        SubscribePage page = Robolectric.buildActivity(SubscribePage.class, subscribe).setup().get();
        CharSequence text = ((TextView) page.findViewById(R.id.subscribetitle)).getText();
        // The title text must be Spanned, and its two URL spans come back in order: a pricing
        // page, then a support mail address.
        URLSpan[] links = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertEquals("https://www.vendor.example/Account/Pricing", links[0].getURL());
        assertEquals("mailto:support@vendor.example", links[1].getURL());
    }
}
