/*
 * Receives the outcome of an AccountManager account removal and writes a readable result into the
 * command record given at construction. A removal reported as done, one reported as refused and
 * the three checked failures of getResult each set record.result, and those failures are also
 * logged under the manager's log tag.
 */
package com.zenroren.device.agent;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public final class AccountRemovalCallback implements AccountManagerCallback<Bundle> {
    public final Account account;
    public final CommandRecord record;
    public final CommandManager handler;

    public AccountRemovalCallback(CommandManager handler, CommandRecord record, Account account) {
        this.handler = handler;
        this.record = record;
        this.account = account;
    }

    @Override
    public final void run(AccountManagerFuture<Bundle> future) {
        Exception exception;
        try {
            // The callback runs once the removal has finished, so getResult returns straight away
            // or throws the failure of the removal.
            Bundle bundle = future.getResult();
            // A missing key reads as false and is reported as an error.
            if (bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                String msg = "Account type [" + account.type + "] deleted: " + record.param1;
                record.result = msg;
                return;
            }
            record.result = "Error removing account: " + record.param1;
            return;
        } catch (OperationCanceledException exc) {
            exception = exc;
        } catch (IOException exc) {
            exception = exc;
        } catch (AuthenticatorException exc) {
            exception = exc;
        }

        // Only the three checked failures reach this point, and exception was set by whichever of
        // them was caught.
        String err = "Failed to remove account: " + account;
        Log.e(handler.logTag, err, exception);
        record.result = "Error: " + exception.toString();
    }
}
