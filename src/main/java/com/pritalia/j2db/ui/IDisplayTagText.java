package com.pritalia.j2db.ui;

/**
 * A control whose text holds tags that are filled from the record.
 */
public interface IDisplayTagText
{
	public void setTagText(String tagText);

	public String getTagText();
}
