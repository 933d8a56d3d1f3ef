/*
 * Loads database connection settings and decrypts the stored password. Each reads a file whose
 * path comes from a JVM system property, so that property must be set before either method is
 * called. Both methods are static and read their file again on every call.
 */
package com.cyderia.notifier.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.yaml.snakeyaml.Yaml;

public class DBUtil {

    public static final String DB_CONFIG_FILE_PATH = "db.config.file.path";

    public static final String DB_KEY_FILE_PATH = "db.key.file.path";

    private DBUtil() {
    }

    /**
     * Reads pg_host, pg_port, pg_user and pg_password from the YAML file named by -Ddb.config.file.path.
     */
    public static Map<String, Object> getDBDetails() throws FileNotFoundException {
        // An unset property gives a null path, and FileInputStream then throws
        // NullPointerException.
        try (InputStream input = new FileInputStream(System.getProperty(DB_CONFIG_FILE_PATH))) {
            // Returns the top-level YAML mapping; an empty file yields null.
            return new Yaml().load(input);
        } catch (FileNotFoundException e) {
            // A missing file is rethrown unchanged so callers can tell it apart from other read
            // errors, which become IllegalStateException.
            throw e;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read DB config file", e);
        }
    }

    /**
     * Decrypts the Base64 of AES/ECB/PKCS5Padding under the hex key in the file named by -Ddb.key.file.path.
     */
    public static String decryptPassword(String encryptedPassword) {
        try {
            // The key file holds hex text, and trimming removes a trailing newline. 32, 48 or 64
            // hex characters give an AES-128, 192 or 256 key; any other length fails in init.
            String hexKey = new String(Files.readAllBytes(Paths.get(System.getProperty(DB_KEY_FILE_PATH)))).trim();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(hexKey), "AES"));
            // The MIME decoder ignores line breaks inside the Base64 text.
            byte[] password = cipher.doFinal(Base64.getMimeDecoder().decode(encryptedPassword));
            return new String(password, StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt DB password", e);
        }
    }
}
