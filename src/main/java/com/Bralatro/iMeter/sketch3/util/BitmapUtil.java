/*
 * Static helpers that move bitmaps between windows, files and content URIs: a window screenshot, a
 * JPEG save, a bounds-only decode, a file load and a copy. They share no state.
 */
package com.Bralatro.iMeter.sketch3.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	/** Screenshot of the activity's window: the decor view drawn into a new bitmap of its size. */
	public static Bitmap myShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// The size comes from the laid-out decor view; a view not yet measured has size 0, and
		// createBitmap rejects that.
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		Trace.i("myShot " + view.getWidth() + "x" + view.getHeight());
		return bmp;
	}

	/**
	 * Writes the bitmap as a JPEG at path (the callers' paths end in .jpg, in folders they made).
	 * A failed write is logged and leaves no exception.
	 */
	public static void saveBitmapToSDCard(Bitmap bmp, String path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			// Quality 100 on the 0..100 scale, the least compression.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (IOException e) {
			// A missing folder raises FileNotFoundException, an IOException, so it is logged here
			// too.
			Trace.e("saveBitmapToSDCard " + path + ": " + e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Trace.e("saveBitmapToSDCard close: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads only the size of the picture at uri into options (outWidth, outHeight), for a sample
	 * size; the caller turns inJustDecodeBounds off again before the full decode.
	 */
	public static void decodeBounds(ContentResolver cr, Uri uri, BitmapFactory.Options options) throws IOException {
		options.inJustDecodeBounds = true;
		InputStream in = cr.openInputStream(uri);
		// With inJustDecodeBounds on, decodeStream returns null and only fills the size fields; a
		// 4000x3000 photo gives outWidth 4000, from which a caller could pick inSampleSize 4 for
		// 1000x750.
		BitmapFactory.decodeStream(in, null, options);
		in.close();
	}

	/** The decoded file at path, or null when there is none or it is not an image. */
	public static Bitmap loadBitmapFromSDCard(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * A new, drawable copy of bmp that stays valid when bmp is recycled (the pad's drawing cache
	 * is destroyed right after). Null gives null.
	 */
	public static Bitmap duplicateBitmap2(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		// The copy is always ARGB_8888 whatever the source format, and drawing at (0, 0) with no
		// paint copies the pixels unscaled.
		Bitmap copy = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(copy).drawBitmap(bmp, 0, 0, null);
		return copy;
	}
}
