// Stand-in for the host's serialization: marks a field of a ByteAble for its byte form; ids are scoped per declaring class.
package com.me.dmj.core.serialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ByteSerial {

    int id();

    boolean oneByteInt() default false;
}
