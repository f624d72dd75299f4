package io.draveza.a.b.a;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

/**
 * Streaming JSON writer: a thin adapter over jackson-core's JsonGenerator.
 */
public class JsonWriter {
    public final JsonGenerator generator;

    public JsonWriter(JsonGenerator generator) {
        this.generator = generator;
    }

    public void writeStartObject() throws IOException {
        generator.writeStartObject();
    }

    public void writeEndObject() throws IOException {
        generator.writeEndObject();
    }

    public void writeField(String name, String value) throws IOException {
        generator.writeStringField(name, value);
    }

    public void writeField(String name, int value) throws IOException {
        generator.writeNumberField(name, value);
    }

    public void writeField(String name, long value) throws IOException {
        generator.writeNumberField(name, value);
    }

    public void writeField(String name, boolean value) throws IOException {
        generator.writeBooleanField(name, value);
    }

    public void writeFieldName(String name) throws IOException {
        generator.writeFieldName(name);
    }

    /** Writes JSON text as the next value. */
    public void writeRawValue(String json) throws IOException {
        generator.writeRawValue(json);
    }
}
