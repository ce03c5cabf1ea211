/*
 * Drives SQLitePlugin actions through the page's bridge the way cordova.js does, using
 * AppHost.exec, and reads the replies from AppHost.messages. In these checks a reply reads as a
 * status (S01 success, F09 failure), the callback id, then the payload, with s before a string and
 * n before a number. Before each test three materials A, B and C are inserted, with approvals for
 * A and B; B has a null SPECIFIC_GRAVITY and a null approval date.
 */
package com.syterio.smapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;

import org.apache.cordova.sqlite.SMAPPProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SQLitePluginActionsTest {

	@Before
	public void startWithMaterials() throws Exception {
		AppHost.start();
		AppHost.sql("INSERT INTO MATERIALS (MAT_CODE, MATERIAL_TYPE, COLOR, SPECIFIC_GRAVITY, HARDNESS_FROM, HARDNESS_TO, HARDNESS_UNIT)"
				+ " VALUES ('A', 'EPDM', 'black', 1.2, 60, 70, 'Shore A'), ('B', 'FKM', 'green', NULL, 75, 80, 'Shore A'),"
				+ " ('C', 'EPDM', 'black', 1.1, 65, 70, 'Shore A')",
				"INSERT INTO APPROVALS VALUES ('A', 'KTW', '2030'), ('B', 'FDA', NULL)");
	}

	@Test
	public void logAnswersTheRowsKeyedByTheSelectList() throws Exception {
		// The expected reply holds only A and B for the MAT_ID filter; the keys come from the
		// select list, and for distinct(COLOR) the key is the bare column name COLOR.
		String plain = AppHost.exec("log", "[\"SELECT MAT_CODE,COLOR FROM MATERIALS where MAT_ID<3\"]");
		String distinct = AppHost.exec("log", "[\"select distinct(COLOR) from MATERIALS order by COLOR\"]");
		String missing = AppHost.exec("log", "[\"SELECT X FROM NO_SUCH_TABLE\"]");
		String messages = AppHost.messages();
		assertTrue(messages, messages.contains("S01 " + plain
				+ " [[{\"MAT_CODE\":\"A\",\"COLOR\":\"black\"},{\"MAT_CODE\":\"B\",\"COLOR\":\"green\"}]]"));
		assertTrue(messages, messages.contains("S01 " + distinct + " [[{\"COLOR\":\"black\"},{\"COLOR\":\"green\"}]]"));
		// SQL that fails answers F09 carrying SQLite's own error message.
		assertTrue(messages, messages.contains("F09 " + missing + " sno such table: NO_SUCH_TABLE"));
	}

	@Test
	public void countAndSearchprodcutsAnswerTheCount() throws Exception {
		// With BIDATA still empty, getProducts answers an empty string.
		assertEquals("", new SMAPPProvider(RuntimeEnvironment.getApplication()).getProducts("SELECT COMPOUND_CDE FROM BIDATA"));
		AppHost.sql("INSERT INTO BIDATA VALUES ('O', '{\"O\":[\"A\",\"C\",\"Z\"]}'), ('Q', '{\"Q\":[\"B\"]}')");
		String all = AppHost.exec("count", "[\"SELECT count(MAT_ID) FROM MATERIALS\"]");
		String none = AppHost.exec("count", "[\"SELECT count(MAT_ID) FROM MATERIALS where COLOR='red'\"]");
		// A grouped query whose having clause drops every group returns no row, and it is answered
		// n0 just like a real zero count.
		String noRow = AppHost.exec("count", "[\"SELECT count(MAT_ID) FROM MATERIALS group by COLOR having count(MAT_ID) > 5\"]");
		String products = AppHost.exec("searchprodcuts", "[]");
		String messages = AppHost.messages();
		assertTrue(messages, messages.contains("S01 " + all + " n3"));
		assertTrue(messages, messages.contains("S01 " + none + " n0"));
		assertTrue(messages, messages.contains("S01 " + noRow + " n0"));
		assertTrue(messages, messages.contains("S01 " + products + " n2"));
	}

	@Test
	public void log1AnswersTheMaterialRowsByColumnIndex() throws Exception {
		// log1 reads the row by column index, so the literal columns 1, 2 and 3 keep APPR_NAME at
		// the position read; the expected JSON leaves out HARDNESS_FROM and gives B's null
		// SPECIFIC_GRAVITY as 0.
		String cb = AppHost.exec("log1", "[\"SELECT M.*, 1, 2, 3, A.APPR_NAME FROM MATERIALS M"
				+ " JOIN APPROVALS A ON A.MAT_CODE = M.MAT_CODE ORDER BY M.MAT_ID\"]");
		String messages = AppHost.messages();
		assertTrue(messages, messages.contains("S01 " + cb + " s[{\"MAT_CODE\":\"A\",\"MATERIAL_TYPE\":\"EPDM\",\"COLOR\":\"black\","
				+ "\"SPECIFIC_GRAVITY\":1.2,\"HARDNESS_TO\":70,\"HARDNESS_UNIT\":\"Shore A\",\"APPR_NAME\":\"KTW\"},"
				+ "{\"MAT_CODE\":\"B\",\"MATERIAL_TYPE\":\"FKM\",\"COLOR\":\"green\",\"SPECIFIC_GRAVITY\":0,"));
	}

	@Test
	public void closeAppStartsHomeInANewTask() throws Exception {
		// closeApp only starts the home screen and sends no reply, so its callback id never
		// reaches the page.
		String cb = AppHost.exec("closeApp", "[]");
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
		assertFalse(AppHost.messages().contains(cb));
	}

	@Test
	public void showProgressShowsTheDialogAndStopProgressDismissesIt() throws Exception {
		// The dialog is not cancelable and holds a ProgressBar with id progres; neither action
		// replies, so an unhandled action's answer would show up as its callback id in the
		// messages.
		String show = AppHost.exec("showProgress", "[]");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertTrue(dialog.findViewById(R.id.progres) instanceof ProgressBar);
		String stop = AppHost.exec("stopProgress", "[]");
		assertFalse(dialog.isShowing());
		String messages = AppHost.messages();
		assertFalse("handled: no INVALID_ACTION", messages.contains(show) || messages.contains(stop));
	}
}
