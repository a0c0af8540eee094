/*
 * Caches the annotations of each reflected element in a map from annotation type to instance. The
 * map is built from getAnnotations on an element's first lookup, so later lookups skip reflection
 * until flushCachedItems empties the cache.
 */
package com.pritalia.j2db.scripting.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up annotations of scripting classes and members through reflection and caches the results.
 */
public class AnnotationManagerReflection
{
	private static final Map<AnnotatedElement, Map<Class< ? extends Annotation>, Annotation>> cache = new ConcurrentHashMap<AnnotatedElement, Map<Class< ? extends Annotation>, Annotation>>();

	public static <T extends Annotation> T getAnnotation(AnnotatedElement element, Class<T> annotationClass)
	{
		Map<Class< ? extends Annotation>, Annotation> annotations = cache.get(element);
		// If two threads miss at once, both build a map from the same element and the last put
		// wins; the two maps hold the same annotations.
		if (annotations == null)
		{
			annotations = new ConcurrentHashMap<Class< ? extends Annotation>, Annotation>();
			for (Annotation a : element.getAnnotations())
			{
				annotations.put(a.annotationType(), a);
			}
			cache.put(element, annotations);
		}
		// Absent annotations give null from get, and cast passes null through.
		return annotationClass.cast(annotations.get(annotationClass));
	}

	public static void flushCachedItems()
	{
		cache.clear();
	}
}
