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

    public void c() throws IOException {
        generator.writeStartObject();
    }

    public void d() throws IOException {
        generator.writeEndObject();
    }

    public void a(String name, String value) throws IOException {
        generator.writeStringField(name, value);
    }

    public void a(String name, int value) throws IOException {
        generator.writeNumberField(name, value);
    }

    public void a(String name, long value) throws IOException {
        generator.writeNumberField(name, value);
    }

    public void a(String name, boolean value) throws IOException {
        generator.writeBooleanField(name, value);
    }

    public void a(String name) throws IOException {
        generator.writeFieldName(name);
    }

    /** Writes JSON text as the next value. */
    public void d(String json) throws IOException {
        generator.writeRawValue(json);
    }
}
