/*
 * Declares callbacks that receive a SketchPadView with touch-down, touch-up or destroy events,
 * plus a second touch-down callback that receives a MeasureActivity instead.
 */
package com.Bralatro.iMeter.sketch3.interfaces;

import android.view.MotionEvent;

import com.Bralatro.iMeter.sketch3.MeasureActivity;
import com.Bralatro.iMeter.sketch3.SketchPadView;

public interface ISketchPadCallback {

	public void onDestroy(SketchPadView sketchPadView);

	public void onTouchUp(SketchPadView sketchPadView, MotionEvent event);

	public void onTouchDown(SketchPadView sketchPadView, MotionEvent event);

	public void onTouchDown2(MeasureActivity context, MotionEvent event);

}
