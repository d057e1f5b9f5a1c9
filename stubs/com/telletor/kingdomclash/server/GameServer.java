/*
 * Stand-in for the game's server, which can't be had here: answers POST /link_account and
 * POST /migrate_account on localhost and keeps in memory which uuid each access token is linked to.
 */
package com.telletor.kingdomclash.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GameServer {
	/** Access token -> uuid. */
	public final Map<String, String> links = Collections.synchronizedMap(new HashMap<String, String>());
	private final HttpServer server;

	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/link_account", e -> answer(e, false));
		server.createContext("/migrate_account", e -> answer(e, true));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static class AuthParam {
		String uuid;
		String accessToken;
	}

	private void answer(HttpExchange exchange, boolean migrate) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		AuthParam p = new Gson().fromJson(body, AuthParam.class);
		int code = 403;
		String status;
		if (!"POST".equals(exchange.getRequestMethod())) {
			code = 405;
			status = "MethodNotAllowed";
		} else if (p == null || p.accessToken == null || p.accessToken.isEmpty()) {
			status = "AuthenticationFailed";
		} else if (migrate && !links.containsKey(p.accessToken)) {
			status = "NoLinkedAccountFound";
		} else {
			links.put(p.accessToken, p.uuid);
			code = 200;
			status = "OK";
		}
		byte[] reply = ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " -> " + code + " " + new String(reply, StandardCharsets.UTF_8));
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	/** Serves on port 8080, or on the port given. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new GameServer(port);
		System.out.println("Game server stand-in on http://localhost:" + port);
	}
}
