package com.pritalia.j2db.develop;

import java.awt.Component;

/**
 * Whether script errors were reported since the developer last showed them: the status bar's error label shows it,
 * and the component given (when there is one) is repainted on each change.
 */
public class ErrorStatus
{
	private final J2DBDeveloper developer;
	private final Component view;
	private boolean errorState;

	public ErrorStatus(J2DBDeveloper developer, Component view)
	{
		this.developer = developer;
		this.view = view;
	}

	public boolean isErrorState()
	{
		return errorState;
	}

	public void setErrorState(boolean errorState)
	{
		this.errorState = errorState;
		if (view != null) view.repaint();
	}
}
