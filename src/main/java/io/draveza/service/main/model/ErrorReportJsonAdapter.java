package io.draveza.service.main.model;

import io.draveza.a.JsonMapper;
import io.draveza.a.b.a.JsonWriter;
import io.draveza.a.b.a.JsonReader;
import io.draveza.a.b.a.JsonToken;

import java.io.IOException;

/**
 * String fields are omitted when null. Numbers and booleans are always written.
 */
public final class ErrorReportJsonAdapter extends JsonMapper {

    public void write(ErrorReport model, JsonWriter writer, boolean simple) throws IOException {
        if(simple) {
            writer.c();
        }
        if(model.getExceptionName()!=null) {
            writer.a("t", model.getExceptionName());
        }
        // Per the ErrorReport constructor, "b" is the battery level and "c" is the charging flag.
        writer.a("b", model.getBatteryLevel());
        writer.a("c", model.isCharging());

        if(model.getMessage()!=null) {
            writer.a("m", model.getMessage());
        }

        writer.a("fd", model.getFreeBytes());
        // "fm" holds available memory and "tm" holds total memory.
        writer.a("fm", model.getAvailableMemory());
        writer.a("n", model.getCpuCount());
        writer.a("p", model.getRunningProcessCount());
        writer.a("j", model.isRooted());
        if(model.getStackTrace()!=null) {
            writer.a("s", model.getStackTrace());
        }
        writer.a("td", model.getTotalBytes());
        writer.a("tm", model.getTotalMemory());

        if(simple) {
            writer.d();
        }
    }

    /**
     * timestamp has no key, so a parsed report always has timestamp 0. Unknown keys are ignored.
     */
    public void readField(ErrorReport model, String field, JsonReader reader) throws IOException {
        if( "t".equals(field) ) {
            model.setExceptionName(reader.a(null));
        } else if( "b".equals(field) ) {
            model.setBatteryLevel(reader.n());
        } else if( "c".equals(field) ) {
            model.setCharging(reader.o());
        } else if( "m".equals(field) ) {
            model.setMessage(reader.a(null));
        } else if( "fd".equals(field) ) {
            model.setFreeBytes(reader.n());
        } else if( "fm".equals(field) ) {
            model.setAvailableMemory(reader.n());
        } else if( "n".equals(field) ) {
            model.setCpuCount(reader.m());
        } else if( "p".equals(field) ) {
            model.setRunningProcessCount(reader.m());
        } else if( "j".equals(field) ) {
            model.setRooted(reader.o());
        } else if( "s".equals(field) ) {
            model.setStackTrace(reader.a(null));
        } else if( "td".equals(field) ) {
            model.setTotalBytes(reader.n());
        } else if( "tm".equals(field) ) {
            model.setTotalMemory(reader.n());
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
        if(reader.c() == null) {
            reader.a();
        }

        // Returns null unless the current token is START_OBJECT. Otherwise fields are read until
        // END_OBJECT.
        if(reader.c() != JsonToken.START_OBJECT) {
            reader.b();
            return null;
        } else {
            while(reader.a() != JsonToken.END_OBJECT) {
                String field = reader.d();
                reader.a();
                this.readField(model, field, reader);
                reader.b();
            }

            return model;
        }
    }
}
