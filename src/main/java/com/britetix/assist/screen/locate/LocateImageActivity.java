/*
 * Full-screen viewer for the photo attached to a saved pin. onCreate loads locate_image.jpg from
 * the app's private files directory through decodeFile. decodeFile reads the image bounds first,
 * picks a power-of-two sample size against the display size, decodes the reduced bitmap, and turns
 * it upright from its EXIF orientation using rotateImage.
 */
package com.britetix.assist.screen.locate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.britetix.assist.screen.MasterActivity;
import com.lanvobex.jabraassist.R;
import com.britetix.assist.diagnostics.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LocateImageActivity extends MasterActivity
{
    public static final String CLASS_NAME = "LocateImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_locate_image);

        final ImageView image = (ImageView)findViewById(R.id.map_locate_image);

        // scale the image to prevent OOM exceptions
        Bitmap imageBitmap = decodeFile(new File(getFilesDir().getAbsolutePath() + "/locate_image.jpg"));

        image.setImageBitmap(imageBitmap);
    }

    private Bitmap decodeFile(File file)
    {
        try
        {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            try
            {
                BitmapFactory.decodeStream(fis, null, o);
            }
            finally
            {
                fis.close();
            }

            // Find the correct scale value. It should be the power of 2.

            // Get display size in pixels
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width_tmp = metrics.widthPixels, height_tmp = metrics.heightPixels;

            int scale = 1;
            AppLog.msg("Scaling image by ", scale);
            while (true)
            {
                // Stops once half the sampled size fits the screen, so the decoded bitmap can be
                // up to twice the display size. Example: a 4000x3000 photo on a 1080x1920 display
                // fails at scale 1 (2000 > 1080), passes at scale 2 (1000, 750), and decodes at
                // about 2000x1500.
                if (o.outWidth / scale / 2 <= width_tmp && o.outHeight / scale / 2 <= height_tmp)
                { // if we hit the 0.5 range, we should break
                    break;
                }
                scale *= 2;
                AppLog.msg("Scaling image by ", scale);
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            // EXIF is read from the file path; a missing tag defaults to normal orientation.
            ExifInterface ei = new ExifInterface(file.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            fis = new FileInputStream(file);
            Bitmap bitmap;
            try
            {
                bitmap = BitmapFactory.decodeStream(fis, null, o2);
            }
            finally
            {
                fis.close();
            }

            // Only the 90 and 180 degree tags are rotated; 270 and mirrored orientations are shown
            // as decoded.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;
            }
            return bitmap;
        }
        catch (FileNotFoundException e)
        {
            AppLog.msg("File not found???");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Null on failure; setImageBitmap then shows no image.
        return null;
    }

    private Bitmap rotateImage(Bitmap src, int degree)
    {
        int width = src.getWidth();
        int height = src.getHeight();

        // For quarter turns the output canvas swaps width and height.
        switch (degree)
        {
            case 90:
            case -90:
                width = src.getHeight();
                height = src.getWidth();
        }

        // RGB_565 uses two bytes per pixel and has no alpha channel.
        Bitmap OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(OutputBitmap);

        Matrix matrix = new Matrix();

        // Rotates around the output centre, then shifts by the gap between the centres so the
        // source centre lands on the output centre. Example: a 400x300 source at 90 degrees gives
        // a 300x400 output, a rotation about (150,200), then a shift of (-50,-50).
        matrix.setRotate(degree, OutputBitmap.getWidth() / 2, OutputBitmap.getHeight() / 2);
        matrix.postTranslate(OutputBitmap.getWidth() / 2 - src.getWidth() / 2, src.getHeight() / 2
                -OutputBitmap.getHeight() / 2);

        canvas.drawBitmap(src, matrix, new Paint());

        return OutputBitmap;
    }
}
