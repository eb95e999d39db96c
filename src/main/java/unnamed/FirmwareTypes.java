/*
 * Catalog types of firmware package files. The two file-system images (header types 17 and 18)
 * are also listed under type 0, the package's file-system entries.
 */
package unnamed;

public class FirmwareTypes {

    public static final int FILE_SYSTEM_1 = 0x6800FF02;
    public static final int FILE_SYSTEM_2 = 0x7800FF02;

    public static boolean isFileSystemType(int type) {
        return type == FILE_SYSTEM_1 || type == FILE_SYSTEM_2;
    }
}
