/*
 * Shows a login dialog, checks the user name and current password with the application server's
 * user manager, then asks for a new password and passes it to setPassword. setPassword gets the
 * user id that the check returned, so the check must come first. A null login, a failed check or
 * an empty new password ends the command without a change.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.util.gui.InputDialog;
import com.pritalia.j2db.util.gui.LoginDialog;

import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * Changes the password of a user of the server: the user name and current password are checked first, then the new one is stored (as a hash).
 */
public class CmdPasswordManager extends DeveloperCmd
{
	public CmdPasswordManager(J2DBDeveloper developer)
	{
		super(developer, "Passwords");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		Object[] login = new LoginDialog(developer.getMainApplicationFrame(), developer, (String)getValue(NAME), false).showDialog(null);
		if (login == null) return null;
		try
		{
			IUserManager um = ApplicationServer.getInstance().getUserManager();
			// login[0] holds the user name and login[1] the password typed in the dialog. A null
			// uid means the pair was not accepted.
			String uid = um.checkPasswordForUserName(developer.getClientID(), (String)login[0], (String)login[1]);
			if (uid == null)
			{
				// A failed check is reported with the user name instead of an exception, and the
				// new password is never asked for.
				developer.reportError((String)getValue(NAME), login[0]);
				return null;
			}
			String password = InputDialog.showInputDialog(getParent(), (String)login[0], (String)getValue(NAME), "", 100, JOptionPane.QUESTION_MESSAGE);
			// The new password dialog is titled with the user name, and an empty entry is treated
			// like a cancel.
			if (password != null && password.length() > 0) um.setPassword(developer.getClientID(), uid, password, true);
		}
		catch (Exception ex)
		{
			developer.reportError((String)getValue(NAME), ex);
		}
		return null;
	}
}
