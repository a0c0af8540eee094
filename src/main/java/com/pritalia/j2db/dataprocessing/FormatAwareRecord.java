package com.pritalia.j2db.dataprocessing;

/**
 * A record that keeps the display format its values were edited with, by data provider.
 */
public interface FormatAwareRecord extends IRecordInternal
{
	public void setFormat(String dataProviderID, String format);
}
