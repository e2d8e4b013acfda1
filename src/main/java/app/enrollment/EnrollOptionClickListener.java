/*
 * Sends a tap on one of the enrollment choices to the next screen, chosen by the index fixed at
 * construction. It then finishes the enrollment page, so that page is removed from the back stack.
 */
package app.enrollment;

import android.content.Intent;
import android.view.View;

import app.integrity.AgentLogger;

import com.zenroren.device.security.EnrollPage;
import com.zenroren.device.security.LoginPage;
import com.zenroren.device.security.QrCodeScanner;
import com.zenroren.device.security.SubscribePage;

public final class EnrollOptionClickListener implements View.OnClickListener {

    /**
     * Index 0 opens the login screen and 1 opens the QR scanner. Any other value, including an
     * out-of-range one, opens the subscribe screen.
     */
    public final int index;
    public final EnrollPage page;

    public EnrollOptionClickListener(EnrollPage enrollPage, int which) {
        this.index = which;
        this.page = enrollPage;
    }

    @Override
    public void onClick(View view) {
        switch (index) {

            case 0:
                AgentLogger.logAndUpload(page, "Login based enrollment started.");
                page.startActivity(new Intent(page, LoginPage.class));
                page.finish();
                break;


            case 1:
                AgentLogger.logAndUpload(page, "QR Code enrollment started");
                Intent intent = new Intent(page, QrCodeScanner.class);
                // The scanner gets the login screen class and a corporate enrollment type as
                // extras. Only the two enrollment branches log and upload a start message.
                intent.putExtra("targetClass", LoginPage.class);
                intent.putExtra("enrollType", "CorpEnrollment");
                page.startActivity(intent);
                page.finish();
                break;

            default:
                page.startActivity(new Intent(page, SubscribePage.class));
                page.finish();

        }
    }
}
