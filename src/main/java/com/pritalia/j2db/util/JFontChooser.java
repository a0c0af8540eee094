/*
 * Panel that picks a font from the installed families, four style combinations and a size from 1
 * to 200, and keeps a sample field drawn in the chosen font. Each control reports to the panel
 * itself, and every change ends in stateChanged, which rebuilds the font from the three controls.
 * setSelectedFont pushes a font into the controls, and getSelectedFont reads them back.
 */
package com.pritalia.j2db.util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Font chooser panel: family list, style and size, with a sample of the chosen font.
 */
public class JFontChooser extends JPanel implements ListSelectionListener, ChangeListener, ActionListener
{
	/**
	 * Font.BOLD | Font.ITALIC is 3. The combo shows these Integer values, and setSelectedFont
	 * selects one by equal value.
	 */
	private static final Integer[] STYLES = { Integer.valueOf(Font.PLAIN), Integer.valueOf(Font.BOLD), Integer.valueOf(Font.ITALIC), Integer.valueOf(Font.BOLD |
		Font.ITALIC) };

	private final JList families;
	private final JComboBox styles;
	private final JSpinner size;
	private final JTextField sample;

	/**
	 * @param owner the frame the chooser is shown over (its dialog is the caller's)
	 */
	public JFontChooser(Frame owner)
	{
		super(new BorderLayout());
		families = new JList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		families.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		families.addListSelectionListener(this);
		styles = new JComboBox(STYLES);
		styles.addActionListener(this);
		size = new JSpinner(new SpinnerNumberModel(12, 1, 200, 1));
		size.addChangeListener(this);
		sample = new JTextField();
		JPanel south = new JPanel(new BorderLayout());
		south.add(styles, BorderLayout.WEST);
		south.add(size, BorderLayout.EAST);
		south.add(sample, BorderLayout.SOUTH);
		add(new JScrollPane(families), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		// This runs after every field is set, using the panel's own inherited font. The listeners
		// added above fire as it sets the controls, and each one refreshes the sample.
		setSelectedFont(getFont());
	}

	public void setSelectedFont(Font font)
	{
		if (font == null) return;
		families.setSelectedValue(font.getFamily(), true);
		styles.setSelectedItem(Integer.valueOf(font.getStyle()));
		size.setValue(Integer.valueOf(font.getSize()));
		sample.setFont(font);
	}

	public Font getSelectedFont()
	{
		Object family = families.getSelectedValue();
		// When no family is selected, as when the given font's family is not installed, the font
		// last set on the sample is kept.
		if (family == null) return sample.getFont();
		return new Font((String)family, ((Integer)styles.getSelectedItem()).intValue(), ((Number)size.getValue()).intValue());
	}

	public void valueChanged(ListSelectionEvent e)
	{
		stateChanged(null);
	}

	public void actionPerformed(ActionEvent e)
	{
		stateChanged(null);
	}

	public void stateChanged(ChangeEvent e)
	{
		if (sample != null) sample.setFont(getSelectedFont());
	}
}
