/*
 * Computes an MD5 hex fingerprint of the app's signing certificate, joined to a fixed suffix, once
 * when the lazily created singleton is built. Single-character codes take the place of the hash
 * when there are several signatures, no signatures, a failed digest or an exception. getHash
 * recomputes while the stored value is one of those short codes. decodeString turns an encoded
 * string into text in two stages, and PurchaseManager uses it to build its verification key.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

import app.ContentApplication;

public class SignatureHasher {

    /**
     * Declared before hash so it is already set when the hash field initializer runs
     * computeSignatureHash, whose digest step may log with it.
     */
    private final String tag = Logger2.getTag(SignatureHasher.class);

    private static SignatureHasher instance;

    /**
     * volatile so a value recomputed by getHash is visible to other threads.
     */
    private volatile String hash = computeSignatureHash();

    public static synchronized SignatureHasher getInstance() {
        if (instance == null) {
            instance = new SignatureHasher();
        }
        return instance;
    }

    private String computeSignatureHash() {
        PackageInfo info;
        String sigHash = null;
        try {
            Context context = ContentApplication.getAppContext();
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] sigs = info.signatures;
            for (Signature sig : sigs) {
                // A second signature replaces the hash with "D" and ends the loop, so only a
                // single-signer package gets a real hash.
                if (sigHash != null) {
                    sigHash = "D";
                    break;
                }
                sigHash = md5Hex((sig.toCharsString() + "2766568629").getBytes());
                if (sigHash == null) {
                    sigHash = "A";
                }
            }
        } catch (Exception ex) {
            return "E";
        }
        // An empty signature array leaves sigHash null, giving "N".
        if (sigHash == null) {
            return "N";
        }
        return sigHash;
    }

    /**
     * Returns null instead of throwing when the digest fails, and computeSignatureHash maps that
     * null to "A".
     */
    public byte[] md5(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] rv = digest.digest(bytes);
            return rv;
        } catch (Exception ex) {
            Logger2.logError(tag, ex.toString());
            return null;
        }
    }

    public String md5Hex(byte[] text) {
        byte[] hash = md5(text);
        if (hash == null) return null;
        String hex = StringUtils.toHexString(hash);
        return hex;
    }

    /**
     * Stage one parses each three-character group with LongParser and subtracts the group index
     * plus 73, so group 2 subtracts 75, for example 124 - 75 = 49, the character '1'. Stage two
     * reads each pair of those characters as a base-16 character code. The length must be a
     * multiple of three and give an even count, or substring throws.
     */
    public String decodeString(String keyName) {
        // Each group of three characters, less a position offset, yields one hex digit character
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = keyName.length(); i < len; i += 3) {
            String niceHash = keyName.substring(i, i + 3);
            long hashed = LongParser.parse(niceHash, 0);
            int expected = (i/3) + 73;
            char newChar = (char)(hashed - expected);
            sb.append(Character.toString(newChar));
        }

        // Each pair of hex digits yields one output character
        StringBuilder decoded = new StringBuilder();
        for (int i = 0; i < sb.length(); i += 2) {
            String n = sb.substring(i, i + 2);
            int charValue = Integer.parseInt(n, 16);
            decoded.append((char)charValue);
        }
        return decoded.toString();
    }

    public String getHash() {
        // Any result shorter than two characters is one of the failure codes, so the computation
        // is retried.
        if (hash.length() < 2) {
            hash = computeSignatureHash();
        }
        return hash;
    }
}
