/*
 * Maps an account status string to a licence prompt: for each status it recognises, it starts
 * LicensePromptActivity with type, status and message extras, posts a notification that reuses the
 * same Intent, and returns true. The Context arrives through the constructor and is kept in the
 * untyped other field, so the object must be built with a Context before notifyAccountStatus is
 * called.
 */
package app.license;

import android.content.Context;
import android.content.Intent;

import app.agentutil.DeviceUtils2;

import com.zenroren.device.license.LicensePromptActivity;

/**
 * The licence check over a Context: notifyAccountStatus opens the licence prompt for an account
 * status that ends the service. The library-copy kinds of this class (1 to 5) are in
 * LicenseCheckerLibraryCopies, outside the build.
 */
public class LicenseChecker {

    // Selects which role this instance plays; set by the constructors.
    public final int kind;
    public Object value;
    /**
     * Public and untyped; notifyAccountStatus casts it back to Context, so storing anything else
     * here makes that call throw ClassCastException.
     */
    public Object other;

    public LicenseChecker(Context context) {
        this.kind = 0;
        this.value = LicenseChecker.class.getSimpleName();
        this.other = context;
    }

    /**
     * Returns true only for suspended, cancelled, retired and deletedDevice; any other status
     * returns false with no side effect. Matching is exact and case-sensitive, and a null status
     * throws NullPointerException.
     */
    public boolean notifyAccountStatus(String accountStatus) {
        Context context = (Context) this.other;
        if (accountStatus.equals("suspended")) {
            String mes = "The Exemplar MDM account has been suspended. If this is an error, please contact support@exemplar.example";
            Intent intent = new Intent(context, LicensePromptActivity.class);
            // Required when the Context is not an Activity, such as an application context,
            // because starting an activity from it without a new task fails.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", "account");
            intent.putExtra("status", accountStatus);
            intent.putExtra("message", mes);
            context.startActivity(intent);
            DeviceUtils2.showNotification(context, "Exemplar®: Account Notification", mes, intent, "mdm_license_validation");
            return true;
        } else if (accountStatus.equals("cancelled")) {
            String mes2 = "The Exemplar MDM account has been cancelled. If this is an error, please contact support@exemplar.example";
            Intent intent2 = new Intent(context, LicensePromptActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.putExtra("type", "account");
            intent2.putExtra("status", accountStatus);
            intent2.putExtra("message", mes2);
            context.startActivity(intent2);
            // The notification body is its own text, not mes2.
            DeviceUtils2.showNotification(context, "Exemplar®: Account Notification", "The MDM account has been canceled. Please remove the MDM from your device.", intent2, "mdm_license_validation");
            return true;
        } else if (accountStatus.equals("retired") || accountStatus.equals("deletedDevice")) {
            String mes3 = "The MDM license on this device has expired. If this is an error, please contact your administrator.";
            Intent intent3 = new Intent(context, LicensePromptActivity.class);
            intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent3.putExtra("type", "license");
            intent3.putExtra("status", accountStatus);
            intent3.putExtra("message", mes3);
            context.startActivity(intent3);
            DeviceUtils2.showNotification(context, "Exemplar MDM: License Expired", "The MDM license has expired. Please remove the MDM from your device.", intent3, "mdm_license_validation");
            return true;
        } else {
            return false;
        }
    }
}
