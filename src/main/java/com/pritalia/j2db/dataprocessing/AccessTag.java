/*
 * Empty package-private class that declares no fields, constructors or methods.
 */
package com.pritalia.j2db.dataprocessing;

class AccessTag
{
}
