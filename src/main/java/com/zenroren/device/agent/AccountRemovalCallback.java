package com.zenroren.device.agent;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

/**
 * Finishes an account-removal command by writing the outcome text into the CommandRecord's result.
 */
public final class AccountRemovalCallback implements AccountManagerCallback<Bundle> {
    public final Account account;
    public final CommandRecord listener;
    public final CommandManager handler;

    public AccountRemovalCallback(CommandManager handler, CommandRecord listener, Account account) {
        this.handler = handler;
        this.listener = listener;
        this.account = account;
    }

    @Override
    public final void run(AccountManagerFuture<Bundle> future) {
        CommandRecord internalListener = listener;
        Account acc = account;
        CommandManager handler = this.handler;
        Exception exception;
        try {
            Bundle bundle = future.getResult();
            // "booleanResult" is AccountManager's boolean-result key. A missing key reads as false
            // and is reported as an error.
            Object res = "booleanResult";
            if (bundle.getBoolean((String) res)) {
                String msg = "Account type [" + acc.type + "] deleted: " + internalListener.param1;
                internalListener.result = msg;
                return;
            }
            internalListener.result = "Error removing account: " + internalListener.param1;
            return;
        } catch (OperationCanceledException exc) {
            exception = (Exception) exc;
        } catch (IOException exc) {
            exception = (Exception) exc;
        } catch (AuthenticatorException exc) {
            exception = (Exception) exc;
        }

        // The Account's string form shows both its name and type.
        String err = "Failed to remove account: " + acc;
        Log.e(handler.logTag, err, exception);
        internalListener.result = "Error: " + exception.toString();
    }
}
