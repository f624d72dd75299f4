package io.draveza.a;

import io.draveza.a.b.a.JsonWriter;
import io.draveza.a.b.a.JsonReader;

import java.io.IOException;

/**
 * Maps one model class to and from JSON. simple: the object's braces are written too.
 */
public abstract class JsonMapper {
    public abstract void serialize(Object model, JsonWriter writer, boolean simple) throws IOException;

    public abstract Object deserialize(JsonReader reader) throws IOException;
}
