package decoding;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import loading.Loadable;

/**
 * A {@link Loadable.Parser} decorator for running decoded {@link DecodedResult}s through
 * a list of transformations.
 */
public final class TransformingDecoder implements Loadable.Parser {
    /**
     * Must return a DecodedResult from parse, or the cast below throws ClassCastException.
     */
    private final Loadable.Parser decoder;
    private final List transformations;

    /**
     * Create a new {@code TransformingDecoder} instance.
     *
     * @param decoder         the decoder that this instance will delegate to
     * @param transformations the transformations to apply to decoded results
     */
    public TransformingDecoder(Loadable.Parser decoder, List transformations) {
        this.decoder = decoder;
        this.transformations = transformations;
    }

    @Override
    public DecodedResult parse(Uri uri, InputStream inputStream) throws IOException {
        DecodedResult decodedResult = (DecodedResult) decoder.parse(uri, inputStream);
        // A null or empty list returns the decoded result untouched and skips applyTransforms.
        if (transformations != null && !transformations.isEmpty()) {
            decodedResult = (DecodedResult) decodedResult.applyTransforms(transformations);
        }
        return decodedResult;
    }
}
