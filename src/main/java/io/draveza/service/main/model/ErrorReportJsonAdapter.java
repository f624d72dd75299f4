package io.draveza.service.main.model;

import io.draveza.a.JsonMapper;
import io.draveza.a.b.a.JsonWriter;
import io.draveza.a.b.a.JsonReader;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * String fields are omitted when null. Numbers and booleans are always written.
 */
public final class ErrorReportJsonAdapter extends JsonMapper {

    public void write(ErrorReport model, JsonWriter writer, boolean simple) throws IOException {
        if(simple) {
            writer.writeStartObject();
        }
        if(model.getExceptionName()!=null) {
            writer.writeField("t", model.getExceptionName());
        }
        // Per the ErrorReport constructor, "b" is the battery level and "c" is the charging flag.
        writer.writeField("b", model.getBatteryLevel());
        writer.writeField("c", model.isCharging());

        if(model.getMessage()!=null) {
            writer.writeField("m", model.getMessage());
        }

        writer.writeField("fd", model.getFreeBytes());
        // "fm" holds available memory and "tm" holds total memory.
        writer.writeField("fm", model.getAvailableMemory());
        writer.writeField("n", model.getCpuCount());
        writer.writeField("p", model.getRunningProcessCount());
        writer.writeField("j", model.isRooted());
        if(model.getStackTrace()!=null) {
            writer.writeField("s", model.getStackTrace());
        }
        writer.writeField("td", model.getTotalBytes());
        writer.writeField("tm", model.getTotalMemory());

        if(simple) {
            writer.writeEndObject();
        }
    }

    /**
     * timestamp has no key, so a parsed report always has timestamp 0. Unknown keys are ignored.
     */
    public void readField(ErrorReport model, String field, JsonReader reader) throws IOException {
        if( "t".equals(field) ) {
            model.setExceptionName(reader.getValueAsString(null));
        } else if( "b".equals(field) ) {
            model.setBatteryLevel(reader.getValueAsLong());
        } else if( "c".equals(field) ) {
            model.setCharging(reader.getValueAsBoolean());
        } else if( "m".equals(field) ) {
            model.setMessage(reader.getValueAsString(null));
        } else if( "fd".equals(field) ) {
            model.setFreeBytes(reader.getValueAsLong());
        } else if( "fm".equals(field) ) {
            model.setAvailableMemory(reader.getValueAsLong());
        } else if( "n".equals(field) ) {
            model.setCpuCount(reader.getValueAsInt());
        } else if( "p".equals(field) ) {
            model.setRunningProcessCount(reader.getValueAsInt());
        } else if( "j".equals(field) ) {
            model.setRooted(reader.getValueAsBoolean());
        } else if( "s".equals(field) ) {
            model.setStackTrace(reader.getValueAsString(null));
        } else if( "td".equals(field) ) {
            model.setTotalBytes(reader.getValueAsLong());
        } else if( "tm".equals(field) ) {
            model.setTotalMemory(reader.getValueAsLong());
        }
    }

    @Override
    public void serialize(Object model, JsonWriter writer, boolean simple) throws IOException {
        this.write((ErrorReport)model, writer, simple);
    }

    @Override
    public Object deserialize(JsonReader reader) throws IOException {
        return this.parse(reader);
    }

    public void reset() {
    }

    public ErrorReport parse(JsonReader reader) throws IOException {
        ErrorReport model = new ErrorReport();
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
