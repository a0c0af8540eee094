package com.pritalia.j2db.ui;

import com.pritalia.j2db.util.ReadOnlyComponent;

/**
 * A panel that shows another form (a tab's or a split's), through a relation or not, loading it when first needed.
 */
public interface IFormLookupPanel extends ReadOnlyComponent
{
	public String getFormName();

	public String getRelationName();
}
