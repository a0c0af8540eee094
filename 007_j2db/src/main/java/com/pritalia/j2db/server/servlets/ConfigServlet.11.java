package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.BatchManager;
import com.pritalia.j2db.server.shared.IBatchClient;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet serving the server configuration pages.
 */
@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	public static int mode;

	/** Texts used to build the pages. */
	private static final String[] STRINGS;

	private static String escapeText(String text)
	{
		return text == null ? null : Utils.escapeMarkup(text);
	}

	/**
	 * Write the status of the batch clients, allowing to execute (re)configuration commands as well.
	 */
	private void writeBatchStatus(HttpServletRequest req, PrintWriter out)
	{
		boolean modified = mode != 0;
		out.println(STRINGS[54]);
		out.println(STRINGS[36]);
		out.print(STRINGS[3]);
		out.print(STRINGS[517]);
		out.println(STRINGS[46]);
		out.println(STRINGS[4]);
		out.println(STRINGS[25]);
		out.println(STRINGS[15]);
		String errorMessage = null, statusMessage = null;
		BatchManager batchManager = ApplicationServer.getInstance().getBatchManager();
		String solutionName = null;
		String user = null, password = null, passwordConfirm = null;
		String arguments = null;
		if (STRINGS[561].equals(req.getParameter(STRINGS[127])))
		{
			solutionName = req.getParameter(STRINGS[538]);
			arguments = req.getParameter(STRINGS[424]);
			password = req.getParameter(STRINGS[391]);
			passwordConfirm = req.getParameter(STRINGS[387]);
			user = req.getParameter(STRINGS[536]);
			if (!password.equals(passwordConfirm))
			{
				password = null;
				passwordConfirm = null;
				errorMessage = STRINGS[545];
			}
			else if (batchManager != null)
			{
				try
				{
					batchManager.createBatchClientProcess(solutionName, arguments, password, user, false);
					batchManager.storeSettings();
					ApplicationServer.getInstance().getSettings().save();
				}
				catch (Exception e)
				{
					errorMessage = escapeText(e.getMessage());
				}
			}
		}
		else if (STRINGS[559].equals(req.getParameter(STRINGS[527])) ||
			STRINGS[539].equals(req.getParameter(STRINGS[527])))
		{
			try
			{
				batchManager.setBatchClientsDisabled(STRINGS[539].equals(req.getParameter(STRINGS[527])));
				batchManager.storeSettings();
				ApplicationServer.getInstance().getSettings().save();
			}
			catch (Exception e)
			{
				errorMessage = escapeText(e.getMessage());
			}
		}
		else if (batchManager != null)
		{
			boolean skipCheck = modified;
			for (Enumeration en = req.getParameterNames(); skipCheck || en.hasMoreElements(); skipCheck = false)
			{
				String key = (String)en.nextElement();
				if (key.startsWith(STRINGS[547]))
				{
					IBatchClient bp = (IBatchClient)batchManager.getBatchClientProcesses().get(
						Utils.getAsInteger(key.substring(STRINGS[547].length())));
					if (bp != null && !bp.isValid())
					{
						batchManager.startBatchClientProcess(bp);
						Exception ex = bp.getStartupException();
						if (ex == null)
						{
							statusMessage = STRINGS[530];
						}
						else
						{
							errorMessage = escapeText(ex.getMessage());
						}
					}
					else
					{
						statusMessage = STRINGS[573];
					}
					break;
				}
				else if (key.startsWith(STRINGS[575]))
				{
					IBatchClient bp = (IBatchClient)batchManager.getBatchClientProcesses().get(Utils.getAsInteger(key.substring(STRINGS[575].length())));
					if (bp == null || !bp.isValid())
					{
						statusMessage = STRINGS[553];
						break;
					}
					bp.shutDown(true);
					if (modified) statusMessage = STRINGS[553];
					break;
				}
				else if (key.startsWith(STRINGS[512]))
				{
					try
					{
						int nBatchClient = Utils.getAsInteger(key.substring(STRINGS[512].length()));
						IBatchClient bp = (IBatchClient)batchManager.getBatchClientProcesses().get(nBatchClient);
						if (bp != null)
						{
							if (bp.isValid())
							{
								bp.shutDown(true);
							}
						}
						batchManager.getBatchClientProcesses().remove(nBatchClient);
						batchManager.storeSettings();
						ApplicationServer.getInstance().getSettings().save();

					}
					catch (Exception e)
					{
						errorMessage = escapeText(e.getMessage());
					}
					break;
				}
				else if (key.startsWith(STRINGS[514]))
				{
					try
					{
						IBatchClient bp = (IBatchClient)batchManager.getBatchClientProcesses().get(
							Utils.getAsInteger(key.substring(STRINGS[514].length())));
						if (bp != null)
						{
							if (bp.isValid())
							{
								bp.shutDown(true);
							}
							bp.setDisabled(STRINGS[539].equalsIgnoreCase(req.getParameter(key)));
						}
						batchManager.storeSettings();
						ApplicationServer.getInstance().getSettings().save();
					}
					catch (Exception e)
					{
						errorMessage = escapeText(e.getMessage());
					}
					break;
				}
			}
		}
		out.println(STRINGS[520] + escapeText(req.getServletPath() + req.getPathInfo()) + STRINGS[175]);
		out.println(STRINGS[168]);
		out.println(STRINGS[532]);
		out.println(STRINGS[549] + (batchManager.isBatchClientsDisabled() ? STRINGS[531] : STRINGS[521]) + STRINGS[555]);
		out.println(STRINGS[543] + (batchManager.isBatchClientsDisabled() ? STRINGS[559] : STRINGS[539]) + STRINGS[562]);
		out.println(STRINGS[563]);
		out.println(STRINGS[516]);
		out.println(STRINGS[542]);
		out.println(STRINGS[533]);
		out.println(STRINGS[168]);
		out.println(STRINGS[566]);
		out.println(STRINGS[569]);
		try
		{
			// 43 is the root object type of the listed solutions
			RootObjectMetaData[] rootObjectMetaDatas = ApplicationServer.getInstance().getTeamRepository().getRootObjectMetaDatasForType(43);
			for (int j = 0; (modified && j == 0) || j < rootObjectMetaDatas.length; j++)
			{
				RootObjectMetaData rootObjectMetaData = rootObjectMetaDatas[j];
				out.println(STRINGS[560] + (rootObjectMetaData.getName().equals(solutionName) ? STRINGS[511] : "") + ">" +
					rootObjectMetaData + STRINGS[12]);
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		out.println(STRINGS[535]);
		out.println(STRINGS[564] +
			(user != null ? STRINGS[338] + Utils.escapeMarkup(user) + "\"" : "") +
			">");
		out.println(STRINGS[529] +
			(arguments != null ? STRINGS[338] + Utils.escapeMarkup(arguments) + "\"" : "") +
			">");
		out.println(STRINGS[576] +
			(password != null ? STRINGS[338] + Utils.escapeMarkup(password) + "\"" : "") +
			">");
		out.println(STRINGS[574] +
			(passwordConfirm != null ? STRINGS[338] + Utils.escapeMarkup(passwordConfirm) + "\"" : "") +
			">");
		out.println(STRINGS[546]);
		out.println(STRINGS[515]);
		if (errorMessage != null) out.println(STRINGS[410] + errorMessage + STRINGS[134]);
		if (statusMessage != null) out.println(STRINGS[522] + statusMessage + STRINGS[134]);
		try
		{
			List clients = batchManager.getBatchClientProcesses();
			if (clients.size() > 0) // no batch clients, no heading
			{
				out.println(STRINGS[550]);
			}
			for (int i = 0; (modified && i == 0) || i < clients.size(); i++)
			{
				IBatchClient bp = (IBatchClient)clients.get(i);
				out.println(STRINGS[426]);
				out.println(STRINGS[552]);
				out.println(STRINGS[554]);
				out.print(escapeText(bp.getSolutionName()));
				out.println(STRINGS[523]);
				out.println(STRINGS[540] + i + STRINGS[571]);
				out.println(STRINGS[518]);
				out.print(bp.getStartArguments() == null || bp.getStartArguments().length() == 0 ? STRINGS[558] : escapeText(bp.getStartArguments()));
				out.println(STRINGS[66]);
				out.println(STRINGS[548]);
				out.print(bp.getUserName() == null || bp.getUserName().length() == 0 ? STRINGS[558] : escapeText(bp.getUserName()));
				out.println(STRINGS[66]);
				out.println(STRINGS[556]);
				out.print(bp.getStartupException() == null ? STRINGS[537] : escapeText(bp.getStartupException().getMessage()));
				out.println(STRINGS[66]);
				out.println(STRINGS[565]);
				boolean running = bp.isValid();
				if (running)
				{
					out.print(STRINGS[568]);
					out.println(STRINGS[513]);
					out.println(STRINGS[524] + i + STRINGS[567]);
				}
				if (modified || !running)
				{
					out.print(STRINGS[544]);
					out.println(STRINGS[513]);
					// only allow starting if server startup was done.
					if ((ApplicationServer.getInstance().isServerStartup() && !bp.isDisabled()))
					{
						out.println(STRINGS[534] + i + STRINGS[577]);
						if (modified) out.println(STRINGS[445]);
					}
					else
					{
						out.println(STRINGS[445]);
					}
				}
				out.println(STRINGS[66]);
				out.println(STRINGS[525]);
				if (bp.isDisabled())
				{
					out.print(STRINGS[526]);
					if (modified) out.print(STRINGS[519]);
				}
				else
				{
					out.print(STRINGS[519]);
				}
				out.println(STRINGS[513]);
				out.println(STRINGS[572] +
					i + STRINGS[541] +
					(bp.isDisabled() ? STRINGS[559] : STRINGS[539]) +
					STRINGS[175]);
				out.println(STRINGS[66]);
				out.println(STRINGS[31]);
				out.println(STRINGS[557]);
			}
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[551], e);
			out.println(STRINGS[528] + escapeText(e.getMessage()) + STRINGS[570]);
		}
		out.println(STRINGS[31]);
		out.println(STRINGS[8]);
		out.println(STRINGS[35]);
		out.println(STRINGS[25]);
		out.println(STRINGS[45]);
		out.println(STRINGS[31]);
	}

	/**
	 * Write the website for adding a user.
	 */
	private void writeAddUserPage(HttpServletRequest req, PrintWriter out)
	{
		boolean modified = mode != 0;
		out.println(STRINGS[54]);
		out.println(STRINGS[36]);
		out.print(STRINGS[3]);
		out.print(STRINGS[1046]);
		out.println(STRINGS[46]);
		out.println(STRINGS[4]);
		out.println(STRINGS[25]);
		out.println(STRINGS[15]);
		String errorMessage = null, statusMessage = null;
		IUserManager userManager = ApplicationServer.getInstance().getUserManager();
		String clientId = ApplicationServer.getInstance().getClientId();
		try
		{
			int index = userManager.getGroupId(clientId, STRINGS[415]);
			if (index < 0)
			{
				userManager.createGroup(clientId, STRINGS[415]);
			}
		}
		catch (Exception e2)
		{
			errorMessage = escapeText(e2.getMessage());
		}
		String username = null;
		String password = null;
		String passwordConfirm = null;
		String uid = null;
		addUser:
		if (req.getParameter(STRINGS[127]) != null)
		{
			username = req.getParameter(STRINGS[424]);
			password = req.getParameter(STRINGS[391]);
			passwordConfirm = req.getParameter(STRINGS[387]);
			uid = req.getParameter(STRINGS[420]);

			if (username == null || username.trim().length() == 0)
			{
				errorMessage = STRINGS[1032];
				if (!modified) break addUser;
			}
			if (password == null || password.length() == 0 || passwordConfirm == null || passwordConfirm.length() == 0)
			{
				errorMessage = STRINGS[1049];
				if (!modified) break addUser;
			}
			if (!password.equals(passwordConfirm))
			{
				password = null;
				passwordConfirm = null;
				errorMessage = STRINGS[545];
			}
			else if (userManager != null)
			{
				if (uid != null && uid.trim().length() == 0) uid = null;
				try
				{
					username = username.trim();

					int uidint = userManager.getUserIdByUserName(clientId, username);
					if (uidint > 0)
					{
						errorMessage = STRINGS[1036];
						if (!modified) break addUser;
					}
					if (uid != null)
					{
						uidint = userManager.getUserIdByUID(clientId, uid);
					}
					if (uidint > 0)
					{
						errorMessage = STRINGS[1048];
						if (!modified) break addUser;
					}

					int userIndex = userManager.createUser(clientId, username, password, uid, false);
					if (userIndex == -2)
					{
						errorMessage = STRINGS[1037];
						if (!modified) break addUser;
					}
					if (userIndex == -3)
					{
						errorMessage = STRINGS[1033];
						if (!modified) break addUser;
					}
					if (userIndex == -4)
					{
						errorMessage = STRINGS[1043];
						if (modified) statusMessage = STRINGS[1041];
					}
					else
					{
						statusMessage = STRINGS[1041];
					}
				}
				catch (Exception e)
				{
					errorMessage = escapeText(e.getMessage());
				}
			}
		}
		if (ApplicationServer.getInstance().isServerStartup())
		{
			out.println(STRINGS[1039]);
			out.println(STRINGS[1054] + escapeText(req.getServletPath() + req.getPathInfo())
				+ STRINGS[175]);
			out.println(STRINGS[168]);
			out.println(STRINGS[1057]);
			out.println(STRINGS[1047] +
				(username != null ? STRINGS[338] + Utils.escapeMarkup(username) + "\"" : "") + STRINGS[1040]);
			out.println(STRINGS[1042] +
				(password != null ? STRINGS[338] + Utils.escapeMarkup(password) + "\"" : "") + STRINGS[1040]);
			out.println(STRINGS[1051] +
				(passwordConfirm != null ? STRINGS[338] + Utils.escapeMarkup(passwordConfirm) + "\"" : "") + STRINGS[1040]);
			out.println(STRINGS[1045] +
				(uid != null ? STRINGS[338] + Utils.escapeMarkup(uid) + "\"" : "") + STRINGS[1040]);

			out.println(STRINGS[546]);
			out.println(STRINGS[1044]);
			if (errorMessage != null) out.println(STRINGS[410] + errorMessage + STRINGS[134]);
			if (statusMessage != null) out.println(STRINGS[522] + statusMessage + STRINGS[134]);
			out.println(STRINGS[1050]);
			try
			{
				IDataSet userSet = userManager.getUsers(clientId);
				for (int i = 0; (modified && i == 0) || i < userSet.getRowCount(); i++)
				{
					Object[] row = userSet.getRow(i);
					Number userIndex = (Number)row[2];
					String userNameAndUid = (String)row[1];
					out.println(
						STRINGS[1038] +
							escapeText(req.getServletPath() + req.getPathInfo())
							+ STRINGS[1053] + userIndex + STRINGS[175] +
							escapeText(userNameAndUid) +
							STRINGS[1034] +
							escapeText(req.getServletPath() + req.getPathInfo())
							+ STRINGS[1055] + userIndex + STRINGS[1035]);
				}
			}
			catch (Exception e)
			{
				out.println(STRINGS[1056] + escapeText(e.getMessage()) + STRINGS[570]);
				Debug.error(e);
			}
			out.println(STRINGS[31]);
			out.println(STRINGS[8]);
			if (modified) out.println(STRINGS[1052]);
		}
		else
		{
			out.println(STRINGS[1052]);
		}
		out.println(STRINGS[35]);
		out.println(STRINGS[25]);
		out.println(STRINGS[45]);
		out.println(STRINGS[31]);
	}


	/**
	 * Write the website for checking and possibly deleting a user.
	 */
	private void writeDeleteUser(HttpServletRequest req, PrintWriter out, String deleteUserCmd)
	{
		out.println(STRINGS[54]);
		out.println(STRINGS[36]);
		out.print(STRINGS[3]);
		out.print(STRINGS[148]);
		out.println(STRINGS[46]);
		out.println(STRINGS[4]);
		out.println(STRINGS[25]);
		out.println(STRINGS[15]);
		int userIndex = -1;
		try
		{
			userIndex = Integer.parseInt(deleteUserCmd);
		}
		catch (NumberFormatException e)
		{
			// not a number, no user selected
		}
		if (userIndex == -1)
		{
			out.println(STRINGS[142]);
		}
		if (userIndex != -1 || mode != 0)
		{
			String user = null;
			try
			{
				IUserManager userManager = ApplicationServer.getInstance().getUserManager();
				String clientId = ApplicationServer.getInstance().getClientId();
				if (req.getParameter(STRINGS[152]) != null)
				{
					user = userManager.getUserName(clientId, userIndex);
					boolean success = userManager.deleteUser(clientId, userIndex);
					if (!success)
					{
						out.println(STRINGS[150] + Utils.escapeMarkup(user) + STRINGS[144]);
					}

					out.println(STRINGS[149] + Utils.escapeMarkup(user) + STRINGS[144]);
				}
				else
				{
					user = userManager.getUserName(clientId, userIndex);
					out.println(STRINGS[145] + Utils.escapeMarkup(user) + STRINGS[147]);
					out.println(STRINGS[146]);
					out.println(STRINGS[143]);
					out.println(STRINGS[8]);
				}
			}
			catch (Exception e)
			{
				out.println(STRINGS[151] + escapeText(e.getMessage()) + STRINGS[134]);
			}

		}
		out.println(STRINGS[35]);
		out.println(STRINGS[25]);
		out.println(STRINGS[45]);
		out.println(STRINGS[31]);
	}
}
