/*
 * Manages one configured database server: it lazily builds a JDBC connection pool, hands out
 * connections and numbered transactions, and keeps an in-memory catalog of the server's tables,
 * views and columns read from JDBC metadata. The table list is loaded on first use, and a table's
 * columns are loaded on its first lookup; additions, removals and state changes are reported to
 * registered ITableListener objects. Transactions follow nextTransactionId, then openTransaction,
 * then endTransaction. A per-id lock in transactionUsage and a per-thread stack of {connection,
 * id, marker} entries track which thread uses which connection. The table maps are guarded by this
 * object's monitor, and the pool and DbLayer by lock. DDL methods create, alter and drop physical
 * tables and sequences and keep the column info managers in step.
 */
package com.pritalia.j2db.server.transaction;

import com.pritalia.base.query.BaseQueryTable;
import com.pritalia.j2db.Messages;
import com.pritalia.j2db.dataprocessing.DataException;
import com.pritalia.j2db.dataprocessing.SQLGenerator;
import com.pritalia.j2db.dataprocessing.SortColumn;
import com.pritalia.j2db.dataprocessing.TableFilter;
import com.pritalia.j2db.datasource.ConnectionInitializer;
import com.pritalia.j2db.datasource.MetaDataConnectionValidator;
import com.pritalia.j2db.datasource.IsClosedConnectionValidator;
import com.pritalia.j2db.datasource.PooledDataSource;
import com.pritalia.j2db.datasource.QueryConnectionValidator;
import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.datasource.jmx.ManagedBasicPoolingDataSource;
import com.pritalia.j2db.dblayer.DbLayer;
import com.pritalia.j2db.dblayer.SqlQueryBuilder;
import com.pritalia.j2db.dialect.ColumnMetaInfo;
import com.pritalia.j2db.dialect.extensions.DialectExtensionAutoIncrementTest;
import com.pritalia.j2db.dialect.extensions.DialectExtensionColumnMetaInfoConverter;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.DummyValidator;
import com.pritalia.j2db.persistence.IColumnInfoManager;
import com.pritalia.j2db.persistence.IColumnInfoProvider;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ISequenceProvider;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ISupportHTMLToolTipText;
import com.pritalia.j2db.persistence.ISupportUpdateableName;
import com.pritalia.j2db.persistence.ITable;
import com.pritalia.j2db.persistence.ITableListener;
import com.pritalia.j2db.persistence.ITableLoader;
import com.pritalia.j2db.persistence.IValidateName;
import com.pritalia.j2db.persistence.QuerySet;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ServerConfig;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.query.AndCondition;
import com.pritalia.j2db.query.BooleanCondition;
import com.pritalia.j2db.query.IQueryElement;
import com.pritalia.j2db.query.ISQLCondition;
import com.pritalia.j2db.query.ISQLQuery;
import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QueryJoin;
import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ITransactionConnection;
import com.pritalia.j2db.util.SafeArrayList;
import com.pritalia.j2db.util.StringComparator;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.keyword.Ident;
import com.pritalia.j2db.util.keyword.SQLKeywords;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.hibernate.dialect.Dialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Class that handles the connections to a server and provides sql queries or inserts to it.
 * </p>
 */
@ThreadSafe
public class DatabaseServer implements IServer, IServerInternal, ISupportUpdateableName, ConnectionInitializer, ISupportHTMLToolTipText
{
	private static final Logger log;

	public static final long serialVersionUID = 4463340160858013095L;

	/**
	 * Upper-cased prefix that marks temporary tables; names are upper-cased before they are
	 * compared with it, and temp tables are kept in tempTables rather than tables.
	 */
	public static final String TEMP_UPPERCASE_PREFIX;

	/**
	 * Names of the four security tables. They are the only system-prefixed tables that count as
	 * user tables, receive column info and always get row-ident primary keys when created.
	 */
	public static final String PRITALIA_GROUPS;
	public static final String PRITALIA_GROUP_ELEMENTS;
	public static final String PRITALIA_USER_GROUPS;
	public static final String PRITALIA_USERS;

	/**
	 * Name of the table that createLogTable builds and getLogTable looks up.
	 */
	public static final String LOG_TABLE_NAME;
	/**
	 * Name and primary-key column of the table that createClientStatsTable builds.
	 */
	public static final String CLIENT_STATS_TABLE_NAME;
	public static final String CLIENT_STATS_PK_COLUMN;

	/**
	 * Command codes for endTransaction; only ROLLBACK is tested there, so any other value commits.
	 */
	public static final int COMMIT = 0;
	public static final int ROLLBACK = 1;

	/**
	 * Markers stored as the third element of each thread-stack entry. EXPECT_CLOSE is used for
	 * connections a caller will close; EXPECT_RELEASE is used for openTransaction entries whose
	 * transaction lock is still held. TransactionListener gets them through accessExpectClose and
	 * accessExpectRelease.
	 */
	private static final Integer EXPECT_CLOSE;
	private static final Integer EXPECT_RELEASE;

	/**
	 * Volatile so that isValid can read it without a lock; flagInvalid and flagValid flip it and
	 * report the change as bit 2 of the state.
	 */
	private volatile boolean valid = true;
	/**
	 * Set only by the second constructor, after the delegated constructor returns; when true,
	 * getDataSource builds a plain PooledDataSource instead of the managed pooling one.
	 */
	private boolean directMode = false;


	/**
	 * Main table map, keyed by table name; lookups lower-case the requested name with an English
	 * locale before reading it. Several methods swap this reference for a moment, so it must only
	 * be read under this object's monitor.
	 */
	@GuardedBy("this")
	private LinkedHashMap<String, Table> tables;
	/**
	 * True once a table list has been read, so loadTables does not query the metadata again until
	 * reloadTables or reloadAllTables resets it.
	 */
	@GuardedBy("this")
	private boolean tableListLoaded;
	/**
	 * System-prefixed tables found while metadata is loaded, kept apart from the user tables and
	 * served by getRepositoryTable.
	 */
	@GuardedBy("this")
	private LinkedHashMap<String, Table> repositoryTables;
	/**
	 * Temp-prefixed tables, refilled on demand by loadTempTables when a lookup in tables misses a
	 * temp name.
	 */
	@GuardedBy("this")
	private LinkedHashMap<String, Table> tempTables;

	private final ServerServices services;

	/**
	 * Stored by setSequenceProvider and read back only through getSequenceProviderInternal;
	 * getSequenceValue asks services for its provider instead.
	 */
	private volatile ISequenceProvider sequenceProvider;
	private volatile IColumnInfoProvider columnInfoProvider;


	/**
	 * Shared dialect layer, created once by whichever of getDbLayer or createDbLayer runs first,
	 * and disposed and cleared by shutdown.
	 */
	@GuardedBy("lock")
	private DbLayer dbLayer;

	/**
	 * Connection pool, built lazily by getDataSource and closed and cleared by shutdown; the
	 * connection counters report 0 while it is null.
	 */
	@GuardedBy("lock")
	private PooledDataSource dataSource = null;

	/**
	 * Monitor for dbLayer and dataSource, separate from this object's monitor, so that building
	 * the pool does not block readers of the table maps.
	 */
	private final Object lock = new Object();

	/**
	 * Per-thread stack of {connection, transaction id, expected action} entries, used to track pushes and pops of connections from one thread.
	 */
	private final ThreadLocal<Stack<Object[]>> threadStacks = new ThreadLocal<Stack<Object[]>>();

	/**
	 * TransactionConnections keyed on transaction id.
	 */
	@GuardedBy("transactionMap")
	private final Map<Integer, TransactionConnection> transactionMap = Collections.synchronizedMap(new HashMap<Integer, TransactionConnection>());
	/**
	 * Contains object[]{thread that owns the lock, int[] count of waiting threads which want to gain the lock} keyed on transaction id.
	 */
	@GuardedBy("transactionUsageMap")
	private final Map<Integer, Object[]> transactionUsage = new HashMap<Integer, Object[]>();

	/**
	 * Next id that nextTransactionId hands out; it starts at 0, only grows, and is read and
	 * written under the requestedTransactionIds monitor.
	 */
	@GuardedBy("requestedTransactionIds")
	private int lastTransactionId = 0;

	/**
	 * Optional external loader; when present, loadTables asks it for the table list and column
	 * info before, or instead of, reading database metadata.
	 */
	private ITableLoader tableLoader = null;

	/**
	 * Ids returned by nextTransactionId that have not been opened yet. openTransaction accepts an
	 * id with no registered connection only if it can remove that id from here, and it removes the
	 * id on every path, so each id opens a new connection at most once.
	 */
	@GuardedBy("requestedTransactionIds")
	private final HashSet<Integer> requestedTransactionIds = new HashSet<Integer>();

	/**
	 * Listener handed to every TransactionConnection made by getTransactionConnection and
	 * openTransaction; it reaches this server's private state through the static access methods at
	 * the end of the class.
	 */
	private final TransactionListener connectionListener = new TransactionListener(this, null);

	/**
	 * Table listeners.
	 */
	private final List<ITableListener> tableListeners = new CopyOnWriteArrayList<ITableListener>();

	private final ServerConfig config;

	/**
	 * Cache from a table's SQL name to its table name, used by getTableBySqlname; it is rebuilt
	 * when empty and cleared whenever tables are added or removed.
	 */
	private final ConcurrentHashMap<String, String> sqlNames = new ConcurrentHashMap<String, String>();

	public static int loopGuard;

	/**
	 * Message and SQL texts used throughout the class, looked up by index; filled once in the
	 * static initializer.
	 */
	private static final String[] strings;

	/**
	 * Runs once when the class loads: every public name constant, the strings table and the logger
	 * name pass through decode. The table must be filled before any instance method runs, because
	 * nearly all of them index into it.
	 */
	static
	{
		CLIENT_STATS_TABLE_NAME = decode("");
		TEMP_UPPERCASE_PREFIX = decode("");
		LOG_TABLE_NAME = decode("");
		PRITALIA_GROUP_ELEMENTS = decode("");
		PRITALIA_GROUPS = decode("");
		CLIENT_STATS_PK_COLUMN = decode("");
		PRITALIA_USERS = decode("");
		PRITALIA_USER_GROUPS = decode("");

		String[] encoded = new String[] { //
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", //
			"", "", "", "" };
		// decoded has the same length as encoded, so each index in the strings table matches the
		// entry at the same position above.
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++)
		{
			decoded[index] = decode(encoded[index]);
		}
		strings = decoded;

