package com.pritalia.j2db.preference;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.util.Debug;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;

/**
 * The preference page choosing the look and feel of the program: the system's default or one of the installed ones.
 */
public class ThemePanel extends PreferencePanel
{
	private final IApplication application;
	private final JComboBox lookAndFeelCombo = new JComboBox();

	public ThemePanel(IApplication application)
	{
		super();
		this.application = application;
		setLayout(new BorderLayout());
		lookAndFeelCombo.addItem(new LookAndFeelItem(this, null));
		String current = UIManager.getLookAndFeel() == null ? null : UIManager.getLookAndFeel().getClass().getName();
		for (LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
		{
			LookAndFeelItem item = new LookAndFeelItem(this, info);
			lookAndFeelCombo.addItem(item);
			if (info.getClassName().equals(current)) lookAndFeelCombo.setSelectedItem(item);
		}
		add(lookAndFeelCombo, BorderLayout.NORTH);
	}

	public JComboBox getLookAndFeelCombo()
	{
		return lookAndFeelCombo;
	}

	static IApplication _access$000(ThemePanel panel)
	{
		return panel.application;
	}

	/**
	 * Sets the chosen look and feel (the system's for the default item) and updates the open windows.
	 */
	public void handleOK()
	{
		LookAndFeelItem item = (LookAndFeelItem)lookAndFeelCombo.getSelectedItem();
		if (item == null) return;
		String className = item.getInfo() == null ? UIManager.getSystemLookAndFeelClassName() : item.getInfo().getClassName();
		try
		{
			UIManager.setLookAndFeel(className);
			for (Window window : Window.getWindows())
				SwingUtilities.updateComponentTreeUI(window);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}
}
