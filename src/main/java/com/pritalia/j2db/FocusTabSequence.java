/*
 * Builds a form's keyboard focus order from the components gathered for each data renderer. Parts
 * are walked in form order, and each component with a non-negative tab number is grouped under
 * that number in a sorted map. The groups are then flattened in ascending order into numbered
 * focus entries, whose indexes advance by ItemSizer sizes. A held-back renderer may be inserted
 * after the last-ranked component of part types 1, 2 or 3.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.Part;
import com.pritalia.j2db.persistence.TabSequenced;
import com.pritalia.j2db.ui.IDataRenderer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.FocusCycleEntry;
import com.pritalia.j2db.util.ISupplyFocusChilderen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class FocusTabSequence
{
	private static final String traceMessage;
	static
	{
		// decodes the trace message, key depends on the character position
		char[] chars = "".toCharArray();
		int index = 0;
		do
		{
			chars[index] ^= (index % 5 == 0 ? 53 : (index % 5 == 1 ? 59 : (index % 5 == 2 ? 55 : (index % 5 == 3 ? 122 : 79))));
			index++;
		}
		while (index < chars.length);
		traceMessage = new String(chars).intern();
	}

	/**
	 * Returns null when renderers is null; otherwise a list, which may be empty.
	 */
	public static <T> List<FocusCycleEntry<T>> computeTabSequence(SortedMap<IDataRenderer, SortedMap> renderers, IFormUI formUI, ItemSizer<T> itemSizer)
	{
		if (renderers == null)
		{
			Debug.trace(traceMessage);
			return null;
		}
		IDataRenderer footerDataRenderer = null;
		// Holds the highest tab number seen in part types 1, 2 and 3; starting at -1 lets the
		// first non-negative number win.
		int footerNr = -1;

		Object lastTabObject = null;

		SortedMap newMap = new TreeMap();
		FormController formController = formUI.getController();
		Form form = formController.getForm();
		for (Iterator iterator = form.getParts(); iterator.hasNext();)
		{
			Part part = (Part)iterator.next();
			// The part type is used directly as an index into the controller's renderer array.
			IDataRenderer dataRenderer = formController.getDataRenderers()[part.getPartType()];
			if (dataRenderer != null)
			{
				// in these views this renderer is inserted after the last summary tab object instead
				if ((form.getView() == 2 || form.getView() == 3) && part.getPartType() == 5)
				{
					// The components of this renderer are not added to the sequence themselves;
					// the renderer is only spliced in as one entry later.
					footerDataRenderer = dataRenderer;
				}
				else
				{
					SortedMap sm = renderers.get(dataRenderer);
					if (sm != null)
					{
						for (Iterator i = sm.entrySet().iterator(); i.hasNext();)
						{
							Map.Entry entry = (Map.Entry)i.next();
							TabSequenced tabSequenced = (TabSequenced)entry.getKey();
							// Components with a negative tab number are left out of the focus
							// order.
							if (tabSequenced.getTabSeq() >= 0)
							{
								Object object = entry.getValue();
								List list = new ArrayList();
								// A component that supplies focus children is replaced by those
								// children in order, unless it has none; then it stands for
								// itself.
								if (!(object instanceof ISupplyFocusChilderen)) list.add(object);
								else
								{
									Object[] children = ((ISupplyFocusChilderen)object).getFocusChilderen();
									if (children == null || children.length == 0)
									{
										list.add(object);
									}
									else
									{
										for (int j = 0; j < children.length; j++)
											list.add(children[j]);
									}
								}
								if (part.getPartType() == 2 || part.getPartType() == 1 || part.getPartType() == 3)
								{
									// Using >= lets a later entry with an equal number take over.
									// The last item of its list becomes the anchor for the footer
									// renderer.
									if (tabSequenced.getTabSeq() >= footerNr)
									{
										lastTabObject = list.get(list.size() - 1);
										footerNr = tabSequenced.getTabSeq();
									}
								}
								Integer nrInt = new Integer(tabSequenced.getTabSeq());
								// Components that share a tab number, even across parts, are
								// joined in the order met, so ties keep part order.
								if (!newMap.containsKey(nrInt))
								{
									newMap.put(nrInt, list);
								}
								else
								{
									List newList = (List)newMap.get(nrInt);
									newList.addAll(list);
									newMap.put(nrInt, newList);
								}
							}
						}
					}
				}
			}
		}
		List list = new ArrayList();
		// Indexes start at 1 and each entry advances by its size; for example, sizes 1, 3 and 1
		// give indexes 1, 2 and 5.
		int index = 1;
		for (Iterator itt = newMap.keySet().iterator(); itt.hasNext();)
		{
			List nl = (List)newMap.get((Integer)itt.next());
			for (Iterator it2 = nl.iterator(); it2.hasNext();)
			{
				T dr = (T)it2.next();
				list.add(new FocusCycleEntry<T>(index, dr));
				index = index + itemSizer.size(dr);
				// Matching uses equals, so the footer renderer is inserted after each object equal
				// to the anchor.
				if (footerDataRenderer != null && lastTabObject != null && dr.equals(lastTabObject))
				{
					list.add(new FocusCycleEntry<T>(index, (T)footerDataRenderer));
					index = index + itemSizer.size((T)footerDataRenderer);
				}
			}
		}
		// Without an anchor, the footer renderer is appended last with index 0 rather than a
		// sequence index.
		if (lastTabObject == null && footerDataRenderer != null)
		{
			list.add(new FocusCycleEntry<T>(0, (T)footerDataRenderer));
		}
		return list;
	}
}
