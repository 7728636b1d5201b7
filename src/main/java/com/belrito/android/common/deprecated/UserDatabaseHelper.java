/*
 * Creates and migrates a SQLite database holding a user login table and an XMPP user table, each
 * indexed for lookups. A fresh install gets both tables in onCreate, while onUpgrade adds only the
 * tables that older schema versions lack.
 */
package com.belrito.android.common.deprecated;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDatabaseHelper extends SQLiteOpenHelper {

	// Database name, version and creation sql statements
	private static final String DATABASE_NAME = "user.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int DATABASE_VERSION = 3;

	private static final String USER_TABLE_CREATE = "create table " + "TB_USERLOGIN ("
	        + "ID integer primary key autoincrement," 
	        + "USERNAME NVARCHAR(50) not null,"
	        + "USERDATA blob," + "TIMESTAMP int not null,"
	        + "LASTMODIFYTIME NVARCHAR(50) not null);";

	private static final String USER_INDEX_CREATE = "create index IX_USERLOGIN on TB_USERLOGIN(USERNAME);";
	private static final String USER_INDEX_ORDERNO = "create index IX_USERLOGIN_TIMESTAMP on TB_USERLOGIN(TIMESTAMP);";


	// xmpp
	private static final String XMPP_TABLE_CREATE = "create table " + "TB_XMPPUSER ("
	        + "ID integer primary key autoincrement," 
	        + "URI NVARCHAR(50) not null," 
	        + "STATUS NVARCHAR(50)," 
	        + "FREETEXT NVARCHAR(50)," 
	        + "TIMESTAMP int not null);";

	private static final String XMPP_INDEX_CREATE = "create index IX_XMPPUSER on TB_XMPPUSER(URI);";

	public UserDatabaseHelper(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
    @Override
    public void onCreate(SQLiteDatabase db) {
         createDb1(db);
         createDbXMPP(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 3 added the XMPP table, so any older database lacks it.
        if(oldVersion < 3){
            createDbXMPP(db);
        }
        // A version 1 database has neither table, so both branches run and create them, XMPP
        // first.
        if(oldVersion < 2){
            createDb1(db);
        }
    }

    /**
     * Creates the login table plus indexes on USERNAME and TIMESTAMP; the statements have no IF
     * NOT EXISTS, so they fail if the objects already exist.
     */
    private void createDb1(SQLiteDatabase db) {
        db.execSQL(USER_TABLE_CREATE);
        db.execSQL(USER_INDEX_CREATE);
        db.execSQL(USER_INDEX_ORDERNO);
    }
    
    private void createDbXMPP(SQLiteDatabase db) {
        db.execSQL(XMPP_TABLE_CREATE);
        db.execSQL(XMPP_INDEX_CREATE);
    }
}
