package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.persistence.IPersist;

import org.apache.wicket.Component;

/**
 * Visits the components made for the elements (persists) of a form.
 */
public interface PersistVisitor
{
	public void handlePersist(IPersist persist, Component comp);
}
