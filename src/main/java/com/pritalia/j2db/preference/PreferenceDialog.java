/*
 * Modal dialog with one tab per added preference page, plus OK and Cancel buttons. OK calls
 * handleOK on each page in the order the pages were added and then hides the dialog. Cancel and
 * the window close button only hide it.
 */
package com.pritalia.j2db.preference;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * The preferences of the application: a tab per preference page; OK has every page apply what was changed on it.
 */
public class PreferenceDialog extends JDialog
{
	private final JTabbedPane tabs = new JTabbedPane();
	private final List<PreferencePanel> pages = new ArrayList<PreferencePanel>();

	public PreferenceDialog(Frame owner, String title)
	{
		// Modal, so showDialog blocks until the dialog is hidden.
		super(owner, title, true);
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		ok.addActionListener(e -> {
			// Changes are applied before hiding, so they are in effect when showDialog returns.
			handleOK();
			setVisible(false);
		});
		cancel.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter acts as OK.
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	public void addPreferencePage(PreferencePanel page)
	{
		pages.add(page);
		// A page without a name is titled by its simple class name.
		tabs.addTab(page.getName() == null ? page.getClass().getSimpleName() : page.getName(), page);
	}

	public List<PreferencePanel> getPreferencePages()
	{
		// The live list is returned, so adding to it skips the tab.
		return pages;
	}

	/**
	 * Has every page apply its changes.
	 */
	public void handleOK()
	{
		for (PreferencePanel page : pages)
		{
			page.handleOK();
		}
	}

	public void showDialog()
	{
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
