package io.draveza.a.b.a;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Streaming JSON reader: a thin adapter over jackson-core's JsonParser.
 */
public class JsonReader {
    private static final JsonFactory FACTORY = new JsonFactory();
    public final JsonParser parser;

    public JsonReader(JsonParser parser) {
        this.parser = parser;
    }

    /** The current token, null before the first. */
    public JsonToken currentToken() {
        return parser.currentToken();
    }

    /** Moves to the next token. */
    public JsonToken nextToken() throws IOException {
        return parser.nextToken();
    }

    /** On a start token, skips to its matching end. */
    public JsonReader skipChildren() throws IOException {
        parser.skipChildren();
        return this;
    }

    /** The current field name. */
    public String currentName() throws IOException {
        return parser.currentName();
    }

    public String getValueAsString(String defaultValue) throws IOException {
        return parser.getValueAsString(defaultValue);
    }

    public int getValueAsInt() throws IOException {
        return parser.getValueAsInt();
    }

    public long getValueAsLong() throws IOException {
        return parser.getValueAsLong();
    }

    public boolean getValueAsBoolean() throws IOException {
        return parser.getValueAsBoolean();
    }

    /** The current value, object or array as JSON text; the reader ends on its last token. */
    public String getValueAsJson() throws IOException {
        StringWriter text = new StringWriter();
        try (JsonGenerator generator = FACTORY.createGenerator(text)) {
            generator.copyCurrentStructure(parser);
        }
        return text.toString();
    }
}
