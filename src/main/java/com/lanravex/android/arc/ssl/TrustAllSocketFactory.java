/*
 * Builds an Apache HTTP SSL socket factory for TLS over the given trust store, whose trust
 * strategy returns true for every chain and whose host name check allows all names.
 */
package com.lanravex.android.arc.ssl;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

/** An SSL socket factory over the given trust store that also accepts self-signed certificates. */
public class TrustAllSocketFactory extends SSLSocketFactory {

    public TrustAllSocketFactory(KeyStore truststore) throws GeneralSecurityException {
        super(TLS, null, null, truststore, null, (chain, authType) -> true, ALLOW_ALL_HOSTNAME_VERIFIER);
    }
}
