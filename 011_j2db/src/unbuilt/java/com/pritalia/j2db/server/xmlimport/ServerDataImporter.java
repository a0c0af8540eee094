/*
 * Applies the contents of an import archive on the server side: it reads blob entries from the
 * archive jar with a per-entry digest, resolves ids and names for root objects, maps each archived
 * database server to a usable server, reconciles table and column definitions and column info on
 * that server and its data-model clone servers, and loads i18n messages, metadata rows and sample
 * rows. The steps share the `ImportInfo` passed in, above all its substitution map: server renames
 * are stored under key 8 by `checkDatabaseInfo`, and every later step reads that key to find its
 * target server, so renames must be recorded before those steps run. `getRootObjectIdForImport`
 * fills in the id and uuid that `getRootObjectNameForImport` and `importRootObject` rely on. DDL
 * statements produced while syncing tables are collected in `pendingChanges` and reported and
 * cleared only in `importingDone`.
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
import com.pritalia.j2db.server.columninfo.DatabaseServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import handler whose user channel, data server and client id come from `ImportFlags` through the
 * super constructor; every user message and question in this class goes through that channel.
 */
public class ServerDataImporter extends ImportFlags implements IXMLImportHandlerVersions11AndHigher
{
	protected static final Logger logger;

	protected static final String primaryText;

	protected static final String secondaryText;

	/**
	 * When true, `checkDatabaseInfo` asks the user to confirm or replace every archived server
	 * name; set only through `setAskForImportServerName`.
	 */
	private boolean askForServerName = false;

	/**
	 * Source of all servers, element ids, root object metadata and new root objects used here; the
	 * constructor rejects null.
	 */
	protected final AbstractRepository repository;

	/**
	 * Lazily created list of DDL messages, each already prefixed with server and table name;
	 * `logSyncStatements` fills it and `flushPendingChanges` shows and empties it.
	 */
	private List<String> pendingChanges;

	/**
	 * Message fragments looked up by position, from 0 to 131; callers join several of them around
	 * names and values to build user messages.
	 */
	private static final String[] STRINGS;

	// the encoded literals are decoded once when the class is loaded
	static
	{
		secondaryText = decode(unmask(""));
		primaryText = decode(unmask(""));
		// Exactly 132 entries are built, matching the highest index used in this class, 131, which
		// holds the digest algorithm name for blobs.
		String[] strings = new String[132];
		for (int i = 0; i < strings.length; i++)
		{
			strings[i] = decode(unmask(""));
		}
		STRINGS = strings;
		logger = LoggerFactory.getLogger(decode(unmask("")));
	}

	/**
	 * `versionInfoTo`, `server`, `clientId` and `userChannel` go unchanged to `ImportFlags`; a
	 * null repository fails at once with IllegalArgumentException, before any field is set.
	 */
	public ServerDataImporter(VersionInfo versionInfoTo, IDataServer server, String clientId, IXMLImportUserChannel userChannel, AbstractRepository repository)
	{
		super(versionInfoTo, server, clientId, userChannel);
		if (repository == null) throw new IllegalArgumentException(STRINGS[100]);
		this.repository = repository;
	}

	/**
	 * Reads each listed jar entry fully into memory while hashing it, puts the hash into
	 * `digestBlobMap` under the entry name and hands the bytes to `storeBlob` under a key derived
	 * from the path. The user channel gets one progress step per blob.
	 */
	public void importBlobs(JarFile jf, List<String> blobPaths, ImportInfo importInfo, Map<String, byte[]> digestBlobMap)
		throws IOException, RepositoryException, NoSuchAlgorithmException
	{
		userChannel.info(STRINGS[130], 0);

		for (String path : blobPaths)
		{
			JarEntry je = jf.getJarEntry(path);
			// A fresh digest for every entry, so each stored hash covers that entry's bytes only.
			MessageDigest digest = MessageDigest.getInstance(STRINGS[131]);
			// The digest stream sits under the buffer, so every byte the buffer pulls from the
			// entry passes through the digest and none is left out of the hash.
			DigestInputStream dis = new DigestInputStream(jf.getInputStream(je), digest);
			BufferedInputStream is = new BufferedInputStream(dis);
			// Convert the read bytes into a ByteArrayOutputStream
			ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
			try
			{
				Utils.streamCopy(is, bos);
			}
			finally
			{
				// Closing the outer buffered stream also closes the digest and entry streams, and
				// doing it in finally releases the entry even when the copy fails.
				is.close();
			}
			// `digest()` is called only after the stream has been read to its end; calling it
			// earlier would hash a partial blob and reset the digest.
			digestBlobMap.put(je.getName(), digest.digest());

			// Taking only the rest of the path, so we don't save the whole file path in the key
			String key = path;
			// Keeps the text after the last slash and cuts a fixed suffix whose length is that of
			// `STRINGS[129]`; with a 4-character suffix, "blobs/ab12.bin" becomes "ab12".
			key = key.substring(key.lastIndexOf('/') + 1, key.length() - STRINGS[129].length());
			storeBlob(bos.toByteArray(), key, importInfo);
			userChannel.notifyWorkDone(-1f);
		}
	}

	/**
	 * Keeps the blob bytes in memory in `importInfo.blobIdMap` under `blobId`; being protected, it
	 * can be overridden to store blobs somewhere else.
	 */
	protected void storeBlob(byte[] blobBytes, String blobId, ImportInfo importInfo) throws RepositoryException
	{
		importInfo.blobIdMap.put(blobId, blobBytes);
	}

	/**
	 * Settles the uuid and repository id for a root object about to be imported and stores both on
	 * `rootObjectImportInfo`. For type 43 it asks the application server registry whether the
	 * object is protected. In a clean import the archived uuid is swapped for the one in
	 * `cleanImportUUIDMap`; a protected object or a missing mapping fails with
	 * RepositoryException.
	 */
	public void getRootObjectIdForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException
	{
		String uuid = rootObjectImportInfo.info.elementInfo.uuid;
		int objType = rootObjectImportInfo.info.elementInfo.typeId;
		String objName = RepositoryHelper.getObjectTypeName(objType);
		boolean isProtectedObject = false;
		if (objType == 43)
		{
			isProtectedObject = ApplicationServerRegistry.get().checkSolutionProtection(rootObjectImportInfo);
			// OR-ing keeps the import-wide flag true once any protected root object has been seen,
			// even if later ones are not protected.
			importInfo.isProtected = importInfo.isProtected || isProtectedObject;
		}

		int id = -1;

		if (importInfo.cleanImport)
		{
			if (isProtectedObject)
			{
				throw new RepositoryException(STRINGS[5]);
			}
			UUID newUUID = importInfo.cleanImportUUIDMap.get(uuid);
			if (newUUID == null)
			{
				throw new RepositoryException(226);
			}

			uuid = newUUID.toString();
			// The object gets a new identity in a clean import, so revision data recorded under
			// the old uuid is dropped.
			rootObjectImportInfo.objectRevisions = null;
		}

		// The lookup uses the possibly replaced uuid, so a clean import gets the id registered for
		// the new uuid.
		id = getObjectId(importInfo.cleanImport, uuid);

		// insert new object
		rootObjectImportInfo.id = id;
		rootObjectImportInfo.uuid = UUID.fromString(uuid);
		logger.trace(STRINGS[1] + objName + STRINGS[3] + id + STRINGS[0] + objName + STRINGS[4] + uuid + STRINGS[2]);

	}

	/**
	 * `cleanImport` is not used here; the id comes only from the repository lookup of the uuid
	 * string.
	 */
	public int getObjectId(boolean cleanImport, String uuid) throws RepositoryException
	{
		return repository.getElementIdForUUIDString(uuid);
	}

	/**
	 * Rejects the import when the target name is already taken by a root object of the same type,
	 * and then when the uuid set earlier by `getRootObjectIdForImport` already belongs to a root
	 * object, whose current name goes into the message. The name check runs first, so a clash on
	 * both reports only the name.
	 */
	public void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException
	{
		UUID uuid = rootObjectImportInfo.uuid;
		String newObjectName = rootObjectImportInfo.info.name;
		int objType = rootObjectImportInfo.info.elementInfo.typeId;
		String objName = RepositoryHelper.getObjectTypeName(objType);

		if (repository.getRootObjectMetaData(newObjectName, objType) != null)
		{
			throw new RepositoryException(STRINGS[103] + objName + STRINGS[102] + newObjectName + STRINGS[106]);
		}

		RootObjectMetaData rmd = repository.getRootObjectMetaData(uuid);
		if (rmd != null)
		{
			throw new RepositoryException(STRINGS[104] + objName + STRINGS[105] + newObjectName + STRINGS[101] + rmd.getName() + STRINGS[35]);
		}
	}

