/*
 * Bridges JavaScript calls from a Cordova web view to local database queries, a progress dialog,
 * the home screen and a server sync. execute dispatches on the action name, and most actions build
 * an SMAPPProvider, run one query and pass the result to the callback. For startsync, execute
 * stores the request and the manual flag in static fields. SyncTask then queues a Volley POST, and
 * its response is written into a temporary database. Both Volley callbacks end in onTaskCompleted,
 * which reads four lists from the database, pushes them into the page's stores and localStorage
 * through sendJavascript, and answers the stored callback.
 */
package org.apache.cordova.sqlite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Window;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.syterio.smapp.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLitePlugin extends CordovaPlugin implements OnTaskCompleted
{
	public JSONArray args;
	public Context ctx;
	/**
	 * Static so the inner SyncTask and its Volley callbacks can read the request set by startsync;
	 * the keys read are url, body (a JSON object as text) and header.
	 */
	public static JSONObject request;
	/**
	 * Outcome of the latest sync, set by the Volley callbacks and read by onTaskCompleted to pick
	 * its success or failure branch.
	 */
	public static boolean successstatus=false;
	/**
	 * True when the page asked for a manual sync; it decides whether a progress dialog is shown
	 * and later dismissed.
	 */
	public static boolean manual_sync=false;
	/**
	 * Replaced on every execute call, so onTaskCompleted answers whichever context was stored most
	 * recently, which may belong to an action other than startsync.
	 */
	private CallbackContext _callbackContext;
	/**
	 * Created on the first sync and reused by later syncs of this plugin instance.
	 */
	private RequestQueue requestQueue;
	/**
	 * Holds only the most recently created dialog; stopProgress and the end of a manual sync
	 * dismiss that one.
	 */
	Dialog progress;
	public CordovaWebView webView;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);
		// Kept so sendJavascript can post scripts to this view.
		this.webView=webView;
	}
	
	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException 
	{
		// Every action handled here reports itself as handled
		boolean result=false;
                this._callbackContext = callbackContext;
                
		// All actions here match regardless of case except closeApp, which uses an exact
		// comparison.
		if (action.equalsIgnoreCase("log")) {
			JSONArray logResults = new JSONArray();
			SMAPPProvider obj=new SMAPPProvider(cordova.getActivity().getApplicationContext());
			// cur2Json already returns an array, so the page receives it wrapped in an outer
			// array, as [[...]].
			logResults.put(obj.cur2Json( args.getString(0), true));
			callbackContext.success(logResults);
			result=true;
		}
		else if(action.equals("closeApp"))
		{
			Context context = cordova.getActivity().getApplicationContext();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			// Brings the home screen to the front instead of finishing the activity; the new-task
			// flag is needed because the intent is started from the application context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			result=true;
		}
		if(action.equalsIgnoreCase("count"))
		{
			SMAPPProvider obj=new SMAPPProvider(cordova.getActivity().getApplicationContext());
			
			callbackContext.success(obj.getCountResult( args.getString(0)));
			result=true;
		}
		if(action.equalsIgnoreCase("log1"))
		{
			SMAPPProvider obj=new SMAPPProvider(cordova.getActivity().getApplicationContext());
			
			callbackContext.success(obj.searchResults( args.getString(0)).toString());
			result=true;
		}
		if(action.equalsIgnoreCase("showProgress"))
		{
		progress = new Dialog(cordova.getActivity(),android.R.style.Theme_Translucent);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setContentView(R.layout.cstomprogress);
		// Translucent, untitled and not cancelable with the back key, so it stays until
		// stopProgress or a sync ends.
		progress.setCancelable(false);
		progress.show();
		result=true;
		}
		if(action.equalsIgnoreCase("stopProgress"))
		{
			progress.dismiss();
			result=true;
		}
		if(action.equalsIgnoreCase("startsync"))
		{
		ctx=cordova.getActivity().getApplicationContext();
		request=args.getJSONObject(0);
		// args[0] is the request object and args[1] the manual flag; both are stored before the
		// network check so the offline branch and onTaskCompleted can read them.
		manual_sync=args.getBoolean(1);
		
			if(manual_sync)
			{
				
				progress = new Dialog(cordova.getActivity(),android.R.style.Theme_Translucent);
				progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progress.setContentView(R.layout.cstomprogress);
				progress.setCancelable(false);
				progress.show();
			}
			// Without a connection no task runs and failure is reported at once: syncstatus
			// 'false' in localStorage, the viewport mask removed for a manual sync, and the error
			// callback.
			if(Util.isNetworkAvailable(ctx)){
				SyncTask task=new SyncTask(this);
				// Returns at once; the success or error callback is sent later from
				// onTaskCompleted.
				task.execute();
			}
			else{
				successstatus=false;
				sendJavascript("localStorage.setItem('syncstatus', 'false');");
				if(manual_sync)
				{
				sendJavascript("Ext.Viewport.setMasked(false);");
				progress.dismiss();
				}
				_callbackContext.error("failed");
			}
			result=true;
		}
		if(action.equalsIgnoreCase("searchprodcuts"))
		{
			SMAPPProvider obj=new SMAPPProvider(cordova.getActivity().getApplicationContext());
			
			String str = "SELECT COMPOUND_CDE FROM BIDATA where MAIN_GROUP_CDE='O'";
			// Turns the JSON array under key O into an SQL IN list by replacing brackets with
			// parentheses and double quotes with single ones, so ["A1","B2"] becomes ('A1','B2').
			String where1 = new JSONObject(obj.getProducts(str)).getJSONArray("O").toString().replace("[", "(").replace("]", ")").replace("\"", "'");
			String str1="SELECT count(MAT_ID) FROM MATERIALS where MAT_CODE in "+where1;
			callbackContext.success(obj.getCountResult(str1));
			result=true;
		}
		return result;
	}
