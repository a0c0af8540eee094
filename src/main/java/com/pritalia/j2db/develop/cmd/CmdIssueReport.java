/*
 * Builds a plain text report and shows it in a scrollable text area. The report holds the
 * application name and client version, the Java version and operating system, and the settings,
 * with any setting whose key mentions a password left out.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.undo.UndoableEdit;

/**
 * Writes an issue report: the version, the system and the settings (without passwords) into a text the user can copy.
 */
public class CmdIssueReport extends DeveloperCmd
{
	public CmdIssueReport(J2DBDeveloper developer)
	{
		super(developer, "Issue report");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		StringBuilder report = new StringBuilder();
		report.append(developer.getApplicationName()).append(' ').append(ClientVersion.getVersion()).append('\n');
		report.append(System.getProperty("java.version")).append(' ').append(System.getProperty("os.name")).append('\n');
		// Sorting the keys in a TreeSet lists the settings in the same order on every run.
		for (Object key : new TreeSet<Object>(developer.getSettings().keySet()))
		{
			// The key check ignores case and matches any part of the key, so keys such as
			// "db.Password" or "passwordHint" are both left out.
			if (!String.valueOf(key).toLowerCase().contains("password")) report.append(key).append('=').append(developer.getSettings().get(key)).append('\n');
		}
		// The text area stays editable, so the user can select all of the report and copy it.
		JTextArea text = new JTextArea(report.toString(), 20, 60);
		JOptionPane.showMessageDialog(getParent(), new JScrollPane(text), (String)getValue(NAME), JOptionPane.PLAIN_MESSAGE);
		return null;
	}
}
