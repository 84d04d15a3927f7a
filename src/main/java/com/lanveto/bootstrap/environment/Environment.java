/*
 * Looks up configuration values by key, first in key=value arguments and then in a property store
 * that implementations supply.
 */
package com.lanveto.bootstrap.environment;

public interface Environment {

    default String getArg(String key, String... args) {
        if (args == null || args.length == 0) {
            return null;
        }
        String startSubstring = key + "=";
        for (String arg : args) {
            // The match can start anywhere in the argument, so key "port" finds "9080" in
            // "--port=9080"; an empty value is skipped and the search goes on.
            int startIndex = arg.indexOf(startSubstring);
            if (startIndex != -1) {
                String potential = arg.substring(startIndex + startSubstring.length());
                if (!potential.isEmpty()) {
                    return potential;
                }
            }
        }
        return null;
    }

    default String getArgOrProperty(String key, String... args) {
        String value = getArg(key, args);
        if(value != null) {
            return value;
        }
        return getProperty(key);
    }

    String getProperty(String key);

    String setProperty(String key, String value);

}
