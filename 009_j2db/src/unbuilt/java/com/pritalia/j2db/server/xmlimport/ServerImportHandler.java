/*
 * Imports exported content into a server backed by an AbstractRepository and, through the data
 * server, into the databases that the export names. Blob bytes are kept in memory under UUID
 * strings taken from the jar entry names. Root-object ids and names are checked against the
 * repository. Server names are checked and remapped, and the mappings are stored under key 8 of
 * importInfo.substitutionMap; later steps (database info, i18n, metadata rows, sample data) read
 * that mapping, so checkDatabaseInfo has to run before them. Every table step runs on the named
 * server and then on each of its valid data model clones. Data model changes collect in
 * pendingChanges until importingDone reports them, and all user text comes from the strings table
 * built in the static initializer.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.ISessionClient;
import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.ISQLStatement;
import com.pritalia.j2db.dataprocessing.MetaDataUtils;
import com.pritalia.j2db.dataprocessing.SQLGenerator;
import com.pritalia.j2db.dataprocessing.SQLStatement;
import com.pritalia.j2db.dataprocessing.ValueFactory;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.DummyValidator;
import com.pritalia.j2db.persistence.I18NUtil;
import com.pritalia.j2db.persistence.I18NUtil.MessageEntry;
import com.pritalia.j2db.persistence.IColumnInfoManager;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.IValidateName;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RepositoryHelper;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.query.CompareCondition;
import com.pritalia.j2db.query.OrCondition;
import com.pritalia.j2db.query.Placeholder;
import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QueryCustomSelect;
import com.pritalia.j2db.query.QueryDelete;
import com.pritalia.j2db.query.QueryInsert;
import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.query.QueryUpdate;
import com.pritalia.j2db.query.SetCondition;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.keyword.Ident;
import com.pritalia.j2db.util.xmlxport.ColumnInfoDef;
import com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.ImportInfo;
import com.pritalia.j2db.util.xmlxport.ImportTransactable;
import com.pritalia.j2db.util.xmlxport.MetadataDef;
import com.pritalia.j2db.util.xmlxport.RootObjectImportInfo;
import com.pritalia.j2db.util.xmlxport.TableDef;
import com.pritalia.j2db.util.xmlxport.UserInfo;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

import java.beans.IntrospectionException;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import handler that stores the imported objects in a repository.
 */
public class ServerImportHandler extends StatementCache implements IXMLImportHandlerVersions11AndHigher
{
	/**
	 * Assigned only as the last statement of the static initializer, after the strings table has
	 * been filled.
	 */
	protected static final Logger log;

	/**
	 * When true, checkDatabaseInfo asks the channel for a replacement name for every server before
	 * looking it up; it is set only through setAskForImportServerName.
	 */
	private boolean askForServerName = false;

	/**
	 * Set in the static initializer through the same toXorChars/fromXorChars pair as the strings
	 * table.
	 */
	protected static final String contextName;
	protected static final String contextType;

	/**
	 * Never null after construction, so no method checks it again; it supplies element ids,
	 * servers, root object metadata and new root objects.
	 */
	protected final AbstractRepository repository;

	/**
	 * The null check comes after the super call and throws IllegalArgumentException before the
	 * field is assigned, so a handler with a null repository can never be built.
	 */
	public ServerImportHandler(VersionInfo versionInfo, IDataServer dataServer, String clientId, IXMLImportUserChannel channel, AbstractRepository repository)
	{
		super(versionInfo, dataServer, clientId, channel);
		if (repository == null)
		{
			throw new IllegalArgumentException(strings[44]);
		}
		this.repository = repository;
	}

