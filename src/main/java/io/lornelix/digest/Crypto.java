/*
 * Encrypts and decrypts configuration values as Base64 text with one RSA key pair per
 * installation. Both methods get the pair from getKeys, which loads it from the key file or, when
 * there is no file, generates a 2048-bit pair and writes it there. The pair is then cached for the
 * process, so the first call of either method may create the file. Null input returns null without
 * touching the keys.
 */
package io.lornelix.digest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

/**
 * RSA encryption of the passwords written in the configuration. The key pair of the installation
 * is made on first use and kept in the file that system property lornelix.crypto.keyfile names
 * (default ~/.lornelix/crypto.keys): the public and the private key, Base64, one a line.
 */
public final class Crypto {

    public static final String KEY_FILE_PROPERTY = "lornelix.crypto.keyfile";
    /**
     * PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit key encrypts at most 245 bytes of UTF-8
     * per call; doFinal throws on anything longer.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Set once by the first successful load or generation, and guarded by the class lock of
     * getKeys.
     */
    private static KeyPair keys;

    private Crypto() {}

    public static String encryptRSA(String value) throws GeneralSecurityException, IOException {
        if (value == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKeys().getPublic());
        // With a 2048-bit key the ciphertext is 256 bytes, or 344 Base64 characters, and it
        // differs on each call because the padding is random.
        return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptRSA(String value) throws GeneralSecurityException, IOException {
        if (value == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKeys().getPrivate());
        // Trimming lets a value copied with surrounding spaces or a line break still decode; a
        // wrong key or altered text makes doFinal throw.
        return new String(cipher.doFinal(Base64.getDecoder().decode(value.trim())), StandardCharsets.UTF_8);
    }

    static Path getKeyFile() {
        String path = System.getProperty(KEY_FILE_PROPERTY);
        // Read only until the keys are cached, so the property has to be set before the first
        // encrypt or decrypt.
        return path != null ? Paths.get(path) : Paths.get(System.getProperty("user.home"), ".lornelix", "crypto.keys");
    }

    private static synchronized KeyPair getKeys() throws GeneralSecurityException, IOException {
        if (keys == null) {
            Path file = getKeyFile();
            KeyFactory factory = KeyFactory.getInstance("RSA");
            if (Files.exists(file)) {
                // The first line is the X.509 public key and the second the PKCS#8 private key; a
                // file with fewer than two lines throws IndexOutOfBoundsException.
                List<String> lines = Files.readAllLines(file, StandardCharsets.US_ASCII);
                keys = new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(lines.get(0).trim()))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines.get(1).trim()))));
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                // A bare file name has no parent, so no directory is created.
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                // If writing fails, the exception leaves keys unset, so the next call generates a
                // new pair.
                Files.write(file, Arrays.asList(
                        Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
                        Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded())), StandardCharsets.US_ASCII);
                keys = pair;
            }
        }
        return keys;
    }
}
