package helpers;

/**
 * The AccountManager and the owner check with which the setup disables the sync of enroller accounts.
 */
public final class AccountHelper {
    public Object accountManager;
    public Object ownerChecker;
}
