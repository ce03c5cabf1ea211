package org.apache.cordova.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SMAPPDatabaseTemp {
	protected static final String TAG = "SMAPPDatabaseTemp";
	protected static final String DATABASE_NAME = "smapp_inapp_temp";
	protected static final int DATABASE_VERSION = 2;
	protected final Context mCtxTemp;
	protected static DataBaseHelperTemp mDbHelperTemp = null;
	protected SQLiteDatabase mDbTemp;

	public SMAPPDatabaseTemp(Context ctx) {
		this.mCtxTemp = ctx;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new instance
	 * of the database. If it cannot be created, throw an exception to signal
	 * the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public SMAPPDatabaseTemp open() throws SQLException {
		// The helper is a shared static singleton, so close() on any instance closes the database
		// for all of them.
		mDbHelperTemp = DataBaseHelperTemp.getInstance(mCtxTemp);
		mDbTemp = mDbHelperTemp.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelperTemp.close();
	}

	/**
	 * Always returns null, whatever the arguments.
	 */
	public Cursor doquery(String selection, String[] selectionArgs,
			String[] columns) {
		return null;
	}

	public static class DataBaseHelperTemp extends SQLiteOpenHelper {
		// The Android's default system path of your application database.
		private final String DB_PATH = Environment.getDataDirectory()
				+ "/data/com.syterio.smapp/databases/";

		private static final String DB_NAME = "smapp_inapp_temp";

		private SQLiteDatabase myDataBase;

		private final Context myContext;
		private static DataBaseHelperTemp mInstance = null;

		private DataBaseHelperTemp(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
			this.myContext = context;
		}

		/**
		 * Holding the application context keeps the singleton from pinning an activity; the first
		 * caller's context is kept for the life of the process.
		 */
		public static DataBaseHelperTemp getInstance(Context ctx) {
			if (mInstance == null) {
				mInstance = new DataBaseHelperTemp(ctx.getApplicationContext());
			}
			return mInstance;
		}

		/**
		 * Copies the main database only when the temp file is absent; a failed copy throws an
		 * IOException.
		 */
		public void createDataBase() throws IOException {
			// If database not exists copy it from the main app database
			boolean mDataBaseExist = checkDataBase();
			if (!mDataBaseExist) {
				// Makes SQLite create the file and directory first so the copy has a place to
				// write; the connection is closed before the copy overwrites the file.
				this.getWritableDatabase();
				this.close();
				try {
					// Copy the database from the main app database
					copyDataBase();
				} catch (IOException mIOException) {
					throw new IOException("Error copying database", mIOException);
				}
			}
		}

		/**
		 * Only checks that the file exists, not that it holds a valid or current database.
		 */
		private boolean checkDataBase() {
			try {
				String myPath = DB_PATH + DB_NAME;
				File file = new File(myPath);
				return file.exists();
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			return false;
		}

		private void copyDataBase() throws IOException {
			// Open the main app db as the input stream
			String mPath = Environment.getDataDirectory()
					+ "/data/com.syterio.smapp/databases/smapp_inapp";
			// Path to the just created empty db
			String outFileName = DB_PATH + DB_NAME;
			// Open the empty db as the output stream; both streams are closed on any failure
			try (FileInputStream myInput = new FileInputStream(new File(mPath));
					OutputStream myOutput = new FileOutputStream(outFileName)) {
				// transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				// A read of 0 or -1 ends the copy.
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
			}
		}

		public void openDataBase() throws SQLException {
			// Open the database
			String myPath = DB_PATH + DB_NAME;
			myDataBase = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READWRITE);

		}

		@Override
		public synchronized void close() {
			if (myDataBase != null)
				myDataBase.close();
			super.close();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				createDataBase();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only version 2 is logged; every upgrade overwrites the temp database with the main
			// one.
			if (newVersion == 2) {
				Log.e("TAG---------------------", "Update Database.....");
			}
			try {
				rewriteDataBase();
			} catch (IOException e) {
				throw new SQLiteException("Error rewriting database", e);
			}
			// The file was just rewritten, so the existence check in createDataBase finds it and
			// copies nothing more.
			onCreate(db);
		}

		/**
		 * Overwrites the temp database unconditionally, discarding any changes made to it.
		 */
		public void rewriteDataBase() throws IOException {
			// The same copy of the main app db over the temp db as createDataBase makes
			copyDataBase();
		}

	}
}
