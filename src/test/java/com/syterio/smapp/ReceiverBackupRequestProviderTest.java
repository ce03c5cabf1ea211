package com.syterio.smapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.rest.RequestJSONHandler;
import org.apache.cordova.sqlite.SMAPPDatabaseTemp;
import org.apache.cordova.sqlite.SMAPPProvider;
import org.apache.cordova.sqlite.Util;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiverBackupRequestProviderTest {

	/**
	 * Removes the "synfailure" flag first, so the value read back was written by this alarm run
	 * alone and not left over from an earlier call; a null network means no active connection at
	 * all.
	 */
	private static boolean syncFailureAfterAlarm(Context app, NetworkInfo network) throws Exception {
		SharedPreferences time = app.getSharedPreferences("time", 0);
		time.edit().remove("synfailure").commit();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		Util.setupAlarm(app);
		// A condition that is already true makes waitFor just idle the main looper, which runs
		// what setupAlarm posted before the flag is read.
		AppHost.waitFor(() -> true);
		return time.getBoolean("synfailure", false);
	}

	@Test
	public void scheduledCheckMarksASyncFailureWhenTheNetworkIsDown() throws Exception {
		Context app = AppHost.phone();
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo wifiDown = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		// No network marks a failure and a connected mobile network does not, until Wi-Fi-only is
		// switched on, after which the same mobile network also counts as a failure.
		assertTrue(syncFailureAfterAlarm(app, null));
		assertFalse(syncFailureAfterAlarm(app, mobile));
		Util.updateWifiStatus(app, true);
		assertTrue("Wi-Fi only: no Wi-Fi", syncFailureAfterAlarm(app, mobile));
		assertTrue(syncFailureAfterAlarm(app, wifiDown));
		Util.updateSyncTime(app);
		// Once updateSyncTime has recorded a sync, the check marks no failure even with Wi-Fi
		// down, because the next sync is not yet due.
		assertFalse("the sync time has not come", syncFailureAfterAlarm(app, wifiDown));
	}

	@Test
	public void backupCopiesTheTempDatabaseToDownload() throws Exception {
		Context app = AppHost.start();
		// The temp database file has to exist before backupDatabase copies it.
		SMAPPDatabaseTemp.DataBaseHelperTemp.getInstance(app).createDataBase();
		Util.backupDatabase();
		File backup = new File(Environment.getExternalStorageDirectory(), "Download/smapp_inapp.sqlite");
		// The copy must match the temp file byte for byte; the length check after it keeps two
		// empty files from passing.
		assertArrayEquals(Files.readAllBytes(app.getDatabasePath("smapp_inapp_temp").toPath()), Files.readAllBytes(backup.toPath()));
		assertTrue(backup.length() > 0);
	}

	/**
	 * Sends one POST with body {"q":1} through a fresh Volley queue and waits until parsed is set;
	 * raw gets the NetworkResponse, and the caller must clear parsed before reusing it or the wait
	 * ends at once.
	 */
	private static void request(SyncServer server, Map<String, String> header,
			AtomicReference<NetworkResponse> raw, AtomicReference<JSONObject> parsed) throws Exception {
		Volley.newRequestQueue(RuntimeEnvironment.getApplication()).add(new RequestJSONHandler(Request.Method.POST,
				server.url(), new JSONObject().put("q", 1), parsed::set, error -> { }, raw::set, header));
		AppHost.waitFor(() -> parsed.get() != null);
	}

	@Test
	public void restRequestSendsTheGivenHeadersAndHandsOnTheResponse() throws Exception {
		SyncServer server = new SyncServer("{\"ok\":true}", 0);
		try {
			AtomicReference<NetworkResponse> raw = new AtomicReference<>();
			AtomicReference<JSONObject> parsed = new AtomicReference<>();
			request(server, Collections.singletonMap("X-Token", "t1"), raw, parsed);
			assertEquals("t1", server.lastHeaders.getFirst("X-Token"));
			assertEquals(200, raw.get().statusCode);
			assertTrue(parsed.get().getBoolean("ok"));
			// Without this reset the second call's wait would see the first answer and return
			// before its own request is served.
			parsed.set(null);
			// With a null header map the server sees no X-Token, only the headers Volley adds on
			// its own.
			request(server, null, raw, parsed);
			assertNull("Volley's own headers", server.lastHeaders.getFirst("X-Token"));
			assertEquals("{\"q\":1}", server.lastBody);
		} finally {
			server.stop();
		}
	}

	@Test
	public void providerCallsChangeBidataAndWriteTheCompatibilityFile() throws Exception {
		Context app = AppHost.start();
		AppHost.sql("INSERT INTO BIDATA VALUES ('O', 'o'), ('Q', 'q')",
				"INSERT INTO MATERIAL_COMPATIBILITY VALUES (1, 'Water'), (2, 'Oil')");
		SMAPPProvider provider = new SMAPPProvider(app);
		provider.updateTable();
		provider.insertTable();
		provider.deleteTable();
		// The expected JSON is the state of BIDATA after the three calls in this order, starting
		// from the two rows O and Q inserted above.
		assertEquals("[{\"MAIN_GROUP_CDE\":\"Q\",\"COMPOUND_CDE\":\"test2\"},{\"MAIN_GROUP_CDE\":\"C\",\"COMPOUND_CDE\":\"Testinggg...\"}]",
				provider.cur2Json("SELECT MAIN_GROUP_CDE,COMPOUND_CDE FROM BIDATA", true).toString());
		provider.test();
		File out = new File(Environment.getExternalStorageDirectory(), "smapp_inapp.txt");
		// The compatibility file holds one empty object per MATERIAL_COMPATIBILITY id, here 1 and
		// 2, in smapp_inapp.txt under external storage.
		assertEquals("{\"1\":{},\"2\":{}}", new String(Files.readAllBytes(out.toPath())));
	}
}
