package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.FormController;

import org.apache.wicket.markup.html.WebPage;

/**
 * The page of a web client: it shows the form of its controller.
 */
public class MainPage extends WebPage
{
	public static boolean stopEarly;

	private final transient FormController controller;

	public MainPage(FormController controller)
	{
		this.controller = controller;
		add(new WebForm("form", controller)); //$NON-NLS-1$
	}

	public FormController getController()
	{
		return controller;
	}
}
