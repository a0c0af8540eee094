package com.pritalia.j2db.preference;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The preference page choosing the locale of the program: the available locales by their own names, sorted.
 */
public class LocalePanel extends PreferencePanel
{
	private final JList localeList;

	public LocalePanel()
	{
		super();
		setLayout(new BorderLayout());
		Locale[] locales = Locale.getAvailableLocales();
		Arrays.sort(locales, new LocaleNameComparator(this, null));
		localeList = new JList(locales);
		localeList.setCellRenderer(new LocaleListCellRenderer(this, null));
		localeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		localeList.setSelectedValue(Locale.getDefault(), true);
		add(new JScrollPane(localeList), BorderLayout.CENTER);
	}

	public Locale getSelectedLocale()
	{
		return (Locale)localeList.getSelectedValue();
	}

	public JList getLocaleList()
	{
		return localeList;
	}

	/**
	 * Makes the chosen locale the program's default.
	 */
	public void handleOK()
	{
		Locale locale = getSelectedLocale();
		if (locale != null)
		{
			Locale.setDefault(locale);
			JComponent.setDefaultLocale(locale);
		}
	}
}