	/**
	 * Returns the property name itself as its value, with no lookup.
	 */
	public String getPropertyValue(String propertyName)
	{
		return propertyName;
	}

	/**
	 * This handler never restores deleted objects and always returns null.
	 */
	public IPersist loadDeletedObjectByElementId(IRootObject rootObj, int tid, ISupportChilds parent) throws RepositoryException, IllegalAccessException,
		IntrospectionException, InvocationTargetException
	{
		return null;
	}

	/**
	 * Records a rename only when the substitution differs from the archived name. The per-type map
	 * is created on first use. Example: archived name "crm" with substitution "crm2" stores
	 * map[type]["crm"] = "crm2". The import name is set in every case, so an unchanged name still
	 * reaches `importRootObject`.
	 */
	public void addSubstitutionName(ImportInfo importInfo, String substitutionName, RootObjectImportInfo rootObjectImportInfo, int objectType)
	{
		if (!rootObjectImportInfo.info.name.equals(substitutionName))
		{
			Map<String, String> substitutionRootObjectMap = importInfo.substitutionMap.get(objectType);
			if (substitutionRootObjectMap == null)
			{
				substitutionRootObjectMap = new HashMap<String, String>();
				importInfo.substitutionMap.put(objectType, substitutionRootObjectMap);
			}
			substitutionRootObjectMap.put(rootObjectImportInfo.info.name, substitutionName);
		}
		rootObjectImportInfo.name = substitutionName;
	}

	/**
	 * Resolves each archived server to a server that exists, is valid and is enabled, asking the
	 * user where needed, and records the final name as a rename under key 8. Every failure path,
	 * whether the user aborts, gives no answer or gives an unknown answer, throws
	 * RepositoryException, so the import stops there.
	 */
	public void checkDatabaseInfo(ImportInfo importInfo, ImportTransactable transactionHandler) throws RepositoryException
	{
		userChannel.info(STRINGS[45], 0);

		for (String serverName : importInfo.databaseInfoMap.keySet())
		{
			// replace server name?
			Map substitutionRootObjectMap = importInfo.substitutionMap.get(8);
			if (substitutionRootObjectMap != null)
			{
				String substituteName = (String)substitutionRootObjectMap.get(serverName);
				if (substituteName != null) serverName = substituteName;
			}

			if (askForServerName)
			{
				serverName = userChannel.askServerForImportUserData(serverName);
				if (serverName == null)
				{
					throw new RepositoryException(403);
				}
			}

			String originalServerName = serverName;
			// One reserved name, the one in `STRINGS[43]`, always stands for the server the user
			// picks for repository data; a null answer aborts the import.
			if (STRINGS[43].equals(serverName))
			{
				serverName = userChannel.askServerForRepositoryUserData();
				if (serverName == null)
				{
					throw new RepositoryException(403);
				}
			}
			IServerInternal serverData = (IServerInternal)repository.getServer(serverName);

			logger.trace(STRINGS[44] + serverData + STRINGS[46] + serverName + "");

			// Repeats until the chosen name gives a usable server. Answer 1 aborts, 5 fetches the
			// same name again, 4 takes a new name from the user, and any other answer is logged
			// and fails with code 310.
			while (serverData == null || !serverData.isValid() || !serverData.getConfig().isEnabled())
			{
				int result = userChannel.askUnknownServerAction(serverName);
				switch (result)
				{
					case 1 : // abort import
						throw new RepositoryException(403);
					case 5 : // use this connection
						serverData = (DatabaseServer)repository.getServer(serverName);
						break;
					case 4 : // enter new server name
						serverName = userChannel.getNewName();
						serverData = (DatabaseServer)repository.getServer(serverName);
						break;
					default :
						logger.error(STRINGS[42] + result);
						throw new RepositoryException(310);
				}
			}

			// if by user selection the server was renamed we need to substitute the name
			if (!originalServerName.equals(serverName))
			{
				Integer serverType = 8;
				substitutionRootObjectMap = importInfo.substitutionMap.get(serverType);
				if (substitutionRootObjectMap == null)
				{
					substitutionRootObjectMap = new HashMap<String, String>();
					importInfo.substitutionMap.put(serverType, substitutionRootObjectMap);
				}
				substitutionRootObjectMap.put(originalServerName, serverName);
			}

			userChannel.notifyWorkDone(-1f);
		}
	}

