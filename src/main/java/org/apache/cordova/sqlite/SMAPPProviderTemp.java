/*
 * Applies a server payload of materials data to a temporary SQLite database, then replaces the
 * app's main database file with a copy of that temporary file. The instance fields pair each table
 * column name with the JSON key its value is read from. updateDatabase walks the payload in a
 * fixed order: it rewrites the three BIDATA rows, applies per-material insert, update or delete
 * flags, upserts approvals, commits, and then copies the file. All database writes share one
 * transaction on the inherited mDbTemp handle, which is opened with open() and released with
 * close(). addSlashes escapes the product-type JSON text before it is stored.
 */
package org.apache.cordova.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends SMAPPDatabaseTemp, which supplies mDbTemp together with open() and close(); every query
 * here runs through that one handle.
 */
public class SMAPPProviderTemp extends SMAPPDatabaseTemp {
	       /**
	        * Column names of the BIDATA table, which holds one row per product-type group code.
	        */
	       String BIDATA_TABLE_NAME = "BIDATA";
	       String BIDATA_MAIN_GROUP_CDE = "MAIN_GROUP_CDE";
	       String BIDATA_COMPOUND_CDE = "COMPOUND_CDE";
	       /**
	        * Column names of the MATERIALS table; each one is paired with the JSON key declared
	        * further down that carries its value.
	        */
	       String MATERIALS_TABLE_NAME = "MATERIALS";
	       String MATERIALS_MAT_CODE = "MAT_CODE";
	       String MATERIAL_TYPE = "MATERIAL_TYPE";
	       String COLOR = "COLOR";
	       String SPECIFIC_GRAVITY = "SPECIFIC_GRAVITY";
	       String GRAVITY_TOLERANCE = "GRAVITY_TOLERANCE";
	       String GRAVITY_UNIT = "GRAVITY_UNIT";
	       String HARDNESS_FROM = "HARDNESS_FROM";
	       String HARDNESS_TO = "HARDNESS_TO";
	       String HARDNESS_TOLERANCE = "HARDNESS_TOLERANCE";
	       String HARDNESS_UNIT = "HARDNESS_UNIT";
	       String TEMP_MIN = "TEMP_MIN";
	       String TEMP_MAX = "TEMP_MAX";
	       String DATASHEETS = "DATASHEETS";
	       /**
	        * JSON keys inside each element of the material array, read in the same order as the
	        * columns above.
	        */
	       String MATERIALS_MAT_CODE_JSON = "code";
	       String MATERIAL_TYPE_JSON = "type";
	       String COLOR_JSON = "color";
	       String SPECIFIC_GRAVITY_JSON = "density";
	       String GRAVITY_TOLERANCE_JSON = "density_tol";
	       String GRAVITY_UNIT_JSON = "density_unit";
	       String HARDNESS_FROM_JSON = "hardness_from";
	       String HARDNESS_TO_JSON = "hardness_to";
	       String HARDNESS_TOLERANCE_JSON = "hardness_tol";
	       String HARDNESS_UNIT_JSON = "hardness_unit";
	       String TEMP_MIN_JSON = "temperature_from";
	       String TEMP_MAX_JSON = "temperature_to";
	       String DATASHEETS_JSON = "datasheet";
	       /**
	        * Key of the per-material flag: "I" inserts, "U" updates or inserts, "D" deletes, and
	        * any other value leaves the material untouched.
	        */
	       String up_or_in = "update_or_insert";
	       /**
	        * Column names of the APPROVALS table, where a row is identified by the pair of
	        * material code and approval name.
	        */
	       String APPROVALS_TABLE_NAME = "APPROVALS";
	       String APPROVALS_MAT_CODE = "MAT_CODE";
	       String APPROVALS_APPR_NAME = "APPR_NAME";
	       String APPROVALS_VALID_UNTIL = "VALID_UNTIL";
	       /**
	        * JSON keys inside each element of the approvals array.
	        */
	       String APPROVALS_MAT_CODE_JSON = "code";
	       String APPROVALS_APPR_NAME_JSON = "appr_name";
	       String APPROVALS_VALID_UNTIL_JSON = "appr_valid";

	       /**
	        * The context is only handed to the superclass.
	        */
	       public SMAPPProviderTemp(Context parent) {
	              super(parent);
	       }

