package com.pritalia.j2db.develop;

import javax.swing.JOptionPane;

/**
 * Tells the developer that the server's client host refused to register it (no licence left): the commands stop
 * working when the command manager's time runs out.
 */
public class RegistrationFailedRunner implements Runnable
{
	private final J2DBDeveloper developer;

	public RegistrationFailedRunner(J2DBDeveloper developer)
	{
		this.developer = developer;
	}

	public void run()
	{
		JOptionPane.showMessageDialog(developer.getMainApplicationFrame(), "Not registered at the server", developer.getApplicationName(), JOptionPane.WARNING_MESSAGE);
	}
}
