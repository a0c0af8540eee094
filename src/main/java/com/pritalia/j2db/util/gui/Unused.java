/*
 * A package-private class that declares no fields, methods or constructors.
 */
package com.pritalia.j2db.util.gui;

class Unused
{
}
