/*
 * When an item is picked in the given combo box, inserts it into the text edit panel wrapped in a
 * delimiter on both sides, prefixed with the current relation name if the context has one.
 */
package com.pritalia.j2db.property;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

class RelationInsertItemListener implements ItemListener
{
	private static final String TAG_DELIMITER = decode("");

	final TextEditPanel owner;
	final JComboBox comboBox;

	RelationInsertItemListener(TextEditPanel textEditPanel, JComboBox comboBox)
	{
		owner = textEditPanel;
		this.comboBox = comboBox;
	}

	/**
	 * Decodes a string constant stored in encoded form.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 107;
					break;
				case 1 :
					key = 98;
					break;
				case 2 :
					key = 68;
					break;
				case 3 :
					key = 110;
					break;
				default :
					key = 98;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}


	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			String item = (String)comboBox.getSelectedItem();
			// Null selections and items beginning with "<" are skipped, so nothing is inserted for
			// them.
			if (item != null && !item.startsWith("<"))
			{
				String name = "";
				if (TextEditPanel.getContext(owner).getRelation() != null)
				{
					// With a relation named orders and item total, the inserted text is the
					// delimiter, then orders.total, then the delimiter again.
					name = TextEditPanel.getContext(owner).getRelation().getName()+".";
				}
				TextEditPanel.insertText(owner, TAG_DELIMITER+name+item+TAG_DELIMITER);
			}
		}

	}
}