	/**
	 * For each archived server and each of its data-model clones, reconciles every table
	 * definition with the live table: it creates missing tables, columns and sequences after
	 * permission, reports type, key and nullability differences, decides how auto-enter settings
	 * are kept or replaced, syncs DDL and copies column info attributes. Any exception from a sync
	 * or from a refused data model change ends the whole method.
	 */
	public void importDatabaseInfo(ImportInfo importInfo, ImportTransactable transactionHandler) throws Exception
	{
		// Declared outside every loop, so definitions marked while handling the primary server
		// stay marked when its clones and later tables are processed.
		Set<ColumnInfoDef> changingSequenceNames = new HashSet<ColumnInfoDef>();
		// The same validator instance is passed to every table and column created below.
		IValidateName nameValidator = DummyValidator.INSTANCE;

		userChannel.info(STRINGS[73], 0);

		for (Map.Entry<String, Set<TableDef>> dbInfoMap : importInfo.databaseInfoMap.entrySet()) // Outer loop over servers
		{
			String serverName = dbInfoMap.getKey();
			Set<TableDef> set = dbInfoMap.getValue();
			// Null means the user has not been asked yet; each question is put at most once per
			// archived server, and the answer is reused for all of its tables, columns and clone
			// servers.
			Boolean overrideSequenceTypes = null;
			Boolean overrideDefaultValues = null;

			Map substitutionRootObjectMap = importInfo.substitutionMap.get(8);
			if (substitutionRootObjectMap != null)
			{
				String substituteName = (String)substitutionRootObjectMap.get(serverName);
				if (substituteName != null) serverName = substituteName;
			}

			IServerInternal server = (IServerInternal)repository.getServer(serverName);
			logger.trace(STRINGS[44] + server + STRINGS[46] + serverName + "");
			// Unlike `checkDatabaseInfo`, there is no prompting here: a server that is unknown,
			// invalid or disabled aborts with code 403.
			if (server == null || !server.isValid() || !server.getConfig().isEnabled())
			{
				throw new RepositoryException(403);
			}
			List<IServerInternal> serverList = new ArrayList<IServerInternal>();
			IServer[] mirrorServers = repository.getValidDataModelCloneServers(server.getName());
			if (mirrorServers != null)
			{
				for (IServer serv : mirrorServers)
				{
					serverList.add((IServerInternal)serv);
				}
			}
			// The primary server goes to index 0, so it is handled before its clones and any
			// failure on it stops the import before the clones change.
			serverList.add(0, server);

			for (IServerInternal currentServer : serverList) // Inner loop over servers + mirror servers. Same table meta data and sequences need to be set on all
			// mirrors.
			{
				for (TableDef tableDef : set) // Inner loop over tables
				{
					// For tables of type 1, when the user chose to skip view updates, a new
					// in-memory table is built from the archive and only its column info is
					// written; the existing table is never read or altered in the database.
					if (tableDef.tableType == 1 && userChannel.getSkipDatabaseViewsUpdate())
					{
						// views are not changed in the database, only their column info is stored
						Table table = new Table(currentServer.getConfig().getServerName(), tableDef.name, true, tableDef.tableType, null, null);
						for (ColumnInfoDef cid : tableDef.columnInfoDefSet)
						{
							Column column = new Column(table, cid.name, cid.columnType.getSqlType(), cid.columnType.getLength(), cid.columnType.getScale(), true);
							column.setAllowNull(cid.allowNull);
							// Bit 1 of the archived flags marks the column as a database primary
							// key.
							if ((1 & cid.flags) > 0)
							{
								column.setDatabasePK(true);
							}
							column.setFlags(cid.flags);
							table.addColumn(column);
							// Each column info gets a fresh element id from the repository rather
							// than one from the archive.
							ColumnInfo columnInfo = new ColumnInfo(repository.getNewElementID(null), false);
							columnInfo.setAutoEnterType(cid.autoEnterType);
							columnInfo.setAutoEnterSubType(cid.autoEnterSubType);
							columnInfo.setDefaultValue(cid.defaultValue);
							columnInfo.setLookupValue(cid.lookupValue);
							columnInfo.setTitleText(cid.titleText);
							columnInfo.setDescription(cid.description);
							columnInfo.setConverterProperties(cid.converterProperties);
							columnInfo.setConverterName(cid.converterName);
							columnInfo.setForeignType(cid.foreignType);
							columnInfo.setValidatorProperties(cid.validatorProperties);
							columnInfo.setValidatorName(cid.validatorName);
							columnInfo.setDefaultFormat(cid.defaultFormat);
							columnInfo.setDataProviderID(cid.dataProviderID);
							if (cid.dataProviderID != null)
							{
								userChannel.info(STRINGS[90] + column.getName() + STRINGS[83] + table.getDataSource() + STRINGS[93] + cid.dataProviderID, 0);
							}
							columnInfo.setContainsMetaData(cid.containsMetaData);
							columnInfo.setConfiguredColumnType(cid.columnType);
							columnInfo.setElementTemplateProperties(cid.elementTemplateProperties);
							columnInfo.setDatabaseSequenceName(cid.databaseSequenceName);
							columnInfo.setPreSequenceChars(cid.preSequenceChars);
							columnInfo.setPostSequenceChars(cid.postSequenceChars);
							columnInfo.setSequenceStepSize(cid.sequenceStepSize);
							columnInfo.flagChanged();
							column.setColumnInfo(columnInfo);
						}
						table.setInitialized(true);
						// Existing column info for this table is removed from every column-info
						// manager of the server before the new info is written, so nothing from
						// before remains next to the archived values.
						IColumnInfoManager[] managers = currentServer.getServerManager().getColumnInfoManagers(currentServer.getConfig().getServerName());
						if (managers != null)
						{
							for (IColumnInfoManager manager : managers)
							{
								manager.removeAllColumnInfo(table);
							}
						}
						currentServer.updateAllColumnInfo(table);
						// Such tables skip the DDL sync, sequence handling and per-column merge
						// below.
						continue; // next table
					}

					// Check if table does exist, create new one if necessary
					Table table = currentServer.getTable(tableDef.name);
					// Remembered because it decides later whether the user is asked about
					// overrides and whether a failed sync drops the table or only its new columns.
					boolean tableMissing = (table == null);
					if (tableMissing)
					{
						// Throws unless the user allows data model changes, so the table is
						// created only after permission.
						checkDataModelChange(currentServer.getName(), tableDef.name, null, null);
						userChannel.info(STRINGS[62] + tableDef.name + STRINGS[29] + currentServer.getName() + STRINGS[35], 1);
						table = currentServer.createNewTable(nameValidator, tableDef.name, false);
					}
					// The table is registered with the transaction handler before any column is
					// changed.
					transactionHandler.addTable(currentServer, table);

					// A table type difference is only reported; the table keeps its type.
					if (table.getTableType() != tableDef.tableType)
					{
						userChannel.info(STRINGS[64] + table.getName() + STRINGS[86] + table.getServerName() + STRINGS[88] +
							Table.getTableTypeAsString(table.getTableType()) + STRINGS[47] + Table.getTableTypeAsString(tableDef.tableType) + STRINGS[76], 2);
					}

					// A null flag in the archive leaves the table's metadata marking unchanged.
					if (tableDef.isMetaData != null)
					{
						table.setMarkedAsMetaData(tableDef.isMetaData.booleanValue());
					}

					// Per table: `newColumns` holds columns whose auto-enter type and subtype must
					// not be taken from the archive, and `seqChangedColumns` those that also keep
					// their default and lookup values.
					Set<ColumnInfoDef> newColumns = new HashSet<ColumnInfoDef>();
					Set<ColumnInfoDef> seqChangedColumns = new HashSet<ColumnInfoDef>();

					for (ColumnInfoDef cid : tableDef.columnInfoDefSet)
					{
						// Check if column does exist, create new one if necessary
						Column column = table.getColumn(cid.name);
						if (column == null && Ident.checkIfKeyword(cid.name))
						{
							column = table.getColumn("" + cid.name);
						}
						boolean columnMissing = (column == null);
						// A missing column is created with the archived SQL type, length and
						// scale, takes its database key from bit 1 and its nullability from the
						// archive, after the permission check.
						if (columnMissing)
						{
							checkDataModelChange(currentServer.getName(), table.getName(), cid.name, null);
							column = table.createNewColumn(nameValidator, cid.name, cid.columnType.getSqlType(), cid.columnType.getLength(),
								cid.columnType.getScale());
							column.setDatabasePK((cid.flags & 1) != 0);
							column.setAllowNull(cid.allowNull);
							userChannel.info(STRINGS[56] + cid.name + STRINGS[60] + tableDef.name + STRINGS[29] + currentServer.getName() + STRINGS[35], 1);
						}
						else
						{
							// A mismatch needs both checks to fail: the configured type is not
							// compatible with the archived one, and the actual type is not in the
							// archive's list of compatible types. Differences are only reported,
							// never applied; a length is reported only when the live column is
							// shorter and the archived length is not 0.
							boolean typeMismatch = !Column.isColumnInfoCompatible(column.getConfiguredColumnType(), cid.columnType, true) &&
								(cid.compatibleColumnTypes == null || !cid.compatibleColumnTypes.contains(column.getColumnType()));
							if (typeMismatch)
							{
								int oldType = column.getDataProviderType();
								int newType = Column.mapToDefaultType(cid.columnType.getSqlType());
								if (oldType != newType)
								{
									userChannel.info(
										STRINGS[84] + cid.name + STRINGS[53] + tableDef.name + STRINGS[29] + currentServer.getName() + STRINGS[52] +
											Column.getDisplayTypeString(oldType) + STRINGS[69] + Column.getDisplayTypeString(newType) + "", 2);
								}
								if (column.getLength() < cid.columnType.getLength() && cid.columnType.getLength() != 0)
								{
									userChannel.info(
										STRINGS[84] + cid.name + STRINGS[53] + tableDef.name + STRINGS[29] + currentServer.getName() + STRINGS[59] +
											column.getLength() + STRINGS[87] + cid.columnType.getLength() + "", 2);
								}
							}

							// Change PK and rowident
							int importPKFlag = cid.flags & 3;
							if (column.getRowIdentType() != importPKFlag)
							{
								// For type 1 tables, a column with row-ident 0 always becomes 2; a
								// column with any other value goes back to 0 when the archive has
								// 0, with a notice; other combinations stay as they are.
								if (table.getTableType() == 1)
								{
									if (column.getRowIdentType() == 0)
									{
										column.setRowIdentType(2);
									}
									else if (importPKFlag == 0)
									{
										column.setRowIdentType(0);
										userChannel.info(STRINGS[66] + cid.name + STRINGS[53] + tableDef.name + STRINGS[29] + currentServer.getName() + "", 1);
									}
								}
								else if (column.getRowIdentType() == 0)
								{
									if (table.getExistInDB())
									{
										column.setRowIdentType(2);
									}
									else
									{
										column.setRowIdentType(importPKFlag);
									}
								}
								else
								{
									// Bit 2 is toggled to match the archive, except when the
									// column has 2 and the archive 1. Example: column 3, archive 1
									// gives 3 ^ 2 = 1, which now matches, so nothing is reported;
									// column 2 and archive 1 stay different and the difference is
									// reported.
									if (!(column.getRowIdentType() == 2 && importPKFlag == 1))
									{
										if ((importPKFlag & 2) != (column.getRowIdentType() & 2))
										{
											column.setRowIdentType(column.getRowIdentType() ^ 2);
											userChannel.info(
												STRINGS[89] + cid.name + STRINGS[53] + tableDef.name + STRINGS[29] + currentServer.getName() + "", 1);
										}
									}
									if (column.getRowIdentType() != importPKFlag)
									{
										userChannel.info(STRINGS[84] + cid.name + STRINGS[53] + tableDef.name + STRINGS[29] + currentServer.getName() +
											STRINGS[77] + Column.getFlagsString(column.getRowIdentType()) + STRINGS[65] + Column.getFlagsString(importPKFlag) +
											STRINGS[71], 2);
									}
								}
							}

							// non ident flags
							int importFlags = cid.flags & ~3;
							if ((column.getFlags() & ~3) != importFlags)
							{
								column.setFlags(importFlags | (column.getFlags() & 3));
							}
							// A nullability difference is only reported; the column is not
							// altered.
							if (column.getAllowNull() != cid.allowNull)
							{
								userChannel.info(STRINGS[84] + cid.name + STRINGS[53] + tableDef.name + STRINGS[29] + currentServer.getName() + STRINGS[81] +
									(column.getAllowNull() ? STRINGS[48] : STRINGS[79]) + STRINGS[74] + (cid.allowNull ? STRINGS[51] : STRINGS[63]) + "", 2);
							}
						}

						ColumnInfo columnInfo = column.getColumnInfo();
						// New columns, and columns with no column info yet, are marked so that the
						// merge forces their sequence name, padding, step size and non-key flags.
						if (columnMissing || columnInfo == null)
						{
							changingSequenceNames.add(cid);
						}
						// Goes on only when the column is new, has no info, or differs from the
						// archive in auto-enter type, subtype or sequence name.
						boolean checkSequenceTypeMismatch = columnMissing || columnInfo == null ||
							!columnInfo.hasSameAutoEnterType(cid.autoEnterType, cid.autoEnterSubType, cid.databaseSequenceName);
						if (checkSequenceTypeMismatch)
						{
							// Questions are asked only for columns that existed in existing tables
							// and already have info: one about sequences when the current
							// auto-enter type is 2, otherwise one about default values when the
							// current setting is not type 0 with subtype 0 and no sequence name.
							// Only an answer of 2 counts as permission.
							if (!tableMissing && !columnMissing && columnInfo != null)
							{
								if (columnInfo.getAutoEnterType() == 2)
								{
									if (overrideSequenceTypes == null) overrideSequenceTypes = Boolean.valueOf(
										userChannel.askOverrideSequenceTypes(currentServer.getName()) == 2);
								}
								else if (!columnInfo.hasSameAutoEnterType(0, 0, null) && overrideDefaultValues == null)
								{
									overrideDefaultValues = Boolean.valueOf(
										userChannel.askOverrideDefaultValues(currentServer.getName()) == 2);
								}
							}

							// Without permission to override, an existing sequence column keeps
							// its auto-enter type and subtype, and the sequence handling below is
							// skipped for it.
							if (!tableMissing && !columnMissing && columnInfo != null && columnInfo.getAutoEnterType() == 2 &&
								!Boolean.TRUE.equals(overrideSequenceTypes))
							{
								userChannel.info(
									STRINGS[75] + cid.name + STRINGS[53] + tableDef.name + STRINGS[29] + currentServer.getName() + STRINGS[35], 2);
								newColumns.add(cid);
								continue; // next column
							}
							else if (!tableMissing && !columnMissing && columnInfo != null && columnInfo.getAutoEnterType() != 2 &&
								columnInfo.getAutoEnterType() != 0 && !Boolean.TRUE.equals(overrideDefaultValues))
							{
								userChannel.info(
									STRINGS[58] + cid.name + STRINGS[53] + tableDef.name + STRINGS[29] + currentServer.getName() + STRINGS[35], 2);
								seqChangedColumns.add(cid);
								continue; // next column
							}

							// Storage falls back to 0 when the server does not support the
							// archived subtype, or when subtype 2 meets an existing database table
							// without a new table or override permission. A fallback also marks
							// the column so its auto-enter settings are not copied later.
							if (cid.autoEnterType == 2)
							{
								int sequenceStorage = cid.autoEnterSubType;

								if (!currentServer.supportsSequenceType(sequenceStorage, null))
								{
									userChannel.info(STRINGS[57] + cid.name + STRINGS[53] + tableDef.name + STRINGS[29] + currentServer.getName() + STRINGS[85] +
										ColumnInfo.getSeqDisplayTypeString(sequenceStorage) + STRINGS[78] + ColumnInfo.getSeqDisplayTypeString(0) + STRINGS[92], 2);
									sequenceStorage = 0;
									newColumns.add(cid);
								}
								else if (sequenceStorage == 2 && table.getExistInDB())
								{
									if (tableMissing || Boolean.TRUE.equals(overrideSequenceTypes))
									{
										userChannel.info(STRINGS[82] + ColumnInfo.getSeqDisplayTypeString(2) + STRINGS[68] + cid.name + STRINGS[53] +
											tableDef.name + STRINGS[29] + currentServer.getName() + STRINGS[80], 2);
									}
									else
									{
										userChannel.info(
											STRINGS[57] + cid.name + STRINGS[53] + tableDef.name + STRINGS[29] + currentServer.getName() + STRINGS[85] +
												ColumnInfo.getSeqDisplayTypeString(sequenceStorage) + STRINGS[55] + ColumnInfo.getSeqDisplayTypeString(0) +
												STRINGS[92], 2);
										sequenceStorage = 0;
										newColumns.add(cid);
									}
								}
								// The sequence type is set in every branch, after any fallback.
								column.setSequenceType(sequenceStorage);
							}
						}
					}
					try
					{
						// The sync returns the DDL it ran, which is kept in `pendingChanges` for
						// display at the end of the import.
						logSyncStatements(currentServer, table, currentServer.syncTableObjWithDB(table, false, false, null));
					}
					catch (Exception e)
					{
						// On failure, an existing table loses only the columns created here that
						// are not in the database, while a table created here and not in the
						// database is removed and its removal DDL logged. Cleanup errors are only
						// logged, and the original exception is rethrown so the import stops.
						try
						{
							if (!tableMissing)
							{
								// remove the columns that were created but do not exist in the database
								for (ColumnInfoDef cid : tableDef.columnInfoDefSet)
								{
									Column c = table.getColumn(cid.name);
									if (c != null && !c.getExistInDB()) table.removeColumn(c);
								}
							}
							// remove table that we created first
							else if (!table.getExistInDB()) logSyncStatements(currentServer, table, currentServer.removeTable(table));
						}
						catch (Exception ex)
						{
							logger.error("", ex);
						}
						throw e;
					}
					// Second pass after the sync: every archived column must now exist. The error
					// names the substituted archived server even when a clone is being processed.
					for (ColumnInfoDef cid : tableDef.columnInfoDefSet)
					{
						Column column = table.getColumn(cid.name);
						if (column == null && Ident.checkIfKeyword(cid.name))
						{
							column = table.getColumn("" + cid.name);
						}
						if (column == null)
						{
							throw new RepositoryException(
								STRINGS[54] + cid.name + STRINGS[61] + tableDef.name + STRINGS[67] + serverName + STRINGS[70]);
						}

						ColumnInfo columnInfo = column.getColumnInfo();
						// Columns without column info are skipped in this merge.
						if (columnInfo != null)
						{
							boolean changed = false;

							// Columns in `seqChangedColumns` keep their auto-enter, default and
							// lookup values. Columns in `newColumns` keep only auto-enter type and
							// subtype.
							if (!seqChangedColumns.contains(cid))
							{
								if (!newColumns.contains(cid))
								{
									if (columnInfo.getAutoEnterType() != cid.autoEnterType)
									{
										changed = true;
										columnInfo.setAutoEnterType(cid.autoEnterType);
									}
									if (columnInfo.getAutoEnterSubType() != cid.autoEnterSubType)
									{
										changed = true;
										columnInfo.setAutoEnterSubType(cid.autoEnterSubType);
									}
								}
								// Each attribute is compared null-safely and copied only when it
								// differs, which also sets `changed`.
								if (valuesDiffer(columnInfo.getDefaultValue(), cid.defaultValue))
								{
									changed = true;
									columnInfo.setDefaultValue(cid.defaultValue);
								}
								if (valuesDiffer(columnInfo.getLookupValue(), cid.lookupValue))
								{
									changed = true;
									columnInfo.setLookupValue(cid.lookupValue);
								}
							}
							if (valuesDiffer(columnInfo.getTitleText(), cid.titleText))
							{
								changed = true;
								columnInfo.setTitleText(cid.titleText);
							}
							if (valuesDiffer(columnInfo.getDescription(), cid.description))
							{
								changed = true;
								columnInfo.setDescription(cid.description);
							}
							if (valuesDiffer(columnInfo.getConverterProperties(), cid.converterProperties))
							{
								changed = true;
								columnInfo.setConverterProperties(cid.converterProperties);
							}
							if (valuesDiffer(columnInfo.getConverterName(), cid.converterName))
							{
								changed = true;
								columnInfo.setConverterName(cid.converterName);
							}
							if (valuesDiffer(columnInfo.getForeignType(), cid.foreignType))
							{
								changed = true;
								columnInfo.setForeignType(cid.foreignType);
							}
							if (valuesDiffer(columnInfo.getValidatorProperties(), cid.validatorProperties))
							{
								changed = true;
								columnInfo.setValidatorProperties(cid.validatorProperties);
							}
							if (valuesDiffer(columnInfo.getValidatorName(), cid.validatorName))
							{
								changed = true;
								columnInfo.setValidatorName(cid.validatorName);
							}
							if (valuesDiffer(columnInfo.getDefaultFormat(), cid.defaultFormat))
							{
								changed = true;
								columnInfo.setDefaultFormat(cid.defaultFormat);
							}
							if (valuesDiffer(columnInfo.getDataProviderID(), cid.dataProviderID))
							{
								changed = true;
								columnInfo.setDataProviderID(cid.dataProviderID);
							}
							if (cid.dataProviderID != null)
							{
								userChannel.info(STRINGS[90] + column.getName() + STRINGS[49] + table.getDataSource() + STRINGS[93] + cid.dataProviderID, 0);
							}
							if (valuesDiffer(columnInfo.getContainsMetaData(), cid.containsMetaData))
							{
								changed = true;
								columnInfo.setContainsMetaData(cid.containsMetaData);
							}
							if (valuesDiffer(columnInfo.getConfiguredColumnType(), cid.columnType))
							{
								changed = true;
								columnInfo.setConfiguredColumnType(cid.columnType);
							}
							if (valuesDiffer(columnInfo.getElementTemplateProperties(), cid.elementTemplateProperties))
							{
								changed = true;
								columnInfo.setElementTemplateProperties(cid.elementTemplateProperties);
							}
							// When the live type is not the archived type object, the live type is
							// added to the compatible list. `changed` is set only when the type
							// was not listed before, so a repeat import with the same types marks
							// nothing.
							if (column.getColumnType() != cid.columnType)
							{
								List<?> compatibleColumnTypes = columnInfo.getCompatibleColumnTypes();
								if (compatibleColumnTypes == null || (compatibleColumnTypes != null && !compatibleColumnTypes.contains(column.getColumnType())))
								{
									changed = true;
								}
								columnInfo.addCompatibleColumnType(column.getColumnType());
							}
							// For marked columns the flags come from the archive except bit 1,
							// which stays the column's own. Example: archive 3 and column 0 give
							// (3 & ~1) | (0 & 1) = 2.
							if (changingSequenceNames.contains(cid))
							{
								changed = true;
								column.setFlags(cid.flags & ~1 | column.getFlags() & 1);
							}
							// For sequence columns not marked as new, the sequence name is taken
							// only for subtype 1, and name, padding and step size are each taken
							// when forced by `changingSequenceNames` or when they differ.
							if (columnInfo.getAutoEnterType() == 2 && !newColumns.contains(cid))
							{
								boolean updateSequenceName = (cid.autoEnterSubType == 1) &&
									(changingSequenceNames.contains(cid) || !Utils.stringSafeEquals(columnInfo.getDatabaseSequenceName(), cid.databaseSequenceName));
								boolean updatePadding = (changingSequenceNames.contains(cid) ||
									(!Utils.stringSafeEquals(columnInfo.getPreSequenceChars(), cid.preSequenceChars)) ||
									(!Utils.stringSafeEquals(columnInfo.getPostSequenceChars(), cid.postSequenceChars)));
								boolean updateStepSize = (changingSequenceNames.contains(cid) || (columnInfo.getSequenceStepSize() != cid.sequenceStepSize));

								if (updateSequenceName)
								{
									changed = true;
									columnInfo.setDatabaseSequenceName(cid.databaseSequenceName);
								}
								if (updatePadding)
								{
									changed = true;
									columnInfo.setPreSequenceChars(cid.preSequenceChars);
									columnInfo.setPostSequenceChars(cid.postSequenceChars);
								}
								if (updateStepSize)
								{
									changed = true;
									columnInfo.setSequenceStepSize(cid.sequenceStepSize);
								}
							}
							// Only info whose values actually changed is flagged, so unchanged
							// column info is not marked.
							if (changed) columnInfo.flagChanged();
						}
					}
					// Hook for subclasses; empty here, and called before the column info is
					// written.
					onTableMetadata(importInfo, table, tableDef.isMetaData);

					// Column info is written first, then sequences still missing in the database
					// are created after permission, with their DDL logged and their names listed
					// in the message.
					currentServer.updateAllColumnInfo(table);
					String[] missingSequenceNames = currentServer.getMissingDBSequences(table);
					if (missingSequenceNames != null && missingSequenceNames.length > 0)
					{
						checkDataModelChange(currentServer.getName(), table.getName(), null, missingSequenceNames);
						logSyncStatements(currentServer, table, currentServer.createMissingDBSequences(table));
						userChannel.info(STRINGS[91] + formatNameList(missingSequenceNames) + STRINGS[50] + table.getName() + STRINGS[72] +
							currentServer.getName() + STRINGS[35], 1);
					}
				}
				// One progress step per server in the list, after all of its tables.
				userChannel.notifyWorkDone(-1f);
			}
		}
	}

