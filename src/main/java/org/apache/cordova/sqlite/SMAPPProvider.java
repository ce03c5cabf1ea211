/*
 * Reads and writes a local SQLite database through the inherited mDb handle and the open()/close()
 * pair. It turns query results into a string, a count or JSON, and applies a JSON payload of
 * product types, materials and approvals to the BIDATA, MATERIALS and APPROVALS tables. Every
 * public data method calls open() before its database work and close() after it, so no connection
 * is held between calls. The string fields hold table and column names, and separately the JSON
 * keys that updateDatabase maps onto those columns; searchResults reuses the column-name fields as
 * output keys.
 */
package org.apache.cordova.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets mDb, open() and close() from SMAPPDatabase; several methods are synchronized on the
 * instance, so those methods cannot interleave their open/close bracketing with each other.
 */
public class SMAPPProvider extends SMAPPDatabase{

	public SMAPPProvider(Context ctx) {
		super(ctx);
	}
	@Override
	public void close() {
		super.close();
		mDb.close();
	}
	/**
     * Table BIDATA
     */
	String BIDATA_TABLE_NAME = "BIDATA";
	/**
	 * MAIN_GROUP_CDE identifies a BIDATA row by a one-letter group (the code below uses O, Q, T
	 * and C), and COMPOUND_CDE holds that row's text payload.
	 */
	String BIDATA_MAIN_GROUP_CDE = "MAIN_GROUP_CDE";
	String BIDATA_COMPOUND_CDE = "COMPOUND_CDE";
	
	/**
     * Table MATERIALS
     */
	String MATERIALS_TABLE_NAME = "MATERIALS";
	/**
	 * MAT_CODE is the key that updateDatabase matches on for material updates and deletes.
	 */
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
	 * JSON object names
	 * MATERIALS table
	 */
	String MATERIALS_MAT_CODE_JSON = "code";
	/**
	 * Each JSON key pairs with the column constant of the same stem, for example "density" feeds
	 * SPECIFIC_GRAVITY and "temperature_from" feeds TEMP_MIN.
	 */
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
	 * The value under this key, I, U or D in any case, chooses whether a material entry is
	 * inserted, updated or deleted.
	 */
	String up_or_in = "update_or_insert";
	
	/**
     * Table APPROVALS
     */
	String APPROVALS_TABLE_NAME = "APPROVALS";
	/**
	 * APPROVALS.MAT_CODE has the same column name as MATERIALS.MAT_CODE, and both read their value
	 * from the JSON key "code".
	 */
	String APPROVALS_MAT_CODE = "MAT_CODE";
	String APPROVALS_APPR_NAME = "APPR_NAME";
	String APPROVALS_VALID_UNTIL = "VALID_UNTIL";
	String APPROVALS_MAT_CODE_JSON = "code";
	String APPROVALS_APPR_NAME_JSON = "appr_name";
	String APPROVALS_VALID_UNTIL_JSON = "appr_valid";
	

	/**
	 * Update BIDATA Values 
	 * 
	 */ 
	public void updateTable()
	{		
		open();
		ContentValues args = new ContentValues();
		args.put(BIDATA_COMPOUND_CDE,"test1");
        // Each update runs on its own, with no explicit transaction, so group O can be changed
        // even if the Q update fails.
        mDb.update(BIDATA_TABLE_NAME, args,BIDATA_MAIN_GROUP_CDE+"='O'", null);
        
        ContentValues args1 = new ContentValues();
        args1.put(BIDATA_COMPOUND_CDE,"test2");
        mDb.update(BIDATA_TABLE_NAME, args1,BIDATA_MAIN_GROUP_CDE+"='Q'", null);
		
		close();
	}
	
	public void insertTable()
	{
		open();
		
		ContentValues values = new ContentValues();
		values.put(BIDATA_MAIN_GROUP_CDE, "C");
        values.put(BIDATA_COMPOUND_CDE, "Testinggg...");
        mDb.insert(BIDATA_TABLE_NAME, null, values);
		
		close();
	}
	
