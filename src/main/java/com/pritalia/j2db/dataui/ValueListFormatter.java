package com.pritalia.j2db.dataui;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.InternationalFormatter;

class ValueListFormatter extends InternationalFormatter
{
	private static final long serialVersionUID = 1L;
	final DataPopupField combo;

	ValueListFormatter(DataPopupField combo)
	{
		super();
		this.combo = combo;
	}

	/**
	 * @see javax.swing.text.DefaultFormatter#install(javax.swing.JFormattedTextField)
	 */
	@Override
	public void install(JFormattedTextField ftf)
	{
		// keep the caret position of the popup component over the install
		int caretPosition = combo.getCaretPosition();
		super.install(ftf);
		int l = ftf.getDocument().getLength();
		combo.setCaretPosition(caretPosition > l ? l : caretPosition);
	}

	/**
	 * @see javax.swing.text.DefaultFormatter#stringToValue(java.lang.String)
	 */
	@Override
	public Object stringToValue(String text) throws ParseException
	{
		if (combo.valueList != null)
		{
			int idx = combo.valueList.indexOf(text);
			if (idx != -1)
			{
				return combo.valueList.getRealElementAt(idx);
			}
			else if (combo.valueList.hasRealValues())
			{
				// no list item found while real values are used: return the text unless validation is enabled
				return combo.editProvider.getValidationEnabled() ? null : text;
			}
			else
			{
				return super.stringToValue(text);
			}
		}
		else
		{
			return super.stringToValue(text);
		}
	}

	/**
	 * @see javax.swing.text.DefaultFormatter#valueToString(java.lang.Object)
	 */
	@Override
	public String valueToString(Object value) throws ParseException
	{
		if (combo.valueList != null)
		{
			int idx = combo.valueList.realValueIndexOf(value);
			if (idx != -1)
			{
				value = combo.valueList.getElementAt(idx);
			}
			else if (combo.valueList.hasRealValues())
			{
				// no list item found while real values are used: return the value's text unless validation is enabled
				if (!combo.editProvider.getValidationEnabled())
				{
					return value != null ? value.toString() : null;
				}
				value = null;
			}
		}
		return super.valueToString(value);
	}
}
