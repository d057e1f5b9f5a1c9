/*
 * Lets the user pick a Google account, fetches an OAuth token for it in the background, passes the
 * token and the required "uuid" intent extra to the subclass's doRequest, and finishes with a
 * result code for the caller. onCreate starts the account picker, and onActivityResult takes the
 * chosen email and runs LinkAccountTask. If the token needs user consent, the task opens the
 * consent screen: its OK reruns the task, and its cancel reopens the picker. The email and the
 * awaitingResult flag are kept in saved state, so a recreated instance resumes instead of starting
 * a second picker. Failures become the RESULT_* codes below.
 */
package com.telletor.kingdomclash.migration.activity;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.gson.JsonSyntaxException;
import com.telletor.kingdomclash.R;
import com.telletor.kingdomclash.migration.service.APIException;
import com.telletor.kingdomclash.migration.service.MigrationService;

import java.io.IOException;

import org.apache.http.ParseException;

abstract class AbstractActivity extends Activity {
	/**
	 * Tell onActivityResult whether a reply came from the account picker or from the consent
	 * screen.
	 */
	private static final int REQUEST_CODE_SELECT_ACCOUNT = 1;
	private static final int REQUEST_CODE_AUTHORIZE = 2;

	// UI references.
	private View mLoginStatusView;
	/**
	 * Account name from the picker, kept so that a consent OK reruns the task for the same
	 * account.
	 */
	private String email;
	private String uuid;
	// True while the picker or consent screen that this activity started has not answered yet.
	private boolean awaitingResult;

