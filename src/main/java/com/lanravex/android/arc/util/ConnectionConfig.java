package com.lanravex.android.arc.util;

import com.lanravex.android.arc.service.regdevice.RegDeviceServer;

public class ConnectionConfig {
	private Endpoint endpoint;
	private RegDeviceServer device;

	public Endpoint getEndpoint() {
		return endpoint;
	}

	public RegDeviceServer getDevice() {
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

		public String toUrl() {
			if (scheme.equals("http") && port == 80 || scheme.equals("https") && port == 443) {
				return scheme + "://" + host;
			} else {
				return scheme + "://" + host + ":" + port;
			}
		}
	}
}
