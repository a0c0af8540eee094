package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Solution;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The form manager of the Swing client with a menu of the solution's forms: choosing one shows it (on the Swing
 * thread, with the window blocked meanwhile).
 */
public class SwingFormManager extends FormManager implements ActionHandler
{
	private final JMenu formsMenu = new JMenu();

	public SwingFormManager(IApplication application, FormWindow mainPanel)
	{
		super(application, mainPanel);
	}

	public JMenu getFormsMenu()
	{
		return formsMenu;
	}

	/**
	 * The solution is open: its forms go into the forms menu, titled with the solution's name.
	 */
	@Override
	protected void onSolutionSet(Solution s)
	{
		super.onSolutionSet(s);
		formsMenu.removeAll();
		formsMenu.setText(s.getName());
		for (String formName : forms.keySet())
		{
			JMenuItem item = new JMenuItem(new DelegatingAction(this));
			item.setText(formName);
			formsMenu.add(item);
		}
	}

	/**
	 * A form chosen in the forms menu (the item's command is the form's name) is shown.
	 */
	public void handleAction(java.awt.event.ActionEvent e)
	{
		application.invokeLater(new FormShowTask(this, e.getActionCommand()));
	}

	@Override
	protected void closeSolution()
	{
		super.closeSolution();
		formsMenu.removeAll();
	}
}
