package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;

import java.util.concurrent.Executor;

import javax.swing.JScrollPane;

/**
 * The scroll pane of an HTML area that shows a data provider's text; the area loads its documents on the given executor, and passes the
 * focus on as the pane does.
 */
public class DataTreePanel extends JScrollPane
{
	final IApplication application;
	final String componentName;
	final String dataProviderID;
	private final ExecutorTextField area;

	public DataTreePanel(IApplication application, String componentName, String dataProviderID, Executor executor)
	{
		this.application = application;
		this.componentName = componentName;
		this.dataProviderID = dataProviderID;
		area = new ExecutorTextField(this, executor);
		setViewportView(area);
	}

	public void setText(String text)
	{
		area.setText(text);
	}

	public String getText()
	{
		return area.getText();
	}
}
