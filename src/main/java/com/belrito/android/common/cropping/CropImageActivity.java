/*
 * Does its whole job inside onCreate, then sets a result and finishes without showing any layout.
 * crop reads the source twice through ImageScaleUtils, first to get a scale factor and then to get
 * the scaled bitmap, and cuts the centred square from that bitmap. Any exception, or a null
 * bitmap, ends in the failure code.
 */
package com.belrito.android.common.cropping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;

import java.io.InputStream;

/**
 * Turns the image at the intent's data URI into a square avatar: the centre square, scaled down
 * by ImageScaleUtils' upload factor. Returns it as "cropped_bitmap"; a failure returns
 * RESULT_CROP_FAILED.
 */
public class CropImageActivity extends Activity {

    private static final String TAG = Log.getTagClient(CropImageActivity.class);

    public static final String EXTRA_CROPPED_BITMAP = "cropped_bitmap";

    /**
     * A custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_CROP_FAILED = -7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap cropped = null;
        try {
            cropped = crop(getIntent().getData());
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        if (cropped != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_CROPPED_BITMAP, cropped);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CROP_FAILED);
        }
        finish();
    }

    private Bitmap crop(Uri uri) throws Exception {
        // The stream is read twice: once for the bounds, once for the pixels.
        InputStream is = getContentResolver().openInputStream(uri);
        int factor = ImageScaleUtils.getUploadScaleFactor(is);
        is.close();
        is = getContentResolver().openInputStream(uri);
        Bitmap bitmap = ImageScaleUtils.getAvatarBitmap(factor, is);
        is.close();
        if (bitmap == null) {
            return null;
        }
        // For a 640x480 bitmap, side is 480 and the cut starts at x 80, y 0. A square input keeps
        // its full size.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }
}
