package com.pritalia.j2db.preference;

import java.util.Comparator;
import java.util.Locale;

class LocaleNameComparator implements Comparator
{
	// The calling class.
	final LocalePanel owner;

	/**
	 * Constructor for the LocaleNameComparator.
	 * 
	 * @param localepanel The calling class.
	 */
	private LocaleNameComparator(LocalePanel localepanel)
	{
		owner = localepanel;
	}

	/**
	 * Compares the display names of the two <code>Locale</code>s.
	 */
	public int compare(Object locale1, Object locale2)
	{
		final String name1 = ((Locale)locale1).getDisplayName((Locale)locale1);
		final String name2 = ((Locale)locale2).getDisplayName((Locale)locale2);

		return name1.compareToIgnoreCase(name2);
	}

	LocaleNameComparator(LocalePanel localepanel, SyntheticAccessTag syntheticaccesstag)
	{
		this(localepanel);
	}
}
