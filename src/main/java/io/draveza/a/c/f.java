package io.draveza.a.c;

import java.io.IOException;

/**
 * Converts one field's value of type T.
 */
public interface f<T> {
    T a(io.draveza.a.b.a.f in) throws IOException;

    void a(T object, String name, boolean isField, io.draveza.a.b.a.c_2 out) throws IOException;
}
