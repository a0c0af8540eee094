package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.dataprocessing.DataListModel;

import java.awt.BorderLayout;
import java.util.Timer;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * A type-ahead field: typing completes from a value list and selects the matching item in the list below it; the button shows or hides the
 * list, and a click in the list takes its item into the field.
 */
public class ButtonPanel extends JPanel
{
	final IApplication application;
	final DataListModel completionModel;
	final ListSelection selectionModel = new ListSelection();
	final JComponent toggledComponent;
	boolean ignoreDocumentEvents;
	boolean settingText;
	private final JTextField textField = new JTextField();
	private final JList list;

	private static final Timer REFRESH_TIMER = new Timer(true);

	public ButtonPanel(IApplication application, DataListModel completionModel)
	{
		super(new BorderLayout());
		this.application = application;
		this.completionModel = completionModel;
		list = new JList(completionModel);
		list.setSelectionModel(selectionModel);
		list.setCellRenderer(new BlankAwareListCellRenderer(this));
		list.addMouseListener(new ButtonReleaseListener(this));
		toggledComponent = new JScrollPane(list);
		JButton toggle = new JButton();
		toggle.addActionListener(new VisibilityToggleAction(this));
		textField.getDocument().addDocumentListener(new TextChangeListener(this));
		add(textField, BorderLayout.NORTH);
		add(toggledComponent, BorderLayout.CENTER);
		add(toggle, BorderLayout.EAST);
	}

	/**
	 * Shown in a window: the list is read again shortly after (it may have changed since the panel was made), on the Swing thread.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		REFRESH_TIMER.schedule(new ScheduledInvokeTask(this, true), 200);
	}

	static void applyDeferredState(ButtonPanel owner, boolean force)
	{
		owner.refresh(force);
	}

	public JTextField getTextField()
	{
		return textField;
	}

	public JList getList()
	{
		return list;
	}

	public String getText()
	{
		return textField.getText();
	}

	void setText(String text)
	{
		settingText = true;
		try
		{
			textField.setText(text);
		}
		finally
		{
			settingText = false;
		}
	}

	/**
	 * Completes the typed text with the first item that starts with it; the completed part is selected, so that typing goes on over it.
	 */
	void autoComplete()
	{
		final String typed = getText();
		final int index = indexStartingWith(typed);
		if (index < 0) return;
		final String item = String.valueOf(completionModel.getElementAt(index));
		selectionModel.setSelectionInterval(index, index);
		javax.swing.SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				setText(item);
				textField.select(typed.length(), item.length());
			}
		});
	}

	/**
	 * Selects (and shows) the first item of the list that starts with the text; with force the list is read again first.
	 */
	void refresh(boolean force)
	{
		if (force) completionModel.refresh();
		int index = indexStartingWith(getText());
		if (index < 0) selectionModel.clearSelection();
		else
		{
			selectionModel.setSelectionInterval(index, index);
			list.ensureIndexIsVisible(index);
		}
	}

	private int indexStartingWith(String text)
	{
		if (text.length() == 0) return -1;
		for (int i = 0; i < completionModel.getSize(); i++)
		{
			if (String.valueOf(completionModel.getElementAt(i)).toLowerCase().startsWith(text.toLowerCase())) return i;
		}
		return -1;
	}

	/**
	 * The mouse was released in the list: its selected item goes into the field.
	 */
	static void handleRelease(ButtonPanel owner)
	{
		Object value = owner.list.getSelectedValue();
		if (value == null) return;
		owner.ignoreDocumentEvents = true;
		try
		{
			owner.textField.setText(String.valueOf(value));
		}
		finally
		{
			owner.ignoreDocumentEvents = false;
		}
	}

	/**
	 * The list's selection, adjusting while the mouse drags in it.
	 */
	static class ListSelection extends DefaultListSelectionModel
	{
		boolean isAdjusting()
		{
			return getValueIsAdjusting();
		}
	}
}
