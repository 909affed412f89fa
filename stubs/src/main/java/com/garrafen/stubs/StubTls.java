package com.garrafen.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in helper: a self-signed certificate for localhost and services.garrafen.com, made with the JDK's keytool
 * when a stand-in starts, and the TLS context that serves it.
 */
final class StubTls {
    static final String PASSWORD = "changeit";

    private StubTls() {
    }

    /**
     * Makes a new PKCS12 key store holding a self-signed certificate.
     *
     * @param keyStore Where to write it; it also serves as a trust store for the certificate.
     * @return The TLS context serving the certificate.
     */
    static SSLContext create(File keyStore) throws IOException, GeneralSecurityException {
        if (keyStore.exists() && !keyStore.delete()) {
            throw new IOException("Unable to replace " + keyStore);
        }

        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:services.garrafen.com,ip:127.0.0.1",
                "-keystore", keyStore.getAbsolutePath(), "-storetype", "PKCS12", "-storepass", PASSWORD)
                .redirectErrorStream(true).start();

        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(process.getInputStream().readAllBytes()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
