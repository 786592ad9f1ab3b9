/*
 * Forwards an error made of two strings and a code to an optional Renderer.EventListener, and does
 * nothing when no listener is given.
 */
package app.settings;

import app.ContentApplication;
import app.upnp7.Renderer;

public abstract class OptionalDispatcher {
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    public static void dispatch(final Renderer.EventListener optional, final String s, final String s2, final int code) {
        if (optional == null) {
            return;
        }
        optional.onError(s, s2, code);
    }
}
