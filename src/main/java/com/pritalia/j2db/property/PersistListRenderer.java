/*
 * Refines the server list renderer's label for data provider choices. Persistent objects whose
 * solution is not the editor's application solution get that solution's name appended, and columns
 * are shown by their title. The base renderer runs first, so its icon, font, alignment and tooltip
 * settings stay and only the text changes.
 */
package com.pritalia.j2db.property;

import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.Solution;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;

class PersistListRenderer extends ServerListRenderer
{
	final DataProviderEditor dataProviderEditor;

	PersistListRenderer(DataProviderEditor dataProviderEditor, boolean showTooltips)
	{
		super(showTooltips);
		this.dataProviderEditor = dataProviderEditor;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		Component listCellRendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof IPersist && listCellRendererComponent instanceof JLabel)
		{
			JLabel label = (JLabel)listCellRendererComponent;
			IPersist persist = (IPersist)value;
			// The root object is cast to Solution, so each IPersist listed here must have a
			// Solution as its root.
			Solution solution = (Solution)persist.getRootObject();
			// This is a reference comparison: only the very same Solution instance as the
			// application's counts as local.
			if (dataProviderEditor.application.getSolution() != solution)
			{
				label.setText(label.getText() + solutionPrefix + solution.getName() + ")"); //$NON-NLS-1$
			}
			// Returning here means the column-title step below is never applied to IPersist
			// values.
			return listCellRendererComponent;
		}

		if (value instanceof Column && listCellRendererComponent instanceof JLabel)
		{
			JLabel label = (JLabel)listCellRendererComponent;
			label.setText(((Column)value).getTitle());
		}
		return listCellRendererComponent;
	}

	private static final String solutionPrefix;

	static
	{
		char[] chars = "".toCharArray(); //$NON-NLS-1$
		for (int i = 0; i < chars.length; i++)
		{
			// Key cycle by index modulo 5 is 109, 21, 61, 33, 63.
			chars[i] ^= ((((i % 5) == 3) ? 33
				: (((i % 5) == 1) ? 21
					: (((i % 5) == 2) ? 61
						: (((i % 5) == 0) ? 109
							: 63)))));
		}
		solutionPrefix = (new String(chars)).intern();
	}
}
