package com.pritalia.j2db.server.transaction;

import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.AbstractRootObject;
import com.pritalia.j2db.persistence.IColumnInfoManager;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ISequenceProvider;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.persistence.Repository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.RootObjectReference;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.persistence.PersistEditor;
import com.pritalia.j2db.server.support.ConnectionFactory2;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The repository kept in the tables of the repository server: a root object's row holds its meta data and the object itself, serialized
 * (as it travels over RMI); the root objects in use are kept in memory, read again from the tables after a flush or a restart.
 * It is also the developer's view of the repository: new root objects and element ids, deletes.
 */
public class CompactingRepository extends AbstractRepository implements ITeamRepository, PersistEditor, ConnectionFactory2, Repository
{
	/** Error code when the repository tables are missing. */
	public static final int ERROR_NO_REPOSITORY = 204;
	/** Error code when the repository is older than this server. */
	public static final int ERROR_REPOSITORY_OUTDATED = 205;

	public static final int REPOSITORY_VERSION = 1;

	private static final String SELECT_ROOT_OBJECTS = "SELECT root_object_id, root_object_uuid, name, object_type_id, active_release, latest_release, last_modified, meta_data FROM " +
		RepositoryTableCreator.ROOT_OBJECTS_TABLE;

	private final DatabaseServer server;
	private UUID repositoryUUID;
	private int repositoryVersion;
	private ISequenceProvider sequenceProvider;
	private IColumnInfoManager columnInfoManager;
	private final Map<Integer, IRootObject> rootObjects = new ConcurrentHashMap<Integer, IRootObject>();

	public CompactingRepository(DatabaseServer server) throws RepositoryException
	{
		this(server, true);
	}

	public CompactingRepository(DatabaseServer server, boolean load) throws RepositoryException
	{
		this.server = server;
		if (load) initialize();
	}

