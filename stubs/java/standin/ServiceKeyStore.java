/*
 * Stand-in helper for the sharing service's TLS: the self-signed certificate of the service
 * stand-in (ServiceStandIn), made with the JDK's keytool when the stand-in starts.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes a throwaway self-signed RSA certificate with the JDK's keytool into a PKCS12 file in
 * java.io.tmpdir and loads it. After generate, serverContext presents that key and clientContext
 * trusts that one certificate alone, so the two contexts pair up for the loopback HTTPS server and
 * its clients.
 */
final class ServiceKeyStore {
    private static final String ALIAS = "server";
    private static final String PASSWORD = "standin";
    private static final String SUBJECT_ALT_NAMES = "SAN=dns:api.test.example,dns:www.test.example,"
            + "dns:topics.test.example,dns:update.test.example,dns:*.test.example,ip:127.0.0.1";

    private final KeyStore keyStore;

    private ServiceKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Generates a fresh RSA key pair and self-signed certificate into java.io.tmpdir and loads it.
     */
    static ServiceKeyStore generate() throws IOException, GeneralSecurityException {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        dir.mkdirs();
        File file = new File(dir, "service-standin.p12");
        file.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=api.test.example", "-ext", SUBJECT_ALT_NAMES,
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD,
                "-noprompt").redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return new ServiceKeyStore(keyStore);
    }

    /** The server side: presents the certificate. */
    SSLContext serverContext() throws GeneralSecurityException {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** The client side: trusts this certificate and no other. */
    SSLContext clientContext() throws GeneralSecurityException, IOException {
        Certificate certificate = keyStore.getCertificate(ALIAS);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry(ALIAS, certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        return context;
    }
}
