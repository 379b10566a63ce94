// Stands in for the agent's Base64 helper; hands on to the JDK.
package com.valbevan.fusionreactor.toolkit;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Coder {
    public static String encodeString(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** @throws IllegalArgumentException when the text is not Base64 */
    public static String decodeString(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
