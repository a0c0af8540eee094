package com.pritalia.j2db.util.rmi.compressing;

/**
 * Empty marker type.
 */
class CostMarker
{
}
