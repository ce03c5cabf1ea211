/*
 * Starts the Cordova web app and loads its launch page, after first getting the local database
 * ready. When the installed versionCode differs from the one stored in the "MyPrefsStore"
 * preferences, it saves the new code and deletes the stored "smapp_inapp" database. A background
 * task then runs createDataBase and opens a provider. Touch and long-click listeners on the web
 * view depend on the static keyBoardStatus, which starts at 0.
 */
package com.syterio.smapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.sqlite.SMAPPDatabase;
import org.apache.cordova.sqlite.SMAPPProvider;

/**
 * phonegap框架的初始化和进入首页
 * 
 */
public class SMAPPActivity extends CordovaActivity {
	public static CordovaWebView webView;
	public static View view;
	public static int keyBoardStatus = 0;
	public static final String MY_PREFS_STORE = "MyPrefsStore";
	SharedPreferences sharedPref;
	long synctime;
	boolean synfailure;
	boolean wifstate;
	private ProgressDialog progress;
	public InputMethodManager imm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		webView = this.appView;
		sharedPref = getSharedPreferences(MY_PREFS_STORE, Context.MODE_PRIVATE);
		// The default of 1 means a first install with a versionCode other than 1 counts as a
		// change and deletes a database that may not exist yet.
		int versionCode = sharedPref.getInt("appversioncode", 1);
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int verCode = pInfo.versionCode;
			// a new app version drops the stored database so it is copied again
			if (verCode != versionCode) {
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putInt("appversioncode", verCode);
				editor.commit();
				getApplicationContext().deleteDatabase("smapp_inapp");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		new DownloadDatabase().execute();
		loadUrl(launchUrl);
		imm = (InputMethodManager) getApplicationContext().getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		view = appView.getView();

		appView.getView().setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (keyBoardStatus == 1) {
					// hide the softkeyboard
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}

				// A nonzero status consumes the touch so the web view never sees it. With 1 the
				// keyboard is also hidden; with 2 the touch is consumed without hiding; with 0 it
				// passes through.
				return keyBoardStatus != 0;
			}
		});

		appView.getView().setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Returning true consumes every long click, so the web view's own long-press
				// handling never runs.
				return true;
			}
		});

	}

	public Activity getActivity() {
		return this;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Prepares the database off the UI thread. An IOException is only printed, so loading the page
	 * goes ahead either way. The pre- and post-execute hooks add nothing to the superclass.
	 */
	private class DownloadDatabase extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			SMAPPDatabase.DataBaseHelper myDbHelper = SMAPPDatabase.DataBaseHelper
					.getInstance(getApplicationContext());
			try {
				myDbHelper.createDataBase();
				SMAPPProvider provider = new SMAPPProvider(
						getApplicationContext());
				provider.open();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

}
