/*
 * Wraps an InputStream and runs BillingManager.readHeaders into a fresh MovieInfo with strict
 * parsing enabled. It returns that MovieInfo, or null after logging the file type name when status
 * stays 0.
 */
package quicktime;

import android.util.Log;

import java.io.InputStream;

public abstract class QuickTimeParser {

	public static final String logTag = "d";

	public static MovieInfo parseJava(InputStream input) {
		ParseContext context = new ParseContext();
		MovieInfo movie = new MovieInfo();
		ParseState state = new ParseState();
		state.strict = true;
		context.input = new QuickTimeInputStream(input);
		// Success is signalled only through movie.status, checked right after.
		BillingManager.readHeaders(context.input, state, movie);
		if (movie.status == 0) {
			String message = "Failed to load the QuickTime movie headers. File type: " + BillingManager.fileTypeName(movie.fileType);
			Log.e(logTag, message);
			return null;
		}
		return movie;
	}
}
