package com.pritalia.j2db;

/**
 * The form that a {@link FormUIFactory} creates components and renderers for.
 */
public interface FormContext
{
}
