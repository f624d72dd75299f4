package io.draveza.service.main.model;

import io.draveza.a.JsonMapper;
import io.draveza.a.b.a.JsonWriter;
import io.draveza.a.b.a.JsonReader;
import com.fasterxml.jackson.core.JsonToken;
import io.draveza.a.ValueMapper;

import java.io.IOException;

public final class ActionObjectJsonAdapter extends JsonMapper {

    /**
     * Null fields are skipped, so they are absent from the output and stay null after parse.
     */
    public void write(ActionObject model, JsonWriter writer, boolean simple) throws IOException {
        if(simple) {
            writer.writeStartObject();
        }
        if(model.getLabel()!=null) {
            writer.writeField("a", model.getLabel());
        }
        if(model.getObject()!=null) {
            // The object goes through ValueMapper.INSTANCE with simple set to true, under the key "i".
            writer.writeFieldName("i");
            ValueMapper.INSTANCE.serialize(model.getObject(), writer, true);
        }
        if(model.getDetail()!=null) {
            writer.writeField("o", model.getDetail());
        }
        if(simple) {
            writer.writeEndObject();
        }
    }

    /**
     * Keys follow the ActionObject class comment. Unknown keys are ignored.
     */
    public void readField(ActionObject model, String field, JsonReader reader) throws IOException {
        if( "a".equals(field) ) {
            model.setLabel(reader.getValueAsString(null));
        }  else if( "i".equals(field) ) {
            model.setObject(ValueMapper.INSTANCE.deserialize(reader));
        }  else if( "o".equals(field) ) {
            model.setDetail(reader.getValueAsString(null));
        }
    }

    @Override
    public void serialize(Object model, JsonWriter writer, boolean simple) throws IOException {
        this.write((ActionObject)model, writer, simple);
    }

    @Override
    public Object deserialize(JsonReader reader) throws IOException {
        return this.parse(reader);
    }

    public void reset() {
    }

    public ActionObject parse(JsonReader reader) throws IOException {
        ActionObject model = new ActionObject();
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
