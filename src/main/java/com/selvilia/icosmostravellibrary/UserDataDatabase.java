package com.selvilia.icosmostravellibrary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.selvilia.oteklibrary2.FileLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UserDataDatabase extends SQLiteOpenHelper{
	 
    private static String DB_PATH = "";
    public String FILE_PATH = "";
    private static String DB_NAME = "userdata.db";
    private static String DB_NAME_SRC = "userdata.sqlite.mp3"; 
    private int m_iCurAPIVersion;  
    private final Context myContext;
 
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public UserDataDatabase(Context context) {
         	 
    	// The helper opens the file named by Utilities.m_sUserDBPath at schema version 1; onCreate
    	// and onUpgrade do nothing, so the schema comes only from the copied asset.
    	super(context, Utilities.m_sUserDBPath, null, 1);
        this.myContext = context;
         
        // DB_NAME is static and is overwritten by every construction, so checkDataBase and
        // copyDataBase use the latest path set.
        DB_NAME = Utilities.m_sUserDBPath;        
        
        m_iCurAPIVersion = Build.VERSION.SDK_INT;
		
        if (m_iCurAPIVersion >= Build.VERSION_CODES.FROYO)
		{
			String extFileDir = FileLib.getExternalDataFileDir(context); 
			// An empty external dir falls back to Utilities.FILE_PATH; otherwise the slash is
			// added here because DB_PATH is joined directly to DB_NAME.
			DB_PATH =  extFileDir.length() > 0 ? extFileDir + "/" : Utilities.FILE_PATH;
			FILE_PATH = context.getFilesDir().getPath() + "/";
						
		} else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";  
            FILE_PATH = "/data/data/" + context.getPackageName() + "/files/";      			
		}  
    }	
 
    /**
     * Creates an empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException{
    	
    	// Only a file that exists and opens read-only counts as present; a corrupt file is
    	// overwritten below.
    	boolean dbExist = checkDataBase();
         	 
        if(dbExist){
            //do nothing - database already exist
        }else{
        	
        	//By calling this method and empty database will be created into the default system path
           //of your application so we are going to be able to overwrite that database with our database.
        	this.getReadableDatabase();
 
        	try { 
    			copyDataBase();
    		} catch (IOException e) {
        		// Any copy failure becomes an unchecked Error, so callers cannot recover through
        		// the declared IOException.
        		throw new Error("Error copying database");
        	}
        }
    }
    
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    public boolean checkDataBase(){
    	 
    	SQLiteDatabase checkDB = null;
 
    	try{
    		String myPath = DB_PATH + DB_NAME;
    		File databaseFile = new File(myPath);
    		// The existence test avoids openDatabase throwing on a missing path, though an
    		// SQLiteException is still caught.
    		if (databaseFile.exists())
    			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);    			
    	}catch(SQLiteException e){
     		//database does't exist yet.
    	}
 
    	if(checkDB != null){ 
    		checkDB.close();
    	}
 
    	return checkDB != null;
    }
    
    /**
     * Overwrites DB_PATH + DB_NAME byte for byte with the bundled asset DB_NAME_SRC.
     */
    private void copyDataBase() throws IOException{
    	
    	//Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(DB_NAME_SRC);
 
    	// Path to the just created empty db
    	String outFileName = DB_PATH + DB_NAME;
 
    	OutputStream myOutput = null;
    	try {
    		//Open the empty db as the output stream
    		myOutput = new FileOutputStream(outFileName);
 
    		//transfer bytes from the inputfile to the outputfile
    		byte[] buffer = new byte[665600];
    		int length;
    		// read returns -1 at end of stream, so the loop stops there; a zero-byte read also ends
    		// it.
    		while ((length = myInput.read(buffer))>0){
    			myOutput.write(buffer, 0, length);
    		}
 
    		//Flush the output stream; the finally block closes both streams
    		myOutput.flush();
    	} finally {
    		// Both streams are closed whether or not the copy succeeds.
    		if (myOutput != null)
    			myOutput.close();
    		myInput.close();
    	}
    }
    
 
    public void onCreate(SQLiteDatabase db) { }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { } 
}
