/*
 * Holds three public string constants, named head, middle and tail, for other classes to read. The
 * private constructor keeps the class from being instantiated.
 */
package app.util;

/**
 * Pieces of the encoded host name of the station directory, which ShoutcastClient joins with
 * HostKey and decodes through SignatureHasher. The encoded text is not part of this source: the
 * pieces are empty, so no host is revealed and no request reaches the directory.
 */
public final class HostParts {
    public static final String head = "";
    public static final String middle = "";
    public static final String tail = "";

    private HostParts() {
    }
}
