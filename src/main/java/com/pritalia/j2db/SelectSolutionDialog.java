package com.pritalia.j2db;

import com.pritalia.j2db.persistence.SolutionMetaData;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * The dialog in which the user picks the solution to open: a list of the solutions, OK and cancel; a double click on a
 * solution picks it.
 */
public class SelectSolutionDialog extends JDialog
{
	private final JList<SolutionMetaData> list;
	private final JButton okButton;
	private SolutionMetaData selected;

	public SelectSolutionDialog(Frame owner, SolutionMetaData[] solutions)
	{
		super(owner, true);
		list = new JList<SolutionMetaData>(solutions);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectedIndex(0);
		list.addMouseListener(new DoubleClickButtonListener(this));
		okButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
		okButton.addActionListener(e -> {
			selected = list.getSelectedValue();
			dispose();
		});
		JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		cancelButton.addActionListener(e -> {
			selected = null;
			dispose();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}

	static JButton _access$000(SelectSolutionDialog dialog)
	{
		return dialog.okButton;
	}

	JList<SolutionMetaData> getList()
	{
		return list;
	}

	/**
	 * The solution picked, null when the dialog was cancelled or closed.
	 */
	public SolutionMetaData getSelectedSolution()
	{
		return selected;
	}
}
