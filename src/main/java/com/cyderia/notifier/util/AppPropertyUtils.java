/*
 * Wraps the Spring Environment to read a property as a string or an integer, returning the given
 * default when the key is absent.
 */
package com.cyderia.notifier.util;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class AppPropertyUtils {

    private final Environment env;

    public AppPropertyUtils(Environment env) {
        this.env = env;
    }

    public String getStringProperty(String key, String defaultValue) {
        return env.getProperty(key, defaultValue);
    }

    /**
     * A value that cannot be converted to an integer makes the lookup fail instead of using the
     * default.
     */
    public Integer getIntegerProperty(String key, Integer defaultValue) {
        return env.getProperty(key, Integer.class, defaultValue);
    }
}
