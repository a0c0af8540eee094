/*
 * A component visitor that appends, for each IComponent it meets, an opening quote, the markup id
 * and a fixed suffix. Read-only components go to one caller-supplied builder and editable ones to
 * the other.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.dataprocessing.IDisplay;
import com.pritalia.j2db.ui.IComponent;

import org.apache.wicket.Component;

class MarkupIdCollector implements Component.IVisitor
{
	final StringBuilder readOnlyIds;
	final StringBuilder editableIds;
	private final static String suffix = unscramble("");

	MarkupIdCollector(StringBuilder readOnlyIds, StringBuilder editableIds)
	{
		this.readOnlyIds = readOnlyIds;
		this.editableIds = editableIds;
	}

	public Object component(Component component)
	{
		if (component instanceof IComponent)
		{
			StringBuilder collector;
			// && binds tighter than ||, so isReadOnly is only called on components that are
			// IDisplay.
			if (component instanceof ReadOnlyComponent || component instanceof IDisplay && ((IDisplay)component).isReadOnly())
			{
				collector = readOnlyIds;
				if (WebEventExecutor.controlFlag)
				{
					collector = editableIds;
				}
			}
			else
			{
				// an editable component
				collector = editableIds;
			}
			collector.append("'");
			collector.append(component.getMarkupId());
			collector.append(suffix);
		}
		// Returning null lets Wicket continue the traversal into children.
		return null;
	}

	// restores a scrambled string constant
	private static String unscramble(String text)
	{
		// Same index-modulo-5 XOR scheme, with its own key table.
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 8;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 61;
					break;
				default:
					key = 29;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
