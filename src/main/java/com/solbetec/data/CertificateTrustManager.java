/*
 * Delegates X.509 certificate checks to the platform's default trust manager, picked in the
 * constructor from a TrustManagerFactory. If no X509TrustManager is found, both checks throw
 * CertificateException and no issuers are reported.
 */
package com.solbetec.data;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateTrustManager implements X509TrustManager {
    
    X509TrustManager defaultTrustManager;
       
    public CertificateTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        // A null KeyStore makes the factory use the system's default trust store.
        tmf.init((KeyStore) null);
        TrustManager[] trustManagers = tmf.getTrustManagers();
        for (int i = 0; i < trustManagers.length; i++) {
            if (trustManagers[i] instanceof X509TrustManager) {
                // Only the first X509TrustManager in the array is kept; the loop returns as soon
                // as it finds one.
                defaultTrustManager = (X509TrustManager)trustManagers[i];
                return;
            }
        }
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (defaultTrustManager == null) {
            throw new CertificateException("No X509TrustManager available");
        }
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (defaultTrustManager == null) {
            throw new CertificateException("No X509TrustManager available");
        }
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (defaultTrustManager == null) {
            // Returns an empty array rather than null when there is no delegate.
            return new X509Certificate[0];
        }
        return defaultTrustManager.getAcceptedIssuers();
    }
}
