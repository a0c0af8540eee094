/*
 * Wraps a Swing LookAndFeelInfo as a list entry for the theme panel. A null info stands for an
 * entry labelled with a translated message fetched through the owning panel. Two entries count as
 * equal when both wrap null, or when both wrap infos with the same class name.
 */
package com.pritalia.j2db.preference;

import com.pritalia.j2db.util.Utils;

import javax.swing.UIManager.LookAndFeelInfo;

class LookAndFeelItem
{
	private final LookAndFeelInfo info;

	final ThemePanel owner;

	/**
	 * Holds two strings, both built in the static block with the same five-key cycle.
	 */
	private static final String[] texts;

	LookAndFeelItem(ThemePanel panel, LookAndFeelInfo look_and_feel_info)
	{
		owner = panel;
		info = look_and_feel_info;
	}

	public String toString()
	{
		// The null entry has no look-and-feel name, so its label comes from the owner's translated
		// message for texts[0].
		if (info == null)
		{
			return ThemePanel._access$000(owner).getI18NMessage(texts[0]);
		}
		// Every occurrence of texts[1] is removed from the look-and-feel name to form the shown
		// label.
		return Utils.stringReplace(info.getName(), texts[1], "");
	}

	public LookAndFeelInfo getInfo()
	{
		return info;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof LookAndFeelItem)
		{
			LookAndFeelItem look_and_feel_item = (LookAndFeelItem)obj;
			if (info == null && look_and_feel_item.info == null)
			{
				return true;
			}
			// Equality uses only the class name, so two infos with different display names but the
			// same class match.
			if (info != null && look_and_feel_item.info != null
				&& info.getClassName().equals(look_and_feel_item.info.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	static 
	{
		// decode the obfuscated message strings
		String[] strings = new String[2];
		char[] ac = "".toCharArray();
		for (int j = 0; j < ac.length; j++)
		{
			int key;
			// Key by position modulo 5. For example, position 6 gives 6 % 5 = 1 and key 41.
			switch (j % 5)
			{
				case 0 :
					key = 108;
					break;
				case 1 :
					key = 41;
					break;
				case 2 :
					key = 88;
					break;
				case 3 :
					key = 127;
					break;
				default :
					key = 49;
					break;
			}
			ac[j] = (char)(ac[j] ^ key);
		}

		strings[0] = new String(ac).intern();
		char[] ac1 = "".toCharArray();
		// The second string uses the same key cycle as the first.
		for (int i1 = 0; i1 < ac1.length; i1++)
		{
			int key;
			switch (i1 % 5)
			{
				case 0 :
					key = 108;
					break;
				case 1 :
					key = 41;
					break;
				case 2 :
					key = 88;
					break;
				case 3 :
					key = 127;
					break;
				default :
					key = 49;
					break;
			}
			ac1[i1] = (char)(ac1[i1] ^ key);
		}

		strings[1] = new String(ac1).intern();
		texts = strings;
	}
}
