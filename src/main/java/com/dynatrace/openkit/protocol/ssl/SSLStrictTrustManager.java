/*
 * Looks up the platform's X509 trust manager once, in the constructor, and forwards every check to
 * it. A certificate therefore fails here exactly when the default check throws
 * CertificateException.
 */
package com.dynatrace.openkit.protocol.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts exactly the certificates that the JVM's default trust store trusts.
 */
public class SSLStrictTrustManager implements X509TrustManager {

    private final X509TrustManager defaultTrustManager;

    public SSLStrictTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JVM's default trust store.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            // The factory can return several managers; the loop keeps the last X509 one it finds.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    found = (X509TrustManager) trustManager;
                }
            }
            defaultTrustManager = found;
        } catch (Exception e) {
            // Any lookup failure becomes an unchecked exception, so
            // DynatraceOpenKitBuilder.build() throws when no trust manager was set and the default
            // store cannot be loaded.
            throw new IllegalStateException("The default trust store could not be loaded", e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // An untrusted server chain throws here, which fails the HTTPS request, and
        // BeaconSender.send then returns -1.
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
