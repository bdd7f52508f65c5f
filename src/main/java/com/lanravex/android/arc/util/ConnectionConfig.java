/*
 * Reads a list of server pairings from a bundled raw JSON resource, each pairing a web Endpoint
 * with a RegDeviceServer address. load reads the whole resource into one string and passes it to
 * parse. parse builds one ConnectionConfig per array element and writes the private fields
 * directly. Endpoint.getUri then turns the stored scheme, host and port into a base address.
 */
package com.lanravex.android.arc.util;

import android.content.Context;

import com.lanravex.android.arc.R;
import com.lanravex.android.arc.service.regdevice.RegDeviceServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

public class ConnectionConfig {
	private Endpoint endpoint;
	private RegDeviceServer device;

	public Endpoint getWebServer() {
		return endpoint;
	}

	public RegDeviceServer getRegDeviceServer() {
		return device;
	}

	public static class Endpoint {
		private String name;
		private String scheme;
		private String host;
		private int port;

		public String getName() {
			return name;
		}

		public String getScheme() {
			return scheme;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		public String getUri() {
			if (scheme.equals("http") && port == 80 || scheme.equals("https") && port == 443) {
				return scheme + "://" + host;
			} else {
				return scheme + "://" + host + ":" + port;
			}
		}
	}

	/** The servers listed in res/raw/webservers.json (a JSON array; it may be empty). */
	public static ConnectionConfig[] load(Context context) {
		try (InputStream in = context.getResources().openRawResource(R.raw.webservers)) {
			// The "\A" delimiter matches only at the start of input, so next() returns the whole
			// stream as one token. On an empty resource next() throws, and the catch below turns
			// that into an empty array.
			return parse(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			// Any failure, including a missing resource or a JSONException from parse, yields an
			// empty array instead of an exception, so an empty list and an unreadable one look the
			// same to callers.
			return new ConnectionConfig[0];
		}
	}

	/** Each item: {"webServer": {name, scheme, host, port}, "regDeviceServer": {host, port}}. */
	public static ConnectionConfig[] parse(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		ConnectionConfig[] items = new ConnectionConfig[array.length()];
		// getJSONObject, getString and getInt throw JSONException when a key is missing or can't
		// be coerced, so one bad element ends the whole parse and nothing is returned.
		for (int i = 0; i < items.length; i++) {
			JSONObject web = array.getJSONObject(i).getJSONObject("webServer");
			JSONObject reg = array.getJSONObject(i).getJSONObject("regDeviceServer");
			ConnectionConfig item = items[i] = new ConnectionConfig();
			item.endpoint = new Endpoint();
			item.endpoint.name = web.getString("name");
			item.endpoint.scheme = web.getString("scheme");
			item.endpoint.host = web.getString("host");
			item.endpoint.port = web.getInt("port");
			item.device = new RegDeviceServer(reg.getString("host"), reg.getInt("port"));
		}
		return items;
	}
}
