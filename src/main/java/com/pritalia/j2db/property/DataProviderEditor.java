package com.pritalia.j2db.property;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.develop.property.PersistComboBoxEditor;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;

/**
 * Picks the data provider of a field by name: a variable, an aggregate or a calculation of the solution; the list
 * shows the persists themselves.
 */
public class DataProviderEditor extends PersistComboBoxEditor
{
	J2DBClient application;

	public DataProviderEditor()
	{
		// sorted type ids
		super(new int[] { IRepository.SCRIPTVARIABLES, IRepository.AGGREGATEVARIABLES, IRepository.SCRIPTCALCULATIONS }, true);
		setRenderer(new PersistListRenderer(this, true));
	}

	@Override
	public void init(IApplication app)
	{
		application = app instanceof J2DBClient ? (J2DBClient)app : null;
		super.init(app);
	}

	@Override
	protected Object itemFor(IPersist persist, String name)
	{
		return persist;
	}
}
