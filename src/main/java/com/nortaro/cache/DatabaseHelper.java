/*
 * Provides the app's prebuilt SQLite database by copying a bundled asset into the app's database
 * path, then opening that file read-write. createDatabase replaces any existing file with the
 * asset copy, and openDatabase is called afterwards to fill the public database field. close shuts
 * that field's connection before the helper's own. The schema comes only from the asset, so
 * onCreate and onUpgrade do nothing.
 */
package com.nortaro.cache;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
 
    public SQLiteDatabase database;
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, "LoveDiary", null, 1);
        this.context = context;
    }

    public void createDatabase() throws IOException {        
    	// A file that opens is deleted, so each call discards the current data and leaves only the
    	// asset copy.
    	boolean dbExist = checkDatabase();
    	if (dbExist){      
    		context.getDatabasePath("LoveDiary").delete();        	
    	}
    	// Opening through the helper creates the databases directory and file, so the
    	// FileOutputStream in copyDatabase has a path to write to.
    	this.getReadableDatabase();       
        try {
            copyDatabase();
        } catch (IOException e) {
        	// The IOException becomes an Error, which catch (Exception) blocks in callers will not
        	// intercept.
        	throw new Error("Error copying database");
        }
    }
 
    private boolean checkDatabase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = context.getDatabasePath("LoveDiary").getPath();
            // Any SQLiteException, such as one for a missing file, is swallowed and ends up as a
            // false result.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);                  
        } catch (SQLiteException e) {

        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }
    
    private void copyDatabase() throws IOException {     
        String outFileName = context.getDatabasePath("LoveDiary").getPath();
        try (InputStream myInput = context.getAssets().open("LoveDiary");
             OutputStream myOutput = new FileOutputStream(outFileName)) {
            byte[] buffer = new byte[1024];
            int length;
            // Copies 1024-byte chunks until read reports end of stream. Try-with-resources closes
            // both streams even when a read or write fails.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        }
    }

    public void openDatabase() throws SQLException {        
        String myPath = context.getDatabasePath("LoveDiary").getPath();
        database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        super.close();
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
 
}
