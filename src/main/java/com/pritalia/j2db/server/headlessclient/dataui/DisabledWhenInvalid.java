/*
 * An attribute modifier that sets one fixed attribute on a form component, with its value from a
 * ComponentModel of that component. It applies only while the component reports its value invalid.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.dataprocessing.IDisplayData;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.FormComponent;

public class DisabledWhenInvalid extends AttributeModifier
{
	public DisabledWhenInvalid(FormComponent component)
	{
		// The true flag makes Wicket add the attribute even when the markup lacks it.
		super(attributeName, true, new ComponentModel(component));
	}

	@Override
	public boolean isEnabled(Component component)
	{
		// The component must implement IDisplayData, or the cast throws ClassCastException.
		return !((IDisplayData)component).isValueValid();
	}

	private static final long serialVersionUID = 1L;
	private static final String attributeName = unscramble("");

	// restores a scrambled string constant
	private static String unscramble(String text)
	{
		// Uses the same index-modulo-5 XOR scheme, with this class's own key table.
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 5;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 91;
					break;
				case 3:
					key = 83;
					break;
				default:
					key = 72;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
