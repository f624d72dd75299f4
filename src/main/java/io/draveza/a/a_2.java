package io.draveza.a;

import io.draveza.a.b.a.c_2;
import io.draveza.a.b.a.f;

import java.io.IOException;

/**
 * Maps one model class to and from JSON. simple: the object's braces are written too.
 */
public abstract class a_2 {
    public abstract void a(Object model, c_2 writer, boolean simple) throws IOException;

    public abstract Object a(f reader) throws IOException;
}
