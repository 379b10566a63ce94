// Stands in for the agent's JSON serializer service, handing on to Jackson's ObjectMapper with its default settings.
package com.valbevan.fusionreactor.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.SerializationException;

public class JsonSerializer implements IJsonSerializer {
    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public String serialize(Object object) throws SerializationException {
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    @Override
    public <T> T deserialize(String data, Type type, Class<T> clazz) throws SerializationException {
        try {
            return mapper.readValue(data, clazz);
        } catch (JsonProcessingException e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }
}
