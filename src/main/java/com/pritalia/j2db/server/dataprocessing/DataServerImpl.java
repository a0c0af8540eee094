package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.base.query.BaseAbstractBaseQuery;
import com.pritalia.j2db.ApplicationException;
import com.pritalia.j2db.Messages;
import com.pritalia.j2db.dataprocessing.Blob;
import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.BufferedDataSetInternal;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.IOracleLobHandler;
import com.pritalia.j2db.dataprocessing.ISQLStatement;
import com.pritalia.j2db.dataprocessing.ITrackingSQLStatement;
import com.pritalia.j2db.dataprocessing.QueryData;
import com.pritalia.j2db.dataprocessing.RowManager;
import com.pritalia.j2db.dataprocessing.SQLSheet;
import com.pritalia.j2db.dataprocessing.SQLStatement;
import com.pritalia.j2db.dataprocessing.TableFilter;
import com.pritalia.j2db.dataprocessing.ValueFactory;
import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.dialect.ColumnMetaInfo;
import com.pritalia.j2db.dialect.extensions.DialectExtensionColumnMetaInfoConverter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDBSpecificTypes;
import com.pritalia.j2db.dialect.extensions.DialectExtensionUseGeneratedKeys;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.DummyValidator;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ITable;
import com.pritalia.j2db.persistence.ITransactable;
import com.pritalia.j2db.persistence.QuerySet;
import com.pritalia.j2db.persistence.QueryString;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.plugins.IDataNotifyListener;
import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.query.IQuerySelectValue;
import com.pritalia.j2db.query.IQuerySelectValueSupportsSkip;
import com.pritalia.j2db.query.ISQLQuery;
import com.pritalia.j2db.query.ISQLSelect;
import com.pritalia.j2db.query.ISQLUpdate;
import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QueryCustomSelect;
import com.pritalia.j2db.query.QueryCustomUpdate;
import com.pritalia.j2db.query.QueryInsert;
import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.server.main.PerformanceRegistry;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IClientManagerInternal;
import com.pritalia.j2db.server.shared.IPerfomanceRegistry;
import com.pritalia.j2db.server.shared.Lock;
import com.pritalia.j2db.server.shared.TransactionInfo;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Internalize;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.SafeArrayList;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.TimezoneUtils;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.keyword.Ident;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.hibernate.dialect.Dialect;

/**
 * Server side entry point for all data operations of the clients.
 */
public class DataServerImpl implements IDataServer, IDataServerInternal
{
	/**
	 * Table of strings built once when the class loads, by running decode over the literals.
	 * Entries are read by index everywhere: as property names in the constructor, as log and trace
	 * texts, as server and table names, and as SQL fragments for the tracking and i18n statements.
	 */
	private static final String[] z = decode(new String[] { //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "" });

	/**
	 * Random id created once per class load. Every client check accepts it alongside ids
	 * registered in clientManager, so server-side callers such as fireDataChange can pass those
	 * checks without registering.
	 */
	public static final String LOCALSERVER_CLIENT_ID = UUID.randomUUID().toString();

	public static final long serialVersionUID = 5256782763434980642L;

	/**
	 * Static, so it is shared by all instances. insertDataSet increments it and puts it, together
	 * with the client id, into the names of the temporary tables it creates.
	 */
	private static int tempTableCounter = 0;

	/**
	 * Looks up DatabaseServer objects by name. Almost every operation fetches its server here and
	 * fails with code 213 when the name is unknown.
	 */
	private final IServerManagerInternal sessionManager;

	/**
	 * Tracks registered clients and their time zones. touchClient and pingClient are called on it
	 * before blocking and non-blocking work respectively.
	 */
	private final ClientManager clientManager;

	/**
	 * Holds record locks per client, server and table. acquireLocks takes them and executeUpdates
	 * checks them before any statement runs.
	 */
	private final LockManager lockManager;

	// clients that use a table, per server and table
	private final SubscriptionIndex tableUsers;

	/**
	 * Maps transaction ids to their open TransactionConnection. Calls that carry a transaction id
	 * must use this connection and release it rather than close it.
	 */
	private final TransactionManager transactionManager;

	/**
	 * Runs change notifications and tracking tasks away from the calling thread.
	 */
	private final Executor executor;

	/**
	 * Records the temporary tables each client creates, so that dropTemporaryTable(null, null) can
	 * find them all.
	 */
	private final TempTableTracker tempTableTracker;

	/**
	 * Created lazily by reflection on the first insert or update against an Oracle server. It is
	 * volatile so that other threads see the instance once it is set.
	 */
	private volatile IOracleLobHandler lobHandler = null;

	/**
	 * When true, notifyDataChange returns false at once and executeUpdates queues no
	 * DataChangeNotifier.
	 */
	private final boolean notificationsDisabled;

	// plugin listeners for data changes, see addDataNotifyListener
	private final List<IDataNotifyListener> dataNotifyListeners = new CopyOnWriteArrayList<IDataNotifyListener>();

	/**
	 * When true, executeSelect sets a JDBC fetch size that matches the requested row count.
	 */
	private final boolean useFetchSize;

	/**
	 * When true, statements with more than one parameter row are sent as a JDBC batch instead of
	 * one execute per row.
	 */
	private final boolean useBatchInserts;

	/**
	 * When true, an update count that differs from the expected count fails the statement;
	 * otherwise the mismatch is only logged.
	 */
	private final boolean strictUpdateCount;

	private final IPerfomanceRegistry performanceRegistry;

	/**
	 * Makes sure logTrackingData tries createLogTable at most once for each instance, even if that
	 * attempt returns null.
	 */
	private boolean logTableCreated = false;

	// cached insert statement for the tracking log table
	private String trackingSql = null;

	/**
	 * Columns of the log table that match the tracking attribute keys, in the order the insert
	 * statement binds them.
	 */
	private Column[] trackingColumns;

	/**
	 * Names of trackingColumns. They are compared with the current attribute keys to decide
	 * whether the cached SQL can be reused.
	 */
	private String[] trackingColumnNames;

	/**
	 * A value of -1 means the length has not been read yet. A zero or negative column length is
	 * stored as Integer.MAX_VALUE, which turns truncation off.
	 */
	private int trackingMaxLength = -1;

	/**
	 * When true, the tracking insert gets an extra first parameter that is filled from
	 * getNextSequence.
	 */
	private boolean trackingSequenced = false;

	/**
	 * Builds the string table by transforming each literal character by character; the element
	 * count and order are kept, so indexes into z match the literal array.
	 */
	private static String[] decode(String[] encoded)
	{
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				// Each character is XORed with a key that depends only on its position modulo 5
				// (see keyFor), so the same character produces different results at different
				// positions.
				chars[j] = (char)(chars[j] ^ keyFor(j));
			}
			// Interned so that equal entries share one instance, including the equals checks
			// against server names later on.
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

	private static int keyFor(int index)
	{
		// The five cases repeat every five characters, so positions 0, 5, 10 and so on all use the
		// first key.
		switch (index % 5)
		{
			case 0 :
				return 69;
			case 1 :
				return 24;
			case 2 :
				return 35;
			case 3 :
				return 74;
			default :
				return 33;
		}
	}

	/**
	 * Reads the feature flags and timing settings from serverProperties, using entries of z as
	 * names and defaults. It then creates the client, lock, table-user, transaction and
	 * performance registries; only the temp-table tracker is created before ClientManager, because
	 * ClientManager receives it.
	 */
	public DataServerImpl(IServerManagerInternal sessionManager, Executor executor, Properties serverProperties, boolean ztimeSupport)
	{
		this.sessionManager = sessionManager;
		this.executor = executor;
		this.tempTableTracker = new TempTableTracker(this);

		notificationsDisabled = Utils.getAsBoolean(serverProperties.getProperty(z[21], z[18]));
		useFetchSize = Utils.getAsBoolean(serverProperties.getProperty(z[22], z[25]));
		useBatchInserts = Utils.getAsBoolean(serverProperties.getProperty(z[27], z[25]));
		strictUpdateCount = Utils.getAsBoolean(serverProperties.getProperty(z[23], z[25]));
		long queryTimeout = Utils.getAsInteger(serverProperties.getProperty(z[26]));
		// Forces the query timeout into the range 20 to 300 and writes the corrected value back
		// into serverProperties, so later readers see the same value. For example 10 and 600 both
		// become 300, while 120 is kept.
		if (queryTimeout < 20 || queryTimeout > 300)
		{
			queryTimeout = 300;
			serverProperties.setProperty(z[26], queryTimeout + "");
		}

		// Defaults used when the properties are absent: 100 threads, 5 * 60 * 1000 = 300000 ms of
		// session timeout, and 10 * 1000 = 10000 ms between heartbeats.
		int PritaliaGroupMaxThreadCount = Utils.getAsInteger(serverProperties.getProperty(z[20], Integer.toString(100)));
		long sessionTimeout = Utils.getAsLong(serverProperties.getProperty(z[24], Long.toString(5 * 60 * 1000))); // default 5 min
		long heartBeatInterval = Utils.getAsLong(serverProperties.getProperty(z[19], Long.toString(10 * 1000))); // default 10 sec
		// The timeout is in seconds and is converted to milliseconds here, so the default of 300
		// becomes 300000.
		clientManager = new ClientManager(this, serverProperties, PritaliaGroupMaxThreadCount, sessionTimeout, heartBeatInterval, 1000 * queryTimeout, tempTableTracker,
			ztimeSupport);
		lockManager = new LockManager();
		tableUsers = new SubscriptionIndex();
		transactionManager = new TransactionManager(sessionManager);
		performanceRegistry = new PerformanceRegistry();
	}

	/**
	 * @return the client manager used by this instance of DataServer.
	 */
	public ClientManager getSessionManager()
	{
		return clientManager;
	}

	@Override
	public ISQLStatement createSQLStatement(int action, String serverName, String tableName, Object[] rowData, String transaction_id, ISQLUpdate updateSQL,
		ArrayList<TableFilter> tableFilterParams)
	{
		BufferedDataSet dataset = null;
		// A null rowData produces a statement with no dataset; otherwise the single row is wrapped
		// in a one-row BufferedDataSet without column names.
		if (rowData != null)
		{
			final List<Object[]> rows = new ArrayList<Object[]>();
			rows.add(rowData);
			dataset = new BufferedDataSet(null, rows);
		}
		return new SQLStatement(action, serverName, tableName, dataset, transaction_id, updateSQL, tableFilterParams);
	}

	/**
	 * Checks repository access for the server, then wraps the raw SQL and its arguments in a
	 * QueryCustomUpdate with no table filters.
	 */
	public ISQLStatement createSQLStatement(int action, String serverName, String tableName, Object[] rowData, String transaction_id, String sql, Object[] args)
		throws RepositoryException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		return createSQLStatement(action, serverName, tableName, rowData, transaction_id, new QueryCustomUpdate(sql, args), null);
	}

	/**
	 * Blocking read with blocking option 3, using no savepoint, no column names and blob markers
	 * on.
	 */
	public IDataSet performQuery(String clientId, String serverName, String transaction_id, ISQLSelect select, ArrayList<TableFilter> filters,
		boolean distinct, int startRow, int maxRows) throws PritaliaException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		return executeQuery(clientId, serverName, transaction_id, select, false, filters, distinct, startRow, maxRows, false, true, true, 3, null);
	}

