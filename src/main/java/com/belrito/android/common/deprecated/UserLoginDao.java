/*
 * Reads saved login records from the SQLite table TB_USERLOGIN through UserDatabaseHelper. Each
 * public method opens its own database handle, runs its query, and closes the handle in a finally
 * block, so no connection outlives a call. Any exception is logged and turned into 0 or null
 * instead of being thrown. The USERDATA blob is passed through CompressEncrypt.decryptObject and
 * cast to a JSON string. Its CLASSNAME entry names the class that is instantiated by reflection
 * and then filled through parseJson.
 */
package com.belrito.android.common.deprecated;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.UriItem;
import com.welmelin.android.common.bo.UserInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginDao {

	private static final String TAG = "UserLoginDao";
	
	/**
	 * Cap on rows for the recent-login list, applied through the SQL LIMIT clause.
	 */
	private static final int LIST_MAXLENGTH = 6;
	/**
	 * JSON key whose string value is the fully qualified class name that convertBytesToUserObject
	 * instantiates.
	 */
	private static final String CLASSNAME_KEY = "CLASSNAME";

	/**
	 * Appends USERNAME values to the caller's list, newest TIMESTAMP first and at most six of
	 * them, and returns how many were appended. For example, with 8 rows it adds 6 names and
	 * returns 6. On an exception it returns 0, but names already appended stay in the list.
	 */
	public static int loadUserLoginList(Context context, List<String> userLoginList){
		int count=0;
		SQLiteDatabase db = null;
		try{
			UserDatabaseHelper userDatabaseHelper = new UserDatabaseHelper(context);
			db = userDatabaseHelper.getWritableDatabase();

			String sql = "SELECT ID,USERNAME FROM TB_USERLOGIN ORDER BY TIMESTAMP DESC LIMIT " + LIST_MAXLENGTH;
			
			Cursor cursor = db.rawQuery(sql, null);
			if( cursor != null ){
				if( cursor.moveToFirst() ){
					while (!cursor.isAfterLast()) {
						userLoginList.add(cursor.getString(1));
						count ++;
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		}catch(Exception ex){
			com.belrito.android.utils.Log.e(Log.getTagClient(UserLoginDao.class), "", ex);
			// Reports failure as zero even though earlier rows may already have been added.
			count = 0;
		}finally{
			if( db != null ){
				db.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Finds the first row whose USERNAME equals the given value, bound as a query parameter.
	 * Returns null when there is no row, when USERDATA is null, when decoding fails, or on any
	 * database error.
	 */
	public static UserInfo getUserInfo(Context context, String username){
		SQLiteDatabase db = null;
		try{
			UserDatabaseHelper userDatabaseHelper = new UserDatabaseHelper(context);
			db = userDatabaseHelper.getWritableDatabase();

			String sql = "SELECT ID,USERDATA FROM TB_USERLOGIN WHERE USERNAME=?";
			
			Cursor cursor = db.rawQuery(sql, new String[] { username });
			if( cursor != null ){
				UserInfo userInfo = null;
				// Only the first matching row is read, and a null blob leaves the result null.
				if( cursor.moveToFirst() && !cursor.isNull(1) ){
					byte[] encuserData = cursor.getBlob(1);
					try {
						userInfo = convertBytesToUserObject(encuserData);
					} catch (Exception e) {
						com.belrito.android.utils.Log.e(Log.getTagClient(UserLoginDao.class), "", e);
					}
				}
				cursor.close();
				
				//we only return user info in cursor
				return userInfo;
			}
		}catch(Exception ex){
			com.belrito.android.utils.Log.e(Log.getTagClient(UserLoginDao.class), "", ex);
		}finally{
			if( db != null ){
				db.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Same lookup as the username overload, keyed by the numeric ID column.
	 */
	public static UserInfo getUserInfo(Context context, int id){
		SQLiteDatabase db = null;
		try{
			UserDatabaseHelper userDatabaseHelper = new UserDatabaseHelper(context);
			db = userDatabaseHelper.getWritableDatabase();

			String sql = "SELECT ID,USERDATA FROM TB_USERLOGIN WHERE ID=" + id;
			
			Cursor cursor = db.rawQuery(sql, null);
			if( cursor != null ){
				UserInfo userInfo = null;
				if( cursor.moveToFirst() && !cursor.isNull(1) ){
					byte[] encuserData = cursor.getBlob(1);
					try {
						userInfo = convertBytesToUserObject(encuserData);
					} catch (Exception e) {
						com.belrito.android.utils.Log.e(Log.getTagClient(UserLoginDao.class), "", e);
					}
				}
				cursor.close();
				
				//we only return user info in cursor
				return userInfo;
			}
		}catch(Exception ex){
			com.belrito.android.utils.Log.e(Log.getTagClient(UserLoginDao.class), "", ex);
		}finally{
			if( db != null ){
				db.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Runs two queries: the largest TIMESTAMP, then the row carrying that timestamp. It returns a
	 * UriItem holding that row's ID and USERNAME.
	 */
	public static UriItem getLastLoginUserItem(Context context){
		SQLiteDatabase db = null;
		try{
			UserDatabaseHelper userDatabaseHelper = new UserDatabaseHelper(context);
			db = userDatabaseHelper.getWritableDatabase();
			long timeStamp = 0L;
					
			//get the maximum timestamp first...
			String sql = "SELECT MAX(TIMESTAMP) FROM TB_USERLOGIN";
			Cursor cursor = db.rawQuery(sql, null);
			if( cursor.moveToFirst() ){
				timeStamp = cursor.getLong(0);
			}
			cursor.close();
			
			// A maximum of 0 or below skips the second query, and the method ends up returning
			// null.
			if( timeStamp > 0 ){
				sql = "SELECT ID,USERNAME FROM TB_USERLOGIN WHERE TIMESTAMP=" + timeStamp;
				cursor = db.rawQuery(sql, null);
				
				UriItem uriItem = null;
				if( cursor != null ){
					// If several rows share the newest timestamp, only the first returned row is
					// used.
					if( cursor.moveToFirst() ){
						uriItem = new UriItem();
						uriItem.setId(cursor.getInt(0));
						uriItem.setName(cursor.getString(1));
					}
					
					cursor.close();					
				}			
				return uriItem;
			}

		} catch (Exception ex) {
			com.belrito.android.utils.Log.e(Log.getTagClient(UserLoginDao.class), "", ex);
		} finally {
			if ( db != null) {
				db.close();
			}
		}

		return null;		
	}
	
	/**
	 * Decodes the blob into a JSON string and reads CLASSNAME. It then creates that class through
	 * its public no-argument constructor. If the object is a UserInfo, the whole JSON object is
	 * passed to parseJson; otherwise null is returned. A missing key or unknown class throws, and
	 * callers log the exception.
	 */
	private static UserInfo convertBytesToUserObject(byte[] bytes
			) throws JSONException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		
		UserInfo userInfo = null;
    	String jsonStr = (String) CompressEncrypt.decryptObject(bytes);
    	JSONObject jsonObject = new JSONObject(jsonStr);
    	String className = jsonObject.getString(CLASSNAME_KEY);
    	
    	if( className != null ){
    		Class<?> targetClass = Class.forName(className);
        	Object obj = targetClass.newInstance();
        	if( obj != null && (obj instanceof UserInfo) ){		
        		userInfo = (UserInfo) obj;
        		userInfo.parseJson(jsonObject);
        	}
    	}
		
		return userInfo;
	}	
}
