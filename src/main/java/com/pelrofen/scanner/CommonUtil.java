package com.pelrofen.scanner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * State shared by the licence checks: the last result and the trace of the licence requests.
 */
public class CommonUtil {
    /** The last code that AuthHelper.initIDCardScan returned. */
    public static int code;
    /** The licence requests and their answers, appended to with +. */
    public static String webLoginfo = "";

    /**
     * One log line with the package name, the MD5 of its signing certificate in upper-case hex (as
     * AuthHelper compares it) and the key.
     */
    public static String getPkgSigKeyLog(Context context, String appKey) {
        // Only the first signing certificate is hashed; with none, the signature stays null and
        // the line reads "signature:null".
        String pkg = context.getPackageName();
        String signature = null;
        try {
            Signature[] signs = context.getPackageManager()
                    .getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            if (signs != null && signs.length > 0) {
                byte[] digest = MessageDigest.getInstance("MD5").digest(signs[0].toByteArray());
                // Signum 1 reads the digest as unsigned, and the zero padding keeps leading zero
                // bytes, so the hex is always 32 digits; a digest starting 0x0A gives "0A…", not
                // "A…".
                signature = String.format("%032X", new BigInteger(1, digest));
            }
        } catch (Exception e) {
            // A failure is only printed, so the log line is still returned.
            e.printStackTrace();
        }
        return "pkg:" + pkg + " signature:" + signature + " appKey:" + appKey;
    }
}
