/*
 * Builds an SSLSocketFactory whose TLS context is initialised from the two X.509 certificates read
 * from the app's raw resources. Each certificate goes into a fresh in-memory KeyStore under its
 * subject name, and that store feeds both the key manager and trust manager factories. The factory
 * is cached in a static field. If building fails, the stack trace is printed, null is returned and
 * the next call tries again.
 */
package com.c2.comm.http;

import com.c2.comm.Comm;
import com.c2.comm.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class CustomTrustManager {
    /**
     * Null until a build succeeds. Every call before that rebuilds from scratch.
     */
    private static SSLSocketFactory sSSLSocketFactory;
    
    static SSLSocketFactory getTrustAllHostSocketFactory() {
        if (sSSLSocketFactory == null) {
            try {
                
                // Load CAs from an InputStream
                InputStream caInput = Comm.context().getResources().openRawResource(R.raw.prime_key);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca = cf.generateCertificate(caInput);
                // The subject distinguished name becomes the keystore alias. Two certificates with
                // the same subject would share one entry, and the second would replace the first.
                String primeCertificateName = ((X509Certificate) ca).getSubjectX500Principal().getName();
                caInput.close();
                caInput = Comm.context().getResources().openRawResource(R.raw.director_key);
                cf = CertificateFactory.getInstance("X.509");
                Certificate ca2 = cf.generateCertificate(caInput);
                String secondCertificateName = ((X509Certificate) ca2).getSubjectX500Principal().getName();
                caInput.close();
                
                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // load(null) initialises an empty keystore, which must happen before entries can
                // be set.
                keyStore.load(null);
                keyStore.setCertificateEntry(primeCertificateName, ca);
                keyStore.setCertificateEntry(secondCertificateName, ca2);
                // Create a KeyManager that uses our trusted CAs
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The store holds only certificate entries with no private keys, so the resulting
                // key managers have no client key to present.
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                // Trust anchors come only from this keystore, not the platform's default CAs, so a
                // server's chain must lead to one of the two loaded certificates.
                trustManagerFactory.init(keyStore);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                
                SSLContext sc = SSLContext.getInstance("TLS");
                // A null SecureRandom makes SSLContext use its default source.
                sc.init(keyManagers, trustManagers, null);
                
                sSSLSocketFactory = sc.getSocketFactory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return sSSLSocketFactory;
    }
}
