/*
 * Declares a package-private class with no fields or methods.
 */
package com.pritalia.j2db.dataprocessing;

class EmptyHolder
{
}