	public void deleteTable()
	{
		open();
		
		 // Removes the rows whose COMPOUND_CDE is exactly test1, which is the value updateTable
		 // writes to group O.
		 mDb.delete(BIDATA_TABLE_NAME, BIDATA_COMPOUND_CDE +" ='test1'", null);
		
		close();
	}
	
	public String getProducts(String query)
	{
		open();
		String CompoundCodes = "";
			// The caller supplies complete SQL, which runs as given with no bound arguments; only
			// column 0 of the first row is returned.
			Cursor mCursor = mDb.rawQuery(query, null);

			// An empty result keeps the empty default.
			if (mCursor != null && mCursor.moveToFirst()) 
	        {
				CompoundCodes = mCursor.getString(0);
	        }
			mCursor.close();
	     
			close();
		
		return CompoundCodes ;
		
	}
	
	public synchronized int getCountResult(String query)
	{
		open();
		int count = 0;
			// Meant for single-value queries such as "select count(*) from MATERIALS"; any further
			// rows and columns are ignored.
			Cursor mCursor = mDb.rawQuery(query, null);

			// As in getProducts, an empty result keeps 0.
			if (mCursor != null && mCursor.moveToFirst()) 
	        {
				count = mCursor.getInt(0);
	        }
			mCursor.close();
	     
			close();
		
		return count ;
		
	}

	public synchronized JSONArray cur2Json(String query1, boolean isMaterialSearch ) {
		open();
		// Only these casings are lowered, so "sElect" or "fRom" would not be found; the normalized
		// text is used just to find the column list, and query1 itself is what runs.
		String query = query1.replace("Select", "select").replace("SELECT", "select").replace("From", "from").replace("FROM", "from");

		String[] colu_names = null;
		// Takes the text between "select" and the first "from", e.g. "select
		// distinct(MAT_CODE),COLOR from MATERIALS" gives "distinct(MAT_CODE),COLOR".
		String colu = query.substring(0,query.indexOf("from")).replace("select", "").trim();

		// Only in material-search mode do the keys come from the parsed select list; otherwise
		// they are the cursor's column names.
		if(isMaterialSearch){
			if(colu.indexOf("distinct")>=0){
				// Continuing the example, removing "distinct(" and every ")" leaves
				// "MAT_CODE,COLOR", which splits into two keys; the split does not trim, so "a, b"
				// yields the key " b" with a leading space.
				colu = colu.replace("distinct(","").replace(")","");
				colu_names = colu.split(",");
			} else {
				colu_names = colu.split(",");
			}
		}


		Cursor cursor = mDb.rawQuery(query1, null);

		JSONArray resultSet = new JSONArray();
		if (cursor != null) {
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty array is returned.
			cursor.moveToFirst();

			while (cursor.isAfterLast() == false) {

				int totalColumn = cursor.getColumnCount();
				JSONObject rowObject = new JSONObject();
				for (int i = 0; i < totalColumn; i++) {
					if (cursor.getColumnName(i) != null) {
						try {
							if (cursor.getColumnName(i) != null) {
								if(isMaterialSearch){
									// colu_names is indexed by result column position, so the
									// parsed list must have one entry per result column; if it is
									// shorter, the index exception is logged below and that column
									// is left out of the row.
									rowObject.put(colu_names[i], cursor.getString(i));
								} else {
									rowObject.put(cursor.getColumnName(i),
											cursor.getString(i));
								}

							}

						} catch (Exception e) {
							// The row is still added without the failed column.
							Log.e("error", e.getMessage());
						}
					}

				}
				resultSet.put(rowObject);
				cursor.moveToNext();
			}
			cursor.close();
			
		}
		close();
		return resultSet;
	}
	
