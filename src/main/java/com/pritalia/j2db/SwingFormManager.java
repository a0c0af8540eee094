package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Solution;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The form manager of the Swing client with a menu of the solution's forms: choosing one shows it (on the Swing
 * thread, with the window blocked meanwhile).
 */
public class SwingFormManager extends FormManager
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
			JMenuItem item = new JMenuItem(formName);
			item.addActionListener(e -> application.invokeLater(new FormShowTask(this, formName)));
			formsMenu.add(item);
		}
	}

	@Override
	protected void closeSolution()
	{
		super.closeSolution();
		formsMenu.removeAll();
	}
}
