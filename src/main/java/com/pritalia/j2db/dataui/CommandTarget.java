package com.pritalia.j2db.dataui;

import java.awt.Component;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A scrolled text area with a context menu of editing commands (cut, copy, paste, select all, clear); a click that opens no menu runs its
 * action command, the popup trigger its right-click command.
 */
public class CommandTarget extends JScrollPane
{
	private final JTextArea textArea = new JTextArea();
	private final EventExecutor commandSupport = new EventExecutor();
	private JPopupMenu popupMenu;

	public CommandTarget()
	{
		setViewportView(textArea);
		addMouseListener(new PopupMouseListener(this));
		addMouseListener(new RightClickMouseListener(this));
	}

	/**
	 * Moves the focus to the text area's pane once the events queued now are handled.
	 */
	public void requestFocusLater()
	{
		SwingUtilities.invokeLater(new FocusRequestTask(this));
	}

	public JTextArea getTextArea()
	{
		return textArea;
	}

	public EventExecutor getEventExecutor()
	{
		return commandSupport;
	}

	/**
	 * The context menu: its items run the commands named by their action commands.
	 */
	public void setPopupMenu(JPopupMenu menu)
	{
		popupMenu = menu;
		CommandActionListener listener = new CommandActionListener(this);
		for (Component item : menu.getComponents())
		{
			if (item instanceof javax.swing.AbstractButton) ((javax.swing.AbstractButton)item).addActionListener(listener);
		}
	}

	static JPopupMenu getPopupMenu(CommandTarget ct)
	{
		return ct.popupMenu;
	}

	static EventExecutor getCommandSupport(CommandTarget ct)
	{
		return ct.commandSupport;
	}

	void runCommand0()
	{
		textArea.cut();
	}

	void runCommand1()
	{
		textArea.copy();
	}

	void runCommand2()
	{
		textArea.paste();
	}

	void runCommand3()
	{
		textArea.selectAll();
	}

	void runCommand4()
	{
		textArea.setText("");
	}
}
