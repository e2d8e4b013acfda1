/*
 * Runs the login-and-enrollment decision off the UI thread and reports one numeric code to the
 * host handler, in a bundle under "result". A stored customer ID of 1010 or more counts as
 * registered. Below that, the thread logs in with the user ID and the SHA-1 hex of the password,
 * and keeps any valid ID the login returns. With a valid ID on a page that is not yet initialized,
 * it checks the account status and, for enrollment types "1" or "2", reuses or requests a work
 * account token. The static dialogShown flag is true for the whole run.
 */
package app.enrollment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import agent.task.EnrollmentHost;

import app.agentutil.DeviceUtils2;
import app.agentutil.PackageUtils;
import app.integrity.AgentLogger;

import com.zenroren.device.agent.AgentUtils;
import com.zenroren.device.agent.CustomerIdProvider;
import com.zenroren.device.security.LoginPage;

import admin.DeviceAdminHelper;

public final class LoginThread extends Thread {
    public final LoginPage page;
    public final EnrollmentHost handler;

    public LoginThread(LoginPage loginPage, EnrollmentHost enrollmentHost) {
        this.page = loginPage;
        this.handler = enrollmentHost;
    }

    @Override
    public void run() {
        LoginPage loginPage;
        long result;
        // Reported and returned when a step throws
        long enrollmentResult = 5L;
        loginPage = page;
        LoginPage.dialogShown = true;

        try {
            String custIdStr = CustomerIdProvider.getCustomerId(loginPage);
            long customerId;
            try {
                // A non-numeric stored ID becomes 0, so the login branch below runs.
                customerId = Long.parseLong(custIdStr);
            } catch (NumberFormatException e) {
                Log.e("Globals.getCustIdAsLong", "Failed to parse customer ID: ".concat(custIdStr), e);
                customerId = 0L;
            }
            long loginResult = 5L;
            // If no login is attempted, loginResult stays 5.
            if (customerId < 1010L) {
                loginResult = loginPage.userLogin(
                        loginPage.userId,
                        DeviceUtils2.sha1Hex(loginPage.password));
                // Only a result of 1010 or more is a customer ID. It is committed under "custid"
                // so later reads of the customer ID see it. It also becomes enrollmentResult, so
                // an exception after this point reports the ID.
                if (loginResult >= 1010L) {
                    enrollmentResult = loginResult;
                    SharedPreferences.Editor sharedEditor = PreferenceManager.getDefaultSharedPreferences(loginPage).edit();
                    sharedEditor.putString("custid", Long.toString(loginResult));
                    sharedEditor.commit();
                    customerId = loginResult;
                }
            }
            // There are three outcomes. A valid ID on an initialized page returns the ID directly.
            // An ID still below 1010 returns the login result; for example, a login returning 3
            // yields 3. Anything else proceeds to enrollment.
            if (customerId >= 1010L && loginPage.initialized) {
                result = customerId;
            } else if (customerId < 1010L) {
                result = loginResult;
            } else {
                enrollmentResult = customerId;
                AgentLogger.writeLog(loginPage,
                        "Valid customer account found; proceeding with enrollment.");
                String custId = CustomerIdProvider.getCustomerId(loginPage);
                String agentId = AgentUtils.getAgentId(loginPage);
                String accountStatus = LoginPage.getAccountStatus(loginPage, custId, agentId);

                // Any status other than exactly "active", including null, gives result 1.
                if (!"active".equals(accountStatus)) {
                    result = 1L;
                } else {
                    AgentLogger.writeLog(loginPage, "Device enrollment started");

                    String enrollmentType = DeviceAdminHelper.getEnrollmentType(loginPage);

                    // The work-account path needs type "1" or "2", Android Enterprise support and
                    // the Play Store package. Other types map to 6 for "3", 7 for "4" and 8 for
                    // the rest.
                    if (("1".equals(enrollmentType) || "2".equals(enrollmentType))
                            && DeviceAdminHelper.isAfwSupported(loginPage)
                            && PackageUtils.isAppInstalled(loginPage, "com.android.vending")) {
                        Account[] accountList = AccountManager.get(loginPage).getAccountsByType("com.google.work");
                        StringBuilder accountNames = new StringBuilder();
                        // Joins the names of existing "com.google.work" accounts with ";" between
                        // them, e.g. "a;b". The last-element test compares references.
                        for (Account account : accountList) {
                            accountNames.append(account.name);
                            if (account != accountList[accountList.length - 1]) {
                                accountNames.append(";");
                            }
                        }
                        LoginPage.statusMessage = accountNames.toString();

                        // Names of an existing account stand in as the token, so the server is
                        // asked for a token only when no such account exists.
                        if (LoginPage.statusMessage != null && !LoginPage.statusMessage.isEmpty()) {
                            AgentLogger.writeLog(loginPage, "EMM account was already added");
                        } else {
                            LoginPage.statusMessage = loginPage.enrollWithAfw(
                                    custId, loginPage.userId, agentId, loginPage.displayName);
                            Log.i("afwEnroll", "token received from EMM server");
                        }

                        // An empty token or "0" counts as no token and yields 4.
                        if (LoginPage.statusMessage.isEmpty() || LoginPage.statusMessage.equals("0")) {
                            enrollmentResult = 4L;
                            result = 4L;
                            AgentLogger.writeLog(loginPage, "Failed to receive the EMM token from Server.");
                        } else {
                            AgentLogger.writeLog(loginPage, "EMM client token received");
                            loginPage.dpcConfig.addWorkAccount(LoginPage.statusMessage, loginPage.dialogListener);
                            // Once the token is passed to addWorkAccount, the result is the
                            // customer ID only if the page is already initialized, and 5
                            // otherwise.
                            result = loginPage.initialized ? customerId : 5L;
                        }
                    } else if ("3".equals(enrollmentType)) {
                        result = 6L;
                    } else if ("4".equals(enrollmentType)) {
                        result = 7L;
                    } else {
                        result = 8L;
                    }
                }
            }
        } catch (Throwable ex) {
            // Any throwable reports the last value of enrollmentResult: 5 before a valid ID is
            // known, the ID after that, or 4 after a token failure.
            Log.e("LoginUI", "Login failed: " + ex.getMessage());
            AgentLogger.writeLog(loginPage, "Login failed, result= " + enrollmentResult + ", error: " + ex.toString());
            result = enrollmentResult;
        }

        // Reached after both the normal path and a caught failure. dialogShown is cleared only
        // after the message is sent.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putLong("result", result);
        msg.setData(bundle);
        handler.sendMessage(msg);
        LoginPage.dialogShown = false;
    }
}
