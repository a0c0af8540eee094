/*
 * Builds the developer's general preference page: a label with the application name and client
 * version, one with the settings file, and a check box for bit 2 of the developer's filter. The
 * check box is read from the filter once, here, and written back only in handleOK.
 */
package com.pritalia.j2db.develop.preferences;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.preference.PreferencePanel;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * The developer's general page: its version and the settings file it uses, and whether the modes tool bar shows
 * (filter bit 2).
 */
public class DeveloperPreferencePanel extends PreferencePanel
{
	private final J2DBDeveloper developer;
	private final JCheckBox modesToolbar = new JCheckBox("Modes tool bar");

	public DeveloperPreferencePanel(J2DBDeveloper developer)
	{
		this.developer = developer;
		setName(developer.getApplicationName());
		setLayout(new GridLayout(0, 1, 5, 5));
		add(new JLabel(developer.getApplicationName() + " " + ClientVersion.getVersion()));
		add(new JLabel(String.valueOf(developer.getSettings() instanceof com.pritalia.j2db.util.Settings ? ((com.pritalia.j2db.util.Settings)developer
			.getSettings()).getFile() : null)));
		// Ticked means bit 2 is clear.
		modesToolbar.setSelected((developer.getFilter() & 2) != 2);
		add(modesToolbar);
	}

	@Override
	public void handleOK()
	{
		int filter = developer.getFilter();
		// Every other bit is kept: ticking a filter of 6 gives 4, and unticking 4 gives 6.
		developer.setFilter(modesToolbar.isSelected() ? filter & ~2 : filter | 2);
	}
}
