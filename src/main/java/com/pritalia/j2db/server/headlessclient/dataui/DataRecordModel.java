/*
 * A Wicket detachable model whose object is the record a subclass returns from getRecord, fetched
 * again on each load after detach. Child components without their own model inherit it through a
 * ComponentWrapModel bound to the model and the child. setComponentValue and getComponentValue
 * send a property to one of three stores, tried in the same order: solution-scope variables for
 * prefixed properties, then the form's script variables, then the record. setComponentValue also
 * keeps savedValue for writes through a display component's own data provider.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.ApplicationException;
import com.pritalia.j2db.dataprocessing.FormatAwareRecord;
import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IRecord;
import com.pritalia.j2db.dataprocessing.IRecordInternal;
import com.pritalia.j2db.dataprocessing.ValueWrapper;
import com.pritalia.j2db.scripting.ScriptVariables;
import com.pritalia.j2db.server.headlessclient.PritaliaWebSession;
import com.pritalia.j2db.server.headlessclient.WebForm;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.Session;
import org.apache.wicket.model.IComponentInheritedModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.IWrapModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.mozilla.javascript.Scriptable;

public abstract class DataRecordModel extends LoadableDetachableModel implements IComponentInheritedModel
{
	/**
	 * Maps a component to the model object captured by rememberDefault; a second call for the same
	 * component replaces the first entry.
	 */
	private final Map<Component, Object> defaultValues = new HashMap<Component, Object>();
	/**
	 * Sentinel that differs from every real value, null included, so savedValue can tell "nothing
	 * saved" apart from a saved null.
	 */
	private static final Object NONE = new Object();
	public Object savedValue = NONE;
	/**
	 * Index 0 is a property prefix, checked only when non-empty; index 1 is the message traced
	 * when load gets no record.
	 */
	private static final String[] STRINGS = { unscramble(""), unscramble("") };

	public IModel getWrappedModel()
	{
		return null;
	}

	@Override
	protected Object load()
	{
		IRecordInternal retval = getRecord();
		if (retval == null)
		{
			// The exception is only created to put a stack trace in the log; it is never thrown,
			// and a null record is still returned.
			Debug.trace(STRINGS[1], new RuntimeException());
		}
		return retval;
	}

	protected abstract IRecordInternal getRecord();

	/* (non-Javadoc)
	 * @see org.apache.wicket.model.IComponentInheritedModel#wrapOnInheritance(org.apache.wicket.Component)
	 */
	public IWrapModel wrapOnInheritance(Component component)
	{
		return new ComponentWrapModel(this, component);
	}

	/**
	 * Gives null for components that are not IDisplayData.
	 */
	private String getDataProviderId(Component component)
	{
		String retval = null;
		if (component instanceof IDisplayData)
		{
			retval = ((IDisplayData)component).getDataProviderID();
		}
		return retval;
	}

	public void rememberDefault(Component component)
	{
		// getRemembered returns null both for a component never remembered and for one whose
		// remembered object was null.
		defaultValues.put(component, component.getDefaultModelObject());
	}

	public Object getRemembered(Component component)
	{
		return defaultValues.get(component);
	}


	/**
	 * @param component the component that wants the value set
	 * @param property the dataprovider id
	 * @param value the new value
	 */
	public void setComponentValue(Component component, String property, Object value)
	{
		String dataProviderId = getDataProviderId(component);
		// True when the property ends with the component's own data provider id; for example,
		// property "orders.amount" and id "amount" give true.
		boolean isDataProvider = property.endsWith(dataProviderId);
		Object old = null;
		if (isDataProvider)
		{
			// Only a write to the component's own data provider is passed through its converter
			// before it is stored.
			if (component instanceof ValueConverter)
			{
				value = ((ValueConverter)component).convertValue(value);
			}
		}

		IRecordInternal r = (IRecordInternal)getObject();
		// The component must sit inside a WebForm, whose controller supplies the form script
		// variables.
		WebForm wf = (WebForm)component.findParent(WebForm.class);
		ScriptVariables scriptVars = wf.getController().getScriptVariables();
		try
		{
			// With no record, a prefixed property is stored as a solution-scope variable named
			// without the prefix; with a record, the full property goes to the record's parent
			// found set.
			if (STRINGS[0].length() > 0 && property.startsWith(STRINGS[0])) // a hidden (empty) prefix is absent
			{
				if (r == null)
				{
					String name = property.substring(STRINGS[0].length());
					old = wf.getController().getApplication().getScriptEngine().getSolutionScope().getScriptVariables().put(name, value);
				}
				else
				{
					old = r.getParentFoundSet().setDataProviderValue(property, value);
				}
			}
			else
				if (scriptVars.has(property, scriptVars))
				{
					// A form variable takes precedence over a record column of the same name; the
					// old value is read first so the change notification gets both.
					old = scriptVars.get(property);
					scriptVars.put(property, value);
				}
				else
				{
					if (r != null)
					{
						// Nothing is written if the record won't enter edit mode; old stays null,
						// and the notification below still runs.
						if (r.startEditing())
						{
							try
							{
								old = r.getValue(property);
								r.setValue(property, value);
							}
							catch (IllegalArgumentException e)
							{
								// On rejection the error goes to the session's exception handler
								// as code 310. If the record now holds a value other than old,
								// that value replaces value, so the finally block saves what the
								// record actually holds. The component is marked invalid with the
								// old value, and the return skips the change notification but not
								// the finally block.
								Debug.trace(e);
								((PritaliaWebSession)Session.get()).getExceptionHandler().handleException(null, new ApplicationException(310, e));
								Object newValue = r.getValue(property);
								if (!Utils.equalObjects(old, newValue))
								{
									value = newValue;
								}
								if (isDataProvider)
									((IDisplayData)component).setValueValid(false, old);
								return;
							}
							if (isDataProvider && r instanceof FormatAwareRecord)
							{
								// remember the format that was used for this dataprovider
								((FormatAwareRecord)r).setFormat(property, ((IDisplayData)component).getFormat());
							}
						}
					}
				}
			if (isDataProvider)
				((IDisplayData)component).notifyLastNewValueWasChange(old, value);
		}
		finally
		{
			// Runs after a normal end, the early return and any exception alike.
			if (isDataProvider)
			{
				// A valid value resets savedValue to NONE; an invalid one leaves the attempted
				// value in savedValue.
				if (((IDisplayData)component).isValueValid())
				{
					savedValue = NONE;
					if (WebEventExecutor.controlFlag)
					{
						savedValue = value;
					}
				}
				else
				{
					// keep the invalid value
					savedValue = value;
				}
			}
		}
	}

	/**
	 * Reads from the same stores, in the same order, as setComponentValue; with no match and no
	 * record, the result is null.
	 */
	public Object getComponentValue(Component component, String property)
	{
		Object value = null;
		WebForm wf = (WebForm)component.findParent(WebForm.class);
		ScriptVariables scriptVars = wf.getController().getScriptVariables();

		IRecord r = (IRecord)getObject();
		if (STRINGS[0].length() > 0 && property.startsWith(STRINGS[0])) // a hidden (empty) prefix is absent
		{
			String name = property.substring(STRINGS[0].length());
			value = wf.getController().getApplication().getScriptEngine().getSolutionScope().getScriptVariables().get(name);
		}
		else
			if (scriptVars != null && scriptVars.has(property, scriptVars))
			{
				value = scriptVars.get(property);
			}
			else
			{
				if (r != null)
				{
					value = r.getValue(property);
				}
			}

		if (value instanceof ValueWrapper)
		{
			value = ((ValueWrapper)value).unwrap();
		}
		// Rhino's NOT_FOUND marker becomes null, so callers never receive the sentinel.
		if (value == Scriptable.NOT_FOUND) value = null;
		return value;
	}

	// static accessors for code outside this class
	static Object _access$000()
	{
		// These accessors give other classes of the package the NONE sentinel, the data provider
		// lookup and the defaults map.
		return NONE;
	}

	static String _access$100(DataRecordModel model, Component component)
	{
		return model.getDataProviderId(component);
	}

	static Map _access$200(DataRecordModel model)
	{
		return model.defaultValues;
	}

	// restores a scrambled string constant
	private static String unscramble(String text)
	{
		// XORs each character with a key chosen by its index modulo 5, so index 7 uses the key for
		// 2; applying the same table twice gives back the input.
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 113;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 55;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
