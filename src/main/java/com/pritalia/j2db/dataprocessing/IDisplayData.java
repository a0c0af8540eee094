package com.pritalia.j2db.dataprocessing;

import javax.swing.text.Document;

/**
 * A control that shows and edits the value of one data provider of a record.
 */
public interface IDisplayData extends IDisplay
{
	public Object getValueObject();

	public void setValueObject(Object value);

	public String getDataProviderID();

	public boolean needEditListner();

	public void addEditListener(IEditListener listener);

	public Document getDocument();

	public boolean isValueValid();

	public void setValueValid(boolean valid, Object oldValue);

	public boolean stopUIEditing(boolean looseFocus);

	/**
	 * The display format of the value (a pattern), or null.
	 */
	public String getFormat();

	/**
	 * Told after a new value went to the record, with the value it replaced.
	 */
	public void notifyLastNewValueWasChange(Object oldValue, Object newValue);
}
