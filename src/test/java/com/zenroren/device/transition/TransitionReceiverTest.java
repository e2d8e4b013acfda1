/*
 * Sends the broadcast that Play services' activity recognition would deliver, and checks the app's
 * handling of the Distracted Driving policy. Entering a vehicle sets the user restrictions and
 * suspends the apps the policy names, leaving lifts them, and each step posts a notice. transition
 * builds the intent with a serialized ActivityTransitionResult, delivers it and returns the
 * notice's text. A broadcast that carries no result posts nothing.
 */
package com.zenroren.device.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.zenroren.device.agent.TestSupport;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransitionReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Sends the broadcast Play services sends for one vehicle transition; returns the notice shown. */
    String transition(int type) {
        // setPackage limits the broadcast to this app, so the app's own receiver for
        // PROCESS_UPDATES gets it.
        Intent intent = new Intent("com.zenroren.device.transition.action.PROCESS_UPDATES").setPackage(context.getPackageName());
        // A single IN_VEHICLE event of the given type, with elapsed time 0, is serialized under
        // the extra key Play services uses.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(
                new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, type, 0L))), intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        context.sendBroadcast(intent);
        // The receiver runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice's body text is read from EXTRA_TEXT in its extras.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        return shown.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void enteringAVehicleAppliesTheRestrictionsAndLeavingItRemovesThem() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Setting user restrictions and suspending packages require device owner rights.
        ComponentName admin = TestSupport.becomeDeviceOwner(context);
        TestSupport.installApp(context, "com.example.chat", "Chat");
        TestSupport.putPolicy(context, "Distracted Driving", "DisableSMS", "1");
        // Entries are separated by "|" and each is a label;package pair; "broken" has no package
        // part, yet the well-formed entry is still suspended.
        TestSupport.putPolicy(context, "Distracted Driving", "suspendAppList", "Chat;com.example.chat|broken");
        UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
        NotificationManager notices = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // without a transition result there is nothing to act on
        context.sendBroadcast(new Intent("com.zenroren.device.transition.action.PROCESS_UPDATES").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Without a transition result no notice is posted, and by the checks that follow no policy
        // is applied.
        assertEquals(0, shadowOf(notices).size());

        assertEquals("Entering vehicle - enforcing distracted driving policies.", transition(ActivityTransition.ACTIVITY_TRANSITION_ENTER));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SMS));
        // Only the restrictions the policy names are set, and no rule asks for outgoing calls.
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS));
        assertTrue(dpm.isPackageSuspended(admin, "com.example.chat"));

        assertEquals("Exiting vehicle - removing distracted driving policies.", transition(ActivityTransition.ACTIVITY_TRANSITION_EXIT));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SMS));
        // Leaving the vehicle lifts both the SMS restriction and the suspension.
        assertFalse(dpm.isPackageSuspended(admin, "com.example.chat"));
    }
}
