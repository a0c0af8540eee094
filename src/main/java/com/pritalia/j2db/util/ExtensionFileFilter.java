package com.pritalia.j2db.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class ExtensionFileFilter extends FileFilter
{
	final String[] extensions;

	ExtensionFileFilter(String[] extensions)
	{
		this.extensions = extensions;
	}

	//The description of this filter
	public String getDescription()
	{
		return extensions[0];
	}

	//Accept all directories and all files ending with one of the extensions.
	public boolean accept(File f)
	{
		for (String extension : extensions)
		{
			if (f.isDirectory())
			{
				return true;
			}

			if (f.getName().toLowerCase().endsWith(extension))
			{
				return true;
			}
		}

		return false;
	}
}
