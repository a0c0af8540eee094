package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.dataprocessing.DataListModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A data field that looks its value up in a value list: typing at the end completes from the list (when the list is not fixed), other
 * edits show the list under the field, where a click takes an item. The list follows the field's width.
 */
public class DataLookupField extends DataField
{
	final DataListModel lookupModel;
	final JPopupMenu popup = new JPopupMenu();
	boolean settingValue;
	private boolean changingText;
	private final JList list;

	public DataLookupField(IApplication application, DataListModel lookupModel)
	{
		super(application);
		this.lookupModel = lookupModel;
		list = new JList(lookupModel);
		list.setFocusable(false);
		list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				int index = list.locationToIndex(e.getPoint());
				if (index >= 0) setChangingText(String.valueOf(DataLookupField.this.lookupModel.getElementAt(index)));
				popup.setVisible(false);
			}
		});
		popup.setFocusable(false);
		popup.add(new JScrollPane(list));
		getDocument().addDocumentListener(new DataLookupFieldDocumentListener(this));
		addComponentListener(new DataLookupFieldResizeListener(this));
	}

	@Override
	public void setValueObject(Object value)
	{
		settingValue = true;
		try
		{
			super.setValueObject(value);
		}
		finally
		{
			settingValue = false;
		}
	}

	private void setChangingText(String text)
	{
		changingText = true;
		try
		{
			setText(text);
		}
		finally
		{
			changingText = false;
		}
	}

	static boolean isChangingText(DataLookupField field)
	{
		return field.changingText;
	}

	/**
	 * Completes the typed text with the first item starting with it, the completed part selected.
	 */
	void autoComplete()
	{
		final String typed = getText();
		for (int i = 0; i < lookupModel.getSize(); i++)
		{
			final String item = String.valueOf(lookupModel.getElementAt(i));
			if (item.toLowerCase().startsWith(typed.toLowerCase()) && item.length() > typed.length())
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						setChangingText(item);
						select(typed.length(), item.length());
					}
				});
				return;
			}
		}
	}

	/**
	 * Shows the list under the field, selecting the first item that starts with the text; with focus the list takes the focus.
	 */
	void showPopup(boolean focus)
	{
		if (!isShowing()) return;
		String typed = getText().toLowerCase();
		for (int i = 0; i < lookupModel.getSize(); i++)
		{
			if (typed.length() > 0 && String.valueOf(lookupModel.getElementAt(i)).toLowerCase().startsWith(typed))
			{
				list.setSelectedIndex(i);
				list.ensureIndexIsVisible(i);
				break;
			}
		}
		popup.setPopupSize(getWidth(), popup.getPreferredSize().height);
		popup.show(this, 0, getHeight());
		if (focus) list.requestFocusInWindow();
	}

	/**
	 * The field was resized: the shown list takes its width.
	 */
	static void _access$300(DataLookupField field)
	{
		field.popup.setPopupSize(field.getWidth(), field.popup.getHeight());
		field.popup.show(field, 0, field.getHeight());
	}
}
