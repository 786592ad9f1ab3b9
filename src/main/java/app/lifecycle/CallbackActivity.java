/*
 * Runs the superclass handling for each lifecycle, back, menu and configuration event, then passes
 * the event to one CallbackDispatcher, so registered callbacks see it in registration order.
 * Subclasses register callbacks with addCallback. onDestroy detaches the callbacks and empties the
 * dispatcher, so callbacks added for one activity instance do not outlive it.
 */
package app.lifecycle;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

/**
 * Themed activity that forwards its lifecycle events to the registered callbacks.
 */
public abstract class CallbackActivity extends ThemedActivity {

	private CallbackDispatcher callbacks = new CallbackDispatcher();

	protected void addCallback(ActivityCallbacks callback) {
		callbacks.addCallback(callback);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

		callbacks.onAttachFragment2(this, fragment);
	}


	protected void clearCallbacks() {
		callbacks.clear();
	}

	@Override
	public void onBackPressed() {
		// Default back handling runs only when no callback returns true.
		if (!callbacks.handleBackPressed(this))
			super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		callbacks.onConfigurationChanged(this, newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		callbacks.detach(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		callbacks.onNewIntent(this, intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the callbacks are asked and super is not called, so ThemedActivity's home handling
		// is not reached through this path; with no consuming callback the result is false.
		return callbacks.onOptionsItemSelected(this, item);
	}

	@Override
	public void onPause() {
		super.onPause();

		callbacks.onPause(this);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		callbacks.onPostCreate(this, savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The callbacks run first so they can change the menu, but their combined result is
		// ignored and the superclass decides the return value.
		callbacks.onPrepareOptionsMenu2(this, menu);

		return super.onPrepareOptionsMenu(menu);
	}
	


	@Override
	public void onResume() {
		super.onResume();

		callbacks.onResume2(this);
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		callbacks.saveState(this, outState);
	}


	protected CallbackDispatcher getCallbacks() {
		return callbacks;
	}
}
