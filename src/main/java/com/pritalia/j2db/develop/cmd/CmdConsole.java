package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.EventObject;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEdit;

/**
 * Shows the console: a window with all that is written to the standard output and error from now on (both still reach their streams).
 */
public class CmdConsole extends DeveloperCmd
{
	private JDialog window;

	public CmdConsole(J2DBDeveloper developer)
	{
		super(developer, "Console");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (window == null)
		{
			final JTextArea text = new JTextArea(25, 80);
			text.setEditable(false);
			window = new JDialog(developer.getMainApplicationFrame(), (String)getValue(NAME), false);
			window.getContentPane().add(new JScrollPane(text));
			window.pack();
			System.setOut(new PrintStream(new TeeStream(System.out, text), true));
			System.setErr(new PrintStream(new TeeStream(System.err, text), true));
		}
		window.setVisible(true);
		return null;
	}

	/**
	 * Writes to the stream and appends the text to the console's text area (on the event thread).
	 */
	private static class TeeStream extends OutputStream
	{
		private final OutputStream out;
		private final JTextArea text;

		TeeStream(OutputStream out, JTextArea text)
		{
			this.out = out;
			this.text = text;
		}

		@Override
		public void write(int b) throws IOException
		{
			write(new byte[] { (byte)b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			out.write(b, off, len);
			final String s = new String(b, off, len);
			SwingUtilities.invokeLater(() -> text.append(s));
		}

		@Override
		public void flush() throws IOException
		{
			out.flush();
		}
	}
}
