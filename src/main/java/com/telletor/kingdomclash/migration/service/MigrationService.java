/*
 * Posts account-link and account-migrate requests as JSON to paths under a base url and turns the
 * reply into true or an APIException. Both calls build an AuthParam and send it through request,
 * which uses a new HTTP client per call. A 200 gives true, a 403 throws the "status" field of the
 * JSON body, and any other status throws "UnknownException".
 */
package com.telletor.kingdomclash.migration.service;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MigrationService {
	private final String url;

	public MigrationService(String url) {
		this.url = url;
	}

	public static enum AccountType {
		GOOGLE("google");

		/**
		 * Sent as the accountType string, e.g. "google".
		 */
		public final String slug;
		AccountType(String s) {
			this.slug = s;
		}
	}

	/**
	 * Gson writes the fields by name, e.g. {"uuid":"u1","accountType":"google","accessToken":"t"}.
	 */
	private static class AuthParam {
		public AuthParam() {}
		public AuthParam(String uuid, AccountType accountType, String accessToken) {
			this.uuid = uuid;
			this.accountType = accountType.slug;
			this.accessToken = accessToken;
		}
		private String uuid;
		private String accountType;
		private String accessToken;
	}

	/**
	 * Each call makes its own client and POSTs the Gson JSON of p with content type
	 * application/json.
	 */
	private static HttpResponse request(String url, AuthParam p) throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost req = new HttpPost(url);
		StringEntity params =new StringEntity(new Gson().toJson(p));
		params.setContentType("application/json");
		req.setEntity(params);
		try {
			HttpResponse res = httpClient.execute(req);
			// The body is read in here, so that the client and its connection can be shut down.
			if (res.getEntity() != null)
				res.setEntity(new BufferedHttpEntity(res.getEntity()));
			return res;
		} finally {
			// In finally, so the connections close even when execute throws.
			httpClient.getConnectionManager().shutdown();
		}
	}

	public boolean linkAccount(AccountType accountType, String accountToken, String uuid) throws IOException, JsonSyntaxException, ParseException, APIException {
		Log.i("RING", "Linking account.");
		AuthParam p = new AuthParam(uuid, accountType, accountToken);

		// The path is appended to the base, so a base ending in "/api" posts to
		// "/api/link_account".
		HttpResponse res = request(url + "/link_account" ,p);
		if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			Log.i("RING", "Complete");
			return true;
		}

		Log.e("RING", "Failed");
		// On 403 the body is parsed as ErrorResponse; malformed JSON throws JsonSyntaxException
		// instead.
		if (res.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN)
			throw new APIException(new Gson().fromJson(EntityUtils.toString(res.getEntity()), ErrorResponse.class).status);

		// Unknown error
		throw new APIException("UnknownException");
	}

	public boolean migrateAccount(AccountType accountType, String accountToken, String newUuid) throws IOException, JsonSyntaxException, ParseException, APIException {
		Log.i("RING", "Migrating account");
		// The new uuid travels in the same uuid field that linkAccount uses.
		AuthParam p = new AuthParam(newUuid, accountType, accountToken);

		HttpResponse res = request(url + "/migrate_account", p);
		if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			Log.i("RING", "Complete");
			return true;
		}

		Log.e("RING", "Failed");
		if (res.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN)
			throw new APIException(new Gson().fromJson(EntityUtils.toString(res.getEntity()), ErrorResponse.class).status);

		// Unknown error
		throw new APIException("UnknownException");
	}

	/**
	 * Shape of a 403 body; only its status field is read.
	 */
	public static class ErrorResponse {
		public String status;
	}
}
