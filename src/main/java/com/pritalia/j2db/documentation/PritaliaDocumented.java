/*
 * Annotation kept at runtime, usable on types, methods and fields, carrying an optional category.
 */
package com.pritalia.j2db.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD })
public @interface PritaliaDocumented
{
	String category() default "";
}