	/**
	 * Null-safe inequality: two nulls are equal, one null differs, otherwise `equals` decides.
	 * Example: (null, "") differs, ("a", "a") does not.
	 */
	private boolean valuesDiffer(Object one, Object other)
	{
		if (one == null && other == null) return false;
		if (one == null || other == null) return true;
		return !one.equals(other);
	}

	public void importRevisionInfo(ImportInfo importInfo) throws RepositoryException
	{
	}

	/**
	 * I18N storage needs both a data server and a client id; when either is missing it reports at
	 * level 2 and returns false.
	 */
	public boolean checkI18NStorage()
	{
		if (dataServer == null || clientId == null)
		{
			userChannel.info(STRINGS[128], 2);
			return false;
		}
		return true;
	}

	/**
	 * Writes i18n messages into a table on the substituted server. An unknown server is reported
	 * at level 3 and skipped without an error. A missing table is created with an integer column
	 * named after the table plus a suffix and three VARCHAR columns of 150, 5 and 2000, then
	 * synced; that DDL is not added to `pendingChanges`. Column sequences are synced after
	 * writing.
	 */
	public void handleI18NImport(ImportInfo importInfo, String serverNameIn, String tableName, TreeMap<String, I18NUtil.MessageEntry> keyAndEntries)
		throws Exception
	{
		String serverName = serverNameIn;
		Map<String, String> substitutionRootObjectMap = importInfo.substitutionMap.get(8);
		if (substitutionRootObjectMap != null && substitutionRootObjectMap.containsKey(serverName))
		{
			serverName = substitutionRootObjectMap.get(serverName);
		}
		DatabaseServer currentServer = (DatabaseServer)repository.getServer(serverName);
		if (currentServer == null)
		{
			userChannel.info(STRINGS[95] + tableName + STRINGS[29] + serverName + STRINGS[98], 3);
			return;
		}

		Table table = currentServer.getTable(tableName);
		if (table == null)
		{
			// create table info...
			IValidateName nameValidator = DummyValidator.INSTANCE;
			table = currentServer.createNewTable(nameValidator, tableName, false);
			table.createNewColumn(nameValidator, tableName + STRINGS[94], Types.INTEGER, 0, false, true);
			table.createNewColumn(nameValidator, STRINGS[96], Types.VARCHAR, 150, false);
			table.createNewColumn(nameValidator, STRINGS[97], Types.VARCHAR, 5, true);
			table.createNewColumn(nameValidator, STRINGS[99], Types.VARCHAR, 2000, true);

			currentServer.syncTableObjWithDB(table, false, false, null);
		}
		// The user's choice decides whether only new keys are inserted.
		I18NUtil.writeMessagesToRepository(serverName, tableName, repository, dataServer, clientId, keyAndEntries,
			userChannel.getInsertNewI18NKeysOnly(), true, null, null, null);
		currentServer.syncColumnSequencesWithDB(table);
	}

