/*
 * Applies the search field's text to the i18n panel, then wraps the panel's table model in a fresh
 * header-click sorter, installs it on the table and refreshes the view.
 */
package com.pritalia.j2db.property;

import com.pritalia.j2db.util.TableSorter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SearchActionListener implements ActionListener
{
	final I18NPanel panel;

	SearchActionListener(I18NPanel i18nPanel)
	{
		panel = i18nPanel;
	}


	public void actionPerformed(ActionEvent e)
	{
		I18NPanel.applySearch(panel, I18NPanel.getSearchField(panel).getText());
		TableSorter sort = new TableSorter(panel.getTableModel());
		sort.setReallocateIndexesOnUpdate(false);
		sort.addMouseListenerToHeaderInTable(panel.getI18NTable());
		panel.getI18NTable().setModel(sort);
		I18NPanel.updateView(panel);
	}
}