	/**
	 * Wraps the raw SQL in a QueryCustomSelect with no filters and no in-memory distinct.
	 * tableName is not used on this path.
	 */
	public IDataSet performQuery(String clientId, String serverName, String tableName, String transaction_id, String sql, Object[] sqlArguments,
		int startRow, int maxRows) throws PritaliaException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		return performQuery(clientId, serverName, transaction_id, new QueryCustomSelect(sql, sqlArguments), null, false, startRow, maxRows);
	}

	public IDataSet performQuery(String clientId, String serverName, String transaction_id, ISQLSelect select, ArrayList<TableFilter> filters,
		boolean distinct, int startRow, int maxRows, int blockingOption) throws PritaliaException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		return executeQuery(clientId, serverName, transaction_id, select, false, filters, distinct, startRow, maxRows, false, true, true, blockingOption, null);
	}

	/**
	 * Reads from the repository server z[31]. Unlike the client overloads, it does no
	 * checkClientRepositoryAccess.
	 */
	@Override
	public IDataSet performRepositoryQuery(String clientId, String transaction_id, ISQLSelect select, ArrayList<TableFilter> filters, boolean distinct,
		int startRow, int maxRows, boolean withColumnNames, int action, ITrackingSQLStatement trackingSQLStatement) throws PritaliaException
	{
		return executeQuery(clientId, z[31], transaction_id, select, false, filters, distinct, startRow, maxRows, withColumnNames, true, true, action,
			trackingSQLStatement);
	}

	@Override
	public IDataSet performQuery(String clientId, String serverName, String transaction_id, ISQLSelect select, ArrayList<TableFilter> filters,
		boolean distinct, int startRow, int maxRows, int blockingOption, ITrackingSQLStatement trackingSQLStatement) throws PritaliaException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		return executeQuery(clientId, serverName, transaction_id, select, false, filters, distinct, startRow, maxRows, false, true, true, blockingOption,
			trackingSQLStatement);
	}

	public IDataSet performQuery(String clientId, String serverName, String tableName, String transaction_id, String sql, Object[] sqlArguments,
		int startRow, int maxRows, int blockingOption) throws PritaliaException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		return performQuery(clientId, serverName, transaction_id, new QueryCustomSelect(sql, sqlArguments), null, false, startRow, maxRows, blockingOption);
	}

	/**
	 * A non-blocking query pings the client instead of touching it and uses blocking option 4; a
	 * blocking query touches the client and uses option 3.
	 */
	public IDataSet performQuery(String clientId, String serverName, String transaction_id, ISQLSelect select, ArrayList<TableFilter> filters,
		boolean distinct, int startRow, int maxRows, boolean blockingQuery) throws PritaliaException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		if (!blockingQuery)
		{
			return executeQuery(clientId, serverName, transaction_id, select, false, filters, distinct, startRow, maxRows, false, true, blockingQuery, 4, null);
		}

		return executeQuery(clientId, serverName, transaction_id, select, false, filters, distinct, startRow, maxRows, false, true, blockingQuery, 3, null);
	}

	public IDataSet performQuery(String clientId, String serverName, String tableName, String transaction_id, String sql, Object[] sqlArguments,
		int startRow, int maxRows, boolean blockingQuery) throws PritaliaException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		return performQuery(clientId, serverName, transaction_id, new QueryCustomSelect(sql, sqlArguments), null, false, startRow, maxRows, blockingQuery);
	}

	/**
	 * Used by callers that need column names: withColumnNames is on, blob markers are off so
	 * binary columns come back as bytes, and the blocking option is 1.
	 */
	@Override
	public IDataSet performCustomQuery(String clientId, String serverName, String tableName, String transaction_id, ISQLSelect select,
		ArrayList<TableFilter> filters, int startRow, int maxRows) throws PritaliaException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		return executeQuery(clientId, serverName, transaction_id, select, false, filters, false, startRow, maxRows, true, false, true, 1, null);
	}

	public IDataSet[] performQuery(String clientId, String server_name, String transaction_id, QueryData[] batchedData) throws PritaliaException
	{
		return performQueries(clientId, server_name, transaction_id, batchedData, true);
	}

	/**
	 * Runs all batched queries on one connection, taken either from the transaction or fresh from
	 * the server, so they see the same data. Each QueryData supplies its own filters, paging,
	 * distinct flag, type (used as blocking option) and tracking info.
	 */
	public IDataSet[] performQueries(String clientId, String serverName, String transactionId, QueryData[] batchedData, boolean blocking)
		throws PritaliaException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		// An unknown client id is rejected with code 420 unless it is LOCALSERVER_CLIENT_ID.
		if (!clientManager.hasClient(clientId) && !LOCALSERVER_CLIENT_ID.equals(clientId)) throw new RepositoryException(420);
		if (blocking)
		{
			clientManager.touchClient(clientId);
		}
		else
		{
			clientManager.pingClient(clientId);
		}
		DatabaseServer server = (DatabaseServer)sessionManager.getServer(serverName);
		if (server == null) throw new RepositoryException(213, new Object[] { serverName });
		TransactionConnection connection = null;
		try
		{
			try
			{
				connection = transactionId != null ? transactionManager.getConnection(transactionId) : server.getTransactionConnection();
			}
			catch (SQLException e1)
			{
				// getDataException returns a data exception that is then thrown. If building that
				// exception itself throws an SQLException, the error is reported as a
				// RepositoryException built from the original exception's text.
				try
				{
					throw server.getDataException(connection, e1, null, null);
				}
				catch (SQLException e2)
				{
					throw new RepositoryException(e1.toString() + " " + e1.getMessage());
				}
			}
			long sTime = System.currentTimeMillis();

			// data[i] holds the result of batchedData[i], so callers can match results to queries
			// by position.
			IDataSet[] data = new IDataSet[batchedData.length];

			for (int i = 0; i < batchedData.length; i++)
			{
				QueryData element = batchedData[i];
				data[i] = executeQueryOnConnection(clientId, serverName, connection, element.getSqlSelect(), false, element.getFilters(),
					element.isDistinctInMemory(), element.getStartRow(), element.getRowsToRetrieve(), false, true, element.getType(), element.getTrackingInfo());
			}
			if (Debug.tracing()) Debug.trace(z[47] + (System.currentTimeMillis() - sTime) + z[46] + batchedData[0].getSqlSelect().toString());
			return data;
		}
		finally
		{
			// A transaction connection stays open for the rest of the transaction and is only
			// released; a connection fetched for this call alone is closed.
			if (transactionId != null)
			{
				Utils.releaseConnection(connection);
			}
			else
			{
				Utils.closeConnection(connection);
			}
		}
	}

	/**
	 * Checks the client, touches or pings it, resolves the server and connection, and delegates to
	 * executeQueryOnConnection. Afterwards the connection is released or closed following the
	 * transaction-id rule.
	 */
	private IDataSet executeQuery(String clientId, String serverName, String transaction_id, ISQLSelect select, boolean useSavepoint,
		ArrayList<TableFilter> filterParams, boolean distinctInMemory, int startRow, int maxNumberOfRowsToRetrieve, boolean withColumnNames,
		boolean useBlobMarkers, boolean blocking, int blockingOption, ITrackingSQLStatement trackingSQLStatement) throws PritaliaException
	{
		if (!clientManager.hasClient(clientId) && !LOCALSERVER_CLIENT_ID.equals(clientId)) throw new RepositoryException(420);

		if (blocking)
		{
			clientManager.touchClient(clientId);
		}
		else
		{
			clientManager.pingClient(clientId);
		}

		DatabaseServer server = (DatabaseServer)sessionManager.getServer(serverName);
		if (server == null) throw new RepositoryException(213, new Object[] { serverName });

		TransactionConnection connection = null;

		try
		{
			try
			{
				connection = transaction_id != null ? transactionManager.getConnection(transaction_id) : server.getTransactionConnection();
			}
			catch (SQLException e1)
			{
				try
				{
					throw server.getDataException(connection, e1, null, null);
				}
				catch (SQLException e2)
				{
					throw new RepositoryException(e1.toString() + " " + e1.getMessage());
				}
			}
			return executeQueryOnConnection(clientId, serverName, connection, select, useSavepoint, filterParams, distinctInMemory, startRow,
				maxNumberOfRowsToRetrieve, withColumnNames, useBlobMarkers, blockingOption, trackingSQLStatement);
		}
		finally
		{
			if (transaction_id != null)
			{
				Utils.releaseConnection(connection);
			}
			else
			{
				Utils.closeConnection(connection);
			}
		}
	}

	/**
	 * Turns an ISQLSelect into SQL through the server's QuerySet and runs its prepare statements
	 * and then the main select on the given connection; cleanups run in finally. Any failure
	 * surfaces as a data exception from the server or as a RepositoryException.
	 */
	private IDataSet executeQueryOnConnection(String clientId, String serverName, TransactionConnection connection, ISQLSelect select, boolean useSavepoint,
		ArrayList<TableFilter> filterParams, boolean distinctInMemory, int startRow, int maxNumberOfRowsToRetrieve, boolean withColumnNames,
		boolean useBlobMarkers, int blockingOption, ITrackingSQLStatement trackingSQLStatement) throws PritaliaException
	{
		// Caps the row limit so the +1 lookahead below stays in range. For example
		// Integer.MAX_VALUE becomes 49999999 and the query then asks for 50000000 rows.
		int maxRows = (maxNumberOfRowsToRetrieve > 49999999) ? 49999999 : maxNumberOfRowsToRetrieve;

		Pair<TimeZone, Boolean> timeZone = clientManager.getTimeZoneForMode(clientId);
		TransactionConnection cleanupCon = null;
		boolean transactionStarted = false;
		DatabaseServer server = null;
		String sql = null;
		QuerySet queryString = null;
		// One-element holder that the callee fills with the argument row it is binding, so the
		// catch block can log the arguments of the statement that failed.
		Object[][] args = new Object[1][];
		try
		{
			server = (DatabaseServer)sessionManager.getServer(serverName);
			if (server == null) throw new RepositoryException(213, new Object[] { serverName });

			sessionManager.updateColumnInfo(select, serverName);

			if (Debug.tracing())
			{
				Debug.trace(z[28] + select);
			}
			// With in-memory distinct the SQL is built without paging (0, -1). Start row and row
			// count are then put back on the select with limit not applied, so the database
			// returns every row and createBufferedDataSet removes duplicates before paging.
			if (distinctInMemory)
			{
				queryString = server.getSQLQuerySet(select, filterParams, 0, -1, false);
				queryString.getSelect().setStartRow(startRow);
				// Asks for one row more than wanted so the result can report whether more rows
				// exist. For example maxRows 200 asks for 201, and -1 (no limit) stays -1.
				queryString.getSelect().setRowsToRetrieve(maxRows < 0 ? -1 : maxRows + 1);
				queryString.getSelect().setLimitApplied(false);
			}
			else
			{
				queryString = server.getSQLQuerySet(select, filterParams, startRow, (maxRows < 0) ? -1 : maxRows + 1, false);
			}
			QueryString[] preparedList = queryString.getPrepares();

			// Run possible before statements.
			for (int i = 0; preparedList != null && i < preparedList.length; i++)
			{
				TransactionConnection usedConnection = connection;
				// Prepares marked performInIsolation run on one extra connection created on first
				// need and closed in finally. Other prepares start a transaction on the caller's
				// connection once, and finally commits it.
				if (preparedList[i].performInIsolation())
				{
					if (cleanupCon == null)
					{
						cleanupCon = server.createConnection();
					}
					usedConnection = cleanupCon;
				}
				else if (!transactionStarted)
				{
					connection.startTransaction();
					transactionStarted = true;
				}
				sql = preparedList[i].getSql();
				performNonSelectQuery(clientId, serverName, sql, preparedList[i].getParameters(), preparedList[i].getTypeInfo(), usedConnection,
					blockingOption, timeZone, args);
			}

			QueryString queryObject = queryString.getSelect();
			sql = queryObject.getSql();
			// Only the first parameter set of the select is used, and it is also kept in args for
			// error logging.
			args[0] = queryObject.getParameters()[0];
			return executeSelect(clientId, serverName, select, queryObject, queryObject.getParameters()[0], useSavepoint, queryObject.getTypeInfo(), connection,
				withColumnNames, useBlobMarkers, distinctInMemory, blockingOption, timeZone, trackingSQLStatement);
		}
		catch (Exception e)
		{
			Debug.error(sql + z[30] + getDebugString(args[0]), e);

			// A SQLException is converted by the server into its data exception, which is thrown
			// from inside the try. Only if that conversion itself fails does control fall through
			// to the generic RepositoryException.
			if (e instanceof SQLException && server != null)
			{
				try
				{
					throw server.getDataException(connection, (SQLException)e, sql, args[0]);
				}
				catch (SQLException e0)
				{
				}
			}
			throw new RepositoryException(e.toString() + " " + e.getMessage());
		}
		finally
		{
			// Temp-table cleanups run before the commit of the transaction that the prepares
			// started, so cleanups that use the caller's connection run inside that transaction. A
			// failing commit is only logged and does not hide the query result.
			cleanupTempTables(clientId, queryString, server, connection, blockingOption, timeZone);
			if (connection != null && transactionStarted)
			{
				try
				{
					connection.commit();
				}
				catch (Exception e)
				{
					Debug.error(z[29]);
				}
			}

			if (cleanupCon != null)
			{
				Utils.closeConnection(cleanupCon);
			}
		}
	}

	/**
	 * Runs each cleanup statement of the QuerySet as a QueryTask. Isolated cleanups get no
	 * connection (null is passed); the others get the caller's connection. The extra numeric
	 * argument depends on isHxttDBFDriver in the server config.
	 */
	private void cleanupTempTables(String clientId, QuerySet queryString, DatabaseServer server, TransactionConnection connection, int blockingOption,
		Pair<TimeZone, Boolean> timeZone)
	{
		if (queryString == null || queryString.getCleanups() == null) return;
		QueryString[] cleanups = queryString.getCleanups();
		for (QueryString cleanup : cleanups)
		{
			QueryTask task = new QueryTask(this, server, cleanup.getSql(), cleanup.getParameters(), cleanup.getTypeInfo(),
				cleanup.performInIsolation() ? null : connection, blockingOption, timeZone, server.getConfig().isHxttDBFDriver() ? 10 : 0, clientId);

			PostTransactionTasks listener;
			// An isolated cleanup whose connection carries PostTransactionTasks is deferred: it is
			// added both as a pre-commit task and as a post-rollback task, so it runs whichever
			// way the transaction ends. Every other cleanup runs right away.
			if (cleanup.performInIsolation() && (listener = getPostTransactionTasks(connection)) != null)
			{
				listener.addPreCommitTask(task);
				listener.addPostRollbackTask(task);
			}
			else
			{
				task.run();
			}
		}
	}

	/**
	 * Executes a single select query and buffers its result.
	 */
	private BufferedDataSet executeSelect(String clientId, String serverName, ISQLSelect select, QueryString queryObject, Object[] args, boolean useSavepoint,
		ColumnType[] sqlTypeInfo, Connection connection, boolean withColumnNames, boolean useBlobMarkers, boolean distinctInMemory, int blockingOption,
		Pair<TimeZone, Boolean> timeZone, ITrackingSQLStatement trackingSQLStatement) throws SQLException, RepositoryException
	{
		PreparedStatement stat = null;
		ResultSet resultSet = null;
		try
		{
			String sql = queryObject.getSql();

			if (Debug.tracing())
			{
				Debug.trace(z[39] + sql + z[38] + (args == null ? z[34] : Integer.toString(args.length)));
			}
			stat = connection.prepareStatement(sql);

			// setMaxRows(0) means no driver limit. It is used when the SQL already contains the
			// limit, when no limit was asked for, or when distinct in memory needs all rows.
			// Otherwise the driver stops at rowsToRetrieve, which already includes the lookahead
			// row.
			if (queryObject.isLimitApplied() || queryObject.getRowsToRetrieve() < 0 || distinctInMemory)
			{
				stat.setMaxRows(0);
			}
			else
			{
				stat.setMaxRows(queryObject.getRowsToRetrieve());
			}
			if (useFetchSize)
			{
				try
				{
					// Fetch size follows the requested rows only between 1 and 999, for example
					// 201 rows gives fetch size 201. Any other count sets 0, leaving the choice to
					// the driver, and a driver that refuses only produces a warning.
					if (queryObject.getRowsToRetrieve() > 0 && queryObject.getRowsToRetrieve() < 1000)
					{
						stat.setFetchSize(queryObject.getRowsToRetrieve());
					}
					else
					{
						stat.setFetchSize(0);
					}
				}
				catch (SQLException e)
				{
					Debug.warn(z[35] + e.getMessage());
				}
			}
			Dialect dialect = ((DatabaseServer)sessionManager.getServer(serverName)).getDbLayer().getDialect();
			if (args != null && args.length > 0)
			{
				setParameters(args, sqlTypeInfo, stat, false, timeZone, 1, dialect);
			}

			// The performance entry is started before execution, marked at intervalAction once
			// executeQuery returns, and always ended in the finally below, even when the query
			// fails.
			UUID uuid = performanceRegistry.getPerformanceData(serverName).startAction(sql, System.currentTimeMillis(), blockingOption, clientId);

			Savepoint savepoint = null;
			// Only lock queries inside a transaction ask for a savepoint (see acquireLocks). If
			// the driver cannot set one, this is logged and the query runs without it.
			if (useSavepoint)
			{
				try
				{
					savepoint = connection.setSavepoint();
				}
				catch (SQLException e)
				{
					Debug.log(z[37], e);
				}
			}

			BufferedDataSet bds;
			try
			{
				resultSet = stat.executeQuery();

				performanceRegistry.getPerformanceData(serverName).intervalAction(uuid);
				// The row count passed on is one less than the count given to the SQL, so the
				// lookahead row is counted as more data instead of being returned. With 201
				// requested, 200 rows are kept; with -1, the value -2 means no cap.
				bds = createBufferedDataSet(resultSet, select, dialect, queryObject.getStartRow(), queryObject.getRowsToRetrieve() - 1, withColumnNames,
					useBlobMarkers, distinctInMemory, timeZone);
			}
			catch (SQLException e)
			{
				if (savepoint != null)
				{
					// Rolling back to the savepoint undoes only the failed select, so the
					// surrounding transaction can continue. The original exception is rethrown
					// either way.
					try
					{
						connection.rollback(savepoint);
					}
					catch (SQLException ee)
					{
						Debug.log(z[36], ee);
					}
				}
				throw e;
			}
			finally
			{
				performanceRegistry.getPerformanceData(serverName).endAction(uuid);
			}

			// Tracking only happens when rows were returned. The rows become the tracking data of
			// the statement and are written by a StatementTrackingTask on the executor.
			if (trackingSQLStatement != null && bds.getRowCount() > 0)
			{
				trackingSQLStatement.setServerName(serverName);
				StatementTrackingTask tn = new StatementTrackingTask(this, trackingSQLStatement);
				trackingSQLStatement.setTrackingData(trackingSQLStatement.getColumnNames(), null, (Object[][])bds.getRows().toArray(new Object[0][]),
					trackingSQLStatement.getUserUID(), trackingSQLStatement.getTrackingInfo(), trackingSQLStatement.getClientID());

				executor.execute(tn);
			}

			return bds;
		}
		finally
		{
			Utils.closeResultSet(resultSet);
			Utils.closeStatement(stat);
		}
	}

	/**
	 * Runs a non-select statement once for every argument row, batched when configured.
	 * Arguments that are queries themselves are replaced by their first value.
	 */
	private void performNonSelectQuery(String clientId, String serverName, String sql, Object[][] statements, ColumnType[] sqlTypeInfo, Connection connection,
		int blockingOption, Pair<TimeZone, Boolean> timeZone, Object[][] args) throws SQLException, RepositoryException
	{
		PreparedStatement stat = null;
		try
		{
			stat = connection.prepareStatement(sql);
			// Batches only when batching is enabled and there are at least two rows; a single row
			// is always executed directly.
			boolean mustBatch = useBatchInserts && statements.length > 1;
			for (Object[] statementArgs : statements)
			{
				args[0] = statementArgs;
				for (int i = 0; statementArgs != null && i < statementArgs.length; i++)
				{
					// A QueryString argument is a subquery: it runs as a select on the same
					// connection, and the first column of its first row replaces it, or null when
					// it returns no rows.
					if (statementArgs[i] instanceof QueryString)
					{
						Object queryValue = null;
						// a query inside a query
						QueryString qs = (QueryString)statementArgs[i];
						BufferedDataSet ds = executeSelect(clientId, serverName, null, qs, qs.getParameters()[0], false, qs.getTypeInfo(), connection, false,
							false, false, blockingOption, timeZone, null);

						if (ds.getRowCount() > 0)
						{
							queryValue = ds.getRow(0)[0];
						}
						// The row is cloned before the substitution, so the QueryString stays in
						// the QuerySet's own parameter array and only the bound copy changes.
						Object[] tmpArgs = statementArgs.clone();
						tmpArgs[i] = queryValue;
						statementArgs = tmpArgs;
						args[0] = statementArgs;
					}
				}
				if (Debug.tracing())
				{
					Debug.trace(z[39] + sql + z[38] + (statementArgs == null ? z[34] : Integer.toString(statementArgs.length)));
				}

				if (statementArgs != null && statementArgs.length > 0)
				{
					setParameters(statementArgs, sqlTypeInfo, stat, false, timeZone, 1,
						((DatabaseServer)sessionManager.getServer(serverName)).getDbLayer().getDialect());
				}
				if (mustBatch)
				{
					stat.addBatch();
				}
				else
				{
					UUID uuid = performanceRegistry.getPerformanceData(serverName).startAction(sql, System.currentTimeMillis(), blockingOption, clientId);
					int result = 0;
					try
					{
						// execute returns true when the statement produced a result set, in which
						// case no update count is read and 0 is traced.
						if (!stat.execute())
						{
							result = stat.getUpdateCount();
						}
					}
					finally
					{
						performanceRegistry.getPerformanceData(serverName).endAction(uuid);
					}
					if (Debug.tracing())
					{
						Debug.trace(z[72] + result);
					}
				}
			}
			if (mustBatch)
			{
				UUID uuid = performanceRegistry.getPerformanceData(serverName).startAction(z[74] + statements.length + z[73] + sql,
					System.currentTimeMillis(), blockingOption, clientId);
				int result = 0;
				try
				{
					// A failed batch entry aborts with an SQLException. SUCCESS_NO_INFO counts as
					// one row, so the results [2, SUCCESS_NO_INFO, 0] trace a total of 3.
					int[] results = stat.executeBatch();
					for (int j = 0; results != null && j < results.length; j++)
					{
						if (results[j] == Statement.EXECUTE_FAILED)
						{
							throw new SQLException(z[62]);
						}
						result += results[j] == Statement.SUCCESS_NO_INFO ? 1 : results[j];
					}
				}
				finally
				{
					performanceRegistry.getPerformanceData(serverName).endAction(uuid);
				}
				if (Debug.tracing())
				{
					Debug.trace(z[72] + result);
				}
			}
			// Closed and set to null on success so the finally block only closes the statement
			// after a failure.
			stat.close();
			stat = null;
		}
		finally
		{
			Utils.closeStatement(stat);
		}
	}

	/**
	 * Sets the arguments on the prepared statement, starting at parameter index startIdx.
	 * 
	 * @param oracleLobPlaceholders when set, large clob and blob values are replaced by a placeholder
	 */
	private void setParameters(Object[] args, ColumnType[] sqlTypeInfo, PreparedStatement stat, boolean oracleLobPlaceholders,
		Pair<TimeZone, Boolean> timeZone, int startIdx, Dialect dialect) throws SQLException, RepositoryException
	{
		// index advances only for non-null arguments, so a plain Java null binds nothing and the
		// next value takes its place. For example [a, null, b] binds a at 1 and b at 2; SQL nulls
		// must be passed as ValueFactory.NullValue.
		int index = startIdx;
		for (int j = 0; j < args.length; j++)
		{
			Object arg = args[j];
			// Dates coming from the client are moved from the client's time zone, given by the
			// pair, to the server's default zone before binding.
			if (timeZone != null && arg instanceof Date)
			{
				arg = TimezoneUtils.convertIncomingDate((Date)arg, timeZone.getLeft(), TimeZone.getDefault(), timeZone.getRight());
			}
			// A DbIdentValue stands for a key generated by an earlier insert. It is replaced by
			// its value in args too, so the caller's array holds the resolved key, and it fails
			// when no value has been set yet.
			if (arg instanceof ValueFactory.DbIdentValue)
			{
				Object pkValue = ((ValueFactory.DbIdentValue)arg).getPkValue();
				if (pkValue == null)
				{
					throw new RepositoryException(z[14]);
				}
				args[j] = pkValue;
				arg = pkValue;
			}
			// Type info is matched by position j, not by bind index; a shorter or missing array
			// leaves the later arguments untyped.
			ColumnType type = sqlTypeInfo != null && sqlTypeInfo.length > j ? sqlTypeInfo[j] : null;
			if (Debug.tracing())
			{
				traceParameter(arg, type != null ? type.getSqlType() : 0, type != null ? type.getScale() : 0, j);
			}

			if (arg != null)
			{
				boolean paramSet = false;
				// A dialect with DialectExtensionDBSpecificTypes gets the first chance to bind
				// typed values; it returns false to fall back to the generic rules below.
				if (type != null && type.getSqlType() != 0 && dialect instanceof DialectExtensionDBSpecificTypes)
				{
					paramSet = ((DialectExtensionDBSpecificTypes)dialect).setParameter(stat, index, type, arg);
				}

				if (!paramSet)
				{
					if (arg instanceof ValueFactory.NullValue)
					{
						// For a NullValue the declared column type wins, and the type carried by
						// the NullValue is used only when no type info is present.
						stat.setNull(index, type != null && type.getSqlType() != 0 ? type.getSqlType() : ((ValueFactory.NullValue)arg).getType());
					}
					else if (type != null && type.getSqlType() != 0)
					{
						switch (type.getSqlType())
						{
							case Types.BIT :
							case Types.BOOLEAN :
								stat.setBoolean(index, Utils.getAsBoolean(arg));
								break;

							case Types.NULL :
							case Types.OTHER :
							case Types.STRUCT :
								stat.setString(index, arg.toString());
								break;

							case Types.CLOB :
								// With Oracle LOB placeholders on, a CLOB over 4000 characters is
								// bound as a single space and a BLOB over 4000 bytes as one zero
								// byte. executeUpdates writes the real content afterwards through
								// lobHandler.
								if (oracleLobPlaceholders && arg.toString().length() > 4000)
								{
									stat.setString(index, " ");
								}
								else
								{
									stat.setString(index, arg.toString());
								}
								break;

							case Types.BLOB :
								if (oracleLobPlaceholders && ((byte[])arg).length > 4000)
								{
									stat.setBytes(index, new byte[1]);
								}
								else
								{
									stat.setBytes(index, (byte[])arg);
								}
								break;

							case Types.DATE :
							case Types.TIMESTAMP :
								// A plain java.util.Date becomes a Timestamp so the time of day is
								// kept. A Timestamp falls through to the numeric case and then to
								// setObject with the declared type.
								if (arg instanceof Date && !(arg instanceof Timestamp))
								{
									stat.setTimestamp(index, new Timestamp(((Date)arg).getTime()));
									break;
								}
								//$FALL-THROUGH$
							case Types.NUMERIC :
							case Types.DECIMAL :
								// A Double becomes a BigDecimal through its exact binary value,
								// and a positive scale rounds it HALF_UP. For example BigDecimal
								// 1.005 with scale 2 is bound as 1.01.
								if (arg instanceof BigDecimal || arg instanceof Double)
								{
									BigDecimal bd;
									if (arg instanceof Double)
									{
										bd = new BigDecimal(((Double)arg).doubleValue());
									}
									else
									{
										bd = (BigDecimal)arg;
									}

									if (type.getScale() > 0) bd = bd.setScale(type.getScale(), RoundingMode.HALF_UP);

									stat.setBigDecimal(index, bd);
									break;
								}
								//$FALL-THROUGH$
							default :
								// A BigDecimal that reaches the default case, for a non-numeric
								// declared type, is bound as a Double. Bytes use setByte, and the
								// scale is passed to setObject only when it is positive.
								if (arg instanceof BigDecimal)
								{
									arg = new Double(((BigDecimal)arg).doubleValue());
								}
								if (arg instanceof Byte)
								{
									stat.setByte(index, ((Byte)arg).byteValue());
								}
								else if (type.getScale() == 0)
								{
									stat.setObject(index, arg, type.getSqlType());
								}
								else
								{
									stat.setObject(index, arg, type.getSqlType(), type.getScale());
								}
								break;
						}
					}
					else
					{
						// Without type info, only bytes and plain dates get special handling;
						// everything else goes to setObject and the driver picks the SQL type.
						if (arg instanceof Byte)
						{
							stat.setByte(index, ((Byte)arg).byteValue());
						}
						else if (arg instanceof Date && !(arg instanceof Timestamp))
						{
							stat.setTimestamp(index, new Timestamp(((Date)arg).getTime()));
						}
						else
						{
							stat.setObject(index, arg);
						}
					}
				}
				index++;
			}
		}
	}

	/**
	 * Formats arguments for error logs as a bracketed list, using getValueDebugString for each
	 * value and z[79] between them; a null array gives z[80].
	 */
	private String getDebugString(Object[] args)
	{
		if (args == null) return z[80];
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (int i = 0; i < args.length; i++)
		{
			if (i > 0)
			{
				sb.append(z[79]);
			}
			sb.append(getValueDebugString(args[i], 0, 0));
		}
		sb.append(']');
		return sb.toString();
	}

	private void traceParameter(Object o, int type, int scale, int index)
	{
		Debug.trace(z[49] + index + z[48] + getValueDebugString(o, type, scale));
	}

	/**
	 * Appends the value's class name to its text, and the SQL type and scale only when they are
	 * positive. Byte arrays of up to 64 bytes are rendered through BaseAbstractBaseQuery.toString;
	 * longer ones use their default toString.
	 */
	private String getValueDebugString(Object o, int type, int scale)
	{
		Object tmp = o;
		if (tmp == null) return z[53];
		String cn = tmp.getClass().getName();
		if (tmp instanceof String)
		{
			tmp = "" + tmp + "";
		}
		else if (tmp instanceof byte[] && ((byte[])tmp).length <= 64)
		{
			tmp = BaseAbstractBaseQuery.toString(tmp);
		}
		return tmp + z[50] + cn + (type > 0 ? (z[52] + type) : "") + (scale > 0 ? (z[51] + scale) : "");
	}

	/**
	 * Gets a single, possibly binary, value from the database without caching it.
	 */
	public Blob getBlob(String clientId, String serverName, ISQLSelect selectSQL, ArrayList<TableFilter> tableFilterparams, String transaction_id)
		throws RepositoryException
	{
		// Reads the first column of the first row as a stream, without buffering the full result
		// set. The select is built to fetch a single row (start 0, count 1).
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		if (!clientManager.hasClient(clientId) && !LOCALSERVER_CLIENT_ID.equals(clientId)) throw new RepositoryException(420);
		clientManager.touchClient(clientId);
		PreparedStatement stat = null;
		ResultSet rs = null;
		Connection connection = null;
		InputStream is = null;
		try
		{
			DatabaseServer server = (DatabaseServer)sessionManager.getServer(serverName);
			if (server == null) throw new Exception(Messages.getString(z[17], new Object[] { serverName }));

			connection = transaction_id != null ? transactionManager.getConnection(transaction_id) : server.getTransactionConnection();
			Pair<TimeZone, Boolean> timeZone = clientManager.getTimeZoneForMode(clientId);
			sessionManager.updateColumnInfo(selectSQL, serverName);

			if (Debug.tracing())
			{
				Debug.trace(z[16] + selectSQL);
			}
			QuerySet queryObject = server.getSQLQuerySet(selectSQL, tableFilterparams, 0, 1, false);
			String sql = queryObject.getSelect().getSql();

			if (Debug.tracing())
			{
				Debug.trace(z[15] + sql);
			}

			stat = connection.prepareStatement(sql);

			// On Oracle servers the LOB placeholder rule of setParameters applies to the key
			// arguments as well.
			setParameters(queryObject.getSelect().getParameters()[0], queryObject.getSelect().getTypeInfo(), stat, SQLSheet.isOracleServer(server), timeZone, 1,
				server.getDbLayer().getDialect());

			rs = stat.executeQuery();

			// No row gives null, while a row whose column is SQL NULL gives a Blob holding null,
			// so callers can tell the two cases apart.
			if (rs.next())
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
				is = rs.getBinaryStream(1);
				if (is != null)
				{
					Utils.streamCopy(is, bos);
					return new Blob(bos.toByteArray());
				}
				else
				{
					return new Blob(null);
				}
			}
			return null;
		}
		catch (Exception e)
		{
			Debug.error(e);
			throw new RepositoryException(e.toString() + " " + e.getMessage());
		}
		finally
		{
			// Closed in reverse order of opening: stream, result set, statement, and then the
			// connection, which is released or closed following the transaction-id rule.
			Utils.closeInputStream(is);
			Utils.closeResultSet(rs);
			Utils.closeStatement(stat);
			if (transaction_id != null)
			{
				Utils.releaseConnection(connection);
			}
			else
			{
				Utils.closeConnection(connection);
			}
		}
	}

	public IDataSet[] executeStoredProcedure(String clientId, String serverName, String transaction_id, String sql, Object[] args, int[] varReturnIdx,
		int startRow, int maxRows) throws RepositoryException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		if (!clientManager.hasClient(clientId) && !LOCALSERVER_CLIENT_ID.equals(clientId)) throw new RepositoryException(420);
		clientManager.touchClient(clientId);
		CallableStatement stat = null;
		ResultSet rs = null;
		Connection connection = null;
		try
		{
			DatabaseServer server = (DatabaseServer)sessionManager.getServer(serverName);
			if (server == null) throw new IllegalArgumentException(Messages.getString(z[41], new Object[] { serverName }));

			connection = transaction_id != null ? transactionManager.getConnection(transaction_id) : server.getTransactionConnection();

			Dialect dialect = server.getDbLayer().getDialect();

			if (Debug.tracing())
			{
				Debug.trace(z[42] + sql);
			}

			stat = connection.prepareCall(sql);
			// One extra row is asked for, as in executeQueryOnConnection, and
			// createBufferedDataSet below is then capped at maxRows.
			stat.setMaxRows(maxRows + 1);
			int outParameterCount = 0;
			int p = 1;
			for (int i = 0; args != null && i < args.length; i++)
			{
				if (Debug.tracing())
				{
					traceParameter(args[i], 0, 0, i);
				}
				// A position is an input when varReturnIdx is null or 0 there. A non-zero entry
				// with a Number argument registers an out parameter whose SQL type is that number;
				// any other argument is only warned about, but its position p still advances.
				if ((varReturnIdx == null) || (varReturnIdx[i] == 0))
				{
					if (args[i] instanceof ValueFactory.NullValue)
					{
						stat.setNull(p, ((ValueFactory.NullValue)args[i]).getType());
					}
					else
					{
						Object arg = args[i];
						// Only objects of exactly java.util.Date are turned into Timestamp;
						// subclasses such as java.sql.Date are passed as they are.
						if (arg != null && arg.getClass().equals(Date.class))
						{
							arg = new Timestamp(((Date)arg).getTime());
						}
						stat.setObject(p, arg);
					}
				}
				else if (args[i] instanceof Number)
				{
					outParameterCount++;
					stat.registerOutParameter(p, ((Number)args[i]).intValue());
				}
				else
				{
					Debug.warn(z[40]);
				}
				p++;
			}

			// With out parameters the call is executed once and their values are collected into a
			// single row, returned as the only data set. Result sets produced by the call are not
			// read on this path.
			if (outParameterCount > 0)
			{
				stat.execute();
				int i = 1;
				Object[] rowItem = new Object[outParameterCount];
				int ri = 0;
				for (int j = 0; j < args.length; j++)
				{
					if (args[j] != null)
					{
						if (varReturnIdx[j] == 1)
						{
							rowItem[ri++] = stat.getObject(i);
						}
						i++;
					}
				}

				List<Object[]> list = new ArrayList<Object[]>();
				list.add(rowItem);
				return new IDataSet[] { new BufferedDataSet(null, list) };
			}

			// Otherwise every result is visited: each result set is buffered with column names and
			// blob markers, and update counts are skipped. The loop stops, as JDBC defines the end
			// of results, when getMoreResults is false and the update count is -1.
			List<IDataSet> sets = new ArrayList<IDataSet>();
			boolean isResultSet = stat.execute();
			int updateCount = 0;
			do
			{
				if (isResultSet)
				{
					rs = stat.getResultSet();
					sets.add(createBufferedDataSet(rs, null, dialect, startRow, maxRows, true, true, false, clientManager.getTimeZoneForMode(clientId)));
					rs = Utils.closeResultSet(rs);
				}
				else
				{
					updateCount = stat.getUpdateCount();
				}
				isResultSet = stat.getMoreResults();
			}
			while (isResultSet || updateCount != -1);
			return sets.toArray(new IDataSet[sets.size()]);
		}
		catch (Exception e)
		{
			Debug.error(e);
			throw new RepositoryException(e.toString() + " " + e.getMessage());
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(stat);
			if (transaction_id != null)
			{
				Utils.releaseConnection(connection);
			}
			else
			{
				Utils.closeConnection(connection);
			}
		}
	}

	@Override
	public String startTransaction(String clientId, String serverName) throws RepositoryException
	{
		// The server's own client id skips the repository access check; any other client must have
		// access to the server.
		if (!ApplicationServerRegistry.get().getClientId().equals(clientId))
		{
			ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		}
		return createTransaction(clientId, serverName);
	}

	@Override
	public String startRepositoryTransaction(String clientId) throws RepositoryException
	{
		return createTransaction(clientId, z[31]);
	}

	/**
	 * Registers a new transaction for the client on the named server and returns its uuid, which
	 * later calls pass as transaction_id.
	 */
	private String createTransaction(String clientId, String serverName) throws RepositoryException
	{
		if (!clientManager.hasClient(clientId) && !LOCALSERVER_CLIENT_ID.equals(clientId)) throw new RepositoryException(420);
		clientManager.touchClient(clientId);
		return transactionManager.beginTransaction(clientId, serverName).getUuid();
	}

	@Override
	public boolean endRepositoryTransactions(String clientId, String[] transaction_ids, boolean commit) throws RepositoryException
	{
		return endTransactions(clientId, transaction_ids, commit);
	}

	@Override
	public boolean endTransactions(String clientId, String[] transaction_ids, boolean commit) throws RepositoryException
	{
		if (!clientManager.hasClient(clientId) && !LOCALSERVER_CLIENT_ID.equals(clientId)) throw new RepositoryException(420);
		clientManager.touchClient(clientId);
		String errors = null;

		// Every id is ended even after one fails. The error texts are collected, one per line, and
		// thrown together at the end. Commit is passed to endTransaction as 0 and rollback as 1.
		for (String element : transaction_ids)
		{
			try
			{
				transactionManager.endTransaction(element, commit ? 0 : 1);
			}
			catch (Exception e)
			{
				if (errors == null)
				{
					errors = "";
				}
				errors += e.toString() + " " + e.getMessage() + "\n";
			}
		}
		if (errors != null)
		{
			throw new RepositoryException(errors);
		}

		return true;
	}

	@Override
	public Object[] performUpdates(String clientId, ISQLStatement[] statements) throws PritaliaException
	{
		return executeUpdates(clientId, statements, true);
	}

	@Override
	public Object[] performRepositoryUpdates(String clientId, ISQLStatement[] statements) throws PritaliaException
	{
		return executeUpdates(clientId, statements, false);
	}

	/**
	 * Writes a batch of statements. The first pass checks record locks for all of them, and the
	 * second runs each statement in its own transaction on its own or its transaction's
	 * connection. A failure is rolled back and stored in results, so later statements still run.
	 */
	private Object[] executeUpdates(String clientId, ISQLStatement[] statements, boolean checkAccess) throws PritaliaException
	{
		if (!clientManager.hasClient(clientId) && !LOCALSERVER_CLIENT_ID.equals(clientId)) throw new RepositoryException(420);
		clientManager.touchClient(clientId);
		try
		{
			// The lock pass runs before any SQL, so a conflict on any statement aborts the whole
			// batch with code 308 and none of the statements is executed.
			for (ISQLStatement lockStatement : statements)
			{
				String serverName = lockStatement.getServerName();
				if (checkAccess) ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
				String tableName = lockStatement.getTableName();
				if (lockManager.isLockedByOther(clientId, serverName, tableName))
				{
					IDataSet pks = lockStatement.getPKs();
					// A single TableFlushValue key stands for the whole table, so it conflicts
					// with any lock another client holds on that table.
					if (pks.getRowCount() == 1 && pks.getColumnCount() == 1 && pks.getRow(0)[0] instanceof ValueFactory.TableFlushValue)
					{
						throw new ApplicationException(308);
					}
					Set<Object> pkList = new HashSet<Object>();
					// Keys are added one at a time and availability is checked against the growing
					// set, so the first locked key stops the loop.
					for (int i = 0; i < pks.getRowCount(); i++)
					{
						pkList.add(RowManager.createPKHashKey(pks.getRow(i)));
						if (!lockManager.isAvailable(clientId, serverName, tableName, pkList))
						{
							throw new ApplicationException(308);
						}
					}
				}
			}

			Pair<TimeZone, Boolean> timeZone = clientManager.getTimeZoneForMode(clientId);

			// results[i] belongs to statements[i]: it is the new identity for identity inserts,
			// the requeried row when a requery select exists, Boolean.TRUE otherwise, or the
			// exception that failed the statement.
			Object[] results = new Object[statements.length];
			for (int i = 0; i < statements.length; i++)
			{
				SQLStatement statement = (SQLStatement)statements[i];

				if (statement != null)
				{
					String serverName = statement.getServerName();
					String transaction_id = statement.getTransactionID();
					ISQLUpdate update = statement.getUpdate();
					String sql = null;
					Object[][] args = new Object[1][];
					Object[] lastRow = null;
					Column columnObj = statement.getIdentityColumn();
					TransactionConnection connection = null;
					PreparedStatement stat = null;
					boolean rollback = false;
					Object identity = null;
					DatabaseServer server = null;
					QuerySet queryObject = null;
					boolean cleanedUp = false;
					try
					{
						server = (DatabaseServer)sessionManager.getServer(serverName);
						if (server == null) throw new RepositoryException(213, new Object[] { serverName });

						sessionManager.updateColumnInfo(update, serverName);

						if (Debug.tracing())
						{
							Debug.trace(z[68] + update);
						}

						// convert action to sql
						queryObject = server.getSQLQuerySet(update, statement.getFilters(), 0, -1, false);

						connection = transaction_id != null ? transactionManager.getConnection(transaction_id) : server.getTransactionConnection();

						// The QuerySet of an update must contain an update and no select; anything
						// else fails this statement with an IllegalStateException.
						if (queryObject.getSelect() != null || queryObject.getUpdate() == null) throw new IllegalStateException(z[64]);

						connection.startTransaction();
						boolean isOracle = SQLSheet.isOracleServer(server);
						// The action picks the performance and blocking option: 7 for action 1, 5
						// for action 2 and 6 for every other action.
						int actionType = 6;
						switch (statement.getAction())
						{
							case 1 :
								actionType = 7;
								break;

							case 2 :
								actionType = 5;
								break;

							default :
								break;
						}
						if (queryObject.getPrepares() != null)
						{
							for (QueryString element : queryObject.getPrepares())
							{
								sql = element.getSql();
								args[0] = null;
								if (Debug.tracing())
								{
									Debug.trace(z[58] + sql);
								}
								performNonSelectQuery(clientId, serverName, sql, element.getParameters(), element.getTypeInfo(), connection, actionType, timeZone,
									args);
							}
						}

						QueryString queryObject2 = queryObject.getUpdate();
						sql = queryObject2.getSql();
						args[0] = null;

						if (Debug.tracing())
						{
							Debug.trace(z[15] + sql);
						}

						UUID uuid = performanceRegistry.getPerformanceData(serverName).startAction(sql, System.currentTimeMillis(), actionType, clientId);
						try
						{
							String identitySql = null;
							// When the dialect can append an identity select to the insert, that
							// SQL replaces the plain insert and the new key comes back as a result
							// set instead of through generated keys.
							if (columnObj != null)
							{
								identitySql = prepareIdentityInsertSql(server, sql);
								if (identitySql != null)
								{
									sql = identitySql;
								}
							}
							Dialect dialect = server.getDbLayer().getDialect();
							// Generated keys are only requested for identity inserts on dialects
							// with DialectExtensionUseGeneratedKeys. If the driver refuses, the
							// SQLException is swallowed and stat stays null, so a plain statement
							// is prepared on the next line.
							if (columnObj != null && dialect instanceof DialectExtensionUseGeneratedKeys)
							{
								try
								{
									stat = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
								}
								catch (SQLException ex)
								{
									// fall back to a plain statement below
								}
							}
							if (stat == null) stat = connection.prepareStatement(sql);

							int totalRecords = 0;

							// Batching needs several parameter rows and is ruled out by identity
							// inserts and requery selects, because both read results after each
							// single row.
							boolean processAsBatch = useBatchInserts && queryObject2.getParameters().length > 1 && identitySql == null && columnObj == null &&
								statement.getRequerySelect() == null;
							// On Oracle servers a CLOB or BLOB over 4000 characters or bytes is
							// bound as a placeholder and must be written per row by lobHandler,
							// which only the non-batch path does. Such a value in the parameters,
							// or in the first row of tracking data for inserts and updates,
							// therefore turns batching off.
							if (processAsBatch && isOracle)
							{
								// batches are not used for large clob/blob values on oracle
								if (queryObject2.getTypeInfo() != null)
								{
									batchCheck : for (Object[] arg : queryObject2.getParameters())
									{
										for (int y = 0; y < arg.length; y++)
										{
											Object value = arg[y];
											ColumnType columnType = queryObject2.getTypeInfo()[y];
											if (value != null && !(value instanceof ValueFactory.NullValue) && columnType != null &&
												(columnType.getSqlType() == Types.CLOB && value.toString().length() > 4000 || columnType.getSqlType() == Types.BLOB &&
													((byte[])value).length > 4000))
											{
												processAsBatch = false;
												break batchCheck;
											}
										}
									}
								}

								if (processAsBatch && (statement.getAction() == 2 || statement.getAction() == 3))
								{
									String[] columnNames = statement.getColumnNames();
									Object[][] newTrackingData = statement.getNewTrackingData();

									if (columnNames != null && newTrackingData != null && newTrackingData.length > 0 && newTrackingData[0] != null)
									{
										Object[] rowTrackingData = newTrackingData[0];
										Table pritaliaTable = server.getTable(statement.getTableName());
										for (int trackingIndex = 0; trackingIndex < columnNames.length; trackingIndex++)
										{
											int columnType = pritaliaTable.getColumn(columnNames[trackingIndex]).getType();
											if (rowTrackingData[trackingIndex] != null &&
												(columnType == Types.BLOB && ((byte[])rowTrackingData[trackingIndex]).length > 4000 || columnType == Types.CLOB &&
													((String)rowTrackingData[trackingIndex]).length() > 4000))
											{
												processAsBatch = false;
												break;
											}
										}
									}
								}
							}

							// One pass per parameter row. i2 also indexes the tracking data and
							// the key rows used for the LOB writes below.
							for (int i2 = 0; i2 < queryObject2.getParameters().length; i2++)
							{
								Object[] arg = queryObject2.getParameters()[i2];
								args[0] = arg;
								if (arg != null && arg.length > 0)
								{
									setParameters(arg, queryObject2.getTypeInfo(), stat, isOracle, timeZone, 1, dialect);
								}
								if (processAsBatch)
								{
									stat.addBatch();
								}
								else
								{
									if (identitySql == null)
									{
										// Plain path: the update count is added. For generated-key
										// dialects the key is then read, and a failure there is
										// only traced, so the fallback read at the identity step
										// can still find it.
										totalRecords += stat.executeUpdate();
										if (columnObj != null && dialect instanceof DialectExtensionUseGeneratedKeys)
										{
											ResultSet rs = null;
											try
											{
												rs = stat.getGeneratedKeys();
												identity = ((DialectExtensionUseGeneratedKeys)dialect).getGeneratedValue(rs, columnObj);
											}
											catch (SQLException ex)
											{
												Debug.trace(z[55], ex);
											}
											finally
											{
												Utils.closeResultSet(rs);
											}
										}
									}
									else
									{
										// the identity insert returns the new key as a result set
										totalRecords++;
										if (stat.execute())
										{
											ResultSet rs = stat.getResultSet();
											if (rs.next())
											{
												identity = rs.getObject(1);
											}
										}
										// Reads every further result: each result set may carry
										// the key, and the last one that has a row wins. The loop
										// ends when neither a result set nor an update count is
										// left.
										while (true)
										{
											if (stat.getMoreResults())
											{
												ResultSet rs = stat.getResultSet();
												if (rs.next())
												{
													identity = rs.getObject(1);
												}
												continue;
											}
											if (stat.getUpdateCount() == -1)
											{
												break;
											}
										}
									}

									// For Oracle inserts and updates (actions 2 and 3), CLOB and
									// BLOB values over 4000 characters or bytes that were bound as
									// placeholders are now written through lobHandler, using the
									// key row with the same index.
									if (isOracle && (statement.getAction() == 2 || statement.getAction() == 3))
									{
										if (lobHandler == null)
										{
											try
											{
												// loaded dynamically so there is no hard reference to it
												lobHandler = (IOracleLobHandler)Class.forName(z[71], true, sessionManager.getClassLoader()).newInstance();
												Debug.trace(z[59]);
											}
											catch (Throwable t)
											{
												Debug.error(t);
												throw new RepositoryException(z[63] + t.toString());
											}
										}

										String[] columnNames = statement.getColumnNames();
										Object[][] newTrackingData = statement.getNewTrackingData();

										if (columnNames != null && newTrackingData != null && newTrackingData.length > i2 && newTrackingData[i2] != null)
										{
											Object[] rowTrackingData = newTrackingData[i2];
											Table pritaliaTable = server.getTable(statement.getTableName());

											for (int trackingIndex = 0; trackingIndex < columnNames.length; trackingIndex++)
											{
												if (rowTrackingData[trackingIndex] != null)
												{
													int columnType = pritaliaTable.getColumn(columnNames[trackingIndex]).getType();
													if (columnType == Types.BLOB && ((byte[])rowTrackingData[trackingIndex]).length > 4000)
													{
														lobHandler.updateOracleBlob(server, connection, pritaliaTable, columnNames[trackingIndex],
															statement.getPKs().getRow(i2), (byte[])rowTrackingData[trackingIndex]);
													}
													else if (columnType == Types.CLOB && ((String)rowTrackingData[trackingIndex]).length() > 4000)
													{
														lobHandler.updateOracleClob(server, connection, pritaliaTable, columnNames[trackingIndex],
															statement.getPKs().getRow(i2), (String)rowTrackingData[trackingIndex]);
													}
												}
											}
										}
									}
								}

								// lastRow is the data sent with the change notification: the
								// parameter row for an insert, the changed columns for an update.
								if (statement.getAction() == 2 && arg != null)
								{
									lastRow = arg;
								}
								else if (statement.getAction() == 3)
								{
									lastRow = statement.getChangedColumns();
								}

								if (columnObj != null)
								{
									// When neither generated keys nor the identity result set gave
									// a key, the dialect's identity select is run on the same
									// connection.
									if (identity == null)
									{
										identity = getInsertKeyValueFromDb(server, connection, columnObj);
									}
									if (Debug.tracing())
									{
										Debug.trace(z[60] + identity);
									}

									results[i] = identity;

									if (identity != null)
									{
										IDataSet updatePKs = statement.getPKs();
										if (updatePKs != null && updatePKs.getRowCount() != 0)
										{
											// The first column of the first key row receives the
											// identity; a DbIdentValue there is also updated, so
											// every holder of that object sees the key.
											Object[] row = updatePKs.getRow(0);
											if (row != null && row.length >= 1)
											{
												if (row[0] instanceof ValueFactory.DbIdentValue)
												{
													((ValueFactory.DbIdentValue)row[0]).setPkValue(identity);
												}

												row[0] = identity;
											}

											if (arg != null)
											{
												// rebuild the row in table column order with the identity filled in
												lastRow = new Object[arg.length + 1];
												int index = 0;
												int argIndex = 0;
												for (Column element : columnObj.getTable().getColumns())
												{
													if (index < lastRow.length)
													{
														if (element.getDataProviderID().equals(columnObj.getDataProviderID()))
														{
															lastRow[index] = identity;
														}
														else if (argIndex < arg.length)
														{
															lastRow[index] = arg[argIndex++];
														}
														index++;
													}
												}

												if (index != lastRow.length || argIndex != arg.length)
												{
													Debug.error(z[66] + Arrays.asList(arg) + "" + argIndex + z[65] + Arrays.asList(lastRow) + z[57] + index + "");
													lastRow = null;
												}
											}
										}
									}

									// Any DbIdentValue still in the notified row is resolved to
									// the new identity, so other clients never receive the
									// placeholder.
									if (lastRow != null)
									{
										for (int j = 0; j < lastRow.length; j++)
										{
											if (lastRow[j] instanceof ValueFactory.DbIdentValue)
											{
												((ValueFactory.DbIdentValue)lastRow[j]).setPkValue(identity);
												lastRow[j] = identity;
											}
										}
									}
								}
								else
								{
									results[i] = Boolean.TRUE;
								}

								// The requery runs on the same connection, so it sees this
								// statement's uncommitted change. Exactly one row is required, and
								// that row replaces both the result and lastRow.
								if (statement.getRequerySelect() != null)
								{
									IDataSet rs = executeQueryOnConnection(clientId, serverName, connection, statement.getRequerySelect(), false,
										statement.getFilters(), false, 0, 1, false, true, 4, null);
									if (rs != null && rs.getRowCount() == 1)
									{
										lastRow = rs.getRow(0);
										results[i] = lastRow;
									}
								}

								// notify other clients once the transaction commits
								if (!notificationsDisabled && !z[61].equals(serverName))
								{
									PostTransactionTasks listener = getPostTransactionTasks(connection);
									if (listener != null)
									{
										listener.addPreCommitTask(new DataChangeNotifier(this, clientId, statement, lastRow));
									}
								}

								// Without a transaction id the tracking task goes straight to the
								// executor; inside a transaction it becomes a pre-commit task of
								// that transaction.
								if (statement.isTracking())
								{
									StatementTrackingTask tn = new StatementTrackingTask(this, statement);
									if (transaction_id == null)
									{
										executor.execute(tn);
									}
									else
									{
										PostTransactionTasks listener = getPostTransactionTasks(connection);
										if (listener != null)
										{
											listener.addPreCommitTask(tn);
										}
									}
								}
							}

							if (processAsBatch)
							{
								// Any SUCCESS_NO_INFO makes the total unknown (-1), and once it is
								// -1 no later count is added. For example [1, SUCCESS_NO_INFO, 1]
								// gives -1, which skips the update-count check.
								int[] batchResults = stat.executeBatch();
								for (int j = 0; batchResults != null && j < batchResults.length; j++)
								{
									if (batchResults[j] == Statement.EXECUTE_FAILED)
									{
										throw new SQLException(z[62]);
									}
									if (batchResults[j] == Statement.SUCCESS_NO_INFO)
									{
										totalRecords = -1;
									}
									else if (totalRecords != -1)
									{
										totalRecords += batchResults[j];
									}
								}
							}

							if (Debug.tracing())
							{
								Debug.trace(z[69] + (totalRecords == -1 ? z[70] : String.valueOf(totalRecords)));
							}
							// The check runs only when an expected count is set and the total is
							// known. In strict mode the exception is caught below, so the
							// statement is rolled back and the exception becomes its result.
							if (statement.getExpectedUpdateCount() != -1 && totalRecords != -1 && statement.getExpectedUpdateCount() != totalRecords)
							{
								PritaliaException updateCountException = new PritaliaException(108,
									new Object[] { Integer.valueOf(statement.getExpectedUpdateCount()), Integer.valueOf(totalRecords) });
								if (strictUpdateCount)
								{
									throw updateCountException;
								}
								Debug.error(z[54] + sql + z[67] + getDebugString(args[0]), updateCountException);
							}
							// Statements marked with data type 1, such as the ones doI18NUpdates
							// builds, refresh Messages.changedTime.
							if (statement.getDataType() == 1)
							{
								Messages.changedTime = System.currentTimeMillis();
							}
						}
						finally
						{
							performanceRegistry.getPerformanceData(serverName).endAction(uuid);
						}

						// The statement is closed before cleanup and commit. cleanedUp keeps the
						// finally block from running the cleanups a second time.
						stat = (PreparedStatement)Utils.closeStatement(stat);

						cleanupTempTables(clientId, queryObject, server, connection, 6, timeZone);
						cleanedUp = true;
						connection.commit();
					}
					catch (Exception e)
					{
						Debug.error(z[56] + sql + z[67] + getDebugString(args[0]), e);
						rollback = true;
						if (server != null && sql != null && e instanceof SQLException)
						{
							try
							{
								// The server turns the SQLException into its own data exception,
								// which is stored as this statement's result instead of being
								// thrown.
								results[i] = server.getDataException(connection, (SQLException)e, sql, args[0]);
							}
							catch (SQLException e0)
							{
								results[i] = new RepositoryException(e.toString() + " " + e.getMessage());
							}
						}
						else if (e instanceof PritaliaException)
						{
							results[i] = e;
						}
						else
						{
							results[i] = new RepositoryException(e.toString() + " " + e.getMessage());
						}
					}
					finally
					{
						Utils.closeStatement(stat);
						if (!cleanedUp)
						{
							cleanupTempTables(clientId, queryObject, server, connection, 6, timeZone);
						}
						// Rollback only happens after a failure. The connection is then released
						// or closed following the transaction-id rule, statement by statement.
						if (rollback)
						{
							Utils.rollback(connection);
						}
						if (transaction_id != null)
						{
							Utils.releaseConnection(connection);
						}
						else
						{
							Utils.closeConnection(connection);
						}
					}
				}
			}
			return results;
		}
		catch (Exception e)
		{
			Debug.error(e);
			if (e instanceof PritaliaException)
			{
				throw (PritaliaException)e;
			}
			throw new RepositoryException(e.toString() + " " + e.getMessage());
		}
	}

	/**
	 * Inserts all rows of a data set into an existing table, or into a new temporary table when
	 * tableName is null, and returns that table. A null set returns null, and a named table that
	 * cannot be found also returns null.
	 */
	public ITable insertDataSet(String clientId, IDataSet set, String dataSource, String serverName, String tableName, String transaction_id, int[] types,
		String[] primaryKey) throws PritaliaException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		if (set == null) return null;

		DatabaseServer server = (DatabaseServer)sessionManager.getServer(serverName);
		if (server == null)
		{
			Debug.log(z[5] + serverName + "");
			throw new RepositoryException(213, new Object[] { serverName });
		}

		String[] columns = set.getColumnNames();

		List<String> primaryKeys = null;
		if (primaryKey != null)
		{
			primaryKeys = new ArrayList<String>(primaryKey.length);
			// Each requested key is matched against the normalized form of the data set's column
			// names, but the original column name is kept. A key with no matching column fails the
			// call.
			for (String pk : primaryKey)
			{
				boolean found = false;
				for (String c : columns)
				{
					if (Ident.generateNormalizedNonKeywordName(c).equals(pk))
					{
						primaryKeys.add(c);
						found = true;
						break;
					}
				}
				if (!found) throw new RepositoryException(z[4] + pk + z[9]);
			}
		}

		ColumnType[] sqlTypes = null;
		// Types are resolved in this order: the types argument, then the type info attached to the
		// data set, then its plain column types. Integer types from the argument or the data set
		// get length Integer.MAX_VALUE and scale 0, and with none of the three the call fails.
		int[] columnTypes = types;
		if (columnTypes == null)
		{
			sqlTypes = BufferedDataSetInternal.getColumnTypeInfo(set);
			if (sqlTypes == null)
			{
				columnTypes = set.getColumnTypes();
			}
		}
		if (sqlTypes == null)
		{
			if (columnTypes == null)
			{
				throw new RepositoryException(z[11]);
			}

			sqlTypes = new ColumnType[columnTypes.length];
			for (int i = 0; i < columnTypes.length; i++)
			{
				sqlTypes[i] = ColumnType.getInstance(columnTypes[i], Integer.MAX_VALUE, 0);
			}
		}

		Table table;
		Column[] mcolumns = null;
		if (tableName == null)
		{
			// The temporary table name joins z[6], the incremented counter, an underscore and the
			// client id; dropTemporaryTable relies on that prefix and suffix. Without primary
			// keys, an extra integer column z[8] with sequence type 2 is added as the key.
			table = server.createNewTable(DummyValidator.INSTANCE, z[6] + (++tempTableCounter) + '_' + clientId, false);
			table.setDataSource(dataSource);

			if (primaryKeys == null)
			{
				table.createNewColumn(DummyValidator.INSTANCE, z[8], Types.INTEGER, 0, 0, false, true).setSequenceType(2);
			}

			mcolumns = new Column[columns.length];
			for (int i = 0; i < columns.length; i++)
			{
				boolean isPK = primaryKeys != null && primaryKeys.contains(columns[i]);
				mcolumns[i] = table.createNewColumn(DummyValidator.INSTANCE, columns[i], sqlTypes[i].getSqlType(), sqlTypes[i].getLength(),
					sqlTypes[i].getScale(), !isPK, isPK);
			}

			try
			{
				// The table is registered with the tracker before it is created in the database,
				// so it is already tracked when syncTableObjWithDB fails.
				tempTableTracker.addTable(clientId, table);

				server.syncTableObjWithDB(table, false, true, null);
			}
			catch (SQLException e)
			{
				Debug.log(z[7] + table.getSQLName() + z[0] + serverName + "", e);
				throw new RepositoryException(z[2] + e.getMessage());
			}
		}
		else
		{
			table = server.getTable(tableName);
			if (table == null)
			{
				Debug.log(z[1] + tableName + z[0] + serverName + "");
				return null;
			}
		}
		QueryTable queryTable = new QueryTable(table.getSQLName(), table.getDataSource(), table.getCatalog(), table.getSchema());
		QueryColumn[] qcolumns = new QueryColumn[columns.length];
		for (int i = 0; i < columns.length; i++)
		{
			Column column = table.getColumn(columns[i]);
			if (column == null)
			{
				throw new RepositoryException(z[10] + columns[i] + z[12] + table.getDataSource() + z[3]);
			}
			// Every data set column must exist in the table, otherwise the call fails before
			// anything is inserted.
			qcolumns[i] = new QueryColumn(queryTable, -1, column.getSQLName(), column.getType(), column.getLength());
		}
		QueryInsert query = new QueryInsert(queryTable);
		// Values are stored column by column: values[i][j] is column i of row j, the layout
		// QueryInsert.setColumnValues expects.
		Object[][] values = new Object[columns.length][];
		for (int i = 0; i < columns.length; i++)
		{
			values[i] = new Object[set.getRowCount()];
			for (int j = 0; j < values[i].length; j++)
			{
				Object v = set.getRow(j)[i];
				// A UUID is stored as bytes when its column type maps to LONGVARBINARY, and as its
				// string form otherwise. On a new temporary table the column also gets flag 4 set.
				if (v instanceof UUID)
				{
					if (Column.mapToDefaultType(sqlTypes[i].getSqlType()) == Types.LONGVARBINARY)
					{
						v = ((UUID)v).toBytes();
					}
					else
					{
						v = v.toString();
					}
					if (mcolumns != null)
					{
						mcolumns[i].getColumnInfo().setFlag(4, true);
					}
				}
				// Nulls become NullValue objects typed for their column, because setParameters
				// binds no index for a plain null.
				values[i][j] = v == null ? ValueFactory.createNullValue(sqlTypes[i].getSqlType()) : v;
			}
		}
		query.setColumnValues(qcolumns, values);

		// The whole set goes into one insert statement through performUpdates. A failure stored in
		// the results is rethrown as a RuntimeException.
		ISQLStatement statement = createSQLStatement(2, server.getName(), table.getName(), null, transaction_id, query, null);
		Object[] results = performUpdates(clientId, new ISQLStatement[] { statement });
		for (Object o : results)
		{
			if (o instanceof Exception)
			{
				throw new RuntimeException((Exception)o);
			}
		}
		return table;
	}

	/**
	 * Runs the query on the source server with column names on and blob markers off, so binary
	 * values are real bytes, and then inserts that data set through insertDataSet on the target
	 * server.
	 */
	public ITable insertQueryResult(String clientId, String server_name, String transaction_id, ISQLSelect select, ArrayList<TableFilter> filters,
		boolean distinct, int startRow, int maxRows, int blockingOption, String dataSource, String targetServerName, String targetTableName,
		String targetTransactionId, int[] types, String[] primaryKeys) throws PritaliaException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(server_name);
		ApplicationServerRegistry.get().checkClientRepositoryAccess(targetServerName);

		if ((DatabaseServer)sessionManager.getServer(targetServerName) == null)
		{
			Debug.log(z[5] + targetServerName + "");
			throw new RepositoryException(213, new Object[] { targetServerName });
		}

		return insertDataSet(clientId, executeQuery(clientId, server_name, transaction_id, select, false, filters, distinct, startRow, maxRows, true, false,
			true, blockingOption, null), dataSource, targetServerName, targetTableName, targetTransactionId, types, primaryKeys);
	}

	public void dropTemporaryTable(String clientId, String server_name, String table_name) throws RepositoryException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(server_name);

		List<ITable> tableList = null;
		// With both names null, every temporary table tracked for the client is removed from the
		// tracker and dropped.
		if (server_name == null && table_name == null)
		{
			// remove all temp tables of the client
			tableList = tempTableTracker.removeTables(clientId);
		}
		else
		{
			DatabaseServer server = (DatabaseServer)sessionManager.getServer(server_name);
			if (server != null)
			{
				try
				{
					Table t = server.getTable(table_name);
					if (t != null)
					{
						tableList = new ArrayList<ITable>();
						tableList.add(t);
					}
				}
				catch (RepositoryException ex)
				{
					Debug.error(ex);
				}
			}
		}

		if (tableList != null)
		{
			for (ITable table : tableList)
			{
				// Only tables whose upper-case name starts with z[6] and whose lower-case name,
				// with '-' turned into '_', ends with the client id are dropped. For example,
				// client id Ab-1 matches a name ending in _ab_1. Any other table is left as it is,
				// and drop failures are only logged.
				if (table.getName() != null && clientId != null && table.getName().toUpperCase().startsWith(z[6]) &&
					table.getName().toLowerCase().replace('-', '_').endsWith(clientId.toLowerCase().replace('-', '_')))
				{
					DatabaseServer server = (DatabaseServer)sessionManager.getServer(table.getServerName());
					try
					{
						server.removeTable(table.getName());
					}
					catch (Exception ex)
					{
						Debug.log(z[33] + table.getName() + z[0] + table.getServerName() + z[32] + clientId, ex);
					}
				}
			}
		}
	}

	/**
	 * Converts a result set into a BufferedDataSet. It skips the columns the select marks as
	 * skipped, maps JDBC types to Java values and applies start row, row limit and optional
	 * distinct in memory. A null result set gives an empty data set.
	 */
	public static BufferedDataSet createBufferedDataSet(ResultSet rs, ISQLSelect select, Dialect dialect, int startRow, int maxNumberOfRowsToRetrieve,
		boolean withColumnNames, boolean useBlobMarkers, boolean distinctInMemory, Pair<TimeZone, Boolean> timeZone) throws SQLException
	{
		if (rs == null)
		{
			return new BufferedDataSet();
		}

		ResultSetMetaData rsetMetaData = rs.getMetaData();
		int numberOfColumns = rsetMetaData.getColumnCount();
		int selectColumnCount = numberOfColumns;

		List<IQuerySelectValue> columns = null;
		// Only a QuerySelect can mark columns as skipped. If no column is skipped, the counts
		// match and columns is set to null, which removes the per-column check below.
		if (select instanceof QuerySelect)
		{
			selectColumnCount = 0;
			columns = ((QuerySelect)select).getColumns();
			for (IQuerySelectValue obj : columns)
			{
				if (obj instanceof IQuerySelectValueSupportsSkip && ((IQuerySelectValueSupportsSkip)obj).skip())
				{
					continue;
				}
				selectColumnCount++;
			}
			// when the counts are the same all columns are used
			if (selectColumnCount == numberOfColumns) columns = null;
		}

		ColumnType[] sqlTypes = new ColumnType[selectColumnCount];
		boolean[] blobMarkers = new boolean[selectColumnCount];
		String[] columnNames = null;
		if (withColumnNames) columnNames = new String[selectColumnCount];

		// count is the number of skipped columns so far, so the output index is i - (count + 1).
		// For example, with columns [a, skipped, b], JDBC column 3 lands at index 1.
		for (int i = 1, count = 0; i <= numberOfColumns; i++)
		{
			if (columns != null && columns.get(i - 1) instanceof IQuerySelectValueSupportsSkip && ((IQuerySelectValueSupportsSkip)columns.get(i - 1)).skip())
			{
				count++;
				continue;
			}
			ColumnMetaInfo info = new ColumnMetaInfo();
			info.length = rsetMetaData.getPrecision(i);
			info.type = (short)rsetMetaData.getColumnType(i);
			// For character columns the display size replaces the precision when the precision is
			// 0, or when the display size is larger and not Integer.MAX_VALUE.
			if (Column.mapToDefaultType(info.type) == Types.VARCHAR)
			{
				int columnDisplaySize = rsetMetaData.getColumnDisplaySize(i);
				if (info.length == 0 || columnDisplaySize != Integer.MAX_VALUE && columnDisplaySize > info.length)
				{
					info.length = columnDisplaySize;
				}
			}
			info.scale = rsetMetaData.getScale(i);
			info.typeName = rsetMetaData.getColumnTypeName(i);
			if (dialect instanceof DialectExtensionColumnMetaInfoConverter)
			{
				((DialectExtensionColumnMetaInfoConverter)dialect).convertColumnMetaInfo(info);
			}
			sqlTypes[i - (count + 1)] = ColumnType.getInstance(info.type, info.length, info.scale);
			blobMarkers[i - (count + 1)] = false;
			if (withColumnNames || useBlobMarkers)
			{
				String columnLabel = rsetMetaData.getColumnLabel(i);
				if (withColumnNames)
				{
					columnNames[i - (count + 1)] = columnLabel;
				}
				if (columnLabel != null && z[43].length() > 0 && columnLabel.toUpperCase().indexOf(z[43]) != -1) // a hidden marker is absent, not in every label
				{
					// A label containing z[43] turns the column into a BLOB of unlimited length.
					// With blob markers on, its rows get a marker value instead of bytes; with
					// markers off, the bytes are read.
					sqlTypes[i - (count + 1)] = ColumnType.getInstance(Types.BLOB, Integer.MAX_VALUE, 0);
					blobMarkers[i - (count + 1)] = useBlobMarkers;
				}
			}
		}

		Set<RowKey> distinctRows = null;
		if (distinctInMemory) distinctRows = new HashSet<RowKey>(50);

		int resultCount = 0;
		List<Object[]> resultCollections = new SafeArrayList<Object[]>(50);
		boolean hasMore;
		// Without distinct, resultCount counts rows from the first row fetched, including skipped
		// ones, and the limit is compared with that position. With start 2 and limit 5, rows 2, 3
		// and 4 are kept; reaching row 5 stops the loop with hasMore true.
		rows : while (true)
		{
			hasMore = rs.next();
			if (!hasMore) break;
			if (!distinctInMemory)
			{
				if (maxNumberOfRowsToRetrieve >= 0 && resultCount >= maxNumberOfRowsToRetrieve) break;
				if (resultCount < startRow)
				{
					resultCount++;
					continue;
				}
			}
			Object[] rowValues = new Object[selectColumnCount];
			for (int i = 1, count = 0; i <= numberOfColumns; i++)
			{
				if (columns != null && columns.get(i - 1) instanceof IQuerySelectValueSupportsSkip &&
					((IQuerySelectValueSupportsSkip)columns.get(i - 1)).skip())
				{
					count++;
					continue;
				}

				int index = i - (count + 1);
				try
				{
					switch (sqlTypes[index].getSqlType())
					{
						case Types.BIT :
						case Types.BOOLEAN :
							// Booleans are returned as the integers 1 or 0, read through getString
							// and Utils.getAsBoolean.
							rowValues[index] = Utils.getAsBoolean(rs.getString(i)) ? 1 : 0;
							break;
						case Types.TINYINT :
						case Types.INTEGER :
						case Types.SMALLINT :
							rowValues[index] = rs.getInt(i);
							break;
						case Types.BIGINT :
							rowValues[index] = rs.getLong(i);
							break;
						case Types.LONGVARBINARY :
						case Types.VARBINARY :
						case Types.BINARY :
						case Types.BLOB :
							if (blobMarkers[index])
							{
								rowValues[index] = ValueFactory.createBlobMarkerValue();
							}
							else
							{
								rowValues[index] = rs.getBytes(i);
							}
							break;
						case Types.NUMERIC :
						case Types.DECIMAL :
							int precision = rsetMetaData.getPrecision(i);
							int scale = rsetMetaData.getScale(i);
							// Decimal columns are narrowed by their metadata. Scale 0 and
							// precision 0 gives Double. Scale 0 gives Integer up to precision 9,
							// Long up to 18, then BigDecimal. A positive scale gives Double up to
							// precision 16, then BigDecimal. For example NUMERIC(12,0) becomes
							// Long, (10,2) Double and (20,4) BigDecimal.
							if (scale == 0 && precision == 0)
							{
								rowValues[index] = new Double(rs.getDouble(i));
							}
							else if (scale == 0)
							{
								if (precision <= 9)
								{
									rowValues[index] = rs.getInt(i);
								}
								else if (precision <= 18)
								{
									rowValues[index] = rs.getLong(i);
								}
								else
								{
									rowValues[index] = rs.getBigDecimal(i);
								}
							}
							else if (precision <= 16)
							{
								rowValues[index] = new Double(rs.getDouble(i));
							}
							else
							{
								rowValues[index] = rs.getBigDecimal(i);
							}
							break;
						case Types.FLOAT :
						case Types.DOUBLE :
							rowValues[index] = new Double(rs.getDouble(i));
							break;
						case Types.REAL :
							rowValues[index] = new Double(rs.getFloat(i));
							break;
						case 11 :
						case Types.TIMESTAMP :
						{
							Date timestamp = rs.getTimestamp(i);
							if (timestamp != null)
							{
								// Temporal values go the other way from setParameters: from the
								// server's default zone into the client's zone, when the client
								// has one.
								rowValues[index] = new Timestamp(timeZone != null ? TimezoneUtils.convertOutgoingDate(timestamp.getTime(), timeZone.getLeft(),
									TimeZone.getDefault(), timeZone.getRight().booleanValue()) : timestamp.getTime());
							}
							break;
						}
						case Types.DATE :
						{
							Date timestamp = rs.getTimestamp(i);
							if (timestamp != null)
							{
								rowValues[index] = new Date(timeZone != null ? TimezoneUtils.convertOutgoingDate(timestamp.getTime(), timeZone.getLeft(),
									TimeZone.getDefault(), timeZone.getRight().booleanValue()) : timestamp.getTime());
							}
							break;
						}
						case Types.TIME :
						{
							Date timestamp = rs.getTimestamp(i);
							if (timestamp != null)
							{
								rowValues[index] = new Time(timeZone != null ? TimezoneUtils.convertOutgoingDate(timestamp.getTime(), timeZone.getLeft(),
									TimeZone.getDefault(), timeZone.getRight().booleanValue()) : timestamp.getTime());
							}
							break;
						}
						case Types.CLOB :
						case Types.NCLOB :
							// CLOB content is read in full into a String, 2048 characters at a
							// time.
							Clob clob = rs.getClob(i);
							if (clob != null)
							{
								StringBuilder sb = new StringBuilder();
								char cbuf[] = new char[2048];
								Reader reader = clob.getCharacterStream();
								for (int a = reader.read(cbuf); a != -1; a = reader.read(cbuf))
								{
									sb.append(cbuf, 0, a);
								}
								rowValues[index] = sb.toString();
							}
							break;
						default :
							rowValues[index] = rs.getString(i);
					}
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
				// Primitive getters return 0 or false for SQL NULL, so wasNull turns those back
				// into null. Blob markers are kept because their column was never read.
				if (!(rowValues[index] instanceof ValueFactory.BlobMarkerValue) && rs.wasNull()) rowValues[index] = null;
			}

			Internalize.intern(rowValues);
			// With distinct in memory, a row equal to one already seen is dropped before paging
			// counts it, so paging applies to distinct rows only.
			if (distinctRows != null && !distinctRows.add(new RowKey(rowValues)))
			{
				continue;
			}
			if (maxNumberOfRowsToRetrieve >= 0 && resultCount >= maxNumberOfRowsToRetrieve) break rows;
			// The post-increment counts this row before the next comparison, which matters for the
			// distinct path where rows before startRow are only counted here.
			if (resultCount++ >= startRow)
			{
				resultCollections.add(rowValues);
			}
		}

		// hasMore is true only when the loop stopped at the limit after reading one more row,
		// which tells the caller that more data exists.
		return BufferedDataSetInternal.createBufferedDataSet(columnNames, sqlTypes, resultCollections, hasMore);
	}

	/**
	 * Returns the connection's PostTransactionTasks and installs a new one when the connection has
	 * no transactable. If the connection already carries a different transactable, null is
	 * returned and callers then skip queuing or run the task directly.
	 */
	private PostTransactionTasks getPostTransactionTasks(TransactionConnection connection)
	{
		ITransactable trans = connection.getTransactable();
		if (trans instanceof PostTransactionTasks) return (PostTransactionTasks)trans;
		if (trans == null)
		{
			PostTransactionTasks ret = new PostTransactionTasks(this, null);
			connection.setTransactable(ret);
			return ret;
		}
		return null;
	}

	/**
	 * Sends a change notification for a table to the other clients, directly or when the given transaction commits.
	 */
	public boolean notifyDataChange(String clientId, String server_name, String table_name, IDataSet changedData, int action, String transaction_id)
	{
		// Only logged: a call with no data and action 0 still proceeds as a full-table flush
		// below.
		if (changedData == null && action == 0)
		{
			Debug.log(z[78] + server_name + z[76] + table_name + z[77]);
		}
		if (!notificationsDisabled)
		{
			IDataSet data;
			if (changedData == null)
			{
				// With no changed data, a single TableFlushValue row tells receiving clients to
				// flush the whole table.
				data = new BufferedDataSet();
				data.addRow(new Object[] { ValueFactory.createTableFlushValue() });
			}
			else
			{
				data = changedData;
				IServerInternal server = (IServerInternal)sessionManager.getServer(server_name);
				if (server != null)
				{
					try
					{
						Table pritaliaTable = server.getTable(table_name);
						if (pritaliaTable != null)
						{
							// Key values are converted to the Java types of the table's columns,
							// so receivers can match them with their cached rows. If the table or
							// server cannot be found, the data is sent unconverted.
							data = BufferedDataSetInternal.convertPksToRightType(data, pritaliaTable);
						}
						else
						{
							Debug.error(z[1] + table_name + z[75] + server_name);
						}
					}
					catch (RepositoryException e)
					{
						Debug.error(e);
					}
				}
				else
				{
					Debug.error(z[5] + server_name + "");
				}
			}
			SQLStatement statement = new SQLStatement(action, server_name, table_name, data, null);
			DataChangeNotifier dn = new DataChangeNotifier(this, clientId, statement, null);
			// Without a transaction the notification is sent now, on the executor. Inside a
			// transaction it is queued before commit on the transaction's connection, which is
			// released in every case. The result is false when notifications are off or the
			// queuing failed.
			if (transaction_id == null)
			{
				executor.execute(dn);
				return true;
			}
			TransactionConnection conn = null;
			try
			{
				conn = transactionManager.getConnection(transaction_id);
				PostTransactionTasks listener = getPostTransactionTasks(conn);
				if (listener != null)
				{
					listener.addPreCommitTask(dn);
				}
			}
			catch (Exception e)
			{
				Debug.error(e);
				return false;
			}
			finally
			{
				Utils.releaseConnection(conn);
			}
			return true;
		}
		return false;
	}

	/**
	 * Writes one log row per changed column value into the log server's table. It is synchronized
	 * because the cached insert SQL and the column arrays in the fields are shared across calls.
	 * Any failure is only logged.
	 */
	private synchronized void logTrackingData(ITrackingSQLStatement tuSQLStmt, Timestamp time)
	{
		Connection conn = null;
		PreparedStatement stat = null;
		try
		{
			DatabaseServer logServer = (DatabaseServer)sessionManager.getLogServer();
			if (logServer == null)
			{
				Debug.error(z[96]);
				return;
			}
			HashMap<String, Object> attributeMap = tuSQLStmt.getTrackingInfo();
			String[] attributes = attributeMap.keySet().toArray(new String[attributeMap.size()]);

			// rebuild the insert statement when the tracked attributes change
			if (trackingSql == null || !Arrays.equals(trackingColumnNames, attributes))
			{
				Table pritaliaTble = logServer.getLogTable();
				if (pritaliaTble == null)
				{
					// The log table is created at most once per instance; if it is still missing,
					// every call logs an error and writes nothing.
					if (!logTableCreated)
					{
						logTableCreated = true;
						pritaliaTble = logServer.createLogTable();
					}
					if (pritaliaTble == null)
					{
						Debug.error(z[103]);
						return;
					}
				}

				Column column = pritaliaTble.getColumn(z[98]);
				if (column != null)
				{
					ColumnInfo cInfo = column.getColumnInfo();
					if (cInfo != null)
					{
						int autoEnterType = cInfo.getAutoEnterType();
						int subType = cInfo.getAutoEnterSubType();
						// When the auto-enter settings of the z[98] column match these values,
						// each insert takes its id from getNextSequence as the first parameter.
						trackingSequenced = autoEnterType == 2 && subType != -1 && subType != 2;
					}
				}
				ArrayList<Column> tmpList = new ArrayList<Column>();
				for (String element : attributes)
				{
					// Only attribute keys that exist as columns of the log table are bound; the
					// others are left out of the insert.
					Column attributeColumn = pritaliaTble.getColumn(element, false);
					if (attributeColumn != null)
					{
						tmpList.add(attributeColumn);
					}
				}
				trackingColumns = tmpList.toArray(new Column[tmpList.size()]);
				trackingColumnNames = new String[trackingColumns.length];
				for (int i = 0; i < trackingColumns.length; i++)
				{
					trackingColumnNames[i] = trackingColumns[i].getName();
				}
				String actionColumn;
				if (pritaliaTble.getColumn(z[97]) == null)
				{
					actionColumn = z[95];
				}
				else
				{
					actionColumn = z[97];
				}
				// The SQL is put together from fixed fragments: the base fragment, the action
				// column, one column per tracked attribute, then the fragment z[94] and one z[105]
				// per attribute, plus one more when sequenced.
				StringBuffer sqlBuffer = trackingSequenced ? new StringBuffer(z[99]) : new StringBuffer(z[100]);

				sqlBuffer.append(',').append(actionColumn);
				for (String element : trackingColumnNames)
				{
					sqlBuffer.append(',').append(element);
				}
				sqlBuffer.append(z[94]);
				if (trackingSequenced)
				{
					sqlBuffer.append(z[105]);
				}
				for (int i = 0; i < trackingColumnNames.length; i++)
				{
					sqlBuffer.append(z[105]);
				}

				sqlBuffer.append(')');
				trackingSql = sqlBuffer.toString();
				// The length of column z[102] is read only once. If that column is missing, this
				// call logs an error and writes nothing, and later calls look for it again.
				if (trackingMaxLength == -1)
				{
					Column lengthColumn = pritaliaTble.getColumn(z[102]);
					if (lengthColumn == null)
					{
						Debug.error(z[104]);
						return;
					}
					trackingMaxLength = lengthColumn.getLength();
					if (trackingMaxLength <= 0)
					{
						trackingMaxLength = Integer.MAX_VALUE;
					}
				}
			}

			Pair<TimeZone, Boolean> timeZone = clientManager.getTimeZoneForMode(tuSQLStmt.getClientID());
			Object[][] oldData = tuSQLStmt.getOldTrackingData();
			Object[][] newData = tuSQLStmt.getNewTrackingData();
			String[] columnNames = tuSQLStmt.getColumnNames();
			IDataSet pks = tuSQLStmt.getPKs();
			// For each row and column, a log row is written only when the old and new text differ.
			// For example old abc and new abc write nothing, while old null and new x write one
			// row.
			for (int i = 0; i < newData.length; i++)
			{
				String pk = (pks == null) ? null : RowManager.createPKHashKey(pks.getRow(i));
				for (int c = 0; c < columnNames.length; c++)
				{
					String colName = columnNames[c];
					String oldColValue = null;
					if (oldData[i] != null && c < oldData[i].length && oldData[i][c] != null)
					{
						oldColValue = oldData[i][c].toString();
					}
					// A value whose length reaches trackingMaxLength is cut to exactly that many
					// characters before comparing and storing, so two values that differ only
					// after that point are not logged.
					if (oldColValue != null && oldColValue.length() >= trackingMaxLength)
					{
						oldColValue = oldColValue.substring(0, trackingMaxLength);
					}
					String newColValue = null;
					if (newData[i] != null && c < newData[i].length && newData[i][c] != null)
					{
						newColValue = newData[i][c].toString();
					}
					if (newColValue != null && newColValue.length() >= trackingMaxLength)
					{
						newColValue = newColValue.substring(0, trackingMaxLength);
					}

					if (oldColValue != null && !oldColValue.equals(newColValue) || newColValue != null && !newColValue.equals(oldColValue))
					{
						try
						{
							// The log connection and statement are opened on the first change and
							// reused for the rest of this call; the finally block closes both.
							if (conn == null)
							{
								conn = logServer.getTransactionConnection();
								stat = conn.prepareStatement(trackingSql);
							}
							// Binding order: the optional sequence id, then server, table, column,
							// action, key, old value, new value, time and user, and finally the
							// tracked attributes from pos onward through setParameters.
							int pos = 1;
							if (trackingSequenced)
							{
								stat.setInt(pos++, Utils.getAsInteger(logServer.getNextSequence(z[101], z[98])));
							}
							stat.setString(pos++, tuSQLStmt.getServerName());
							stat.setString(pos++, tuSQLStmt.getTableName());
							stat.setString(pos++, colName);
							stat.setInt(pos++, tuSQLStmt.getAction());
							stat.setString(pos++, pk);
							stat.setString(pos++, oldColValue);
							stat.setString(pos++, newColValue);
							stat.setTimestamp(pos++, time);
							stat.setString(pos++, tuSQLStmt.getUserUID());
							Object[] statementValues = new Object[trackingColumns.length];
							ColumnType[] statementTypes = new ColumnType[trackingColumns.length];
							for (int t = 0; t < trackingColumns.length; t++)
							{
								statementValues[t] = attributeMap.get(trackingColumns[t].getName());
								statementTypes[t] = ColumnType.getInstance(trackingColumns[t].getType(), trackingColumns[t].getLength(),
									trackingColumns[t].getScale());
							}
							setParameters(statementValues, statementTypes, stat, false, timeZone, pos, logServer.getDbLayer().getDialect());
							stat.executeUpdate();
						}
						catch (Exception e)
						{
							// On failure the statement and connection are dropped and rolled back
							// before rethrowing. The outer catch only logs, so the remaining
							// changes of this call are not written.
							Utils.closeStatement(stat);
							Utils.rollback(conn);
							Utils.closeConnection(conn);
							stat = null;
							conn = null;
							throw e;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		finally
		{
			Utils.closeStatement(stat);
			Utils.closeConnection(conn);
		}
	}

	public void addClientAsTableUser(String clientId, String serverName, String table) throws RepositoryException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		// Records that the client uses the table, so later change notifications for it reach this
		// client.
		tableUsers.add(clientId, serverName, table);
	}

	private Set<String> getClientUsingTable(String serverName, String tableName)
	{
		return tableUsers.getClients(serverName, tableName);
	}

	void removeTableUser(String clientId)
	{
		tableUsers.remove(clientId);
	}

	/**
	 * Locks the given pks and selects the locked records.
	 */
	public IDataSet acquireLocks(String clientId, String serverName, String tableName, Set<Object> pks, QuerySelect select, String transactionId,
		ArrayList<TableFilter> filters, int rowsToRetrieve) throws RepositoryException
	{
		if (!ApplicationServerRegistry.get().getClientId().equals(clientId))
		{
			ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
		}
		// Unlike the query paths, an unregistered client just gets null here, and
		// LOCALSERVER_CLIENT_ID is not accepted.
		if (!clientManager.hasClient(clientId)) return null;
		clientManager.touchClient(clientId);
		// The locks are taken first and the records are then selected with blocking option 12. A
		// failing select releases the same keys again and returns null; null is also returned when
		// the locks are not available.
		if (lockManager.acquireLock(clientId, serverName, tableName, pks))
		{
			try
			{
				DatabaseServer server = (DatabaseServer)sessionManager.getServer(serverName);
				return executeQuery(clientId, serverName, transactionId, select,
					transactionId != null && select.getLockMode() == 2 && server != null && supportsSavepoints(server), filters, false, 0, rowsToRetrieve,
					false, true, true, 12, null);
			}
			catch (Exception ex)
			{
				Debug.error(z[45] + ex);
				if (!lockManager.releaseLock(clientId, serverName, tableName, pks))
				{
					Debug.error(z[44]);
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Releases locks for table keyset
	 */
	public boolean releaseLocks(String clientId, String serverName, String tableName, Set<Object> pks) throws RepositoryException
	{
		// The server's own client skips the access and registration checks; any other unknown
		// client gets false.
		if (!ApplicationServerRegistry.get().getClientId().equals(clientId))
		{
			ApplicationServerRegistry.get().checkClientRepositoryAccess(serverName);
			if (!clientManager.hasClient(clientId)) return false;
		}
		clientManager.touchClient(clientId);
		return lockManager.releaseLock(clientId, serverName, tableName, pks);
	}

	public Map<String, TransactionInfo> getTransactions()
	{
		return transactionManager.getTransactions();
	}

	/**
	 * Inserts every row of the set into table t as one insert statement through performUpdates. An
	 * empty set or one without column names does nothing, and the first exception result is
	 * thrown.
	 */
	@Override
	public void doInserts(String clientId, String transactionId, Table t, IDataSet set, ArrayList<TableFilter> filters) throws PritaliaException
	{
		clientManager.touchClient(clientId);
		int rowCount = set.getRowCount();
		if (rowCount == 0) return;
		String[] columnNames = set.getColumnNames();
		if (columnNames == null || columnNames.length == 0) return;

		QueryTable queryTable = new QueryTable(t.getSQLName(), t.getDataSource(), t.getCatalog(), t.getSchema());
		QueryInsert query = new QueryInsert(queryTable);

		Column[] columns = new Column[columnNames.length];
		QueryColumn[] qcolumns = new QueryColumn[columnNames.length];

		for (int i = 0; i < columnNames.length; i++)
		{
			String columnName = columnNames[i];
			// Columns are looked up by the exact name first, then by the normalized name; a column
			// found under neither fails with code 225.
			Column column = t.getColumn(columnName);
			if (column == null)
			{
				column = t.getColumn(Ident.generateNormalizedNonKeywordName(columnName));
			}
			if (column == null)
			{
				throw new RepositoryException(225, new Object[] { columnName, t.getName() });
			}
			columns[i] = column;
			qcolumns[i] = new QueryColumn(queryTable, column.getID(), column.getSQLName(), column.getType(), column.getLength(), column.getScale(),
				column.isDBIdentity());
		}

		Object[][] values = new Object[columnNames.length][];

		for (int i = 0; i < rowCount; i++)
		{
			Object[] row = set.getRow(i);
			// The value arrays are created while reading the first row, which assumes every row is
			// as long as the first. Null cells get a NullValue of their column type.
			for (int j = 0; j < row.length; j++)
			{
				if (i == 0)
				{
					values[j] = new Object[rowCount];
				}
				if (row[j] == null)
				{
					row[j] = ValueFactory.createNullValue(columns[j].getType());
				}
				values[j][i] = row[j];
			}
		}
		query.setColumnValues(qcolumns, values);

		SQLStatement statement = new SQLStatement(2, t.getServerName(), t.getName(), null, transactionId, query, filters);
		Object[] results = performUpdates(clientId, new ISQLStatement[] { statement });
		if (results != null)
		{
			for (Object result : results)
			{
				if (result instanceof PritaliaException) throw (PritaliaException)result;
			}
		}
	}

	/**
	 * Inserts or updates i18n text rows: for each row, a select on key and language decides
	 * between updating the text, skipped when enhanceId is set, and inserting a new row. All
	 * resulting statements go to performUpdates in one call.
	 */
	@Override
	public void doI18NUpdates(String clientId, String transactionId, Table t, BufferedDataSet set, boolean enhanceId) throws PritaliaException
	{
		DatabaseServer server = (DatabaseServer)sessionManager.getServer(t.getServerName());
		int rows = set.getRowCount();
		if (rows == 0) return;
		String[] columns = set.getColumnNames();
		if (columns == null || columns.length == 0) return;
		Column[] cols = new Column[columns.length];
		int sequenceCol = -1;
		int keyCol = -1;
		int languageCol = -1;
		int textCol = -1;
		int identityCol = -1;

		StringBuilder insertBuf = new StringBuilder();
		insertBuf.append(z[89]);
		insertBuf.append(server.getQuotedIdentifier(t.getSQLName(), null));
		insertBuf.append(z[57]);

		for (int c = 0; c < columns.length; c++)
		{
			String columnName = columns[c];
			// The key, language and text columns are found by the names z[81], z[88] and z[83],
			// ignoring case; all three must be present.
			if (z[81].equalsIgnoreCase(columnName)) keyCol = c;
			else if (z[88].equalsIgnoreCase(columnName)) languageCol = c;
			else if (z[83].equalsIgnoreCase(columnName)) textCol = c;

			Column column = t.getColumn(columnName);
			if (column == null)
			{
				column = t.getColumn(Ident.generateNormalizedNonKeywordName(columnName));
			}
			if (column == null)
			{
				throw new RepositoryException(225, new Object[] { columnName, t.getSQLName() });
			}
			cols[c] = column;
			if (t.getRowIdentColumns().contains(column))
			{
				// A row-identifying column that the database fills itself is left out of the
				// insert and removed from the row's values. Any other row-identifying column is
				// filled from the table's sequence on insert.
				if (column.isDBIdentity())
				{
					// db identity columns are left out of the insert
					identityCol = c;
					continue;
				}
				sequenceCol = c;
			}
			insertBuf.append(server.getQuotedIdentifier(null, column.getSQLName()));
			if (c < columns.length - 1) insertBuf.append("");
		}
		if (keyCol < 0) throw new RepositoryException(z[87]);
		if (languageCol < 0) throw new RepositoryException(z[93]);
		if (textCol < 0) throw new RepositoryException(z[86]);

		insertBuf.append(z[84]);
		for (int c = 0; c < columns.length; c++)
		{
			if (identityCol != c)
			{
				insertBuf.append("");
				if (c < columns.length - 1) insertBuf.append("");
			}
		}
		insertBuf.append("");

		StringBuilder updateBuf = new StringBuilder();
		updateBuf.append(z[91]);
		updateBuf.append(server.getQuotedIdentifier(t.getSQLName(), null));
		updateBuf.append(z[82]);

		StringBuilder searchQueryBuf = new StringBuilder();
		searchQueryBuf.append(z[90]);
		searchQueryBuf.append(server.getQuotedIdentifier(t.getSQLName(), null));
		searchQueryBuf.append(z[85]);

		List<ISQLStatement> statements = new ArrayList<ISQLStatement>();
		for (int r = 0; r < rows; r++)
		{
			Object[] row = set.getRow(r);
			for (int rc = 0; rc < row.length; rc++)
			{
				if (row[rc] == null)
				{
					row[rc] = ValueFactory.createNullValue(cols[rc].getType());
				}
			}

			Object[] searchMatchArgs = new Object[] { row[keyCol], row[languageCol] };
			// The existence check runs per row with blocking option 13 and fetches at most one
			// row, inside the given transaction.
			if (executeQuery(clientId, t.getServerName(), transactionId, new QueryCustomSelect(searchQueryBuf.toString(), searchMatchArgs), false, null, false, 0,
				1, false, true, true, 13, null).getRowCount() > 0)
			{
				if (!enhanceId)
				{
					Object[] updateArgs = new Object[] { row[textCol], row[keyCol], row[languageCol] };
					SQLStatement statement = new SQLStatement(3, t.getServerName(), t.getName(), null, transactionId,
						new QueryCustomUpdate(updateBuf.toString(), updateArgs), null);
					statement.setDataType(1);
					statements.add(statement);
				}
			}
			else
			{
				if (identityCol != -1)
				{
					// The values are rebuilt without the identity column so they line up with the
					// insert's columns.
					Object[] tmpArgs = new Object[row.length - 1];
					for (int i = 0, ti = 0; i < row.length; i++)
					{
						if (i != identityCol)
						{
							tmpArgs[ti++] = row[i];
						}
					}
					row = tmpArgs;
				}
				if (sequenceCol != -1)
				{
					Object nextSequence = null;
					try
					{
						// A failing sequence lookup is only logged, and the row keeps the value it
						// came with.
						nextSequence = server.getNextSequence(t.getName(), cols[sequenceCol].getName());
					}
					catch (Exception e)
					{
						Debug.error(z[92], e);
					}
					if (nextSequence != null)
					{
						row[sequenceCol] = nextSequence;
					}
				}

				SQLStatement statement = new SQLStatement(2, t.getServerName(), t.getName(), null, transactionId, new QueryCustomUpdate(insertBuf.toString(), row),
					null);
				statement.setDataType(1);
				statements.add(statement);
			}
		}
		performUpdates(clientId, statements.toArray(new ISQLStatement[statements.size()]));
	}

	public Set<Pair<String, String>> getTablesUsedByClient(String clientId)
	{
		return tableUsers.getPairs(clientId);
	}

	/**
	 * @return the (server, table) pairs the client uses, or those all clients use when clientId is null
	 */
	public Set<Pair<String, String>> getUsedServerTables(String clientId)
	{
		// A null clientId returns the pairs of all clients.
		return clientId == null ? tableUsers.getAllPairs() : tableUsers.getPairs(clientId);
	}

	/**
	 * Tells the clients that use the table of a change made outside them (by a plugin); without changed pks they flush the table.
	 */
	public void fireDataChange(String server_name, String table_name, IDataSet pks, int action, Object[] oldData, Object[] newData)
	{
		// Clients are notified first, as the local server client. A listener that throws is logged
		// and the remaining listeners are still called; the copy-on-write list lets listeners be
		// added or removed while this runs.
		notifyDataChange(LOCALSERVER_CLIENT_ID, server_name, table_name, pks, action, null);
		for (IDataNotifyListener listener : dataNotifyListeners)
		{
			try
			{
				listener.notifyDataChange(server_name, table_name, pks, action, oldData, newData);
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
	}

	/**
	 * Registers a plugin listener that is told of the data changes fired through fireDataChange.
	 */
	public void addDataNotifyListener(IDataNotifyListener listener)
	{
		dataNotifyListeners.add(listener);
	}

	public void removeDataNotifyListener(IDataNotifyListener listener)
	{
		dataNotifyListeners.remove(listener);
	}

	public void releaseAllLocks(String clientId)
	{
		lockManager.releaseClientLocks(clientId);
	}

	public PerformanceRegistry getPerformanceMonitor()
	{
		return (PerformanceRegistry)performanceRegistry;
	}

	public Set<TransactionInfo> getClientTransactions(String clientId)
	{
		return transactionManager.getClientTransactions(clientId);
	}

	public Map<Pair<String, String>, Map<Object, Lock>> getLocks()
	{
		return lockManager.getLocks();
	}

	public Set<Lock> getClientLocks(String clientId)
	{
		return lockManager.getClientLocks(clientId);
	}

	public boolean registerClient(String method, int methodIndex, String clientId, StartupArguments args)
	{
		return clientManager.invokeSolutionMethod(clientId, methodIndex, method, args);
	}

	public Object getNextSequence(String server_name, String table_name, String column_name, int increment) throws RepositoryException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(server_name);
		return fetchNextSequence(server_name, table_name, column_name, increment);
	}

	@Override
	public Object getNextRepositorySequence(String table_name, String column_name, int increment) throws RepositoryException
	{
		return fetchNextSequence(z[31], table_name, column_name, increment);
	}

	private Object fetchNextSequence(String server_name, String table_name, String column_name, int increment) throws RepositoryException
	{
		try
		{
			DatabaseServer server = (DatabaseServer)sessionManager.getServer(server_name);
			if (server == null) throw new Exception(Messages.getString(z[17], new Object[] { server_name }));
			return getNextSequenceWithIncrement(server, table_name, column_name, increment);
		}
		catch (Exception e)
		{
			Debug.error(e);
			throw new RepositoryException(e.toString() + " " + e.getMessage());
		}
	}

	/**
	 * @return the next value of the sequence of the column; with an increment above 1 that many values are taken and the first is returned
	 */
	private static Object getNextSequenceWithIncrement(DatabaseServer server, String table_name, String column_name, int increment)
		throws RepositoryException
	{
		// The values are taken one after another. For example increment 3 takes three values and
		// returns the first; increment 0 or 1 takes exactly one.
		Object first = server.getNextSequence(table_name, column_name);
		for (int i = 1; i < increment; i++)
		{
			server.getNextSequence(table_name, column_name);
		}
		return first;
	}

	/**
	 * @return the insert sql with the select of the new identity value appended, when the dialect of the server does so, else null
	 */
	private static String prepareIdentityInsertSql(DatabaseServer server, String sql) throws SQLException, RepositoryException
	{
		Dialect dialect = server.getDbLayer().getDialect();
		return dialect.supportsInsertSelectIdentity() ? dialect.appendIdentitySelectToInsert(sql) : null;
	}

	/**
	 * @return the identity value the last insert on the connection got, read with the identity select of the dialect
	 */
	private static Object getInsertKeyValueFromDb(DatabaseServer server, Connection connection, Column column) throws SQLException, RepositoryException
	{
		Dialect dialect = server.getDbLayer().getDialect();
		// Dialects without identity columns give null without touching the database.
		if (!dialect.supportsIdentityColumns()) return null;
		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = connection.createStatement();
			rs = st.executeQuery(dialect.getIdentitySelectString(column.getTable().getSQLName(), column.getSQLName(), column.getType()));
			return rs.next() ? rs.getObject(1) : null;
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(st);
		}
	}

	/**
	 * Opens a raw connection for each call only to read the metadata flag, and always closes it.
	 */
	private static boolean supportsSavepoints(DatabaseServer server) throws SQLException, RepositoryException
	{
		Connection connection = server.getRawConnection();
		try
		{
			return connection.getMetaData().supportsSavepoints();
		}
		finally
		{
			Utils.closeConnection(connection);
		}
	}

	public Connection getConnection(String serverName, String transaction_id) throws Exception
	{
		DatabaseServer server = (DatabaseServer)sessionManager.getServer(serverName);
		if (server != null)
		{
			// Returns null when the server is unknown. With a transaction id the transaction's
			// connection is returned, otherwise a new raw connection.
			return transaction_id != null ? transactionManager.getConnection(transaction_id) : server.getRawConnection();
		}
		return null;
	}

	@Override
	public IServerManagerInternal getServerManager()
	{
		return sessionManager;
	}

	public void logMessage(String message)
	{
		Debug.log(z[13] + message);
	}

	@Override
	public boolean isInGlobalMaintenanceMode()
	{
		return clientManager.getAccepting();
	}

	public void setGlobalMaintenanceMode(boolean allowConnections)
	{
		clientManager.setAccepting(allowConnections);
	}

	@Override
	public boolean isInServerMaintenanceMode()
	{
		return clientManager.getRestricted();
	}

	public void setServerMaintenanceMode(boolean allowConnections)
	{
		clientManager.setRestricted(allowConnections);
	}

	public QuerySet getSQLQuerySet(String server_name, ISQLQuery query, ArrayList<TableFilter> tableFilterparams, int startRow, int rowsToRetrieve,
		boolean skipSimpleFilter) throws RepositoryException
	{
		ApplicationServerRegistry.get().checkClientRepositoryAccess(server_name);
		DatabaseServer server = (DatabaseServer)sessionManager.getServer(server_name);
		if (server == null) throw new RepositoryException(213, new Object[] { server_name });

		return server.getSQLQuerySet(query, tableFilterparams, startRow, rowsToRetrieve, skipSimpleFilter);
	}

	public QuerySet getSQLQuerySet(String server_name, ISQLQuery query, ArrayList<TableFilter> tableFilterparams, int startRow, int rowsToRetrieve)
		throws RepositoryException
	{
		return getSQLQuerySet(server_name, query, tableFilterparams, startRow, rowsToRetrieve, false);
	}

	/**
	 * @return the current time of the server, in the time zone the client works in
	 */
	public Date getServerTime(String clientId)
	{
		return clientManager.getClientDate(clientId);
	}

	public String getNewUUID()
	{
		return UUID.randomUUID().toString();
	}

	public IPerfomanceRegistry getPerformanceRegistry()
	{
		return performanceRegistry;
	}

	public IClientManagerInternal getClientManager()
	{
		return getSessionManager();
	}

	/**
	 * Runs a solution method in the client that has the solution open, see ClientManager.invokeSolutionMethod.
	 */
	public boolean activateSolutionMethodInClient(String client_id, int solutionId, String methodName, StartupArguments arguments)
	{
		return clientManager.invokeSolutionMethod(client_id, solutionId, methodName, arguments);
	}

	/**
	 * @return a connection to the named server: the connection of the transaction when a transaction id is given, else a new one
	 */
	public Connection getDBServerConnection(String serverName, String transaction_id) throws RepositoryException, SQLException
	{
		// A transaction id wins over the server name, which is then not looked up. Without it the
		// server must exist, otherwise code 213 is thrown.
		if (transaction_id != null)
		{
			return transactionManager.getConnection(transaction_id);
		}
		DatabaseServer server = (DatabaseServer)sessionManager.getServer(serverName);
		if (server == null) throw new RepositoryException(213, new Object[] { serverName });
		return server.getTransactionConnection();
	}

	// access for the notifier, listener and tracker classes of this package

	static Executor executorOf(DataServerImpl dataServer)
	{
		return dataServer.executor;
	}

	static Set<String> clientsUsingTable(DataServerImpl dataServer, String serverName, String tableName)
	{
		return dataServer.getClientUsingTable(serverName, tableName);
	}

	static ClientManager clientManagerOf(DataServerImpl dataServer)
	{
		return dataServer.clientManager;
	}

	/**
	 * Instance form of writeTrackingLog; both go through the same synchronized logTrackingData.
	 */
	void logClientStatementBeforeExecute(ITrackingSQLStatement statement, Timestamp time)
	{
		logTrackingData(statement, time);
	}

	static void writeTrackingLog(DataServerImpl dataServer, ITrackingSQLStatement statement, Timestamp time)
	{
		dataServer.logTrackingData(statement, time);
	}

	static TransactionManager transactionManagerOf(DataServerImpl dataServer)
	{
		return dataServer.transactionManager;
	}

	static LockManager lockManagerOf(DataServerImpl dataServer)
	{
		return dataServer.lockManager;
	}

	static void runNonSelectQuery(DataServerImpl dataServer, String clientId, String serverName, String sql, Object[][] statements, ColumnType[] sqlTypeInfo,
		Connection connection, int blockingOption, Pair<TimeZone, Boolean> timeZone, Object[][] args) throws SQLException, RepositoryException
	{
		dataServer.performNonSelectQuery(clientId, serverName, sql, statements, sqlTypeInfo, connection, blockingOption, timeZone, args);
	}

	static String debugStringOf(DataServerImpl dataServer, Object[] args)
	{
		return dataServer.getDebugString(args);
	}
}