	/**
	 * Reads each listed jar entry fully into memory while hashing it, records the digest under the
	 * entry name in blobChecksums, and passes the bytes to storeBlob under a key taken from the
	 * entry name; the channel gets one progress tick per entry.
	 */
	@Override
	public void importBlobs(JarFile jarFile, List<String> list, ImportInfo importInfo, Map<String, byte[]> blobChecksums) throws IOException,
		RepositoryException, NoSuchAlgorithmException
	{
		channel.info(strings[111], 0);
		for (String name : list)
		{
			JarEntry entry = jarFile.getJarEntry(name);
			// A fresh MessageDigest for each entry, so each checksum covers exactly one entry's
			// bytes; the algorithm name is strings[110].
			MessageDigest md = MessageDigest.getInstance(strings[110]);
			// The digest stream sits under the buffer, so every byte that streamCopy pulls through
			// bin also passes through md, and md.digest() after the copy covers the whole entry.
			DigestInputStream in = new DigestInputStream(jarFile.getInputStream(entry), md);
			BufferedInputStream bin = new BufferedInputStream(in);
			ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
			try
			{
				Utils.streamCopy(bin, out);
			}
			finally
			{
				// Closing the outer buffered stream in finally also closes the digest stream and
				// the jar entry stream beneath it, even when the copy throws.
				bin.close();
			}
			// digest() both returns the hash and resets md; an entry name that appears twice in
			// list overwrites its earlier checksum.
			blobChecksums.put(entry.getName(), md.digest());
			// The key is the text after the last '/' with as many trailing characters removed as
			// strings[109] is long; the suffix is not checked. Example: "blobs/abc.bin" with a
			// four-character suffix gives substring(6, 13 - 4) = "abc". A name without '/' starts
			// at index 0.
			storeBlob(out.toByteArray(), name.substring(name.lastIndexOf('/') + 1, name.length() - strings[109].length()), importInfo);
			channel.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Keeps the bytes in importInfo.blobIdMap under the UUID string; a repeated UUID replaces the
	 * earlier bytes. The method is protected so a subclass can store blobs elsewhere.
	 */
	protected void storeBlob(byte[] blobBytes, String blobUUIDString, ImportInfo importInfo) throws RepositoryException
	{
		importInfo.blobIdMap.put(blobUUIDString, blobBytes);
	}

	/**
	 * Fills rootObjectImportInfo.id and .uuid from the export's element UUID. On a clean import it
	 * first swaps in the new UUID from cleanImportUUIDMap, so the id and uuid it sets both belong
	 * to the mapped object.
	 */
	@Override
	public void getRootObjectIdForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException
	{
		String rootObjectUuid = rootObjectImportInfo.info.elementInfo.uuid;
		int typeId = rootObjectImportInfo.info.elementInfo.typeId;
		String type = RepositoryHelper.getObjectTypeName(typeId);

		boolean isProtected = false;
		// Only type id 43 goes through the protection check; the result is ORed into
		// importInfo.isProtected, so one protected object keeps the flag set for the rest of the
		// import.
		if (typeId == 43)
		{
			isProtected = ApplicationServerRegistry.get().checkSolutionProtection(rootObjectImportInfo);
			importInfo.isProtected |= isProtected;
		}
		if (importInfo.cleanImport)
		{
			// A protected object blocks a clean import before any mapping is looked up.
			if (isProtected)
			{
				throw new RepositoryException(strings[98]);
			}
			//clean import.
			UUID uuid = (UUID)importInfo.cleanImportUUIDMap.get(rootObjectUuid);
			// Every root object must have a mapping on a clean import; a missing one aborts with
			// error code 226.
			if (uuid == null)
			{
				throw new RepositoryException(226);
			}
			rootObjectUuid = uuid.toString();

			// Revision history is dropped on a clean import, because the object gets a new UUID.
			rootObjectImportInfo.objectRevisions = null;
		}
		// Runs on the possibly remapped UUID string, so on a clean import the id belongs to the
		// new UUID and not to the exported one.
		int id = getObjectId(importInfo.cleanImport, rootObjectUuid);
		rootObjectImportInfo.id = id;
		rootObjectImportInfo.uuid = UUID.fromString(rootObjectUuid);

		log.trace(new StringBuilder(strings[94]).append(type).append(strings[99]).append(id).append(strings[95]).append(type).append(strings[97]).append(
			rootObjectUuid).append(strings[96]).toString());
	}

	/**
	 * The id comes only from the repository's lookup of the UUID string; isCleanImport plays no
	 * part in this class.
	 */
	@Override
	public int getObjectId(boolean isCleanImport, String objectUuUid) throws RepositoryException
	{
		return repository.getElementIdForUUIDString(objectUuUid);
	}

	/**
	 * Only validates and sets nothing: it throws when a root object of the same type already has
	 * the name, or when the UUID already belongs to a root object (the message then names that
	 * object). The name check runs first, so a clash on both reports the name.
	 */
	@Override
	public void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException
	{
		UUID objectUUID = rootObjectImportInfo.uuid;
		String name = rootObjectImportInfo.info.name;
		int typeId = rootObjectImportInfo.info.elementInfo.typeId;
		String type = RepositoryHelper.getObjectTypeName(typeId);

		// an object with this name already exists?
		if (repository.getRootObjectMetaData(name, typeId) != null)
		{
			throw new RepositoryException(new StringBuilder(strings[16]).append(type).append(strings[11]).append(name).append(strings[10]).toString());
		}

		RootObjectMetaData rootObjectMetaData = repository.getRootObjectMetaData(objectUUID);
		if (rootObjectMetaData != null)
		{
			throw new RepositoryException(new StringBuilder(strings[13]).append(type).append(strings[12]).append(name).append(strings[15]).append(
				rootObjectMetaData.getName()).append(strings[14]).toString());
		}

	}

	/**
	 * Returns each property value unchanged.
	 */
	@Override
	public String getPropertyValue(String propertyValue)
	{
		return propertyValue;
	}

	/**
	 * Returns null for every element id in this handler.
	 */
	@Override
	public IPersist loadDeletedObjectByElementId(IRootObject rootObject, int element_id, ISupportChilds parent) throws RepositoryException,
		IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		return null;
	}

	/**
	 * Always stores substitutionName as the object's import name, but records
	 * original-to-substitute in the per-type map only when the two differ. Example: name "a",
	 * substitute "b", typeId 8 gives substitutionMap[8]["a"] = "b" and name "b"; a substitute
	 * equal to "a" leaves the map untouched.
	 */
	public void addSubstitutionName(ImportInfo importInfo, String substitutionName, RootObjectImportInfo rootObjectImportInfo, int typeId)
	{
		if (!rootObjectImportInfo.info.name.equals(substitutionName))
		{
			Map<String, String> typeSubstitutionMap = importInfo.substitutionMap.get(typeId);
			// The per-type map is created lazily, so a type id with no renames has no entry at
			// all.
			if (typeSubstitutionMap == null)
			{
				typeSubstitutionMap = new HashMap<String, String>();
				importInfo.substitutionMap.put(typeId, typeSubstitutionMap);
			}
			typeSubstitutionMap.put(rootObjectImportInfo.info.name, substitutionName);
		}
		rootObjectImportInfo.name = substitutionName;
	}

	/**
	 * Resolves each server named in databaseInfoMap to a usable server, asking the channel when
	 * needed, and records any new name under key 8 of substitutionMap for the later import steps.
	 * If the user gives up at any prompt the whole call aborts with RepositoryException 403.
	 */
	@Override
	public void checkDatabaseInfo(ImportInfo importInfo, ImportTransactable importTransactable) throws RepositoryException
	{

		channel.info(strings[107], 0);
		for (String serverName : importInfo.databaseInfoMap.keySet())
		{
			// An earlier substitution (for example from addSubstitutionName) is applied first, so
			// prompts and lookups use the substituted name.
			Map<String, String> typeSubstitutionMap = importInfo.substitutionMap.get(8);
			if (typeSubstitutionMap != null)
			{
				String substitution = typeSubstitutionMap.get(serverName);
				if (substitution != null)
				{
					serverName = substitution;
				}
			}
			IServerInternal server;
			if (askForServerName)
			{
				// A null answer means the user cancelled, and that aborts the import.
				String newServerName = channel.askServerForImportUserData(serverName);
				if (newServerName == null)
				{
					throw new RepositoryException(403);
				}
				serverName = newServerName;
			}
			// The name is captured after the substitution and the optional prompt; the mapping
			// written at the end of the loop is keyed by this name.
			String origServerName = serverName;
			// The special name strings[106] is always resolved by asking the channel for
			// repository user data, with the same cancel rule.
			if (strings[106].equals(serverName))
			{
				serverName = channel.askServerForRepositoryUserData();
				if (serverName == null)
				{
					throw new RepositoryException(403);
				}
			}
			server = (IServerInternal)repository.getServer(serverName);
			log.trace(new StringBuilder(strings[51]).append(server).append(strings[54]).append(serverName).append("").toString()); //$NON-NLS-1$
			// Loops until the server exists, is valid and its config is enabled. Action 4 takes a
			// new name from the channel and tries again, action 5 looks the same name up again,
			// action 1 cancels with 403, and any other action is logged and fails with 310.
			while (true)
			{
				if (server == null || !server.isValid() || !server.getConfig().isEnabled())
				{
					int action = channel.askUnknownServerAction(serverName);
					switch (action)
					{
						case 4 :
							serverName = channel.getNewName();
							// The result of the lookup is cast to DatabaseServer here and in case
							// 5, while the first lookup above uses IServerInternal.
							server = (DatabaseServer)repository.getServer(serverName);
							continue;

						case 1 :
							throw new RepositoryException(403);

						case 5 :
							server = (DatabaseServer)repository.getServer(serverName);
							continue;

						default :
							log.error(new StringBuilder(strings[20]).append(action).toString());
							throw new RepositoryException(310);
					}
				}
				break;
			}
			// A server renamed in the loop or through the repository prompt is recorded so that
			// importDatabaseInfo, handleI18NImport, importMetaData and importSampleData resolve
			// the same target.
			if (!origServerName.equals(serverName))
			{
				typeSubstitutionMap = importInfo.substitutionMap.get(8);
				if (typeSubstitutionMap == null)
				{
					typeSubstitutionMap = new HashMap<String, String>();
					importInfo.substitutionMap.put(8, typeSubstitutionMap);
				}
				typeSubstitutionMap.put(origServerName, serverName);
			}
			channel.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Makes each server's tables match the exported TableDefs: it creates missing tables, columns
	 * and sequences, reconciles flags and auto-enter settings, and copies column info. It works on
	 * the primary server and then on every valid clone. Each table gets two passes over its column
	 * definitions with a database sync in between, because the second pass has to find every
	 * column, including those just created.
	 */
	@Override
	public void importDatabaseInfo(ImportInfo importInfo, ImportTransactable importTransactable) throws Exception
	{
		// Spans all servers and tables of this call and holds every definition whose column was
		// new or had no ColumnInfo. The same ColumnInfoDef objects are visited again for each
		// clone server, so a definition added while processing the primary server is also treated
		// as new on the clones.
		Set<ColumnInfoDef> alltablecolumnDefs = new HashSet<ColumnInfoDef>();
		IValidateName validator = DummyValidator.INSTANCE;
		channel.info(strings[68], 0);
		for (Entry<String, Set<TableDef>> entry : importInfo.databaseInfoMap.entrySet())
		{
			// Tri-state answers per server entry: null means not asked yet. Each question goes to
			// the channel at most once per entry, the answer 2 turns into TRUE, and the result is
			// shared by the primary server and its clones.
			Boolean useSequenceForAll = null;
			Boolean useDefaultForAll = null;
			String serverName = entry.getKey();
			// The same key 8 substitution as in checkDatabaseInfo, which must already have
			// recorded any renames.
			Map<String, String> typeSubstitutionMap = importInfo.substitutionMap.get(8);
			if (typeSubstitutionMap != null)
			{
				String substitution = typeSubstitutionMap.get(serverName);
				if (substitution != null)
				{
					serverName = substitution;
				}
			}
			IServerInternal server = null;
			server = (IServerInternal)repository.getServer(serverName);
			log.trace(new StringBuilder(strings[51]).append(server).append(strings[54]).append(serverName).append("").toString()); //$NON-NLS-1$

			// Unlike checkDatabaseInfo, nothing is asked here: a missing, invalid or disabled
			// server fails the import at once with 403.
			if (server == null || !server.isValid() || !server.getConfig().isEnabled())
			{
				throw new RepositoryException(403);
			}

			List<IServerInternal> list = new ArrayList<IServerInternal>();
			IServer[] cloneServers = repository.getValidDataModelCloneServers(server.getName());
			if (cloneServers != null)
			{
				for (IServer s : cloneServers)
				{
					list.add((IServerInternal)s);
				}
			}
			// The primary server goes in at index 0, so it is processed before its clones.
			list.add(0, server);

			for (IServerInternal ss : list)
			{
				Iterator<TableDef> it = entry.getValue().iterator();
				while (it.hasNext())
				{
					TableDef tableDef = it.next();
					// For table type 1 while the channel reports getSkipDatabaseViewsUpdate, the
					// database is not touched. An in-memory Table is built from the definitions,
					// the existing column info for it is removed through every column info manager
					// of the server, and the new info is written with updateAllColumnInfo; the
					// table then skips the rest of the loop body.
					if (tableDef.tableType == 1 && channel.getSkipDatabaseViewsUpdate())
					{
						//create dummy table
						Table t = new Table(ss.getConfig().getServerName(), tableDef.name, true, tableDef.tableType, null, null);
						Iterator<ColumnInfoDef> it2 = tableDef.columnInfoDefSet.iterator();
						while (it2.hasNext())
						{
							ColumnInfoDef column = it2.next();
							Column c = new Column(t, column.name, column.columnType.getSqlType(), column.columnType.getLength(), column.columnType.getScale(),
								true);
							c.setAllowNull(column.allowNull);
							// Bit 1 of the flags sets the database primary key; all flags are then
							// copied as they are.
							if ((1 & column.flags) > 0) c.setDatabasePK(true);
							c.setFlags(column.flags);

							t.addColumn(c);

							// Each generated ColumnInfo takes a fresh element id from the
							// repository.
							int columnInfoId = repository.getNewElementID(null);
							ColumnInfo columnInfo = new ColumnInfo(columnInfoId, false);
							columnInfo.setAutoEnterType(column.autoEnterType);
							columnInfo.setAutoEnterSubType(column.autoEnterSubType);
							columnInfo.setDefaultValue(column.defaultValue);
							columnInfo.setLookupValue(column.lookupValue);
							columnInfo.setTitleText(column.titleText);
							columnInfo.setDescription(column.description);
							columnInfo.setConverterProperties(column.converterProperties);
							columnInfo.setConverterName(column.converterName);
							columnInfo.setForeignType(column.foreignType);
							columnInfo.setValidatorProperties(column.validatorProperties);
							columnInfo.setValidatorName(column.validatorName);
							columnInfo.setDefaultFormat(column.defaultFormat);
							columnInfo.setDataProviderID(column.dataProviderID);
							if (column.dataProviderID != null)
							{
								channel.info(new StringBuilder(strings[49]).append(c.getName()).append(strings[71]).append(
									t.getDataSource()).append(strings[90]).append(column.dataProviderID).toString(), 0);
							}
							columnInfo.setContainsMetaData(column.containsMetaData);
							columnInfo.setConfiguredColumnType(column.columnType);
							columnInfo.setElementTemplateProperties(column.elementTemplateProperties);
							columnInfo.setDatabaseSequenceName(column.databaseSequenceName);

							columnInfo.setPreSequenceChars(column.preSequenceChars);
							columnInfo.setPostSequenceChars(column.postSequenceChars);
							columnInfo.setSequenceStepSize(column.sequenceStepSize);

							columnInfo.flagChanged();

							c.setColumnInfo(columnInfo);
						}
						t.setInitialized(true);
						// Removal in every manager comes before updateAllColumnInfo, so the write
						// works from the freshly built table.
						IColumnInfoManager[] m = ss.getServerManager().getColumnInfoManagers(ss.getConfig().getServerName());
						if (m != null)
						{
							for (IColumnInfoManager cim : m)
							{
								cim.removeAllColumnInfo(t);
							}
						}
						ss.updateAllColumnInfo(t);
						continue;
					}

					// A missing table is created only after checkDataModelChangeAllowed, which
					// throws unless the channel allows data model changes.
					Table table = (Table)ss.getTable(tableDef.name);
					boolean newTable = table == null;
					if (newTable)
					{
						checkDataModelChangeAllowed(ss.getName(), tableDef.name, null, null);
						channel.info(new StringBuilder(strings[61]).append(tableDef.name).append(strings[5]).append(ss.getName()).append(strings[14]).toString(),
							1);
						table = ss.createNewTable(validator, tableDef.name, false);
					}

					// Every processed table, existing or new, is registered with the transactable.
					importTransactable.addTable(ss, table);

					// A differing table type only produces a level-2 message; the existing type is
					// kept.
					if (table.getTableType() != tableDef.tableType) channel.info(
						new StringBuilder(strings[84]).append(table.getName()).append(strings[55]).append(table.getServerName()).append(strings[57]).append(
							Table.getTableTypeAsString(table.getTableType())).append(strings[58]).append(Table.getTableTypeAsString(tableDef.tableType)).append(
							strings[64]).toString(), 2);

					// A null isMetaData leaves the table's current marking unchanged.
					if (tableDef.isMetaData != null)
					{
						table.setMarkedAsMetaData(tableDef.isMetaData);
					}

					// Filled in the first pass for columns whose existing settings are kept; the
					// second pass reads them to leave those settings alone.
					Set<ColumnInfoDef> skipSequence = new HashSet<ColumnInfoDef>();
					Set<ColumnInfoDef> skipAutoEnter = new HashSet<ColumnInfoDef>();

					Iterator<ColumnInfoDef> it2 = tableDef.columnInfoDefSet.iterator();
					while (it2.hasNext())
					{
						ColumnInfoDef columnDef = it2.next();
						Column column = table.getColumn(columnDef.name);
						if (column == null && Ident.checkIfKeyword(columnDef.name)) column = table.getColumn("" + columnDef.name);

						boolean newColumn = column == null;
						// A new column takes its SQL type, length and scale from the export, its
						// primary key from flag bit 1 and its nullability from allowNull, after
						// the same permission check as for a new table.
						if (newColumn)
						{
							checkDataModelChangeAllowed(ss.getName(), table.getName(), columnDef.name, null);
							column = table.createNewColumn(validator, columnDef.name, columnDef.columnType.getSqlType(), columnDef.columnType.getLength(),
								columnDef.columnType.getScale());
							column.setDatabasePK((columnDef.flags & 1) != 0);
							column.setAllowNull(columnDef.allowNull);
							channel.info(new StringBuilder(strings[66]).append(columnDef.name).append(strings[91]).append(tableDef.name).append(strings[5]).append(
								ss.getName()).append(strings[14]).toString(), 1);
						}
						else
						{
							// An existing column is never altered here, only reported. The
							// messages appear only when the configured type is incompatible and
							// the column's type is not in the definition's compatible list.
							// Example: existing length 50 and imported length 100 warns, while an
							// imported length of 0 never does.
							if (!Column.isColumnInfoCompatible(column.getConfiguredColumnType(), columnDef.columnType, true) &&
								(columnDef.compatibleColumnTypes == null || !columnDef.compatibleColumnTypes.contains(column.getColumnType())))
							{
								int type = column.getDataProviderType();
								int importedType = Column.mapToDefaultType(columnDef.columnType.getSqlType());
								if (type != importedType)
								{
									channel.info(
										new StringBuilder(strings[78]).append(columnDef.name).append(strings[88]).append(tableDef.name).append(strings[5]).append(
											ss.getName()).append(strings[53]).append(Column.getDisplayTypeString(type)).append(strings[52]).append(
											Column.getDisplayTypeString(importedType)).append("").toString(), //$NON-NLS-1$
										2);
								}
								int length = column.getLength();
								int importedLength = columnDef.columnType.getLength();
								if (length < importedLength && importedLength != 0)
								{
									channel.info(new StringBuilder(strings[78]).append(columnDef.name).append(strings[88]).append(tableDef.name).append(
										strings[5]).append(ss.getName()).append(strings[93]).append(length).append(strings[65]).append(importedLength).append("").toString(), //$NON-NLS-1$
										2);
								}
							}

							// Row-identifier type is the low two bits of the flags. For table type
							// 1 an existing 0 becomes 2 and an imported 0 clears it. For other
							// tables an existing 0 becomes 2 when the table exists in the database
							// and takes the imported value otherwise.
							int rowIdent = (columnDef.flags & 3);
							if (column.getRowIdentType() != rowIdent)
							{
								if (table.getTableType() == 1)
								{
									if (column.getRowIdentType() == 0)
									{
										column.setRowIdentType(2);
									}
									else if (rowIdent == 0)
									{
										column.setRowIdentType(0);
										channel.info(
											new StringBuilder(strings[63]).append(columnDef.name).append(strings[88]).append(tableDef.name).append(strings[5]).append(
												ss.getName()).append("").toString(), //$NON-NLS-1$
											1);
									}
								}
								else if (column.getRowIdentType() == 0)
								{
									if (table.getExistInDB()) column.setRowIdentType(2);
									else column.setRowIdentType(rowIdent);
								}
								else
								{
									// Bit 2 is toggled when it differs, unless the column is 2 and
									// the import is 1. Example: existing 1, imported 3 becomes 1^2
									// = 3 with no warning; existing 3, imported 1 becomes 1;
									// existing 2, imported 1 is kept and then reported by the
									// check that follows.
									if ((column.getRowIdentType() != 2 || rowIdent != 1) && (rowIdent & 2) != (column.getRowIdentType() & 2))
									{
										column.setRowIdentType(column.getRowIdentType() ^ 2);
										channel.info(
											new StringBuilder(strings[60]).append(columnDef.name).append(strings[88]).append(tableDef.name).append(strings[5]).append(
												ss.getName()).append("").toString(), //$NON-NLS-1$
											1);
									}

									if (column.getRowIdentType() != rowIdent) channel.info(
										new StringBuilder(strings[78]).append(columnDef.name).append(strings[88]).append(tableDef.name).append(strings[5]).append(
											ss.getName()).append(strings[76]).append(Column.getFlagsString(column.getRowIdentType())).append(strings[62]).append(
											Column.getFlagsString(rowIdent)).append(strings[56]).toString(), 2);
								}
							}
							// Flag bits above the low two come from the import, while the column
							// keeps its own row-identifier bits. Example: column 9, imported 4
							// gives 4 & ~3 = 4, which differs from 9 & ~3 = 8, so the flags become
							// 4 | (9 & 3) = 5.
							int flags = (columnDef.flags & ~3);
							if ((column.getFlags() & ~3) != flags)
								column.setFlags(flags | (column.getFlags() & 3));
							// Nullability is never changed on an existing column, only reported at
							// level 2.
							if (column.getAllowNull() != columnDef.allowNull) channel.info(
								new StringBuilder(strings[78]).append(columnDef.name).append(strings[88]).append(tableDef.name).append(strings[5]).append(
									ss.getName()).append(strings[81]).append(
									(column.getAllowNull() ? strings[50] : strings[46])).append(strings[74]).append(
									(columnDef.allowNull ? strings[75] : strings[69])).append("").toString(), //$NON-NLS-1$
								2);
						}


						ColumnInfo columnInfo = column.getColumnInfo();
						if (newColumn || columnInfo == null) alltablecolumnDefs.add(columnDef);
						// The settings need work when the column is new, has no ColumnInfo, or has
						// a different auto-enter type, subtype or sequence name.
						boolean columnInfoChanged = (newColumn || columnInfo == null || !columnInfo.hasSameAutoEnterType(columnDef.autoEnterType,
							columnDef.autoEnterSubType, columnDef.databaseSequenceName));

						if (columnInfoChanged)
						{
							// Only existing columns of existing tables that already have info lead
							// to a question: auto-enter type 2 asks about overriding sequences,
							// and any other non-empty auto-enter setting asks about overriding
							// defaults.
							if (!newTable && !newColumn && columnInfo != null)
							{
								if (columnInfo.getAutoEnterType() == 2)
								{
									if (useSequenceForAll == null) useSequenceForAll = (channel.askOverrideSequenceTypes(ss.getName()) == 2);
								}
								else if (!columnInfo.hasSameAutoEnterType(0, 0, null))
								{
									if (useDefaultForAll == null) useDefaultForAll = (channel.askOverrideDefaultValues(ss.getName()) == 2);
								}
							}

							// Without a TRUE answer, an existing type-2 setting is kept. The
							// column goes into skipSequence and continue skips setSequenceType for
							// it.
							if (!newTable && !newColumn && columnInfo != null &&
								columnInfo.getAutoEnterType() == 2 && !Boolean.TRUE.equals(useSequenceForAll))
							{
								channel.info(new StringBuilder(strings[82]).append(columnDef.name).append(strings[88]).append(tableDef.name).append(
									strings[5]).append(ss.getName()).append(strings[14]).toString(), 2);
								skipSequence.add(columnDef);
								continue;
							}

							// Without a TRUE answer, any existing auto-enter setting other than 0
							// and 2 is kept. skipAutoEnter also stops the second pass from
							// overwriting the default and lookup values.
							if (!newTable && !newColumn && columnInfo != null && columnInfo.getAutoEnterType() != 2 &&
								columnInfo.getAutoEnterType() != 0 && !Boolean.TRUE.equals(useDefaultForAll))
							{
								channel.info(new StringBuilder(strings[83]).append(columnDef.name).append(strings[88]).append(tableDef.name).append(
									strings[5]).append(ss.getName()).append(strings[14]).toString(), 2);
								skipAutoEnter.add(columnDef);
								continue;
							}

							// For an imported type 2 the subtype becomes the sequence type. A type
							// the server does not support falls back to 0 and is marked skipped.
							// Type 2 on a table already in the database is kept only for a new
							// table or a TRUE override answer, and otherwise also falls back to 0
							// and is skipped.
							if (columnDef.autoEnterType == 2)
							{
								int sequenceType = columnDef.autoEnterSubType;
								if (!ss.supportsSequenceType(sequenceType, null))
								{
									channel.info(new StringBuilder(strings[85]).append(columnDef.name).append(strings[88]).append(tableDef.name).append(
										strings[5]).append(ss.getName()).append(strings[87]).append(
										ColumnInfo.getSeqDisplayTypeString(sequenceType)).append(strings[48]).append(
										ColumnInfo.getSeqDisplayTypeString(0)).append(strings[45]).toString(), 2);
									sequenceType = 0;
									skipSequence.add(columnDef);
								}
								else if (sequenceType == 2 && table.getExistInDB())
								{
									if (newTable || Boolean.TRUE.equals(useSequenceForAll))
									{
										channel.info(new StringBuilder(strings[73]).append(ColumnInfo.getSeqDisplayTypeString(2)).append(strings[72]).append(
											columnDef.name).append(strings[88]).append(tableDef.name).append(strings[5]).append(ss.getName()).append(strings[47]).toString(),
											2);
									}
									else
									{
										channel.info(new StringBuilder(strings[85]).append(columnDef.name).append(strings[88]).append(tableDef.name).append(
											strings[5]).append(ss.getName()).append(strings[87]).append(
											ColumnInfo.getSeqDisplayTypeString(sequenceType)).append(strings[89]).append(
											ColumnInfo.getSeqDisplayTypeString(0)).append(strings[45]).toString(), 2);
										sequenceType = 0;
										skipSequence.add(columnDef);
									}
								}

								column.setSequenceType(sequenceType);
							}
						}
					}

					// The sync's change descriptions go into pendingChanges. On failure, columns
					// of an existing table that are not in the database are removed from the table
					// object, or a new table not in the database is removed with its changes
					// recorded. Errors during this cleanup are only logged, and the original
					// exception is always rethrown.
					try
					{
						addPendingChanges(ss, table, ss.syncTableObjWithDB(table, false, false, null));
					}
					catch (Exception ex)
					{
						try
						{
							if (!newTable)
							{
								it2 = tableDef.columnInfoDefSet.iterator();
								while (it2.hasNext())
								{
									ColumnInfoDef def = (ColumnInfoDef)it2.next();
									Column c = table.getColumn(def.name);
									if (c != null && !c.getExistInDB()) table.removeColumn(c);
								}
							}
							else if (!table.getExistInDB())
							{//clear changes
								addPendingChanges(ss, table, ss.removeTable(table));
							}
						}
						catch (Exception e1)
						{
							log.error("", e1); //$NON-NLS-1$
						}
						throw ex;
					}

					// Check all
					it2 = tableDef.columnInfoDefSet.iterator();
					while (it2.hasNext())
					{
						ColumnInfoDef columnDef = it2.next();
						Column column = table.getColumn(columnDef.name);
						if (column == null && Ident.checkIfKeyword(columnDef.name)) column = table.getColumn("" + columnDef.name);
						if (column == null)
						{
							throw new RepositoryException(new StringBuilder(strings[67]).append(columnDef.name).append(strings[70]).append(tableDef.name).append(
								strings[92]).append(serverName).append(strings[79]).toString());
						}
						ColumnInfo columnInfo = column.getColumnInfo();
						if (columnInfo != null)
						{
							boolean columnInfoChanged = false;
							// skipAutoEnter protects auto-enter type, subtype, default value and
							// lookup value; skipSequence protects only type and subtype.
							if (!skipAutoEnter.contains(columnDef))
							{
								if (!skipSequence.contains(columnDef))
								{
									if (columnInfo.getAutoEnterType() != columnDef.autoEnterType)
									{
										columnInfo.setAutoEnterType(columnDef.autoEnterType);
										columnInfoChanged = true;
									}
									if (columnInfo.getAutoEnterSubType() != columnDef.autoEnterSubType)
									{
										columnInfo.setAutoEnterSubType(columnDef.autoEnterSubType);
										columnInfoChanged = true;
									}
								}

								if (valuesDiffer(columnInfo.getDefaultValue(), columnDef.defaultValue))
								{
									columnInfo.setDefaultValue(columnDef.defaultValue);
									columnInfoChanged = true;
								}
								if (valuesDiffer(columnInfo.getLookupValue(), columnDef.lookupValue))
								{
									columnInfo.setLookupValue(columnDef.lookupValue);
									columnInfoChanged = true;
								}
							}

							if (valuesDiffer(columnInfo.getTitleText(), columnDef.titleText))
							{
								columnInfo.setTitleText(columnDef.titleText);
								columnInfoChanged = true;
							}
							if (valuesDiffer(columnInfo.getDescription(), columnDef.description))
							{
								columnInfo.setDescription(columnDef.description);
								columnInfoChanged = true;
							}
							if (valuesDiffer(columnInfo.getConverterProperties(), columnDef.converterProperties))
							{
								columnInfo.setConverterProperties(columnDef.converterProperties);
								columnInfoChanged = true;
							}
							if (valuesDiffer(columnInfo.getConverterName(), columnDef.converterName))
							{
								columnInfo.setConverterName(columnDef.converterName);
								columnInfoChanged = true;
							}
							if (valuesDiffer(columnInfo.getForeignType(), columnDef.foreignType))
							{
								columnInfo.setForeignType(columnDef.foreignType);
								columnInfoChanged = true;
							}
							if (valuesDiffer(columnInfo.getValidatorProperties(), columnDef.validatorProperties))
							{
								columnInfo.setValidatorProperties(columnDef.validatorProperties);
								columnInfoChanged = true;
							}
							if (valuesDiffer(columnInfo.getValidatorName(), columnDef.validatorName))
							{
								columnInfo.setValidatorName(columnDef.validatorName);
								columnInfoChanged = true;
							}
							if (valuesDiffer(columnInfo.getDefaultFormat(), columnDef.defaultFormat))
							{
								columnInfo.setDefaultFormat(columnDef.defaultFormat);
								columnInfoChanged = true;
							}
							if (valuesDiffer(columnInfo.getDataProviderID(), columnDef.dataProviderID))
							{
								columnInfo.setDataProviderID(columnDef.dataProviderID);
								columnInfoChanged = true;
							}
							// The dataProviderID message is sent whenever the export has one,
							// whether or not it changed.
							if (columnDef.dataProviderID != null)
							{
								channel.info(new StringBuilder(strings[49]).append(column.getName()).append(strings[80]).append(table.getDataSource()).append(
									strings[90]).append(columnDef.dataProviderID).toString(), 0);
							}
							if (valuesDiffer(columnInfo.getContainsMetaData(), columnDef.containsMetaData))
							{
								columnInfo.setContainsMetaData(columnDef.containsMetaData);
								columnInfoChanged = true;
							}
							if (valuesDiffer(columnInfo.getConfiguredColumnType(), columnDef.columnType))
							{
								columnInfo.setConfiguredColumnType(columnDef.columnType);
								columnInfoChanged = true;
							}
							if (valuesDiffer(columnInfo.getElementTemplateProperties(), columnDef.elementTemplateProperties))
							{
								columnInfo.setElementTemplateProperties(columnDef.elementTemplateProperties);
								columnInfoChanged = true;
							}
							// When the column's own type is not the imported one, that type is
							// added to the compatible list; the info counts as changed only when
							// the list did not contain it yet.
							if (column.getColumnType() != columnDef.columnType)
							{
								List<?> prevList = columnInfo.getCompatibleColumnTypes();
								if (prevList == null || prevList != null && !prevList.contains(column.getColumnType()))
								{
									columnInfoChanged = true;
								}
								columnInfo.addCompatibleColumnType(column.getColumnType());
							}

							// Columns that were new or lacked info always count as changed.
							// Example: column flags 1, imported 6 gives (6 & ~1) | (1 & 1) = 7.
							if (alltablecolumnDefs.contains(columnDef))
							{
								columnInfoChanged = true;
								// keep the column's own PK flag, take the other flags from the import
								column.setFlags((columnDef.flags & ~1) | (column.getFlags() & 1));
							}
							// Sequence details are copied only for auto-enter type 2 that was not
							// skipped. The sequence name applies only to subtype 1, and all three
							// details are forced for columns that were new or had no info.
							if (columnInfo.getAutoEnterType() == 2 && !skipSequence.contains(columnDef))
							{
								boolean sequenceNameChanged = (columnDef.autoEnterSubType == 1) &&
									(alltablecolumnDefs.contains(columnDef) || !Utils.stringSafeEquals(columnInfo.getDatabaseSequenceName(),
										columnDef.databaseSequenceName));
								boolean sequenceCharsChanged = alltablecolumnDefs.contains(columnDef) ||
									!Utils.stringSafeEquals(columnInfo.getPreSequenceChars(), columnDef.preSequenceChars) ||
									!Utils.stringSafeEquals(columnInfo.getPostSequenceChars(), columnDef.postSequenceChars);
								boolean sequenceStepSizeChanged = alltablecolumnDefs.contains(columnDef) ||
									columnInfo.getSequenceStepSize() != columnDef.sequenceStepSize;

								if (sequenceNameChanged)
								{
									columnInfoChanged = true;
									columnInfo.setDatabaseSequenceName(columnDef.databaseSequenceName);
								}
								if (sequenceCharsChanged)
								{
									columnInfoChanged = true;
									columnInfo.setPreSequenceChars(columnDef.preSequenceChars);
									columnInfo.setPostSequenceChars(columnDef.postSequenceChars);
								}
								if (sequenceStepSizeChanged)
								{
									columnInfoChanged = true;
									columnInfo.setSequenceStepSize(columnDef.sequenceStepSize);
								}
							}
							// flagChanged is called at most once per column, and only when some
							// value actually changed.
							if (columnInfoChanged) columnInfo.flagChanged();
						}
					}

					// The metadata hook runs before updateAllColumnInfo, so a subclass can adjust
					// the table before its column info is written.
					handleTableMetaData(importInfo, table, tableDef.isMetaData);
					ss.updateAllColumnInfo(table);

					// Sequences still missing after the info update are created under the same
					// permission check as tables and columns, and their changes join
					// pendingChanges.
					String[] sequenceNames = ss.getMissingDBSequences(table);
					if (sequenceNames != null && sequenceNames.length > 0)
					{
						checkDataModelChangeAllowed(ss.getName(), table.getName(), null, sequenceNames);
						addPendingChanges(ss, table, ss.createMissingDBSequences(table));
						channel.info(new StringBuilder(strings[86]).append(joinQuoted(sequenceNames)).append(strings[77]).append(table.getName()).append(
							strings[59]).append(ss.getName()).append(strings[14]).toString(), 1);
					}
				}
			}
		}
	}

	/**
	 * Null-safe inequality: two nulls are equal, one null differs, and anything else goes by
	 * equals. Example: ("a", null) gives true, (null, null) gives false.
	 */
	private boolean valuesDiffer(Object v1, Object v2)
	{
		if (v1 == null && v2 == null) return false;
		if (v1 == null || v2 == null) return true;

		return !v1.equals(v2);
	}

	@Override
	public void importRevisionInfo(ImportInfo importInfo) throws RepositoryException
	{
	}

	/**
	 * True only when both dataServer and clientId are set; otherwise it sends a level-2 message
	 * and returns false.
	 */
	@Override
	public boolean checkI18NStorage()
	{
		if (dataServer != null && clientId != null)
		{
			return true;
		}
		else
		{
			channel.info(strings[17], 2);
		}
		return false;
	}

	/**
	 * Writes i18n messages into a server table, creating that table when it is missing. An unknown
	 * server produces a level-3 message and a return, not an exception, so the rest of the import
	 * goes on.
	 */
	@Override
	public void handleI18NImport(ImportInfo importInfo, String serverName, String tableName, TreeMap<String, MessageEntry> entries) throws Exception
	{
		IValidateName nameValidator = DummyValidator.INSTANCE;

		Map<String, String> typeSubstitutionMap = importInfo.substitutionMap.get(8);
		if (typeSubstitutionMap != null && typeSubstitutionMap.containsKey(serverName))
		{
			serverName = typeSubstitutionMap.get(serverName);
		}

		DatabaseServer databaseServer = (DatabaseServer)repository.getServer(serverName);
		if (databaseServer == null)
		{
			channel.info(new StringBuilder(strings[9]).append(tableName).append(strings[5]).append(serverName).append(strings[3]).toString(), 3);
			return;
		}

		// A missing table is created with four columns: an INTEGER column named tableName +
		// strings[8] and three VARCHAR columns of length 150, 5 and 2000. It is synced with the
		// database before any message is written.
		Table table = (Table)databaseServer.getTable(tableName);
		if (table == null)
		{
			table = databaseServer.createNewTable(nameValidator, tableName, false);
			table.createNewColumn(nameValidator, new StringBuilder(String.valueOf(tableName)).append(strings[8]).toString(), java.sql.Types.INTEGER, 0,
				false, true);
			table.createNewColumn(nameValidator, strings[7], java.sql.Types.VARCHAR, 150, false);
			table.createNewColumn(nameValidator, strings[4], java.sql.Types.VARCHAR, 5, true);
			table.createNewColumn(nameValidator, strings[6], java.sql.Types.VARCHAR, 2000, true);
			databaseServer.syncTableObjWithDB(table, false, false, null);
		}

		// The channel decides whether only keys not yet present are inserted.
		I18NUtil.writeMessagesToRepository(serverName, tableName, repository, dataServer, clientId, entries,
			channel.getInsertNewI18NKeysOnly(), true, null, null, null);

		// Column sequences are synced after the write, so they account for the rows just added.
		databaseServer.syncColumnSequencesWithDB(table);
	}

	/**
	 * Creates the root object from the name, id and UUID set earlier in rootObjectImportInfo, so
	 * getRootObjectIdForImport and the name assignment must run first. The new object is stored
	 * back on rootObjectImportInfo and also returned.
	 */
	@Override
	public IRootObject importRootObject(RootObjectImportInfo rootObjectImportInfo) throws IllegalAccessException, IntrospectionException,
		InvocationTargetException, RepositoryException
	{
		int typeId = rootObjectImportInfo.info.elementInfo.typeId;
		String type = RepositoryHelper.getObjectTypeName(typeId);

		channel.info(new StringBuilder(strings[26]).append(type).append('.').toString(), 0);

		rootObjectImportInfo.rootObject = repository.createNewRootObject(rootObjectImportInfo.name, typeId, rootObjectImportInfo.id, rootObjectImportInfo.uuid);

		log.trace(new StringBuilder(strings[27]).append(type).append(strings[25]).toString());

		return rootObjectImportInfo.rootObject;
	}

	/**
	 * Does nothing in this handler.
	 */
	@Override
	public void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws PritaliaException
	{
	}

	/**
	 * Does nothing in this handler.
	 */
	@Override
	public void importUserInfo(Set<UserInfo> pushUserInfo)
	{
	}

	/**
	 * Upserts metadata rows into each target table. It stops early, with a message, when there is
	 * no data server or client id, no metadataMap, or the user answers anything other than 2. Each
	 * (definition, server) pair runs in its own transaction, and a failure there is only reported
	 * before the next pair starts. Rows are matched on the table's row-identifier columns: matches
	 * are updated, others inserted, and rows that match the strings[130] condition are then
	 * deleted.
	 */
	@Override
	@SuppressWarnings("nls")
	public void importMetaData(ImportInfo importInfo)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				channel.info(strings[124], 2);
				return;
			}

			channel.info(strings[112], 0);

			if (importInfo.metadataMap == null)
			{
				channel.info(strings[126], 0);
				return;
			}

			if (channel.askImportMetaData() != 2)
			{
				channel.info(strings[123], 1);
				return;
			}

			for (Entry<String, Set<MetadataDef>> entry : importInfo.metadataMap.entrySet())
			{
				String serverName = entry.getKey();
				// Uses the key 8 substitution again, and servers that are still unknown are
				// silently skipped.
				Map<String, String> typeSubstitutionMap = importInfo.substitutionMap.get(8);
				if (typeSubstitutionMap != null && typeSubstitutionMap.containsKey(serverName))
				{
					serverName = typeSubstitutionMap.get(serverName);
				}

				IServerInternal server = null;
				server = (IServerInternal)repository.getServer(serverName);

				if (server == null) continue;

				List<IServerInternal> importServers = new ArrayList<IServerInternal>();
				importServers.add(server);
				IServer[] cloneServers = repository.getValidDataModelCloneServers(server.getName());
				if (cloneServers != null)
				{
					for (IServer s : cloneServers)
					{
						importServers.add((IServerInternal)s);
					}
				}

				for (MetadataDef metaDataDef : entry.getValue())
				{
					String datasource = metaDataDef.dataSource;
					// A data source that cannot be split into server and table is reported and
					// skipped. Only the table name is kept, and the data source is rebuilt on the
					// substituted server so messages name the real target.
					String[] dataSourceParts = DataSourceUtils.getDBServernameTablename(datasource);
					if (dataSourceParts == null)
					{
						channel.info(new StringBuilder(strings[127]).append(datasource).append(strings[125]).toString(), 2);
						continue;
					}
					String tableName = dataSourceParts[1];
					datasource = DataSourceUtils.createDBTableDataSource(serverName, tableName);

					BufferedDataSet tableMetaData = null;
					try
					{
						// A JSON error skips only this definition; tableMetaData is never null
						// past this block.
						tableMetaData = MetaDataUtils.deserializeTableMetaDataContents(metaDataDef.tableMetaData);
					}
					catch (JSONException e)
					{
						Debug.error(e);
						channel.info(new StringBuilder(strings[114]).append(datasource).append(strings[100]).append(e.getMessage()).toString(), 3);
						continue;
					}
					String[] columns = tableMetaData.getColumnNames();
					serverLoop : for (IServerInternal s : importServers)
					{
						String transactionId = null;
						try
						{
							Table table = (Table)s.getTable(tableName);
							if (table == null)
							{
								channel.info(new StringBuilder(strings[127]).append(datasource).append(strings[5]).append(s.getName()).append(strings[113]).toString(),
									2);
								continue;
							}

							// Row-identifier column names come from the target table, not from the
							// exported data.
							List<String> identColumns = Utils.asList(table.getRowIdentColumnNames());
							QueryTable queryTable = new QueryTable(table.getSQLName(), table.getDataSource(), table.getCatalog(), table.getSchema());
							Map<String, QueryColumn> allColumns = new LinkedHashMap<String, QueryColumn>();
							// Maps each identifier QueryColumn to its index in the exported
							// columns. Insertion order is kept, and the matching below relies on
							// it being the same order as the select columns.
							Map<QueryColumn, Integer> pkColumns = new LinkedHashMap<QueryColumn, Integer>();
							for (int i = 0; i < columns.length; i++)
							{
								Column col = table.getColumn(columns[i]);
								if (col == null)
								{
									// a missing column skips this server
									channel.info(new StringBuilder(strings[127]).append(datasource).append(strings[5]).append(s.getName()).append(strings[128]).append(
										columns[i]).append(strings[115]).toString(), 2);
									continue serverLoop;
								}
								QueryColumn qColumn = new QueryColumn(queryTable, col.getID(), col.getSQLName(), col.getType(), col.getLength());
								allColumns.put(columns[i], qColumn);
								if (identColumns.indexOf(columns[i]) >= 0) pkColumns.put(qColumn, Integer.valueOf(i));
							}

							// update or insert all rows in tableMetaData
							transactionId = dataServer.startTransaction(clientId, s.getName());

							// first find the existing rows
							QuerySelect qs = new QuerySelect(queryTable);
							// One value array per identifier column found in the export, each with
							// one entry per exported row, so a single select covers the identifier
							// values of all imported rows.
							Object[][] columnData = new Object[identColumns.size()][];
							int index = 0;
							for (Entry<QueryColumn, Integer> entry2 : pkColumns.entrySet())
							{
								qs.addColumn(entry2.getKey());
								Object[] dataColumn = new Object[tableMetaData.getRowCount()];
								columnData[index] = dataColumn;
								for (int rowNr = 0; rowNr < tableMetaData.getRowCount(); rowNr++)
								{
									Object value = tableMetaData.getRows().get(rowNr)[entry2.getValue().intValue()];
									dataColumn[rowNr] = value;
								}
								index++;
							}

							SetCondition setCondition = new SetCondition(0, pkColumns.keySet().toArray(new QueryColumn[pkColumns.size()]), columnData, true);
							qs.addCondition(strings[121], setCondition);
							// The select returns only the identifier columns, in pkColumns order,
							// so ds row cells line up with pkColumns.values().
							IDataSet ds = dataServer.performQuery(clientId, s.getName(), transactionId, qs, null, false, 0, -1, 17, null);
							// rows that have to be inserted
							List<Object[]> newRows = new ArrayList<Object[]>();
							if (ds.getRowCount() == 0)
							{
								// no rows found, insert all.
								Iterator<Object[]> rowIt = tableMetaData.getRows().iterator();
								while (rowIt.hasNext())
								{
									Object[] row = rowIt.next();
									newRows.add(row);
								}
							}
							else
							{
								// One update statement serves every matched row: identifier
								// columns become Placeholder conditions, the other columns become
								// Placeholder values, and the placeholders are refilled before
								// each execution. Column strings[122] also gets an OR condition
								// with operators 4 and 12 on its own placeholder.
								QueryUpdate qu = new QueryUpdate(queryTable);
								Placeholder[] placeholders = new Placeholder[columns.length];
								for (int i = 0; i < columns.length; i++)
								{
									QueryColumn qColumn = allColumns.get(columns[i]);
									Placeholder p = new Placeholder(null);
									placeholders[i] = p;
									if (identColumns.contains(columns[i]))
									{
										// pk column, add to condition
										qu.addCondition(new CompareCondition(0, qColumn, p));
									}
									else
									{
										// no pk, add as value
										qu.addValue(qColumn, p);
										if (columns[i].equals(strings[122]))
										{
											qu.addCondition(OrCondition.or(new CompareCondition(4, qColumn, p), new CompareCondition(12, qColumn, null)));
										}
									}
								}
								Iterator<Object[]> rowIt = tableMetaData.getRows().iterator();
								while (rowIt.hasNext())
								{
									Object[] cells = rowIt.next();
									boolean foundRow = false;
									// Linear scan: each imported row is compared with every
									// fetched row until all identifier values are equal under
									// Utils.equalObjects. Example: identifier index 0, cells[0] =
									// 5 and ds row [5] give a match.
									for (int i = 0; !foundRow && i < ds.getRowCount(); i++)
									{
										// compare the row identifier columns
										foundRow = true;
										int j = 0;
										Iterator<Integer> identIt = pkColumns.values().iterator();
										while (identIt.hasNext())
										{
											if (!Utils.equalObjects(cells[identIt.next().intValue()], ds.getRow(i)[j++]))
											{
												foundRow = false;
											}
										}
									}
									if (!foundRow)
									{
										newRows.add(cells);
									}
									else
									{
										// update row
										for (int i = 0; i < columns.length; i++)
										{
											placeholders[i].setValue(cells[i]);
										}
										ISQLStatement[] prepareEntries = new ISQLStatement[] { new SQLStatement(17, s.getName(), tableName, null, transactionId, qu,
											null) };

										// Failure means a null result, a result count other than
										// one, or an exception as the result. continue serverLoop
										// still runs the finally block, which rolls the open
										// transaction back.
										Object[] r = dataServer.performUpdates(clientId, prepareEntries);
										if (r == null || r.length != 1 || (r[0] instanceof Exception))
										{
											Exception ex = null;
											if (r != null && r.length == 1)
											{
												ex = (Exception)r[0];
												Debug.error(ex);
											}
											channel.info(new StringBuilder(strings[131]).append(datasource).append(strings[5]).append(s.getName()).append(strings[100]).append(
												ex == null ? "" : ex.getMessage()).toString(), 3); //$NON-NLS-1$
											continue serverLoop;
										}
									}

								}
							}

							// new rows
							if (newRows.size() > 0)
							{
								// All unmatched rows go into one insert with column-major value
								// arrays. A null cell is replaced by a typed null value for the
								// column's SQL type.
								QueryInsert qi = new QueryInsert(queryTable);
								QueryColumn[] columnNames = new QueryColumn[columns.length];
								Object[][] columnDataInsert = new Object[columns.length][];
								for (int i = 0; i < columns.length; i++)
								{
									columnNames[i] = allColumns.get(columns[i]);
									Object[] dataColumnInsert = new Object[newRows.size()];
									columnDataInsert[i] = dataColumnInsert;
									for (int rowNr = 0; rowNr < newRows.size(); rowNr++)
									{
										Object value = (newRows.get(rowNr))[i];
										if (value == null)
										{
											columnDataInsert[i][rowNr] = ValueFactory.createNullValue(columnNames[i].getColumnType().getSqlType());
										}
										else
										{
											columnDataInsert[i][rowNr] = (newRows.get(rowNr))[i];
										}
									}
								}
								qi.setColumnValues(columnNames, columnDataInsert);

								ISQLStatement[] prepareEntries = new ISQLStatement[] { new SQLStatement(17, s.getName(), tableName, null, transactionId, qi,
									null) };


								Object[] r = dataServer.performUpdates(clientId, prepareEntries);
								if (r == null || r.length != 1 || (r[0] instanceof Exception))
								{
									Exception ex = null;
									if (r != null && r.length == 1)
									{
										ex = (Exception)r[0];
										Debug.error(ex);
									}
									channel.info(new StringBuilder(strings[131]).append(datasource).append(strings[5]).append(s.getName()).append(strings[100]).append(
										ex == null ? "" : ex.getMessage()).toString(), 3); //$NON-NLS-1$
									// This continue moves to the next server; the finally block
									// rolls back the transaction, including any updates already
									// made.
									continue;
								}
							}

							// The delete runs only when the export has the strings[130] column;
							// its condition uses operator 13 on that column with no value.
							int index2 = Arrays.asList(columns).indexOf(strings[130]);
							if (index2 >= 0)
							{
								QueryDelete qd = new QueryDelete(queryTable);
								qd.addCondition(new CompareCondition(13, allColumns.get(columns[index2]), null));
								Object[] r = dataServer.performUpdates(clientId, new ISQLStatement[] { new SQLStatement(17, s.getName(), tableName, null,
									transactionId, qd, null) });
								if (r == null || r.length != 1 || (r[0] instanceof Exception))
								{
									Exception ex = null;
									if (r != null && r.length == 1)
									{
										ex = (Exception)r[0];
										Debug.error(ex);
									}
									channel.info(new StringBuilder(strings[131]).append(datasource).append(strings[5]).append(s.getName()).append(strings[100]).append(
										ex == null ? "" : ex.getMessage()).toString(), 3); //$NON-NLS-1$
									continue;
								}
							}

							// transactionId is cleared only when the commit reports success;
							// otherwise the finally block rolls back.
							if (dataServer.endTransactions(clientId, new String[] { transactionId }, true))
							{
								transactionId = null;
							}
							channel.info(new StringBuilder(strings[116]).append(table.getName()).append(strings[37]).append(s.getName()).toString(), 1);

						}
						catch (Exception e)
						{
							// Errors are reported per server and not rethrown, so the remaining
							// servers and definitions are still processed.
							Debug.error(new StringBuilder(strings[117]).append(s.getName()).append("").toString(), e); //$NON-NLS-1$

							channel.info(new StringBuilder(strings[119]).append(datasource).append(strings[5]).append(s.getName()).append(strings[118]).append(
								e.getMessage()).toString(), 3);
						}
						finally
						{
							if (transactionId != null)
							{
								try
								{
									dataServer.endTransactions(clientId, new String[] { transactionId }, false);
								}
								catch (Exception e)
								{
									Debug.error(new StringBuilder(strings[117]).append(s.getName()).append("").toString(), e); //$NON-NLS-1$
									channel.info(new StringBuilder(strings[119]).append(datasource).append(strings[5]).append(s.getName()).append(strings[129]).toString(),
										2);
								}
							}
						}
					}
				}
			}
			channel.info(strings[120], 0);
		}
		catch (Throwable t)
		{
			// passes on the checked repository exceptions without declaring them
			throw sneakyThrow(t);
		}
	}

