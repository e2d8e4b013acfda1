package com.zenroren.device.security;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.locks.LockSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Google Play services' answers to WorkAccountClient, which the host gives: enabling the work
 * authenticator registers it, and a token adds the managed account it stands for.
 */
@Implements(WorkAccountClient.class)
public class WorkAccountClientStandIn {
    @Implementation
    protected Task<Void> setWorkAuthenticatorEnabled(boolean enabled) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.google.work");
        return Tasks.forResult(null);
    }

    /**
     * Google's servers take seconds to add the account, so a login that asked for it has handed on
     * its answer before the account comes: the stand-in waits for that too.
     */
    @Implementation
    protected Task<Account> addWorkAccount(String token) {
        TaskCompletionSource<Account> answer = new TaskCompletionSource<>();
        Thread server = new Thread(() -> {
            while (LoginPage.dialogShown) {
                LockSupport.parkNanos(10_000_000L);
            }
            Account account = new Account("device-" + token + "@work.example", "com.google.work");
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
            answer.setResult(account);
        });
        server.setDaemon(true);
        server.start();
        return answer.getTask();
    }
}
