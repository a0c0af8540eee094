/*
 * Shows the form editor's grid size, grid visibility and snapping as controls filled from the
 * developer's editor when the page is made. handleOK copies them back, the size straight to the
 * editor and the two flags through the developer.
 */
package com.pritalia.j2db.develop.preferences;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.preference.PreferencePanel;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The form designer's page: the grid size, whether the grid shows and whether figs snap to it.
 */
public class EditorPreferencePage extends PreferencePanel
{
	private final J2DBDeveloper developer;
	private final JSpinner gridSize;
	private final JCheckBox gridVisible = new JCheckBox("Grid");
	private final JCheckBox snap = new JCheckBox("Snap to grid");

	public EditorPreferencePage(J2DBDeveloper developer)
	{
		this.developer = developer;
		setName("Editor");
		Editor editor = developer.getEditor();
		// The spinner allows 2 to 100 in steps of 1, and SpinnerNumberModel rejects an initial
		// size outside that range with an IllegalArgumentException.
		gridSize = new JSpinner(new SpinnerNumberModel(editor.getGridSize(), 2, 100, 1));
		gridVisible.setSelected(editor.isGridVisible());
		snap.setSelected(editor.isSnapEnabled());
		setLayout(new GridLayout(0, 2, 5, 5));
		add(new JLabel("Grid size"));
		add(gridSize);
		add(gridVisible);
		add(snap);
	}

	@Override
	public void handleOK()
	{
		Editor editor = developer.getEditor();
		editor.setGridSize(((Number)gridSize.getValue()).intValue());
		developer.setGridVisible(gridVisible.isSelected());
		developer.setSnapEnabled(snap.isSelected());
	}
}