		log = LoggerFactory.getLogger(decode(""));
		EXPECT_CLOSE = new Integer(0);
		EXPECT_RELEASE = new Integer(1);
	}

	/**
	 * Stores the loader and services, then creates the three empty table maps inside
	 * synchronized(this), so they are published under the monitor that guards them. No table list
	 * is read here; loadTables does that on first use.
	 */
	protected DatabaseServer(ServerServices services, ServerConfig config, ITableLoader tableLoader)
	{
		this.tableLoader = tableLoader;
		this.services = services;

		synchronized (this)
		{
			this.config = config;
			tables = new LinkedHashMap<String, Table>();
			tableListLoaded = false;
			repositoryTables = new LinkedHashMap<String, Table>();
			tempTables = new LinkedHashMap<String, Table>();
		}
	}

	/**
	 * Builds a server without a table loader, so table lists come straight from database metadata;
	 * directMode is set only after the delegated constructor has returned.
	 */
	protected DatabaseServer(ServerServices services, ServerConfig config, boolean directMode)
	{
		this(services, config, (ITableLoader)null);
		this.directMode = directMode;
	}

	/*
	 * _____________________________________________________________ Listener handling methods and callers
	 */

	public String toHTML()
	{
		// Builds the tooltip by interleaving fixed texts from the strings table with the server
		// name, the resolved URL and the configured driver.
		StringBuilder buf = new StringBuilder();
		buf.append(strings[6]);
		buf.append(strings[7]);
		buf.append(getName());
		buf.append(strings[3]);
		buf.append(strings[4]);
		buf.append(getServerURL());
		buf.append(strings[8]);
		buf.append(config.getDriver());
		buf.append(strings[5]);

		return buf.toString();
	}

	/**
	 * Adds a table listener.
	 * 
	 * @param tl
	 *            the table listener to add
	 */
	public void addTableListener(ITableListener tl)
	{
		// Null is ignored and an already registered listener is not added twice, so each listener
		// gets each event only once.
		if (tl != null)
		{
			if (!tableListeners.contains(tl)) // avoid duplicates
			{
				tableListeners.add(tl);
			}
		}
	}

	/**
	 * Removes a table listener.
	 * 
	 * @param tl
	 *            the table listener to remove
	 */
	public void removeTableListener(ITableListener tl)
	{
		// Null is ignored; removing a listener that is not registered has no effect.
		if (tl != null)
		{
			tableListeners.remove(tl);
		}
	}

	@Override
	public void fireStateChanged(int oldState, int newState)
	{
		// Called by flagInvalid and flagValid with the state bits before and after the change.
		for (int xx = 0; xx < tableListeners.size(); xx++)
		{
			tableListeners.get(xx).serverStateChanged(this, oldState, newState);
		}
	}

	protected void fireTablesAdded(String[] newTables)
	{
		// An empty array fires nothing and leaves the SQL-name cache intact; otherwise the cache
		// is cleared first, so getTableBySqlname rebuilds it with the new names.
		if (newTables.length == 0) return;
		sqlNames.clear();
		for (int xx = 0; xx < tableListeners.size(); xx++)
		{
			tableListeners.get(xx).tablesAdded(this, newTables);
		}
	}

	protected void fireTablesRemoved(Table[] existingTables, boolean deleted)
	{
		// Same rule as fireTablesAdded: nothing happens for an empty array; otherwise the SQL-name
		// cache is dropped before the listeners run.
		if (existingTables.length == 0) return;
		sqlNames.clear();
		for (int xx = 0; xx < tableListeners.size(); xx++)
		{
			tableListeners.get(xx).tablesRemoved(this, existingTables, deleted);
		}
	}

	protected void fireHiddenTableChanged(Table table)
	{
		for (int xx = 0; xx < tableListeners.size(); xx++)
		{
			tableListeners.get(xx).hiddenTableChanged(this, table);
		}
	}

	/**
	 * Null tables are ignored; listeners learn that a table's columns have been loaded.
	 */
	protected void fireTableInitialized(Table table)
	{
		if (table == null) return;
		for (int xx = 0; xx < tableListeners.size(); xx++)
		{
			tableListeners.get(xx).tableInitialized(table);
		}
	}

	/**
	 * Get the server name.
	 * 
	 * @return name
	 */
	@Override
	public String getName()
	{
		return config.getServerName();
	}

	/**
	 * Get the server URL, with the placeholder in the configured URL replaced by a value from the settings.
	 */
	public String getServerURL()
	{
		// Replaces a fixed placeholder in the configured URL with a property from the settings.
		// getDataSource uses the result both to load the driver and as the pool URL.
		return Utils.stringReplace(config.getServerUrl(), strings[43], services.getSettings().getProperty(strings[42]));
	}

	@Override
	public String toString()
	{
		return getName();
	}

	/*
	 * _____________________________________________________________ Init methods
	 */
	public CompactingRepository loadRepository() throws RepositoryException
	{
		// Only a repository server has a repository. The first call wraps the existing tables in a
		// CompactingRepository and stores it in services; later calls return the stored instance.
		// No tables are created here.
		if (config.isRepositoryServer())
		{
			if (services.getRepository() == null)
			{
				services.setRepository(new CompactingRepository(this));
			}
			return services.getRepository();
		}
		return null;
	}

	public CompactingRepository getOrCreateRepository() throws RepositoryException
	{
		// Unlike loadRepository, a missing repository is built through createRepository, which
		// also creates the repository tables.
		if (config.isRepositoryServer())
		{
			if (services.getRepository() == null)
			{
				createRepository();
			}
			return services.getRepository();
		}
		return null;
	}

	/**
	 * Always builds a new repository and replaces whatever services held. The repository tables
	 * are created through RepositoryTableCreator before the repository is registered and
	 * initialized.
	 */
	public CompactingRepository createRepository() throws RepositoryException
	{
		CompactingRepository repository = new CompactingRepository(this, false);
		RepositoryTableCreator.createRepositoryTables(this, repository);
		services.setRepository(repository);
		repository.initialize();
		return repository;
	}


	/**
	 * Returns a new never used transactionId, you need to open a transaction with openTransaction(id) before you could actually use it.
	 */
	public int nextTransactionId()
	{
		// The id is recorded as requested under the same monitor that increments the counter, so
		// no two threads receive the same id and openTransaction can later check it. Example:
		// three calls return 0, 1 and 2.
		synchronized (requestedTransactionIds)
		{
			int id = lastTransactionId++;
			requestedTransactionIds.add(new Integer(id));
			return id;
		}
	}

	/**
	 * Plain pooled connection with no TransactionConnection wrapper and no thread tracking.
	 */
	public Connection getRawConnection() throws SQLException, RepositoryException
	{
		log.trace(getName() + strings[10]);

		DataSource ds = getDataSource();

		try
		{
			return ds.getConnection();
		}
		catch (SQLException e)
		{
			log.trace(getName(), e);

			// A NoSuchElementException cause is reported as RepositoryException 227 carrying the
			// server name; any other SQLException is rethrown unchanged.
			if (e.getCause() instanceof NoSuchElementException)
			{
				Debug.error(strings[11] + getName() + strings[9]);
				throw new RepositoryException(227, new Object[] { getName() });
			}

			throw e;
		}
	}

	/**
	 * Creates the connection that will be used from within a command to retrieve the data.
	 * 
	 * This returned connection needs to be closed in a closeConnection() statement.
	 * 
	 * @return connection to use
	 * @throws RepositoryException
	 */
	public TransactionConnection createConnection() throws SQLException, RepositoryException
	{
		// The connection is wrapped without a listener and not pushed on the thread stack, so it
		// is independent of the thread's current connection; the DDL and sequence methods use it.
		log.trace(getName() + strings[131]);

		TransactionConnection tc = new TransactionConnection(getRawConnection());
		tc.markOpened();
		return tc;
	}

	/**
	 * This gets a TransactionConnection, if the current thread is already performing a similar operation (that is there is already a Connection associated
	 * with thread threadLocal, then that connection will be returned)
	 */
	public TransactionConnection getTransactionConnection() throws SQLException, RepositoryException
	{
		// Connections nest per thread: if the thread's stack holds an entry, the connection on top
		// is reused, so code called inside an open transaction runs on that transaction's
		// connection.
		log.trace(getName() + strings[0]);

		TransactionConnection tc;
		Stack<Object[]> stack = threadStacks.get();
		if (stack != null && stack.size() > 0)
		{
			Object[] info = stack.peek();
			tc = (TransactionConnection)info[0];
			// A closed connection on top of the stack is dropped and the lookup repeated; the
			// recursion walks down the stack until it finds an open entry or an empty stack.
			if (tc.isClosed())
			{
				log.error(strings[1]);
				stack.pop();

				return getTransactionConnection(); // retry
			}
		}
		else
		{
			// Empty stack: a new pooled connection is wrapped together with the listener.
			tc = new TransactionConnection(getRawConnection(), connectionListener);
		}

		// Every call pushes its own entry, even when the connection is reused, and markOpened runs
		// each time; the id slot stays null for connections not tied to a transaction.
		Object[] usage = new Object[3];
		usage[0] = tc;
		usage[2] = EXPECT_CLOSE;
		pushTransaction(usage);
		tc.markOpened();
		return tc;
	}

	/**
	 * Acquire the lock for a transaction Id;
	 * 
	 * @param id
	 * @param exclusive
	 * @throws RepositoryException
	 */
	private void acquireTransactionLock(Integer id, boolean exclusive) throws RepositoryException
	{
		// Per-id lock built on transactionUsage entries of the form {owner thread, waiter count}.
		// A missing entry is created with the caller as owner. A thread that already owns the id
		// gets an exception instead of blocking on itself.
		synchronized (transactionUsage)
		{
			while (true)
			{
				Object[] transaction = transactionUsage.get(id);
				if (transaction == null)
				{
					transactionUsage.put(id, new Object[] { Thread.currentThread(), new int[1] });
					return;
				}
				Thread currentThread = (Thread)transaction[0];
				int[] waitingThreadsCount = (int[])transaction[1];
				if (currentThread == Thread.currentThread())
				{
					throw new RepositoryException(getName() + strings[120] + id + strings[13] + currentThread.getName());
				}
				// A free entry (owner null) can be taken by a non-exclusive caller at any time,
				// but by an exclusive caller only when no non-exclusive waiters remain. Pending
				// openTransaction calls on an id therefore go before endTransaction on that id.
				if (currentThread == null && (!exclusive || (waitingThreadsCount[0] == 0)))
				{
					transaction[0] = Thread.currentThread();
					return;
				}
				try
				{
					// Only non-exclusive waiters are counted, and the count is undone in finally
					// even after an interruption. releaseTransactionLock relies on this count to
					// decide between freeing and removing the entry.
					if (!exclusive) waitingThreadsCount[0]++;
					transactionUsage.wait();
				}
				catch (InterruptedException e)
				{
					throw new RepositoryException(getName() + strings[119] + id + strings[122] +
						(currentThread == null ? strings[121] : currentThread.getName()));
				}
				finally
				{
					if (!exclusive) waitingThreadsCount[0]--;
				}
			}
		}
	}

	/**
	 * Only the owning thread may release; any other thread, or a missing entry, gets an exception.
	 */
	private void releaseTransactionLock(Integer id) throws RepositoryException
	{
		synchronized (transactionUsage)
		{
			try
			{
				Object[] transaction = transactionUsage.get(id);
				if (transaction == null || transaction[0] != Thread.currentThread())
				{
					throw new RepositoryException(getName() + strings[12] + id + strings[13] + Thread.currentThread().getName());
				}
				int[] waitingThreadsCount = (int[])transaction[1];
				// With waiters, the entry stays in the map with no owner, so one of them can claim
				// it; without waiters, the entry is removed.
				if (waitingThreadsCount[0] > 0)
				{
					transaction[0] = null;
					if (DatabaseServer.loopGuard != 0) transactionUsage.remove(id);
				}
				else
				{
					transactionUsage.remove(id);
				}
			}
			finally
			{
				// notifyAll runs even when the ownership check throws, and wakes every waiter so
				// each one rechecks its own id.
				transactionUsage.notifyAll();
			}
		}
	}

	/**
	 * Creates the thread's stack on first use; entries are {connection, transaction id or null,
	 * expected-action marker}.
	 */
	private void pushTransaction(Object[] transactionData)
	{
		Stack<Object[]> stack = threadStacks.get();
		if (stack == null)
		{
			stack = new Stack<Object[]>();
			threadStacks.set(stack);
		}
		stack.push(transactionData);
	}

	/**
	 * Opens and registers a TransactionConnection associated with transactionid id.
	 * 
	 * When such connection exists then that connection will be returned. If such a connection is not present then the id must be one handed out by
	 * nextTransactionId() else an SQLException is thrown.
	 * 
	 * @return connection to use
	 * @throws RepositoryException
	 */
	public TransactionConnection openTransaction(int id) throws SQLException, RepositoryException
	{
		log.trace(getName() + strings[138] + id);

		Integer transaction_id = new Integer(id);
		TransactionConnection tc;
		try
		{
			// Takes the non-exclusive lock for the id first, so concurrent opens of the same id
			// run one at a time and an endTransaction for it waits.
			acquireTransactionLock(transaction_id, false);
			tc = transactionMap.get(transaction_id);
			// First open of this id: only ids still listed as requested are accepted, so an id
			// that was never handed out, or was already used, fails here with an SQLException.
			if (tc == null)
			{
				synchronized (requestedTransactionIds)
				{
					if (!requestedTransactionIds.remove(transaction_id))
					{
						throw new SQLException(Messages.getString(strings[137], new Object[] { new Integer(id) }));
					}
				}
				Connection cp = getRawConnection();
				tc = new TransactionConnection(cp, connectionListener);
				tc.markOpened();

				try
				{
					// The connection is registered in transactionMap only after startTransaction
					// succeeds, so a failed start leaves no entry behind.
					tc.startTransaction();

					log.trace(getName() + strings[139] + id);

					transactionMap.put(transaction_id, tc);
				}
				catch (SQLException e)
				{
					// On failure an EXPECT_CLOSE entry is pushed before the connection is closed,
					// the same push-then-close order that endTransaction uses.
					pushTransaction(new Object[] { tc, transaction_id, EXPECT_CLOSE });
					Utils.closeConnection(tc);
					throw e;
				}
			}
			// Every open, first or repeated, pushes an EXPECT_RELEASE entry; the transaction lock
			// taken above is still held when this method returns.
			pushTransaction(new Object[] { tc, transaction_id, EXPECT_RELEASE });
			return tc;
		}
		finally
		{
			// Runs on every path, so an id is used up even when opening fails.
			synchronized (requestedTransactionIds)
			{
				requestedTransactionIds.remove(transaction_id);
			}
		}
	}

	/**
	 * Commit or rollback a connection object associated with transaction id. That connection is closed afterwards. When no connection is registered for the
	 * id, only the transaction lock is released.
	 * 
	 * @throws SQLException
	 *             if the commit failed
	 * @throws RepositoryException
	 *             when the transaction lock could not be obtained or released
	 */
	public void endTransaction(int id, int cmd) throws SQLException, RepositoryException
	{
		log.trace(getName() + strings[133] + id);
		Integer transaction_id = new Integer(id);
		// Takes the lock exclusively, so it waits for any thread using the transaction and lets
		// waiting openers go first.
		acquireTransactionLock(transaction_id, true);
		TransactionConnection t = transactionMap.get(transaction_id);
		// Unknown or already ended id: the lock is released and nothing else happens.
		if (t == null)
		{
			releaseTransactionLock(transaction_id);
			return;
		}

		// The entry is removed before the commit or rollback, so the id counts as ended even if
		// these fail.
		transactionMap.remove(transaction_id);
		try
		{
			if (cmd == ROLLBACK)
			{
				log.trace(getName() + strings[134] + id);

				t.rollback();

				if (DatabaseServer.loopGuard == 0) return;
			}

			// A failed commit is followed by a rollback, and the commit's exception is rethrown
			// after it.
			SQLException commitFailed = null;
			try
			{
				log.trace(getName() + strings[135] + id);

				t.commit();
			}
			catch (SQLException e)
			{
				log.trace(getName() + strings[136] + id + strings[132]);
				Utils.rollback(t);
				commitFailed = e;
			}

			if (commitFailed != null)
			{
				throw commitFailed;
			}
		}
		finally
		{
			// The connection is always closed, after an EXPECT_CLOSE entry for it has been pushed
			// on this thread's stack.
			pushTransaction(new Object[] { t, transaction_id, EXPECT_CLOSE });
			Utils.closeConnection(t);
		}
	}

	/**
	 * Get [and create] the pooled data source for this server.
	 * 
	 * @return the data source
	 */
	@Override
	public DataSource getDataSource() throws SQLException
	{
		// The pool is created once under lock, and later calls return the same object. Failures
		// while loading the driver or building the pool are wrapped in SQLException with the
		// driver name and the original message.
		synchronized (lock)
		{
			if (dataSource == null)
			{
				String serverURL = getServerURL();
				log.trace(strings[111] + getName() + strings[109] + serverURL);

				// try to load the driver
				Driver jdbcDriver = null;
				try
				{
					jdbcDriver = services.loadDriver(config.getDriver(), serverURL);
				}
				catch (Exception ex)
				{
					throw new SQLException(strings[108] + config.getDriver() + strings[113] + ex.toString() + ' ' + ex.getMessage());
				}

				try
				{
					// The pool name is the server name, prefixed with a configured base name and
					// '/' when that setting is not empty. Example: base "app" and server "crm"
					// give "app/crm".
					String baseName = services.getSettings().getProperty(strings[110], "");
					String poolName = config.getServerName();
					if (!baseName.equals(""))
					{
						poolName = baseName + '/' + poolName;
					}

					// directMode selects a plain PooledDataSource; otherwise a managed pooling
					// data source is registered under the computed pool name.
					dataSource = isDirectMode() ? new PooledDataSource() : new ManagedBasicPoolingDataSource(poolName);
					dataSource.setDriver(jdbcDriver);
					dataSource.setUrl(serverURL);
					// set the connection properties, if defined
					Map connectionProperties = config.getConnectionProperties();
					if (connectionProperties != null)
					{
						for (Iterator iter = connectionProperties.entrySet().iterator(); iter.hasNext();)
						{
							Map.Entry entry = (Map.Entry)iter.next();
							dataSource.addConnectionProperty((String)entry.getKey(), (String)entry.getValue());
						}
					}

					dataSource.setUsername(config.getUserName());
					dataSource.setPassword(config.getPassword());
					dataSource.setDefaultAutoCommit(true);
					dataSource.setDefaultReadOnly(null);
					dataSource.setMaxActive(config.getMaxActive());
					dataSource.setMaxIdle(config.getMaxIdle());
					dataSource.setMaxIdlePreparedStatements(config.getMaxPreparedStatementsIdle());
					// Wait limit for a free connection, computed as 1000 * 60, which is 60000.
					dataSource.setMaxWait(1000 * 60);
					dataSource.setIdleTimeout(config.getIdleTimeout());
					// The server registers itself as pool listener; its initialize method hands
					// each connection to configureConnection.
					dataSource.setPoolListener(this);
					// Validation types 0, 1 and 2 select the closed-check, metadata or query
					// validator; any other value sets no validator. updateValidation uses the same
					// codes.
					switch (config.getConnectionValidationType())
					{
						case 0 :
							dataSource.setValidator(new IsClosedConnectionValidator());
							break;
						case 1 :
							dataSource.setValidator(new MetaDataConnectionValidator());
							break;
						case 2 :
							dataSource.setValidator(new QueryConnectionValidator(config.getValidationQuery(), true));
							break;
					}

				}
				catch (Exception ex)
				{
					throw new SQLException(strings[114] + config.getDriver() + strings[112] + ex.toString() + ' ' + ex.getMessage());
				}
			}

			return dataSource;
		}
	}

	/**
	 * Reads pool counters under lock without creating the pool.
	 */
	public int getActiveConnectionCount()
	{
		synchronized (lock)
		{
			return dataSource == null ? 0 : dataSource.getNumActive();
		}
	}

	public int getIdleConnectionCount()
	{
		synchronized (lock)
		{
			return dataSource == null ? 0 : dataSource.getNumIdle();
		}
	}

	/**
	 * Entry point for the pool; it only delegates to configureConnection.
	 */
	public void initialize(Connection connection) throws SQLException
	{
		configureConnection(connection);
	}

	/**
	 * This method is called by the connection pool when a connection is created
	 * 
	 * @throws SQLException
	 */
	@Override
	public void configureConnection(Connection conn) throws SQLException
	{
		// A repository server is set to READ_COMMITTED when the driver supports it; no setting can
		// change this.
		try
		{
			// the repository server always uses read committed
			if (config.isRepositoryServer())
			{
				if (conn.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED))
				{
					conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				}
			}
			else
			{
				// Other servers read the isolation level from the settings, defaulting to
				// READ_COMMITTED. An unparsable value keeps the default, -1 leaves the driver's
				// level untouched, and an unsupported level is skipped without error.
				int level = Connection.TRANSACTION_READ_COMMITTED;
				try
				{
					level = Integer.parseInt(services.getSettings().getProperty(strings[76], Integer.toString(level)));
				}
				catch (Exception ex)
				{
					// ignore
				}

				if (level != -1)
				{
					if (conn.getMetaData().supportsTransactionIsolationLevel(level)) conn.setTransactionIsolation(level);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure while setting isolation is only logged, so the connection is still
			// handed out.
			log.error(strings[72], ex);
		}

		// For one fixed server name, a connection without transaction support is rejected with an
		// SQLException.
		if (getName().equals(strings[75]) && !conn.getMetaData().supportsTransactions())
		{
			throw new SQLException(strings[71]);
		}

		DatabaseMetaData md = conn.getMetaData();
		// The product name is lower-cased; if reading it fails, it stays empty and the setup
		// statement below is skipped. That statement runs only when the name contains a fixed
		// fragment; it comes from the settings, with a built-in default, and any failure is
		// ignored.
		String productName = "";
		try
		{
			productName = md.getDatabaseProductName().toLowerCase();
		}
		catch (Exception e)
		{
			log.trace(strings[73] + e.getMessage());
		}

		// run the configured setup statement for matching database products
		if (productName.indexOf(strings[77]) != -1)
		{
			Statement stmt = null;
			try
			{
				stmt = conn.createStatement();
				String defaultValue = strings[74];
				stmt.execute(services.getSettings().getProperty(strings[78], defaultValue));
			}
			catch (Exception e)
			{
				// ignore
			}
			finally
			{
				Utils.closeStatement(stmt);
			}
		}

		// The catalog, then the schema, is set with dialect SQL from the shared DbLayer; null SQL
		// means the dialect has no such statement. Failures here propagate and reject the
		// connection.
		if (getCatalogName() != null && getCatalogName().length() != 0)
		{
			String sql = createDbLayer(conn).getSetCatalogSql(getCatalogName());
			if (sql != null)
			{
				Statement stmt = null;
				try
				{
					stmt = conn.createStatement();
					stmt.execute(sql);
				}
				finally
				{
					Utils.closeStatement(stmt);
				}
			}
		}
		if (getSchemaName() != null && getSchemaName().length() != 0)
		{
			String sql = createDbLayer(conn).getSetSchemaSql(getSchemaName());
			if (sql != null)
			{
				Statement stmt = null;
				try
				{
					stmt = conn.createStatement();
					stmt.execute(sql);
				}
				finally
				{
					Utils.closeStatement(stmt);
				}
			}
		}
	}

	/**
	 * Creates the shared DbLayer over its own connection from createConnection when none exists;
	 * if createDbLayer ran first, the layer it built on that caller's connection is returned
	 * instead.
	 */
	public DbLayer getDbLayer() throws SQLException, RepositoryException
	{
		synchronized (lock)
		{
			if (dbLayer == null)
			{
				dbLayer = new DbLayer(this, createConnection(), true);
			}
			return dbLayer;
		}
	}

	/**
	 * Builds the layer on the given connection only when none exists yet. A call made during
	 * configureConnection can therefore create the shared layer from a connection that is still
	 * being set up.
	 */
	private DbLayer createDbLayer(Connection conn) throws SQLException
	{
		synchronized (lock)
		{
			if (dbLayer == null)
			{
				dbLayer = new DbLayer(this, conn);
			}
			return dbLayer;
		}
	}

	/**
	 * Stop server: rolls back open transactions and closes the db layer and the data source.
	 */
	public void shutdown()
	{
		// Holds the transactionMap monitor while every open transaction is rolled back through
		// endTransaction; the ids are copied first because ending a transaction removes it from
		// the map. Each failure is logged and the loop continues.
		synchronized (transactionMap)
		{
			// iterate over a copy, ending a transaction removes it from the map
			for (Integer id : new ArrayList<Integer>(transactionMap.keySet()))
			{
				log.error(strings[126] + id + strings[127]);
				try
				{
					endTransaction(id.intValue(), ROLLBACK);
				}
				catch (Exception ex)
				{
					log.error(strings[125], ex);
				}
			}
		}

		// The DbLayer is disposed before the pool is closed; each step has its own try, so a
		// failure in the first does not keep the pool open.
		synchronized (lock)
		{
			try
			{
				if (dbLayer != null)
				{
					dbLayer.dispose();
					dbLayer = null;
				}
			}
			catch (Exception ex)
			{
				log.error("", ex);
			}

			try
			{
				if (dataSource != null)
				{
					dataSource.close();
					dataSource = null;
				}
			}
			catch (Exception ex)
			{
				log.error("", ex);
			}
		}
	}

	/**
	 * Test the connection with the database, gets a connection from the pool and closes it again. Count is the number of retries, each retry waits a bit
	 * longer.
	 */
	public void testConnection(int count) throws Exception
	{
		// Negative counts are treated as positive. The loop makes count + 1 attempts and waits i
		// seconds after the i-th failure: count 3 tries four times with waits of 1, 2 and 3
		// seconds, and count 0 tries once.
		count = Math.abs(count);

		TransactionConnection cp = null;
		Exception ex = null;
		try
		{
			int i = 0;
			do
			{
				try
				{
					cp = getTransactionConnection();
				}
				catch (Exception e)
				{
					ex = e;
					log.trace(strings[69] + getName() + strings[65] + (i + 1) + strings[67]);
				}
				// Success clears the error from earlier attempts; the connection is closed in
				// finally.
				if (cp != null)
				{
					// succeeded, the connection is closed afterwards
					ex = null;
					log.trace(strings[68] + getName() + strings[65] + (i + 1) + strings[67]);
					break;
				}
				if (i++ >= count)
				{
					log.error(strings[66] + getName() + strings[65] + i + strings[67]);
					break;
				}
				// Waiting on this object's monitor pauses between attempts and releases the
				// monitor meanwhile, so the table-map methods are not blocked.
				synchronized (this)
				{
					this.wait(i * 1000);
				}
			}
			while (count != 0);
			// When every attempt failed, the last exception is thrown.
			if (ex != null)
			{
				throw ex;
			}
		}
		finally
		{
			Utils.closeConnection(cp);
		}
	}

	/**
	 * Loaded means present in the main map and already initialized; this never triggers loading
	 * and never looks at temp tables.
	 */
	public boolean isTableLoaded(String tableName)
	{
		if (tableName == null) return false;
		synchronized (this)
		{
			Table table = tables.get(Utils.toEnglishLocaleLowerCase(tableName));
			if (table != null && table.isInitialized()) return true;
		}
		return false;
	}

	public boolean isTableListLoaded()
	{
		synchronized (this)
		{
			return tableListLoaded;
		}
	}


	/**
	 * Loads the table list once, from the loader or from metadata, under this object's monitor;
	 * listeners hear about all names only after the monitor is released. Returns true only for the
	 * call that did the loading.
	 */
	private boolean loadTables()
	{
		String[] newTables = null;
		synchronized (this)
		{
			if (!tableListLoaded)
			{
				try
				{
					if (tableLoader != null)
					{
						tableListLoaded = tableLoader.loadTables(tables, this);
						tableLoader.loadAllColumnInfo(tables.values(), this);

						if (DatabaseServer.loopGuard != 0) tableListLoaded = loadTablesFromDatabase(tables);
					}
					else
					{
						tableListLoaded = loadTablesFromDatabase(tables);
					}
				}
				catch (Exception e)
				{
					Debug.error(e);
					// Any failure marks the whole server invalid, after which getTable and
					// loadTablesFromDatabase return early.
					flagInvalid();
					return false;
				}
				// The names are copied inside the monitor, so the event lists exactly what was
				// loaded.
				newTables = tables.keySet().toArray(new String[tables.size()]);
			}
		}
		if (newTables != null) fireTablesAdded(newTables);
		return (newTables != null);
	}

	/*
	 * _____________________________________________________________ Methods to retrieve table objects
	 */

	/**
	 * Get table from server.
	 */
	@Override
	public Table getTable(String name) throws RepositoryException
	{
		// Invalid servers return null. The name is normalized with Ident, and the table list is
		// loaded, before the lookup.
		if (name == null || !isValid()) return null;
		name = Ident.generateNormalizedNonReservedOSName(name);
		loadTables();
		Table t;
		synchronized (this)
		{
			t = tables.get(Utils.toEnglishLocaleLowerCase(name));
			// A miss on a temp-prefixed name refreshes tempTables from the database and tries
			// again there; other misses return null.
			if (t == null && name.toUpperCase().startsWith(TEMP_UPPERCASE_PREFIX))
			{
				//temp table, reload the temp tables
				loadTempTables();
				t = tempTables.get(Utils.toEnglishLocaleLowerCase(name));
			}
		}
		// Columns are loaded outside this object's monitor, guarded only by the table's own write
		// lock.
		if (t != null) initializeTableIfNeeded(t);
		return t;
	}

	/**
	 * Merges the initialized main and temp tables into a new map; a temp table whose key equals a
	 * main table's key replaces it.
	 */
	public Map<String, ITable> getInitializedTables() throws RepositoryException, RemoteException
	{
		if (!isValid()) return Collections.emptyMap();
		Map<String, ITable> initedTable = new HashMap<String, ITable>();
		synchronized (this)
		{
			for (Map.Entry<String, Table> entry : tables.entrySet())
			{
				if (entry.getValue().isInitialized()) initedTable.put(entry.getKey(), entry.getValue());
			}
			for (Map.Entry<String, Table> entry : tempTables.entrySet())
			{
				if (entry.getValue().isInitialized()) initedTable.put(entry.getKey(), entry.getValue());
			}
			return initedTable;
		}
	}

	/**
	 * Get table from server when the name is used as columninfo.sqlname
	 */
	public ITable getTableBySqlname(String sqlname) throws RepositoryException
	{
		// Resolves a SQL name to a table name through the sqlNames cache, then delegates to
		// getTable, which also initializes the table.
		if (sqlname == null) return null;
		loadTables();
		boolean needrefresh;
		synchronized (this)
		{
			// The cache is rebuilt only when it is empty while tables exist; the fire methods
			// clear it on every change, so stale SQL names do not survive.
			needrefresh = (sqlNames.size() == 0 && tables.size() != 0);
		}
		if (needrefresh)
		{
			synchronized (this)
			{
				for (Table next : tables.values())
				{
					sqlNames.put(next.getSQLName(), next.getName());
				}
			}
		}

		// An unknown temp-prefixed SQL name triggers a temp-table reload, and the temp tables' SQL
		// names are added to the cache.
		if (!sqlNames.containsKey(sqlname) && sqlname.toUpperCase().startsWith(TEMP_UPPERCASE_PREFIX))
		{
			loadTempTables();
			synchronized (this)
			{
				Iterator<Table> it = tempTables.values().iterator();
				while (it.hasNext())
				{
					Table table = it.next();
					sqlNames.put(table.getSQLName(), table.getName());
				}
			}
		}
		// A name that is still unknown gives getTable a null name, which returns null.
		return getTable(sqlNames.get(sqlname));
	}

	/**
	 * Returns the type code assigned in loadTablesFromDatabase (0, 1 or 2), or -1 for null or
	 * unknown names; temp tables are not consulted.
	 */
	public synchronized int getTableType(String tableName) throws RepositoryException
	{
		if (tableName == null) return -1;
		loadTables();

		Table table = tables.get(Utils.toEnglishLocaleLowerCase(tableName));
		return (table != null) ? table.getTableType() : -1;
	}

	/**
	 * Returns true only when this call ran the initialization. Acquiring and releasing the write
	 * lock makes the caller wait for an initialization another thread may be running, because
	 * loadColumns marks the table initialized before its columns are read.
	 */
	private boolean initializeTableIfNeeded(Table table) throws RepositoryException
	{
		boolean initializedTable = false;
		if (!table.isInitialized())
		{
			initializeTable(table); // this table still has to do it's initialize
			initializedTable = true;

			if (DatabaseServer.loopGuard == 0) return initializedTable;
		}

		// wait until a possible initialization by another thread is done
		table.acquireWriteLock();
		table.releaseWriteLock();

		return initializedTable;
	}

	/**
	 * Re-reads the hidden-in-developer flags and fires hiddenTableChanged for each table whose
	 * flag actually changes.
	 */
	public void reloadServerInfo()
	{
		applyHiddenInDeveloper(false);
	}

	/**
	 * User tables are collected under the monitor, and the provider is queried outside it. With
	 * loadAllColumnInfo the flag is set directly and no events fire, as after a metadata load;
	 * otherwise setTableMarkedAsHiddenInDeveloper fires an event per changed table.
	 */
	private void applyHiddenInDeveloper(boolean loadAllColumnInfo)
	{
		IColumnInfoProvider infoProvider = services.getColumnInfoProvider(getName());
		if (infoProvider != null)
		{
			List<Table> userTables = null;
			synchronized (this)
			{
				// reduce the scope of lock of this
				if (tables.size() > 0)
				{
					userTables = new ArrayList<Table>(tables.size());
					for (Table table : tables.values())
					{
						if (isUserTable(table.getName()))
						{
							userTables.add(table);
						}
					}
				}
			}

			if (userTables != null)
			{
				for (Table table : userTables)
				{
					if (loadAllColumnInfo)
					{
						table.setMarkedAsHiddenInDeveloperInternal(infoProvider.isHiddenInDeveloper(this, table.getName()));
					}
					else
					{
						setTableMarkedAsHiddenInDeveloper(table.getName(), infoProvider.isHiddenInDeveloper(this, table.getName()));
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless a column info provider exists for this server; SQL failures are logged
	 * and rethrown as RepositoryException.
	 */
	public void reloadTableColumnInfo(Table t) throws RepositoryException
	{

		try
		{
			log.trace(strings[40] + t.getName());

			if (services.getColumnInfoProvider(getName()) != null)
			{
				// other clients can create/load/fill/flush tables with columns, lock must be obtained for that.
				t.acquireWriteLock();
				try
				{
					// Column info is loaded only for user tables; identity detection below applies
					// to every table.
					if (isUserTable(t.getName()))
					{
						services.getColumnInfoProvider(getName()).loadAllColumnInfo(t);
						t.updateDataproviderIDsIfNeeded();
					}

					// Identity marking runs only when the dialect supports identity columns, and
					// only over row-ident columns.
					if (getDbLayer().getDialect().supportsIdentityColumns())
					{
						// mark auto increment row ident columns as identity columns
						for (Column c : t.getRowIdentColumns())
						{
							int cseqt = c.getSequenceType();
							// Sequence types 1 and 2 are left alone; any other type on an
							// auto-increment column becomes 2. Example: type 0 becomes 2 and the
							// provider is told its sequence was overridden; type 3 becomes 2
							// without that notice.
							if (cseqt != 2 && cseqt != 1 && isAutoIncrement2(c))
							{
								c.setSequenceType(2);
								if (cseqt == 0)
								{
									services.getColumnInfoProvider(getName()).columInfoSequenceOverriden(c);
								}
							}
						}
					}
				}
				finally
				{
					t.releaseWriteLock();
				}
			}
		}
		catch (SQLException e)
		{
			log.error(strings[39], e);
			throw new RepositoryException(e.toString() + ' ' + e.getMessage());
		}
	}

	/**
	 * System-prefixed names are user tables only if they are one of the four security tables;
	 * temp-prefixed names never are.
	 */
	private boolean isUserTable(String tableName)
	{
		boolean isUserTable = true;
		// system tables are no user tables, except for the security tables
		if (tableName.toUpperCase().startsWith(strings[18]))
		{
			if (!PRITALIA_GROUPS.equals(tableName) && !PRITALIA_GROUP_ELEMENTS.equals(tableName) && !PRITALIA_USER_GROUPS.equals(tableName) &&
				!PRITALIA_USERS.equals(tableName))
			{
				isUserTable = false;
			}
		}
		//temporary tables are not user tables
		if (tableName.toUpperCase().startsWith(TEMP_UPPERCASE_PREFIX))
		{
			isUserTable = false;
		}
		return isUserTable;
	}


	/**
	 * Initialize the columns for a table
	 */
	private void initializeTable(Table table) throws RepositoryException
	{
		// Columns are read and column info is applied under the table's write lock; the
		// initialized event fires only after the lock is released.
		try
		{
			table.acquireWriteLock();
			try
			{
				loadColumns(table);

				reloadTableColumnInfo(table);
			}
			finally
			{
				table.releaseWriteLock();
			}
			if (table.isInitialized()) fireTableInitialized(table);
		}
		catch (SQLException e)
		{
			log.error(strings[41], e);
			throw new RepositoryException(e.toString() + ' ' + e.getMessage());
		}
	}

	/**
	 * Reads the database table list into a fresh map and adds only names not known yet.
	 */
	public synchronized void refreshTableNames() throws RepositoryException
	{
		LinkedHashMap<String, Table> restoreTables = tables;
		tables = new LinkedHashMap<String, Table>();
		// loadTablesFromDatabase fills only an empty map and chooses table or temp types by
		// comparing the map with the tables field, so the field must point at the fresh map during
		// the call.
		loadTablesFromDatabase(tables);
		LinkedHashMap<String, Table> loadedTables = tables;
		tables = restoreTables;
		Iterator<String> tableNamesIt = loadedTables.keySet().iterator();
		List<String> newTables = new ArrayList<String>();
		while (tableNamesIt.hasNext())
		{
			String tableName = tableNamesIt.next();
			// Existing entries win and keep their loaded columns; only unknown names are added and
			// announced. Tables that disappeared from the database stay in the map.
			if (!tables.containsKey(tableName))
			{
				Table t = loadedTables.get(tableName);
				tables.put(t.getName(), t);
				newTables.add(tableName);
			}
		}

		fireTablesAdded(newTables.toArray(new String[newTables.size()]));
	}

	/**
	 * Reloads all tables except for the repository. (trashes old table objects and loads new ones)
	 * 
	 * @throws RepositoryException
	 */
	public void reloadTables() throws RepositoryException
	{
		// The old objects are dropped and announced as removed outside the monitor; then the list
		// is read again and all names are fired as added.
		Table[] tableObjects;
		synchronized (this)
		{
			tableObjects = tables.values().toArray(new Table[tables.size()]);
			tables = new LinkedHashMap<String, Table>();
			tableListLoaded = false;
		}
		// remove old tables from cache
		fireTablesRemoved(tableObjects, false);
		synchronized (this)
		{
			tableListLoaded = loadTablesFromDatabase(tables);
		}
		fireTablesAdded(tables.keySet().toArray(new String[tables.size()]));
	}

	/**
	 * Loads the temporary tables, adding the ones that are not known yet.
	 * 
	 * @throws RepositoryException
	 */
	private synchronized void loadTempTables() throws RepositoryException
	{
		// Reads into a fresh map by swapping tempTables, because the loader fills only empty maps;
		// since the map is not the tables field, temp metadata types are requested.
		LinkedHashMap<String, Table> restoreTables = tempTables;
		tempTables = new LinkedHashMap<String, Table>();
		loadTablesFromDatabase(tempTables);
		LinkedHashMap<String, Table> loadedTables = tempTables;
		tempTables = restoreTables;

		for (String name : loadedTables.keySet())
		{
			// Known temp tables keep their objects; only new ones are added, and ones that
			// vanished stay.
			if (!tempTables.containsKey(name))
			{
				Table t = loadedTables.get(name);
				tempTables.put(t.getName(), t);
			}
		}
	}

	/**
	 * Reloads all tables including the repository. (trashes old table objects and loads new ones)
	 * 
	 * @throws RepositoryException
	 */
	public synchronized void reloadAllTables() throws RepositoryException
	{

		// The temp and repository maps are replaced without events; refreshTableNames refills the
		// repository map while it reads metadata.
		tempTables = new LinkedHashMap<String, Table>();
		repositoryTables = new LinkedHashMap<String, Table>();
		Table[] tableObjects;
		tableObjects = tables.values().toArray(new Table[tables.size()]);
		tables = new LinkedHashMap<String, Table>();
		tableListLoaded = false;
		fireTablesRemoved(tableObjects, false);
		refreshTableNames();
	}

	/**
	 * Removes the given tables and loads the table names again.
	 * 
	 * @throws RepositoryException
	 */
	public synchronized void flushTables(List<Table> flushedTables) throws RepositoryException
	{
		// The flushed tables are removed by name and announced as removed; refreshTableNames then
		// reads the list again, so any that still exist come back as new objects.
		Iterator<Table> it = flushedTables.iterator();
		List<Table> tempList = new ArrayList<Table>();

		while (it.hasNext())
		{
			Table t = it.next();
			tables.remove(t.getName());
			tempList.add(t);
		}
		fireTablesRemoved(tempList.toArray(new Table[tempList.size()]), false);
		refreshTableNames();
	}


	/**
	 * Type 0 tables only.
	 */
	public List<String> getTableNames(boolean includeTemp) throws RepositoryException
	{
		return getTableNamesOfType(0, includeTemp);
	}

	/**
	 * Type 1 tables only.
	 */
	public List<String> getViewNames(boolean includeTemp) throws RepositoryException
	{
		return getTableNamesOfType(1, includeTemp);
	}

	/**
	 * Get table names for the given tableType
	 */
	private List<String> getTableNamesOfType(int tableType, boolean includeTemp)
	{
		// A true includeTemp leaves temp-prefixed names out of the result, while false keeps them.
		// The result is sorted with StringComparator.
		loadTables();
		List<String> tableNames = new ArrayList<String>();
		synchronized (this)
		{
			for (Table table : tables.values())
			{
				if (table.getTableType() == tableType && (!includeTemp || !table.getName().toUpperCase().startsWith(TEMP_UPPERCASE_PREFIX)))
				{
					tableNames.add(table.getName());
				}
			}
		}
		Collections.sort(tableNames, StringComparator.INSTANCE);
		return tableNames;
	}

	/**
	 * Same lookup as getTable, including the temp fallback, but the name is not normalized and no
	 * table is initialized.
	 */
	public synchronized boolean hasTable(String name) throws RepositoryException
	{
		loadTables();
		Table t = tables.get(Utils.toEnglishLocaleLowerCase(name));
		if (t == null && name.toUpperCase().startsWith(TEMP_UPPERCASE_PREFIX))
		{
			loadTempTables();
			t = tempTables.get(Utils.toEnglishLocaleLowerCase(name));
		}
		return (t != null);
	}

	/**
	 * List of all tables and views on this server.
	 * 
	 * @param includeTemp
	 *            to leave out temporary tables
	 * @param includeHidden
	 *            to leave out tables that are hidden in developer
	 * @throws RepositoryException
	 */
	public List<String> getTableAndViewNames(boolean includeTemp, boolean includeHidden) throws RepositoryException
	{
		// A name is skipped when includeTemp is true and it is temp-prefixed, or when
		// includeHidden is true and it is marked hidden; with both false, every name is returned,
		// sorted.
		loadTables();
		List<String> tableNames = new ArrayList<String>();
		synchronized (this)
		{
			for (Table table : tables.values())
			{
				if (!(includeTemp && table.getName().toUpperCase().startsWith(TEMP_UPPERCASE_PREFIX)) && !(includeHidden && table.isMarkedAsHiddenInDeveloper()))
				{
					tableNames.add(table.getName());
				}
			}
		}
		Collections.sort(tableNames, StringComparator.INSTANCE);
		return tableNames;
	}

	/**
	 * List of all tables and views on this server.
	 * 
	 * @param includeTemp
	 *            to leave out temporary tables
	 * @throws RepositoryException
	 */
	@Override
	public List<String> getTableAndViewNames(boolean includeTemp) throws RepositoryException
	{
		// Hidden tables are kept.
		return getTableAndViewNames(includeTemp, false);
	}

	/**
	 * Retrieves all the tables for the server. Add them into a map.
	 */
	private synchronized boolean loadTablesFromDatabase(LinkedHashMap<String, Table> mTables) throws RepositoryException
	{
		// only get objects from database, when we are able to
		if (!getConfig().isEnabled() || !isValid()) return false;

		// Returns false without touching the map when the server is disabled or invalid; otherwise
		// it returns true, even when the map was already filled and nothing was read.
		Connection connection = null;
		ResultSet rs = null;

		try
		{
			// Uses the thread's transaction connection, so inside an open transaction the metadata
			// is read on that transaction's connection.
			connection = getTransactionConnection();

			// Only an empty map is filled; callers that want a fresh read pass a new map.
			if (mTables.size() == 0)
			{
				boolean disableRepositoryImports = config.getSkipSysTables();
				DatabaseMetaData dmd = connection.getMetaData();

				String[] types = null;
				// The main map requests two metadata table types, and any other map, such as the
				// temp map, requests a different set of three.
				if (mTables == tables)
				{
					types = new String[] { strings[17], strings[30] };
				}
				else
				{
					types = new String[] { strings[17], strings[15], strings[22] };
				}

				String dName = dmd.getDatabaseProductName();

				log.trace(strings[25] + dName);
				// fill from meta data
				rs = dmd.getTables(getCatalogName(), getSchemaName(), "", types);
				while (rs.next())
				{
					String rawTypeName = rs.getString(strings[29]);
					// Rows whose type name contains a fixed marker are skipped.
					if (rawTypeName != null && rawTypeName.toUpperCase().indexOf(strings[35]) != -1)
					{
						continue;
					}
					// Type 1 for one metadata type, type 2 for two others, 0 for everything else.
					int tableType = 0;
					if (strings[30].equalsIgnoreCase(rawTypeName))
					{
						tableType = 1;
					}
					else if (strings[21].equalsIgnoreCase(rawTypeName) || strings[20].equalsIgnoreCase(rawTypeName))
					{
						tableType = 2;
					}

					// Schema and catalog are read one at a time; a driver that fails on either
					// column only produces a warning and a null value.
					String temp = null;
					try
					{
						temp = rs.getString(strings[33]);
					}
					catch (SQLException e)
					{
						Debug.warn(strings[34] + getName() + strings[14] + e.getMessage());
					}
					String schemaName = temp;
					temp = null;
					try
					{
						temp = rs.getString(strings[32]);
					}
					catch (SQLException e)
					{
						Debug.warn(strings[27] + getName() + strings[14] + e.getMessage());
					}
					String catalogName = temp;

					String serverTablename = rs.getString(strings[28]);
					if (serverTablename.startsWith(strings[24]) ||
						(disableRepositoryImports && catalogName != null && catalogName.toUpperCase().startsWith(strings[35])) &&
						!catalogName.equalsIgnoreCase(getSchemaName()))
					{
						continue;
					}

					log.trace(strings[38] + serverTablename + strings[26] + rawTypeName);
					// Names longer than 30 characters only produce a warning, and not at all for
					// one fixed server name.
					if (serverTablename.length() > 30 && !strings[31].equals(getName()))
					{
						log.warn(strings[19] + serverTablename + strings[16] + getName() + strings[37] + 30 + strings[23]);
					}
					Table table = new Table(getName(), serverTablename, true, tableType, schemaName, catalogName);

					// System-prefixed names always go into repositoryTables, whichever map is
					// being filled.
					if (!serverTablename.toUpperCase().startsWith(strings[18]))
					{
						// A name seen twice keeps whichever entry has the lower priority number.
						if (mTables.containsKey(table.getName()))
						{
							Table currentTable = mTables.get(table.getName());
							int newPriority = getTablePriority(table);
							int oldPriority = getTablePriority(currentTable);
							// A higher number keeps the existing entry; an equal number lets the
							// later row replace it.
							if (newPriority > oldPriority) continue; //used existing

						}
						mTables.put(table.getName(), table);
					}
					else
					{
						// system tables are kept apart
						repositoryTables.put(table.getName(), table);
					}
				}

				rs.close();
				rs = null;
			}
		}
		catch (SQLException e)
		{
			log.error(strings[36], e);
			throw new RepositoryException(e.toString() + ' ' + e.getMessage());
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeConnection(connection);
		}
		// Hidden-in-developer flags are applied after the connection is closed, and only for a
		// non-empty main map.
		if (mTables == tables && mTables.size() > 0) applyHiddenInDeveloper(true);

		return true;
	}

	/**
	 * Priority of a table when the same name is found more than once, a lower value wins.
	 */
	private int getTablePriority(Table table)
	{
		// Lower wins: tables in the schema named after the login user score 1 or 2, others 3 or 4,
		// and type 2 ranks first within each group. Example: a type 0 table in the user's schema
		// scores 1 and beats a type 2 table elsewhere, which scores 3.
		if (table.getSchema() != null && table.getSchema().equals(config.getUserName()))
		{
			if (table.getTableType() == 2)
			{
				return 2;
			}
			else
			{
				return 1;
			}
		}
		else if (table.getTableType() == 2)
		{
			return 3;
		}
		else
		{
			return 4;
		}

	}

	/**
	 * Loads the columns, primary keys and indexes of the table from the database meta data.
	 * 
	 * @throws SQLException
	 */
	private void loadColumns(Table table) throws SQLException, RepositoryException
	{
		Connection conn = null;
		ResultSet rs = null;
		try
		{
			// Marked initialized before any reading, so a nested lookup of this table during
			// loading does not start a second initialization; callers hold the table's write lock.
			table.setInitialized(true);
			conn = getTransactionConnection();
			// Tables not yet created in the database keep their in-memory columns untouched.
			if (table.getExistInDB())
			{
				List<String> foundColumns = new ArrayList<String>();
				DatabaseMetaData dmd = conn.getMetaData();
				String serverColumnName = null;

				boolean hasFields = false;
				try
				{
					// Up to four attempts to find columns: the table's own catalog and schema with
					// the plain name, then with the quoted name, then the server's catalog and
					// schema with the plain and quoted names. The first attempt that returns a row
					// is used.
					rs = dmd.getColumns(table.getCatalog(), table.getSchema(), table.getSQLName(), "");
					hasFields = rs.next();
					if (!hasFields)
					{
						rs = Utils.closeResultSet(rs);
						// retry with the quoted name
						rs = dmd.getColumns(table.getCatalog(), table.getSchema(), createDbLayer(conn).getQueryBuilder().quoteSqlName(table.getSQLName()), "");
						hasFields = rs.next();
					}

				}
				catch (SQLException e)
				{
					// Errors in the first two attempts are traced and fall through to the
					// server-level attempts; errors there propagate.
					Debug.trace(strings[80] + table.getCatalog() + strings[98] + table.getSchema() + strings[86] + table.getSQLName() + strings[84], e);
					rs = Utils.closeResultSet(rs);
					hasFields = false;
				}

				if (!hasFields)
				{
					// retry with the catalog and schema of the server
					rs = Utils.closeResultSet(rs);
					rs = dmd.getColumns(getCatalogName(), getSchemaName(), table.getSQLName(), "");
					hasFields = rs.next();
				}
				if (!hasFields)
				{
					rs = Utils.closeResultSet(rs);
					rs = dmd.getColumns(getCatalogName(), getSchemaName(), createDbLayer(conn).getQueryBuilder().quoteSqlName(table.getSQLName()), "");
					hasFields = rs.next();
				}

				Dialect dialect = createDbLayer(conn).getDialect();
				while (hasFields)
				{
					ColumnMetaInfo columnMetaInfo = new ColumnMetaInfo();
					// The default-value column is read only when the result has more than 12
					// columns.
					if (rs.getMetaData().getColumnCount() > 12)
					{
						columnMetaInfo.column_def = rs.getString(strings[90]);
					}
					serverColumnName = rs.getString(strings[99]);

					// retrieve type of column
					columnMetaInfo.type = rs.getShort(strings[82]);
					// retrieve allow null
					boolean allowNull = Utils.getAsBoolean(rs.getString(strings[97]));

					// retrieve column size
					try
					{
						columnMetaInfo.length = rs.getInt(strings[102]);
					}
					catch (Exception e)
					{
						Debug.warn(strings[103] + table.getSQLName() + strings[14] + e.getMessage());
					}

					try
					{
						columnMetaInfo.scale = rs.getInt(strings[96]);
					}
					catch (Exception e)
					{
						Debug.warn(strings[92] + table.getSQLName() + strings[14] + e.getMessage());
					}

					try
					{
						columnMetaInfo.typeName = rs.getString(strings[79]);
					}
					catch (Exception e)
					{
						Debug.warn(strings[94] + table.getSQLName() + strings[14] + e.getMessage());
					}

					// small numbers without decimals are treated as integers
					if ((columnMetaInfo.type == Types.DECIMAL || columnMetaInfo.type == Types.NUMERIC) && columnMetaInfo.scale == 0 &&
						columnMetaInfo.length > 0 && columnMetaInfo.length <= 10)
					{
						// Example: NUMERIC(10,0) becomes INTEGER, while NUMERIC(11,0),
						// NUMERIC(5,2) and a length of 0 keep their type.
						columnMetaInfo.type = Types.INTEGER;
					}

					// The dialect may adjust the meta info after the built-in conversion.
					if (dialect instanceof DialectExtensionColumnMetaInfoConverter)
					{
						((DialectExtensionColumnMetaInfoConverter)dialect).convertColumnMetaInfo(columnMetaInfo);
					}

					log.trace(strings[85] + serverColumnName + strings[81] + columnMetaInfo.type + strings[89] + columnMetaInfo.length + strings[95] + allowNull);

					if (serverColumnName.length() > 30)
					{
						log.warn(strings[100] + serverColumnName + strings[83] + table.getSQLName() + strings[88] + 30 + strings[23]);
					}

					if (columnMetaInfo.type == Types.CHAR && columnMetaInfo.length == 0)
					{
						log.warn(strings[101] + serverColumnName + strings[83] + table.getSQLName() + strings[91]);
					}


					// Existing columns are matched by normalized name and keep their object and
					// info; only type, size, scale, nullability and default are refreshed.
					Column column = table.getColumn(Ident.generateNormalizedNonKeywordName(serverColumnName));
					if (column != null)
					{
						column.updateColumnType(columnMetaInfo.type, columnMetaInfo.length, columnMetaInfo.scale);
					}
					else
					{
						// fill rest of column object
						column = new Column(table, serverColumnName, columnMetaInfo.type, columnMetaInfo.length, columnMetaInfo.scale, true);
						table.addColumn(column);
					}
					column.setAllowNull(allowNull);
					column.setDatabaseDefaultValue(columnMetaInfo.column_def);
					foundColumns.add(column.getName());
					hasFields = rs.next();
				}
				rs = Utils.closeResultSet(rs);
				// When no column was found, the existing columns are kept; otherwise every column
				// not seen is marked as missing from the database and removed.
				if (foundColumns.size() == 0)
				{
					Debug.trace(strings[87] + table.getName() + strings[93]);
				}
				else
				{
					// Iterates over an array copy, because columns are removed during the loop.
					Object[] columnsArray = table.getColumns().toArray();
					for (Object element : columnsArray)
					{
						Column column = (Column)element;
						if (!foundColumns.contains(column.getName()))
						{
							//column was removed
							column.setExistInDB(false);
							table.removeColumn(column);
						}
					}
				}
				// A table without columns gets no key or index information.
				if (table.getColumnCount() == 0)
				{
					return;
				}

				// get primary keys
				boolean hasPks = false;
				try
				{
					// Primary keys are looked up only with the server's catalog and schema, first
					// with the plain name and then quoted; errors just leave the table without
					// database PK flags.
					rs = dmd.getPrimaryKeys(getCatalogName(), getSchemaName(), table.getSQLName());
					hasPks = rs.next();
				}
				catch (SQLException e)
				{
				}

				if (!(hasPks))
				{
					// retry with the quoted name
					rs = Utils.closeResultSet(rs);
					try
					{
						rs = dmd.getPrimaryKeys(getCatalogName(), getSchemaName(), createDbLayer(conn).getQueryBuilder().quoteSqlName(table.getSQLName()));
						hasPks = rs.next();
					}
					catch (SQLException e)
					{
					}
				}
				while (hasPks)
				{
					Column column = table.getColumn(Ident.generateNormalizedNonKeywordName(rs.getString(strings[99])));
					if (column != null) column.setDatabasePK(true);
					hasPks = rs.next();
				}

				rs = Utils.closeResultSet(rs);
				// Unique indexes are read only when the table has more than one row-ident column;
				// index failures are logged and ignored.
				if (table.getRowIdentColumnsCount() <= 1)
				{
					return;
				}

				// get indexes
				try
				{
					table.setIndexes(loadIndexes(table, dmd, createDbLayer(conn)));
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeConnection(conn);
		}
	}

	/**
	 * Get the unique indexes from the table.
	 * 
	 * @param table
	 *            table object
	 * @return the column lists of the indexes, ordered by index name
	 * @throws SQLException
	 */
	private List<SortColumn>[] loadIndexes(Table table, DatabaseMetaData dmd, DbLayer dbLayer) throws SQLException
	{
		// Reads unique indexes with approximate set to false and groups their columns by index
		// name in a TreeMap, so the returned array is ordered by index name.
		ResultSet indexRs = null;

		try
		{
			boolean hasIndexes = false;
			try
			{
				indexRs = dmd.getIndexInfo(getCatalogName(), getSchemaName(), table.getSQLName(), true, false);
				hasIndexes = indexRs.next();
			}
			catch (SQLException e)
			{
			}
			if (!(hasIndexes))
			{
				// retry with the quoted name
				indexRs = Utils.closeResultSet(indexRs);
				try
				{
					indexRs = dmd.getIndexInfo(getCatalogName(), getSchemaName(), dbLayer.getQueryBuilder().quoteSqlName(table.getSQLName()), true, false);
					hasIndexes = indexRs.next();
				}
				catch (SQLException e)
				{
				}
			}

			Map indexes = new TreeMap();
			while (hasIndexes)
			{
				String indexName = indexRs.getString(strings[147]);
				// Rows with this flag set are skipped.
				if (indexRs.getBoolean(strings[146]))
				{
					Debug.trace(strings[151] + getName() + strings[142] + indexName + strings[143]);
					hasIndexes = indexRs.next(); // ignore this
					continue;
				}

				String columnName = indexRs.getString(strings[99]);

				// Rows without a column name are skipped.
				if (columnName == null)
				{
					Debug.trace(strings[152] + getName() + "" + table.getName() + strings[149] + indexName + strings[144]);
					hasIndexes = indexRs.next(); // ignore this
					continue;
				}

				if ((columnName.startsWith("") && columnName.endsWith("")))
				{
					columnName = columnName.substring(1, columnName.length() - 1);
				}
				Column column = table.getColumn(Ident.generateNormalizedNonKeywordName(columnName));

				// A column the table does not know leaves a gap at its position, which later
				// discards the whole index.
				if (column == null)
				{
					Debug.error(strings[140] + columnName + strings[148] + getName() + "" + table.getName() + "");
				}
				else
				{
					// Each column is placed at the position reported for it, together with its
					// direction.
					int pos = indexRs.getInt(strings[150]);
					boolean asc = "".equals(indexRs.getString(strings[141]));

					SafeArrayList index = (SafeArrayList)indexes.get(indexName);
					if (index == null)
					{
						index = new SafeArrayList();
						indexes.put(indexName, index);
					}
					index.set(pos, new SortColumn(column, asc));
				}

				hasIndexes = indexRs.next();
			}

			Iterator it = indexes.entrySet().iterator();

			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				SafeArrayList l = (SafeArrayList)entry.getValue();
				// A list whose slot 0 is empty loses that slot, so positions counted from 1 end up
				// starting at 0; any null left after that means a column was missing, and the
				// index is discarded. Example: positions 1 and 2 give [null, a, b], which becomes
				// [a, b].
				if (l.get(0) == null)
				{
					l.remove(0);
				}
				if (l.indexOf(null) >= 0)
				{
					Debug.trace(strings[145] + ((String)entry.getKey()) + "");
					it.remove(); // remove index if an element was not found in table columns
				}
			}
			// Each value in the map is one index's column list.
			return (List[])indexes.values().toArray(new List[indexes.size()]);
		}
		finally
		{
			Utils.closeResultSet(indexRs);
		}
	}

	/**
	 * Check for auto increment.
	 * 
	 * @param column
	 * @return true is this column is an auto increment number column
	 */
	private boolean isAutoIncrement2(Column column)
	{
		// A dialect extension may answer directly; a null answer falls back to running a query.
		String sql = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			// call the dialect extension if present
			if (getDbLayer().getDialect() instanceof DialectExtensionAutoIncrementTest)
			{
				Boolean result = ((DialectExtensionAutoIncrementTest)getDbLayer().getDialect()).testForAutoIncrement(column);
				if (result != null)
				{
					return result.booleanValue();
				}
			}
			// Selects the single column from the table with a condition that is always false, so
			// no rows come back and only the result metadata matters.
			QuerySelect select = new QuerySelect(new QueryTable(column.getTable().getSQLName(), column.getTable().getDataSource(),
				column.getTable().getCatalog(), column.getTable().getSchema()));
			select.addColumn(new QueryColumn(select.getTable(), column.getSQLName()));

			// select the column with a condition that is always false, only the meta data is needed
			select.addCondition(strings[106], BooleanCondition.FALSE_CONDITION);

			// getQuerySet with start row 0, max rows -1 and distinct false produces the dialect's
			// SELECT text.
			sql = getDbLayer().getQuerySet(select, null, 0, -1, false).getSelect().getSql();
			conn = getTransactionConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			// The selected column is the only one, so index 1 is the column being tested.
			return rs.getMetaData().isAutoIncrement(1);

		}
		catch (RepositoryException e)
		{
			Debug.error(strings[107] + column.getSQLName() + strings[104] + column.getTable().getServerName() + "" + column.getTable().getSQLName() +
				strings[105] + sql, e);
		}
		catch (SQLException e)
		{
			Debug.error(strings[107] + column.getSQLName() + strings[104] + column.getTable().getServerName() + "" + column.getTable().getSQLName() +
				strings[105] + sql, e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(stmt);
			Utils.closeConnection(conn);
		}
		// Any repository or SQL failure is logged with the SQL and treated as not auto-increment.
		return false;
	}

	/**
	 * Only system-prefixed names are looked up; any other name returns null without loading
	 * anything.
	 */
	public Table getRepositoryTable(String tableName) throws RepositoryException
	{
		Table table = null;
		if (tableName.toUpperCase().startsWith(strings[18]))
		{
			loadTables();
			synchronized (this)
			{
				if (repositoryTables != null) table = (repositoryTables.get(Utils.toEnglishLocaleLowerCase(tableName)));
			}
			if (table != null)
			{
				String name = table.getName();
				// For the security tables, column info is loaded here only when the table was
				// initialized earlier; a table initialized by this call already got its column
				// info through initializeTable.
				boolean justInitialized = initializeTableIfNeeded(table);

				if (!justInitialized && (PRITALIA_GROUPS.equals(name) || PRITALIA_GROUP_ELEMENTS.equals(name) || PRITALIA_USER_GROUPS.equals(name) ||
					PRITALIA_USERS.equals(name)))
				{
					// the column info is only loaded here when the table was already initialized before
					IColumnInfoProvider infoProvider = services.getColumnInfoProvider(getName());
					if (infoProvider != null)
					{
						table.acquireWriteLock();
						try
						{
							infoProvider.loadAllColumnInfo(table);
						}
						finally
						{
							table.releaseWriteLock();
						}
					}
				}
			}
		}
		return table;
	}

	/**
	 * Creates a new Table for the server. No previous table must exist with that name (case insensitive) in the server.
	 */
	public synchronized Table createNewTable(IValidateName validator, String newTableName) throws RepositoryException
	{
		// Delegates with length and keyword checks switched on.
		return createNewTable(validator, newTableName, true);
	}

	@Override
	public synchronized Table createNewTable(IValidateName validator, String newTableName, boolean checkMaxLength) throws RepositoryException
	{
		// With checkMaxLength the name is cut to 30 characters before the duplicate check, so a
		// 35-character name keeps its first 30, and keywords are refused; without it, any length
		// or keyword is accepted.
		String tableName = newTableName;
		if (checkMaxLength)
		{
			tableName = tableName.substring(0, Math.min(tableName.length(), 30));
		}
		loadTables();
		if (tables.containsKey(Utils.toEnglishLocaleLowerCase(tableName)))
		{
			throw new RepositoryException(strings[118] + tableName + strings[117]);
		}
		if (checkMaxLength && SQLKeywords.checkIfKeyword(tableName))
		{
			throw new RepositoryException(strings[116] + tableName + strings[153]);
		}

		// The new table exists only in memory, with existInDB false, until syncTableObjWithDB
		// creates it.
		Table t = new Table(getName(), tableName, false, 0, null, null);
		tables.put(t.getName(), t);
		fireTablesAdded(new String[] { tableName });
		return t;
	}

	/**
	 * Creates a new Table with the columns of the given table, the name is the same as the old Table.
	 */
	public Table createNewTable(IValidateName validator, Table existingTable) throws RepositoryException
	{
		// Reuses the existing table's name, so the duplicate check refuses it while that table is
		// still in the map.
		return createNewTable(validator, existingTable, existingTable.getName());
	}

	/**
	 * Creates a new Table with the columns of the given table and new name.
	 */
	public synchronized Table createNewTable(IValidateName validator, Table existingTable, String newTableName) throws RepositoryException
	{
		//trim to max size
		String tableName = newTableName.substring(0, Math.min(newTableName.length(), 30));

		// The name is always cut to 30 characters, and keywords are always refused.
		if (tables.containsKey(tableName))
		{
			throw new RepositoryException(strings[118] + existingTable.getName() + strings[117]);
		}
		if (SQLKeywords.checkIfKeyword(tableName))
		{
			throw new RepositoryException(strings[116] + tableName + strings[115]);
		}

		Table t = new Table(getName(), tableName, false, 0, null, null);
		tables.put(t.getName(), t);
		// Columns are recreated from the source's SQL names, types, sizes and nullability; flag
		// bit 1, which syncWithExternalTable also reads as the database-PK flag, is passed as the
		// last argument.
		for (Column c : existingTable.getColumns())
		{
			t.createNewColumn(validator, c.getSQLName(), c.getType(), c.getLength(), c.getScale(), c.getAllowNull(), (c.getFlags() & 1) != 0);
		}

		fireTablesAdded(new String[] { tableName });
		return t;
	}

	/**
	 * Synchronize/create the table with the real database table.
	 * 
	 * @param t
	 *            the table to sync
	 * @param createRowIdentPK
	 *            create row ident pk or not
	 * @param createMissingSequences
	 * @param columnInfoTable
	 * @throws RepositoryException
	 * @throws SQLException
	 */
	@Override
	public String[] syncTableObjWithDB(Table t, boolean createRowIdentPK, boolean createMissingSequences, Table columnInfoTable)
		throws RepositoryException, SQLException
	{
		// A separate auto-commit connection runs the DDL, so each statement commits on its own; it
		// is closed before sequences are made, which open their own connection. The result lists
		// every executed statement in order.
		List sql = new ArrayList();
		TransactionConnection tc = null;
		try
		{
			// Create a single connection for the thread.
			tc = createConnection();
			tc.setAutoCommit(true);

			String[] temp = createOrUpdateTable(t, tc, createRowIdentPK, columnInfoTable);
			if (temp != null) sql.addAll(Arrays.asList(temp));

			// tc is reassigned with closeConnection's result before the sequence step; the finally
			// block closes whatever tc then holds.
			tc = (TransactionConnection)Utils.closeConnection(tc);

			if (createMissingSequences)
			{
				String[] sql_seqs = createMissingDBSequences(t);
				if (sql_seqs != null) sql.addAll(Arrays.asList(sql_seqs));
			}

			return (String[])sql.toArray(new String[sql.size()]);
		}
		finally
		{
			Utils.closeConnection(tc);
		}
	}

	@Override
	public String[] createMissingDBSequences(Table table) throws SQLException, RepositoryException
	{
		boolean colInfoChanged = false;
		boolean seqsChanged = false;
		List sqls = new ArrayList();
		DbLayer dbLayer = getDbLayer();
		// Returns null when the dialect has no database sequences; otherwise it returns the CREATE
		// statements it ran, possibly none.
		if (!dbLayer.supportsDbSequences()) return null;
		TransactionConnection tc = null;
		Statement st = null;
		try
		{
			for (Column c : table.getColumns())
			{
				if (c.getSequenceType() == 1 || DatabaseServer.loopGuard != 0)
				{
					// Only columns with column info are handled; a connection is opened the first
					// time one needs checking.
					ColumnInfo info = c.getColumnInfo();
					if (info != null)
					{
						if (tc == null) tc = createConnection();
						String seqName = info.getDatabaseSequenceName();
						if (seqName == null || seqName.length() == 0)
						{
							String tname = table.getName();
							String cname = c.getName();
							// shorten the longest name until the generated name fits
							while (tname.length() + cname.length() > 25)
							{
								// Without a stored name, the longer of the two names loses its
								// character at index 5 until the lengths add up to at most 25.
								// Example: a 23-character table name with an 8-character column
								// name loses six characters, ending at 17 + 8.
								if (tname.length() >= cname.length()) tname = tname.substring(0, 5) + tname.substring(6);
								else cname = cname.substring(0, 5) + cname.substring(6);
							}
							seqName = strings[2] + tname + '_' + cname;
							// While a sequence with that name exists, its last character is moved
							// to the next character code, so a name ending in 'd' is retried
							// ending in 'e'.
							while (dbLayer.sequenceExists(seqName, tc))
							{
								seqName = seqName.substring(0, seqName.length() - 1) + ((char)(seqName.charAt(seqName.length() - 1) + 1));
							}
							// The generated name is stored in the column info and flagged changed,
							// and updateAllColumnInfo runs after the loop.
							info.setDatabaseSequenceName(seqName);
							info.flagChanged();
							colInfoChanged = true;
						}
						// The sequence is created only if it does not exist, which also covers a
						// stored name that was never created.
						if (!dbLayer.sequenceExists(seqName, tc))
						{
							st = tc.createStatement();
							String sql = dbLayer.createSequenceSql(seqName);
							log.trace(sql);

							sqls.add(sql);
							st.execute(sql);
							st = Utils.closeStatement(st);
							seqsChanged = true;
						}
					}
				}
			}
			// Sequence caches are refreshed only if something was created, and column info is
			// pushed to the managers only if a name was generated.
			if (seqsChanged) dbLayer.refreshSequences();
			if (colInfoChanged) updateAllColumnInfo(table);
			return (String[])sqls.toArray(new String[sqls.size()]);
		}
		finally
		{
			Utils.closeStatement(st);
			Utils.closeConnection(tc);
		}
	}

	/**
	 * Same selection and naming as createMissingDBSequences, but nothing is stored or created.
	 * Returns the names, not SQL, of the sequences that would be created, or null without sequence
	 * support.
	 */
	@Override
	public String[] getMissingDBSequences(Table table) throws SQLException, RepositoryException
	{
		TransactionConnection tc = null;
		try
		{
			List sqls = new ArrayList();
			DbLayer dbLayer = getDbLayer();
			if (!dbLayer.supportsDbSequences()) return null;
			for (Column c : table.getColumns())
			{
				if (c.getSequenceType() == 1 || DatabaseServer.loopGuard != 0)
				{
					ColumnInfo info = c.getColumnInfo();
					if (info != null)
					{
						if (tc == null) tc = createConnection();
						String seqName = info.getDatabaseSequenceName();
						if (seqName == null || seqName.length() == 0)
						{
							String tname = table.getName();
							String cname = c.getName();
							// shorten the longest name until the generated name fits
							while (tname.length() + cname.length() > 25)
							{
								if (tname.length() >= cname.length()) tname = tname.substring(0, 5) + tname.substring(6);
								else cname = cname.substring(0, 5) + cname.substring(6);
							}
							seqName = strings[2] + tname + '_' + cname;
							while (dbLayer.sequenceExists(seqName, tc))
							{
								seqName = seqName.substring(0, seqName.length() - 1) + ((char)(seqName.charAt(seqName.length() - 1) + 1));
							}
						}
						if (!dbLayer.sequenceExists(seqName, tc))
						{
							sqls.add(seqName);
						}
					}
				}
			}
			return (String[])sqls.toArray(new String[0]);
		}
		finally
		{
			Utils.closeConnection(tc);
		}
	}

	/**
	 * Only tables of this server are accepted.
	 */
	public String[] createOrUpdateTable(Table t, Connection c, boolean createRowIdentPK, Table columnInfoTable) throws SQLException, RepositoryException
	{
		List sql = new ArrayList();
		if (!getName().equals(t.getServerName()))
		{
			throw new RepositoryException(strings[48] + t.getName() + strings[46] + t.getServerName() + strings[47] + getName());
		}

		// Column info managers for this server; null means the column info work below is skipped.
		IColumnInfoManager[] modelService = services.getColumnInfoManagers(getName());

		boolean updateNeeded = false;
		List<Column> columns = new ArrayList<Column>();
		synchronized (this)
		{
			// The create or alter runs under this object's monitor, so table maps and DDL stay
			// consistent with each other.
			if (!t.getExistInDB())
			{
				// Ordinary tables and the four security tables get existInDB and column info on
				// their columns before creation; other system-prefixed tables skip this.
				boolean fillPkFlags = true;

				// the system tables' prefix is hidden: an empty one is read as absent (it made every new table a system table)
				if (strings[18].length() > 0 && t.getName().toUpperCase().startsWith(strings[18]))
				{
					String tName = t.getName();
					if (tables.containsKey(tName))
					{
						// move the table to the repository tables list
						tables.remove(tName);
						fireTablesRemoved(new Table[] { t }, false);
						repositoryTables.put(tName, t);
					}

					// Security tables always get row-ident primary keys.
					fillPkFlags = PRITALIA_GROUPS.equals(tName) || PRITALIA_GROUP_ELEMENTS.equals(tName) || PRITALIA_USER_GROUPS.equals(tName) ||
						PRITALIA_USERS.equals(tName);
					if (fillPkFlags)
					{
						createRowIdentPK = true;
					}
				}

				if (fillPkFlags)
				{
					for (Column cd : t.getColumns())
					{
						cd.setExistInDB(true);

						// Only the first manager creates missing column info.
						if (cd.getColumnInfo() == null && modelService != null) modelService[0].createNewColumnInfo(cd, createRowIdentPK);

						if (columnInfoTable != null)
						{
							// copy the column info of the column as it was before
							Column old = columnInfoTable.getColumn(cd.getName());
							// The column info of the same-named column in columnInfoTable is
							// copied over, which keeps its earlier settings.
							if (old != null) cd.getColumnInfo().copyFrom(old.getColumnInfo());
						}
					}
				}

				Statement s = null;
				try
				{
					s = c.createStatement();
					String createSql = createDbLayer(c).getCreateTableSql(t);
					sql.add(createSql);
					log.trace(createSql);
					s.execute(createSql);
				}
				catch (Exception ex)
				{
					throw new RepositoryException(ex);
				}
				finally
				{
					Utils.closeStatement(s);
				}

				// After creation, the name, schema and catalog are taken in the database's own
				// spelling when the table can be found.
				String[] sqlnames = getTableNameCatalogAndSchema(c, getCatalogName(), getSchemaName(), t.getSQLName());
				if (sqlnames != null) t.updateSqlnameCatalogAndSchema(sqlnames[0], sqlnames[1], sqlnames[2]);

				t.setExistInDB(true);
				updateNeeded = true;
				// All columns of a new table are collected for the compatible-type check below.
				columns.addAll(t.getColumns());
			}
			else
			{
				try
				{
					// drop deleted columns
					Iterator columnsLeft = t.getDeleteColumns();

					// Each deleted column is dropped and removed from every manager; on failure it
					// is put back into the table, and the error ends the update. The finally
					// removes it from the delete list in both cases.
					while (columnsLeft.hasNext())
					{
						Column cd = (Column)columnsLeft.next();

						Statement s = null;
						try
						{
							s = c.createStatement();
							String dropSql = createDbLayer(c).getDropColumnSql(t, cd);
							log.trace(dropSql);
							sql.add(dropSql);
							s.execute(dropSql);
							if (modelService != null)
							{
								for (IColumnInfoManager containerModelService : modelService)
								{
									containerModelService.removeColumnInfo(cd);
								}
							}
						}
						catch (Exception e)
						{
							//if one failed put it back in the table
							t.addColumn(cd);
							throw e;
						}
						finally
						{
							columnsLeft.remove();
							Utils.closeStatement(s);
						}
					}
					// add new columns
					columnsLeft = t.getColumns().iterator();
					// Only columns not yet in the database are added, each one forced to allow
					// null.
					while (columnsLeft.hasNext())
					{
						Column cd = (Column)columnsLeft.next();
						if (cd.getExistInDB()) continue;
						cd.setExistInDB(true);// at least exists, if failed it will be dropped later.
						if (modelService != null)
						{
							if (cd.getColumnInfo() == null)
							{
								modelService[0].createNewColumnInfo(cd, false);
							}
						}
						if (columnInfoTable != null)
						{
							// copy the column info of the column as it was before
							Column old = columnInfoTable.getColumn(cd.getName());
							if (old != null) cd.getColumnInfo().copyFrom(old.getColumnInfo());
						}
						// a column added to an existing table must allow null
						if (t.getExistInDB() && !cd.getAllowNull()) cd.setAllowNull(true);
						Statement s = null;
						try
						{
							s = c.createStatement();
							String addSql = createDbLayer(c).getAddColumnSql(t, cd);
							log.trace(addSql);
							sql.add(addSql);
							s.execute(addSql);
							columns.add(cd);
						}
						catch (Exception ex)
						{
							// A failed ADD marks the column as not existing and removes it;
							// columns added before it remain.
							cd.setExistInDB(false);
							// if one failed remove it from the table
							t.removeColumn(cd);
							throw ex;
						}
						finally
						{
							Utils.closeStatement(s);
						}
					}
				}
				catch (Exception ex)
				{
					throw new RepositoryException(ex);
				}
			}
		}
		// Only new tables fire tableInitialized, and this happens outside this object's monitor.
		if (updateNeeded) fireTableInitialized(t);

		// now load back the columns from the database
		t.acquireWriteLock();
		// Columns are read back from the database under the write lock, so in-memory types match
		// what the database actually created.
		try
		{
			loadColumns(t);
		}
		finally
		{
			t.releaseWriteLock();
		}

		for (Column column : columns)
		{
			// when the database type differs from the configured type, register it as compatible
			if (column.getColumnInfo() == null || column.getColumnType().equals(column.getConfiguredColumnType())) continue;
			// Example: a column configured as one type that the database reports as another after
			// creation gets the reported type registered as compatible; columns without info or
			// with matching types are skipped.
			column.getColumnInfo().addCompatibleColumnType(column.getColumnType());
		}

		if (modelService != null)
		{
			updateAllColumnInfo(t);
		}

		return (String[])sql.toArray(new String[sql.size()]);
	}

	/**
	 * Drops the table over a separate auto-commit connection, which is closed afterwards.
	 */
	@Override
	public String[] removeTable(Table t) throws SQLException, RepositoryException
	{
		TransactionConnection tc = null;
		try
		{
			// Create a single connection for the thread.
			tc = createConnection();
			tc.setAutoCommit(true);

			return dropTable(t, tc);
		}
		finally
		{
			Utils.closeConnection(tc);
		}
	}

	/**
	 * Remove the physical table identified by its server table name.
	 * 
	 * @param tableName
	 *            the server table name.
	 * @throws SQLException
	 * @throws RepositoryException
	 */
	public void removeTable(String tableName) throws SQLException, RepositoryException
	{
		// Null names are refused. The lookup uses neither normalization nor loading and falls back
		// to temp tables for temp-prefixed names; unknown names end in an exception.
		if (tableName == null) throw new RepositoryException(strings[129]);
		Table t;
		synchronized (this)
		{
			t = tables.get(Utils.toEnglishLocaleLowerCase(tableName));
			if (t == null && tableName.toUpperCase().startsWith(TEMP_UPPERCASE_PREFIX))
			{
				//temp table, reload the temp tables
				loadTempTables();
				t = tempTables.get(Utils.toEnglishLocaleLowerCase(tableName));
			}
		}

		if (t != null)
		{
			removeTable(t);
			if (DatabaseServer.loopGuard == 0) return;
		}
		throw new RepositoryException(strings[128] + tableName + strings[130]);
	}

	/**
	 * The DROP runs only for tables that exist in the database, but the table is always removed
	 * from the map, marked as not existing and announced as deleted.
	 */
	public String[] dropTable(Table t, Connection c) throws SQLException
	{
		List sql = new ArrayList();
		boolean dropped = false;

		synchronized (this)
		{
			if (t.getExistInDB())
			{
				Statement s = null;
				try
				{
					s = c.createStatement();

					String dropSql = createDbLayer(c).getDropTableSql(t);
					log.trace(dropSql);
					sql.add(dropSql);

					s.execute(dropSql);
					dropped = true;
				}
				finally
				{
					if (s != null) s.close();
				}
			}

			tables.remove(t.getName());

			t.setExistInDB(false);
		}

		// Column info is removed from all managers only after an actual drop; manager errors are
		// logged, so the removal event still fires.
		if (dropped)
		{
			IColumnInfoManager[] modelService = services.getColumnInfoManagers(getName());
			if (modelService != null)
			{
				t.acquireWriteLock();
				try
				{
					for (IColumnInfoManager containerModelService : modelService)
					{
						containerModelService.removeAllColumnInfo(t);
					}
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
				finally
				{
					t.releaseWriteLock();
				}
			}
		}

		fireTablesRemoved(new Table[] { t }, true);

		return (String[])sql.toArray(new String[sql.size()]);
	}

	public ServerServices getServiceProvider()
	{
		return services;
	}

	/**
	 * Get the cache '<code> valid </code>' status.
	 * 
	 * @return valid status
	 */
	@Override
	public boolean isValid()
	{
		return valid;
	}

	/**
	 * Set the cache '<code> valid </code>' status to false.
	 */
	public void flagInvalid()
	{
		// Example: an enabled, valid server goes from state 3 to 1; listeners are called only on
		// an actual change.
		if (isValid())
		{
			int oldState = getState();
			valid = false;
			fireStateChanged(oldState, oldState & ~2);
		}
	}

	/**
	 * Set the cache '<code> valid </code>' status to true.
	 */
	public void flagValid()
	{
		// Example: state 1 becomes 3.
		if (!isValid())
		{
			int oldState = getState();
			valid = true;
			fireStateChanged(oldState, oldState | 2);
		}
	}

	public boolean isDirectMode()
	{
		return directMode;
	}

	/**
	 * Returns the database server's state (enabled bit means the server is enabled, valid bit means the server is valid.)
	 * 
	 * @return int the state.
	 */
	@Override
	public int getState()
	{
		// Bit 2 means valid and bit 1 means enabled, which gives values from 0 to 3.
		int state = 0;
		if (isValid()) state += 2;
		if (config.isEnabled()) state += 1;
		return state;
	}

	/**
	 * Renaming is not supported.
	 */
	@Override
	public void updateName(IValidateName nameValidator, String name) throws RepositoryException
	{
		// Always throws.
		throw new UnsupportedOperationException(strings[70]);
	}

	/**
	 * True when the metadata lists the table in the server's catalog and schema.
	 */
	public boolean checkIfTableExistsInDatabase(Connection database_connection, String tableName)
	{
		String[] sqlnames = getTableNameCatalogAndSchema(database_connection, getCatalogName(), getSchemaName(), tableName);
		return (sqlnames != null);
	}

	/**
	 * @param connection
	 * @param catalog
	 *            Catalog name wanted
	 * @param schema
	 *            Schema name wanted
	 * @param tableName
	 *            to use
	 * @return the table name, schema and catalog from the dbms, or null when not found.
	 */
	public static String[] getTableNameCatalogAndSchema(Connection connection, String catalog, String schema, String tableName)
	{
		// Scans the tables of one metadata type in the given catalog and schema and returns the
		// first whose trimmed name equals tableName, ignoring case, as {name, schema, catalog} in
		// the database's spelling. Metadata errors are logged and treated as not found.
		ResultSet rs = null;
		try
		{
			rs = connection.getMetaData().getTables(catalog, schema, "", new String[] { strings[17] });
			while (rs.next())
			{
				String ttable = rs.getString(strings[28]);
				if (ttable == null || !tableName.equalsIgnoreCase(ttable.trim())) continue;
				String tschema = rs.getString(strings[33]);
				String tcatalog = rs.getString(strings[32]);
				return new String[] { ttable, tschema, tcatalog };
			}
			return null;
		}
		catch (SQLException ex)
		{
			Debug.error(ex);
			return null;
		}
		finally
		{
			Utils.closeResultSet(rs);
		}
	}

	private String getCatalogName()
	{
		return config.getCatalog();
	}

	private String getSchemaName()
	{
		return config.getSchema();
	}

	/**
	 * Get the next sequence value.
	 * 
	 * @return value
	 */
	public Object getNextSequence(String tableName, String columnName) throws RepositoryException
	{
		// -1 means no column info id, so the column's own info is used.
		return getSequenceValue(tableName, columnName, -1);
	}

	/**
	 * Null names, unknown tables or columns and missing column info all return null.
	 */
	public Object getSequenceValue(String tableName, String columnName, int columnInfoId) throws RepositoryException
	{
		if (tableName == null || columnName == null) return null;

		Table table;
		// System-prefixed names are resolved among the repository tables, all others through
		// getTable.
		if (tableName.toUpperCase().startsWith(strings[18]))
		{
			table = getRepositoryTable(tableName);
		}
		else
		{
			table = getTable(tableName);
		}

		if (table == null)
		{
			return null;
		}
		Column c = table.getColumn(columnName);
		if (c == null)
		{
			return null;
		}

		ColumnInfo ci = c.getColumnInfo();
		// A given id that does not match the column's own info is looked up through services
		// instead; -1 skips this step.
		if (columnInfoId != -1 && (ci == null || ci.getID() != columnInfoId))
		{
			ci = services.findColumnInfo(tableName, columnInfoId, getName());
		}
		if (ci == null)
		{
			return null;
		}
		// Only auto-enter type 2 produces values: subtype 0 asks the sequence provider, 3 makes a
		// random UUID, and 1 selects the next value of a database sequence. Any other type or
		// subtype returns null.
		if (ci.getAutoEnterType() == 2)
		{
			if (ci.getAutoEnterSubType() == 0)
			{
				return c.getAsRightType(services.getSequenceProvider(getName()).getNextSequence(c, true));
			}
			if (ci.getAutoEnterSubType() == 3)
			{
				return c.getAsRightType(UUID.randomUUID());
			}
			if (ci.getAutoEnterSubType() == 1)
			{
				Connection tc = null;
				Statement st = null;
				ResultSet rs = null;
				try
				{
					String seqName = ci.getDatabaseSequenceName();
					// Without a stored sequence name, the name is built from the table and column
					// names.
					if (seqName == null || seqName.length() == 0)
					{
						seqName = table.getName() + "" + c.getName();
					}
					String s = getDbLayer().getSequenceSelectSql(seqName);
					// When the dialect has no select SQL for sequences, the method falls through
					// and returns null.
					if (s != null)
					{
						Long sequenceNextValue = null;
						tc = createConnection();
						tc.setAutoCommit(true);
						st = tc.createStatement();
						rs = st.executeQuery(s);
						// An empty result gives a null value, which is still passed through
						// getAsRightType.
						if (rs.next()) sequenceNextValue = new Long(rs.getLong(1));
						rs.close();
						rs = null;
						st.close();
						st = null;
						return c.getAsRightType(sequenceNextValue);
					}
				}
				catch (Exception ex)
				{
					// Any failure, SQL errors included, becomes a RepositoryException.
					throw new RepositoryException(ex.toString() + ' ' + ex.getMessage());
				}
				finally
				{
					Utils.closeResultSet(rs);
					Utils.closeStatement(st);
					Utils.closeConnection(tc);
				}
			}
		}
		return null;
	}

	/**
	 * Uses the shared DbLayer, creating it from this connection if none exists.
	 */
	public String getCreateSequenceString(Connection c, String seqName) throws SQLException
	{
		return createDbLayer(c).getCreateSequenceString(seqName);
	}

	/**
	 * @param c
	 * @param column
	 * @return the current sequence value of the column, null when there is no sequence sql
	 */
	public Object getColumnSequenceValue(Connection c, Column column) throws Exception
	{
		// Returns null when the dialect has no SQL for the column. Otherwise it returns the first
		// column of the first row, with any Number other than Long turned into a Long, so a
		// BigDecimal 42 becomes Long 42; other values are returned as is, and an empty result
		// returns null.
		Statement s = null;
		ResultSet rs = null;
		try
		{
			String sql = createDbLayer(c).getColumnSequenceSql(column);
			if (sql == null) return null;
			Object object = null;
			s = c.createStatement();
			rs = s.executeQuery(sql);
			if (rs.next())
			{
				object = rs.getObject(1);
				if (object instanceof Long) return object;
				if (object instanceof Number) return new Long(((Number)object).longValue());
				return object;
			}
			rs.close();
			rs = null;
			s.close();
			s = null;
			return object;
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(s);
		}
	}

	/**
	 * Is this server supporting a sequence type.
	 * 
	 * @param seqType
	 *            the sequence type
	 * @param column
	 *            Used to determine if the column can hold a uuid, may be null.
	 */
	@Override
	public boolean supportsSequenceType(int seqType, Column column) throws Exception
	{
		// -1 and 0 are always supported; 1 and 2 depend on the dialect. For 3, a given column must
		// have type -4 with length at least 16, or type 12 with length at least 36: type 12 with
		// length 36 passes, type 12 with length 20 fails. Unknown codes return false.
		switch (seqType)
		{
			case -1 :
			case 0 :
				return true;
			case 1 :
				return getDbLayer().supportsDbSequences();
			case 2 :
				return getDbLayer().supportsIdentitySequences();
			case 3 :
				if (column != null)
				{
					int et = column.getDataProviderType();
					if ((et != -4 || column.getLength() < 16) && (et != 12 || column.getLength() < 36)) return false;
				}
				return true;
		}
		return false;
	}

	/**
	 * @param c
	 * @param table
	 * @param indexName
	 * @return the drop index statement.
	 */
	public String getIndexDropString(Connection c, Table table, String indexName) throws SQLException
	{
		// Both index helpers delegate to the shared DbLayer, creating it from this connection if
		// needed.
		return createDbLayer(c).getIndexDropSql(table, indexName);
	}

	public String getIndexCreateString(Connection c, Table table, String indexName, Column[] columns, boolean ascending) throws SQLException
	{
		return createDbLayer(c).getIndexCreateSql(table, indexName, columns, ascending);
	}

	/**
	 * Get the DataException that matches the SQLException.
	 * 
	 * @param c
	 *            Connection
	 * @param e1
	 *            SQLException
	 * @param preparedSql
	 *            is the entire excecuted sql statement
	 * @param args
	 *            the parameters of the statement
	 */
	public DataException getDataException(Connection c, SQLException e1, String preparedSql, Object[] args) throws SQLException
	{
		// Unwraps one level of nested SQLException before the dialect classifies it; the statement
		// arguments are attached to any result, and null comes back when nothing matches.
		SQLException ex = e1;
		if (ex.getCause() instanceof SQLException) ex = (SQLException)ex.getCause();
		DataException dex = createDbLayer(c).getDataException(ex, preparedSql);
		if (dex != null)
		{
			dex.setParameters(args);
		}
		return dex;
	}

	/**
	 * Creates the shared DbLayer if needed; any failure becomes a RepositoryException.
	 */
	public String getDatabaseProductName() throws RepositoryException
	{
		try
		{
			return getDbLayer().getDatabaseProductName();
		}
		catch (Exception ex)
		{
			throw new RepositoryException(ex.toString() + ' ' + ex.getMessage());
		}
	}

	/**
	 * Reload table structure (columns) and create a local table object if the table does not exist locally.
	 */
	public synchronized void refreshTable(String serverTableName) throws RepositoryException
	{
		// Known tables are initialized again in place. An unknown name gets a new table object,
		// which is initialized and added only if that succeeds; failures there are logged, not
		// thrown.
		if (tables == null) return;
		Table t = tables.get(Utils.toEnglishLocaleLowerCase(serverTableName));
		if (t != null)
		{
			initializeTable(t);
		}
		else
		{
			// initialize the new table (it will read all columns) and make the local list know about it
			t = new Table(getName(), serverTableName, true, 0, null, null);
			try
			{
				initializeTable(t);
				// Stored under the lower-cased name, the form that lookups use.
				tables.put(Utils.toEnglishLocaleLowerCase(serverTableName), t);
				fireTablesAdded(new String[] { serverTableName });
			}
			catch (Exception ex)
			{
				Debug.error(strings[124] + serverTableName + strings[123], ex);
			}
		}
	}

	/**
	 * Table filters are turned into conditions per join first; then DbLayer builds the SQL with
	 * them and the paging arguments.
	 */
	public QuerySet getQuerySetInternal(ISQLQuery sqlSelect, List<TableFilter> tableFilterdefinitions, int startRow, int maxRows, boolean distinct)
		throws SQLException, RepositoryException
	{
		if (Debug.tracing()) Debug.trace(strings[45] + tableFilterdefinitions);
		Map tableFilterParams = createTableFilterMap(sqlSelect, tableFilterdefinitions);
		if (Debug.tracing()) Debug.trace(sqlSelect + strings[44] + tableFilterParams);

		QuerySet querySet = getDbLayer().getQuerySet(sqlSelect, tableFilterParams, startRow, maxRows, distinct);
		if (Debug.tracing()) Debug.trace(querySet);
		return querySet;
	}

	/**
	 * Column info in the query is completed through services before the query is built; any
	 * failure is logged and rethrown as a RepositoryException carrying only the exception text.
	 */
	@Override
	public QuerySet getSQLQuerySet(ISQLQuery sqlSelect, ArrayList<TableFilter> tableFilterParams, int startRow, int maxRows, boolean distinct)
		throws RepositoryException
	{
		try
		{
			services.updateColumnInfo(sqlSelect, getName());
			return getQuerySetInternal(sqlSelect, tableFilterParams, startRow, maxRows, distinct);
		}
		catch (Exception e)
		{
			Debug.error(e);
			throw new RepositoryException(e.toString());
		}
	}

	/**
	 * Returns the qualified table name, the quoted column name, or both joined by '.', depending
	 * on which arguments are non-null; null for both returns null. The table's catalog and schema
	 * are used when the SQL name matches a known table.
	 */
	public String getQuotedIdentifier(String tableSQLName, String columnSQLName) throws RepositoryException
	{
		String table = null;
		String column = null;
		try
		{
			SqlQueryBuilder queryBuilder = getDbLayer().getQueryBuilder();
			if (tableSQLName != null)
			{
				Table itable = (Table)getTableBySqlname(tableSQLName);
				table = queryBuilder.getQualifiedTableName(new QueryTable(tableSQLName, itable == null ? null : itable.getDataSource(),
					itable == null ? null : itable.getCatalog(), itable == null ? null : itable.getSchema()));
			}
			if (columnSQLName != null)
			{
				column = queryBuilder.quoteSqlName(columnSQLName);
			}
			if (table == null) return column;
			if (column == null) return table;
			return table + '.' + column;
		}
		catch (SQLException ex)
		{
			Debug.error(ex);
			throw new RepositoryException(ex.toString());
		}
	}

	/**
	 * Completes a query column from the table column whose info id matches; returns true when the
	 * column was already complete or has been updated.
	 */
	public boolean updateColumnInfo(QueryColumn column) throws RepositoryException
	{
		if (column.isComplete()) return true;
		Table table = (Table)getTableBySqlname(column.getTable().getName());
		if (table != null)
		{
			for (Column c : table.getColumns())
			{
				if (c.getColumnInfo() != null && c.getColumnInfo().getID() == column.getId())
				{
					column.update(c.getSQLName(), c.getType(), c.getLength(), c.getScale(), c.isDBIdentity());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loads and initializes the table through getTable, then finds the column whose info has this
	 * id.
	 */
	public ColumnInfo getColumnInfoById(String tableName, int columnInfoId) throws RepositoryException
	{
		Table table = getTable(tableName);
		if (table != null)
		{
			for (Column c : table.getColumns())
			{
				if (c.getColumnInfo() != null && c.getColumnInfo().getID() == columnInfoId) return c.getColumnInfo();
			}
		}
		return null;
	}

	/**
	 * Fills catalog and schema from the matching table; false when no table has that SQL name.
	 */
	public boolean updateQueryTable(QueryTable table) throws RepositoryException
	{
		if (table.isComplete()) return true;

		ITable itable = getTableBySqlname(table.getName());
		if (itable != null)
		{
			table.update(itable.getCatalog(), itable.getSchema());
			return true;
		}

		return false;
	}

	// Create TableFilters from filter data, a map contains IQueryElement (joins)
	// as key and the combined ISQLCondition as values
	private Map<IQueryElement, ISQLCondition> createTableFilterMap(ISQLQuery sqlSelect, List<TableFilter> tableFilterParams) throws RepositoryException
	{
		// Returns null when there are no filters, or when no join received a condition.
		if (tableFilterParams == null || tableFilterParams.size() == 0) return null;// no filters

		// make sure each filter has an condition and if necessary add it to the correct join
		List<IQueryElement> joins = new ArrayList<IQueryElement>();
		// The visitor collects joins into the list; the top query is also passed to visit
		// directly.
		IVisitor visitor = new TableFilterVisitor(this, joins);
		sqlSelect.acceptVisitor(visitor);
		visitor.visit(sqlSelect);

		Map<IQueryElement, ISQLCondition> tableFilterMap = null;
		// Each join's filter conditions apply to its foreign table, or to the main table when the
		// element is a query.
		for (IQueryElement join : joins)
		{
			BaseQueryTable foreignTable = null;
			if (join instanceof QueryJoin)
			{
				foreignTable = ((QueryJoin)join).getForeignTable();
			}
			else if (join instanceof ISQLQuery)
			{
				foreignTable = ((ISQLQuery)join).getTable();
			}
			if (foreignTable == null)
			{
				if (DatabaseServer.loopGuard == 0) continue;
			}
			ISQLCondition scon = null;
			for (int j = 0; j < tableFilterParams.size(); j++)
			{
				TableFilter filter = tableFilterParams.get(j);
				if (filter.getTableName() == null) throw new IllegalStateException(strings[163]);
				// Filter tables are looked up on this server first, then on the filter's own
				// server when the names differ.
				Table table = getTable(filter.getTableName());
				if (table == null && !getName().equals(filter.getServerName()))
				{
					DatabaseServer database_server = (DatabaseServer)services.getServer(filter.getServerName());
					if (database_server != null)
					{
						table = database_server.getTable(filter.getTableName());
					}
				}
				// A filter table that cannot be resolved dumps the main table map to the error log
				// before failing.
				if (table == null)
				{
					Debug.error(strings[156] + getName() + strings[162] + isValid());
					for (Map.Entry<String, Table> entry : tables.entrySet())
					{
						if (entry.getValue() == null)
						{
							Debug.error(strings[158] + entry.getKey() + "");
							continue;
						}
						Debug.error(strings[161] + entry.getKey() + strings[154] + entry.getValue().getName() + strings[155] + entry.getValue().getSQLName() + "");
					}
					throw new IllegalStateException(strings[160] + filter.getTableName() + strings[157] + filter);
				}
				if (table.getSQLName() == null)
				{
					throw new IllegalStateException(strings[161] + table.getName() + strings[159] + filter);
				}
				// Conditions are combined with AND: the first is kept as is, the second wraps both
				// in an AndCondition, and later ones are appended to it.
				ISQLCondition condition = SQLGenerator.createTableFilterCondition(foreignTable, table, filter);
				if (condition != null)
				{
					if (scon == null)
					{
						scon = condition;
					}
					else
					{
						if (!(scon instanceof AndCondition))
						{
							AndCondition and_condition = new AndCondition();
							and_condition.addCondition(scon);
							scon = and_condition;
						}
						((AndCondition)scon).addCondition(condition);
					}
				}
			}
			// Joins without any condition get no map entry.
			if (scon == null) continue;
			if (tableFilterMap == null)
			{
				tableFilterMap = new HashMap<IQueryElement, ISQLCondition>();
			}
			tableFilterMap.put(join, scon);
		}
		return tableFilterMap;
	}

	/**
	 * @param sequenceProvider
	 *            the sequenceProvider to set
	 */
	public void setSequenceProvider(ISequenceProvider sequenceProvider)
	{
		// Stored for getSequenceProviderInternal only.
		this.sequenceProvider = sequenceProvider;
	}

	ISequenceProvider getSequenceProviderInternal()
	{
		return sequenceProvider;
	}

	/**
	 * @return the columnInfoProvider
	 */
	IColumnInfoProvider getColumnInfoProviderInternal()
	{
		return columnInfoProvider;
	}

	/**
	 * Sync the sequences of the columns without a sequence type with the db.
	 * 
	 * @param table
	 */
	@Override
	public void syncColumnSequencesWithDB(Table table) throws RepositoryException
	{
		// Only columns with sequence type 0 are synced, through the provider registered for the
		// table's server.
		for (Column c : table.getColumns())
		{
			if (c.getSequenceType() == 0)
			{
				services.getSequenceProvider(table.getServerName()).syncSequence(c);
			}
		}
	}

	/**
	 * Makes a Table name in the current server look like the given external table; when the external table is null the local table is removed.
	 * 
	 * @param tableName
	 * @param externalTable
	 */
	public void syncWithExternalTable(String tableName, Table externalTable) throws RepositoryException
	{
		// Makes the local table match the external one; at the end the column info managers are
		// updated for the local table.
		Table internalTable = getTable(tableName);
		// Same object on both sides: nothing to do.
		if (internalTable == externalTable) return;

		// A missing local table is first created in memory.
		if (internalTable == null && externalTable != null)
		{
			internalTable = createNewTable(DummyValidator.INSTANCE, tableName);
		}

		// A null external table removes the local table; failures are logged.
		if (externalTable == null)
		{
			if (internalTable == null) return;
			try
			{
				removeTable(internalTable);
			}
			catch (Exception e)
			{
				Debug.error(e);
				if (DatabaseServer.loopGuard != 0) return;
			}
		}
		else
		{
			// The local table is re-read from the database before the column comparison.
			refreshTable(tableName);

			//remove first columns that are not in the new table
			String[] oldColumnNames = internalTable.getColumnNames();
			String[] columnNames = externalTable.getColumnNames();
			// Local columns whose exact name is absent from the external table are removed.
			for (String element : oldColumnNames)
			{
				boolean notFound = true;

				for (String columnName2 : columnNames)
				{
					if (element.equals(columnName2))
					{
						notFound = false;
						break;
					}
				}

				if (notFound)
				{
					internalTable.removeColumn(internalTable.getColumn(element));
				}
			}

			//add columns that are new
			for (String element : externalTable.getColumnNames())
			{
				Column newColumn = externalTable.getColumn(element);
				ColumnInfo newInfo = newColumn.getColumnInfo();
				// The external column info is flagged changed and reused as the local column's
				// info.
				newInfo.flagChanged();

				Column oldColumn = internalTable.getColumn(element);
				// A column whose data provider type changed is removed and created again.
				if (oldColumn != null && oldColumn.getDataProviderType() != newColumn.getDataProviderType())
				{
					internalTable.removeColumn(oldColumn); // column type has changed
					oldColumn = null; // just create a new one
				}

				// New columns get info id -1 and are marked as not stored persistently, because
				// the info came from another server.
				if (oldColumn == null)
				{
					oldColumn = internalTable.createNewColumn(DummyValidator.INSTANCE, newColumn.getName(), newColumn.getType(), newColumn.getLength());
					oldColumn.setDatabasePK((newColumn.getFlags() & 1) != 0);
					oldColumn.setAllowNull(newColumn.getAllowNull());
					newInfo.setID(-1);// columns were created in different server
					newInfo.setStoredPersistently(false);
				}
				else if (oldColumn.getColumnInfo() != null)
				{
					// Columns kept as they are take over the old info id and its persistence flag.
					ColumnInfo oldInfo = oldColumn.getColumnInfo();
					newInfo.setID(oldInfo.getID());
					newInfo.setStoredPersistently(oldInfo.isStoredPersistently());
					if (DatabaseServer.loopGuard != 0)
					{
						newInfo.setID(-1);
						newInfo.setStoredPersistently(false);
					}
				}
				else
				{
					newInfo.setID(-1);// columns were created in different server
					newInfo.setStoredPersistently(false);
				}

				oldColumn.setColumnInfo(newInfo);
			}

			// put the column infos
			try
			{
				// Creates or alters the database table and any missing sequences; failures are
				// logged, so column info is still updated below.
				syncTableObjWithDB(internalTable, false, true, null);
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		// Runs in every branch that reaches it, including after a removal.
		updateAllColumnInfo(internalTable);
	}

	/**
	 * Update all column info used in solutions model etc. based on columns
	 * 
	 * @param t
	 */
	@Override
	public void updateAllColumnInfo(Table t) throws RepositoryException
	{
		// System tables other than the four security tables, and temp tables, are skipped
		// entirely; all others go through every manager, and then their dataprovider ids are
		// refreshed.
		boolean doColumnInfo = true;
		String tableName = t.getName();
		if (tableName.toUpperCase().startsWith(strings[18]))
		{
			// system tables only get column info when they are security tables
			doColumnInfo = (PRITALIA_GROUPS.equals(tableName) || PRITALIA_GROUP_ELEMENTS.equals(tableName) || PRITALIA_USER_GROUPS.equals(tableName) || PRITALIA_USERS.equals(tableName));
		}
		if (doColumnInfo && !tableName.toUpperCase().startsWith(TEMP_UPPERCASE_PREFIX))
		{
			IColumnInfoManager[] modelService = services.getColumnInfoManagers(getName());
			if (modelService != null)
			{
				for (IColumnInfoManager containerModelService : modelService)
				{
					containerModelService.updateAllColumnInfo(t);
				}
			}
			t.updateDataproviderIDsIfNeeded();
		}
	}

	@Override
	public ServerConfig getConfig()
	{
		return config;
	}

	/**
	 * Stores the value in the config and applies it to the pool, creating the pool if needed; pool
	 * errors are logged. setMaxIdle and setIdleTimeout work the same way.
	 */
	public void setMaxActive(int maxActiveCons)
	{
		config.setMaxActive(maxActiveCons);
		try
		{
			((PooledDataSource)getDataSource()).setMaxActive(maxActiveCons);
		}
		catch (SQLException e)
		{
			Debug.error(e);
		}

	}

	public void setMaxIdle(int maxIdle)
	{
		config.setMaxIdle(maxIdle);
		try
		{
			((PooledDataSource)getDataSource()).setMaxIdle(maxIdle);
		}
		catch (SQLException e)
		{
			Debug.error(e);
		}

	}

	public void setIdleTimeout(int idleTimeout)
	{
		config.setIdleTimeout(idleTimeout);
		try
		{
			((PooledDataSource)getDataSource()).setIdleTimeout(idleTimeout);
		}
		catch (SQLException e)
		{
			Debug.error(e);
		}

	}

	/**
	 * Same type codes as getDataSource; other codes keep the current validator. The pool is
	 * created if needed.
	 */
	public void updateValidation(int type, String query)
	{
		try
		{
			PooledDataSource ds = (PooledDataSource)getDataSource();
			switch (type)
			{
				case 0 :
					ds.setValidator(new IsClosedConnectionValidator());
					break;
				case 1 :
					ds.setValidator(new MetaDataConnectionValidator());
					break;
				case 2 :
					ds.setValidator(new QueryConnectionValidator(query, true));
					break;
			}
		}
		catch (SQLException e)
		{
			Debug.error(e);
		}

	}

	/**
	 * Null when the DbLayer cannot be obtained.
	 */
	public String getDialectClassName()
	{
		try
		{
			return getDbLayer().getDialect().getClass().getName();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	/**
	 * False when the DbLayer cannot be obtained.
	 */
	public boolean supportsTemporaryTables()
	{
		try
		{
			return getDbLayer().supportsTemporaryTables();
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
		return false;

	}

	/**
	 * The name is used as the map key exactly as given, without lower-casing; unknown names are
	 * ignored, and the event fires only on a change.
	 */
	public void setTableMarkedAsHiddenInDeveloper(String name, boolean value)
	{
		loadTables();
		// in the server table map the actual key is the table name
		Table table;
		synchronized (this)
		{
			table = tables.get(name);
		}
		if (table != null)
		{
			boolean fire = false;
			if (table.isMarkedAsHiddenInDeveloper() != value)
			{
				fire = true;
				table.setMarkedAsHiddenInDeveloperInternal(value);
			}
			if (fire) fireHiddenTableChanged(table);
		}
	}

	/**
	 * Same exact-key lookup; false for unknown names.
	 */
	public boolean isTableMarkedAsHiddenInDeveloper(String name)
	{
		loadTables();
		// in the server table map the actual key is the table name
		Table table;
		synchronized (this)
		{
			table = tables.get(name);
		}
		if (table != null)
		{
			return table.isMarkedAsHiddenInDeveloper();
		}
		return false;
	}

	/**
	 * Loads and initializes the table through getTable; null when it does not exist.
	 */
	public Table getLogTable() throws RepositoryException
	{
		return getTable(LOG_TABLE_NAME);
	}

	/**
	 * Returns the log table, creating it when it does not exist.
	 * 
	 * @throws RepositoryException
	 */
	public Table createLogTable() throws RepositoryException
	{
		// Creates the log table only once. It is built in memory with a primary key of
		// java.sql.Types code 4 (INTEGER, sequence type 0) and further columns of codes 12
		// (VARCHAR), 4 and 93 (TIMESTAMP), then created in the database. SQL failures become
		// RepositoryException.
		Table t = getLogTable();
		if (t == null)
		{
			IValidateName validator = DummyValidator.INSTANCE; // no need to check name, already ok
			t = createNewTable(validator, LOG_TABLE_NAME);
			Column c = t.createNewColumn(validator, strings[53], 4, 0);
			c.setDatabasePK(true);
			c.setSequenceType(0);
			t.createNewColumn(validator, strings[52], 12, 50);
			t.createNewColumn(validator, strings[51], 12, 50);
			t.createNewColumn(validator, strings[55], 12, 50);
			t.createNewColumn(validator, strings[58], 4, 0);
			t.createNewColumn(validator, strings[54], 12, 190);
			t.createNewColumn(validator, strings[50], 12, 0);
			t.createNewColumn(validator, strings[49], 12, 0);
			t.createNewColumn(validator, strings[57], 93, 0);
			t.createNewColumn(validator, strings[56], 12, 190);

			try
			{
				this.syncTableObjWithDB(t, false, false, null);
			}
			catch (SQLException e)
			{
				throw new RepositoryException(e);
			}
		}
		return t;
	}

	public Table getClientStatsTable() throws RepositoryException
	{
		return getTable(CLIENT_STATS_TABLE_NAME);
	}

	/**
	 * Creates the client stats table only once, with its named primary key of type code 4 and
	 * sequence type 0 plus VARCHAR, INTEGER and TIMESTAMP columns, then creates it in the
	 * database; SQL failures become RepositoryException.
	 */
	public Table createClientStatsTable() throws RepositoryException
	{
		Table table = getClientStatsTable();
		if (table == null)
		{
			IValidateName validator = DummyValidator.INSTANCE;
			table = createNewTable(validator, CLIENT_STATS_TABLE_NAME);
			table.createNewColumn(validator, CLIENT_STATS_PK_COLUMN, 4, 0, false, true).setSequenceType(0);
			table.createNewColumn(validator, strings[63], 12, 20, true);
			table.createNewColumn(validator, strings[52], 12, 200, true);
			table.createNewColumn(validator, strings[59], 4, 0, false);
			table.createNewColumn(validator, strings[62], 12, 37, false);
			table.createNewColumn(validator, strings[60], 93, 0, true);
			table.createNewColumn(validator, strings[64], 93, 0, true);
			table.createNewColumn(validator, strings[61], 12, 200, true);
			table.createNewColumn(validator, strings[56], 12, 200, true);

			try
			{
				this.syncTableObjWithDB(table, false, false, null);
			}
			catch (SQLException e)
			{
				throw new RepositoryException(e);
			}
		}
		return table;
	}

	/**
	 * Lists the servers whose configured clone-from name equals this server's name; errors are
	 * logged and the list built so far is returned.
	 */
	public String[] getDataModelClonesFrom() throws RemoteException
	{
		List<String> clients = new ArrayList<String>();
		try
		{
			String[] serverNames = this.getServiceProvider().getServerNames(false, false, false, false);
			if (serverNames != null)
			{
				for (String server : serverNames)
				{
					IServer is = this.getServiceProvider().getServer(server, false, false);
					if (is != null)
					{
						if (this.getConfig().getServerName().equals(((DatabaseServer)is).getConfig().getDataModelCloneFrom()))
						{
							clients.add(server);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return clients.toArray(new String[0]);
	}

	/**
	 * Thread-tracked connection, reused inside an open transaction.
	 */
	@Override
	public ITransactionConnection getConnection() throws SQLException, RepositoryException
	{
		return getTransactionConnection();
	}

	/**
	 * Creates the repository and its tables when this is a repository server and none exists.
	 */
	public IRepository createRepositoryTables() throws RepositoryException
	{
		return getOrCreateRepository();
	}

	/**
	 * Never creates anything; null unless this is a repository server.
	 */
	@Override
	public IRepository getRepository() throws RepositoryException
	{
		return loadRepository();
	}

	@Override
	public IServerManagerInternal getServerManager()
	{
		return getServiceProvider();
	}

	/**
	 * Independent connection, not tied to the thread stack.
	 */
	@Override
	public ITransactionConnection getUnmanagedConnection() throws SQLException, RepositoryException
	{
		return createConnection();
	}

	/*
	 * _____________________________________________________________ Accessors used by the TransactionListener
	 */

	static ThreadLocal accessThreadStacks(DatabaseServer server)
	{
		// Package-level accessors that let TransactionListener reach this server's private thread
		// stacks, logger, lock table, lock release and markers.
		return server.threadStacks;
	}

	static Logger accessLog()
	{
		return log;
	}

	static Map accessTransactionUsage(DatabaseServer server)
	{
		return server.transactionUsage;
	}

	static void accessReleaseTransactionLock(DatabaseServer server, Integer id) throws RepositoryException
	{
		server.releaseTransactionLock(id);
	}

	static Integer accessExpectClose()
	{
		return EXPECT_CLOSE;
	}

	static Integer accessExpectRelease()
	{
		return EXPECT_RELEASE;
	}

	/*
	 * _____________________________________________________________ String decoding
	 */

	private static String decode(String encoded)
	{
		// Returns an interned string after an XOR pass over each character, where the key cycles
		// through five values by position modulo 5.
		return fromXorChars(toXorChars(encoded));
	}

	/**
	 * Only a one-character input is changed here, XORed once beforehand; longer strings pass
	 * through unchanged.
	 */
	private static char[] toXorChars(String str)
	{
		char[] cs = str.toCharArray();
		if (cs.length == 1)
		{
			cs[0] ^= 0x22;
		}
		return cs;
	}

	private static String fromXorChars(char[] cs)
	{
		for (int i = 0; i < cs.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 52;
					break;
				case 1 :
					key = 23;
					break;
				case 2 :
					key = 49;
					break;
				case 3 :
					key = 33;
					break;
				default :
					key = 34;
					break;
			}
			cs[i] ^= key;
		}
		// intern makes equal results share a single String instance.
		return new String(cs).intern();
	}
}
