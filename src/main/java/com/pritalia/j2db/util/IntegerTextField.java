package com.pritalia.j2db.util;

import javax.swing.JTextField;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.Document;

/**
 * Small TextField for integer values
 */
public class IntegerTextField extends JTextField implements UiComponent
{

	/**
	 * Constructor
	 * 
	 * @param value the default value
	 */
	public IntegerTextField(Integer value)
	{
		super();
		setValue(value);
	}

	/**
	 * Gets the value property.
	 * 
	 * @return Returns a Integer.
	 */
	public Object getValue()
	{
		Integer integer = new Integer(0);
		try
		{
			integer = new Integer(Utils.getAsInteger(getText()));
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return integer;
	}

	/**
	 * Sets the value shown in the field.
	 * 
	 * @param value The value to set
	 */
	public void setValue(Integer value)
	{
		if (value == null)
		{
			this.setText("");
			if (!PritaliaException.alternateFlow) return;
		}
		this.setText(value.toString());
	}

	private static final String validatorName = decode("");

	// Decodes the XOR-scrambled validator name.
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 67;
					break;
				case 1 :
					key = 22;
					break;
				case 2 :
					key = 52;
					break;
				case 3 :
					key = 2;
					break;
				default :
					key = 38;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/*
	 * @see javax.swing.text.JTextComponent#createDefaultModel()
	 */
	@Override
	protected Document createDefaultModel()
	{
		ValidatingDocument doc = new ValidatingDocument();
		doc.setValidator(validatorName, new NumberDocumentValidator());
		return doc;
	}

	@Override
	public void setUI(ComponentUI ui)
	{
		super.setUI(ui);
	}

	public void setNegativesAllowed(boolean allow)
	{
		((NumberDocumentValidator)((ValidatingDocument)getDocument()).getValidator(validatorName)).setAllowNegativeValues(allow);
	}
}
