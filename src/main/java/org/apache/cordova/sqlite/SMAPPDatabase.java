package org.apache.cordova.sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The helper is a static singleton shared by every SMAPPDatabase, so all instances reach the same
 * database file.
 */
public class SMAPPDatabase {
	protected static final String DATABASE_NAME = "smapp_inapp";
	protected static final int DATABASE_VERSION = 2;
	protected final Context mCtx;
	protected static DataBaseHelper mDbHelper = null;
	protected SQLiteDatabase mDb;

	public SMAPPDatabase(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the database, creating it from the schema when it is absent.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public SMAPPDatabase open() throws SQLException {
		mDbHelper = DataBaseHelper.getInstance(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// This closes the shared helper, and so the database of every instance that opened through
		// it, not only this one's mDb.
		mDbHelper.close();
	}

	public static class DataBaseHelper extends SQLiteOpenHelper {
		// The schema script shipped in the assets; the data arrives by sync.
		private static final String SCHEMA = "smapp_inapp.sql";

		private final Context myContext;
		private static DataBaseHelper mInstance = null;

		private DataBaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.myContext = context;
		}

		public static DataBaseHelper getInstance(Context ctx) {
			if (mInstance == null) {
				// The application context keeps the cached singleton from holding an Activity past
				// its life.
				mInstance = new DataBaseHelper(ctx.getApplicationContext());
			}
			return mInstance;
		}

		/**
		 * Creates the database from the schema when its file is absent.
		 */
		public void createDataBase() throws IOException {
			// getWritableDatabase runs onCreate only when the file is absent; an existing file is
			// opened and left as it is.
			if (!myContext.getDatabasePath(DATABASE_NAME).exists()) {
				this.getWritableDatabase();
			}
		}

		private String readSchema() throws IOException {
			InputStream myInput = myContext.getAssets().open(SCHEMA);
			ByteArrayOutputStream myOutput = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myInput.close();
			// The bytes are decoded only after all are read, so a multi-byte character split
			// across two 1024-byte reads stays whole.
			return myOutput.toString("UTF-8");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// The script is split at every ';', so no statement may hold a ';' inside a
				// literal or body; the blank piece after the last ';' is skipped.
				for (String statement : readSchema().split(";")) {
					if (statement.trim().length() > 0) {
						db.execSQL(statement);
					}
				}
			} catch (IOException e) {
				// onCreate runs inside the helper's transaction, so this unchecked exception rolls
				// the schema back and leaves the version unset.
				throw new SQLException("Error reading " + SCHEMA, e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
