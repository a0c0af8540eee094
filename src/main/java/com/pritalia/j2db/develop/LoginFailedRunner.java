package com.pritalia.j2db.develop;

import javax.swing.JOptionPane;

/**
 * Tells the developer that logging in to the multi-developer repository failed: the repository is not loaded.
 */
public class LoginFailedRunner implements Runnable
{
	private final J2DBDeveloper developer;

	public LoginFailedRunner(J2DBDeveloper developer)
	{
		this.developer = developer;
	}

	public void run()
	{
		JOptionPane.showMessageDialog(developer.getMainApplicationFrame(), "Login failed", developer.getApplicationName(), JOptionPane.ERROR_MESSAGE);
	}
}
