/*
 * Provides lazily loaded placeholder avatar drawables and converts between raw avatar bytes,
 * scaled bitmaps and Base64 PNG text. The drawables are loaded from the application's resources on
 * first request and then shared by every later caller.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.jivesoftware.smack.util.StringUtils;

public class AvatarUtils {
    private static Drawable defaultAvatarImage;
    
    private static Drawable directoryAvatarImage;
    private static final String TAG = Log.getTagClient(AvatarUtils.class);

    public static Drawable getDefaultAvatarImage() {
        // Loaded once on the first call; later calls return the same Drawable instance.
        if(defaultAvatarImage == null) {
            defaultAvatarImage = ClientCommonApplication.getInstance().getResources().getDrawable(R.drawable.default_image);
        }
        return defaultAvatarImage;
    }
    
    public static Drawable getDirectoryAvatarImage() {
    	if(directoryAvatarImage == null) {
    		directoryAvatarImage = ClientCommonApplication.getInstance().getResources().getDrawable(R.drawable.globe);
		}
    	return directoryAvatarImage;
    }

    /**
     * Decodes the bytes in two passes over separate streams: the first computes a downscale factor
     * and the second decodes using it. Returns null for null input, or when decoding throws, which
     * is logged rather than rethrown.
     */
    public static Bitmap createBitmap(byte[] avatarbytes) {
        Bitmap bitmap = null;

        if (avatarbytes == null) {
            return bitmap;
        }

        try {
            ByteArrayInputStream factorIS = new ByteArrayInputStream(avatarbytes);
            int factor = ImageScaleUtils.getDownloadScaleFactor(factorIS);
            factorIS.close();

            // A new stream makes decoding start again from the first byte.
            ByteArrayInputStream bitmapIS = new ByteArrayInputStream(avatarbytes);
            bitmap = ImageScaleUtils.getAvatarBitmap(factor, bitmapIS);
            bitmapIS.close();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return bitmap;
    }
    
    /**
     * Compresses the bitmap as PNG, where the quality argument has no effect, then returns the
     * bytes as Base64 text for publishing to presence services.
     */
    public static String convertBitmapToString(Bitmap src){

    	ByteArrayOutputStream baos = new ByteArrayOutputStream();

    	src.compress(Bitmap.CompressFormat.PNG, 100, baos);

    	byte[] bytes = baos.toByteArray();
    	
    	String temp = StringUtils.encodeBase64(bytes);
    	
    	return temp;
    }
}
