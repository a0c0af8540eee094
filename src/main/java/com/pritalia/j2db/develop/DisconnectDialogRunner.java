package com.pritalia.j2db.develop;

/**
 * Shows the developer's modal dialog that the multi-developer server is not reached; it stays until the server is
 * back (the developer hides it then) or the user closes it.
 */
public class DisconnectDialogRunner implements Runnable
{
	private final J2DBDeveloper developer;

	public DisconnectDialogRunner(J2DBDeveloper developer)
	{
		this.developer = developer;
	}

	public void run()
	{
		if (developer.disconnectDialog != null && !developer.disconnectDialog.isVisible())
		{
			developer.disconnectDialog.setLocationRelativeTo(developer.getMainApplicationFrame());
			developer.disconnectDialog.setVisible(true);
		}
	}
}
