// Stands in for the agent's JSON serializer service.
package com.valbevan.fusionreactor.osgi;

public interface IJsonSerializer {
    enum Type {
        Json
    }

    String serialize(Object object) throws SerializationException;

    <T> T deserialize(String data, Type type, Class<T> clazz) throws SerializationException;
}
