package io.draveza.common;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import io.draveza.a.b.a.JsonReader;
import com.fasterxml.jackson.core.JsonToken;
import io.draveza.a.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class JsonUtil {
    private JsonUtil() {
    }

    public static String toJson(Object object) throws IOException {
        return Json.toJson(object);
    }

    /** Reads a JSON array of objects of the given type. */
    public static <T> List<T> fromJson(String json, Class<T> type) throws IOException {
        List<T> list = new ArrayList<>();
        try (JsonParser parser = new JsonFactory().createParser(json)) {
            JsonReader reader = new JsonReader(parser);
            if (reader.nextToken() == JsonToken.START_ARRAY) {
                while (reader.nextToken() != JsonToken.END_ARRAY) {
                    list.add(Json.fromJson(reader.getValueAsJson(), type));
                }
            }
        }
        return list;
    }
}
