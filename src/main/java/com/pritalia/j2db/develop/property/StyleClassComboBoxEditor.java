/*
 * Fills the style class combo box with the class selectors found in the CSS of every style in the
 * developer's solution repository. refresh does the whole job. It reads each style's CSS text,
 * cuts out the declaration blocks so that only selector text is scanned, and collects the names in
 * a sorted set. It then rebuilds the entries with a leading null and puts the current value back.
 */
package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.develop.IDeveloper;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.util.Debug;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks the style class of an element: the class selectors of the styles' CSS in the solution's repository.
 */
public class StyleClassComboBoxEditor extends ComboBoxEditor
{
	/**
	 * The pattern is a dot followed by a name starting with a letter or underscore, and group 1 is
	 * the name without the dot; ".btn-main:hover" yields "btn-main", while ".5em" does not match.
	 */
	private static final Pattern CLASS_SELECTOR = Pattern.compile("\\.([A-Za-z_][-\\w]*)");

	public void refresh(IDeveloper developer)
	{
		// The sorted set drops a class that appears in several styles and orders the names
		// alphabetically.
		TreeSet<String> classes = new TreeSet<String>();
		// A developer that is not a J2DBClient, or one with no solution, leaves only the null
		// entry.
		Solution solution = developer instanceof J2DBClient ? ((J2DBClient)developer).getSolution() : null;
		IRepository repository = solution == null ? null : solution.getRepository();
		if (repository != null)
		{
			try
			{
				RootObjectMetaData[] styles = repository.getRootObjectMetaDatasForType(IRepository.STYLES);
				for (int i = 0; styles != null && i < styles.length; i++)
				{
					IRootObject style = repository.getActiveRootObject(styles[i].getRootObjectId());
					Object css = style instanceof Style ? ((Style)style).getProperty(StaticContentSpecLoader.PROPERTY_CSSTEXT.getPropertyName()) : null;
					if (css == null) continue;
					// the class selectors are the names before a block, not the values inside one
					for (String rules : css.toString().split("\\{[^}]*\\}"))
					{
						Matcher m = CLASS_SELECTOR.matcher(rules);
						while (m.find())
						{
							classes.add(m.group(1));
						}
					}
				}
			}
			catch (Exception e)
			{
				// After a failure the entries still hold the classes gathered before it.
				Debug.error(e);
			}
		}
		ArrayList<String> names = new ArrayList<String>();
		// The null first entry stands for no style class.
		names.add(null);
		names.addAll(classes);
		// The value is read before setData and set again after it, so that rebuilding the entries
		// keeps the current choice.
		Object value = getValue();
		String[] array = names.toArray(new String[names.size()]);
		setData(array, array);
		setValue(value);
	}
}
