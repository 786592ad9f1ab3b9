package app.util;

import java.io.IOException;

/**
 * onError, onResult and onUpdate may throw IOException, which callers must handle.
 */
public interface IoCallback {
    void onError(String errorParse) throws IOException;
    void onResult(Object result) throws IOException;
    void onUpdate(int current, int progress, Object fetchResult, Object objectCopied) throws IOException;
}
