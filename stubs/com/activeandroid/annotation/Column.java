// Stand-in for the ActiveAndroid ORM (com.activeandroid), which is not available here.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a Model subclass as stored in column {@link #name()}.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * This stub requires a name, while ActiveAndroid defaults it to empty and then uses the field
     * name.
     */
    String name();

    boolean notNull() default false;
}
