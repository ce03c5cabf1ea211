/*
 * Checks SMAPPActivity's start-up under Robolectric: the page it loads, the plug-in it registers,
 * the schema it creates, dropping the database when the stored version code differs, and its touch
 * and long-click listeners. Every test starts through AppHost, which resets the database helper
 * singletons so each sees a fresh start.
 */
package com.syterio.smapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import org.apache.cordova.sqlite.SQLitePlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SMAPPActivityTest {

	@Test
	public void startLoadsThePageRegistersThePluginAndCreatesTheDatabase() throws Exception {
		AppHost.start();
		WebView wv = (WebView) SMAPPActivity.webView.getView();
		assertEquals("file:///android_asset/www/index.html", shadowOf(wv).getLastLoadedUrl());
		assertTrue(SMAPPActivity.webView.getPluginManager().getPlugin("SQLitePlugin") instanceof SQLitePlugin);
		// group_concat joins the table names with commas and rows ends the single row with "; ";
		// Android's own android_metadata and sqlite_sequence are excluded so only the schema
		// script's tables count.
		assertEquals("BIDATA,MATERIALS,APPROVALS,MATERIAL_COMPATIBILITY; ", AppHost.rows(
				"SELECT group_concat(name) FROM sqlite_master WHERE type='table' AND name<>'android_metadata' AND name<>'sqlite_sequence'"));
	}

	@Test
	public void aChangedVersionCodeDropsTheDatabase() throws Exception {
		Context app = AppHost.phone();
		// An OLD table plus a stored code of 7 make a previous install; after start OLD is gone
		// and MATERIALS exists, so the count is 1, and the stored code becomes 1.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("smapp_inapp"), null);
		old.execSQL("CREATE TABLE OLD (A TEXT)");
		old.close();
		app.getSharedPreferences(SMAPPActivity.MY_PREFS_STORE, 0).edit().putInt("appversioncode", 7).commit();
		AppHost.start();
		assertEquals("the old file is gone, the schema's is there", "1; ",
				AppHost.rows("SELECT count(*) FROM sqlite_master WHERE name IN ('OLD','MATERIALS')"));
		assertEquals(1, app.getSharedPreferences(SMAPPActivity.MY_PREFS_STORE, 0).getInt("appversioncode", 0));
	}

	@Test
	public void touchesFollowTheKeyboardStatusAndLongClicksAreConsumed() throws Exception {
		SMAPPActivity activity = AppHost.start();
		View view = SMAPPActivity.view;
		View.OnTouchListener touch = shadowOf(view).getOnTouchListener();
		MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
		InputMethodManager imm = activity.imm;
		imm.showSoftInput(view, 0);
		try {
			// keyBoardStatus is static and shared by every test, hence the reset in finally.
			// Status 0 leaves the touch unconsumed, 2 consumes it and keeps the keyboard up, 1
			// consumes it and hides the keyboard.
			SMAPPActivity.keyBoardStatus = 0;
			assertFalse(touch.onTouch(view, down));
			SMAPPActivity.keyBoardStatus = 2;
			assertTrue(touch.onTouch(view, down));
			assertTrue("status 2 leaves the keyboard up", shadowOf(imm).isSoftInputVisible());
			SMAPPActivity.keyBoardStatus = 1;
			assertTrue(touch.onTouch(view, down));
			assertFalse(shadowOf(imm).isSoftInputVisible());
		} finally {
			SMAPPActivity.keyBoardStatus = 0;
		}
		// The long-click listener returns true, so the long click is consumed.
		assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
	}
}
