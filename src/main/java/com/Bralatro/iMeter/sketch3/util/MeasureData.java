/*
 * Shows meter readings as one line of space-separated text and marks exactly one of them with a
 * gray background span. put and touchText both rebuild the text through select, which finds the
 * word around an offset and moves the single span onto it, and getSelectedText reads whatever the
 * span covers.
 */
package com.Bralatro.iMeter.sketch3.util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The measure box of the sketch screen. It shows the meter's readings on one line, the newest
 * first, each separated by a space. One reading is selected (marked); a touch selects the reading
 * under the finger, and the selected reading is what the user drags onto a line or arc.
 */
public class MeasureData extends TextView {

	private final BackgroundColorSpan selectedMark = new BackgroundColorSpan(Color.LTGRAY);

	public MeasureData(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows a new reading in front of the earlier ones and selects it. */
	public void put(String reading) {
		String old = getText().toString();
		reading = reading.trim();
		// Offset 0 selects the new reading, now the first word; an empty box gets no trailing
		// space.
		select(old.isEmpty() ? reading : reading + " " + old, 0);
	}

	/**
	 * Selects the reading under a touch at screen x. The box is one line, so x alone decides; a
	 * touch past the last reading selects the last one.
	 */
	public void touchText(float x, float y) {
		int[] place = new int[2];
		getLocationOnScreen(place);
		float localX = x - place[0] - getTotalPaddingLeft() + getScrollX();
		select(getText().toString(), getLayout().getOffsetForHorizontal(0, localX));
	}

	/** The selected reading, or "" when there is none (e.g. after setText("")). */
	public String getSelectedText() {
		CharSequence text = getText();
		if (text instanceof Spanned) {
			Spanned spanned = (Spanned) text;
			int start = spanned.getSpanStart(selectedMark);
			if (start >= 0) {
				return spanned.subSequence(start, spanned.getSpanEnd(selectedMark)).toString();
			}
		}
		return "";
	}

	/** Shows text with the space-separated reading around offset marked. */
	private void select(String text, int offset) {
		// Example: in "3.25 1.80 4.00", offset 6 gives start 5 and end 9, marking "1.80"; offset
		// 14 marks "4.00", and an offset on a space marks the reading before it.
		int start = text.lastIndexOf(' ', offset - 1) + 1;
		int end = text.indexOf(' ', offset);
		if (end < 0) {
			end = text.length();
		}
		SpannableString marked = new SpannableString(text);
		// Empty text gives start equal to end, so nothing is marked.
		if (start < end) {
			marked.setSpan(selectedMark, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(marked, BufferType.SPANNABLE);
	}
}
