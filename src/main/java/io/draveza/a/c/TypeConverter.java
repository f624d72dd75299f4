package io.draveza.a.c;

import io.draveza.a.b.a.JsonReader;
import io.draveza.a.b.a.JsonWriter;

import java.io.IOException;

/**
 * Converts one field's value of type T.
 */
public interface TypeConverter<T> {
    T a(JsonReader in) throws IOException;

    void a(T object, String name, boolean isField, JsonWriter out) throws IOException;
}
