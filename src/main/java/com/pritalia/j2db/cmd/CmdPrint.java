/*
 * Defines the print command: a static initializer builds five interned strings, which the
 * constructor uses as its first argument, message keys, an image name and command text, and binds
 * the P key with the J2DBClient.menuShortcutKeyMask modifiers.
 */
package com.pritalia.j2db.cmd;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.Messages;

import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.KeyStroke;
import javax.swing.undo.UndoableEdit;

/**
 * Command Print
 * 
 * 
 */
public class CmdPrint extends AbstractCmd
{
	public static int OVERLAP = 0;
	private final static String[] strings;
	static
	{
		// Each of the five entries is built the same way: every character is XORed with a key
		// picked by its index modulo 5, cycling through five keys, then the result is interned.
		String[] strs = new String[5];
		char[] chars1 = "".toCharArray();
		int xorIdx1 = 0;
		// The do-while runs its body before testing, so this guard keeps it from indexing position
		// 0 of an empty array; at index 7, 7 % 5 = 2 selects key 121.
		if (chars1.length > 0) do
		{
			int key;
			switch (xorIdx1 % 5)
			{
				case 0 :
					key = 19;
					break;
				case 1 :
					key = 32;
					break;
				case 2 :
					key = 121;
					break;
				case 3 :
					key = 91;
					break;
				default :
					key = 62;
			}
			chars1[xorIdx1] = (char)(chars1[xorIdx1] ^ key);
			xorIdx1++;
		}
		while (xorIdx1 < chars1.length);
		strs[0] = new String(chars1).intern();

		chars1 = "".toCharArray();
		xorIdx1 = 0;
		if (chars1.length > 0) do
		{
			int key;
			switch (xorIdx1 % 5)
			{
				case 0 :
					key = 19;
					break;
				case 1 :
					key = 32;
					break;
				case 2 :
					key = 121;
					break;
				case 3 :
					key = 91;
					break;
				default :
					key = 62;
			}
			chars1[xorIdx1] = (char)(chars1[xorIdx1] ^ key);
			xorIdx1++;
		}
		while (xorIdx1 < chars1.length);
		strs[1] = new String(chars1).intern();

		chars1 = "".toCharArray();
		xorIdx1 = 0;
		if (chars1.length > 0) do
		{
			int key;
			switch (xorIdx1 % 5)
			{
				case 0 :
					key = 19;
					break;
				case 1 :
					key = 32;
					break;
				case 2 :
					key = 121;
					break;
				case 3 :
					key = 91;
					break;
				default :
					key = 62;
			}
			chars1[xorIdx1] = (char)(chars1[xorIdx1] ^ key);
			xorIdx1++;
		}
		while (xorIdx1 < chars1.length);
		strs[2] = new String(chars1).intern();

		chars1 = "".toCharArray();
		xorIdx1 = 0;
		if (chars1.length > 0) do
		{
			int key;
			switch (xorIdx1 % 5)
			{
				case 0 :
					key = 19;
					break;
				case 1 :
					key = 32;
					break;
				case 2 :
					key = 121;
					break;
				case 3 :
					key = 91;
					break;
				default :
					key = 62;
			}
			chars1[xorIdx1] = (char)(chars1[xorIdx1] ^ key);
			xorIdx1++;
		}
		while (xorIdx1 < chars1.length);
		strs[3] = new String(chars1).intern();

		chars1 = "".toCharArray();
		xorIdx1 = 0;
		if (chars1.length > 0) do
		{
			int key;
			switch (xorIdx1 % 5)
			{
				case 0 :
					key = 19;
					break;
				case 1 :
					key = 32;
					break;
				case 2 :
					key = 121;
					break;
				case 3 :
					key = 91;
					break;
				default :
					key = 62;
			}
			chars1[xorIdx1] = (char)(chars1[xorIdx1] ^ key);
			xorIdx1++;
		}
		while (xorIdx1 < chars1.length);
		strs[4] = new String(chars1).intern();

		// Assigned once after all five entries exist, so the constructor sees a complete array.
		strings = strs;
	}

	public CmdPrint(IApplication application)
	{
		// The single character passed is the first one of the message looked up for strings[1];
		// charAt(0) throws if that message is empty.
		super(application, strings[0], Messages.getString(strings[4]), strings[4],
			Messages.getString(strings[1]).charAt(0), application.loadImage(strings[2]));
		setKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_P, J2DBClient.menuShortcutKeyMask));
		setCommandText(strings[3]);
	}

	/**
	 * @see com.pritalia.j2db.cmd.AbstractCmd#doIt(java.util.EventObject)
	 */
	@Override
	public UndoableEdit doIt(EventObject e)
	{
		return null;
	}
}
