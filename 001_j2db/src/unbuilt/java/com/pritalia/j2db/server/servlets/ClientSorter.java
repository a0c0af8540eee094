/*
 * Supplies sorting and text rendering for a table of client entries, each a map entry from a
 * client id key to a ClientProxy. Three sort modes order rows by open solution id, by ServerInfo
 * or by client id, and numericSort decides which of the first two columns holds the solution and
 * which holds the server. formatValueFor builds each cell from the decoded string table and,
 * through the application server registry and ConfigServlet, adds solution names, session counts,
 * server details and client start and activity info. Two count maps are shared state: getSortValue
 * fills serverCounts and formatValueFor fills solutionCounts, so configure must reset them before
 * each new pass and sort values must be taken before cells are formatted.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ServerInfo;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.util.ISortModel;
import com.pritalia.j2db.server.util.NullSafeTextFormatter;
import com.pritalia.j2db.util.Debug;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
class ClientSorter extends NullSafeTextFormatter implements ISortModel
{
	/**
	 * Keyed by server id: entries seen by serverInfoOf in non-numeric mode; appendServerInfo shows
	 * this count.
	 */
	private final HashMap<String, Integer> serverCounts = new HashMap<>();
	/**
	 * Keyed by open solution id: client rows already rendered in column 2, used to enforce
	 * maxPerSolution.
	 */
	private final HashMap<Integer, Integer> solutionCounts = new HashMap<>();

	/**
	 * When true, column 0 is the solution and column 1 the server; when false the two are swapped.
	 */
	private boolean numericSort = true;

	/**
	 * A value of zero or less turns off the per-solution cap and the over-limit fragment.
	 */
	private int maxPerSolution = 0;

	private static final String[] strings;

	static
	{
		// decodes the packed string table
		String[] decoded = new String[41];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '1';
		int offset = -1;
		int seed = 30;
		boolean lastPart = false;

		// Each pass takes chunkLength characters after offset and XORs each with seed combined
		// with a mask chosen by position modulo 7. It interns the result and reads the next chunk
		// length from the character that follows. When the text runs out, one more pass runs with
		// a new seed and starting length.
		while (true)
		{
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int pos = 0;
			do
			{
				int mask;
				switch (pos % 7)
				{
					case 0 :
						mask = 63;
						break;
					case 1 :
						mask = 83;
						break;
					case 2 :
						mask = 98;
						break;
					case 3 :
						mask = 6;
						break;
					case 4 :
						mask = 89;
						break;
					case 5 :
						mask = 36;
						break;
					default :
						mask = 126;
						break;
				}
				chars[pos] = (char)(chars[pos] ^ (seed ^ mask));
				pos++;
			}
			while (pos < chars.length);

			decoded[count++] = new String(chars).intern();

			offset += chunkLength;
			if (offset < packedLength)
			{
				chunkLength = packed.charAt(offset);
				continue;
			}

			if (lastPart) break;

			packed = "";
			packedLength = packed.length();
			chunkLength = '\u001d';
			offset = -1;
			seed = 99;
			lastPart = true;
		}

		strings = decoded;
	}

	ClientSorter()
	{
		super();
	}

	/**
	 * Clearing both maps makes counts from an earlier pass drop out; without it, server totals and
	 * the per-solution cap would carry over.
	 */
	public void configure(boolean numeric, int maxClientsPerSolution)
	{
		numericSort = numeric;

		serverCounts.clear();

		maxPerSolution = maxClientsPerSolution;

		solutionCounts.clear();
	}

	/**
	 * @see com.pritalia.j2db.server.util.ISortModel#getComparator(int)
	 */
	@Override
	public Comparator getComparator(int sort_mode)
	{
		// Modes 0 and 1 must return the comparator for the value type getSortValue gives in the
		// same mode. For example, numeric mode 0 pairs a Number comparator with a solution id.
		// Unknown modes give null.
		switch (sort_mode)
		{
			case 0 :
				return numericSort ? numberComparator() : serverInfoComparator();

			case 1 :
				return numericSort ? serverInfoComparator() : numberComparator();

			case 2 :
				return new ClientIdComparator(this);

			default :
				return null;
		}
	}

	private Comparator<ServerInfo> serverInfoComparator()
	{
		return new ServerInfoComparator(this);
	}

	private Comparator<Number> numberComparator()
	{
		return new SolutionIdComparator(this);
	}

	/**
	 * @see com.pritalia.j2db.server.util.ISortModel#getSortModeCount()
	 */
	@Override
	public int getSortModeCount()
	{
		// Must match the modes handled by getComparator and getSortValue.
		return 3;
	}

	/**
	 * @see com.pritalia.j2db.server.util.ISortModel#getSortValue(java.lang.Object, int)
	 */
	@Override
	public Object getSortValue(Object obj, int sort_mode)
	{
		// Unchecked cast: any argument that is not a map entry throws ClassCastException.
		Map.Entry<String, ClientProxy> entry = (Map.Entry<String, ClientProxy>)obj;

		switch (sort_mode)
		{
			case 0 :
				return numericSort ? solutionIdOf(entry) : serverInfoOf(entry);

			case 1 :
				return numericSort ? serverInfoOf(entry) : solutionIdOf(entry);

			case 2 :
				return entry.getKey();

			default :
				return null;
		}
	}

	@Override
	public Comparator<Object> getObjectComparator()
	{
		return new SortValueComparator(this);
	}

	private Object serverInfoOf(Map.Entry<String, ClientProxy> entry)
	{
		ServerInfo result = entry.getValue().getServerInfo();

		// Each call counts once, so taking the server sort value twice for one entry without
		// configure counts it twice.
		if (!numericSort)
		{
			// count the clients per server
			Integer count = serverCounts.get(result.getId());

			if (count == null) count = 0;

			serverCounts.put(result.getId(), count + 1);
		}

		return result;
	}

	private Object solutionIdOf(Map.Entry<String, ClientProxy> entry)
	{
		return entry.getValue().getClientInfo().getOpenSolutionId();
	}

	/**
	 * @see com.pritalia.j2db.server.util.NullSafeTextFormatter#formatValue(java.lang.Object)
	 */
	@Override
	public String formatValue(Object value)
	{
		return "";
	}

	/**
	 * @see com.pritalia.j2db.server.util.ISortModel#formatValueFor(int, java.lang.Object)
	 */
	@Override
	public String formatValueFor(int table_column, Object value)
	{
		// A null value renders as solution id 0 in the solution column.
		if (value == null) value = 0;

		StringBuilder result = new StringBuilder(strings[37]);

		// The column number written is one-based: table_column 0 is written as 1.
		result.append(strings[23] + (1 + table_column) + strings[14]);

		switch (table_column)
		{
			case 0 :

				if (numericSort)
				{
					appendSolutionInfo(result, value, 4, strings[7]);
				}
				else
				{
					appendServerInfo(result, value, 4, strings[34]);
				}

				break;

			case 1 :

				if (numericSort)
				{
					appendServerInfo(result, value, 3, strings[40]);
				}
				else
				{
					appendSolutionInfo(result, value, 3, strings[6]);
				}

				break;

			case 2 :

				String identity = value.toString();

				boolean canAddClient = true;

				// limit the number of clients shown per solution
				if (maxPerSolution > 0)
				{
					// Example: with a cap of 2 and a count of 2, count + 1 is 3 and exceeds the
					// cap, so the row is skipped and the count stays at 2.
					Integer solutionId = ((ApplicationServer)ApplicationServerRegistry.get()).getClientHost().getClient(identity).getOpenSolutionID();
					Integer count = solutionCounts.get(solutionId);

					if (count == null) count = 0;

					canAddClient = maxPerSolution < (count + 1) ? false : true;

					if (canAddClient) solutionCounts.put(solutionId, count + 1);
				}

				if (canAddClient)
				{
					result.append(strings[20]);
					result.append(strings[21] + identity + strings[28]);

					if (!((ApplicationServer)ApplicationServerRegistry.get()).getClientId().equals(identity))
					{
						// only for clients other than the server's own
						result.append(strings[13] + identity + strings[4]);
					}

					result.append(strings[29]);
					result.append(strings[24]);
					result.append(ConfigServlet.getClientStartInfo(identity));
					result.append(strings[39]);
					result.append(ConfigServlet.getClientActivityInfo(identity));
				}

				// When the cap blocks a client, only the opening fragments are returned.
				break;
		}

		return result.toString();
	}

	private void appendServerInfo(StringBuilder table, Object value, int partition, String label)
	{
		ServerInfo info = (ServerInfo)value;

		table.append(strings[32] + label + strings[5]);

		// Only in non-numeric mode is the server the first column, so only then are server-id
		// fragments and the count added.
		if (!numericSort)
		{
			table.append(strings[22] + info.getId() + strings[35]);

			table.append(strings[18] + info.getId() + strings[12]);
		}
		else
		{
			table.append(strings[38]);
		}

		table.append(strings[1] + partition + strings[8] + label + strings[5]);
		table.append(strings[10] + info.toString());

		if (!numericSort)
		{
			// Shows null if serverInfoOf never counted this server id.
			table.append(strings[9] + serverCounts.get(info.getId()));
		}
	}

	private void appendSolutionInfo(StringBuilder table, Object value, int partition, String label)
	{
		// value must be a Number; any fraction is cut off.
		int solutionId = ((Number)value).intValue();

		table.append(strings[17] + label + strings[19]);

		if (numericSort)
		{
			table.append(strings[15] + solutionId + strings[31]);

			table.append(strings[0] + solutionId + strings[26]);
		}
		else
		{
			table.append(strings[2]);
		}

		IRepository repository = ((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository();

		String solutionName = null;

		// Stays -1 for ids of 0 or less, when neither numericSort nor a cap needs it, or when
		// getClientCount throws.
		int activeSessions = -1;

		// if solution id > 0, try to fetch the solution root object meta data and its name; errors are logged.
		if (solutionId > 0)
		{
			try
			{
				if (numericSort || maxPerSolution > 0)
				{
					// the client count is only needed when it is shown or checked against the limit
					activeSessions = ((ApplicationServer)ApplicationServerRegistry.get()).getDataServer().getClientRegistry().getClientCount(solutionId);
				}

				// Sharing one try block means a failed count lookup also skips fetching the name.
				solutionName = repository.getRootObjectMetaData(solutionId).getName();
			}
			catch (Exception x)
			{
				Debug.error(x);
			}
		}

		table.append(strings[3] + partition + strings[11] + label + strings[5]);
		table.append(strings[27]);

		if (solutionName != null)
		{
			table.append(solutionName);
		}

		else
		{
			// With no name, a positive id gets one fallback fragment and an id of 0 or less gets
			// another.
			if (solutionId > 0)
			{
				table.append(strings[25]);
			}

			else
			{
				table.append(strings[33]);
			}
		}

		if (numericSort)
		{
			table.append(activeSessions > -1 ? strings[30] + activeSessions : "");
		}

		// Example: with a cap of 5 and 7 active sessions, the over-limit fragment is added. In
		// non-numeric mode the count is fetched only when a cap is set.
		if (solutionId > 0 && maxPerSolution > 0 && activeSessions > maxPerSolution)
		{
			table.append(strings[36] + solutionId + strings[16]);
		}
	}
}
