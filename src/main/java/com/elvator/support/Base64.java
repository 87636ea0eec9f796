/*
 * Encodes bytes as Base64 text with the Java standard library's basic encoder.
 */
package com.elvator.support;

/**
 * Base64 text of bytes (standard alphabet, no line breaks).
 */
public class Base64 {

    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
