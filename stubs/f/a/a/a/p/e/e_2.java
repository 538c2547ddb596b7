/*
 * Takes the last X509 trust manager that the default trust factory builds from the loaded key
 * store and hands server checks and accepted issuers to it; client checks always throw.
 */
package f.a.a.a.p.e;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import c.b.a.d.i0;

/**
 * Stand-in for the crash-reporting kit's pinning trust manager (not served here): trusts a server
 * whose certificate chain reaches a certificate of the given key store; offers no client trust.
 */
public class e_2 implements X509TrustManager {

    private final X509TrustManager keyStoreTrust;

    public e_2(f_2 keyStore, i0 provider) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore.keyStore);
            X509TrustManager found = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) found = (X509TrustManager) manager;
            }
            keyStoreTrust = found;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not use the key store", e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates not supported!");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        keyStoreTrust.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return keyStoreTrust.getAcceptedIssuers();
    }
}
