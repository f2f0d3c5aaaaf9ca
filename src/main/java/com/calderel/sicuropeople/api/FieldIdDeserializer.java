package com.calderel.sicuropeople.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * The field call answers [fieldId, {field}]. Any other reply, such as {"error":4}, fails with the
 * reply as the message, which the caller reads.
 */
public class FieldIdDeserializer implements JsonDeserializer<FieldId> {
    @Override
    public FieldId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json.isJsonArray() && json.getAsJsonArray().size() > 0
                && json.getAsJsonArray().get(0).isJsonPrimitive()) {
            return new FieldId(json.getAsJsonArray().get(0).getAsLong());
        }
        throw new JsonParseException(json.toString());
    }
}
