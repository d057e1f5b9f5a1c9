/*
 * Stand-in for Google Play services' GoogleAuthUtil, whose sign-in service can't be had here:
 * the token comes from the device's AccountManager.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

public class GoogleAuthUtil {
	/**
	 * Returns the token that AccountManager holds for the Google account and scope; with none,
	 * access is not granted yet and the exception carries the consent screen's intent.
	 */
	public static String getToken(Context context, String accountName, String scope) throws UserRecoverableAuthException {
		// Reads AccountManager's cache; Play services fetches from Google.
		String token = AccountManager.get(context).peekAuthToken(new Account(accountName, "com.google"), scope);
		if (token == null)
			throw new UserRecoverableAuthException("NeedPermission", new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
		return token;
	}
}
