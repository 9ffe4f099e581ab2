/*
 * Base for schedule primitives: a mutable byte list plus a type that is Undefined unless a
 * subclass overrides it.
 */
package com.c2.comm.model.schedule;

import com.c2.comm.M;
import com.c2.comm.utilities.List;

public abstract class Primitive {
    public List<Byte> data = new List<>();

    public M.PrimitiveType primitiveType() { return M.PrimitiveType.Undefined; }
}
