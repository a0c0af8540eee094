package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.persistence.Form;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The forms of a client without a window, by name.
 */
public abstract class AbstractFormManager
{
	protected final IApplication application;
	protected final ClientInfo clientInfo;
	protected final Map<String, Form> forms = new ConcurrentHashMap<String, Form>();

	protected AbstractFormManager(IApplication application, ClientInfo clientInfo)
	{
		this.application = application;
		this.clientInfo = clientInfo;
	}

	public void addForm(Form f)
	{
		forms.put(f.getName(), f);
	}

	public Form getForm(String name)
	{
		return forms.get(name);
	}

	/**
	 * Drops the form's entry; with all, every entry that holds this form, else only the one under its name.
	 */
	protected void removeFormEntry(Form f, boolean all)
	{
		if (all) forms.values().removeAll(Collections.singleton(f));
		else forms.remove(f.getName());
	}
}
