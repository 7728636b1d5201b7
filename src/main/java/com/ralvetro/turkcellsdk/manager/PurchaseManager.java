/*
 * Talks to the proxy's in-app purchase endpoints and runs the on-screen purchase flow.
 * getAssetList and getAssetInfo fetch catalogue data. buyAsset shows a spinner, loads the asset
 * image and a captcha on a background task, then builds a dialog from createPurchaseContent.
 * Confirming that dialog sends the typed captcha through buyAssetInternal on a second background
 * task, and dismissing the success notice starts logAssetActivation on a plain thread. All
 * requests share one HttpCall and check the same two-level JSON envelope, and release shuts that
 * HttpCall down.
 */
package com.ralvetro.turkcellsdk.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvetro.turkcellsdk.exception.BadHttpResponse;
import com.ralvetro.turkcellsdk.exception.SdkException;
import com.ralvetro.turkcellsdk.listener.PurchaseListener;
import com.ralvetro.turkcellsdk.model.Asset;
import com.ralvetro.turkcellsdk.util.HttpCall;
import com.ralvetro.turkcellsdk.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {
	/**
	 * Every endpoint URL below is this prefix plus an action name, e.g. PROXY_SERVER_URL +
	 * "InAppPurchase/" + "GetAssetsList?".
	 */
	private String PROXY_API_URL = NetworkUtil.PROXY_SERVER_URL + "InAppPurchase/";
	/**
	 * Used by every request of the single shared instance; release shuts it down and sets it to
	 * null.
	 */
	private HttpCall httpCall = new HttpCall();
	
	private static PurchaseManager instance;
	private PurchaseManager() 
	{
	}
	/**
	 * Creates the shared instance lazily on the first call and returns that same object on every
	 * later call.
	 */
	public static PurchaseManager newInstance() throws Exception
	{
		if(instance == null)
		{
			instance = new PurchaseManager();
		}
		return instance;
	}
	/**
	 * Copies the compact keys of one asset object onto the Asset setters. A missing key makes
	 * getString throw JSONException, which each caller wraps in SdkException.
	 */
	private Asset parseAsset(JSONObject jsonObj) throws JSONException
	{
		Asset asset = new Asset();
		
		asset.setImageUrl(jsonObj.getString("iL"));
		asset.setName(jsonObj.getString("n"));
		asset.setType(jsonObj.getString("t"));
		asset.setPrice(jsonObj.getString("p"));
		asset.setGuid(jsonObj.getString("g"));
		
		return asset;
	}
	/**
	 * Fetches the app's asset catalogue and returns one Asset per element of the "A" array, in
	 * server order. An empty array gives a zero-length result.
	 */
	public Asset[] getAssetList(String appId) throws SdkException
	{
		try{
			StringBuffer url = new StringBuffer();
			url.append(PROXY_API_URL).append("GetAssetsList?");
			url.append("appId=").append(appId);
			url.append("&client_version_num=").append("2.0");
			
			String httpResponse = httpCall.call(url.toString());
			JSONObject envelope = new JSONObject(httpResponse);
			// Failure is checked in two layers: first a nonzero envelope errorCode, then a
			// remoteData "e" that is not the string "0". Example: e = "17" with r = "x" throws
			// SdkException(17, "x").
			if(envelope.getInt("errorCode") != 0)
			{
				throw new SdkException(envelope.getInt("errorCode"), envelope.getString("errorMsg"));
			}
			JSONObject remoteData = envelope.getJSONObject("remoteData");
			if(!remoteData.getString("e").equals("0"))
			{
				throw new SdkException(Integer.parseInt(remoteData.getString("e")), remoteData.getString("r"));
			}
			JSONArray jsonArray = remoteData.getJSONArray("A");
			int length = jsonArray.length();
			Asset[] assets = new Asset[length];
			for(int i = 0; i < length; i++)
			{
				assets[i] = parseAsset(jsonArray.getJSONObject(i));
			}
			
			return assets;
		} catch (JSONException e)
		{
			// Parse, transport and HTTP-status failures are all wrapped, so callers only need to
			// handle SdkException.
			throw new SdkException(e);
		} catch (IOException e) 
		{
			throw new SdkException(e);
		} catch (BadHttpResponse e)
		{
			throw new SdkException(e);
		} 
		catch (SdkException e){
			// An SdkException thrown by the envelope checks passes through unchanged and is not
			// wrapped again.
			throw e;
		}
	}
	/**
	 * Sends the same kind of request and runs the same envelope checks as getAssetList, but reads
	 * the asset fields directly from remoteData instead of from an array.
	 */
	public Asset getAssetInfo(String appId, String assetGuid) throws SdkException
	{
		try{
			StringBuffer url = new StringBuffer();
			url.append(PROXY_API_URL).append("GetAssetInfo?");
			url.append("appId=").append(appId).append("&");
			url.append("assetGuid=").append(assetGuid);
			url.append("&client_version_num=").append("2.0");
			
			String httpResponse = httpCall.call(url.toString());
			JSONObject envelope = new JSONObject(httpResponse);
			if(envelope.getInt("errorCode") != 0)
			{
				throw new SdkException(envelope.getInt("errorCode"), envelope.getString("errorMsg"));
			}
			JSONObject remoteData = envelope.getJSONObject("remoteData");
			if(!remoteData.getString("e").equals("0"))
			{
				throw new SdkException(Integer.parseInt(remoteData.getString("e")), remoteData.getString("r"));
			}
			
			return parseAsset(remoteData);
		} catch (JSONException e)
		{
			throw new SdkException(e);
		} catch (IOException e) 
		{
			throw new SdkException(e);
		} catch (BadHttpResponse e)
		{
			throw new SdkException(e);
		}
	}
	/**
	 * Downloads a fresh captcha image. Any failure from HttpCall, checked or unchecked, becomes
	 * SdkException.
	 */
	private Bitmap getCaptcha() throws SdkException
	{
		try{
			StringBuffer url = new StringBuffer();
			url.append(PROXY_API_URL).append("GetCaptcha");
			return httpCall.callImage(url.toString());
		}
		catch(Exception ex){
			throw new SdkException(ex);
		}
	}
	/**
	 * Fetches the asset picture directly over HttpURLConnection instead of through HttpCall, and
	 * never throws. A non-200 status, any exception or a failed close all return the bitmap
	 * decoded so far, which is usually null.
	 */
	private Bitmap getAssetImage(String url) throws SdkException
	{
		Bitmap bmp = null;
		BufferedInputStream bufferedInputStream = null;
		try {
    		URL requestUrl = new URL(url);
    		HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
    		conn.setRequestMethod("GET");
    		int responseCode = conn.getResponseCode();
    		if(responseCode == HttpURLConnection.HTTP_OK)
    		{
    			URLConnection urlConnection = requestUrl.openConnection();
    		    InputStream inputStream = urlConnection.getInputStream();
    		    bufferedInputStream = new BufferedInputStream(inputStream);
    		    // decodeStream returns null when the bytes cannot be decoded as an image, so a
    		    // null result is possible even after a 200 response.
    		    bmp = BitmapFactory.decodeStream(bufferedInputStream);
    		}
    	}catch(Exception ex){
    		return bmp;
    	} finally{
    		if(bufferedInputStream != null)
    		try {
    			bufferedInputStream.close();
    		} catch (Exception e) {
    			return bmp;
    		}
    	}
		return bmp;
	}
	/**
	 * Reports that a purchased asset was activated, sending the same captcha used for the
	 * purchase. It returns normally only when both envelope checks pass.
	 */
	private void logAssetActivation(String assetGuid, String captcha) throws SdkException
	{
		try{
			StringBuffer url = new StringBuffer();
			url.append(PROXY_API_URL).append("LogAssetActivation?");
			url.append("assetGuid=").append(assetGuid).append("&");
			// The captcha is typed by the user, so it is URL-encoded as UTF-8; otherwise
			// characters such as & or spaces would break the query string.
			url.append("captcha=").append(URLEncoder.encode(captcha, "UTF-8"));
			url.append("&client_version_num=").append("2.0");
			
			String httpResponse = httpCall.call(url.toString());
			JSONObject envelope = new JSONObject(httpResponse);
			if(envelope.getInt("errorCode") != 0)
			{
				throw new SdkException(envelope.getInt("errorCode"), envelope.getString("errorMsg"));
			}
			JSONObject remoteData = envelope.getJSONObject("remoteData");
			if(!remoteData.getString("e").equals("0"))
			{
				throw new SdkException(Integer.parseInt(remoteData.getString("e")), remoteData.getString("r"));
			}
			
		} catch (JSONException e)
		{
			throw new SdkException(e);
		} catch (IOException e) 
		{
			throw new SdkException(e);
		} catch (BadHttpResponse e)
		{
			throw new SdkException(e);
		}
	}
	/**
	 * Builds the purchase form: asset image, name and price at the top, then the captcha image
	 * with a refresh button, then a text field for the answer. The fixed ids 1001 to 1008 are
	 * anchors for the RelativeLayout rules and also lookup keys. buyAsset later finds the answer
	 * field by 1008, and the refresh button finds the captcha image by 1005, so these ids must
	 * stay unique and unchanged.
	 */
	private View createPurchaseContent(final Asset asset, final Activity activity, final PurchaseListener purchaseListener, Bitmap assetImage, Bitmap captcha)
	{
		// Outer container returned to the caller. The inner layout rl holds every control and
		// carries the 4-pixel side margins.
		final RelativeLayout assetRL = new RelativeLayout(activity);
		
		final RelativeLayout rl = new RelativeLayout(activity);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = 4;
		layoutParams.rightMargin = 4;
		rl.setLayoutParams(layoutParams);
		assetRL.addView(rl);
		
		final ImageView imageView = new ImageView(activity);
		imageView.setId(1001);
		try {
			// When there is no downloaded picture, the system gallery icon is shown instead, so
			// the RIGHT_OF and BELOW rules still have an anchor.
			if (assetImage != null) {
				imageView.setImageBitmap(assetImage);
			} else {
				imageView.setImageResource(android.R.drawable.ic_menu_gallery);
			}
		} catch (Exception e2) {
			imageView.setImageResource(android.R.drawable.ic_menu_gallery);
		}
		imageView.setPadding(4, 4, 4, 4);
		rl.addView(imageView);
		
		final TextView nameTv = new TextView(activity);
		nameTv.setText(asset.getName());
		nameTv.setId(1002);
		RelativeLayout.LayoutParams labelLayout2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLayout2.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		rl.addView(nameTv, labelLayout2);
		
		final TextView priceTv = new TextView(activity);
		priceTv.setText("Fiyat: " + asset.getPrice());
		priceTv.setId(1003);
		RelativeLayout.LayoutParams labelLayout3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLayout3.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		labelLayout3.addRule(RelativeLayout.BELOW, nameTv.getId());
		rl.addView(priceTv, labelLayout3);
		
		final TextView captchaLabelTv = new TextView(activity);
		captchaLabelTv.setText("Güvenlik Kodu");
		captchaLabelTv.setId(1004);
		RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLayout.addRule(RelativeLayout.BELOW, imageView.getId());
		rl.addView(captchaLabelTv, labelLayout);
		
		final ImageView captchaIv = new ImageView(activity);
		captchaIv.setId(1005);
		RelativeLayout.LayoutParams captchaLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		captchaLayout.addRule(RelativeLayout.BELOW, captchaLabelTv.getId());
		try {
			captchaIv.setImageBitmap(captcha);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		rl.addView(captchaIv, captchaLayout);
		
		ImageButton imageButton = new ImageButton(activity);  
		imageButton.setId(1006);
		imageButton.setBackgroundResource(android.R.drawable.ic_popup_sync);
		RelativeLayout.LayoutParams captchaLayout2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		captchaLayout2.addRule(RelativeLayout.BELOW, captchaLabelTv.getId());
		captchaLayout2.addRule(RelativeLayout.RIGHT_OF, captchaIv.getId());
		captchaLayout2.leftMargin = 4;
		rl.addView(imageButton, captchaLayout2);  
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				try{
					// The parent of v is rl, the layout that holds the captcha image, so the image
					// is looked up by id rather than captured from the enclosing method.
					ImageView captchaIv = (ImageView)((RelativeLayout)v.getParent()).findViewById(1005);
					// getCaptcha runs synchronously inside this click handler. On failure the
					// listener gets the error message and the old image stays.
					captchaIv.setImageBitmap(getCaptcha());
				}catch(SdkException e){
					purchaseListener.error(e.getMessage());
				}
			}
		});
		
		final TextView captchaTextLabelTv = new TextView(activity);
		captchaTextLabelTv.setText("Güvenlik Kodunu Giriniz");
		captchaTextLabelTv.setId(1007);
		RelativeLayout.LayoutParams labelLayout4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLayout4.addRule(RelativeLayout.BELOW, captchaIv.getId());
		rl.addView(captchaTextLabelTv, labelLayout4);
		
		final EditText captchaEt = new EditText(activity);
		captchaEt.setSingleLine();
		captchaEt.setId(1008);
		// -1 is MATCH_PARENT, so the answer field spans the full width.
		RelativeLayout.LayoutParams captchaLayout3 = new RelativeLayout.LayoutParams(-1, LayoutParams.WRAP_CONTENT);
		captchaLayout3.addRule(RelativeLayout.BELOW, captchaTextLabelTv.getId());
		rl.addView(captchaEt, captchaLayout3);
		
		return assetRL;
	}
	/**
	 * Shows the purchase flow for one asset. Results reach the caller through purchaseListener as
	 * success, error or cancel.
	 */
	public void buyAsset(final Asset asset, final Activity activity, final PurchaseListener purchaseListener) throws SdkException
	{
		final Configuration configuration = activity.getResources().getConfiguration();
		// Pins the activity to its current orientation for the flow. Any orientation other than
		// landscape or portrait leaves the requested orientation unchanged.
		switch(configuration.orientation)
		{
			case Configuration.ORIENTATION_LANDSCAPE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
			
			case Configuration.ORIENTATION_PORTRAIT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
		
		// Indeterminate spinner that stays up until the form is ready. Both the normal path and
		// the error path of onPostExecute dismiss it.
		final ProgressDialog progressDlg = ProgressDialog.show(activity, "", "Bekleyiniz...", true);
		
		new AsyncTask<Object, Void, Bitmap[]>(){
			// Runs off the UI thread. images[0] holds the asset picture, or null when there is no
			// URL or the download fails; images[1] holds the captcha. If the captcha fails, the
			// whole array is replaced with null.
			protected Bitmap[] doInBackground(Object... args) 
			{
				Bitmap[] images = new Bitmap[2];
				try{
					if(asset.getImageUrl() != null)
					{
						images[0] = getAssetImage(asset.getImageUrl());
					} else {
						images[0] = null;
					}
					images[1] = getCaptcha();
				} catch (SdkException e) {
					images = null;
				}
				return images;
			}
			protected void onPostExecute(Bitmap[] images)
			{
				try{
					// When doInBackground returned null, indexing images throws, and the catch
					// below closes the spinner and reports the error to the listener.
					final View view = createPurchaseContent(asset, activity, purchaseListener, images[0], images[1]);
					images[0] = null;
					images[1] = null;
					
					AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
					ScrollView scroll = new ScrollView(activity);
					scroll.addView(view);
					scroll.setHorizontalScrollBarEnabled(false);
					scroll.setVerticalScrollBarEnabled(false);
					
					dlg.setView(scroll);
					dlg.setTitle("Satın Alma İşlemi");
					// Not cancelable, so the back key cannot dismiss the form; it closes only
					// through its two buttons.
					dlg.setCancelable(false);
					dlg.setNeutralButton("Tamam", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                        	// Finds the answer field by the id 1008 assigned in
                        	// createPurchaseContent.
                        	final EditText captchaEt = (EditText)view.findViewById(1008);
                        	final String captcha = captchaEt.getText().toString() != null ? captchaEt.getText().toString() : "";
                        	new AsyncTask<Object, Void, String>(){
                        		ProgressDialog progressDlg; 
                    			protected void onPreExecute()
                    			{
                    				progressDlg = ProgressDialog.show(activity, "", "Bekleyiniz...", true);
                    			}
                    			// Any exception from the purchase call is reduced to its message.
                    			// A null return is treated as success in onPostExecute.
                    			protected String doInBackground(Object... args) 
                    			{
                    				String errorMsg = null;
                    				try{
                    					buyAssetInternal(asset.getGuid(), captcha);
                    				}
                    				catch(Exception ex){
                    					errorMsg = ex.getMessage();
                    				}

                    				return errorMsg;
                    			}
                    			protected void onPostExecute(String errorMsg)
                    			{
                    				progressDlg.dismiss();
                    				progressDlg = null;
                    				if(errorMsg == null)
                    				{
                    					purchaseListener.success();
                    					
                    					AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    					dialog.setTitle("Bilgi");
                    					dialog.setMessage("İşleminiz başarılı");
                    					dialog.setCancelable(false);
                    	        	      
	                    				dialog.setButton("Tamam", new DialogInterface.OnClickListener() {
	                    					public void onClick(DialogInterface dialog2, final int which) {
	                    						// Activation is logged on a plain thread after the
	                    						// success notice is dismissed. Its outcome is
	                    						// ignored and never reaches the listener.
	                    						new Thread(new Runnable(){
													public void run() {
														try{
	                    									logAssetActivation(asset.getGuid(), captcha);
	                    								}
	                    								catch(Exception ex){
	                    									
	                    								}
													}
				        						}).start();
	                    					}
	                    				});
	                    				
	                    				dialog.show();
                    				} else {
                    					purchaseListener.error(errorMsg);
                    				}
                    			}	
                    		}.execute();
                        }
                	});
					dlg.setNegativeButton("İptal", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                        	purchaseListener.cancel();
                        }
                    });
					
					// The spinner is closed only after the dialog is fully built, just before it
					// is shown.
					progressDlg.dismiss();
					dlg.show();
				} catch (Exception e) {
					progressDlg.dismiss();
					purchaseListener.error(e.getMessage());
				}
			}	
		}.execute();
		
	}
	/**
	 * Sends the purchase request. It returns nothing and signals failure only by throwing:
	 * SdkException from the envelope checks, or the raw parse or transport exception.
	 */
	private void buyAssetInternal(String assetGuid, String captcha)  throws Exception
	{
		StringBuffer url = new StringBuffer();
		url.append(PROXY_API_URL).append("BuyAsset?");
		url.append("assetGuid=").append(assetGuid).append("&");
		url.append("captcha=").append(URLEncoder.encode(captcha, "UTF-8"));
		url.append("&client_version_num=").append("2.0");
		
		String httpResponse = httpCall.call(url.toString());
		JSONObject envelope = new JSONObject(httpResponse);
		if(envelope.getInt("errorCode") != 0)
		{
			throw new SdkException(envelope.getInt("errorCode"), envelope.getString("errorMsg"));
		}
		JSONObject remoteData = envelope.getJSONObject("remoteData");
		if(!remoteData.getString("e").equals("0"))
		{
			throw new SdkException(Integer.parseInt(remoteData.getString("e")), remoteData.getString("r"));
		}
	}
	/**
	 * Shuts down the shared HttpCall and clears the field. A second call does nothing because of
	 * the null check.
	 */
	public void release()
	{
		if(httpCall != null)
		{
			httpCall.shutdown();
			httpCall = null;
		}
	}
}
