/*
 * Builds TLS socket factories and contexts for the client. The no-argument initSSL returns the
 * platform default factory, while the keystore variants load a JKS file and use it both for the
 * client's key material and as the trust store. makeClientSSLContext trusts the platform default
 * store, either through a SunPKIX trust manager factory or, in debug mode, through
 * CertificateChecker, which logs the peer chain before delegating to the platform's X509 trust
 * manager. Each caught security or I/O failure is wrapped in StreamBaseException.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL stuff that doesn't depend on java.nio
 *
 */
public class SSLUtils {
    public static final String TRUST_ALGORITHM = "sunx509";

    /**
     * When true, makeSSLContext logs every alias in the loaded keystore with its certificate and
     * chain.
     */
    private static boolean printCerts = false;

    /**
     * Trust manager that lets us print the peer certificate and checks it
     * against the platform's default trust store.
     */
    public static class CertificateChecker implements X509TrustManager {
        /**
         * Built on first use and then reused for every check.
         */
        private X509TrustManager platformTrustManager;

        /**
         * Synchronized so concurrent checks build the delegate once; the first X509 manager from a
         * factory initialised with a null keystore, meaning the platform default store, is taken.
         */
        private synchronized X509TrustManager platformTrustManager() throws CertificateException {
            if (platformTrustManager == null) {
                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            platformTrustManager = (X509TrustManager) tm;
                            break;
                        }
                    }
                } catch (GeneralSecurityException e) {
                    // Wrapped so a setup failure surfaces as a rejected certificate to the TLS
                    // stack.
                    throw new CertificateException(e);
                }
                if (platformTrustManager == null) {
                    // Reached when the factory offers no X509 manager at all.
                    throw new CertificateException("No default X509 trust manager available");
                }
            }
            return platformTrustManager;
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType)
        throws CertificateException {
            // A null chain is logged as zero certificates.
            Msg.notice("Got {0} certs for auth type {1}",
                    certs == null ? 0 : certs.length, authType);
            platformTrustManager().checkClientTrusted(certs, authType);
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType)
        throws CertificateException {
            Msg.notice("Got {0} certs for auth type {1}",
                    certs == null ? 0 : certs.length, authType);

            // Each certificate's date range is checked first, so an expired or not-yet-valid one
            // fails before the platform check runs.
            if (certs != null) {
                for (X509Certificate c: certs) {
                    c.checkValidity();
                    Msg.notice("cert issuer: " + c.getIssuerX500Principal());
                }
            }
            platformTrustManager().checkServerTrusted(certs, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // If the platform manager cannot be built, no issuers are advertised.
                return new X509Certificate[0];
            }
        }
    }

    public static SSLSocketFactory initSSL()
    throws StreamBaseException {
        SSLSocketFactory fact = (SSLSocketFactory)SSLSocketFactory.getDefault();
        // The cipher suite list is logged for diagnosis only.
        Msg.debug("default cipher suites: " + Arrays.asList(fact.getDefaultCipherSuites()));
        return fact;
    }
    
    public static SSLSocketFactory initSSL(String keystore, String keystorePass, String keyPass)
    throws StreamBaseException {
        SSLContext context = makeSSLContext(keystore, keystorePass, keyPass);

        SSLSocketFactory fact = context.getSocketFactory();
        Msg.debug("default cipher suites: " + Arrays.asList(fact.getDefaultCipherSuites()));
        return fact;
    }
    
    public static SSLContext makeClientSSLContext()
    throws StreamBaseException {
        return makeClientSSLContext(false);
    }

    /**
     * The debug flag chooses CertificateChecker, which logs the peer chain; otherwise the platform
     * trust store is used directly.
     */
    public static SSLContext makeClientSSLContext(boolean debug)
    throws StreamBaseException {
        // No keystore or keypass given means that we just want to support SSL
        try {
            // No key managers are given, so the client presents no certificate of its own.
            SSLContext context = SSLContext.getInstance("TLS");
            if (debug) {
                context.init(null, new TrustManager[] {new CertificateChecker()}, null);
            }
            else {
                TrustManagerFactory tmFactory = TrustManagerFactory.getInstance("SunPKIX");

                // A null keystore builds the trust managers from the platform default trust store.
                tmFactory.init((KeyStore) null);
                context.init(null, tmFactory.getTrustManagers(), null);
            }

            return context;
        } catch (KeyManagementException e) {
            throw new StreamBaseException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new StreamBaseException(e);
        } catch (KeyStoreException e) {
            throw new StreamBaseException(e);
        } catch (GeneralSecurityException e) {
            throw new StreamBaseException(e);
        }
    }

    public static SSLContext makeSSLContext(String keystore, String keystorePass, String keyPass)
    throws StreamBaseException {
        // Passwords are masked in the log; only the keystore path is shown.
        Msg.notice("keystore: {0}, keystorepass: {1}, keypass: {2}",
                keystore, "***", "***");
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            KeyStore ks = KeyStore.getInstance("JKS");
            KeyManagerFactory kmf =
                KeyManagerFactory.getInstance("SunX509");
            
            // The file is closed even when loading fails.
            try (FileInputStream in = new FileInputStream(keystore)) {
                ks.load(in, keystorePass.toCharArray());
            }
            if (printCerts) {
                for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
                    String alias = aliases.nextElement();
                    Msg.debug("keystore has alias: {0}", alias);
                    Certificate cert = ks.getCertificate(alias);
                    Certificate[] chain = ks.getCertificateChain(alias);
                    Msg.debug("cert: {0}, chain {1}", cert, chain);
                }
            }
            // keyPass unlocks the private key entries, which may differ from the store password.
            kmf.init(ks, keyPass.toCharArray());

            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance("SunPKIX");

            // The same keystore serves as the trust store, so the server's certificate must chain
            // to an entry in it.
            tmFactory.init(ks);

            // A null random source lets the context use its default.
            context.init(kmf.getKeyManagers(), tmFactory.getTrustManagers(), null);

            return context;
        } catch (KeyManagementException e) {
            throw new StreamBaseException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new StreamBaseException(e);
        } catch (KeyStoreException e) {
            throw new StreamBaseException(e);
        } catch (GeneralSecurityException e) {
            throw new StreamBaseException(e);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

}
