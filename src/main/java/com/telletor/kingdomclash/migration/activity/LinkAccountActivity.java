package com.telletor.kingdomclash.migration.activity;

import com.google.gson.JsonSyntaxException;
import com.telletor.kingdomclash.R;
import com.telletor.kingdomclash.migration.service.APIException;
import com.telletor.kingdomclash.migration.service.MigrationService;

import java.io.IOException;

import org.apache.http.ParseException;

/**
 * Started by the game with the "uuid" extra: links the player's game account to the picked Google account.
 */
public class LinkAccountActivity extends AbstractActivity {
	@Override
	public boolean doRequest(String uuid, String accountToken, MigrationService.AccountType accountType) throws IOException, JsonSyntaxException, ParseException, APIException {
		// The service takes type, token, then uuid, unlike this method. A new service is built on
		// each call from R.string.server_url.
		return new MigrationService(getString(R.string.server_url)).linkAccount(accountType, accountToken, uuid);
	}
}
