/*
 * Spinner section that keeps the column length in step both ways: user changes go to the
 * controller, and refresh copies the controller's length and enabled state back into the spinner.
 */
package com.pritalia.j2db.util.gui;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The second section: the length of the column, open only while the type chosen in its source section has one.
 */
class SecondPanel extends JPanel
{
	private final SectionController controller;
	final JSpinner lengthSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
	private JPanel source;

	SecondPanel(final SectionController controller)
	{
		this.controller = controller;
		lengthSpinner.setValue(Integer.valueOf(controller.getLength()));
		lengthSpinner.addChangeListener(e -> {
			int length = ((Integer)lengthSpinner.getValue()).intValue();
			// Without this comparison, refresh's own setValue would call setLength, which
			// refreshes the whole panel again.
			if (length != controller.getLength()) controller.setLength(length);
		});
		add(lengthSpinner);
	}

	void setSource(JPanel source)
	{
		this.source = source;
	}

	void refresh()
	{
		// Stays disabled until a source has been set.
		lengthSpinner.setEnabled(source != null && source.isEnabled() && controller.hasLength());
		if (!Integer.valueOf(controller.getLength()).equals(lengthSpinner.getValue())) lengthSpinner.setValue(Integer.valueOf(controller.getLength()));
	}
}
