/*
 * Runs one link or migrate job as the game would and prints the activity's final result code. The
 * account goes on the device without a token, so picking it can lead to a consent screen. The run
 * then grants access by storing a token and answering that screen with RESULT_OK.
 */
package com.telletor.kingdomclash.migration.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs one job as the game would, against the server at R.string.server_url:
 * mvn test -Dtest=MigrationExample -Daction=link|migrate -Duuid=... -Demail=... [-Dtoken=...]
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationExample {
	@Test
	public void run() throws Exception {
		String email = System.getProperty("email");
		Host.addAccount(email, null);
		// Any action other than "migrate", including none, starts LinkAccountActivity.
		Activity activity = Host.start("migrate".equals(System.getProperty("action")) ? MigrateAccountActivity.class : LinkAccountActivity.class, System.getProperty("uuid"));
		if (Host.pick(activity, email) != null) {
			System.out.println("Consent screen: granting access.");
			Host.addAccount(email, System.getProperty("token", "token-" + email));
			Host.answer(activity, Activity.RESULT_OK, null);
		}
		System.out.println("Result code: " + shadowOf(activity).getResultCode());
	}
}
