package io.draveza.a;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import io.draveza.a.b.a.JsonReader;
import com.fasterxml.jackson.core.JsonToken;
import io.draveza.a.b.a.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Object to JSON text and back. A class is mapped by the adapter named after it
 * (&lt;class&gt;JsonAdapter, or its nearest superclass's); a class with none by its own fields
 * of plain types.
 */
public final class Json {
    private static final JsonFactory FACTORY = new JsonFactory();
    private static final Map<Class<?>, JsonMapper> MAPPERS = new ConcurrentHashMap<>();

    private Json() {
    }

    public static String toJson(Object object) throws IOException {
        StringWriter text = new StringWriter();
        try (JsonGenerator generator = FACTORY.createGenerator(text)) {
            mapper(object.getClass()).serialize(object, new JsonWriter(generator), true);
        }
        return text.toString();
    }

    public static <T> T fromJson(String json, Class<T> type) throws IOException {
        try (JsonParser parser = FACTORY.createParser(json)) {
            return type.cast(mapper(type).deserialize(new JsonReader(parser)));
        }
    }

    static JsonMapper mapper(Class<?> type) {
        JsonMapper mapper = MAPPERS.get(type);
        if (mapper == null) {
            for (Class<?> c = type; c != null && mapper == null; c = c.getSuperclass()) {
                try {
                    mapper = (JsonMapper) Class.forName(c.getName() + "JsonAdapter", true, type.getClassLoader())
                            .getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException ignored) {
                }
            }
            if (mapper == null) {
                mapper = new Fields(type);
            }
            MAPPERS.put(type, mapper);
        }
        return mapper;
    }

    /** Maps the non-static fields of plain types (numbers, booleans, strings, int[]) by name. */
    private static final class Fields extends JsonMapper {
        private final Class<?> type;
        private final List<Field> fields = new ArrayList<>();

        Fields(Class<?> type) {
            this.type = type;
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Class<?> t = field.getType();
                    boolean plain = t.isPrimitive() || t == String.class || t == Boolean.class
                            || Number.class.isAssignableFrom(t) || t == int[].class;
                    if (plain && (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
        }

        @Override
        public void serialize(Object model, JsonWriter writer, boolean simple) throws IOException {
            if (simple) {
                writer.writeStartObject();
            }
            try {
                for (Field field : fields) {
                    Object value = field.get(model);
                    if (value != null) {
                        writer.writeFieldName(field.getName());
                        ValueMapper.INSTANCE.serialize(value, writer, true);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IOException(e);
            }
            if (simple) {
                writer.writeEndObject();
            }
        }

        @Override
        public Object deserialize(JsonReader reader) throws IOException {
            if (reader.currentToken() == null) {
                reader.nextToken();
            }
            if (reader.currentToken() != JsonToken.START_OBJECT) {
                reader.skipChildren();
                return null;
            }
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object model = constructor.newInstance();
                while (reader.nextToken() != JsonToken.END_OBJECT) {
                    String name = reader.currentName();
                    reader.nextToken();
                    Object value = ValueMapper.INSTANCE.deserialize(reader);
                    for (Field field : fields) {
                        if (field.getName().equals(name) && value != null) {
                            field.set(model, convert(value, field.getType()));
                            break;
                        }
                    }
                }
                return model;
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }

        private static Object convert(Object value, Class<?> t) {
            if (t == int.class || t == Integer.class) return ((Number) value).intValue();
            if (t == long.class || t == Long.class) return ((Number) value).longValue();
            if (t == float.class || t == Float.class) return ((Number) value).floatValue();
            if (t == double.class || t == Double.class) return ((Number) value).doubleValue();
            if (t == int[].class) {
                List<?> list = (List<?>) value;
                int[] array = new int[list.size()];
                for (int k = 0; k < array.length; k++) {
                    array[k] = ((Number) list.get(k)).intValue();
                }
                return array;
            }
            return value;
        }
    }
}
