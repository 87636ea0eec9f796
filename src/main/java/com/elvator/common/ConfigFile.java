/*
 * Remembers the path given to init in one static field; a later init replaces it.
 */
package com.elvator.common;

/**
 * Where the app keeps its config file (files/config.data).
 */
public class ConfigFile {
    private static String path;

    public static void init(String filePath) {
        path = filePath;
    }
}
