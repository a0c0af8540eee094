/*
 * Empty package-private class with no fields or methods, usable only as a type or as a marker
 * object.
 */
package com.pritalia.j2db.server.xmlxport;

class ImportMarker
{
}
