package com.syterio.smapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.sqlite.SMAPPDatabase;
import org.apache.cordova.sqlite.SMAPPDatabaseTemp;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The host set-up every test needs: a phone's data-dir layout, the app's start and the page's bridge. */
public final class AppHost {
	/**
	 * These fields are static and outlive one test: start() replaces the secret and bridge and
	 * clears sent, while callbacks keeps counting.
	 */
	private static ExposedJsApi bridge;
	private static int secret;
	private static int callbacks;
	private static final StringBuilder sent = new StringBuilder();

	/** Links /data/com.syterio.smapp to the app's data dir, makes Download, resets the app's singletons. */
	public static Context phone() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File root = Files.createTempDirectory("phone").toFile();
		new File(root, "data").mkdirs();
		// Paths built as the data directory plus /data/com.syterio.smapp then land in the
		// application's real data dir.
		Files.createSymbolicLink(new File(root, "data/com.syterio.smapp").toPath(),
				new File(app.getApplicationInfo().dataDir).toPath());
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", root);
		new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
		// The helpers cache their instance in a static field; clearing it makes the next
		// getInstance build one on this test's application.
		ReflectionHelpers.setStaticField(SMAPPDatabase.DataBaseHelper.class, "mInstance", null);
		ReflectionHelpers.setStaticField(SMAPPDatabaseTemp.DataBaseHelperTemp.class, "mInstance", null);
		return app;
	}

	/** Launches the app as a phone does and waits for its database schema; opens the page's bridge. */
	public static SMAPPActivity start() throws Exception {
		Context app = phone();
		SMAPPActivity activity = Robolectric.buildActivity(SMAPPActivity.class).setup().get();
		waitFor(() -> {
			// The file cannot be opened until it exists, and its version is set only when onCreate
			// commits, so version 2 means every schema statement ran.
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("smapp_inapp").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
				return db.getVersion() == 2; // the schema is committed
			} catch (SQLiteException notYet) {
				return false;
			}
		});
		WebView wv = (WebView) SMAPPActivity.webView.getView();
		JsPromptResult result = new JsPromptResult(r -> { });
		// The prompt's answer is the bridge secret, which every exec and retrieveJsMessages call
		// must pass.
		shadowOf(wv).getWebChromeClient().onJsPrompt(wv, "file:///android_asset/www/index.html", "", "gap_init:0", result);
		// Anything collected before this start is dropped, so messages() shows only this run.
		sent.setLength(0);
		secret = Integer.parseInt(result.getStringResult());
		bridge = (ExposedJsApi) shadowOf(wv).getJavascriptInterface("_cordovaNative");
		return activity;
	}

	/** Runs statements on the app's own database, as the sync would have filled it. */
	public static void sql(String... statements) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("smapp_inapp").getPath(), null, 0);
		for (String statement : statements) {
			db.execSQL(statement);
		}
		db.close();
	}

	/** The rows a query gives on the app's own database, columns joined by spaces, rows ended by "; ". */
	public static String rows(String query) {
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("smapp_inapp").getPath(), null, 0);
		Cursor c = db.rawQuery(query, null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// A NULL column appends "null"; two rows of two columns give "A x; B y; ".
				rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? " " : "; ");
			}
		}
		db.close();
		return rows.toString();
	}

	/** Calls the plug-in as cordova.js does; returns the callback id. */
	public static String exec(String action, String argsJson) throws Exception {
		// The ids never repeat within a run: SQLitePlugin1, SQLitePlugin2 and so on.
		String callbackId = "SQLitePlugin" + (++callbacks);
		String answer = bridge.exec(secret, "SQLitePlugin", action, callbackId, argsJson);
		// An answer returned at once by exec is kept in order with those queued later.
		sent.append(answer == null ? "" : answer);
		return callbackId;
	}

	/** Everything the page has been sent so far, as the bridge encodes it. */
	public static String messages() throws Exception {
		// Results posted to the main looper are queued only after it runs.
		shadowOf(Looper.getMainLooper()).idle();
		// The queue is drained until it gives null or an empty part.
		for (String part; (part = bridge.retrieveJsMessages(secret, false)) != null && part.length() > 0;) {
			sent.append(part);
		}
		return sent.toString();
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to 20 s, running the main looper between polls, because plug-in results are
		// posted there.
		for (long end = System.currentTimeMillis() + 20000; !condition.call();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last run delivers whatever was posted after the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
