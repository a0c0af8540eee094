/*
 * Labels media entries in a list for the import dialog, using that dialog's active solution and
 * its flattened module list to find where each Media comes from. Values that are not Media, and
 * media belonging to the active solution, pass unchanged to the default label rendering.
 */
package com.pritalia.j2db.property;

import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.Solution;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Displays the media name plus the module name when the media comes from a module other than the current solution.
 */
class MediaListRenderer extends DefaultListCellRenderer
{
	private static final String modulePrefix;

	final MediaImportDialog owner;

	MediaListRenderer(MediaImportDialog owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		if (value instanceof Media)
		{
			int solutionId = ((Media)value).getRootObject().getID();
			// The media's root object ID is matched against solution IDs, first the active
			// solution's and then each module's.
			if (owner.activeSolution.getSolution().getSolutionID() != solutionId)
			{
				Solution[] modules = owner.activeSolution.getFlattenedSolution().getModules();
				for (int a = 0; a < modules.length; a++)
				{
					Solution module = modules[a];
					if (module.getSolutionID() == solutionId)
					{
						// Only the first module with a matching ID is used, giving name, prefix,
						// module name and a closing bracket; if none matches, the Media object
						// itself goes to the default renderer, which shows its toString.
						value = ((Media)value).getName() + modulePrefix + module.getName() + ']';
						break;
					}
				}
			}
		}

		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}

	static
	{
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			// Key cycle by index modulo 5 is 110, 24, 57, 14, 121.
			chars[i] ^= ((((i % 5) == 3) ? 14 : (((i % 5) == 1) ? 24 : (((i % 5) == 2) ? 57 : (((i % 5) == 0) ? 110 : 121)))));
		}
		modulePrefix = (new String(chars)).intern();
	}
}
