/*
 * Reads this app's signing certificates from the PackageManager and turns each into a short code:
 * the package name and certificate text are joined with a space, hashed with SHA-256, cut to 9
 * bytes and Base64-encoded down to 11 characters. getAppSignatures loops over the certificates,
 * and hash does the work for each one, yielding null when SHA-256 is unavailable, which drops that
 * entry from the list.
 */
package br.com.fenrofen.rbt.teste;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes the 11-character hash strings the SMS Retriever expects at the end of the SMS: one per
 * signing certificate of this app.
 */
public class AppSignatureHelper {

    private static final String TAG = AppSignatureHelper.class.getSimpleName();

    private static final String HASH_TYPE = "SHA-256";
    /**
     * 9 bytes are 72 bits, which Base64 writes as exactly 12 characters with no padding;
     * NUM_BASE64_CHAR keeps the first 11.
     */
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    private final Context context;

    public AppSignatureHelper(Context context) {
        this.context = context;
    }

    /**
     * Empty when the package or its signatures cannot be read.
     */
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> appCodes = new ArrayList<>();

        try {
            String packageName = context.getPackageName();
            // GET_SIGNATURES yields the certificates the package was signed with; the array is
            // checked for null before the loop.
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;

            if (signatures != null) {
                for (Signature signature : signatures) {
                    String hash = hash(packageName, signature.toCharsString());
                    if (hash != null) {
                        appCodes.add(hash);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found", e);
        }
        return appCodes;
    }

    /**
     * SHA-256 of "packageName signature", its first 9 bytes in Base64 without padding or wrap.
     */
    private static String hash(String packageName, String signature) {
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
            messageDigest.update(appInfo.getBytes(Charset.forName("UTF-8")));
            byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, NUM_HASHED_BYTES);

            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            // Cutting the 12 encoded characters at 11 makes every returned code exactly 11 long.
            return base64Hash.substring(0, NUM_BASE64_CHAR);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No such algorithm", e);
        }
        return null;
    }
}
