/*
 * Reads the developer's settings file as ISO-8859-1 text into a text area inside an OK/Cancel
 * dialog. On OK it writes the text back in the same charset and has the Settings object reload
 * from that file. It does nothing unless the settings are a Settings with a file, and Cancel
 * leaves the file untouched.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EventObject;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.undo.UndoableEdit;

/**
 * Shows the settings file of the developer for editing; OK writes it back and reloads the settings.
 */
public class CmdPreferencesFile extends DeveloperCmd
{
	public CmdPreferencesFile(J2DBDeveloper developer)
	{
		super(developer, "Settings file");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		Properties settings = developer.getSettings();
		if (!(settings instanceof Settings) || ((Settings)settings).getFile() == null) return null;
		File file = ((Settings)settings).getFile();
		try
		{
			// ISO-8859-1 maps each byte to one char, so reading and writing keep every byte as it
			// was. The area is 25 rows by 80 columns.
			JTextArea text = new JTextArea(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1), 25, 80);
			if (JOptionPane.showConfirmDialog(getParent(), new JScrollPane(text), file.getPath(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
			{
				// The write comes before loadFromFile so the reload sees the edited text. If the
				// write throws, the reload is skipped.
				Files.write(file.toPath(), text.getText().getBytes(StandardCharsets.ISO_8859_1));
				((Settings)settings).loadFromFile(file);
			}
		}
		catch (Exception ex)
		{
			// Errors are reported with the file path, so the message names the file involved.
			developer.reportError(file.getPath(), ex);
		}
		return null;
	}
}
