/*
 * Empty package-private class with no fields, constructors or methods.
 */
package com.pritalia.j2db.persistence;

class Placeholder
{
}
