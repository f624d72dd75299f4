package io.draveza.service.main.model;

import io.draveza.a.JsonMapper;
import io.draveza.a.b.a.JsonWriter;
import io.draveza.a.b.a.JsonReader;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class ActionTextJsonAdapter extends JsonMapper {

    /**
     * Null label or value is skipped, so it stays null after parse.
     */
    public void write(ActionText model, JsonWriter writer, boolean simple) throws IOException {
        if(simple) {
            writer.writeStartObject();
        }
        if(model.getLabel()!=null) {
            writer.writeField("t", model.getLabel());
        }

        if(model.getValue()!=null) {
            writer.writeField("v", model.getValue());
        }
        if(simple) {
            writer.writeEndObject();
        }
    }

    /**
     * Keys follow the ActionText class comment. Unknown keys are ignored.
     */
    public void readField(ActionText model, String field, JsonReader reader) throws IOException {
        if( "t".equals(field) ) {
            model.setLabel(reader.getValueAsString(null));
        }  else if( "v".equals(field) ) {
            model.setValue(reader.getValueAsString(null));
        }
    }

    @Override
    public void serialize(Object model, JsonWriter writer, boolean simple) throws IOException {
        this.write((ActionText)model, writer, simple);
    }

    @Override
    public Object deserialize(JsonReader reader) throws IOException {
        return this.parse(reader);
    }

    public void reset() {
    }

    public ActionText parse(JsonReader reader) throws IOException {
        ActionText model = new ActionText();
        if(reader.currentToken() == null) {
            reader.nextToken();
        }

        // Returns null unless the current token is START_OBJECT. Otherwise fields are read until
        // END_OBJECT.
        if(reader.currentToken() != JsonToken.START_OBJECT) {
            reader.skipChildren();
            return null;
        } else {
            while(reader.nextToken() != JsonToken.END_OBJECT) {
                String field = reader.currentName();
                reader.nextToken();
                this.readField(model, field, reader);
                reader.skipChildren();
            }

            return model;
        }
    }
}
