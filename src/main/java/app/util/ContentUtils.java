/*
 * Exposes one public string constant and a static method that returns the same fixed string for
 * any offset. The private constructor prevents instances.
 */
package app.util;

/**
 * A piece of the purchase verifier's key, which PurchaseManager.verifySignature joins and decodes.
 * The key is not part of this source: the piece is empty, so no key is built and verification
 * refuses every purchase.
 */
public final class ContentUtils {
    public static final String encodedLabel = "";

    private ContentUtils() {
    }

    /** The piece at this offset: empty, like the others. */
    public static String offsetId(int offset) {
        // The offset argument is not read.
        return "";
    }
}