	/**
	 * Creates the root object from the name set by `addSubstitutionName` and the id and uuid set
	 * by `getRootObjectIdForImport`, so both must have run first; the new object is also stored on
	 * `rootObjectImportInfo`.
	 */
	public IRootObject importRootObject(RootObjectImportInfo rootObjectImportInfo) throws IllegalAccessException, IntrospectionException,
		InvocationTargetException, RepositoryException
	{
		int typeId = rootObjectImportInfo.info.elementInfo.typeId;
		String objName = RepositoryHelper.getObjectTypeName(typeId);
		userChannel.info(STRINGS[34] + objName + '.', 0);
		final IRootObject newRootObject = repository.createNewRootObject(rootObjectImportInfo.name, typeId, rootObjectImportInfo.id, rootObjectImportInfo.uuid);
		rootObjectImportInfo.rootObject = newRootObject;
		logger.trace(STRINGS[32] + objName + STRINGS[33]);
		return rootObjectImportInfo.rootObject;
	}

	public void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws PritaliaException
	{
	}

	public void importUserInfo(Set<UserInfo> userInfoSet)
	{
	}

	@SneakyThrows
	public void importMetaData(final ImportInfo importInfo)
	{
		boolean ok = true;
		if (dataServer == null || clientId == null)
		{
			ok = false;
		}
		else
		{
			userChannel.info(STRINGS[11], 0);

			if (importInfo.metadataMap == null)
			{
				userChannel.info(STRINGS[31], 0);
			}
			else
			{
				int answer = userChannel.askImportMetaData();
				if (answer != 2)
				{
					userChannel.info(STRINGS[20], 1);
				}
				else
				{
					for (Map.Entry<String, Set<MetadataDef>> metaDataEntry : importInfo.metadataMap.entrySet())
					{
						String serverName = metaDataEntry.getKey();

						// replace server name?
						Map<String, String> substitutionRootObjectMap = importInfo.substitutionMap.get(8);
						if (substitutionRootObjectMap != null && substitutionRootObjectMap.containsKey(serverName))
						{
							serverName = substitutionRootObjectMap.get(serverName);
						}

						IServerInternal currentServer = (IServerInternal)repository.getServer(serverName);
						if (currentServer == null)
						{
							// Unlike `importDatabaseInfo`, an unknown server is skipped without a
							// message.
							continue; // next server
						}

						List<IServerInternal> serverList = new ArrayList<IServerInternal>();
						serverList.add(currentServer);
						IServer[] mirrorServers = repository.getValidDataModelCloneServers(currentServer.getName());
						if (mirrorServers != null)
						{
							for (IServer serv : mirrorServers)
							{
								serverList.add((IServerInternal)serv);
							}
						}

						Set<MetadataDef> metadataSet = metaDataEntry.getValue();
						for (MetadataDef metadataDef : metadataSet)
						{
							String dataSource = metadataDef.dataSource;

							// A data source that cannot be split into server and table is reported
							// and skipped.
							String[] stn = DataSourceUtils.getDBServernameTablename(dataSource);
							if (stn == null)
							{
								userChannel.info(STRINGS[9] + dataSource + STRINGS[16], 2);
								continue; // next metadata table
							}
							String tableName = stn[1];
							// Rebuilt with the substituted server name, so messages show the
							// target server rather than the archived one.
							dataSource = DataSourceUtils.createDBTableDataSource(serverName, tableName);
							BufferedDataSet dataSet = null;
							try
							{
								// Contents that cannot be parsed are reported at level 3 and
								// skipped for every server.
								dataSet = MetaDataUtils.deserializeTableMetaDataContents(metadataDef.tableMetaData);
							}
							catch (JSONException ex)
							{
								Debug.error(ex);
								userChannel.info(STRINGS[21] + dataSource + STRINGS[18] + ex.getMessage(), 3);
								continue;
							}
							String[] columnNames = dataSet.getColumnNames();

							// The label lets a missing column or a failed statement move on to the
							// next server, while the finally block still rolls back its open
							// transaction.
							serverLoop : for (IServerInternal server : serverList)
							{
								Table table = null;
								String transactionId = null;
								try
								{
									table = server.getTable(tableName);
									if (table == null)
									{
										userChannel.info(STRINGS[9] + dataSource + STRINGS[29] + server.getName() + STRINGS[15], 2);
										continue; // next server
									}

									// The table's row-ident columns serve as the key for matching
									// archive rows.
									List<String> primaryKeyColumns = Utils.asList(table.getRowIdentColumnNames());
									QueryTable queryTable = new QueryTable(table.getSQLName(), table.getDataSource(), table.getCatalog(), table.getSchema());
									Map<String, QueryColumn> colNameToQueryColumn = new LinkedHashMap<String, QueryColumn>();
									Map<QueryColumn, Integer> updatePKQC = new LinkedHashMap<QueryColumn, Integer>();
									// Every dataset column must exist in the table. `updatePKQC`
									// keeps each key column's index in the dataset row, in
									// insertion order, so that order matches the select's columns
									// and `pkValue`.
									for (int i = 0; i < columnNames.length; i++)
									{
										Column serverColumn = table.getColumn(columnNames[i]);
										if (serverColumn == null)
										{
											// column in dataset does not exist in server column - cannot import data
											userChannel.info(
												STRINGS[9] + dataSource + STRINGS[29] + server.getName() + STRINGS[12] + columnNames[i] + STRINGS[17], 2);
											continue serverLoop;
										}
										QueryColumn queryColumn = new QueryColumn(queryTable, serverColumn.getID(), serverColumn.getSQLName(),
											serverColumn.getType(), serverColumn.getLength());
										colNameToQueryColumn.put(columnNames[i], queryColumn);
										if (primaryKeyColumns.indexOf(columnNames[i]) >= 0)
										{
											updatePKQC.put(queryColumn, Integer.valueOf(i));
										}
									}
									// The transaction starts only after all columns are resolved,
									// so a skip for a missing column leaves nothing to roll back.
									transactionId = dataServer.startTransaction(clientId, server.getName());
									QuerySelect pkQuery = new QuerySelect(queryTable);
									Object[][] pkValue = new Object[primaryKeyColumns.size()][];
									int n = 0;
									// Values are arranged by column: for two key columns and 3
									// rows, `pkValue` holds two arrays of 3 values each, one per
									// key column.
									for (Map.Entry<QueryColumn, Integer> qc : updatePKQC.entrySet())
									{
										pkQuery.addColumn(qc.getKey());
										Object[] values = new Object[dataSet.getRowCount()];
										pkValue[n] = values;
										for (int i = 0; i < dataSet.getRowCount(); i++)
										{
											int intValue = qc.getValue().intValue();
											Object value = dataSet.getRows().get(i)[intValue];
											values[i] = value;
										}
										n++;
									}
									// Fetches the existing rows whose key tuple appears in the
									// dataset.
									pkQuery.addCondition(STRINGS[19],
										new SetCondition(0, updatePKQC.keySet().toArray(new QueryColumn[updatePKQC.size()]),
											pkValue, true));
									IDataSet pkDataSet = dataServer.performQuery(clientId, server.getName(), transactionId, pkQuery, null, false,
										0, -1,
										17, null);
									List<Object[]> recordsToInsert = new ArrayList<Object[]>();
									// With no existing rows, every row is inserted and no update
									// statement is built.
									if (pkDataSet.getRowCount() == 0)
									{
										for (Object[] os : dataSet.getRows())
										{
											recordsToInsert.add(os);
										}
									}
									else
									{
										// One update statement is built once and reused: one
										// placeholder per column, with key columns in equality
										// conditions and the others as set values.
										QueryUpdate update = new QueryUpdate(queryTable);
										Placeholder[] ph = new Placeholder[columnNames.length];
										for (int i = 0; i < columnNames.length; i++)
										{
											QueryColumn column = colNameToQueryColumn.get(columnNames[i]);
											Placeholder p = new Placeholder(null);
											ph[i] = p;
											if (primaryKeyColumns.contains(columnNames[i]))
											{
												update.addCondition(new CompareCondition(0, column, p));
											}
											else
											{
												update.addValue(column, p);
												// For the column named by `STRINGS[26]` an extra OR
												// condition is added, comparing it with the same
												// placeholder or testing it against null, so rows
												// failing both are not updated.
												if (columnNames[i].equals(STRINGS[26]))
												{
													update.addCondition(
														OrCondition.or(
															new CompareCondition(4, column, p),
															new CompareCondition(12, column, null)));
												}
											}
										}

										// existing records are updated, the others are inserted afterwards
										for (Object[] record : dataSet.getRows())
										{
											boolean recordExists = false;
											// A linear scan: the record's key values are read in
											// `updatePKQC` order and compared with the fetched
											// row's columns in the same order.
											for (int j = 0; !recordExists && j < pkDataSet.getRowCount(); j++)
											{
												boolean recordEquals = true;
												int idx = 0;
												for (Integer value : updatePKQC.values())
												{
													if (!Utils.equalObjects(record[value.intValue()], pkDataSet.getRow(j)[idx]))
													{
														recordEquals = false;
														break;
													}
													idx++;
												}
												recordExists = recordEquals;
											}
											if (!recordExists)
											{
												recordsToInsert.add(record);
												continue;
											}

											// Placeholder i takes record[i], since both follow the
											// order of `columnNames`.
											for (int i = 0; i < ph.length; i++)
											{
												ph[i].setValue(record[i]);
											}
											Object[] ret = dataServer.performUpdates(clientId, new ISQLStatement[] { new SQLStatement(17,
												server.getName(), tableName, null, transactionId, update, null) });

											// Anything other than a single non-exception result is
											// reported, the rest of this server is skipped and the
											// transaction is rolled back in finally.
											if (ret == null || ret.length != 1 || ret[0] instanceof Exception)
											{
												Exception ex = null;
												if (ret != null && ret.length == 1)
												{
													ex = (Exception)ret[0];
													Debug.error(ex);
												}
												userChannel.info(
													STRINGS[30] + dataSource + STRINGS[29] + server.getName() + STRINGS[18] +
														(ex == null ? "" : ex.getMessage()), 3);

												continue serverLoop;
											}
										}
									}

									if (recordsToInsert.size() > 0)
									{
										// Values are arranged by column, `insertValues[i][j]`
										// being column i of record j; nulls become typed null
										// values taken from the column's SQL type.
										QueryInsert insert = new QueryInsert(queryTable);
										QueryColumn[] insertColumns = new QueryColumn[columnNames.length];
										Object[][] insertValues = new Object[columnNames.length][];
										for (int i = 0; i < columnNames.length; i++)
										{
											insertColumns[i] = colNameToQueryColumn.get(columnNames[i]);
											insertValues[i] = new Object[recordsToInsert.size()];
											for (int j = 0; j < recordsToInsert.size(); j++)
											{
												if (recordsToInsert.get(j)[i] == null)
												{
													insertValues[i][j] = ValueFactory.createNullValue(insertColumns[i].getColumnType().getSqlType());
												}
												else
												{
													insertValues[i][j] = recordsToInsert.get(j)[i];
												}
											}
										}
										insert.setColumnValues(insertColumns, insertValues);
										Object[] ret = dataServer.performUpdates(clientId, new ISQLStatement[] { new SQLStatement(17,
											server.getName(), tableName, null, transactionId, insert, null) });
										if (ret == null || ret.length != 1 || ret[0] instanceof Exception)
										{
											Exception ex = null;
											if (ret != null && ret.length == 1)
											{
												ex = (Exception)ret[0];
												Debug.error(ex);
											}
											userChannel.info(
												STRINGS[30] + dataSource + STRINGS[29] + server.getName() + STRINGS[18] +
													(ex == null ? "" : ex.getMessage()), 3);

											continue serverLoop;
										}
									}

									// When the dataset has the column named by `STRINGS[10]`, rows
									// matched by a comparison of that column with operator 13 and
									// no value are deleted in the same transaction.
									int pkColumnIdx = Arrays.asList(columnNames).indexOf(STRINGS[10]);
									if (pkColumnIdx >= 0)
									{
										QueryDelete delete = new QueryDelete(queryTable);
										delete.addCondition(
											new CompareCondition(13, colNameToQueryColumn.get(columnNames[pkColumnIdx]), null));
										Object[] ret = dataServer.performUpdates(clientId, new ISQLStatement[] { new SQLStatement(
											17, server.getName(), tableName, null, transactionId, delete, null) });
										if (ret == null || ret.length != 1 || ret[0] instanceof Exception)
										{
											Exception ex = null;
											if (ret != null && ret.length == 1)
											{
												ex = (Exception)ret[0];
												Debug.error(ex);
											}
											userChannel.info(
												STRINGS[30] + dataSource + STRINGS[29] + server.getName() + STRINGS[18] +
													(ex == null ? "" : ex.getMessage()), 3);

											continue serverLoop;
										}
									}
									// `transactionId` is cleared only after a successful commit;
									// otherwise finally rolls back.
									boolean commited = dataServer.endTransactions(clientId, new String[] { transactionId }, true);
									if (commited) transactionId = null;
									userChannel.info(STRINGS[27] + table.getName() + STRINGS[28] + server.getName(), 1);
								}
								catch (Exception ex)
								{
									Debug.error(STRINGS[25] + server.getName() + "", ex);
									userChannel.info(STRINGS[22] + dataSource + STRINGS[29] + server.getName() + STRINGS[24] +
										ex.getMessage(), 3);
								}
								finally
								{
									// Rolls back every path that left a transaction open,
									// including the skips to the next server and exceptions.
									if (transactionId != null)
									{
										try
										{
											dataServer.endTransactions(clientId, new String[] { transactionId }, false);
										}
										catch (Exception ex)
										{
											Debug.error(STRINGS[25] + server.getName() + "", ex);
											userChannel.info(STRINGS[22] + dataSource + STRINGS[29] + server.getName() + STRINGS[14], 2);
										}
									}
								}
							} // done for this metadata in each server
						} // done for all metadata for this server
					} // done for all metadata of all servers
					userChannel.info(STRINGS[23], 0);
				}
			}
		}

		if (!ok) userChannel.info(STRINGS[13], 2);
	}

