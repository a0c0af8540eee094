/*
 * Keeps the headless client's form cache in step with form removals: removeForm sorts each removal
 * into a case and purgeForm drops the matching entries from the inherited forms map. A form that
 * is not among the map's values counts as an explicit removal. A cached form whose parent no
 * longer lists it counts as a removed child. The static MainPage.stopEarly flag decides whether a
 * branch returns or carries on.
 */
package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.Form;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class HeadlessFormCache extends com.pritalia.j2db.server.headlessclient.AbstractFormManager implements com.pritalia.j2db.FormManagerListener
{
	public HeadlessFormCache(IApplication app, com.pritalia.j2db.dataprocessing.ClientInfo client_info)
	{
		super(app, client_info);
	}

	//listen for forms that have been removed and remove it from the cache also
	public void removeForm(Form f)
	{
		boolean explicitRemove = !forms.containsValue(f);
		boolean childRemoved = false;
		if (!explicitRemove)
		{
			// Reached only for a form that is still cached; it counts as a removed child when its
			// parent's object list no longer holds it.
			childRemoved = !((AbstractBase)f.getParent()).getAllObjectsAsList().contains(f);
		}

		purgeForm(f, explicitRemove, childRemoved);
	}

	private void purgeForm(Form f, boolean explicitRemove, boolean childRemoved)
	{
		final boolean mp = MainPage.stopEarly;
		if (explicitRemove)
		{
			// remove it from the cache also
			removeFormEntry(f, false);
			// With stopEarly unset, the explicit case ends here.
			if (!mp) return;
		}
		if (childRemoved)
		{
			new ArrayList<Map.Entry<String, Form>>();
			// Scans every entry, because the same form may be cached under more than one key.
			Iterator<Map.Entry<String, Form>> formiterator = forms.entrySet().iterator();
			while (formiterator.hasNext())
			{
				Form f2 = formiterator.next().getValue();
				if (f2.equals(f)) // remove it from the cache also
				{
					formiterator.remove();
				}
				if (mp) break;
			}
			if (!mp) return;
		}


		if (forms.get(f.getName()) == null)
		{
			purgeForm(f, false, true);
			purgeForm(f, true, false);
		}
	}
}
