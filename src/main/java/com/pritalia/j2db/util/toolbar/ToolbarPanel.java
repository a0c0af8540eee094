package com.pritalia.j2db.util.toolbar;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * The panel above the main window's content that holds its tool bars in rows; it finds them by name and tells where
 * each one is (row and position in the row), so the window can keep their places in its settings.
 */
public class ToolbarPanel extends JPanel
{
	private final Map<String, Toolbar> toolbars = new LinkedHashMap<String, Toolbar>();

	public ToolbarPanel()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	/**
	 * Adds the tool bars in their order, a new row for each new y.
	 */
	public void addToolbars(List<ToolbarInfo> infos)
	{
		JPanel row = null;
		int rowY = Integer.MIN_VALUE;
		for (Iterator<ToolbarInfo> it = infos.iterator(); it.hasNext();)
		{
			ToolbarInfo info = it.next();
			if (row == null || info.getY() != rowY)
			{
				row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
				row.setAlignmentX(Component.LEFT_ALIGNMENT);
				add(row);
				rowY = info.getY();
			}
			Toolbar toolbar = info.getToolbar();
			toolbar.setVisible(info.isVisible());
			toolbars.put(toolbar.getName(), toolbar);
			row.add(toolbar);
		}
		revalidate();
	}

	public Toolbar getToolBar(String name)
	{
		return toolbars.get(name);
	}

	public String[] getToolBarNames()
	{
		return toolbars.keySet().toArray(new String[toolbars.size()]);
	}

	public void setToolbarVisible(String name, boolean visible)
	{
		Toolbar toolbar = toolbars.get(name);
		if (toolbar != null)
		{
			toolbar.setVisible(visible);
			revalidate();
		}
	}

	/**
	 * @return the position of the tool bar in its row, -1 when unknown
	 */
	public int getToolbarX(String name)
	{
		Toolbar toolbar = toolbars.get(name);
		if (toolbar == null || toolbar.getParent() == null) return -1;
		Component[] inRow = toolbar.getParent().getComponents();
		for (int i = 0; i < inRow.length; i++)
		{
			if (inRow[i] == toolbar) return i;
		}
		return -1;
	}

	/**
	 * @return the row of the tool bar, -1 when unknown
	 */
	public int getToolbarY(String name)
	{
		Toolbar toolbar = toolbars.get(name);
		if (toolbar == null) return -1;
		Component[] rows = getComponents();
		for (int i = 0; i < rows.length; i++)
		{
			if (rows[i] == toolbar.getParent()) return i;
		}
		return -1;
	}
}
