package com.pritalia.j2db.develop;

import com.pritalia.j2db.util.gui.LoginDialog;

/**
 * Shows the login dialog of a multi-developer repository (on the event thread) and hands back what was entered:
 * {name, password}, or null when it was cancelled.
 */
public class LoginDialogRunner implements Runnable
{
	private final J2DBDeveloper developer;
	private final Object[][] userInfo;
	private final LoginDialog loginDialog;
	private final String developerName;

	public LoginDialogRunner(J2DBDeveloper developer, Object[][] userInfo, LoginDialog loginDialog, String developerName)
	{
		this.developer = developer;
		this.userInfo = userInfo;
		this.loginDialog = loginDialog;
		this.developerName = developerName;
	}

	public void run()
	{
		userInfo[0] = loginDialog.showDialog(developerName);
	}
}
