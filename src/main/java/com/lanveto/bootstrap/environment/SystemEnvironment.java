/*
 * Backs the lookups with JVM system properties, so setProperty returns the previous value or null.
 */
package com.lanveto.bootstrap.environment;

public class SystemEnvironment implements Environment {

    @Override
    public String getProperty(String key) {
        return System.getProperty(key);
    }

    @Override
    public String setProperty(String key, String value) {
        return System.setProperty(key, value);
    }
}