	/**
	 * Loads sample rows from archive entries under two prefixes, after one confirmation, into
	 * tables that exist and are still empty on the substituted server and its clones. Any
	 * Throwable ends the whole sample import with a level 3 message and is not passed on.
	 */
	public void importSampleData(final JarFile importJarFile, final ImportInfo importInfo)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				userChannel.info(STRINGS[118], 2);
			}
			else
			{
				userChannel.info(STRINGS[117], 0);

				List<JarEntry> sampleDataEntries = new ArrayList<JarEntry>();
				boolean askedFirst = false;
				Enumeration<JarEntry> enu = importJarFile.entries();
				while (enu.hasMoreElements())
				{
					JarEntry je = enu.nextElement();
					String name = je.getName();
					// Directory entries are excluded.
					if ((name.startsWith(STRINGS[115]) || name.startsWith(STRINGS[113])) && !je.isDirectory())
					{
						sampleDataEntries.add(je);
					}
				}

				if (sampleDataEntries.size() > 0)
				{
					if (!askedFirst)
					{
						int answer = userChannel.askImportSampleData();
						if (answer != 2)
						{
							userChannel.info(STRINGS[119], 1);
							return;
						}
						askedFirst = true;
					}
					for (JarEntry je : sampleDataEntries)
					{
						String entryName = je.getName();
						String serverPrefix = null;
						// Entries under the `STRINGS[113]` prefix name "server.table" directly.
						// Under the other prefix the first slash becomes a dot, so "crm/orders"
						// gives "crm.orders". After the suffix is removed, the split at the first
						// dot gives server "crm" and table "orders".
						if (entryName.startsWith(STRINGS[113]))
						{
							serverPrefix = entryName.substring(STRINGS[113].length());
						}
						else
						{
							if (!entryName.startsWith(STRINGS[115]))
							{
								continue; // next sample data
							}
							entryName = entryName.substring(STRINGS[115].length());
							int idx = entryName.indexOf('/');
							serverPrefix = entryName.substring(0, idx) + '.' + entryName.substring(idx + 1);
						}
						if (serverPrefix.endsWith(STRINGS[114]))
						{
							serverPrefix = serverPrefix.substring(0, serverPrefix.length() - STRINGS[114].length());
						}
						int dotIdx = serverPrefix.indexOf('.');
						String serverName = serverPrefix.substring(0, dotIdx);
						String tableName = serverPrefix.substring(dotIdx + 1);
						// replace server name?
						Map<String, String> substitutionRootObjectMap = importInfo.substitutionMap.get(8);
						if (substitutionRootObjectMap != null && substitutionRootObjectMap.containsKey(serverName))
						{
							serverName = substitutionRootObjectMap.get(serverName);
						}

						Table table = null;
						IServerInternal currentServer = (IServerInternal)repository.getServer(serverName);
						if (currentServer == null)
						{
							continue; // next sample data
						}

						List<IServerInternal> serverList = new ArrayList<IServerInternal>();
						IServer[] mirrorServers = repository.getValidDataModelCloneServers(currentServer.getName());
						if (mirrorServers != null)
						{
							for (IServer server : mirrorServers)
							{
								serverList.add((IServerInternal)server);
							}
						}
						serverList.add(0, currentServer);

						for (IServerInternal server : serverList)
						{
							table = server.getTable(tableName);
							if (table == null)
							{
								continue; // next server
							}
							// The row count comes from an aggregate select generated for the table
							// and run as custom SQL; the first cell of the first row holds the
							// count.
							String checkCountSQL = server.getSQLQuerySet(
								SQLGenerator.createAggregateSelect(0, table, ""), null, 0, -1, false).getSelect().getSql();
							IDataSet retVal = dataServer.performCustomQuery(clientId, table.getServerName(), table.getName(), null,
								new QueryCustomSelect(checkCountSQL), null, 0, 10000);
							// A table that already has rows is left alone, so sample data is never
							// mixed with existing rows.
							if (((Number)retVal.getRow(0)[0]).intValue() != 0)
							{
								userChannel.info(STRINGS[121] + table.getName() + STRINGS[28] + server.getName() + STRINGS[125], 1);
								continue; // next server, this one is not empty
							}

							// The entry is read again for each target server, since each server
							// needs the full stream.
							InputStream is = importJarFile.getInputStream(je);
							ObjectInputStream ois = new ObjectInputStream(is);
							// Only classes from java.lang, java.math, java.sql and java.util and
							// the UUID class can be deserialized; every other class is rejected.
							// The filter has to be set before the first `readObject`.
							ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
							try
							{
								// header values that are not needed here
								ois.readObject();
								int rowCount = ois.readInt();
								ois.readInt();
								String[] columnNames = (String[])ois.readObject();

								// Batches flush when i is a nonzero multiple of 50. For 120 rows
								// the first batch holds rows 0 to 50 (51 rows), the next holds
								// rows 51 to 100, and the last 19 go in the final insert; capacity
								// is capped at 51 to match.
								List<Object[]> rows = new ArrayList<Object[]>(rowCount > 50 ? 51 : rowCount);

								if (rowCount > 0)
								{
									boolean committed = false;
									String transactionId = null;
									try
									{
										transactionId = dataServer.startTransaction(clientId, server.getName());
										for (int i = 0; i < rowCount; i++)
										{
											Object[] record = (Object[])ois.readObject();
											rows.add(record);
											if ((i % 50) == 0 && i != 0)
											{
												BufferedDataSet rawDataSet = new BufferedDataSet(columnNames, rows);
												((IDataServerInternal)dataServer).doInserts(clientId, transactionId, table, rawDataSet, null);
												rows.clear();

											}
										}

										BufferedDataSet rawDataSet = new BufferedDataSet(columnNames, rows);
										((IDataServerInternal)dataServer).doInserts(clientId, transactionId, table, rawDataSet, null);
										// `committed` takes the result of the commit; when it is
										// false, finally rolls back.
										committed = dataServer.endTransactions(clientId, new String[] { transactionId }, true);

									}
									catch (Exception ex)
									{
										logger.error("", ex);
										userChannel.info(
											STRINGS[127] + table.getName() + STRINGS[126] + server.getName() + STRINGS[120] + ex, 3);

									}
									finally
									{
										if (!committed)
										{
											dataServer.endTransactions(clientId, new String[] { transactionId }, false);
										}
									}
									// Column sequences are synced with the database after the rows
									// are inserted.
									server.syncColumnSequencesWithDB(table);
									userChannel.info(STRINGS[116] + table.getName() + STRINGS[28] + server.getName(), 0);
								}
								else
								{
									// table is empty.
									userChannel.info(STRINGS[124] + table.getName() + STRINGS[28] + server.getName(), 0);
								}
							}
							finally
							{
								// The stream is closed for each server even when reading fails.
								ois.close();
							}
						}
					}
				}
				userChannel.info(STRINGS[123], 0);
			}
		}
		catch (Throwable t)
		{
			userChannel.info(STRINGS[122] + t, 3);
			logger.error("", t);
		}
	}

	/**
	 * Ignores the call when any argument is null; otherwise prefixes each statement with the
	 * server and table names and appends it to the lazily created `pendingChanges`.
	 */
	protected void logSyncStatements(IServerInternal currentServer, Table table, String[] syncStatements)
	{
		if (syncStatements != null && currentServer != null && table != null)
		{
			if (pendingChanges == null) pendingChanges = new ArrayList<String>();

			for (String syncStatement : syncStatements)
			{
				pendingChanges.add(STRINGS[6] + currentServer.getName() + STRINGS[7] + table.getName() + STRINGS[8] + syncStatement);
			}
		}
	}

	public void executePreImport(ImportInfo importInfo, IRootObject[] rootObjectsToImport, ImportTransactable transactionHandler) throws RepositoryException
	{
	}

	/**
	 * Reports the collected DDL once the import has finished.
	 */
	public void importingDone(ImportInfo importInfo, IRootObject[] rootObjectsToImport, ImportTransactable transactionHandler) throws RepositoryException
	{
		flushPendingChanges();
	}

	/**
	 * Messages are shown only when the user channel asks for data model changes, but the list is
	 * cleared in both cases, so a later flush never repeats them.
	 */
	protected void flushPendingChanges()
	{
		if (pendingChanges != null)
		{
			if (userChannel.getDisplayDataModelChange())
			{
				for (String pc : pendingChanges)
				{
					userChannel.info(pc, 1);
				}
			}
			pendingChanges.clear();
		}
	}

	public void importingFailed(ImportInfo importInfo, ImportTransactable transactionHandler, Exception error)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher#startImport(com.pritalia.j2db.util.xmlxport.ImportTransactable)
	 */
	public void startImport(ImportTransactable transactionHandler) throws RepositoryException
	{
	}

	/**
	 * Puts each name in single quotes and joins them with the `STRINGS[41]` separator: {"s1","s2"}
	 * gives 's1', then the separator, then 's2'. Null or empty input gives an empty string.
	 */
	private String formatNameList(String[] names)
	{
		StringBuilder buff = new StringBuilder();
		if (names != null && names.length > 0)
		{
			for (int i = 0; i < names.length; i++)
			{
				buff.append('\'');
				buff.append(names[i]);
				buff.append('\'');
				if (i < names.length - 1)
				{
					buff.append(STRINGS[41]);
				}
			}
		}
		return buff.toString();
	}

	/**
	 * Runs before every table, column or sequence creation. Answer 1 refuses and throws a message
	 * naming each non-null part; 2 allows the change; any other value is logged and fails with
	 * code 310.
	 */
	protected void checkDataModelChange(String serverName, String tableName, String columnName, String[] sequenceNames) throws RepositoryException
	{
		int allowDataModelChange = userChannel.getAllowDataModelChange();
		switch (allowDataModelChange)
		{
			case 1 :
			{
				StringBuilder message = new StringBuilder(STRINGS[111]);
				if (serverName != null) message.append(STRINGS[112]).append(serverName);
				if (tableName != null) message.append(STRINGS[110]).append(tableName);
				if (columnName != null) message.append(STRINGS[109]).append(columnName);
				if (sequenceNames != null) message.append(STRINGS[108]).append(formatNameList(sequenceNames));
				message.append(STRINGS[107]);
				throw new RepositoryException(message.toString());
			}
			case 2 :
				// return and change.
				break;
			default :
				logger.error(STRINGS[42] + allowDataModelChange);
				throw new RepositoryException(310);
		}
	}

	public void setStyleActiveRelease(IRootObject[] rootObjectsToImport) throws RepositoryException
	{
	}

	public void setAskForImportServerName(boolean b)
	{
		askForServerName = b;
	}

	public void checkMovedObjects(ImportInfo importInfo) throws RepositoryException, SQLException
	{

	}

	/**
	 * Hook called for every table that goes through the column merge, after the merge and before
	 * its column info is written; empty here.
	 */
	protected void onTableMetadata(ImportInfo importInfo, Table table, Boolean isMetaData)
	{

	}

	/**
	 * Runs `SolutionRunnable` on its own thread, named from the prefix and the solution name, and
	 * waits for it. The one-element arrays carry the client and any exception back from that
	 * thread; `join` makes those writes visible here. The client is shut down, and a captured
	 * exception is logged and reported; it ends the import only when `breakImportIfNeeded` is
	 * true. An interrupted wait takes the same path.
	 */
	protected void runSolutionCheck(final Solution solution, String threadPrefix, boolean breakImportIfNeeded) throws RepositoryException
	{
		try
		{
			final Exception[] ex = new Exception[1];
			final ISessionClient[] clients = new ISessionClient[1];
			Thread th = new Thread(new SolutionRunnable(this, clients, solution, ex), threadPrefix + STRINGS[40] + solution.getName());
			th.start();
			th.join();
			if (clients[0] != null)
			{
				clients[0].shutDown(true);
			}
			if (ex[0] != null)
			{
				throw ex[0];
			}
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[36] + threadPrefix + STRINGS[38] + solution.getName() + STRINGS[35], e);
			userChannel.info(STRINGS[39] + threadPrefix + STRINGS[38] + solution.getName() + STRINGS[18] + e.getMessage(), 3);
			if (breakImportIfNeeded)
			{
				throw new RepositoryException(STRINGS[37]);
			}
		}
	}

	/**
	 * Returns the characters of `s`; an input shorter than two characters has its first character
	 * XOR-ed with 0x7f.
	 */
	private static char[] unmask(String s)
	{
		char[] cs = s.toCharArray();
		if (cs.length < 2)
		{
			cs[0] ^= 0x7f;
		}
		return cs;
	}

	/**
	 * XORs each character in place with one of five fixed keys chosen by its position modulo 5,
	 * then returns the interned string.
	 */
	private static String decode(char[] cs)
	{
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 46;
					break;
				case 1 :
					key = 81;
					break;
				case 2 :
					key = 111;
					break;
				case 3 :
					key = 105;
					break;
				default :
					key = 127;
					break;
			}
			cs[i] ^= key;
			i++;
		}
		while (i < cs.length);
		return new String(cs).intern();
	}
}
