package com.syterio.smapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private static final String PAYLOAD = ("{'outGetMaterialListByMaterialType': {"
			+ "'productTypes': {'O': {'O': ['A', 'N']}, 'Q': {'Q': ['B']}, 'T': {'T': []}},"
			+ "'materials': {'material': ["
			+ "{'update_or_insert': 'I', 'code': 'A', 'type': 'NEW', 'datasheet': 'true'},"
			+ "{'update_or_insert': 'I', 'code': 'N', 'type': 'NBR', 'hardness_to': '70', 'hardness_unit': 'Shore A', 'datasheet': 'true'},"
			+ "{'update_or_insert': 'u', 'code': 'B', 'type': 'FKM', 'color': 'brown', 'datasheet': 'false'},"
			+ "{'update_or_insert': 'U', 'code': 'U', 'type': 'HNBR', 'datasheet': 'false'},"
			+ "{'update_or_insert': 'D', 'code': 'C'}]},"
			+ "'approvals': {'approvals': ["
			+ "{'code': 'A', 'appr_name': 'KTW', 'appr_valid': '2031'}, {'code': 'N', 'appr_name': 'WRAS'}]}}}").replace('\'', '"');
	private SyncServer server;

	@Before
	public void startWithMaterials() throws Exception {
		server = new SyncServer(PAYLOAD, 0);
		AppHost.start();
		AppHost.sql("INSERT INTO MATERIALS (MAT_CODE, MATERIAL_TYPE, COLOR) VALUES ('A', 'EPDM', 'black'), ('B', 'FKM', 'green'), ('C', 'VMQ', 'red')",
				"INSERT INTO APPROVALS VALUES ('A', 'KTW', '2030')");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The request carries url, body and header, the header as a JSON string, followed by true as
	 * the second argument.
	 */
	private String startsync(String url) throws Exception {
		JSONObject header = new JSONObject().put("Authorization", "Basic c21hcHA=")
				.put("Content-Type", "application/json").put("Accept", "application/json");
		JSONObject request = new JSONObject().put("url", url).put("body", "{\"matType\":\"all\"}").put("header", header.toString());
		return AppHost.exec("startsync", new JSONArray().put(request).put(true).toString());
	}

	@Test
	public void syncAppliesThePayloadToTheDatabaseAndAnswersThePage() throws Exception {
		String cb = startsync(server.url());
		// The progress dialog is up while the sync runs; the last assertion checks it is dismissed
		// once the sync ends.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AppHost.waitFor(() -> AppHost.messages().contains("Globals."));
		assertEquals("{\"matType\":\"all\"}", server.lastBody);
		assertEquals("Basic c21hcHA=", server.lastHeaders.getFirst("Authorization"));
		assertEquals("application/json", server.lastHeaders.getFirst("Accept"));
		assertEquals("'I' keeps A, 'u' updates B, 'U' inserts U, 'D' deletes C",
				"A EPDM black; B FKM brown; N NBR null; U HNBR null; ",
				AppHost.rows("SELECT MAT_CODE, MATERIAL_TYPE, COLOR FROM MATERIALS ORDER BY MAT_CODE"));
		assertEquals("A KTW 2031; N WRAS null; ", AppHost.rows("SELECT * FROM APPROVALS ORDER BY MAT_CODE"));
		assertEquals("O {\"O\":[\"A\",\"N\"]}; Q {\"Q\":[\"B\"]}; T {\"T\":[]}; ", AppHost.rows("SELECT * FROM BIDATA"));
		String messages = AppHost.messages();
		// The approval names are handed to the approvalsearch store as an escaped JSON string
		// inside the JavaScript.
		assertTrue(messages, messages.contains("Ext.getStore('approvalsearch').setData(JSON.parse(\"[{\\\"appr_name\\\":\\\"KTW\\\"},{\\\"appr_name\\\":\\\"WRAS\\\"}]\"));"));
		assertTrue(messages, messages.contains("localStorage.setItem('materials',\"[{\\\"MAT_CODE\\\":\\\"A\\\",\\\"MATERIAL_TYPE\\\":\\\"EPDM\\\"},"));
		assertTrue(messages, messages.contains("JGlobals.updateSyncDate();"));
		assertTrue(messages, messages.contains("S01 " + cb + " "));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void noServerAtTheUrlIsASyncFailure() throws Exception {
		// Stopping the server first leaves nothing listening at the URL, so the request fails and
		// MATERIALS keeps A, B and C.
		server.stop();
		String cb = startsync(server.url());
		AppHost.waitFor(() -> AppHost.messages().contains("Globals."));
		String messages = AppHost.messages();
		assertTrue(messages, messages.contains("JGlobals.updateSyncFailure();"));
		assertTrue(messages, messages.contains("F09 " + cb + " sfailed"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("A; B; C; ", AppHost.rows("SELECT MAT_CODE FROM MATERIALS ORDER BY MAT_CODE"));
	}

	@Test
	public void aBadEntryFailsTheSyncAndTheNextSyncStillApplies() throws Exception {
		server.stop();
		// Swapping U's type for an unknown field makes one entry bad; the whole sync then fails
		// and no entry of the payload is kept, not even those before the bad one.
		server = new SyncServer(PAYLOAD.replace("\"type\": \"HNBR\"", "\"density\": \"heavy\""), 0);
		String bad = startsync(server.url());
		AppHost.waitFor(() -> AppHost.messages().contains("Globals."));
		String messages = AppHost.messages();
		assertTrue(messages, messages.contains("JGlobals.updateSyncFailure();") && messages.contains("F09 " + bad + " sfailed"));
		assertFalse(messages, messages.contains("updateSyncDate"));
		assertEquals("A EPDM; B FKM; C VMQ; ", AppHost.rows("SELECT MAT_CODE, MATERIAL_TYPE FROM MATERIALS ORDER BY MAT_CODE"));
		server.stop();
		// A fresh server with the good payload shows the failed run leaves nothing that stops the
		// next sync from applying fully.
		server = new SyncServer(PAYLOAD, 0);
		String good = startsync(server.url());
		AppHost.waitFor(() -> AppHost.messages().contains("S01 " + good + " "));
		assertEquals("A EPDM; B FKM; N NBR; U HNBR; ", AppHost.rows("SELECT MAT_CODE, MATERIAL_TYPE FROM MATERIALS ORDER BY MAT_CODE"));
	}

	@Test
	public void offlineTheSyncFails() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network the sync fails at once without calling the server, so lastBody
		// stays null and no wait is needed before reading the messages.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String cb = startsync(server.url());
		String messages = AppHost.messages();
		assertTrue(messages, messages.contains("JlocalStorage.setItem('syncstatus', 'false');"));
		assertTrue(messages, messages.contains("F09 " + cb + " sfailed"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, server.lastBody);
	}
}
