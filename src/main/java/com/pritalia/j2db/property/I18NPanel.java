package com.pritalia.j2db.property;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * Panel of the i18n messages: a table of the message keys (key, default text, translation in the chosen locale, edited
 * translation), a locale box, a filter field (filters the keys through the callback), a search field (narrows the rows shown)
 * and a field with the value of the selected key. Edits are kept by key until the panel loads other messages.
 */
public class I18NPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private static final int KEY = 0;
	private static final int VALUE = 1;
	private static final int TRANSLATION = 2;
	private static final int EDITED = 3;

	String defaultLocale;
	MessageKeyLoader callback;

	private final JComboBox localeComboBox;
	private final JTextField filterField;
	private final JTextField searchField;
	private final JTextArea valueField;
	private final JTable table;
	private DefaultTableModel tableModel;
	private String searchText;
	private final Map<String, String> changedValues = new TreeMap<String, String>();

	public I18NPanel(MessageKeyLoader callback, String defaultLocale)
	{
		super(new BorderLayout());
		this.callback = callback;
		this.defaultLocale = defaultLocale;

		Locale[] locales = Locale.getAvailableLocales();
		Arrays.sort(locales, new Comparator<Locale>()
		{
			public int compare(Locale l1, Locale l2)
			{
				return l1.toString().compareTo(l2.toString());
			}
		});
		localeComboBox = new JComboBox();
		for (Locale locale : locales)
		{
			Object[] item = new Object[] { locale.toString(), locale.getDisplayName() };
			localeComboBox.addItem(item);
			if (locale.toString().equals(defaultLocale)) localeComboBox.setSelectedItem(item);
		}
		localeComboBox.setRenderer(new ObjectArrayListRenderer(this));
		localeComboBox.addItemListener(new LocaleSelectionListener(this));

		filterField = new JTextField();
		filterField.addActionListener(new PanelFilterActionListener(this));
		searchField = new JTextField();
		searchField.addActionListener(new SearchActionListener(this));

		table = new JTable();
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				int row = table.getSelectedRow();
				Object value = row == -1 ? null : table.getValueAt(row, EDITED);
				valueField.setText(value == null ? "" : value.toString());
			}
		});
		valueField = new JTextArea(3, 40);
		valueField.addFocusListener(new PanelFocusLossListener(this));

		JPanel fields = new JPanel(new GridLayout(1, 3));
		fields.add(localeComboBox);
		fields.add(filterField);
		fields.add(searchField);
		add(fields, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(new JScrollPane(valueField), BorderLayout.SOUTH);

		if (callback != null) callback.loadLocale(defaultLocale);
		loadMessages();
	}

	/**
	 * Fills the table with the keys of the current locale that pass the filter, with the edits made so far.
	 */
	void loadMessages()
	{
		tableModel = new ConnectionAwareTableModel(this, new Object[4], 0);
		if (callback != null)
		{
			String filter = filterField.getText();
			Collection<MessageEntry> entries = callback.filterEntries(filter.length() == 0 ? null : filter, null, null);
			for (MessageEntry entry : entries)
			{
				String edited = changedValues.containsKey(entry.key) ? changedValues.get(entry.key) : entry.translation;
				tableModel.addRow(new Object[] { entry.key, entry.value, entry.translation, edited });
			}
		}
		removeRowsWithout(searchText);
		table.setModel(tableModel);
		updateView(this);
	}

	/**
	 * Keeps the edited translations of the table (those that differ from the loaded one) by key.
	 */
	void saveChanges()
	{
		if (table.isEditing()) table.getCellEditor().stopCellEditing();
		for (int row = 0; row < tableModel.getRowCount(); row++)
		{
			Object edited = tableModel.getValueAt(row, EDITED);
			Object translation = tableModel.getValueAt(row, TRANSLATION);
			String key = (String)tableModel.getValueAt(row, KEY);
			if (edited != null && !edited.equals(translation)) changedValues.put(key, edited.toString());
			else changedValues.remove(key);
		}
	}

	void handleFilterAction()
	{
		saveChanges();
		loadMessages();
	}

	/**
	 * Sets the edited translation of the selected key.
	 */
	void updateValue(String text)
	{
		int row = table.getSelectedRow();
		if (row != -1 && table.isCellEditable(row, EDITED)) table.setValueAt(text, row, EDITED);
	}

	JTable getI18NTable()
	{
		return table;
	}

	JTextField getFilterField()
	{
		return filterField;
	}

	JTextComponent getValueField()
	{
		return valueField;
	}

	TableModel getTableModel()
	{
		return tableModel;
	}

	static JComboBox getLocaleComboBox(I18NPanel panel)
	{
		return panel.localeComboBox;
	}

	static JTextField getSearchField(I18NPanel panel)
	{
		return panel.searchField;
	}

	/**
	 * Shows only the rows whose key, text or translation holds the text (all rows for an empty text).
	 */
	static void applySearch(I18NPanel panel, String text)
	{
		panel.saveChanges();
		panel.searchText = text;
		panel.loadMessages();
	}

	private void removeRowsWithout(String text)
	{
		if (text == null || text.length() == 0) return;
		for (int row = tableModel.getRowCount() - 1; row >= 0; row--)
		{
			boolean found = false;
			for (int column = KEY; column <= EDITED && !found; column++)
			{
				Object value = tableModel.getValueAt(row, column);
				found = value != null && value.toString().indexOf(text) != -1;
			}
			if (!found) tableModel.removeRow(row);
		}
	}

	static void updateView(I18NPanel panel)
	{
		if (panel.table.getRowCount() > 0) panel.table.setRowSelectionInterval(0, 0);
		else panel.valueField.setText("");
		panel.table.revalidate();
		panel.table.repaint();
	}
}
