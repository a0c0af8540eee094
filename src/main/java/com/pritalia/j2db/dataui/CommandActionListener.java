/*
 * Routes an action event's command string to one of five editing operations (clear, copy, select
 * all, cut, paste) on a CommandTarget. It compares the string against a table of command names
 * that a static initializer builds once, when the class loads.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CommandActionListener implements ActionListener
{
	/**
	 * Index order as used in actionPerformed: 0 cut, 1 copy, 2 paste, 3 selectAll, 4 clear.
	 */
	private static final String[/* 5 */] commands;

	// the command names are stored xor-encoded
	static
	{
		String[] encoded = { "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				// The mask repeats every five characters, so position 7 uses the same mask as
				// position 2.
				switch (i % 5)
				{
					case 0 :
						mask = 79;
						break;
					case 1 :
						mask = 25;
						break;
					case 2 :
						mask = 120;
						break;
					case 3 :
						mask = 87;
						break;
					default :
						mask = 84;
						break;
				}
				chars[i] = (char)(chars[i] ^ mask);
			}
			// Interning makes each name the canonical pooled instance for that text.
			decoded[n] = new String(chars).intern();
		}
		commands = decoded;
	}

	final CommandTarget target;

	CommandActionListener(CommandTarget commandTarget)
	{
		this.target = commandTarget;
	}

	public void actionPerformed(ActionEvent actionevent)
	{
		// When DebugFlags.debug is false, the first matching command runs and the method returns;
		// when it is true, the remaining comparisons still run.
		boolean flag = DebugFlags.debug;
		String s = actionevent.getActionCommand();
		if (s.equals(commands[4]))
		{
			target.clear();
			if (!flag)
				return;
		}
		if (s.equals(commands[1]))
		{
			target.copy();
			if (!flag)
				return;
		}
		if (s.equals(commands[3]))
		{
			target.selectAll();
			if (!flag)
				return;
		}
		if (s.equals(commands[0]))
		{
			target.cut();
			if (!flag)
				return;
		}
		if (s.equals(commands[2]))
		{
			target.paste();
		}
	}
}
