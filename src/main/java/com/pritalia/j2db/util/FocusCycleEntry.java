package com.pritalia.j2db.util;

/**
 * An element of a form's tab sequence.
 */
public class FocusCycleEntry<T>
{
}
