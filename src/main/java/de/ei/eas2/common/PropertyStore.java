/*
 * Resolves setting keys: a JVM system property wins, then eas2.properties in the working
 * directory, then the caller's default. The file is loaded lazily on first lookup and cached in a
 * static field for the life of the JVM. Values are trimmed, and a blank value counts as missing.
 * getInt and getBoolean build on get, and BooleanProperty wraps getBoolean for one fixed key.
 */
package de.ei.eas2.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Holds the settings of eas2.properties in the working directory. A JVM system property with the
 * same key overrides the file.
 */
public class PropertyStore {

    public static final String PROPERTY_FILE = "eas2.properties";

    /**
     * Stays null until the first lookup. Once loaded it is never reloaded, so edits to the file
     * need a restart.
     */
    private static Properties fileProperties = null;

    /**
     * Synchronized so concurrent first lookups load the file only once.
     */
    private static synchronized Properties load() {
        if (fileProperties == null) {
            Properties p = new Properties();
            Path file = Paths.get(PROPERTY_FILE);
            // A missing file is not an error: every lookup then falls back to system properties
            // and defaults.
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    p.load(in);
                } catch (IOException e) {
                    // On a read failure the cache stays null, so the next lookup tries the file
                    // again.
                    throw new IllegalStateException("cannot read " + file.toAbsolutePath(), e);
                }
            }
            fileProperties = p;
        }
        return fileProperties;
    }

    public static String get(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = load().getProperty(key);
        }
        if (value == null) {
            return defaultValue;
        }
        // " 25 " becomes "25", and a value of only blanks returns the default.
        value = value.trim();
        return value.isEmpty() ? defaultValue : value;
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // A value such as "abc" or "99999999999" that cannot be parsed yields the default
            // instead of an exception.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * "1", "true" and "yes" are true
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key, null);
        if (value == null) {
            return defaultValue;
        }
        // Any other present value, such as "on" or "false", gives false, not the default.
        return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }

    /**
     * a boolean setting that knows its own key; the value is read on each call
     */
    public static class BooleanProperty {
        private final String property;
        private final boolean defaultValue;

        public BooleanProperty(String property, boolean defaultValue) {
            this.property = property;
            this.defaultValue = defaultValue;
        }

        public String getProperty() {
            return property;
        }

        /**
         * The value is read on every call, so a changed system property takes effect at once.
         */
        public boolean isTrue() {
            return getBoolean(property, defaultValue);
        }
    }
}