	       /**
	        * Escapes characters with regex replacements and returns the new string, for example
	        * it's becomes it\'s and a newline becomes backslash followed by n. Backslashes are
	        * doubled first, so the backslashes added by later steps are not doubled again. A null
	        * argument throws NullPointerException.
	        */
	       public static String addSlashes(String s) {
	              s = s.replaceAll("\\\\", "\\\\\\\\");
	              s = s.replaceAll("\\n", "\\\\n");
	              s = s.replaceAll("\\r", "\\\\r");
	              // The regex \00 is an octal escape that matches the NUL character, which is
	              // replaced by backslash and 0.
	              s = s.replaceAll("\\00", "\\\\0");
	              s = s.replaceAll("'", "\\\\'");
	              return s;
	       }

	       /**
	        * Applies one server payload to the temporary database, then copies that database file
	        * over the main one. Any exception outside the approvals section is printed and thrown on
	        * as a RuntimeException. When that happens before the commit, the transaction is rolled
	        * back, the database closed and the file not copied.
	        */
	       public synchronized void updateDatabase(Context context, JSONObject mainObj1) {
	              try {
	                     // These lookups use getJSONObject, so a missing
	                     // outGetMaterialListByMaterialType, productTypes or any of O, Q and T
	                     // throws a JSONException. That happens before open() is called, so the
	                     // catch block finds no transaction to roll back.
	                     JSONObject mainObj = mainObj1.getJSONObject("outGetMaterialListByMaterialType");
	                     JSONObject productTypes = mainObj.getJSONObject("productTypes");
	                     String O = productTypes.getJSONObject("O").toString();
	                     String Q = productTypes.getJSONObject("Q").toString();
	                     String T = productTypes.getJSONObject("T").toString();
	                     // The database is opened and the transaction begun only after the
	                     // required input has been read. Every write from here up to
	                     // setTransactionSuccessful is committed or rolled back as one unit.
	                     this.open();
	                     mDbTemp.beginTransaction();
	                     // Every BIDATA row is deleted, so the table ends up with exactly the
	                     // three rows O, Q and T from this payload. If the transaction rolls back,
	                     // the old rows return.
	                     mDbTemp.delete(BIDATA_TABLE_NAME, null, null);
	                     ContentValues o_values = new ContentValues();
	                     o_values.put(BIDATA_MAIN_GROUP_CDE, "O");
	                     // The stored value is the group's JSON text passed through addSlashes,
	                     // not the raw text.
	                     o_values.put(BIDATA_COMPOUND_CDE, addSlashes(O));
	                     mDbTemp.insert(BIDATA_TABLE_NAME, null, o_values);
	                     ContentValues q_values = new ContentValues();
	                     q_values.put(BIDATA_MAIN_GROUP_CDE, "Q");
	                     q_values.put(BIDATA_COMPOUND_CDE, addSlashes(Q));
	                     mDbTemp.insert(BIDATA_TABLE_NAME, null, q_values);
	                     ContentValues t_values = new ContentValues();
	                     t_values.put(BIDATA_MAIN_GROUP_CDE, "T");
	                     t_values.put(BIDATA_COMPOUND_CDE, addSlashes(T));
	                     mDbTemp.insert(BIDATA_TABLE_NAME, null, t_values);
	                     // The materials section is optional; without it, existing MATERIALS rows
	                     // are left as they are.
	                     if (mainObj.has("materials")) {
	                            JSONObject materials = mainObj.getJSONObject("materials");
	               		JSONArray materialJSONArray = materials.getJSONArray("material");
	                            int size = materialJSONArray.length();
	                            for (int i = 0; i < size; i++) {
	                                   JSONObject objectInArray = materialJSONArray.getJSONObject(i);
	                                   // getString throws if an element has no update_or_insert
	                                   // key, which aborts the whole update and rolls it back.
	                                   // Matching is case-insensitive, so "i" and "I" act the
	                                   // same.
	                                   String update_or_insert = objectInArray.getString(up_or_in);
	                                   if (update_or_insert.equalsIgnoreCase("I")) {
	                                          // Counts existing rows with this material code. The
	                                          // code is bound as a parameter, so its text is not
	                                          // spliced into the SQL.
	                                          String sql = "SELECT count(" + MATERIALS_MAT_CODE
	                                                        + ") FROM " + MATERIALS_TABLE_NAME
	                                                        + " where " + MATERIALS_MAT_CODE
	                                                        + "=?";
	                                          int recordcount = 0;
	                                          Cursor mCursor = mDbTemp.rawQuery(sql, new String[] { objectInArray.getString(MATERIALS_MAT_CODE_JSON) });
	                                          // A count query returns exactly one row, so
	                                          // moveToFirst followed by getInt(0) reads the count.
	                                          // The result is 0 when no row matches.
	                                          if (mCursor != null) {
	                                                 mCursor.moveToFirst();
	                                                 recordcount = mCursor.getInt(0);
	                                          }
	                                          mCursor.close();
	                                      // For an "I" element, a row is inserted only when the
	                                      // code is absent. If the code already exists, the
	                                      // element is skipped and the stored row keeps its old
	                                      // values.
	                                      if (recordcount == 0) {
	                                              ContentValues args = new ContentValues();
	                                              args.put(MATERIALS_MAT_CODE, objectInArray.getString(MATERIALS_MAT_CODE_JSON));
	                                              // Optional text fields become SQL NULL when the key
	                                              // is absent from the element.
	                                              args.put(MATERIAL_TYPE, objectInArray.has(MATERIAL_TYPE_JSON) ? objectInArray.getString(MATERIAL_TYPE_JSON) : null);
	                                              args.put(COLOR, objectInArray.has(COLOR_JSON) ? objectInArray.getString(COLOR_JSON) : null);
	                                              // Numeric fields are parsed with Double.valueOf, so
	                                              // a non-numeric string such as "abc" throws
	                                              // NumberFormatException and rolls back the whole
	                                              // update. An absent key stores 0. The ternary mixes
	                                              // Double with int, so the result is unboxed to a
	                                              // double and 0 is stored as 0.0.
	                                              args.put(SPECIFIC_GRAVITY, objectInArray.has(SPECIFIC_GRAVITY_JSON) ? (objectInArray.getString(SPECIFIC_GRAVITY_JSON) != null ? Double.valueOf(objectInArray.getString(SPECIFIC_GRAVITY_JSON)) : 0) : 0);
	                                              args.put(GRAVITY_TOLERANCE, objectInArray.has(GRAVITY_TOLERANCE_JSON) ? objectInArray.getString(GRAVITY_TOLERANCE_JSON) : null);
	                                              args.put(HARDNESS_FROM, objectInArray.has(HARDNESS_FROM_JSON) ? (objectInArray.getString(HARDNESS_FROM_JSON) != null ? Double.valueOf(objectInArray.getString(HARDNESS_FROM_JSON)) : 0) : 0);
	                                              args.put(HARDNESS_TO, objectInArray.has(HARDNESS_TO_JSON) ? (objectInArray.getString(HARDNESS_TO_JSON) != null ? Double.valueOf(objectInArray.getString(HARDNESS_TO_JSON)) : 0) : 0);
	                                              args.put(HARDNESS_TOLERANCE, objectInArray.has(HARDNESS_TOLERANCE_JSON) ? objectInArray.getString(HARDNESS_TOLERANCE_JSON) : null);
	                                              args.put(HARDNESS_UNIT, objectInArray.has(HARDNESS_UNIT_JSON) ? objectInArray.getString(HARDNESS_UNIT_JSON) : null);
	                                              args.put(GRAVITY_UNIT, objectInArray.has(GRAVITY_UNIT_JSON) ? objectInArray.getString(GRAVITY_UNIT_JSON) : null);
	                                              args.put(TEMP_MIN, objectInArray.has(TEMP_MIN_JSON) ? objectInArray.getString(TEMP_MIN_JSON) : null);
	                                              args.put(TEMP_MAX, objectInArray.has(TEMP_MAX_JSON) ? objectInArray.getString(TEMP_MAX_JSON) : null);
	                                              // The datasheet key is required. The stored value is
	                                              // "false" only for a case-insensitive match of
	                                              // false, for example "FALSE"; any other text, such
	                                              // as "no", is stored as "true".
	                                              args.put(DATASHEETS, objectInArray.getString(DATASHEETS_JSON).equalsIgnoreCase("false")? "false" : "true");
	                                              mDbTemp.insert(MATERIALS_TABLE_NAME, null, args);
	                                      }
	                                   } else {
	                                          // A "U" element works as an upsert: it inserts when
	                                          // the code is missing and overwrites every column
	                                          // otherwise.
	                                          if (update_or_insert.equalsIgnoreCase("U")) {
	                                                 String sql = "SELECT count(" + MATERIALS_MAT_CODE
	                                                               + ") FROM " + MATERIALS_TABLE_NAME
	                                                               + " where " + MATERIALS_MAT_CODE + "=?";
	                                                 int recordcount = 0;
	                                                 Cursor mCursor = mDbTemp.rawQuery(sql, new String[] { objectInArray.getString(MATERIALS_MAT_CODE_JSON) });
	                                                 if (mCursor != null) {
	                                                        mCursor.moveToFirst();
	                                                        recordcount = mCursor.getInt(0);
	                                                 }
	                                                 mCursor.close();
	                                      if (recordcount == 0) {
	                                              ContentValues args = new ContentValues();
	                                              args.put(MATERIALS_MAT_CODE, objectInArray.getString(MATERIALS_MAT_CODE_JSON));
	                                              args.put(MATERIAL_TYPE, objectInArray.has(MATERIAL_TYPE_JSON) ? objectInArray.getString(MATERIAL_TYPE_JSON) : null);
	                                              args.put(COLOR, objectInArray.has(COLOR_JSON) ? objectInArray.getString(COLOR_JSON) : null);
	                                              args.put(SPECIFIC_GRAVITY, objectInArray.has(SPECIFIC_GRAVITY_JSON) ? (objectInArray.getString(SPECIFIC_GRAVITY_JSON) != null ? Double.valueOf(objectInArray.getString(SPECIFIC_GRAVITY_JSON)) : 0) : 0);
	                                              args.put(GRAVITY_TOLERANCE, objectInArray.has(GRAVITY_TOLERANCE_JSON) ? objectInArray.getString(GRAVITY_TOLERANCE_JSON) : null);
	                                              args.put(HARDNESS_FROM, objectInArray.has(HARDNESS_FROM_JSON) ? (objectInArray.getString(HARDNESS_FROM_JSON) != null ? Double.valueOf(objectInArray.getString(HARDNESS_FROM_JSON)) : 0) : 0);
	                                              // Writing 0.0 here instead of 0 changes nothing,
	                                              // because the ternary already promotes 0 to a
	                                              // double.
	                                              args.put(HARDNESS_TO, objectInArray.has(HARDNESS_TO_JSON) ? (objectInArray.getString(HARDNESS_TO_JSON) != null ? Double.valueOf(objectInArray.getString(HARDNESS_TO_JSON)) : 0.0) : 0.0);
	                                              args.put(HARDNESS_TOLERANCE, objectInArray.has(HARDNESS_TOLERANCE_JSON) ? objectInArray.getString(HARDNESS_TOLERANCE_JSON) : null);
	                                              args.put(HARDNESS_UNIT, objectInArray.has(HARDNESS_UNIT_JSON) ? objectInArray.getString(HARDNESS_UNIT_JSON) : null);
	                                              args.put(GRAVITY_UNIT, objectInArray.has(GRAVITY_UNIT_JSON) ? objectInArray.getString(GRAVITY_UNIT_JSON) : null);
	                                              args.put(TEMP_MIN, objectInArray.has(TEMP_MIN_JSON) ? objectInArray.getString(TEMP_MIN_JSON) : null);
	                                              args.put(TEMP_MAX, objectInArray.has(TEMP_MAX_JSON) ? objectInArray.getString(TEMP_MAX_JSON) : null);
	                                              args.put(DATASHEETS, objectInArray.getString(DATASHEETS_JSON).equalsIgnoreCase("false")? "false" : "true");
	                                              mDbTemp.insert(MATERIALS_TABLE_NAME, null, args);
	                                      } else {
	                                              // All columns are rewritten, including MAT_CODE
	                                              // itself. Optional keys that are absent from the
	                                              // element set their columns to NULL or 0 instead of
	                                              // keeping the old values.
	                                              ContentValues args1 = new ContentValues();
	                                              args1.put(MATERIALS_MAT_CODE, objectInArray.getString(MATERIALS_MAT_CODE_JSON));
	                                              args1.put(MATERIAL_TYPE, objectInArray.has(MATERIAL_TYPE_JSON) ? objectInArray.getString(MATERIAL_TYPE_JSON) : null);
	                                              args1.put(COLOR, objectInArray.has(COLOR_JSON) ? objectInArray.getString(COLOR_JSON) : null);
	                                              args1.put(SPECIFIC_GRAVITY, objectInArray.has(SPECIFIC_GRAVITY_JSON) ? (objectInArray.getString(SPECIFIC_GRAVITY_JSON) != null ? Double.valueOf(objectInArray.getString(SPECIFIC_GRAVITY_JSON)) : 0) : 0);
	                                              args1.put(GRAVITY_TOLERANCE, objectInArray.has(GRAVITY_TOLERANCE_JSON) ? objectInArray.getString(GRAVITY_TOLERANCE_JSON) : null);
	                                              args1.put(HARDNESS_FROM, objectInArray.has(HARDNESS_FROM_JSON) ? (objectInArray.getString(HARDNESS_FROM_JSON) != null ? Double.valueOf(objectInArray.getString(HARDNESS_FROM_JSON)) : 0) : 0);
	                                              args1.put(HARDNESS_TO, objectInArray.has(HARDNESS_TO_JSON) ? (objectInArray.getString(HARDNESS_TO_JSON) != null ? Double.valueOf(objectInArray.getString(HARDNESS_TO_JSON)) : 0) : 0);
	                                              args1.put(HARDNESS_TOLERANCE, objectInArray.has(HARDNESS_TOLERANCE_JSON) ? objectInArray.getString(HARDNESS_TOLERANCE_JSON) : null);
	                                              args1.put(HARDNESS_UNIT, objectInArray.has(HARDNESS_UNIT_JSON) ? objectInArray.getString(HARDNESS_UNIT_JSON) : null);
	                                              args1.put(GRAVITY_UNIT, objectInArray.has(GRAVITY_UNIT_JSON) ? objectInArray.getString(GRAVITY_UNIT_JSON) : null);
	                                              args1.put(TEMP_MIN, objectInArray.has(TEMP_MIN_JSON) ? objectInArray.getString(TEMP_MIN_JSON) : null);
	                                              args1.put(TEMP_MAX, objectInArray.has(TEMP_MAX_JSON) ? objectInArray.getString(TEMP_MAX_JSON) : null);
	                                              args1.put(DATASHEETS, objectInArray.getString(DATASHEETS_JSON).equalsIgnoreCase("false")? "false" : "true");
	                                              // The WHERE clause matches every row with this code,
	                                              // so any duplicate codes are all updated.
	                                              mDbTemp.update(MATERIALS_TABLE_NAME, args1, MATERIALS_MAT_CODE + "=?",
	                                                            new String[] { objectInArray.getString(MATERIALS_MAT_CODE_JSON) });
	                                      }
	                                   } else {
	                                          // A "D" element removes every row with this material
	                                          // code. Deleting a code that does not exist affects
	                                          // no rows and raises no error.
	                                          if (update_or_insert.equalsIgnoreCase("D")) {
	                                                 mDbTemp.delete(MATERIALS_TABLE_NAME, MATERIALS_MAT_CODE + "=?",
	                                                               new String[] { objectInArray.getString(MATERIALS_MAT_CODE_JSON) });
	                                          }
	                                   }
	                                   }
	                            }
	                     }
	                     // Approvals are upserted by the pair of material code and approval name.
	                     // There is no delete path here, so rows missing from the payload stay in
	                     // the table.
	                     if (mainObj.has("approvals")) {
	                            // Exceptions in this block are swallowed. If one element fails,
	                            // the approval rows written before it remain in the transaction
	                            // and are committed, and the elements after it are not processed.
	                            try {
	                                   JSONObject approvals = mainObj.getJSONObject("approvals");
	                                		JSONArray approvalJSONArray = approvals.getJSONArray("approvals");
	                                   int size = approvalJSONArray.length();
	                                   for (int i = 0; i < size; i++) {
	                                          JSONObject objectInArray = approvalJSONArray.getJSONObject(i);
	                                          String sql = "SELECT count(" + APPROVALS_MAT_CODE
	                                                        + ") FROM " + APPROVALS_TABLE_NAME
	                                                        + " where " + APPROVALS_MAT_CODE + "=?"
	                                                        + " and " + APPROVALS_APPR_NAME + "=?";
	                                          int recordcount = 0;
	                                          // Both the material code and the approval name are
	                                          // required keys and are bound as parameters of the
	                                          // count query.
	                                          Cursor mCursor = mDbTemp.rawQuery(sql, new String[] {
	                                                        objectInArray.getString(APPROVALS_MAT_CODE_JSON),
	                                                        objectInArray.getString(APPROVALS_APPR_NAME_JSON) });
	                                          if (mCursor != null) {
	                                                 mCursor.moveToFirst();
	                                                 recordcount = mCursor.getInt(0);
	                                          }
	                                          mCursor.close();
	                                   if (recordcount == 0) {
	                                           ContentValues args = new ContentValues();
	                                           args.put(APPROVALS_MAT_CODE, objectInArray.getString(APPROVALS_MAT_CODE_JSON));
	                                           args.put(APPROVALS_APPR_NAME, objectInArray.getString(APPROVALS_APPR_NAME_JSON));
	                                           // A missing appr_valid key stores NULL in
	                                           // VALID_UNTIL, both on insert and on update.
	                                           args.put(APPROVALS_VALID_UNTIL, (objectInArray.has(APPROVALS_VALID_UNTIL_JSON) ? objectInArray.getString(APPROVALS_VALID_UNTIL_JSON) : null));
	                                           mDbTemp.insert(APPROVALS_TABLE_NAME, null, args);
	                                   } else {
	                                           ContentValues args = new ContentValues();
	                                           args.put(APPROVALS_MAT_CODE, objectInArray.getString(APPROVALS_MAT_CODE_JSON));
	                                           args.put(APPROVALS_APPR_NAME, objectInArray.getString(APPROVALS_APPR_NAME_JSON));
	                                           args.put(APPROVALS_VALID_UNTIL, objectInArray.has(APPROVALS_VALID_UNTIL_JSON) ? objectInArray.getString(APPROVALS_VALID_UNTIL_JSON) : null);
	                                           mDbTemp.update(APPROVALS_TABLE_NAME, args, APPROVALS_MAT_CODE + "=?"
	                                                         + " and " + APPROVALS_APPR_NAME + "=?",
	                                                         new String[] {
	                                                         objectInArray.getString(APPROVALS_MAT_CODE_JSON),
	                                                         objectInArray.getString(APPROVALS_APPR_NAME_JSON) });
	                                   }
	                                   }
	                            } catch (Exception e1) {
	                                   // errors in the approvals section are ignored
	                            }
	                     }
	                     // The commit marker must be set before endTransaction. Without it,
	                     // endTransaction rolls back every write made above.
	                     mDbTemp.setTransactionSuccessful();
	                     mDbTemp.endTransaction();
	                     // The temporary database is closed before its file is read for the copy.
	                     this.close();
	                     // copy the temporary database over the main one
	                     String inFileName = Environment.getDataDirectory() + "/data/" + "com.syterio.smapp" + "/databases/" + "smapp_inapp_temp";
	                     String outFileName = Environment.getDataDirectory() + "/data/" + "com.syterio.smapp" + "/databases/" + "smapp_inapp";
	                     // The copy is written to a side file, which replaces the main database
	                     // file only once it is complete; both streams are closed on any failure.
	                     try (FileInputStream myInput = new FileInputStream(new File(inFileName));
	                            OutputStream myOutput = new FileOutputStream(outFileName + ".part")) {
	                            // The file is copied in chunks of 102400 bytes. read returns -1 at
	                            // end of file, which ends the loop.
	                            byte[] buffer = new byte[102400];
	                            int length;
	                            while ((length = myInput.read(buffer)) > 0) {
	                                   myOutput.write(buffer, 0, length);
	                            }
	                            myOutput.flush();
	                     }
	                     // The main database's open connection is closed first, so the next open
	                     // reads the replaced file.
	                     SMAPPDatabase.DataBaseHelper.getInstance(context).close();
	                     // renameTo reports failure by returning false rather than throwing, so
	                     // the failure is turned into an IOException. The catch block then wraps
	                     // that exception; at this point mDbTemp is already closed, so there is
	                     // nothing left to roll back.
	                     if (!new File(outFileName + ".part").renameTo(new File(outFileName))) {
	                            throw new IOException("Error replacing " + outFileName);
	                     }
	                     // The temporary database is deleted only after the main file has been
	                     // replaced. A failure at any earlier step leaves the temporary file in
	                     // place.
	                     context.deleteDatabase("smapp_inapp_temp");
	              } catch (Exception e) {
	                     e.printStackTrace();
	                     // The transaction is ended without the success marker, which rolls back
	                     // all writes. The handle is closed only if it is still open, so a failure
	                     // after close() skips this step.
	                     if (mDbTemp != null && mDbTemp.isOpen()) {
	                            if (mDbTemp.inTransaction()) {
	                                   mDbTemp.endTransaction();
	                            }
	                            this.close();
	                     }
	                     // Every failure outside the approvals block reaches the caller as an
	                     // unchecked exception that wraps the original cause.
	                     throw new RuntimeException(e);
	              }
	       }
	}
