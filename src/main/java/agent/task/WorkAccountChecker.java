/*
 * Reports whether AccountManager has an authenticator registered for the "com.google.work" account
 * type, which AccountTask requires before adding a work account. It also holds two millisecond
 * constants.
 */
package agent.task;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.Context;

import helpers.DeviceDbHolder;

import java.util.concurrent.TimeUnit;

public final class WorkAccountChecker {

	public static final int SECOND_MILLIS;
	public static final int FOUR_MINUTES_MILLIS;
	
	public final Context context;
	
	static {
		// Computed once at class load: 1 second gives 1000 ms and 4 minutes gives 240000 ms, both
		// well within int range for the cast.
		SECOND_MILLIS = (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
		FOUR_MINUTES_MILLIS = (int) TimeUnit.MILLISECONDS.convert(4, TimeUnit.MINUTES);
	}
	
	public WorkAccountChecker(Context context, ComponentName adminComponent,
			DeviceDbHolder ownerChecker, WorkAccountHelper accountManagerHelper) {
		this.context = context;
	}
	
	public final boolean hasWorkAuthenticator() {
		AuthenticatorDescription[] authenticators = AccountManager.get(context).getAuthenticatorTypes();
		for(AuthenticatorDescription authenticator : authenticators) {
			if("com.google.work".equals(authenticator.type)) {
				return true;
			}
		}
		return false;
	}
}
