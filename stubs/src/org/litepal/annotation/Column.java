/*
 * A small stand-in for the LitePal library (org.litepal): the @Column annotation of a record's
 * field. nullable = false makes the column NOT NULL, unique = true makes it UNIQUE.
 */
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    boolean nullable() default true;

    boolean unique() default false;
}