	/**
	 * Reads a fixed column layout: only positions 1–6, 8–13 and 17 are copied, and they are keyed
	 * by column constants. Positions 4 and 8 are read as doubles and the rest as strings, so the
	 * caller's query must return columns in exactly that order.
	 */
	public synchronized JSONArray searchResults(String query)
	{
		JSONArray resultSet = null;
		try{
		open();
		
		Cursor cursor = mDb.rawQuery(query, null);

		resultSet = new JSONArray();
		if (cursor != null) {
			cursor.moveToFirst();

			while (cursor.isAfterLast() == false) {

				int totalColumn = cursor.getColumnCount();
				JSONObject rowObject = new JSONObject();
				for (int i = 0; i < totalColumn; i++) {
					if (cursor.getColumnName(i) != null) {
						switch(i){
						case 1 : rowObject.put(MATERIALS_MAT_CODE,cursor.getString(1));
							break;
						case 2 : rowObject.put(MATERIAL_TYPE,cursor.getString(2));
							break;
						case 3 : rowObject.put(COLOR,cursor.getString(3));
							break;
						case 4 : rowObject.put(SPECIFIC_GRAVITY,cursor.getDouble(4));
							break;
						case 5 : rowObject.put(GRAVITY_TOLERANCE,cursor.getString(5));
							break;
						case 6 : rowObject.put(GRAVITY_UNIT,cursor.getString(6));
							break;
						case 8 : rowObject.put(HARDNESS_TO,cursor.getDouble(8));
							break;
						case 9 : rowObject.put(HARDNESS_TOLERANCE,cursor.getString(9));
							break;
						case 10 : rowObject.put(HARDNESS_UNIT,cursor.getString(10));
							break;
						case 11 : rowObject.put(TEMP_MIN,cursor.getString(11));
							break;
						case 12 : rowObject.put(TEMP_MAX,cursor.getString(12));
							break;
						case 13 : rowObject.put(DATASHEETS,cursor.getString(13));
							break;
						case 17 : rowObject.put(APPROVALS_APPR_NAME,cursor.getString(17));
							break;
						}
						
					}

				}
				resultSet.put(rowObject);
				cursor.moveToNext();
			}
			cursor.close();
		}
		close();
		}catch (Exception ex) {
			ex.printStackTrace();
			Log.e("Error", ex.getMessage());
			resultSet = null;
		}
		return resultSet;
	}
	
	/**
	 * Reads every MATERIAL_COMPATIBILITY row into an object keyed by the value in column 0 and
	 * writes that object's JSON text to smapp_inapp.txt in external storage; the returned object
	 * stays empty.
	 */
	public synchronized JSONObject test()
	{
		open();
		
		
			String query = "SELECT * FROM MATERIAL_COMPATIBILITY";
			Cursor cursor = mDb.rawQuery(query, null);

JSONObject resultSet = new JSONObject();
if (cursor != null) {
cursor.moveToFirst();
JSONObject rowObject = new JSONObject();
while (cursor.isAfterLast() == false) {

int totalColumn = cursor.getColumnCount();
JSONObject rowObject1 = new JSONObject();
// Starts at column 3, so columns 1 and 2 of each row never reach the output.
for (int i = 3; i < totalColumn; i++) {
try {
rowObject1.put( cursor.getColumnName(i),
cursor.getString(i));
} catch (JSONException e) {
	e.printStackTrace();
}
}

try {
// If two rows share a column-0 value, put replaces the earlier row's object with the later one.
rowObject.put(cursor.getString(0), rowObject1);
} catch (JSONException e) {
e.printStackTrace();
}
cursor.moveToNext();
}

	String   outFileName = Environment.getExternalStorageDirectory() +
"/smapp_inapp.txt";
	try {
	// FileOutputStream truncates any existing file, and getBytes uses the platform default
	// charset.
	OutputStream output = new FileOutputStream(outFileName);
	  output.write( rowObject.toString().getBytes());

	  output.flush();
	  output.close();
	} catch (IOException e) {
	e.printStackTrace();
	}

	cursor.close();
	

	}
	close();
	
		return resultSet;
		
	}
	
