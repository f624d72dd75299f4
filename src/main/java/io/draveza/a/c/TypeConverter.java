package io.draveza.a.c;

import io.draveza.a.b.a.JsonReader;
import io.draveza.a.b.a.JsonWriter;

import java.io.IOException;

/**
 * Converts one field's value of type T.
 */
public interface TypeConverter<T> {
    T deserialize(JsonReader in) throws IOException;

    void serialize(T object, String name, boolean isField, JsonWriter out) throws IOException;
}
