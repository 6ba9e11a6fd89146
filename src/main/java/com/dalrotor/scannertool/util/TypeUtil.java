/*
 * Bit-flag test for which app checks a scan type runs.
 */
package com.dalrotor.scannertool.util;

public class TypeUtil {

    /**
     * Whether a scan of the given type runs the check named by flag (4 virus, 32 malware). Scan
     * types are bit flags (1 Wi-Fi, 4 virus, 16 one new app, 32 malware); a type that names
     * neither app check, such as the full scan (0) or the one-app scan (16), runs both.
     */
    public static boolean typeMatch(int type, int flag) {
        // For example, type 4 with flag 32 gives false, while type 36 with flag 32, or type 1 with
        // either flag, gives true.
        return (type & flag) != 0 || (type & (4 | 32)) == 0;
    }
}
