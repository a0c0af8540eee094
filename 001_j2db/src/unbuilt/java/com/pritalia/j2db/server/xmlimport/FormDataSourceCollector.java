/*
 * Collects the data source of each form met while visiting a persist tree into a set owned by the
 * caller, without descending into the children of any form.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;

import java.util.Set;

class FormDataSourceCollector implements IPersistVisitor
{
	final XmlImporter importer;
	private final Set dataSources;

	FormDataSourceCollector(XmlImporter importer, Set dataSources)
	{
		this.importer = importer;
		this.dataSources = dataSources;
	}

	public Object visit(IPersist persist)
	{
		// type id 3: forms
		if (persist.getTypeID() == 3)
		{
			Form form = (Form)persist;
			// Forms without a data source are skipped, and a data source shared by several forms
			// appears once in the set.
			if (form.getDataSource() != null) dataSources.add(form.getDataSource());
			return CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER;
		}
		return CONTINUE_TRAVERSAL;
	}
}