	/**
	 * Read the repository info; fails with 204 when there are no repository tables, with 205 when they are of an older version.
	 */
	public void initialize() throws RepositoryException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			connection = openConnection();
			if (!RepositoryTableCreator.tableExists(connection, RepositoryTableCreator.INFO_TABLE) ||
				!RepositoryTableCreator.tableExists(connection, RepositoryTableCreator.ROOT_OBJECTS_TABLE))
			{
				throw new RepositoryException(ERROR_NO_REPOSITORY);
			}
			ps = connection.prepareStatement("SELECT repository_uuid, repository_version FROM " + RepositoryTableCreator.INFO_TABLE);
			rs = ps.executeQuery();
			if (!rs.next())
			{
				throw new RepositoryException(ERROR_NO_REPOSITORY);
			}
			repositoryUUID = UUID.fromString(rs.getString(1));
			repositoryVersion = rs.getInt(2);
			if (repositoryVersion < REPOSITORY_VERSION)
			{
				throw new RepositoryException(ERROR_REPOSITORY_OUTDATED);
			}
			RepositoryTableCreator.addRootObjectColumns(server, connection);
			sequenceProvider = new ColumnSequenceProvider(repositoryUUID.toString(), server);
			Debug.log("Repository " + repositoryUUID + " version " + repositoryVersion + " loaded from server " + server.getName());
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeConnection(connection);
		}
	}

	public void initTeamRepository()
	{
		Debug.log("Team repository enabled on repository " + repositoryUUID);
	}

	public DatabaseServer getRepositoryServer()
	{
		return server;
	}

	/**
	 * A new connection to the repository server, the caller closes it.
	 */
	public TransactionConnection openConnection() throws SQLException, RepositoryException
	{
		return server.createConnection();
	}

	public ISequenceProvider getSequenceProvider()
	{
		return sequenceProvider;
	}

	/**
	 * The column info of the repository server's tables is not kept in this repository, so there is no manager for it (null).
	 */
	public IColumnInfoManager getColumnInfoManager()
	{
		return columnInfoManager;
	}

	/**
	 * Drop a removed object from the caches; the repository caches its root objects only, so there is none to drop.
	 */
	public void discardRemovedObject(IPersist persist)
	{
	}

	public int getLatestReleaseNumber(int rootObjectId) throws RepositoryException
	{
		return selectInt("SELECT latest_release FROM " + RepositoryTableCreator.ROOT_OBJECTS_TABLE + " WHERE root_object_id = ?", Integer.valueOf(rootObjectId));
	}

	@Override
	public UUID getRepositoryUUID()
	{
		return repositoryUUID;
	}

	public int getRepositoryVersion()
	{
		return repositoryVersion;
	}

	@Override
	public IServer getServer(String name)
	{
		return server.getServerManager().getServer(name, true, true);
	}

	public String[] getServerNames(boolean onlyImportHooks)
	{
		return server.getServerManager().getServerNames(true, true, true, false);
	}

	public String[] getDuplicateServerNames(String name)
	{
		return new String[0];
	}

	public Map<String, IServer> getServerProxies(RootObjectMetaData[] metaDatas)
	{
		Map<String, IServer> proxies = new HashMap<String, IServer>();
		for (String name : getServerNames(false))
		{
			IServer s = getServer(name);
			if (s != null) proxies.put(name, s);
		}
		return proxies;
	}

	@Override
	public byte[] getMediaBlob(int blobId)
	{
		return null;
	}

	private RootObjectMetaData[] queryMetaDatas(String where, Object... params) throws RepositoryException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			connection = openConnection();
			ps = connection.prepareStatement(where == null ? SELECT_ROOT_OBJECTS : SELECT_ROOT_OBJECTS + " WHERE " + where);
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			List<RootObjectMetaData> list = new ArrayList<RootObjectMetaData>();
			while (rs.next())
			{
				// the meta data as stored (a solution's type included), their releases as set since; a row of before without them: from its columns
				RootObjectMetaData stored = (RootObjectMetaData)deserialize(rs.getBytes(8));
				if (stored != null)
				{
					stored.setActiveRelease(rs.getInt(5));
					stored.setLatestRelease(rs.getInt(6));
				}
				list.add(stored != null ? stored : rs.getInt(4) == IRepository.SOLUTIONS
					? new SolutionMetaData(rs.getInt(1), UUID.fromString(rs.getString(2)), rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getInt(6))
					: new RootObjectMetaData(rs.getInt(1), UUID.fromString(rs.getString(2)), rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getInt(6)));
			}
			return list.toArray(new RootObjectMetaData[list.size()]);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeConnection(connection);
		}
	}

	private static RootObjectMetaData first(RootObjectMetaData[] metaDatas)
	{
		return metaDatas.length == 0 ? null : metaDatas[0];
	}

	public RootObjectMetaData getRootObjectMetaData(int rootObjectId) throws RepositoryException
	{
		return first(queryMetaDatas("root_object_id = ?", Integer.valueOf(rootObjectId)));
	}

	public RootObjectMetaData getRootObjectMetaData(UUID uuid) throws RepositoryException
	{
		return first(queryMetaDatas("root_object_uuid = ?", uuid.toString()));
	}

	public RootObjectMetaData getRootObjectMetaData(String name, int objectTypeId) throws RepositoryException
	{
		return first(queryMetaDatas("name = ? AND object_type_id = ?", name, Integer.valueOf(objectTypeId)));
	}

	public RootObjectMetaData[] getRootObjectMetaDatas() throws RepositoryException
	{
		return queryMetaDatas(null);
	}

	public RootObjectMetaData[] getRootObjectMetaDatasForType(int objectTypeId) throws RepositoryException
	{
		return queryMetaDatas("object_type_id = ?", Integer.valueOf(objectTypeId));
	}

	/**
	 * The root object in memory (stored or read before, or handed to the repository by cacheRootObject), else the one stored in the tables,
	 * read with this repository set and kept in memory as the active one.
	 */
	public IRootObject getActiveRootObject(int rootObjectId) throws RepositoryException
	{
		IRootObject rootObject = rootObjects.get(Integer.valueOf(rootObjectId));
		if (rootObject == null) rootObject = getCachedRootObject(rootObjectId);
		return rootObject != null ? rootObject : loadRootObject(rootObjectId);
	}

	private IRootObject loadRootObject(int rootObjectId) throws RepositoryException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			connection = openConnection();
			ps = connection.prepareStatement("SELECT root_object FROM " + RepositoryTableCreator.ROOT_OBJECTS_TABLE + " WHERE root_object_id = ?");
			ps.setInt(1, rootObjectId);
			rs = ps.executeQuery();
			AbstractRootObject rootObject = rs.next() ? (AbstractRootObject)deserialize(rs.getBytes(1)) : null;
			if (rootObject == null) return null;
			rootObject.setRepository(this);
			rootObject.setChangeHandler(new com.pritalia.j2db.server.transaction.TransactionConnection(this)); // this package's change handler, not the imported connection
			IRootObject active = rootObjects.putIfAbsent(Integer.valueOf(rootObjectId), rootObject);
			return active != null ? active : rootObject;
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeConnection(connection);
		}
	}

	private static byte[] serialize(Object object) throws RepositoryException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new RepositoryException(e);
		}
	}

	private static Object deserialize(byte[] bytes) throws RepositoryException
	{
		if (bytes == null) return null;
		try
		{
			return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new RepositoryException(e);
		}
	}

	public IRootObject getActiveRootObject(String name, int objectTypeId) throws RepositoryException
	{
		RootObjectMetaData metaData = getRootObjectMetaData(name, objectTypeId);
		IRootObject rootObject = metaData == null ? null : getActiveRootObject(metaData.getRootObjectId());
		return rootObject != null ? rootObject : getCachedRootObject(name, objectTypeId);
	}

	/**
	 * Store a root object made with createNewRootObject or read from the tables: its row is written with its meta data, the object with all
	 * its elements and the highest element id in it (replacing the row stored before), and the object is kept as the active one.
	 */
	public void updateRootObject(IRootObject rootObject) throws RepositoryException
	{
		RootObjectMetaData md = rootObject.getRootObjectMetaData();
		final int[] lastElementId = { 0 };
		rootObject.acceptVisitor(persist -> {
			lastElementId[0] = Math.max(lastElementId[0], persist.getID());
			return IPersistVisitor.CONTINUE_TRAVERSAL;
		});
		Object[] values = { md.getRootObjectUuid().toString(), md.getName(), Integer.valueOf(md.getObjectTypeId()), Integer.valueOf(md.getActiveRelease()),
			Integer.valueOf(md.getLatestRelease()), Long.valueOf(System.currentTimeMillis()), serialize(md), serialize(rootObject), Integer.valueOf(lastElementId[0]),
			Integer.valueOf(md.getRootObjectId()) };
		if (executeUpdate("UPDATE " + RepositoryTableCreator.ROOT_OBJECTS_TABLE + " SET root_object_uuid = ?, name = ?, object_type_id = ?, active_release = ?," +
			" latest_release = ?, last_modified = ?, meta_data = ?, root_object = ?, last_element_id = ? WHERE root_object_id = ?", values) == 0)
		{
			executeUpdate("INSERT INTO " + RepositoryTableCreator.ROOT_OBJECTS_TABLE + " (root_object_uuid, name, object_type_id, active_release, latest_release," +
				" last_modified, meta_data, root_object, last_element_id, root_object_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
		}
		rootObjects.put(Integer.valueOf(md.getRootObjectId()), rootObject);
	}

	/**
	 * @return the highest element id of the stored root objects, so element ids given out after a restart stay clear of theirs
	 */
	@Override
	protected int getHighestStoredElementId() throws RepositoryException
	{
		return selectInt("SELECT max(last_element_id) FROM " + RepositoryTableCreator.ROOT_OBJECTS_TABLE);
	}

	/**
	 * @return an element id above the stored root objects' ids and the ids given out before; the same one again for a uuid that has one
	 */
	public int getNewElementID(UUID uuid) throws RepositoryException
	{
		return getElementIdForUUID(uuid != null ? uuid : UUID.randomUUID());
	}

	/**
	 * A new root object (solution or style) with a new uuid and element id; it is stored by updateRootObject.
	 */
	public IRootObject createNewRootObject(String name, int objectTypeId) throws RepositoryException
	{
		UUID uuid = UUID.randomUUID();
		return createNewRootObject(name, objectTypeId, getNewElementID(uuid), uuid);
	}

	/**
	 * A root object is removed with its row; another persist is taken from its parent and registered as removed with its root object.
	 */
	public void deleteObject(IPersist persist) throws RepositoryException
	{
		if (persist instanceof IRootObject)
		{
			removeRootObject(persist.getID());
			return;
		}
		if (persist.getParent() != null) persist.getParent().removeChild(persist);
		if (persist.getRootObject() instanceof AbstractRootObject) ((AbstractRootObject)persist.getRootObject()).registerRemovedObject(persist);
	}

	/**
	 * The developer is done with the repository: the root objects and element ids kept in memory are dropped, the tables stay.
	 */
	public void close()
	{
		rootObjects.clear();
		flushAllCachedData();
		flush();
	}

	/**
	 * @return null: the repository tables register no multi-developer server
	 */
	public UUID getMultiDeveloperUUID()
	{
		return null;
	}

	public String getMultiDeveloperAddress() throws RepositoryException
	{
		throw new RepositoryException("Repository " + repositoryUUID + " is not shared through a multi-developer server");
	}

	public boolean getMultiDeveloperTwoWay() throws RepositoryException
	{
		throw new RepositoryException("Repository " + repositoryUUID + " is not shared through a multi-developer server");
	}

	public IRootObject getRootObject(String name, int objectTypeId, int release) throws RepositoryException
	{
		return null;
	}

	public long[] getActiveRootObjectsLastModified(int[] rootObjectIds) throws RepositoryException
	{
		long[] result = new long[rootObjectIds.length];
		Connection connection = null;
		PreparedStatement ps = null;
		try
		{
			connection = openConnection();
			ps = connection.prepareStatement("SELECT last_modified FROM " + RepositoryTableCreator.ROOT_OBJECTS_TABLE + " WHERE root_object_id = ?");
			for (int i = 0; i < rootObjectIds.length; i++)
			{
				ps.setInt(1, rootObjectIds[i]);
				ResultSet rs = ps.executeQuery();
				result[i] = rs.next() ? rs.getLong(1) : 0;
				Utils.closeResultSet(rs);
			}
			return result;
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeStatement(ps);
			Utils.closeConnection(connection);
		}
	}

	public List<RootObjectReference> getActiveSolutionModuleMetaDatas(int rootObjectId) throws RepositoryException
	{
		List<RootObjectReference> references = new ArrayList<RootObjectReference>();
		RootObjectMetaData metaData = getRootObjectMetaData(rootObjectId);
		if (metaData != null)
		{
			references.add(new RootObjectReference(metaData.getName(), metaData.getRootObjectUuid(), metaData, 0));
		}
		return references;
	}

	public void updateTeamRootObject(IRootObject rootObject) throws RepositoryException
	{
		throw new RepositoryException("Team root objects are not stored in this repository");
	}

	public void updateDataModel(String serverName, String tableName, Table table) throws RepositoryException
	{
		throw new RepositoryException("Data models are not stored in this repository");
	}

	public void deleteStringResource(String name, int objectTypeId) throws RepositoryException
	{
		throw new RepositoryException("String resources are not stored in this repository");
	}

	public Date[] getRootObjectReleaseDates(int rootObjectId) throws RepositoryException
	{
		return new Date[0];
	}

	public String[] getI18NDatasources()
	{
		return new String[0];
	}

	public List<IRootObject> getActiveRootObjects(int objectTypeId) throws RepositoryException
	{
		List<IRootObject> rootObjects = new ArrayList<IRootObject>();
		for (RootObjectMetaData metaData : getRootObjectMetaDatasForType(objectTypeId))
		{
			IRootObject rootObject = getActiveRootObject(metaData.getRootObjectId());
			if (rootObject != null) rootObjects.add(rootObject);
		}
		return rootObjects;
	}

	/**
	 * Drop the root object kept in memory: each one there is stored (updateRootObject writes it), so the next use reads it from the tables.
	 */
	public void flushRootObject(int rootObjectId)
	{
		rootObjects.remove(Integer.valueOf(rootObjectId));
	}

	/**
	 * Drop the root objects kept in memory, which another server of the cluster changed; the next use reads them from the tables.
	 */
	public void flush()
	{
		rootObjects.clear();
		try
		{
			super.flush();
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
	}

	/**
	 * Drop the copy kept in memory of a root object that another server changed; the next use reads it from the tables.
	 */
	public void reloadRootObject(int rootObjectId) throws RepositoryException
	{
		super.removeRootObject(rootObjectId);
		rootObjects.remove(Integer.valueOf(rootObjectId));
	}

	/**
	 * Mark the root object as changed now; clients see it through getActiveRootObjectsLastModified.
	 */
	public void touchRootObject(int rootObjectId, int userId) throws RepositoryException
	{
		executeUpdate("UPDATE " + RepositoryTableCreator.ROOT_OBJECTS_TABLE + " SET last_modified = ? WHERE root_object_id = ?",
			Long.valueOf(System.currentTimeMillis()), Integer.valueOf(rootObjectId));
	}

	/**
	 * Drop the releases of the root object other than the active one.
	 */
	public void compactRootObject(int rootObjectId) throws RepositoryException
	{
		executeUpdate("UPDATE " + RepositoryTableCreator.ROOT_OBJECTS_TABLE + " SET latest_release = active_release WHERE root_object_id = ?", Integer.valueOf(rootObjectId));
	}

	public void removeRootObject(int rootObjectId) throws RepositoryException
	{
		super.removeRootObject(rootObjectId);
		rootObjects.remove(Integer.valueOf(rootObjectId));
		executeUpdate("DELETE FROM " + RepositoryTableCreator.ROOT_OBJECTS_TABLE + " WHERE root_object_id = ?", Integer.valueOf(rootObjectId));
	}

	/**
	 * Start a new release after the latest one; refused when the latest release is no longer the given one.
	 */
	public void createNewRelease(int rootObjectId, int latestRelease) throws RepositoryException
	{
		if (executeUpdate("UPDATE " + RepositoryTableCreator.ROOT_OBJECTS_TABLE + " SET latest_release = ?, last_modified = ? WHERE root_object_id = ? AND latest_release = ?",
			Integer.valueOf(latestRelease + 1), Long.valueOf(System.currentTimeMillis()), Integer.valueOf(rootObjectId), Integer.valueOf(latestRelease)) == 0)
		{
			throw new RepositoryException("No release " + latestRelease + " as latest of root object " + rootObjectId);
		}
	}

	/**
	 * A root object is modified when its latest release is not the active one.
	 */
	public boolean isRootObjectModified(String name) throws RepositoryException
	{
		int[] releases = getReleases(name);
		return releases[0] != releases[1];
	}

	/**
	 * The revision of a root object is its latest release.
	 */
	public String getRootObjectRevision(String name) throws RepositoryException
	{
		return String.valueOf(getReleases(name)[1]);
	}

	// active and latest release of the root object with that name
	private int[] getReleases(String name) throws RepositoryException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			connection = openConnection();
			ps = connection.prepareStatement("SELECT active_release, latest_release FROM " + RepositoryTableCreator.ROOT_OBJECTS_TABLE + " WHERE name = ?");
			ps.setString(1, name);
			rs = ps.executeQuery();
			if (!rs.next()) throw new RepositoryException("No root object " + name);
			return new int[] { rs.getInt(1), rs.getInt(2) };
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeConnection(connection);
		}
	}

	public void setRootObjectActiveRelease(int rootObjectId, int release) throws RepositoryException
	{
		if (executeUpdate("UPDATE " + RepositoryTableCreator.ROOT_OBJECTS_TABLE + " SET active_release = ? WHERE root_object_id = ? AND latest_release >= ?",
			Integer.valueOf(release), Integer.valueOf(rootObjectId), Integer.valueOf(release)) == 0)
		{
			throw new RepositoryException("No release " + release + " of root object " + rootObjectId);
		}
	}

	/**
	 * @return the int in the first column of the query's first row, 0 when it has none
	 */
	private int selectInt(String sql, Object... params) throws RepositoryException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			connection = openConnection();
			ps = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeConnection(connection);
		}
	}

	private int executeUpdate(String sql, Object... params) throws RepositoryException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		try
		{
			connection = openConnection();
			ps = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			int count = ps.executeUpdate();
			if (!connection.getAutoCommit()) connection.commit();
			return count;
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeStatement(ps);
			Utils.closeConnection(connection);
		}
	}
}
