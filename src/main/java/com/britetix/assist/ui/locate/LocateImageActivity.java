/*
 * Shows the picture saved as locate_image.jpg in the app's internal files directory, scaled down
 * toward screen size and turned upright. decodeFile reads the file twice: first for its dimensions
 * only, then for pixels with a power-of-two sample size. rotateImage then redraws the result for
 * EXIF orientations 3 and 6. If the file is missing or unreadable, a null bitmap is set on the
 * view.
 */
package com.britetix.assist.ui.locate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.ui.ActivityBase;
import com.lanvobex.jabraassist.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class LocateImageActivity extends ActivityBase {
	public static final String CLASS_NAME = "LocateImageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_locate_image);
		((ImageView) findViewById(R.id.map_locate_image)).setImageBitmap(decodeFile(new File(getFilesDir().getAbsolutePath() + "/locate_image.jpg")));
	}
	
	private Bitmap decodeFile(File f) {
		try {
			// Decode size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Only outWidth and outHeight are filled; no pixel memory is allocated.
			o.inJustDecodeBounds = true;

			FileInputStream in = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(in, null, o);
			} finally {
				in.close();
			}

			// Try to scale image to save memory
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// These are screen sizes in pixels, despite the DP suffix.
			final int IMAGE_MAX_WIDTH_DP = displaymetrics.widthPixels;
			final int IMAGE_MAX_HEIGHT_DP = displaymetrics.heightPixels;

			int scale = 1;
			AppLog.msg("Scaling image by ", scale);
			// Doubles scale until half the sampled size fits the screen. A 4000x3000 photo on a
			// 1080x1920 screen stops at scale 2, since 4000/2/2=1000 fits.
			while (o.outWidth / scale / 2 > IMAGE_MAX_WIDTH_DP || o.outHeight / scale / 2 >

			IMAGE_MAX_HEIGHT_DP) {
				scale *= 2;
				AppLog.msg("Scaling image by ", scale);
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;

			ExifInterface exif = new ExifInterface(f.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Bitmap bitmap;
			in = new FileInputStream(f);
			try {
				bitmap = BitmapFactory.decodeStream(in, null, o2);
			} finally {
				in.close();
			}
			// EXIF 1 is upright, 3 needs 180 degrees and 6 needs 90; any other value is left as
			// decoded.
			switch(orientation) {
			case 1:

				break;
			case 3:
				bitmap = rotateImage(bitmap, 180);
				break;
			case 6:
				bitmap = rotateImage(bitmap, 90);
				break;
			}
			return bitmap;
		} catch(FileNotFoundException e) {
			AppLog.msg("File not found???");
		} catch(IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private Bitmap rotateImage(Bitmap bitmap, int degree) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int tempHeight;
		int tempWidth;
		// Quarter turns swap width and height so the target can hold the rotated image.
		if(degree == 90 || degree == -90) {
			tempWidth = height;
			tempHeight = width;
		}else{
			tempWidth = width;
			tempHeight = height;
		}
		Bitmap rotatedBitmap = Bitmap.createBitmap(tempWidth, tempHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(rotatedBitmap);
		Matrix matrix = new Matrix();
		matrix.setRotate(degree, rotatedBitmap.getWidth() / 2, rotatedBitmap.getHeight() / 2);
		// For a 400x300 source at 90 degrees, the 300x400 target is shifted by (-50,-50), which
		// brings the rotated corners into 0..300 by 0..400.
		matrix.postTranslate(rotatedBitmap.getWidth() / 2 - bitmap.getWidth() / 2, bitmap.getHeight() / 2 - rotatedBitmap.getHeight() / 2);
		canvas.drawBitmap(bitmap, matrix, new Paint());
		return rotatedBitmap;
	}
}
