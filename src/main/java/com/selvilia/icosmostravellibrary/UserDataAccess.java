/*
 * Keeps bookmarks in an SQLite file named userdata.db. The file sits in the external data
 * directory when FileLib reports one, and under Utilities.FILE_PATH otherwise. Each method opens
 * the database itself and closes it in finally. The shared db field holds only the connection of
 * the call in progress. Each row holds a key, the bookmarked text and a creation time stored as a
 * fixed-width string.
 */
package com.selvilia.icosmostravellibrary;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvilia.icosmostravellibrary.data.BookmarkItem;
import com.selvilia.oteklibrary2.FileLib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UserDataAccess {
    Context mycontext;

    SQLiteDatabase db;
    String db_path = Utilities.FILE_PATH + "userdata.db";

    public UserDataAccess(Context _context ) {
        mycontext = _context;
        String sFilePath = FileLib.getExternalDataFileDir( _context );
        if ( sFilePath.length() > 0 ) {
            db_path = sFilePath + "/" + "userdata.db";
        }
    }

    /**
     * Fills bookmarkList so that it lines up with SenDetailID, adding 1 when a key is bookmarked
     * and 0 when it is not. For example, keys ["a","b"] with only "b" saved give [0,1]. It runs
     * one count query per key.
     */
    public void loadBookmarkInfo( List<String> SenDetailID, List<Integer> bookmarkList ) {
        bookmarkList.clear();
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);

            for (int i = 0; i < SenDetailID.size(); ++i) {
                String sPrimaryKey = SenDetailID.get(i);
                String sql = "select count(PRIMARYKEY) from Table9999_99_99_99_99_99 WHERE PRIMARYKEY = ?";
                Cursor c = db.rawQuery(sql, new String[]{sPrimaryKey});
                int iCount = 0;
                c.moveToFirst();
                if (c.getCount() > 0) {
                    iCount = c.getInt(0);
                }
                c.close();

                if (iCount > 0) {
                    bookmarkList.add(1);
                } else {
                    bookmarkList.add(0);
                }
            }
        } finally {
            if(db!=null){
                db.close();
            }
        }
    }


    /**
     * Returns 0 when the row is inserted and -1 when SQLiteDatabase.insert reports failure with
     * -1.
     */
    public int addItemToBookmark(String SenDetailID, String text) {
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READWRITE);

            // insert word and sentence
            String tableName = "Table9999_99_99_99_99_99";

            // The zero-padded year-first format sorts as text in time order, and readBookmarkItems
            // relies on that to list the newest bookmarks first.
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String currentDateandTime = df.format(new Date(System.currentTimeMillis()));

            ContentValues values = new ContentValues();
            String column = "PRIMARYKEY";
            values.put(column, SenDetailID);
            column = "DATA";
            values.put(column, text);
            column = "CREATE_TIME";
            values.put(column, currentDateandTime);

            long lRet = db.insert(tableName, null, values);

            int iRet = ((lRet != -1) ? 0 : -1);
            return iRet;
        } finally {
            if(db!=null){
                db.close();
            }
        }
    }

    /**
     * Returns 0 whenever no exception is thrown, including when no row has the key.
     */
    public int removeItemFromBookmark(String SenDetailID) {
        String sql = "delete from Table9999_99_99_99_99_99 WHERE PRIMARYKEY = ?" ;
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READWRITE);

            db.execSQL(sql, new Object[]{SenDetailID});

            return 0;
        } finally {
            if(db!=null){
                db.close();
            }
        }
    }


    @SuppressLint("DefaultLocale")
    public int readBookmarkItems( String sTableName, List<BookmarkItem> arrayWordSenData) {
        String sql = "SELECT PRIMARYKEY,DATA,CREATE_TIME FROM %s order by CREATE_TIME desc";

        int iIndex = 0;
        arrayWordSenData.clear();

        // A table name cannot be a bound parameter, so it is formatted into the SQL, and the
        // caller must pass a real table name.
        sql = String.format( sql, sTableName);

        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();


            for (int i = 0; i < c.getCount(); i++) {
                iIndex ++;
                String sPrimaryKey = c.getString(0);
                String text = c.getString(1);
                String saveTime = c.getString(2);
                BookmarkItem data = new BookmarkItem( );
                data.sPrimaryKey = sPrimaryKey;
                data.sData = text ;
                data.sCreateTime = saveTime ;
                arrayWordSenData.add( data );

                c.moveToNext();
            }


            c.close();

            return iIndex;

        } finally {
            if(db!=null){
                db.close();
            }
        }
    }




}