	/**
	 * Loads exported rows into empty tables. Entries under prefix strings[34] hold "server.table"
	 * and entries under strings[35] hold "server/table", each optionally ending in strings[36].
	 * The user is asked once for all entries. A table is filled only when it exists on the primary
	 * server or a clone and its row count is zero. Any Throwable ends the whole step with a
	 * level-3 message and is not rethrown.
	 */
	@Override
	public void importSampleData(JarFile jarFile, ImportInfo importInfo)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				channel.info(strings[40], 2);
				return;
			}
			channel.info(strings[33], 0);

			List<JarEntry> sampleDataEntries = new ArrayList<JarEntry>();

			Enumeration<JarEntry> entryEnum = jarFile.entries();
			while (entryEnum.hasMoreElements())
			{
				JarEntry entry = entryEnum.nextElement();
				if ((entry.getName().startsWith(strings[35]) || entry.getName().startsWith(strings[34])) && !entry.isDirectory())
				{
					sampleDataEntries.add(entry);
				}
			}
			if (sampleDataEntries.size() > 0)
			{
				if (channel.askImportSampleData() == 2)
				{
					for (JarEntry entry : sampleDataEntries)
					{
						String name = entry.getName();
						if (name.startsWith(strings[34]))
						{
							name = name.substring(strings[34].length());
						}
						else if (name.startsWith(strings[35]))
						{
							// the entry path holds server and table name separated by a slash
							name = name.substring(strings[35].length());
							// The first '/' splits server from table. Example: "crm/orders" plus
							// suffix becomes "crm.orders" plus suffix before the suffix is
							// removed.
							int index = name.indexOf('/');
							String servername = name.substring(0, index);
							String tablename = name.substring(index + 1);
							name = servername + '.' + tablename;
						}
						else continue;
						if (name.endsWith(strings[36]))
						{
							name = name.substring(0, name.length() - strings[36].length());
						}
						// The split is at the first '.', so a server name cannot hold a dot. A
						// name without any '.' makes substring throw, which the outer catch
						// reports, ending the whole step.
						int index = name.indexOf('.');
						String serverName = name.substring(0, index);
						String tableName = name.substring(index + 1);

						Map<String, String> typeSubstitutionMap = importInfo.substitutionMap.get(8);
						if (typeSubstitutionMap != null && typeSubstitutionMap.containsKey(serverName))
						{
							serverName = typeSubstitutionMap.get(serverName);
						}

						IServerInternal db = (IServerInternal)repository.getServer(serverName);
						if (db == null) continue;

						List<IServerInternal> importServers = new ArrayList<IServerInternal>();
						IServer[] cloneServers = repository.getValidDataModelCloneServers(db.getName());
						if (cloneServers != null)
						{
							for (IServer s : cloneServers)
							{
								importServers.add((IServerInternal)s);
							}
						}
						// The primary server is placed first, so it is filled before its clones.
						importServers.add(0, db);

						for (IServerInternal ss : importServers)
						{
							Table t = (Table)ss.getTable(tableName);
							if (t == null) continue;

							//check if the table has any data
							String sampleDataSQL = ss.getSQLQuerySet(SQLGenerator.createAggregateSelect(0, t, ""), null, 0, -1, false).getSelect().getSql();
							IDataSet data = dataServer.performCustomQuery(clientId, t.getServerName(), t.getName(), null,
								new QueryCustomSelect(sampleDataSQL), null, 0, 10000);
							// The first cell of the first row of the aggregate query is read as
							// the row count; any non-zero count leaves the table untouched.
							int rowCount = ((Number)data.getRow(0)[0]).intValue();

							if (rowCount != 0)
							{
								channel.info(new StringBuilder(strings[30]).append(t.getName()).append(strings[37]).append(ss.getName()).append(strings[29]).toString(),
									1);
								continue;
							}

							// The entry is reopened for each server because reading consumes the
							// stream. The filter accepts classes from the java.lang, java.math,
							// java.sql and java.util packages and the project UUID class, and !*
							// rejects everything else.
							InputStream is = jarFile.getInputStream(entry);
							ObjectInputStream ois = new ObjectInputStream(is);
							ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
							try
							{
								// The stream holds an object that is read and dropped, the row
								// count, an int that is dropped, the column name array, and then
								// one Object[] per row.
								ois.readObject();
								int rowCountImport = ois.readInt();
								ois.readInt();
								String[] columnNames = (String[])ois.readObject();
								// The initial capacity is the row count, capped at 51, which
								// matches the largest batch.
								List<Object[]> rows = new ArrayList<Object[]>(rowCountImport > 50 ? 51 : rowCountImport);
								if (rowCountImport > 0)
								{
									String transactionID = null;
									boolean commited = false;
									try
									{
										transactionID = dataServer.startTransaction(clientId, ss.getName());

										for (int i = 0; i < rowCountImport; i++)
										{
											Object[] row = (Object[])ois.readObject();
											rows.add(row);
											// A batch is sent after row i whenever i is a non-zero
											// multiple of 50. Example: the first flush at i = 50
											// sends rows 0 to 50 (51 rows), the next at i = 100
											// sends 50 rows, and the rest go after the loop, even
											// when that list is empty.
											if (i % 50 == 0 && i != 0)
											{
												BufferedDataSet bufDs = new BufferedDataSet(columnNames, rows);
												((IDataServerInternal)dataServer).doInserts(clientId, transactionID, t, bufDs, null);
												rows.clear();

											}
										}
										BufferedDataSet bufDs = new BufferedDataSet(columnNames, rows);
										((IDataServerInternal)dataServer).doInserts(clientId, transactionID, t, bufDs, null);
										// commited becomes true only when the commit reports
										// success; any other outcome, including an insert error
										// caught below, leads to a rollback in finally.
										commited = dataServer.endTransactions(clientId, new String[] { transactionID }, true);
									}
									catch (Exception e)
									{
										log.error("", e); //$NON-NLS-1$
										channel.info(new StringBuilder(strings[43]).append(t.getName()).append(strings[28]).append(ss.getName()).append(strings[41]).append(
											e).toString(), 3);
									}
									finally
									{
										if (!commited)
										{
											dataServer.endTransactions(clientId, new String[] { transactionID }, false);
										}
									}
									// The column sequences are synced even after a failed insert,
									// because that failure is caught above.
									ss.syncColumnSequencesWithDB(t);
									channel.info(new StringBuilder(strings[39]).append(t.getName()).append(strings[37]).append(ss.getName()).toString(), 0);
								}
								else
								{
									channel.info(new StringBuilder(strings[31]).append(t.getName()).append(strings[37]).append(ss.getName()).toString(), 0);
								}
							}
							finally
							{
								ois.close();
							}
						}
					}
				}
				else
				{
					channel.info(strings[42], 1);
					return;
				}
			}
			channel.info(strings[32], 0);
		}
		catch (Throwable t)
		{
			channel.info(strings[38] + t, 3);
			log.error("", t); //$NON-NLS-1$
		}

	}

	/**
	 * Ignores calls with a null argument. The list is created on first use, and each change is
	 * stored as a message prefixed with the server and table names.
	 */
	protected void addPendingChanges(IServerInternal server, Table table, String[] newPendingChanges)
	{
		if (newPendingChanges == null || server == null || table == null) return;
		if (pendingChanges == null)
		{
			pendingChanges = new ArrayList<String>();
		}
		for (String change : newPendingChanges)
		{
			pendingChanges.add(new StringBuilder(strings[1]).append(server.getName()).append(strings[2]).append(table.getName()).append(strings[0]).append(
				change).toString());
		}
	}

	@Override
	public void executePreImport(ImportInfo importInfo, IRootObject[] newRootObjects, ImportTransactable importTransactable) throws RepositoryException
	{
	}

	/**
	 * Pending changes are reported only at this point, after all data model work.
	 */
	@Override
	public void importingDone(ImportInfo importInfo, IRootObject[] newRootObjects, ImportTransactable importTransactable) throws RepositoryException
	{
		notifyPendingChanges();
	}

	/**
	 * The messages are shown only when the channel asks for data model changes to be displayed.
	 * The list is cleared either way, so a later call does not repeat them.
	 */
	protected void notifyPendingChanges()
	{
		if (pendingChanges != null)
		{
			if (channel.getDisplayDataModelChange())
			{
				for (String change : pendingChanges)
				{
					channel.info(change, 1);
				}
			}
			pendingChanges.clear();
		}
	}

	/**
	 * Null until the first addPendingChanges call with non-null arguments; shared by every import
	 * step of this handler.
	 */
	private List<String> pendingChanges;

	@Override
	public void importingFailed(ImportInfo importInfo, ImportTransactable importTransactable, Exception ex)
	{
	}

	@Override
	public void startImport(ImportTransactable importTransactable) throws RepositoryException
	{
	}

	/**
	 * Puts each name in single quotes and joins them with a separator.
	 */
	private String joinQuoted(String[] serverNames)
	{
		StringBuilder sb = new StringBuilder();
		if (serverNames != null && serverNames.length > 0)
		{
			for (int i = 0; i < serverNames.length; i++)
			{
				sb.append('\'').append(serverNames[i]).append('\'');
				if (i < serverNames.length - 1) sb.append(strings[108]);
			}
		}
		return sb.toString();
	}

	/**
	 * Channel setting 1 forbids the change and throws a message built from the non-null server,
	 * table, column and sequence parts. Setting 2 allows it. Any other value is logged and fails
	 * with 310.
	 */
	protected void checkDataModelChangeAllowed(String serverName, String tableName, String columnName, String[] sequenceNames) throws RepositoryException
	{
		int allowDataModelChange = channel.getAllowDataModelChange();
		switch (allowDataModelChange)
		{
			case 1 :
			{
				String message = strings[18];
				if (serverName != null) message += strings[19] + serverName;
				if (tableName != null) message += strings[24] + tableName;
				if (columnName != null) message += strings[23] + columnName;
				if (sequenceNames != null) message += strings[21] + joinQuoted(sequenceNames);
				message += strings[22];
				throw new RepositoryException(message);
			}
			case 2 :
				break;
			default :
				log.error(new StringBuilder(strings[20]).append(allowDataModelChange).toString());
				throw new RepositoryException(310);
		}
	}

	@Override
	public void setStyleActiveRelease(IRootObject[] objectsLoadedOnImport) throws RepositoryException
	{
	}

	/**
	 * Must be set before checkDatabaseInfo runs to have any effect.
	 */
	public void setAskForImportServerName(boolean askForServerName)
	{
		this.askForServerName = askForServerName;
	}

	@Override
	public void checkMovedObjects(ImportInfo importInfo) throws RepositoryException, SQLException
	{
	}

	/**
	 * Does nothing here; importDatabaseInfo calls it for each synced table just before
	 * updateAllColumnInfo.
	 */
	protected void handleTableMetaData(ImportInfo importInfo, Table table, Boolean isMeta)
	{
	}

	/**
	 * Runs SolutionImportThread on a new thread and waits for it with join. The single-element
	 * arrays let the thread hand back a client and an error. The client, when set, is shut down
	 * after the join, and a stored error is rethrown into the catch below along with any error
	 * from start or join.
	 */
	@SuppressWarnings("nls")
	protected void runSolutionInThread(Solution solution, String info, boolean throwRepositoryException) throws RepositoryException
	{
		try
		{
			final Exception[] errors = new Exception[1];
			final ISessionClient[] client = new ISessionClient[1];
			// The thread name is info, strings[105] and the solution name; String.valueOf turns a
			// null info into the text "null".
			Thread threadToStart = new Thread(new SolutionImportThread(this, client, solution, errors), new StringBuilder(String.valueOf(info)).append(
				strings[105]).append(solution.getName()).toString());
			threadToStart.start();
			threadToStart.join();
			if (client[0] != null)
			{
				client[0].shutDown(true);
			}

			if (errors[0] != null)
			{
				throw errors[0];
			}

		}
		catch (Exception e)
		{
			Debug.error(new StringBuilder(strings[103]).append(info).append(strings[101]).append(solution.getName()).append(strings[14]).toString(), e);
			channel.info(new StringBuilder(strings[102]).append(info).append(strings[101]).append(solution.getName()).append(strings[100]).append(e.getMessage()).toString(),
				3);
			// Errors are always logged and reported; a RepositoryException is thrown only when the
			// caller asks for it.
			if (throwRepositoryException)
			{
				throw new RepositoryException(strings[104]);
			}

		}
	}

	/**
	 * The cast to T is erased, so the Throwable is thrown as it is without a throws clause for
	 * checked types; the RuntimeException return type lets callers write throw sneakyThrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}

	/**
	 * Read by index throughout the class for log and message text; filled once by the static
	 * initializer below.
	 */
	private static final String[] strings = new String[132];

	/**
	 * Sets contextName and contextType, then fills strings in index order with i incremented
	 * between assignments, and assigns the logger last.
	 */
	static
	{
		contextName = fromXorChars(toXorChars("")); //$NON-NLS-1$
		contextType = fromXorChars(toXorChars("")); //$NON-NLS-1$
		int i = 0;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		i++;
		strings[i] = fromXorChars(toXorChars("")); //$NON-NLS-1$
		log = LoggerFactory.getLogger(fromXorChars(toXorChars(""))); //$NON-NLS-1$
	}

	// first step of decoding the string constants: a single character gets its first key here
	private static char[] toXorChars(String s)
	{
		// toCharArray gives a new array, so the in-place changes made here and in fromXorChars
		// never touch the literal.
		char[] chars = s.toCharArray();
		int length;
		do
		{
			length = chars.length;
			// Arrays of two or more chars are returned unchanged; only a one-char array also gets
			// 0x78 applied.
			if (length >= 2) return chars;
		}
		while (length == 0);
		chars[0] ^= 0x78;
		return chars;
	}

	// second step of decoding the string constants: xor with a repeating five key sequence
	private static String fromXorChars(char[] chars)
	{
		int i = 0;
		do
		{
			int key;
			// The key depends only on the position modulo 5. Example: index 0 uses 74, index 6
			// uses 6 % 5 = 1, so 121, and index 9 uses 120.
			switch (i % 5)
			{
				case 0 :
					key = 74;
					break;
				case 1 :
					key = 121;
					break;
				case 2 :
					key = 102;
					break;
				case 3 :
					key = 42;
					break;
				default :
					key = 120;
					break;
			}
			chars[i] ^= key;
			i++;
		}
		while (i < chars.length);
		// Interned, so equal results share one String instance.
		return new String(chars).intern();
	}

}