	/**
	 * Escapes backslashes first so that the backslashes added by later steps are not doubled
	 * again; e.g. a'b followed by a newline becomes a\'b\n, with the newline turned into two
	 * visible characters.
	 */
	public static String addSlashes(String s) {
	    s = s.replaceAll("\\\\", "\\\\\\\\");
	    s = s.replaceAll("\\n", "\\\\n");
	    s = s.replaceAll("\\r", "\\\\r");
	    // The regex \00 is an octal escape that matches the NUL character, which is replaced with
	    // the two characters \0.
	    s = s.replaceAll("\\00", "\\\\0");
	    s = s.replaceAll("'", "\\\\'");
	    return s;
	}
	/**
	 * Applies the payload in three stages: it replaces BIDATA with the O, Q and T product types,
	 * then applies each material's I/U/D action, then replaces APPROVALS. Each stage commits in
	 * its own transaction, so a JSONException partway stops processing but leaves the earlier
	 * stages in place.
	 */
	public synchronized void updateDatabase(Context ctx) {
		open();
		try
		{
			String BIjson = "";
			
			JSONObject jobj = new JSONObject(BIjson);
			// The payload must contain this object holding productTypes, materials.material and
			// approvals.approvals; getJSONObject throws if any is absent.
			JSONObject mainObj = jobj.getJSONObject("outGetMaterialListByMaterialType");
			JSONObject productTypes = mainObj.getJSONObject("productTypes");
			// Each product type is stored as its JSON text, escaped by addSlashes before
			// insertion.
			String O =  productTypes.getJSONObject("O").toString();
			String Q =  productTypes.getJSONObject("Q").toString();
			String T =  productTypes.getJSONObject("T").toString();
			
			mDb.beginTransactionNonExclusive();
			// The delete commits before the inserts begin, so between the two transactions BIDATA
			// is committed empty.
			mDb.delete(BIDATA_TABLE_NAME, null, null);
				mDb.setTransactionSuccessful();
			mDb.endTransaction();
			close();
			open();
			mDb.beginTransactionNonExclusive();
					
						
						ContentValues values = new ContentValues();
						values.put(BIDATA_MAIN_GROUP_CDE, "O");
				        values.put(BIDATA_COMPOUND_CDE, addSlashes(O));
				        mDb.insert(BIDATA_TABLE_NAME, null, values);
				        
				        
				        ContentValues values1 = new ContentValues();
				        values1.put(BIDATA_MAIN_GROUP_CDE, "Q");
				        values1.put(BIDATA_COMPOUND_CDE, addSlashes(Q));
				        mDb.insert(BIDATA_TABLE_NAME, null, values1);
				        
				        
				        ContentValues values2 = new ContentValues();
				        values2.put(BIDATA_MAIN_GROUP_CDE, "T");
				        values2.put(BIDATA_COMPOUND_CDE, addSlashes(T));
				        mDb.insert(BIDATA_TABLE_NAME, null, values2);
				        
				
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
					
					close();
					
					
					JSONObject materials = mainObj.getJSONObject("materials");
					JSONArray materialJSONArray = materials.getJSONArray("material");
					for(int i=0,size=materialJSONArray.length();i<size;i++)  
					  {  
						  JSONObject objectInArray = materialJSONArray.getJSONObject(i);  
						  
						  // A material entry without this key throws and ends the whole update;
						  // values other than I, U or D are skipped.
						  String update_or_insert = objectInArray.getString(up_or_in);
						  if(update_or_insert.equalsIgnoreCase("I"))
						  {
							  open();
									mDb.beginTransactionNonExclusive();
										    // Initialize a new ContentValues 
								           ContentValues args = new ContentValues();
								           args.put(MATERIALS_MAT_CODE, objectInArray.getString(MATERIALS_MAT_CODE_JSON));
								           args.put(MATERIAL_TYPE, objectInArray.has(MATERIAL_TYPE_JSON)?objectInArray.getString(MATERIAL_TYPE_JSON):null);
								           args.put(COLOR, objectInArray.has(COLOR_JSON)?objectInArray.getString(COLOR_JSON):null);
								           // An absent key stores 0.0; a present value is parsed
								           // with Double.valueOf, e.g. "1.25" becomes 1.25, and
								           // non-numeric text throws NumberFormatException, which
								           // the JSONException handler does not catch.
								           args.put(SPECIFIC_GRAVITY, objectInArray.has(SPECIFIC_GRAVITY_JSON)?objectInArray.getString(SPECIFIC_GRAVITY_JSON)!=null?Double.valueOf(objectInArray.getString(SPECIFIC_GRAVITY_JSON)):0.0:0.0);
								           args.put(GRAVITY_TOLERANCE, objectInArray.has(GRAVITY_TOLERANCE_JSON)?objectInArray.getString(GRAVITY_TOLERANCE_JSON):null);
								           args.put(HARDNESS_FROM, objectInArray.has(HARDNESS_FROM_JSON)?objectInArray.getString(HARDNESS_FROM_JSON)!=null?Double.valueOf(objectInArray.getString(HARDNESS_FROM_JSON)):0.0:0.0);
								           args.put(HARDNESS_TO, objectInArray.has(HARDNESS_TO_JSON)?objectInArray.getString(HARDNESS_TO_JSON)!=null?Double.valueOf(objectInArray.getString(HARDNESS_TO_JSON)):0.0:0.0);
								           args.put(HARDNESS_TOLERANCE, objectInArray.has(HARDNESS_TOLERANCE_JSON)?objectInArray.getString(HARDNESS_TOLERANCE_JSON):null);
								           args.put(HARDNESS_UNIT, objectInArray.has(HARDNESS_UNIT_JSON)?objectInArray.getString(HARDNESS_UNIT_JSON):null);
								           args.put(TEMP_MIN, objectInArray.has(TEMP_MIN_JSON)?objectInArray.getString(TEMP_MIN_JSON):null);
								           args.put(TEMP_MAX, objectInArray.has(TEMP_MAX_JSON)?objectInArray.getString(TEMP_MAX_JSON):null);
								           // The datasheet key is required; "false" in any case
								           // stores 0, and any other text stores 1.
								           args.put(DATASHEETS, objectInArray.getString(DATASHEETS_JSON).equalsIgnoreCase("false")?0:1);
								          
									
						           		mDb.insert(MATERIALS_TABLE_NAME, null , args);
						           		mDb.setTransactionSuccessful();
										mDb.endTransaction();
							           	close();
							          
						  }
						  else if(update_or_insert.equalsIgnoreCase("U"))
						  {
							  	open();
							  		mDb.beginTransactionNonExclusive();
							           
							           // Initialize a new ContentValues 
							           ContentValues args = new ContentValues();
							           // MAT_CODE is not written, because it only selects the row;
							           // an absent JSON key writes null or 0.0 over the stored
							           // value rather than keeping it.
							           args.put(MATERIAL_TYPE, objectInArray.has(MATERIAL_TYPE_JSON)?objectInArray.getString(MATERIAL_TYPE_JSON):null);
							           args.put(COLOR, objectInArray.has(COLOR_JSON)?objectInArray.getString(COLOR_JSON):null);
							           args.put(SPECIFIC_GRAVITY, objectInArray.has(SPECIFIC_GRAVITY_JSON)?objectInArray.getString(SPECIFIC_GRAVITY_JSON)!=null?Double.valueOf(objectInArray.getString(SPECIFIC_GRAVITY_JSON)):0.0:0.0);
							           args.put(GRAVITY_TOLERANCE, objectInArray.has(GRAVITY_TOLERANCE_JSON)?objectInArray.getString(GRAVITY_TOLERANCE_JSON):null);
							           args.put(HARDNESS_FROM, objectInArray.has(HARDNESS_FROM_JSON)?objectInArray.getString(HARDNESS_FROM_JSON)!=null?Double.valueOf(objectInArray.getString(HARDNESS_FROM_JSON)):0.0:0.0);
							           args.put(HARDNESS_TO, objectInArray.has(HARDNESS_TO_JSON)?objectInArray.getString(HARDNESS_TO_JSON)!=null?Double.valueOf(objectInArray.getString(HARDNESS_TO_JSON)):0.0:0.0);
							           args.put(HARDNESS_TOLERANCE, objectInArray.has(HARDNESS_TOLERANCE_JSON)?objectInArray.getString(HARDNESS_TOLERANCE_JSON):null);
							           args.put(HARDNESS_UNIT, objectInArray.has(HARDNESS_UNIT_JSON)?objectInArray.getString(HARDNESS_UNIT_JSON):null);
							           args.put(TEMP_MIN, objectInArray.has(TEMP_MIN_JSON)?objectInArray.getString(TEMP_MIN_JSON):null);
							           args.put(TEMP_MAX, objectInArray.has(TEMP_MAX_JSON)?objectInArray.getString(TEMP_MAX_JSON):null);
							           args.put(DATASHEETS, objectInArray.getString(DATASHEETS_JSON).equalsIgnoreCase("false")?0:1);

							           // Update the existing row for this material code.
									           mDb.update(MATERIALS_TABLE_NAME,
							                           args, MATERIALS_MAT_CODE+"=?", new String[]{objectInArray.getString(MATERIALS_MAT_CODE_JSON)});
									mDb.setTransactionSuccessful();
									mDb.endTransaction();
							           	close();
							           	
						  }
						  else if(update_or_insert.equalsIgnoreCase("D"))
						  {
							  	open();
							  	// The delete runs without a transaction and binds the code as an
							  	// argument, so no escaping is needed.
							  	mDb.delete(MATERIALS_TABLE_NAME, MATERIALS_MAT_CODE+"=?", new String[]{objectInArray.getString(MATERIALS_MAT_CODE_JSON)});
							  	close();
						  }
						  			           	
						}
					  
					open();
					mDb.beginTransactionNonExclusive();
					// Every approval is removed and then all approvals in the payload are
					// reinserted in a single transaction, so the table ends up mirroring the
					// payload.
					mDb.delete(APPROVALS_TABLE_NAME, null, null);
					mDb.setTransactionSuccessful();
					mDb.endTransaction();
					close();
					open();
					
					mDb.beginTransactionNonExclusive();
				
					JSONObject approvals = mainObj.getJSONObject("approvals");
					JSONArray approvalJSONArray = approvals.getJSONArray("approvals");
					for(int i=0,size=approvalJSONArray.length();i<size;i++)  
					{
						JSONObject objectInArray = approvalJSONArray.getJSONObject(i);
						  ContentValues args = new ContentValues();
				           args.put(APPROVALS_MAT_CODE, objectInArray.getString(APPROVALS_MAT_CODE_JSON));
				           args.put(APPROVALS_APPR_NAME, objectInArray.getString(APPROVALS_APPR_NAME_JSON));
				           // appr_valid is optional and stored as null when absent, while code and
				           // appr_name are required.
				           args.put(APPROVALS_VALID_UNTIL, objectInArray.has(APPROVALS_VALID_UNTIL_JSON)?objectInArray.getString(APPROVALS_VALID_UNTIL_JSON):null);
				          
						mDb.insert(APPROVALS_TABLE_NAME, null , args);
						
					}
					 mDb.setTransactionSuccessful();
					mDb.endTransaction();
			           	close();
			
		}
		catch(JSONException je)
		{
			// The exception is only printed, so the method returns normally and the caller cannot
			// tell that the update stopped early.
			je.printStackTrace();
		}
		finally
		{
			// A failure part way rolls back the open step and releases the database.
			if(mDb.isOpen())
			{
				if(mDb.inTransaction())
					mDb.endTransaction();
				close();
			}
		}
		
	}
 
}
