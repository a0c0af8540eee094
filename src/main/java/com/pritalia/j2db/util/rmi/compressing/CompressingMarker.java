/*
 * Package-private class with no members or behaviour.
 */
package com.pritalia.j2db.util.rmi.compressing;

class CompressingMarker
{
}