	/**
	 * Codes from 10000 up cannot clash with RESULT_OK (-1) or RESULT_CANCELED (0), which are also
	 * returned.
	 */
	public static final int RESULT_UNKNOWN_ERROR = 10000;
	public static final int RESULT_AUTHENTICATION_FAILED = 10001;
	public static final int RESULT_ADDRESS_IS_NOT_VERIFIED = 10002;
	public static final int RESULT_NO_LINKED_ACCOUNT_FOUND = 10003;
	public static final int RESULT_NETWORK_ERROR = 10004;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_abstract_migration);

		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusView.setVisibility(View.GONE);

		// Required: without it onCreate throws before any picker is shown.
		uuid = getIntent().getStringExtra("uuid");

		if (uuid == null)
			throw new IllegalArgumentException("The uuid must not be null. Call intent.putExtra(\"uuid\", uuid) before execution.");

		// Recreated (e.g. rotated) while its picker or consent screen shows: that screen answers this
		// instance, so no second one is started.
		if (savedInstanceState != null) {
			email = savedInstanceState.getString("email");
			awaitingResult = savedInstanceState.getBoolean("awaitingResult");
		}
		// On a fresh start the saved state is null and the flag is false, so the picker opens.
		if (!awaitingResult)
			startPicker();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("email", email);
		outState.putBoolean("awaitingResult", awaitingResult);
	}

	private void startPicker() {
		Log.i("RING", "Starting account picker.");
		Intent pickerIntent = AccountPicker.newChooseAccountIntent(
				null, // account
				null, // allowableAccounts
				new String[] { "com.google" }, // allowableAccountTypes
				true, // alwaysPromptForAccount
				null, // descriptionOverrideText
				null, // authTokenType
				null, // requiredFeatures
				null); // option
		// Set before the launch so that a state save while the picker is showing records that a
		// reply is pending.
		awaitingResult = true;
		startActivityForResult(pickerIntent, REQUEST_CODE_SELECT_ACCOUNT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("RING", "Got activity result.");
		// Any reply, whatever its code, ends the wait.
		awaitingResult = false;
		switch (requestCode) {
			case REQUEST_CODE_SELECT_ACCOUNT:
				if (resultCode == RESULT_OK) {
					// For the "com.google" type, the account name is the address the token is
					// requested for.
					email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					LinkAccountTask task = new LinkAccountTask(email);
					task.execute();
				} else if (resultCode == RESULT_CANCELED) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					setResult(RESULT_UNKNOWN_ERROR);
					finish();
				}
				break;
			case REQUEST_CODE_AUTHORIZE:
				if (resultCode == RESULT_OK) {
					LinkAccountTask task = new LinkAccountTask(email);
					task.execute();
				} else if (resultCode == RESULT_CANCELED) {
					// Declining consent returns the user to the picker to choose another account.
					startPicker();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Called on the task's background thread. Returning true finishes with RESULT_OK, and false
	 * with no exception gives RESULT_UNKNOWN_ERROR. A thrown APIException or IOException is mapped
	 * in onPostExecute.
	 */
	public abstract boolean doRequest(String uuid, String accountToken, MigrationService.AccountType accountType) throws IOException, JsonSyntaxException, ParseException, APIException;

	/**
	 * Represents an asynchronous link account task used to authenticate
	 * the user.
	 */
	public class LinkAccountTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Shadows the outer email, so the task uses the account it was created for.
		 */
		private String email;
		/**
		 * Failure other than a consent request, read by onPostExecute to choose the result code.
		 */
		private Exception e = null;
		/**
		 * Set with authIntent when the token needs user consent first; success is then false.
		 */
		private boolean needAuth = false;
		private Intent authIntent;

		public LinkAccountTask(String email) {
			this.email = email;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Log.i("RING", "RING: Getting tokens for " + email);
				// Asks only for the email scope. A missing grant surfaces as
				// UserRecoverableAuthException carrying the consent intent.
				String token = GoogleAuthUtil.getToken(AbstractActivity.this, email, "oauth2:https://www.googleapis.com/auth/userinfo.email");
				Log.d("RING", "Got token.");
				return doRequest(uuid, token, MigrationService.AccountType.GOOGLE);
			} catch (UserRecoverableAuthException e) {
				Log.i("RING", "Need Authorization");
				authIntent = e.getIntent();
				needAuth = true;
				return false;
			} catch (Exception e) {
				Log.e("RING", "Exception", e);
				this.e = e;
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (success == null)
				return;
			showProgress(false);

			// Checked before success, because a consent request also returns false.
			if (needAuth) {
				awaitingResult = true;
				startActivityForResult(authIntent, REQUEST_CODE_AUTHORIZE);
			} else if (success) {
				setResult(RESULT_OK);
				finish();
			} else {
				// Example: a 403 whose body has status "AddressIsNotVerified" arrives here as an
				// APIException with that msg and gives RESULT_ADDRESS_IS_NOT_VERIFIED.
				if (e != null && e instanceof APIException) {
					String status = ((APIException)e).msg;

					if (status == null) {
						setResult(RESULT_UNKNOWN_ERROR);
					} else if ("AuthenticationFailed".equals(status)) {
						setResult(RESULT_AUTHENTICATION_FAILED);
					} else if ("AddressIsNotVerified".equals(status)) {
						setResult(RESULT_ADDRESS_IS_NOT_VERIFIED);
					} else if ("NoLinkedAccountFound".equals(status)) {
						setResult(RESULT_NO_LINKED_ACCOUNT_FOUND);
					} else {
						setResult(RESULT_UNKNOWN_ERROR);
					}
				} else if (e != null && e instanceof IOException) {
					setResult(RESULT_NETWORK_ERROR);
				} else {
					setResult(RESULT_UNKNOWN_ERROR);
				}
				finish();
			}
		}

		@Override
		protected void onCancelled() {
			showProgress(false);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Shows or hides the status view at once, with no animation.
	 */
	private void showProgress8(final boolean show) {
		mLoginStatusView.setVisibility(show ? View.VISIBLE
				: View.GONE);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress13(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		int shortAnimTime = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		// Made visible first so a fade-in can be seen. When hiding, the listener sets GONE only
		// after alpha reaches 0.
		mLoginStatusView.setVisibility(View.VISIBLE);
		mLoginStatusView.animate()
				.setDuration(shortAnimTime)
				.alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mLoginStatusView.setVisibility(show ? View.VISIBLE
								: View.GONE);
					}
				});
	}

	/**
	 * Chooses the animated path on API 13 and up, and the plain one on older devices.
	 */
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			showProgress13(show);
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			showProgress8(show);
		}
	}
}
