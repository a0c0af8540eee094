package com.pritalia.j2db.develop;

import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The developer's first start: with no settings file yet, the settings (with the server manager's defaults) are
 * written to the working directory's settings file and the repository dialog is shown, to connect to or create the
 * repository.
 */
public class FirstRunSetup
{
	/**
	 * @return whether the settings came from a settings file (a start before wrote it)
	 */
	public static boolean testIfDoneAlready(Properties settings)
	{
		return settings instanceof Settings && ((Settings)settings).getFile() != null && ((Settings)settings).getFile().exists();
	}

	/**
	 * Writes the settings file and shows the repository dialog.
	 *
	 * @return true when the start is to stop here (the repository dialog took over connecting to the repository)
	 */
	public static boolean createALL(J2DBDeveloper developer) throws Exception
	{
		Properties settings = developer.getSettings();
		if (settings instanceof Settings)
		{
			Settings s = (Settings)settings;
			if (s.getFile() == null)
			{
				File file = new File(Settings.FILE_NAME);
				OutputStream out = new FileOutputStream(file);
				try
				{
					s.store(out, null);
				}
				finally
				{
					out.close();
				}
				s.loadFromFile(file);
			}
			else s.save();
		}
		developer.showRespositoryDialog();
		return true;
	}
}
