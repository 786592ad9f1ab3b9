/*
 * Route provider contract: change callback, start, stop, and the current route list.
 */
package com.evdelin.mediarenderer.ui.settings;

import java.util.List;

public interface RouteSource {

	/** Interface for callback. */
	public interface Callback {
		public void onChanged();
	}

	void setCallback(Callback callback);
	void start2();
	void stop();
	List getRoutes();

}
