package com.pritalia.j2db.util;

import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;

import java.io.Serializable;

/**
 * Serializable marker class instrumented for Terracotta.
 */
@TerracottaInstrumentedClass
public class SerializableMarker implements Serializable 
{
}
