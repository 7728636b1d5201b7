package com.belrito.xmpp.android.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belrito.android.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Scales avatars so the larger side fits a limit, using only power-of-two factors.
 */
public class ImageScaleUtils {

	private static final String TAG = Log.getTagClient(ImageScaleUtils.class);
	private static final int MAX_UPLOAD_RESOLUTION = 256;
	private static final int VIEW_DIMENTION = 120;
	/**
	 * 120 * 4/3 = 160 until setDensity is called.
	 */
	private static int downloadResolution = VIEW_DIMENTION * 4/3 ;
	
	/**
	 * Returns null for null input. Returns the input bytes unchanged when no scaling is needed or
	 * anything fails.
	 */
	public static byte[] downscaleAvatar(byte[] avatarbytes){
		byte[] result = null;
		if (avatarbytes == null){
			return result;
		}
		result = avatarbytes;
		try {
			// Read only the bounds to compute the scale factor
 			ByteArrayInputStream factorIS = new ByteArrayInputStream(avatarbytes);
 			int factor = getDownloadScaleFactor(factorIS);
			factorIS.close();
			// Decode with the scale factor and re-encode as PNG
 			if (factor > 1){
				// A new stream is needed because the bounds pass has already consumed the first
				// one.
				ByteArrayInputStream drawableIS = new ByteArrayInputStream(avatarbytes);
				Bitmap bitmap = getAvatarBitmap(factor, drawableIS);
				drawableIS.close();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				result = baos.toByteArray();
				baos.close();
 			}
 		} catch (Exception e) {
 			Log.e(TAG, "", e);
 		}
 		return result;	
	}

	/**
	 * Maps density to target size: up to 120 gives 90, up to 160 gives 120, up to 240 gives 180,
	 * and anything higher gives 240.
	 */
	public static void setDensity(int density) {
		if (density <= 120) {
			downloadResolution = VIEW_DIMENTION * 3/4 ;
		} else if (density <= 160){
			downloadResolution = VIEW_DIMENTION;
		} else if (density <= 240){
			downloadResolution = VIEW_DIMENTION * 3/2;
		} else {
			downloadResolution = VIEW_DIMENTION * 2;
		}
	}
	
 	public static Bitmap getAvatarBitmap(int resizeFactor, InputStream is) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize works in powers of two; the factors computed here always are.
		options.inSampleSize = resizeFactor;
 		Bitmap bitmap =  BitmapFactory.decodeStream(is, null, options);
 		return bitmap;
 	}
 	
  	/**
  	 * Based on the original image size, calculate the avatar scale factor that need to be done, so that the larger dimension will not exceed MAX_UPLOAD_RESOLUTION
  	 * @param is input source for the image
  	 * @return Image scale factor for upload. Always a power of 2
  	 * @throws Exception
  	 */
 	public static int getUploadScaleFactor(InputStream is) throws Exception {
  		return getScaleFactor(is, MAX_UPLOAD_RESOLUTION);
  	}
 	
  	/**
  	 * Based on the original image size, calculate the avatar scale factor that need to be done, so that the larger dimension will not exceed downloadResolution
  	 * @param is input source for the image
  	 * @return Image scale factor for download. Always a power of 2
  	 * @throws Exception
  	 */
 	public static int getDownloadScaleFactor(InputStream is) throws Exception {
 		return getScaleFactor(is, downloadResolution);
 	}

 // PRIVATE METHODS
 	
  	private static int getScaleFactor(InputStream is,int maxResolution) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the width and height, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, options); 	
 		int downScaleHeight = options.outHeight;
 		int downScaleWidth = options.outWidth;
 		int factor =1;
 		// Only the larger side is halved; equal sides use the width. Example: 1000x600 with max
 		// 160 goes 1000→500→250→125, giving factor 8.
 		if (downScaleHeight>downScaleWidth){
 			while (downScaleHeight > maxResolution){
 				downScaleHeight = downScaleHeight/2;
 				factor = factor*2;
 			}
 		} else {
 			while (downScaleWidth > maxResolution){
 				downScaleWidth = downScaleWidth/2;
 				factor = factor*2;
 			}
 		}
 		return  factor;
 	}
 	
}
