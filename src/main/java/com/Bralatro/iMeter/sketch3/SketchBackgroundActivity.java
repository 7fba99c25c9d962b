/*
 * Shows three choices and finishes with the tapped one as the result code for the calling
 * activity.
 */
package com.Bralatro.iMeter.sketch3;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Chooser for MeasureActivity's change of background: returns result 1 (clear the background),
 * 2 (take one with the camera) or 3 (pick one from the gallery).
 */
public class SketchBackgroundActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sketch_background_chooser);
		findViewById(R.id.selectSketchBack1).setOnClickListener(this);
		findViewById(R.id.selectSketchBack2).setOnClickListener(this);
		findViewById(R.id.selectSketchBack3).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than back1 or back2 yields 3, so only the three wired views reach
		// here.
		setResult(v.getId() == R.id.selectSketchBack1 ? 1 : v.getId() == R.id.selectSketchBack2 ? 2 : 3);
		finish();
	}
}
