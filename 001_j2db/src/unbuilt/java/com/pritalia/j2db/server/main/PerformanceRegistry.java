/*
 * Keeps performance data per context for one registry id, plus the time each context was last
 * cleared. Each context lazily gets its own PerformanceData and PerformanceAggregator. Both maps
 * are concurrent, and new entries go in through putIfAbsent, so threads racing on one context end
 * up sharing a single instance. The per-context limit is read from Settings at construction; while
 * it is zero, getPerformanceData returns null, and changing the limit clears every known context.
 * Readers can list contexts, fetch aggregates, or gather in-progress timings across all contexts.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.IPerformanceRegistry;
import com.pritalia.j2db.server.shared.PerformanceAggregator;
import com.pritalia.j2db.server.shared.PerformanceData;
import com.pritalia.j2db.server.shared.PerformanceTiming;
import com.pritalia.j2db.server.shared.PerformanceTimingAggregate;
import com.pritalia.j2db.util.Settings;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceRegistry implements IPerformanceRegistry
{
	private final ConcurrentMap<String, PerformanceData> performanceDataByContext = new ConcurrentHashMap<String, PerformanceData>();
	private final ConcurrentMap<String, Date> lastClearedByContext = new ConcurrentHashMap<String, Date>();
	private final String id;
	private final Logger logger;
	/**
	 * Zero means collection is off. It also supplies the settings default, because this
	 * initializer runs before the constructor body, so String.valueOf yields "0".
	 */
	private int maxEntriesPerContext = 0;
	private static final String[] STRINGS;

	// decodes the packed string table, chunk by chunk
	static
	{
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// The first chunk has a fixed length. The character right after each chunk gives the next
		// chunk's length, and the loop stops once the offset reaches the end of the packed text.
		char chunkLength = '\u001e';
		int offset = -1;
		while (true)
		{
			// This increment steps past the length character left by the previous chunk. On the
			// first pass it moves the offset from -1 to 0.
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int key;
				switch (index % 7)
				{
					case 0 :
						key = 21;
						break;
					case 1 :
						key = 1;
						break;
					case 2 :
						key = 52;
						break;
					case 3 :
						key = 49;
						break;
					case 4 :
						key = 23;
						break;
					case 5 :
						key = 58;
						break;
					default :
						key = 113;
						break;
				}
				// Each character is XORed with a key chosen by its position within the chunk,
				// cycling through seven values.
				chars[index] = (char)(chars[index] ^ (92 ^ key));
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(offset);
			}
			else
			{
				break;
			}
		}
		STRINGS = decoded;
	}

	public PerformanceRegistry(String id)
	{
		this.id = id;
		// Each registry logs under its own logger name, made from a fixed prefix plus the id.
		logger = LoggerFactory.getLogger(STRINGS[0] + id);
		// The property key is a fixed prefix plus the id. A missing property falls back to the
		// current limit of 0.
		String entries = Settings.getInstance().getProperty(STRINGS[1] + id, String.valueOf(maxEntriesPerContext));
		try
		{
			maxEntriesPerContext = Integer.parseInt(entries);
		}
		catch (NumberFormatException e)
		{
			// A non-numeric setting leaves collection disabled rather than failing construction.
			maxEntriesPerContext = 0;
		}
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public PerformanceData getPerformanceData(String context)
	{
		// Callers must handle null whenever the limit is zero.
		if (maxEntriesPerContext == 0) return null;

		if (context == null)
		{
			// A null context is mapped to a fixed default key, because ConcurrentHashMap does not
			// accept null keys.
			context = STRINGS[2];
		}

		PerformanceData data = performanceDataByContext.get(context);
		if (data == null)
		{
			data = new PerformanceData(this, logger, this.id, new PerformanceAggregator(this));
			// If another thread inserted first, its instance wins and the one built here is
			// discarded.
			PerformanceData data2 = performanceDataByContext.putIfAbsent(context, data);
			if (data2 != null)
			{
				data = data2;
			}
		}

		return data;
	}

	@Override
	public Date getLastCleared(String context)
	{
		return lastClearedByContext.get(context);
	}

	@Override
	public String[] getPerformanceTimingContexts()
	{
		// This is a snapshot of the context names at the time of the call.
		return performanceDataByContext.keySet().toArray(new String[performanceDataByContext.size()]);
	}

	@Override
	public Map<String, PerformanceTiming[]> getActiveTimings()
	{
		Map<String, PerformanceTiming[]> allStartedActions = new HashMap<String, PerformanceTiming[]>();
		for (Map.Entry<String, PerformanceData> data : performanceDataByContext.entrySet())
		{
			PerformanceTiming[] startedActions = data.getValue().getStartedActions();
			// Contexts with no in-progress actions are left out of the result.
			if (startedActions != null && startedActions.length > 0)
			{
				allStartedActions.put(data.getKey(), startedActions);
			}
		}
		return allStartedActions;
	}

	@Override
	public void clearPerformanceData(String context)
	{
		// An unknown context gets a fresh, empty entry, so it then shows up in the context list. A
		// known context keeps its instance but has its aggregator reset. Either way the clear time
		// is recorded. This runs even when the limit is zero.
		PerformanceData data = performanceDataByContext.get(context);
		if (data == null)
		{
			data = new PerformanceData(this, logger, this.id, new PerformanceAggregator(this));
			performanceDataByContext.putIfAbsent(context, data);
		}
		else
		{
			data.getAggregator().clear();
		}
		lastClearedByContext.put(context, new Date());
	}

	@Override
	public PerformanceTimingAggregate[] getPerformanceTiming(String context)
	{
		if (performanceDataByContext.get(context) == null)
		{
			// An unknown context yields an empty array, never null.
			return new PerformanceTimingAggregate[0];
		}
		return performanceDataByContext.get(context).getAggregator().toArray();
	}

	@Override
	public int getMaxNumberOfEntriesPerContext()
	{
		return maxEntriesPerContext;
	}

	@Override
	public void setMaxNumberOfEntriesPerContext(int maxNumberOfEntries)
	{
		maxEntriesPerContext = maxNumberOfEntries;
		// Aggregates collected under the old limit are dropped for every context present at this
		// point.
		for (String context : performanceDataByContext.keySet())
		{
			clearPerformanceData(context);
		}
	}
}
