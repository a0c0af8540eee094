package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.persistence.IPersist;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.wicket.Component;

/**
 * The components of a list's record view: the template component of each element, and for each row's component the element it shows.
 */
public class RecordView implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<IPersist, Component> templates = new LinkedHashMap<IPersist, Component>();
	private final Map<Component, IPersist> persists = new HashMap<Component, IPersist>();
	private final boolean wrapAll;

	/**
	 * @param wrapAll each element of a row is wrapped in its own container, not only the named ones
	 */
	public RecordView(boolean wrapAll)
	{
		this.wrapAll = wrapAll;
	}

	public void addTemplate(IPersist persist, Component template)
	{
		templates.put(persist, template);
	}

	public IPersist getPersist(Component component)
	{
		return persists.get(component);
	}

	static boolean _access$100(RecordView view)
	{
		return view.wrapAll;
	}

	static Map<Component, IPersist> _access$200(RecordView view)
	{
		return view.persists;
	}

	static Map<IPersist, Component> _access$500(RecordView view)
	{
		return view.templates;
	}
}
