/*
 * Shares the storage permission array, holding only WRITE_EXTERNAL_STORAGE, and a static granted
 * flag.
 */
package app.permission;

public class PermissionConstants {

    public static final String[] storagePermissions = new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static boolean storageGranted;
}
