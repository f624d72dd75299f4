package io.draveza.a;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import io.draveza.a.b.a.JsonWriter;
import io.draveza.a.b.a.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ValueMapper {
    private ValueMapper() {
    }

    /**
     * Maps a plain value: null, string, number, boolean, int[], map, collection, or a model
     * object (through its own mapper). Read back, objects become maps and arrays lists.
     */
    public static final JsonMapper INSTANCE = new JsonMapper() {
        @Override
        public void serialize(Object value, JsonWriter writer, boolean simple) throws IOException {
            JsonGenerator out = writer.generator;
            if (value == null) {
                out.writeNull();
            } else if (value instanceof String) {
                out.writeString((String) value);
            } else if (value instanceof Boolean) {
                out.writeBoolean((Boolean) value);
            } else if (value instanceof Float || value instanceof Double) {
                out.writeNumber(((Number) value).doubleValue());
            } else if (value instanceof Number) {
                out.writeNumber(((Number) value).longValue());
            } else if (value instanceof int[]) {
                int[] array = (int[]) value;
                out.writeArray(array, 0, array.length);
            } else if (value instanceof Map) {
                out.writeStartObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.writeFieldName(String.valueOf(entry.getKey()));
                    serialize(entry.getValue(), writer, true);
                }
                out.writeEndObject();
            } else if (value instanceof Collection) {
                out.writeStartArray();
                for (Object item : (Collection<?>) value) {
                    serialize(item, writer, true);
                }
                out.writeEndArray();
            } else {
                Json.mapper(value.getClass()).serialize(value, writer, true);
            }
        }

        @Override
        public Object deserialize(JsonReader reader) throws IOException {
            JsonParser in = reader.parser;
            JsonToken token = in.currentToken() == null ? in.nextToken() : in.currentToken();
            if (token == null) {
                return null;
            }
            switch (token) {
                case START_OBJECT:
                    Map<String, Object> map = new LinkedHashMap<>();
                    while (in.nextToken() != JsonToken.END_OBJECT) {
                        String name = in.currentName();
                        in.nextToken();
                        map.put(name, deserialize(reader));
                    }
                    return map;
                case START_ARRAY:
                    List<Object> list = new ArrayList<>();
                    while (in.nextToken() != JsonToken.END_ARRAY) {
                        list.add(deserialize(reader));
                    }
                    return list;
                case VALUE_STRING:
                    return in.getText();
                case VALUE_NUMBER_INT:
                    return in.getNumberValue();
                case VALUE_NUMBER_FLOAT:
                    return in.getDoubleValue();
                case VALUE_TRUE:
                    return Boolean.TRUE;
                case VALUE_FALSE:
                    return Boolean.FALSE;
                default:
                    return null;
            }
        }
    };
}
