/*
 * Binds a data provider's value to a Wicket markup container. The value lives in the component's
 * default model, is read and written through getValueObject and setValueObject, and is set by the
 * upload action added in the constructor. The anonymous style-changes object and onAfterRender
 * share the changed flag, so the field reports itself changed until its next render.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IEditListener;
import com.pritalia.j2db.ui.IProviderStylePropertyChanges;
import com.pritalia.j2db.ui.IStylePropertyChanges;

import javax.swing.text.Document;

import org.apache.wicket.markup.html.WebMarkupContainer;

/**
 * A media field of a web client form: it holds the bytes of its data provider and takes a new file through its upload action.
 */
public class WebMediaField extends WebMarkupContainer implements IDisplayData, IProviderStylePropertyChanges
{
	private static final long serialVersionUID = 1L;

	private final String dataProviderID;
	private boolean valueValid = true;
	private Object previousValidValue;
	private boolean readOnly;
	private String format;
	/**
	 * Starts true, so a newly built field counts as changed until it has rendered once; every
	 * setter of the changes object except setRendered sets it back to true.
	 */
	private boolean changed = true;

	private final IStylePropertyChanges changes = new IStylePropertyChanges()
	{
		public boolean isChanged()
		{
			return changed;
		}

		public void setChanged()
		{
			changed = true;
		}

		public void setValueChanged()
		{
			changed = true;
		}

		public void setRendered()
		{
			changed = false;
		}
	};

	public WebMediaField(String id, String dataProviderID)
	{
		super(id);
		this.dataProviderID = dataProviderID;
		setOutputMarkupId(true);
		add(new MediaUploadAction("upload", this)); //$NON-NLS-1$
	}

	public IStylePropertyChanges getStylePropertyChanges()
	{
		return changes;
	}

	@Override
	protected void onAfterRender()
	{
		super.onAfterRender();
		// Runs after each render and clears the flag; a later value change marks the field changed
		// again.
		changes.setRendered();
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
		// the upload action sets the value, there is no editing in the field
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
		// Only an invalid value saves the old value; a valid call leaves the earlier saved value
		// in place.
		if (!valid) previousValidValue = oldValue;
	}

	public void notifyLastNewValueWasChange(Object oldValue, Object newValue)
	{
		// When the last value was invalid, the saved valid value goes back into the model; in both
		// cases the field becomes valid again and is marked changed for the next render.
		if (!valueValid) setValueObject(previousValidValue);
		valueValid = true;
		changes.setValueChanged();
	}

	public String getFormat()
	{
		return format;
	}

	public boolean stopUIEditing(boolean looseFocus)
	{
		return true;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}
}
