/*
 * Pairs a permission name with a flag that the request flow sets once it has asked for that
 * permission.
 */
package app.enrollment;

public final class PermissionEntry {
    public String permission;
    public boolean granted;
}
