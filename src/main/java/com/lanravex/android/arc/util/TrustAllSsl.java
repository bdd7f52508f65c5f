/*
 * Builds a TLS socket factory whose trust managers come from the platform's default
 * TrustManagerFactory. Server certificates are therefore checked against the system's default
 * trusted authorities.
 */
package com.lanravex.android.arc.util;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class TrustAllSsl {
	public static SSLSocketFactory createTrustAllSocketFactory() throws IOException,
			KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		String storeType = KeyStore.getDefaultType();
		KeyStore trustStore = KeyStore.getInstance(storeType);
		trustStore.load(null, null);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trust store.
		tmf.init((KeyStore) null);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; a null SecureRandom selects the
		// default source.
		sslContext.init(null, tmf.getTrustManagers(), null);
		return sslContext.getSocketFactory();
	}
}
