package com.pritalia.j2db.util;

import javax.swing.JTextField;

/**
 * A text field that takes whole numbers only (a validating document with the number validator).
 */
public class NumberField extends JTextField
{
	public NumberField(Number value)
	{
		super(new ValidatingDocument(new NumberDocumentValidator()), null, 0);
		setValue(value);
	}

	/**
	 * @return the typed number, 0 when nothing (or only a minus sign) is typed
	 */
	public Integer getValue()
	{
		try
		{
			return Integer.valueOf(getText());
		}
		catch (NumberFormatException e)
		{
			return Integer.valueOf(0);
		}
	}

	public void setValue(Number value)
	{
		setText(value == null ? "" : Integer.toString(value.intValue()));
	}
}
