package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IEditListener;

import javax.swing.text.Document;

import org.apache.wicket.markup.html.form.TextField;

/**
 * A text field of a web client form: an input showing the value of its data provider in its record model; the form's submit puts the
 * typed value in the record.
 */
public class WebDataField extends TextField<Object> implements IDisplayData
{
	private static final long serialVersionUID = 1L;

	private final String dataProviderID;
	private boolean valueValid = true;

	public WebDataField(String id, String dataProviderID)
	{
		super(id);
		this.dataProviderID = dataProviderID;
	}

	public Object getValueObject()
	{
		return getDefaultModelObject();
	}

	public void setValueObject(Object value)
	{
		setDefaultModelObject(value);
	}

	public String getDataProviderID()
	{
		return dataProviderID;
	}

	public boolean needEditListner()
	{
		return false;
	}

	public void addEditListener(IEditListener listener)
	{
		// the form's submit sets the value
	}

	public Document getDocument()
	{
		return null;
	}

	public boolean isValueValid()
	{
		return valueValid;
	}

	public void setValueValid(boolean valid, Object oldValue)
	{
		valueValid = valid;
	}

	public void notifyLastNewValueWasChange(Object oldValue, Object newValue)
	{
		valueValid = true;
	}

	public String getFormat()
	{
		return null;
	}

	public boolean stopUIEditing(boolean looseFocus)
	{
		return true;
	}

	public boolean isReadOnly()
	{
		return false;
	}
}
