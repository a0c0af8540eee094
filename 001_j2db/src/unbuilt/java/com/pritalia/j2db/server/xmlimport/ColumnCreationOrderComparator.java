/*
 * Orders column definitions by ascending creationOrderIndex, so sorting with it restores the order
 * in which columns were created; equal indexes compare as zero.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.util.xmlxport.ColumnInfoDef;

import java.util.Comparator;

class ColumnCreationOrderComparator implements Comparator<ColumnInfoDef>
{
	final TableDefContext owner;

	ColumnCreationOrderComparator(TableDefContext owner)
	{
		this.owner = owner;
	}

	@Override
	public int compare(ColumnInfoDef icd1, ColumnInfoDef icd2)
	{
		// Comparing with explicit tests avoids the int overflow that subtracting two large indexes
		// of opposite sign could cause.
		return icd1.creationOrderIndex < icd2.creationOrderIndex ? -1 : icd1.creationOrderIndex > icd2.creationOrderIndex ? 1 : 0;
	}
}
