package io.lornelix.conf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a configuration option for the generated documentation (CSV dump and template).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Documentation {

    String category();

    String subCategory() default "";

    Class<?> type();

    boolean required() default false;

    String[] possibleValues() default {};

    String deprecatedSince() default "";
}
