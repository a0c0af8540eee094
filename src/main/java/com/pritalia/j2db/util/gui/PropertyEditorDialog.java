/*
 * Modal dialog that frames an editor component with OK and Cancel and reports the choice as an
 * int. The caller first installs the component with setEditorComponent, which packs the dialog and
 * centres it on its owner. It then calls showDialog, which blocks in setVisible(true) until
 * actionPerformed or cancel stores the answer and hides the dialog.
 */
package com.pritalia.j2db.util.gui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.util.JEscapeDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The modal dialog that shows a property editor's custom editor with OK and Cancel. An action of the editor itself
 * (a double click in a list, for example) accepts the edit too.
 */
public class PropertyEditorDialog extends JEscapeDialog implements IPropertyEditorDialog, ActionListener
{
	private final JButton okButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
	private final JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
	private Component editorComponent;
	private int answer;

	public PropertyEditorDialog(JFrame owner, IApplication application, String title)
	{
		super(owner, title, true);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
	}

	public void setEditorComponent(Component c)
	{
		// Drops the previous editor so the CENTER slot holds only the new one.
		if (editorComponent != null) getContentPane().remove(editorComponent);
		editorComponent = c;
		if (c != null) getContentPane().add(c, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(getOwner());
	}

	public int showDialog()
	{
		// Reset first, so a hide that sets no answer reads as cancel (0).
		answer = 0;
		setVisible(true);
		return answer;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Any source except the cancel button, not only okButton, gives 1.
		answer = e.getSource() == cancelButton ? 0 : 1;
		setVisible(false);
	}

	@Override
	protected void cancel()
	{
		answer = 0;
		setVisible(false);
	}
}
