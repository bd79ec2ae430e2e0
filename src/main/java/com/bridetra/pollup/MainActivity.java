/*
 * Shows one PollUpView as the whole screen and passes resume, save and restore events on to it.
 */
package com.bridetra.pollup;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
	PollUpView content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		content = new PollUpView(this);
		setContentView(content);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate.
		content.reanimate();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		content.saveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Android calls this only when saved state exists, after onStart and before onResume.
		content.restoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
}
