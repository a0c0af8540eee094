/*
 * A mutable holder for the parts of a page header: title, script and style snippets, settings and
 * extra header contents. The getters return the live lists, so additions made by callers change
 * this object. setScripts and setStyles replace whole lists, while headerContents is final and can
 * only change in place.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.util.value.IValueMap;

public class HeaderData
{
	private CharSequence title;
	private List<CharSequence> scripts = new ArrayList<CharSequence>();
	private List<CharSequence> styles = new ArrayList<CharSequence>();
	private IValueMap settings;
	private final List<CharSequence> headerContents = new ArrayList<CharSequence>();

	HeaderData()
	{
	}

	public final CharSequence getTitle()
	{
		return title;
	}

	public final void setTitle(CharSequence title)
	{
		this.title = title;
	}

	public final List<CharSequence> getScripts()
	{
		return scripts;
	}

	public final void setScripts(List<CharSequence> scripts)
	{
		this.scripts = scripts;
	}

	public final List<CharSequence> getStyles()
	{
		return styles;
	}

	public final void setStyles(List<CharSequence> styles)
	{
		this.styles = styles;
	}

	public void setSettings(IValueMap settings)
	{
		this.settings = settings;
	}

	public IValueMap getSettings()
	{
		return settings;
	}

	public List<CharSequence> getHeaderContents()
	{
		return headerContents;
	}
}
