/*
 * A DataRecordModel bound to the record passed to its constructor, so every load returns that same
 * record, even if it is null.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.dataprocessing.IRecordInternal;

class FixedRecordModel extends DataRecordModel
{
	private final IRecordInternal record;

	public FixedRecordModel(IRecordInternal record)
	{
		this.record = record;
	}

	@Override
	protected IRecordInternal getRecord()
	{
		return record;
	}
}
