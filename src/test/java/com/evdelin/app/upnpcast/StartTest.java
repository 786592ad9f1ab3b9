/*
 * Checks that StartRunner.launch ends on MainActivity under UpnpCastApplication in the resumed
 * state. It also checks that the drawer view is present and that at least one of the library
 * browser's three containers is visible. Classes are compared by name.
 */
package com.evdelin.app.upnpcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the manifest's application and launcher open MainActivity, resumed, with the drawer
 * and the library browser's first screen (its tabs, a browse list, or its message) in view.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startOpensMainActivityWithTheLibraryBrowser() throws Exception {
        Activity activity = StartRunner.launch();

        assertEquals(UpnpCastApplication.class.getName(), activity.getApplication().getClass().getName());
        assertEquals(MainActivity.class.getName(), activity.getClass().getName());
        assertEquals(Lifecycle.State.RESUMED, ((LifecycleOwner) activity).getLifecycle().getCurrentState());
        assertTrue(activity.findViewById(R.id.navigationView) != null);
        boolean browserShowing = false;
        // Passing needs only one of the three views to be VISIBLE, but all three ids must exist in
        // the layout, since a null from findViewById throws a NullPointerException here.
        for (int id : new int[]{R.id.view_pager, R.id.fragment_holder, R.id.message_wrapper}) {
            browserShowing |= activity.findViewById(id).getVisibility() == View.VISIBLE;
        }
        assertTrue("the library browser shows its tabs, a list or its message", browserShowing);
    }
}
