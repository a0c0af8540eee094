package com.pritalia.j2db.dataprocessing;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds data-bound controls to one record: they show its values, and the values committed in them go to it.
 */
public class DataAdapterList implements IEditListener
{
	private final List<IDisplayData> displays = new ArrayList<IDisplayData>();
	private IRecord record;

	public void addDisplay(IDisplayData display)
	{
		displays.add(display);
		if (display.needEditListner()) display.addEditListener(this);
		display.setValueObject(getValue(display));
	}

	public IRecord getRecord()
	{
		return record;
	}

	/**
	 * Shows the record in the controls; with stopEditing the controls' pending edits first go to the record shown until now.
	 */
	public void setRecord(IRecord newRecord, boolean stopEditing)
	{
		if (stopEditing)
		{
			for (IDisplayData display : displays)
			{
				display.stopUIEditing(false);
			}
		}
		record = newRecord;
		for (IDisplayData display : displays)
		{
			display.setValueObject(getValue(display));
		}
	}

	private Object getValue(IDisplayData display)
	{
		return record == null || display.getDataProviderID() == null ? null : record.getValue(display.getDataProviderID());
	}

	public void startEdit(IDisplayData display)
	{
		if (record instanceof IRecordInternal) ((IRecordInternal)record).startEditing();
	}

	public void commitEdit(IDisplayData display)
	{
		if (record == null || display.getDataProviderID() == null) return;
		Object newValue = display.getValueObject();
		Object oldValue = record.setValue(display.getDataProviderID(), newValue);
		display.notifyLastNewValueWasChange(oldValue, newValue);
	}
}
