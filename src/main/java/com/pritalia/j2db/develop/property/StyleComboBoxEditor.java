/*
 * Lists the names of all styles in the repository of the developer's solution, after a leading
 * null entry for no style. The current value is kept across the refresh.
 */
package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.develop.IDeveloper;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the style of a form by name, from the styles in the solution's repository; the first entry is none.
 */
public class StyleComboBoxEditor extends ComboBoxEditor
{
	public void refresh(IDeveloper developer)
	{
		List<String> names = new ArrayList<String>();
		// The null entry is added before any lookup, so it is there even without a solution or
		// repository.
		names.add(null);
		Solution solution = developer instanceof J2DBClient ? ((J2DBClient)developer).getSolution() : null;
		if (solution != null && solution.getRepository() != null)
		{
			try
			{
				RootObjectMetaData[] styles = solution.getRepository().getRootObjectMetaDatasForType(IRepository.STYLES);
				for (int i = 0; styles != null && i < styles.length; i++)
				{
					names.add(styles[i].getName());
				}
			}
			catch (Exception e)
			{
				// On failure the names read so far stay in the list.
				Debug.error(e);
			}
		}
		// The value is saved before setData and restored after it.
		Object value = getValue();
		String[] array = names.toArray(new String[names.size()]);
		setData(array, array);
		setValue(value);
	}
}
