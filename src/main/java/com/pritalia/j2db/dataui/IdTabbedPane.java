/*
 * Tabbed pane that implements the component interface by passing enable and visibility calls
 * straight to Swing. It reads its id from a client property whose key is built once when the class
 * loads.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.ui.IComponent;

import javax.swing.JTabbedPane;

/**
 * An implementation of a JTabbedPane that can have identifiers attached to it
 * like other form components.
 */
public class IdTabbedPane extends JTabbedPane implements IComponent
{
	private static final String clientPropertyKey;

	/**
	 * Each character is XOR-ed with one of five values, cycled by position modulo 5. The result is
	 * interned so the key is one shared instance.
	 */
	static
	{
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 56;
					break;
				case 1 :
					key = 67;
					break;
				case 2 :
					key = 81;
					break;
				case 3 :
					key = 66;
					break;
				default :
					key = 23;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		clientPropertyKey = new String(chars).intern();
	}

	public IdTabbedPane()
	{
		super();
	}

	public IdTabbedPane(int tabPlacement)
	{
		super(tabPlacement);
	}

	public IdTabbedPane(int tabPlacement, int tabLayoutPolicy)
	{
		super(tabPlacement, tabLayoutPolicy);
	}

	/**
	 * @see com.pritalia.j2db.ui.IComponent#setComponentEnabled(boolean)
	 */
	public void setComponentEnabled(boolean b)
	{
		setEnabled(b);
	}

	/**
	 * @see com.pritalia.j2db.ui.IComponent#setComponentVisible(boolean)
	 */
	public void setComponentVisible(boolean b)
	{
		setVisible(b);
	}

	/**
	 * @see com.pritalia.j2db.ui.IComponent#getId()
	 */
	public String getId()
	{
		// Returns null when nothing has been stored under the key.
		return (String)getClientProperty(clientPropertyKey);
	}

}
