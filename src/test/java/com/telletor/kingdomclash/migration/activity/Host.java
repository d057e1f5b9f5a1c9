package com.telletor.kingdomclash.migration.activity;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the game's part around the activities: the Google account on the device, and the answers of
 * the screens that the activities start.
 */
class Host {
	/**
	 * The stub getToken looks tokens up by scope, so a token stored under any other scope is never
	 * found.
	 */
	static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";

	/** Puts the account on the device, with its token when one is given. */
	static void addAccount(String email, String token) {
		Account account = new Account(email, "com.google");
		AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(manager).addAccount(account);
		// With no token the stub getToken throws, so the activity goes on to the consent screen.
		if (token != null)
			manager.setAuthToken(account, SCOPE, token);
	}

	/** Starts the activity with the "uuid" extra, none when uuid is null. */
	static Activity start(Class<? extends Activity> type, String uuid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		if (uuid != null)
			intent.putExtra("uuid", uuid);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Answers the account picker with the account, or cancels it when email is null. */
	static Intent pick(Activity activity, String email) throws InterruptedException {
		return answer(activity, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
	}

	/**
	 * Answers the screen that the activity started last, then waits until the activity finishes or
	 * starts another screen, whose intent it returns.
	 */
	static Intent answer(Activity activity, int resultCode, Intent data) throws InterruptedException {
		ShadowActivity shadow = shadowOf(activity);
		// getNext removes that intent from the queue, so the peek below sees only a screen started
		// after it.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
		// Waits at most 1000 rounds of 10 ms, about 10 s, running what was posted to the main
		// looper each round.
		for (int i = 0; i < 1000 && !activity.isFinishing() && shadow.peekNextStartedActivityForResult() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity.isFinishing() ? null : shadow.peekNextStartedActivityForResult().intent;
	}
}
