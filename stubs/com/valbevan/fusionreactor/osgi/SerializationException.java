// Stands in for the agent's serializer error.
package com.valbevan.fusionreactor.osgi;

public class SerializationException extends Exception {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
