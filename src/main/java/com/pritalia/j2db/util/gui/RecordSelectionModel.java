/*
 * Keeps a single-record selection over a found set, letting it leave the current record only when
 * every registered form editor agrees to stop editing. selectRecord checks the editors, then
 * selectIndex and updateSelection reject null or prototype records before changing the intervals
 * and firing an event. As a ListDataListener it shifts the selection when rows are added or
 * removed. While locked, insert and remove shifts stop once any change has set the dirty flag,
 * until setSelectionLocked resets it.
 */
package com.pritalia.j2db.util.gui;

import com.pritalia.j2db.FormController;
import com.pritalia.j2db.dataprocessing.IRecordInternal;
import com.pritalia.j2db.dataprocessing.ISwingFoundSet;
import com.pritalia.j2db.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

// selection model for handling losing or gaining selection in views
public class RecordSelectionModel extends DefaultListSelectionModel implements ListDataListener
{

	/**
	 * Synchronized list, kept free of duplicates by addEditor.
	 */
	private final List<FormController> editors;

	private final ISwingFoundSet foundSet;
	private boolean locked = false;
	private boolean dirty = false;

	private static final String TRACE_MESSAGE = decode("");

	// reverses the XOR encoding of the string constants
	private static String decode(String encoded)
	{
		int[] key = { 121, 33, 115, 94, 12 };
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char)(chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}

	public RecordSelectionModel(ISwingFoundSet foundSet)
	{
		this.foundSet = foundSet;
		editors = Collections.synchronizedList(new ArrayList<FormController>(3));
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	public void addEditor(FormController ec)
	{
		if (ec != null && !editors.contains(ec)) editors.add(ec);
	}

	public void removeEditor(FormController ec)
	{
		if (ec != null) editors.remove(ec);
	}

	/**
	 * Works on an array snapshot, so editors added or removed during stopEditing do not change
	 * this pass; editors not editing are skipped, and those stopped before a refusal stay stopped.
	 */
	private boolean canEditorsStop()
	{
		// fails as soon as an editing editor refuses to stop
		for (FormController ed : editors.toArray(new FormController[editors.size()]))
		{
			if (ed.isEditing())
			{
				boolean editorStopOK = ed.stopEditing(false);
				if (!editorStopOK) return false;
			}
		}
		return true;
	}

	@Override
	public void insertIndexInterval(int index, int length, boolean before)
	{
		// When unlocked this always runs; when locked, only the first change since
		// setSelectionLocked gets through, because dirty then stays true.
		if (!locked || !dirty)
		{
			dirty = true;

			super.insertIndexInterval(index, length, before);
		}
	}

	@Override
	public void removeIndexInterval(int index0, int index1)
	{
		if (!locked || !dirty)
		{
			dirty = true;

			if (getSelectionMode() == ListSelectionModel.SINGLE_SELECTION)
			{
				// Example: with record 5 selected and rows 3 to 6 removed from a set now holding
				// 10 records, record 3 is selected; if the set is empty, -1 clears the selection.
				int oldIndex = getSelectedIndex();
				super.removeIndexInterval(index0, index1);
				// make sure that there is always a selection
				if (oldIndex >= index0 && oldIndex <= index1) selectRecord(Math.min(index0, foundSet.getSize() - 1));
			}
			else
			{
				super.removeIndexInterval(index0, index1);
			}
		}
	}

	/**
	 * selects the record on selectedIndex, and returns true if successful. Returns false if the current selection can not be left or the record
	 * can not be selected.
	 * 
	 * @param selectedIndex
	 */
	public boolean selectRecord(int selectedIndex)
	{
		// Reselecting the current index succeeds without asking the editors.
		if (selectedIndex != getSelectedIndex())
		{
			if (!canLeaveSelection())
			{
				return false;
			}

			return selectIndex(selectedIndex, false, true);
		}
		return true;
	}

	public boolean canLeaveSelection()
	{
		// With nothing selected there is no edit to stop, so leaving is allowed.
		if (getSelectedIndex() != -1 && !canEditorsStop())
		{
			if (Debug.tracing())
			{
				Debug.trace(TRACE_MESSAGE);
			}
			return false;
		}
		return true;
	}

	private boolean selectIndex(int selectedIndex, boolean replaceSelection, boolean startChanging)
	{
		// An index of -1 skips the record check and clears the selection below.
		if (selectedIndex >= 0)
		{
			IRecordInternal ps = (foundSet).getRecord(selectedIndex);
			if (ps == null || ps == foundSet.getPrototypeState()) return false;
		}

		// The caller's adjusting state is restored after the change.
		boolean v = getValueIsAdjusting();
		setValueIsAdjusting(startChanging);

		if (selectedIndex == -1)
		{
			if (locked) dirty = true;
			clearSelection();
		}
		else
		{
			updateSelection(new int[] { selectedIndex }, replaceSelection);
		}

		setValueIsAdjusting(v);
		return true;
	}

	public int getSelectedIndex()
	{
		int[] indexes = getSelectedIndexes();
		return indexes.length > 0 ? indexes[0] : -1;
	}

	public void setSelectedIndexes(int[] rec)
	{
		updateSelection(rec, false);
	}

	/**
	 * is only called by setSelectedIndexes and selectIndex
	 */
	private void updateSelection(int[] records, boolean replaceSelection)
	{
		if (records == null || records.length <= 0)
		{
			return;
		}

		// All entries other than -1 are checked first, so one null or prototype record leaves the
		// selection unchanged.
		for (int record : records)
		{
			if (record != -1)
			{
				IRecordInternal ps = (foundSet).getRecord(record);
				if (ps == null || ps == foundSet.getPrototypeState())
				{
					return;
				}
			}
		}

		if (locked) dirty = true;

		// True adds the first record to the current selection, false replaces the selection with
		// it; the remaining records are always added.
		if (replaceSelection)
		{
			addSelectionInterval(records[0], records[0]);
		}
		else
		{
			setSelectionInterval(records[0], records[0]);
		}
		for (int i = 1; i < records.length; i++)
			addSelectionInterval(records[i], records[i]);
		fireValueChanged(false);
	}

	public int[] getSelectedIndexes()
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		// With no selection both ends are -1, giving an empty array.
		int min = getMinSelectionIndex();
		int max = getMaxSelectionIndex();
		for (int i = min; i <= max; i++)
		{
			if (isSelectedIndex(i)) list.add(new Integer(i));
		}
		int[] indexes = new int[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			indexes[i] = list.get(i).intValue();
		}
		return indexes;
	}

	public void notifySelectionChanged()
	{
		// Fires with the adjusting flag true, unlike updateSelection, which fires with false.
		fireValueChanged(true);
	}

	/**
	 * 
	 * @param b the new locked state
	 * @return the previous locked state
	 */
	public boolean setSelectionLocked(boolean b)
	{
		boolean old = locked;
		locked = b;
		// Resetting dirty lets the next insert or remove through even if the lock stays on.
		dirty = false;
		return old;
	}

	public void contentsChanged(final ListDataEvent e)
	{

	}

	public void intervalAdded(ListDataEvent e)
	{
		// Turns the inclusive event range into a count: rows 2 to 4 give length 3, inserted before
		// index 2.
		insertIndexInterval(e.getIndex0(), e.getIndex1() - e.getIndex0() + 1, true);
	}

	public void intervalRemoved(ListDataEvent e)
	{
		removeIndexInterval(e.getIndex0(), e.getIndex1());
	}

}
