package com.garrafen.msign.desktop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The settings of mSign Desktop, kept across runs in a properties file under the user's home folder, together with
 * the desktop's RSA key pair.
 */
public final class Configuration {
    private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());

    /**
     * The same file for every run, under the user's home folder.
     */
    private static final File FILE = new File(System.getProperty("user.home"), ".garrafen/msign-desktop.properties");

    private static final Properties PROPERTIES = new Properties();

    /**
     * Dates carry milliseconds and a numeric zone offset such as +0100.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    static {
        // Loaded before the key check, so stored keys are kept. A read error is only logged, and
        // the program continues with whatever was loaded.
        if (FILE.exists()) {
            try (InputStream in = new FileInputStream(FILE)) {
                PROPERTIES.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Problem reading the configuration.", e);
            }
        }

        // A new pair is made if either half is missing, so both halves always come from one pair.
        if (get("msign.key.public") == null || get("msign.key.private") == null) {
            createKeyPair();
        }
    }

    private Configuration() {
    }

    /**
     * Gets a setting.
     *
     * @param key The setting's name.
     * @return The value, or null if it isn't set.
     */
    public static synchronized String get(String key) {
        // Reads share the class lock with set, so none sees a half-made change.
        return PROPERTIES.getProperty(key);
    }

    /**
     * Gets a setting, or a default when it isn't set.
     *
     * @param key          The setting's name.
     * @param defaultValue The value to use when it isn't set.
     * @return The value.
     */
    public static synchronized String get(String key, String defaultValue) {
        return PROPERTIES.getProperty(key, defaultValue);
    }

    /**
     * Sets a setting and writes the settings out; a null value removes it.
     *
     * @param key   The setting's name.
     * @param value The new value.
     */
    public static synchronized void set(String key, String value) {
        if (value == null) {
            PROPERTIES.remove(key);
        } else {
            PROPERTIES.setProperty(key, value);
        }

        // The folder is created on first write. If that fails it is logged, and the write below
        // then fails and logs too.
        if (!FILE.getParentFile().isDirectory() && !FILE.getParentFile().mkdirs()) {
            LOGGER.log(Level.SEVERE, "Unable to create the configuration folder {0}.", FILE.getParent());
        }

        // Every set rewrites the whole file.
        try (OutputStream out = new FileOutputStream(FILE)) {
            PROPERTIES.store(out, "Garrafen mSign Desktop");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Problem writing the configuration.", e);
        }
    }

    /**
     * @param key The setting's name.
     * @return True if the setting is "true".
     */
    public static boolean isTrue(String key) {
        // Only "true", in any case, gives true. A setting that isn't set gives false.
        return Boolean.parseBoolean(get(key));
    }

    /**
     * @return The Gson used for the server's JSON and the peer list.
     */
    public static Gson getGson() {
        return GSON;
    }

    /**
     * Gets the name a dto writes into its _class field.
     *
     * @param fullClassName The class's full name.
     * @return Its simple name.
     */
    public static String getClassName(String fullClassName) {
        // "a.b.Name" gives "Name". A name with no dot comes back whole, since lastIndexOf returns
        // -1.
        return fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
    }

    /**
     * @return The desktop's private key, which decrypts the keys its peers send.
     * @throws GeneralSecurityException If the stored key can't be read.
     */
    public static PrivateKey getPrivateKey() throws GeneralSecurityException {
        return (PrivateKey) pemDecode(get("msign.key.private"));
    }

    /**
     * Turns a PEM encoded RSA key (PUBLIC KEY or PRIVATE KEY) into a key.
     *
     * @param pem The PEM text.
     * @return The key.
     * @throws GeneralSecurityException If the text isn't such a key.
     */
    public static Key pemDecode(String pem) throws GeneralSecurityException {
        // The kind of key comes from the header text. "PRIVATE KEY" means PKCS#8, and anything
        // else is read as an X.509 public key.
        boolean privateKey = pem.contains("PRIVATE KEY");
        // Strips the BEGIN and END lines and all whitespace, leaving the bare Base64 that
        // pemEncode wrapped.
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der;

        try {
            der = Base64.getDecoder().decode(body);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Key is not PEM encoded.", e);
        }

        KeyFactory factory = KeyFactory.getInstance("RSA");
        // A body that isn't a key of the chosen kind throws InvalidKeySpecException.
        return privateKey ? factory.generatePrivate(new PKCS8EncodedKeySpec(der)) : factory.generatePublic(new X509EncodedKeySpec(der));
    }

    private static String pemEncode(String type, byte[] der) {
        // Lines of 64 characters joined by \n, the usual PEM width.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----";
    }

    private static void createKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit RSA.
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            set("msign.key.private", pemEncode("PRIVATE KEY", pair.getPrivate().getEncoded()));
            set("msign.key.public", pemEncode("PUBLIC KEY", pair.getPublic().getEncoded()));
        } catch (GeneralSecurityException e) {
            LOGGER.log(Level.SEVERE, "Unable to create the desktop's key pair.", e);
        }
    }
}
