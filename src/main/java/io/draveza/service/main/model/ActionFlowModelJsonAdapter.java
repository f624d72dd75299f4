package io.draveza.service.main.model;

import io.draveza.a.JsonMapper;
import io.draveza.a.b.a.JsonWriter;
import io.draveza.a.b.a.JsonReader;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Keys: "m" = action, "t" = type, "u" = time. readField must use the same keys as write.
 */
public final class ActionFlowModelJsonAdapter extends JsonMapper {
    protected final static ActionFlowModel.ActionFlowModelTypeAdapter modelAdapter = new ActionFlowModel.ActionFlowModelTypeAdapter();

    /**
     * simple decides only the writer calls around the fields. The fields and their order are the
     * same either way.
     */
    public void write(ActionFlowModel model, JsonWriter writer, boolean simple) throws IOException {
        if(simple) {
            writer.writeStartObject();
        }
        modelAdapter.serialize(model.getAction(), "m", true, writer);
        writer.writeField("t", model.getType());
        writer.writeField("u", model.getTime());
        if(simple) {
            writer.writeEndObject();
        }

    }

    /**
     * Unknown keys are ignored and leave the model unchanged.
     */
    public void readField(ActionFlowModel model, String field, JsonReader reader) throws IOException {
        if("m".equals(field)) {
            model.setAction(modelAdapter.deserialize(reader));
        } else if("t".equals(field)) {
            model.setType(reader.getValueAsInt());
        } else if("u".equals(field)) {
            model.setTime(reader.getValueAsLong());
        }

    }

    @Override
    public void serialize(Object model, JsonWriter writer, boolean simple) throws IOException {
        this.write((ActionFlowModel)model, writer, simple);
    }

    @Override
    public Object deserialize(JsonReader reader) throws IOException {
        return this.parse(reader);
    }

    public void reset() {
    }

    public ActionFlowModel parse(JsonReader reader) throws IOException {
        ActionFlowModel model = new ActionFlowModel();
        if(reader.currentToken() == null) {
            reader.nextToken();
        }

        // Returns null when the current token is not START_OBJECT. Otherwise fields are read until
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