/**
 * The script is posted to the web view's thread, so this may be called from any thread, and
 * scripts run in the order they were posted.
 */
public void sendJavascript(String str)
	{
		webView.getView().post(new Runnable()
				{
					@Override
					public void run() {
                                            // From KitKat on, the web view's sendJavascript is
                                            // used; older versions load the script as a
                                            // javascript: URL.
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.sendJavascript(str);
                                            }
                                            else {
                                                webView.loadUrl("javascript:"+str);
                                            }
					}
				}
				);
	}
	/**
	 * The background step only builds and queues the Volley request, so the task finishes before
	 * the network exchange does and completion comes from the Volley callbacks.
	 */
	private class SyncTask extends AsyncTask<Void, Void, Void> 
	{
		private OnTaskCompleted listener;
		
		public  SyncTask(OnTaskCompleted listener)
		{
			this.listener=listener;
		
		}
		/**
		 * Nothing happens here because completion is signalled from the Volley callbacks, not when
		 * this task ends.
		 */
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			try{
			// A missing url or body key, or a body that isn't a JSON object, throws here and is
			// reported as a failed sync by the outer catch.
			String selected_url = request.get("url").toString();
			String json_body = request.get("body").toString();
			
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(
					Request.Method.POST, selected_url, new JSONObject(json_body),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(final JSONObject response) 
						{
							try{
								
					             // Success is set first and cleared by any later step that fails.
					             successstatus=true;
					             SMAPPDatabaseTemp.DataBaseHelperTemp myDbHelper = SMAPPDatabaseTemp.DataBaseHelperTemp.getInstance(ctx);
			     			   try {
			     			
			     				   myDbHelper.createDataBase();
			     					   
			     			   		} catch (Exception ioe) {
			     			   			ioe.printStackTrace();
			     			   			// If the temporary database can't be created, the sync is
			     			   			// reported failed and the return skips updateDatabase.
			     			   			successstatus=false;
			     			   			listener.onTaskCompleted();
			     			   			return;
			     			   		}
				
				
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
							try
							{
								// Writes the response into the temporary database; an exception
								// marks the sync failed, but onTaskCompleted is still called
								// below.
								SMAPPProviderTemp obj=new SMAPPProviderTemp(ctx);
								obj.updateDatabase(ctx,response);
								System.out.println("JSON"+response);
							}
							catch(Exception e)
							{
								successstatus=false;
							}
								listener.onTaskCompleted();
								
							
							
						}

						
					}, new Response.ErrorListener() 
				   {
						@Override
						public void onErrorResponse(VolleyError arg0) 
						{
							arg0.printStackTrace();
							// Network, timeout and HTTP errors end the sync the same way as a
							// failed database update.
							successstatus=false;
							listener.onTaskCompleted();
						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// The header entry must hold Authorization, Content-Type and Accept. The first
					// missing key stops the filling, so if only Accept is missing the first two
					// headers are still sent.
					Map<String, String> params = new HashMap<String, String>();
					try {
						JSONObject obj = new JSONObject(request.get("header").toString());
						params.put("Authorization", obj.getString("Authorization"));
						params.put("Content-Type", obj.getString("Content-Type"));
						params.put("Accept", obj.getString("Accept"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return params;
				}
				};
				int socketTimeout = 10000;
				// Each attempt times out after 10000 ms, with at most one retry and a backoff
				// multiplier of 1.0.
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
				jsObjRequest.setRetryPolicy(policy);
				if(requestQueue==null)
					requestQueue = Volley.newRequestQueue(ctx);
				requestQueue.add(jsObjRequest);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				successstatus=false;
				listener.onTaskCompleted();
			}
			return null;

		}
		
	}

	@Override
	public void onTaskCompleted() 
	{
		
		// Reads four lists from the database the sync just updated and hands them to the page; a
		// failure in any query goes to the catch and is reported as a failed sync.
		if(successstatus==true)
		{
			try{
				SMAPPProvider obj=new SMAPPProvider(cordova.getActivity().getApplicationContext());
				JSONArray appdata=obj.cur2Json( "select distinct(appr_name) from approvals where mat_code in (select mat_code from materials) order by appr_name;", true);
				JSONArray chemicaldata=obj.cur2Json( "SELECT SORT_ID,MAT_NAME_EN FROM MATERIAL_COMPATIBILITY group by MAT_NAME_EN order by SORT_ID;", true); 
				JSONArray hardnessdata=obj.cur2Json("select distinct(HARDNESS_TO) from materials where hardness_unit='Shore A' and hardness_to !='NULL' order by hardness_to", true);
				JSONArray matdata=obj.cur2Json("SELECT MAT_CODE,MATERIAL_TYPE FROM MATERIALS group by MAT_CODE order by MAT_CODE;", true);
				String approvals=appdata.toString();
				String chemical=chemicaldata.toString();
				String hardness=hardnessdata.toString();
				String materials=matdata.toString();
				// Data is embedded as quoted JavaScript string literals
				sendJavascript("Ext.getStore('approvalsearch').setData(JSON.parse("+JSONObject.quote(approvals)+"));"+"Ext.getStore('chemicalcompatibility').setData(JSON.parse("+JSONObject.quote(chemical)+"));"+"Ext.getStore('hardness').setData(JSON.parse("+JSONObject.quote(hardness)+"));"+"Ext.getStore('materialstore').setData(JSON.parse("+JSONObject.quote(materials)+"));");
				// The same four lists are cached in localStorage under materials, approvals,
				// chemical and hardness.
				sendJavascript("localStorage.setItem('materials',"+JSONObject.quote(materials)+");"+"localStorage.setItem('approvals',"+JSONObject.quote(approvals)+"); "+"localStorage.setItem('chemical',"+JSONObject.quote(chemical)+");"+"localStorage.setItem('hardness',"+JSONObject.quote(hardness)+");");
				// Posted after the two scripts above, so the page records the sync date only after
				// its stores and cache are filled.
				sendJavascript("Globals.updateSyncDate();");
				_callbackContext.success();
			}
			catch(Exception e)
			{
				sendJavascript("Globals.updateSyncFailure();");
				_callbackContext.error("failed");
			}
			finally
			{
				// Dismisses the dialog whether the success or the error callback was sent.
				if(manual_sync)
				{
				progress.dismiss();
				}
			}
		}
		else
		{
			// Reached when the request failed, the temporary database couldn't be created, or
			// updateDatabase threw.
			sendJavascript("Globals.updateSyncFailure();");
			if(manual_sync)
			{
			progress.dismiss();
			}
			_callbackContext.error("failed");
		}
		
	}



}
