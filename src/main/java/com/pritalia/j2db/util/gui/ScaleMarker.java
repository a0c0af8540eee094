package com.pritalia.j2db.util.gui;

/**
 * Marker class.
 */
class ScaleMarker
{
}
