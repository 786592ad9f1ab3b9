/*
 * Creates a MediaContainerFragment for search results from a Browsable, using its title as the
 * path, with the other arguments passed as false, null and false.
 */
package app.dialogs;

import app.media.Browsable;
import app.media.MediaLibraryPath;

public class SearchResultFragment extends MediaContainerFragment {

	public static MediaContainerFragment newSearchInstance(Browsable be) {
		return initArguments(new SearchResultFragment(),
			be, new MediaLibraryPath(be.getTitle()),
			false, null, false);
	}
}
