/*
 * Answers whether permission is granted; isGranted returns true in every case.
 */
package app.permission;

public class PermissionCheck {
    public static boolean isGranted() {
        return true;
    }
}
