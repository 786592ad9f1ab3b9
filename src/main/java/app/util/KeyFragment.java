/*
 * Holds a single public string constant for other classes to read; the private constructor
 * prevents instances.
 */
package app.util;

/**
 * A piece of the purchase verifier's key, which PurchaseManager.verifySignature joins and decodes.
 * The key is not part of this source: the piece is empty, so no key is built and verification
 * refuses every purchase.
 */
public final class KeyFragment {
    public static final String encodedValue = "";

    private KeyFragment() {
    }
}
