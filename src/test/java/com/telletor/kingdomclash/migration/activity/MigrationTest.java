/*
 * Checks both activities end to end against a GameServer on localhost:8080, and checks
 * MigrationService directly. A new server starts before each test and stops after it, so its links
 * map, keyed by access token, is empty at the start of every test. Each test puts a Google account
 * on the device, drives the screens through Host, then checks the result code and the uuid the
 * server stored.
 */
package com.telletor.kingdomclash.migration.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.telletor.kingdomclash.migration.service.APIException;
import com.telletor.kingdomclash.migration.service.MigrationService;
import com.telletor.kingdomclash.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
	private GameServer server;

	/**
	 * The port is fixed, so the server of the previous test must be stopped by stopServer before
	 * this one can bind it.
	 */
	@Before
	public void startServer() throws Exception {
		server = new GameServer(8080);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Only the account picker is answered, so callers add the account with its token first; a null
	 * email cancels the picker.
	 */
	private int run(Class<? extends Activity> type, String uuid, String email) throws Exception {
		Activity activity = Host.start(type, uuid);
		Host.pick(activity, email);
		return shadowOf(activity).getResultCode();
	}

	@Test
	public void linkRecordsTheTokensUuid() throws Exception {
		Host.addAccount("p1@example.com", "t1");
		assertEquals(Activity.RESULT_OK, run(LinkAccountActivity.class, "a1", "p1@example.com"));
		// The server keys links by access token, so account p1's token t1 now maps to uuid a1.
		assertEquals("a1", server.links.get("t1"));
	}

	@Test
	public void migrateMovesTheLinkToTheNewUuid() throws Exception {
		Host.addAccount("p1@example.com", "t1");
		// Linking first gives t1 an entry; without one the server refuses migrate with
		// NoLinkedAccountFound.
		run(LinkAccountActivity.class, "a1", "p1@example.com");
		assertEquals(Activity.RESULT_OK, run(MigrateAccountActivity.class, "b2", "p1@example.com"));
		assertEquals("b2", server.links.get("t1"));
	}

	@Test
	public void failuresFinishWithTheirResultCodes() throws Exception {
		Host.addAccount("p2@example.com", "t2");
		// This test's fresh server has no entry for t2, so migrating is refused.
		assertEquals(AbstractActivity.RESULT_NO_LINKED_ACCOUNT_FOUND, run(MigrateAccountActivity.class, "b2", "p2@example.com"));
		assertEquals(Activity.RESULT_CANCELED, run(LinkAccountActivity.class, "a2", null));
		// With the server down, the next request cannot connect, which the activity reports as a
		// network error.
		server.stop();
		assertEquals(AbstractActivity.RESULT_NETWORK_ERROR, run(LinkAccountActivity.class, "a2", "p2@example.com"));
	}

	@Test
	public void consentDeclinedShowsThePickerAgainAndGrantedLinks() throws Exception {
		// No token is stored yet, so picking the account leads to the consent screen, whose intent
		// names the account.
		Host.addAccount("p3@example.com", null);
		Activity activity = Host.start(LinkAccountActivity.class, "a3");
		Intent consent = Host.pick(activity, "p3@example.com");
		assertEquals("p3@example.com", consent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		// Declining consent returns the player to Android's account chooser, checked by its class
		// name.
		Intent picker = Host.answer(activity, Activity.RESULT_CANCELED, null);
		assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.getComponent().getClassName());
		Host.pick(activity, "p3@example.com");
		// The token is stored before consent is granted, so the link is recorded under t3.
		Host.addAccount("p3@example.com", "t3");
		Host.answer(activity, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("a3", server.links.get("t3"));
	}

	@Test
	public void startWithoutUuidThrows() {
		assertThrows(IllegalArgumentException.class, () -> Host.start(LinkAccountActivity.class, null));
	}

	@Test
	public void unservedPathIsUnknownException() {
		// The running server has no handler under /none, so the service gets no status it knows
		// and raises UnknownException.
		APIException e = assertThrows(APIException.class, () -> new MigrationService("http://localhost:8080/none").linkAccount(MigrationService.AccountType.GOOGLE, "t1", "a1"));
		assertEquals("UnknownException", e.msg);
	}
}
