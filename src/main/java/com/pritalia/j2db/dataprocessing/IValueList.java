package com.pritalia.j2db.dataprocessing;

import javax.swing.ComboBoxModel;

/**
 * The values a combo or lookup offers: the shown values, and the real values stored in the record.
 */
public interface IValueList extends ComboBoxModel
{
	public Object getRealElementAt(int index);

	public int realValueIndexOf(Object realValue);

	/**
	 * The index of a shown value, or -1.
	 */
	public int indexOf(Object displayValue);

	/**
	 * Whether the list stores other values (real values) than it shows.
	 */
	public boolean hasRealValues();
}
