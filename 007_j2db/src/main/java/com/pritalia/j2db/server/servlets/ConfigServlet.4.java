package com.pritalia.j2db.server.servlets;
import com.pritalia.j2db.dataprocessing.ClientDataCoordinator;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.database.ConfiguredServer;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.util.GroupedTableFormatter;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.Utils;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Level;

@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	/**
	 * Servlet instances serve concurrent requests, so this set is synchronized.
	 */
	private final Set<String> activeNames = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * volatile so a change made by one request thread is seen by the others.
	 */
	private volatile Level logLevel = null;

	private static final LockGroupInfo lockGroupInfo;

	private static final TransactionGroupInfo transactionGroupInfo;

	/**
	 * Writes a full page listing the current locks, grouped and formatted by lockGroupInfo.
	 */
	private void printLocks(HttpServletRequest request, PrintWriter writer)
	{
		Map locks = ApplicationServer.getInstance().getDataServer().getLocks();

		writer.println(strings[54]); //$NON-NLS-1$
		writer.println(strings[36]); //$NON-NLS-1$
		writer.print(strings[3]); //$NON-NLS-1$
		writer.print(strings[706]); //$NON-NLS-1$
		writer.println(strings[46]); //$NON-NLS-1$
		writer.println(strings[4]); //$NON-NLS-1$
		writer.println(strings[25]); //$NON-NLS-1$
		writer.println(strings[15]); //$NON-NLS-1$
		writer.println(strings[703]); //$NON-NLS-1$
		writer.println(strings[704]); //$NON-NLS-1$
		writer.println(strings[702]); //$NON-NLS-1$
		writer.println(strings[168]); //$NON-NLS-1$
		writer.println(strings[281]); //$NON-NLS-1$
		// The servlet path and path info come from the request, so they are escaped before being
		// written into the page.
		writer.println(strings[160] + Utils.escapeMarkup(request.getServletPath() + request.getPathInfo()) + strings[701]); //$NON-NLS-1$
		writer.println(strings[705]); //$NON-NLS-1$
		// The same lockGroupInfo is given to group and format so that both steps use the same
		// grouping.
		writer.println(GroupedTableFormatter.format((Map)GroupedTableFormatter.group(locks.entrySet(), lockGroupInfo), lockGroupInfo));

		writer.println(strings[31]); //$NON-NLS-1$
		writer.println(strings[35]); //$NON-NLS-1$
		writer.println(strings[25]); //$NON-NLS-1$
		writer.println(strings[45]); //$NON-NLS-1$
		writer.println(strings[31]); //$NON-NLS-1$
	}

	/**
	 * Works in two steps. Without the confirm parameter it only checks the target and prints a
	 * confirmation form. With it, it releases locks under the application server's own client id.
	 * doMode 11 releases everything. 12 releases all locks of server "target". 13 releases all
	 * locks of table "server.table". 14 releases one lock of "server.table", whose key comes from
	 * a request parameter. Any other doMode prints only the page frame.
	 */
	private void processLockRelease(HttpServletRequest request, PrintWriter writer, int doMode, String target)
	{
		ConfiguredServer server = null;
		Table table = null;
		Set updaters;
		// Declared outside the switch because the form code after the switch reads strTemp.
		String strTemp = null;

		writer.println(strings[54]); //$NON-NLS-1$
		writer.println(strings[36]); //$NON-NLS-1$
		writer.print(strings[3]); //$NON-NLS-1$
		writer.print(strings[660]); //$NON-NLS-1$
		writer.println(strings[46]); //$NON-NLS-1$
		writer.println(strings[4]); //$NON-NLS-1$
		writer.println(strings[25]); //$NON-NLS-1$
		writer.println(strings[15]); //$NON-NLS-1$

		// The locks are released only when this parameter is present, else only a confirmation is shown
		if (request.getParameter(strings[152]) != null) { //$NON-NLS-1$
			ClientDataCoordinator clientDataCoordinator = ApplicationServer.getInstance().getDataServer();
			Map map = clientDataCoordinator.getLocks();
			Iterator iter = map.entrySet().iterator();
			writer.println(strings[659]); //$NON-NLS-1$
			switch (doMode)
			{
				case 11 :
				{ // Unlock all locks of all tables
					while (iter.hasNext())
					{
						Map.Entry entry = (Map.Entry)iter.next();
						Pair detect = (Pair)entry.getKey();
						Map _locks = (Map)entry.getValue();
						try
						{
							// Passes a copy of the lock keys, not the live key view of _locks, so
							// the release gets a fixed set of keys.
							Set requests = new HashSet(_locks.keySet());
							clientDataCoordinator.releaseLocks(ApplicationServer.getInstance().getClientId(), (String)detect.getLeft(),
								(String)detect.getRight(), requests);
							writer.println(strings[676] + detect.getRight() + strings[671] + detect.getLeft() + strings[673]); //$NON-NLS-1$
						}
						catch (Exception ex)
						{
							// A failure on one table is reported and the loop goes on with the
							// remaining tables.
							writer.println(strings[670] + detect.getRight() + strings[671] + detect.getLeft() + strings[197] + ex.getMessage()
								+ strings[455]);
						}
					}
					break;
				}
				case 12 :
				{ // Unlock all locks of the tables of one server
					// Gets "Server"
					try
					{
						server = (ConfiguredServer)ApplicationServer.getInstance().getServerManager().getServer(target, false, false);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (server == null) {
						writer.println(strings[677] + Utils.escapeMarkup(target) + strings[489]); //$NON-NLS-1$
						break;
					}
					while (iter.hasNext())
					{
						Map.Entry entry = (Map.Entry)iter.next();
						Pair detect = (Pair)entry.getKey();
						Map _locks = (Map)entry.getValue();
						// The lock map is keyed by Pair(server, table), so the left side is the
						// server name. The match is exact and case-sensitive.
						if (!target.equals(detect.getLeft())) continue;
						try
						{
							Set requests = new HashSet(_locks.keySet());
							clientDataCoordinator.releaseLocks(ApplicationServer.getInstance().getClientId(), (String)detect.getLeft(),
								(String)detect.getRight(), requests);
							writer.println(strings[676] + detect.getRight() + strings[671] + detect.getLeft() + strings[673]); //$NON-NLS-1$
						}
						catch (Exception ex)
						{
							writer.println(strings[670] + detect.getRight() + strings[671] + detect.getLeft() + strings[197] + ex.getMessage()
								+ strings[455]);
						}
					}
					break;
				}
				case 13 :
				{ // Unlock all locks of one table, target is encoded as server.table
					String encoded = target;
					int index = encoded.indexOf("."); //$NON-NLS-1$
					// A valid target has at least one character before the first dot and one after
					// it. "db.orders" gives index 2 and length 9, which passes the check (9 ≥ 4).
					// "db." (length 3 < 4) and ".t" (index 0) are rejected. Only the first dot
					// splits, so "db.a.b" means server "db" and table "a.b".
					if (index < 1 || encoded.length() < index + 2) { // Wrong encoded
						writer.println(strings[669]); //$NON-NLS-1$
						break;
					}
					String serverName = encoded.substring(0, index);
					// Gets "Server"
					try
					{
						server = (ConfiguredServer)ApplicationServer.getInstance().getServerManager().getServer(serverName, false, false);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (server == null) {
						writer.println(strings[677] + Utils.escapeMarkup(serverName) + strings[489]); //$NON-NLS-1$
						break;
					}
					// Gets "Table"
					String tableName = encoded.substring(index + 1);
					try
					{
						table = server.getTable(tableName);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (table == null) {
						writer.println(strings[675] + Utils.escapeMarkup(tableName) + strings[489]); //$NON-NLS-1$
						break;
					}
					Pair detect = new Pair(serverName, tableName);
					// A fresh Pair is used as the key, so this lookup finds an entry only if Pair
					// equality compares the server and table names.
					Map _locks = (Map)map.get(detect);
					if (_locks == null) {
						// Could be that existence of lock was already deleted or non existant at all
						writer.println(strings[661] + tableName + strings[671] + serverName + strings[194]); //$NON-NLS-1$
						break;
					}
					// Unlocks all requests in target table
					try
					{
						Set requests = new HashSet(_locks.keySet());
						clientDataCoordinator.releaseLocks(ApplicationServer.getInstance().getClientId(), serverName,
							tableName, requests);
						writer.println(strings[676] + detect.getRight() + strings[671] + detect.getLeft() + strings[673]); //$NON-NLS-1$
						break;
					}
					catch (Exception ex)
					{
						writer.println(strings[670] + detect.getRight() + strings[671] + detect.getLeft() + strings[197] + ex.getMessage()
							+ strings[455]);
						break;
					}
				}
				case 14 :
				{ // Unlock one lock of a table, target is encoded as server.table
					String encoded = target;
					int index = encoded.indexOf("."); //$NON-NLS-1$
					if (index < 1 || encoded.length() < index + 2) { // Wrong encoded
						writer.println(strings[678]); //$NON-NLS-1$
						break;
					}
					String serverName = encoded.substring(0, index);
					// Gets "Server"
					try
					{
						server = (ConfiguredServer)ApplicationServer.getInstance().getServerManager().getServer(serverName, false, false);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (server == null) {
						writer.println(strings[677] + Utils.escapeMarkup(serverName) + strings[489]); //$NON-NLS-1$
						break;
					}
					// Gets "Table"
					String tableName = encoded.substring(index + 1);
					try
					{
						table = server.getTable(tableName);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (table == null) {
						writer.println(strings[675] + Utils.escapeMarkup(tableName) + strings[489]); //$NON-NLS-1$
						break;
					}
					// A missing or whitespace-only lock key gets the same message as a malformed
					// target. A non-blank value is used untrimmed.
					strTemp = request.getParameter(strings[663]);
					if (strTemp == null || strTemp.trim().length() == 0) {
						writer.println(strings[678]); //$NON-NLS-1$
						break;
					}
					Pair detect = new Pair(serverName, tableName);
					Map _locks = (Map)map.get(detect);
					if (_locks == null) {
						// Could be that existence of lock was already deleted or non existant at all
						writer.println(strings[661] + tableName + strings[671] + serverName + strings[194]); //$NON-NLS-1$
						break;
					}
					// releaseLocks takes a set, so the single lock key is wrapped in one.
					updaters = new HashSet();
					updaters.add(strTemp);
					// Unlocks the given lock in target table
					try
					{
						clientDataCoordinator.releaseLocks(ApplicationServer.getInstance().getClientId(), serverName,
							tableName, updaters);
						writer.println(strings[657] + Utils.escapeMarkup(strTemp) //$NON-NLS-1$
							+ strings[662] + detect.getRight()
							+ strings[671] + detect.getLeft() + strings[673]);
						break;
					}
					catch (Exception ex)
					{
						writer.println(strings[658] + Utils.escapeMarkup(strTemp) //$NON-NLS-1$
							+ strings[679] + detect.getRight()
							+ strings[671] + detect.getLeft() + strings[197] + ex.getMessage()
							+ strings[455]);
						break;
					}
				}
			}
		}
		else
		{ // Nothing is released yet, the target is checked and a confirmation is shown
			switch (doMode)
			{
				case 11 :
					writer.println(strings[672]); //$NON-NLS-1$
					break;
				case 12 :
				{ // Confirm the release of all locks of one server
					// Gets "Server"
					try
					{
						server = (ConfiguredServer)ApplicationServer.getInstance().getServerManager().getServer(target, false, false);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (server == null) {
						writer.println(strings[666] + Utils.escapeMarkup(target) + strings[489]); //$NON-NLS-1$
						break;
					}
					writer.println(strings[656] + Utils.escapeMarkup(target) + strings[189]); //$NON-NLS-1$
					break;
				}
				case 13 :
				{ // Confirm the release of all locks of one table
					String encoded = target;
					int index = encoded.indexOf("."); //$NON-NLS-1$
					if (index < 1 || encoded.length() < index + 2) { // Wrong encoded
						writer.println(strings[669]); //$NON-NLS-1$
						break;
					}
					String serverName = encoded.substring(0, index);
					// Gets "Server"
					try
					{
						server = (ConfiguredServer)ApplicationServer.getInstance().getServerManager().getServer(serverName, false, false);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (server == null) {
						writer.println(strings[677] + Utils.escapeMarkup(serverName) + strings[489]); //$NON-NLS-1$
						break;
					}
					// Gets "Table"
					String tableName = encoded.substring(index + 1);
					try
					{
						table = server.getTable(tableName);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (table == null) {
						writer.println(strings[675] + Utils.escapeMarkup(tableName) + strings[489]); //$NON-NLS-1$
						break;
					}
					writer.println(strings[668] + Utils.escapeMarkup(tableName) + strings[671] + Utils.escapeMarkup(serverName) + strings[189]); //$NON-NLS-1$
					break;
				}
				case 14 :
				{ // Confirm the release of one lock of a table
					String encoded = target;
					int index = encoded.indexOf("."); //$NON-NLS-1$
					if (index < 1 || encoded.length() < index + 2) { // Wrong encoded
						writer.println(strings[678]); //$NON-NLS-1$
						break;
					}
					String serverName = encoded.substring(0, index);
					// Gets "Server"
					try
					{
						server = (ConfiguredServer)ApplicationServer.getInstance().getServerManager().getServer(serverName, false, false);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (server == null) {
						writer.println(strings[677] + Utils.escapeMarkup(serverName) + strings[489]); //$NON-NLS-1$
						break;
					}
					// Gets "Table"
					String tableName = encoded.substring(index + 1);
					try
					{
						table = server.getTable(tableName);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (table == null) {
						writer.println(strings[675] + Utils.escapeMarkup(tableName) + strings[489]); //$NON-NLS-1$
						break;
					}
					strTemp = request.getParameter(strings[663]); //$NON-NLS-1$
					if (strTemp == null || strTemp.trim().length() == 0) {
						writer.println(strings[678]); //$NON-NLS-1$
						break;
					}
					writer.println(strings[655] + Utils.escapeMarkup(strTemp) + strings[674] + Utils.escapeMarkup(tableName) + strings[671] + Utils.escapeMarkup(serverName) + strings[189]); //$NON-NLS-1$
					break;
				}
			}

			// The form is printed after every confirmation case, including those that stopped
			// early on an error.
			writer.println(strings[665]); //$NON-NLS-1$
			writer.println(strings[664]); //$NON-NLS-1$
			// strTemp is only set by mode 14, so the lock key is added to the form only there.
			// This also happens when that value was blank.
			if (strTemp != null)
				writer.println(strings[667] + Utils.escapeMarkup(strTemp) + strings[175]); //$NON-NLS-1$
			writer.println(strings[8]); //$NON-NLS-1$
		}

		writer.println(strings[35]); //$NON-NLS-1$
		writer.println(strings[25]); //$NON-NLS-1$
		writer.println(strings[45]); //$NON-NLS-1$
		writer.println(strings[31]); //$NON-NLS-1$
	}

	/**
	 * Writes a full page listing the current transactions, grouped and formatted by
	 * transactionGroupInfo.
	 */
	private void printTransactions(PrintWriter writer)
	{
		Map transactions = ApplicationServer.getInstance().getDataServer().getTransactions();

		writer.println(strings[54]); //$NON-NLS-1$
		writer.println(strings[36]); //$NON-NLS-1$
		writer.print(strings[3]); //$NON-NLS-1$
		writer.print(strings[275]); //$NON-NLS-1$
		writer.println(strings[46]); //$NON-NLS-1$
		writer.println(strings[4]); //$NON-NLS-1$
		writer.println(strings[25]); //$NON-NLS-1$
		writer.println(strings[15]); //$NON-NLS-1$
		writer.println(strings[277]); //$NON-NLS-1$
		writer.println(strings[279]); //$NON-NLS-1$
		writer.println(strings[280]); //$NON-NLS-1$
		writer.println(strings[278]); //$NON-NLS-1$
		writer.println(strings[168]); //$NON-NLS-1$
		writer.println(strings[281]); //$NON-NLS-1$
		writer.println(strings[274]); //$NON-NLS-1$
		writer.println(strings[273]); //$NON-NLS-1$
		writer.println(strings[276]); //$NON-NLS-1$
		// The same transactionGroupInfo is given to group and format so that both steps use the
		// same grouping.
		writer.println(GroupedTableFormatter.format((Map)GroupedTableFormatter.group(transactions.entrySet(), transactionGroupInfo),
			transactionGroupInfo));

		writer.println(strings[31]); //$NON-NLS-1$
		writer.println(strings[35]); //$NON-NLS-1$
		writer.println(strings[25]); //$NON-NLS-1$
		writer.println(strings[45]); //$NON-NLS-1$
		writer.println(strings[31]); //$NON-NLS-1$
	}

	public static int mode = 0;

	/**
	 * Page text is picked from this table by index, so every index used above must keep pointing
	 * at the intended entry.
	 */
	private static final String[] strings;
}
