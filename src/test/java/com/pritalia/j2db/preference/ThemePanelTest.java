/*
 * Checks the look-and-feel preference page on the Swing event thread. The combo starts with a
 * default item without info, followed by installed look and feels shown by name. With Metal
 * active, "Metal" is preselected. Choosing Nimbus and calling handleOK must install it and update
 * the open window, after which the old look and feel is restored on every window.
 */
package com.pritalia.j2db.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.J2DBClient;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.junit.Test;

/**
 * The look and feel preference page: the default item and the installed look and feels by name, the chosen one set on
 * the open windows.
 */
public class ThemePanelTest
{
	@Test
	public void listsLookAndFeelsAndAppliesChoice() throws Exception
	{
		// Runs on the event thread; an assertion error thrown here reaches the test wrapped in an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			String old = UIManager.getLookAndFeel().getClass().getName();
			try
			{
				// Starts from Metal so the expected preselected item is known.
				UIManager.setLookAndFeel(new MetalLookAndFeel());
				ThemePanel panel = new ThemePanel(new J2DBClient());
				JComboBox combo = panel.getLookAndFeelCombo();
				// Item 0 is the default entry and carries no look-and-feel info.
				assertNull(((LookAndFeelItem)combo.getItemAt(0)).getInfo());
				assertEquals("Metal", combo.getSelectedItem().toString());
				JFrame frame = new JFrame();
				frame.getContentPane().add(panel);
				// The panel sits in a packed window, so handleOK has an open component tree to
				// update.
				frame.pack();
				// Starts at 1 to skip the default item and selects the entry named "Nimbus".
				for (int i = 1; i < combo.getItemCount(); i++)
				{
					if (combo.getItemAt(i).toString().equals("Nimbus")) combo.setSelectedIndex(i);
				}
				panel.handleOK();
				assertTrue(UIManager.getLookAndFeel() instanceof NimbusLookAndFeel);
				// Nimbus is built on Synth, so the combo's UI class name containing "Synth" shows
				// the window was updated.
				assertTrue(combo.getUI().getClass().getName(), combo.getUI().getClass().getName().contains("Synth"));
				frame.dispose();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			finally
			{
				try
				{
					// Restored by class name, then every window's component tree is updated so
					// later tests see the old look.
					UIManager.setLookAndFeel(old);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
				for (Window window : Window.getWindows())
					SwingUtilities.updateComponentTreeUI(window);
			}
		});
	}
}
