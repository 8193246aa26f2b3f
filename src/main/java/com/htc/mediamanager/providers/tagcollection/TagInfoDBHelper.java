/*
 * Owns the Tag_info SQLite database at schema version 2: a tag table and two link tables that tie
 * a tag id to either a media image id or a document id, with each link pair kept unique. A fresh
 * install builds the tag table and then adds the First column, so fresh and upgraded databases end
 * with the same columns.
 */
package com.htc.mediamanager.providers.tagcollection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TagInfoDBHelper extends SQLiteOpenHelper {

	/*
	 * Schema of DB
	 */
    private static final String CREATE_TAGINFO_TABLE = "CREATE TABLE Tag_info_Table"
            + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "Tag_name TEXT, "
            + "Tag_type INTEGER, "
            + "Last_Modified_time TEXT" + ")";

    private static final String CREATE_IMG_TABLE_TABLE = "CREATE TABLE Image_tab_Table"
            + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "Media_Provider_image_id INTEGER, " 
            + "Tag_id INTEGER, "
            + " UNIQUE ("
            		+ "Media_Provider_image_id,"
            		+ "Tag_id)"
            + ")";
        
    private static final String CREATE_NEG_IMG_TABLE_TABLE = "CREATE TABLE Neg_Image_tab_Table"
            + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "Doc_id String, " 
            + "Tag_id INTEGER, "
            + " UNIQUE ("
            		+ "Doc_id,"
            		+ "Tag_id)"
            + ")";
    
    public TagInfoDBHelper(Context context) {
        super(context, "Tag_info", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TAGINFO_TABLE);
        String alterQuery="ALTER TABLE Tag_info_Table ADD First INTEGER";
        db.execSQL(alterQuery);
        db.execSQL(CREATE_IMG_TABLE_TABLE);      
        db.execSQL(CREATE_NEG_IMG_TABLE_TABLE);
        
    }


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Only the step from 1 to 2 is handled: Neg_Image_tab_Table is dropped and recreated,
		// losing its rows, while tag rows are kept and gain the First column.
		if (oldVersion == 1&& newVersion ==2) {
            db.execSQL("DROP TABLE IF EXISTS Neg_Image_tab_Table");        
            db.execSQL(CREATE_NEG_IMG_TABLE_TABLE);
            String alterQuery="ALTER TABLE Tag_info_Table ADD First INTEGER";
            db.execSQL(alterQuery);
		 }
	    } 
	
	
	
	/**
	 * Left empty, which replaces SQLiteOpenHelper's default of throwing on a downgrade, so opening
	 * with a lower version keeps the existing tables unchanged.
	 */
	@Override
	public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion) {
	    } 
	
}
