/*
 * Carries an imported solution's database side into live servers: it checks that server names
 * resolve, turns table and column definitions into schema changes, and writes blobs, translations,
 * metadata rows and sample rows. The import driver calls the overridden methods in stages that
 * share one ImportInfo. getRootObjectIdForImport and getRootObjectNameForImport fill in the id,
 * uuid and name that importRootObject then uses. checkDatabaseInfo records server-name
 * substitutions under key 8 of substitutionMap, and the database, i18n, metadata and sample-data
 * stages read those to find their target server. Dropped-sequence messages build up in
 * pendingDataModelChanges until importingDone shows and clears them.
 */
package com.pritalia.j2db.server.schema;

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
import com.pritalia.j2db.server.connection.DatabaseServer;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the repository-backed import stages on top of AbstractSolutionImporter, which supplies
 * userChannel, dataServer and clientId. Each data-model stage works on the named server first and
 * then on every valid data-model clone of it, so schema, metadata and sample rows reach both.
 */
public class DatabaseImportHandler extends AbstractSolutionImporter implements IXMLImportHandlerVersions11AndHigher
{
	/**
	 * Logger built at the end of the static block from a decoded name, so it is null while the
	 * message table is still being filled.
	 */
	protected static final Logger log;
	/**
	 * Filled once in the static block through the same unmask and decode path as the message
	 * table.
	 */
	protected static final String constantOne;
	protected static final String constantTwo;
	/**
	 * Message fragments and fixed names addressed by index, 123 entries, decoded once in the
	 * static block; callers join them with runtime values in StringBuilders, so an index matters
	 * only by where it is used.
	 */
	private static final String[] decodedStrings;
	/**
	 * Source of element ids, root-object metadata, servers and clone lists for every stage; the
	 * constructor guarantees it is never null.
	 */
	protected final AbstractRepository repository;
	/**
	 * When set through setAskForImportServerName, checkDatabaseInfo asks the user for a server
	 * name for every server referenced by the import, even names that resolve.
	 */
	private boolean askForImportServerName = false;

	public DatabaseImportHandler(VersionInfo importInfo, IDataServer dataServer, String clientId, IXMLImportUserChannel userChannel,
		AbstractRepository repository)
	{
		super(importInfo, dataServer, clientId, userChannel);
		// Fails at construction so that no import stage can reach a null repository halfway
		// through its work.
		if (repository == null) throw new IllegalArgumentException(decodedStrings[0]);
		this.repository = repository;
	}

	/**
	 * Reads each listed jar entry fully into memory while a MessageDigest hashes it, records the
	 * digest under the full entry name in uuids, then passes the bytes to storeBlob under a
	 * shortened key.
	 */
	@Override
	public void importBlobs(JarFile jarFile, List<String> blobIds, ImportInfo importInfo, Map<String, byte[]> uuids) throws IOException, RepositoryException,
		NoSuchAlgorithmException
	{
		userChannel.info(decodedStrings[60], 0);
		for (Iterator<String> idsIt = blobIds.iterator(); idsIt.hasNext();)
		{
			String file = idsIt.next();
			JarEntry jarEntry = jarFile.getJarEntry(file);
			// A fresh digest for each entry keeps the hashes of different blobs apart; digest()
			// below also resets it.
			MessageDigest digest = MessageDigest.getInstance(decodedStrings[59]);
			// The DigestInputStream updates the digest as streamCopy pulls bytes, so the hash is
			// complete only after the copy has finished.
			DigestInputStream input = new DigestInputStream(jarFile.getInputStream(jarEntry), digest);
			BufferedInputStream bin = new BufferedInputStream(input);
			ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
			try
			{
				Utils.streamCopy(bin, os);
			}
			finally
			{
				// Closing the outer buffered stream also closes the digest stream and the jar
				// entry stream it wraps.
				bin.close();
			}

			uuids.put(jarEntry.getName(), digest.digest());
			// Keeps only what follows the last '/' and drops as many trailing characters as
			// decodedStrings[58] has, so every blob entry name is expected to end with that
			// suffix; its length, not its content, sets the cut.
			file = file.substring(file.lastIndexOf('/') + 1, file.length() - decodedStrings[58].length());
			storeBlob(os.toByteArray(), file, importInfo);
			// A negative amount reports progress without a known share of the total, once per
			// blob.
			userChannel.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Default storage keeps the bytes in importInfo.blobIdMap under the uuid key; a repeated uuid
	 * replaces the earlier bytes, and subclasses may override this to store blobs elsewhere.
	 */
	protected void storeBlob(byte[] data, String uuid, ImportInfo importInfo) throws RepositoryException
	{
		importInfo.blobIdMap.put(uuid, data);
	}

	/**
	 * Resolves the repository id and final uuid of a root object before it is created;
	 * importRootObject later reads both from rootObjectInfo.
	 */
	@Override
	public void getRootObjectIdForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectInfo) throws RepositoryException
	{
		String uuidString = rootObjectInfo.info.elementInfo.uuid;

		int typeId = rootObjectInfo.info.elementInfo.typeId;
		String typeName = RepositoryHelper.getObjectTypeName(typeId);


		boolean isProtected = false;
		// Only type id 43 goes through the server registry's protection check; the result is ORed
		// into importInfo.isProtected, so once one root object is protected the flag stays true
		// for the rest of the import.
		if (typeId == 43)
		{
			isProtected = ApplicationServerRegistry.get().checkSolutionProtection(rootObjectInfo);
			importInfo.isProtected = importInfo.isProtected || isProtected;
		}

		int newID = -1;

		// A clean import gives the object a new identity: a protected object is refused, the uuid
		// must have a replacement in cleanImportUUIDMap or error 226 is thrown, and stored
		// revisions are dropped so the object starts without history.
		if (importInfo.cleanImport)
		{
			if (isProtected)
			{
				throw new RepositoryException(decodedStrings[64]);
			}
			UUID newUUID = (UUID)importInfo.cleanImportUUIDMap.get(uuidString);
			if (newUUID != null)
			{
				uuidString = newUUID.toString();
			}
			else
			{
				throw new RepositoryException(226);
			}
			rootObjectInfo.objectRevisions = null;
		}
		// The id is looked up with the uuid as it stands after any clean-import swap, so a clean
		// import resolves the new uuid and not the one in the file.
		newID = getObjectId(importInfo.cleanImport, uuidString);

		rootObjectInfo.id = newID;
		rootObjectInfo.uuid = UUID.fromString(uuidString);
		log.trace(new StringBuilder(decodedStrings[62]).append(typeName).append(decodedStrings[61]).append(newID).append(decodedStrings[66]).append(
			typeName).append(decodedStrings[65]).append(uuidString).append(decodedStrings[63]).toString());
	}

	/**
	 * Ignores isCleanImport and asks the repository to map the uuid string to an element id.
	 */
	@Override
	public int getObjectId(boolean isCleanImport, String objectUuid) throws RepositoryException
	{
		return repository.getElementIdForUUIDString(objectUuid);
	}

	/**
	 * Creates the root object from the name, id and uuid already put into rootObjectInfo by the id
	 * and name stages, so those must run first; the new object is also stored back into
	 * rootObjectInfo.
	 */
	@Override
	public IRootObject importRootObject(RootObjectImportInfo rootObjectInfo) throws IllegalAccessException, IntrospectionException,
		InvocationTargetException, RepositoryException
	{
		int typeId = rootObjectInfo.info.elementInfo.typeId;
		String typeName = RepositoryHelper.getObjectTypeName(typeId);
		userChannel.info(new StringBuilder(decodedStrings[55]).append(typeName).append('.').toString(), 0);

		rootObjectInfo.rootObject = repository.createNewRootObject(rootObjectInfo.name, typeId, rootObjectInfo.id, rootObjectInfo.uuid);

		log.trace(new StringBuilder(decodedStrings[57]).append(typeName).append(decodedStrings[56]).toString());

		return rootObjectInfo.rootObject;
	}

	/**
	 * Refuses the import when the repository already holds a root object of the same type and
	 * name, or any root object with the same uuid; the second message also names the existing
	 * object.
	 */
	@Override
	public void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectInfo) throws RepositoryException
	{
		UUID uuid = rootObjectInfo.uuid;
		String name = rootObjectInfo.info.name;
		int typeId = rootObjectInfo.info.elementInfo.typeId;
		String typeName = RepositoryHelper.getObjectTypeName(typeId);
		// The name check comes first, so a clash of both name and uuid is reported as a name
		// clash.
		if (repository.getRootObjectMetaData(name, typeId) != null)
		{
			throw new RepositoryException(new StringBuilder(decodedStrings[117]).append(typeName).append(decodedStrings[119]).append(name).append(
				decodedStrings[121]).toString());
		}
		RootObjectMetaData rootObjectMetaData = repository.getRootObjectMetaData(uuid);
		// No root object with this uuid exists, so the name and uuid are both free.
		if (rootObjectMetaData == null) return; // ok
		throw new RepositoryException(new StringBuilder(decodedStrings[120]).append(typeName).append(decodedStrings[118]).append(name).append(
			decodedStrings[122]).append(rootObjectMetaData.getName()).append(decodedStrings[90]).toString());
	}

	/**
	 * Property values pass through unchanged in this handler.
	 */
	@Override
	public String getPropertyValue(String value)
	{
		return value;
	}

	/**
	 * Always reports that no deleted object exists, so the caller has nothing to restore here.
	 */
	@Override
	public IPersist loadDeletedObjectByElementId(IRootObject solution, int columnValue, ISupportChilds parent) throws RepositoryException,
		IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		return null;
	}

	/**
	 * Sets the root object's final name and, only when it differs from the name in the file,
	 * records old-to-new under the solution id in substitutionMap, creating that inner map on
	 * first use; for example renaming "crm" to "crm2" stores crm→crm2.
	 */
	public void addSubstitutionName(ImportInfo importInfo, String newName, RootObjectImportInfo rootObjectInfo, int solutionId)
	{
		if (!rootObjectInfo.info.name.equals(newName))
		{
			// solutionId is boxed to an Integer key, the same key space in which server names live
			// under Integer 8.
			Map substitutions = (Map)importInfo.substitutionMap.get(solutionId);
			if (substitutions == null)
			{
				substitutions = new HashMap();
				importInfo.substitutionMap.put(solutionId, substitutions);
			}
			substitutions.put(rootObjectInfo.info.name, newName);
		}
		rootObjectInfo.name = newName;
	}

	/**
	 * Makes sure every server named in databaseInfoMap resolves to a valid, enabled repository
	 * server, asking the user until one does, and records any rename under substitutionMap key 8
	 * for the later stages.
	 */
	@Override
	public void checkDatabaseInfo(ImportInfo importInfo, ImportTransactable importTransactable) throws RepositoryException
	{
		userChannel.info(decodedStrings[1], 0);
		for (Iterator iter = importInfo.databaseInfoMap.keySet().iterator(); iter.hasNext();)
		{
			String serverName = (String)iter.next();
			/*solution db server name usage may need translating */
			Map substitutions = (Map)importInfo.substitutionMap.get(Integer.valueOf(8));
			if (substitutions != null)
			{
				String newName = (String)substitutions.get(serverName);
				if (newName != null) serverName = newName;
			}
			if (askForImportServerName)
			{
				serverName = userChannel.askServerForImportUserData(serverName);
				// A null answer means the user gave no name, and error 403 ends the check.
				if (serverName == null)
				{
					throw new RepositoryException(403);
				}
			}
			IServerInternal serverProxy = null;

			// Holds the name after substitution and any first prompt; the rename recorded at the
			// end maps this name, not the raw key of databaseInfoMap, to the final one.
			String originalServerName = serverName;
			// One fixed name, decodedStrings[5], is never looked up directly; the user is asked
			// for the repository server to use in its place.
			if (decodedStrings[5].equals(serverName))
			{
				serverName = userChannel.askServerForRepositoryUserData();
				if (serverName == null)
				{
					throw new RepositoryException(403);
				}
			}
			serverProxy = (IServerInternal)repository.getServer(serverName);
			log.trace(new StringBuilder(decodedStrings[4]).append(serverProxy).append(decodedStrings[3]).append(serverName).append("").toString()); //$NON-NLS-1$
			// keep asking the user until a usable server is found
			while (serverProxy == null || !serverProxy.isValid() || !serverProxy.getConfig().isEnabled())
			{
				// Answer 1 cancels with 403, 5 retries the same name, 4 takes a new name from the
				// channel, and any other answer is logged and ends with 310; for example answering
				// 4 and then giving a valid "db2" leaves the loop with serverName "db2".
				int action = userChannel.askUnknownServerAction(serverName);
				switch (action)
				{
					case 1 :
						throw new RepositoryException(403);
					case 5 :
						serverProxy = (DatabaseServer)repository.getServer(serverName);
						break;
					case 4 :
						serverName = userChannel.getNewName();
						serverProxy = (DatabaseServer)repository.getServer(serverName);
						break;
					default :
						log.error(new StringBuilder(decodedStrings[2]).append(action).toString());
						throw new RepositoryException(310);
				}
			}
			// Only a changed name is recorded, creating the key 8 map if needed, so a server that
			// resolved at once adds no entry.
			if (!originalServerName.equals(serverName))
			{
				Map substitutions2 = (Map)importInfo.substitutionMap.get(Integer.valueOf(8));
				if (substitutions2 == null)
				{
					substitutions2 = new HashMap();
					importInfo.substitutionMap.put(Integer.valueOf(8), substitutions2);
				}
				substitutions2.put(originalServerName, serverName);
			}


			// Reports progress once for each server entry.
			userChannel.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Applies every table definition of the import to each target server and its clones: creates
	 * missing tables and columns, compares existing ones and warns about differences it does not
	 * change, syncs each table with the database, then copies column info and creates missing
	 * sequences. An exception thrown while syncing ends the whole stage.
	 */
	@Override
	public void importDatabaseInfo(ImportInfo importInfo, ImportTransactable importTransactable) throws Exception
	{
		// Collects the column definitions whose column was created here or had no column info; it
		// lives across all servers and tables, so a definition once added stays in it for the
		// clones too.
		Set newColumns = new HashSet();
		// The dummy validator lets new tables and columns take exactly the names from the import.
		IValidateName nameValidator = DummyValidator.INSTANCE;
		userChannel.info(decodedStrings[89], 0);

		for (Iterator tit = importInfo.databaseInfoMap.entrySet().iterator(); tit.hasNext();)
		{
			Map.Entry e = (Map.Entry)tit.next();
			String serverName = (String)e.getKey();
			Set tables = (Set)e.getValue();

			// Null means the user has not been asked yet; each is asked at most once per server
			// entry, and the answer covers the target server and all of its clones.
			Boolean overrideSequenceTypes = null;
			Boolean overrideDefaultValues = null;
			/*solution db server name usage may need translating */
			Map substitutions = (Map)importInfo.substitutionMap.get(Integer.valueOf(8));
			if (substitutions != null)
			{
				String newName = (String)substitutions.get(serverName);
				if (newName != null) serverName = newName;
			}
			IServerInternal server = null;
			server = (IServerInternal)repository.getServer(serverName);
			log.trace(new StringBuilder(decodedStrings[4]).append(server).append(decodedStrings[3]).append(serverName).append("").toString()); //$NON-NLS-1$
			// checkDatabaseInfo should already have resolved every server, so a missing or
			// unusable one here fails with 403 and is not asked about again.
			if (server == null || !server.isValid() || !server.getConfig().isEnabled())
			{
				throw new RepositoryException(403);
			}

			List<IServerInternal> serversToDiffTarget = new ArrayList<IServerInternal>();
			IServer[] clones = repository.getValidDataModelCloneServers(server.getName());
			if (clones != null)
			{
				for (IServer clone : clones)
				{
					serversToDiffTarget.add((IServerInternal)clone);
				}
			}
			// The target is inserted at position 0 after the clones are added, so its changes and
			// warnings come before those of the clones.
			serversToDiffTarget.add(0, server);//target goes first

			for (IServerInternal toDiff : serversToDiffTarget)
			{
				for (Iterator it = tables.iterator(); it.hasNext();)
				{
					TableDef tableDefinition = (TableDef)it.next();
					Table table = null;
					boolean addedTable = false;
					// Table type 1 with the user choosing to skip view updates: an in-memory Table
					// is built from the definition and only its column info is written, with no
					// table sync against the database.
					if (tableDefinition.tableType == 1 && userChannel.getSkipDatabaseViewsUpdate())
					{
						table = new Table(toDiff.getConfig().getServerName(), tableDefinition.name, true, tableDefinition.tableType, null, null);
						for (Iterator cit = tableDefinition.columnInfoDefSet.iterator(); cit.hasNext();)
						{
							ColumnInfoDef columnDef = (ColumnInfoDef)cit.next();
							Column column = new Column(table, columnDef.name, columnDef.columnType.getSqlType(), columnDef.columnType.getLength(),
								columnDef.columnType.getScale(), true);
							column.setAllowNull(columnDef.allowNull);
							// Bit 1 of the column flags marks the database primary key.
							if ((1 & columnDef.flags) > 0)
							{
								column.setDatabasePK(true);
							}
							column.setFlags(columnDef.flags);
							table.addColumn(column);

							// Each column info gets a new element id from the repository.
							int columnInfoId = repository.getNewElementID(null);
							ColumnInfo columnInfo = new ColumnInfo(columnInfoId, false);
							columnInfo.setAutoEnterType(columnDef.autoEnterType);
							columnInfo.setAutoEnterSubType(columnDef.autoEnterSubType);
							columnInfo.setDefaultValue(columnDef.defaultValue);
							columnInfo.setLookupValue(columnDef.lookupValue);
							columnInfo.setTitleText(columnDef.titleText);
							columnInfo.setDescription(columnDef.description);
							columnInfo.setConverterProperties(columnDef.converterProperties);
							columnInfo.setConverterName(columnDef.converterName);
							columnInfo.setForeignType(columnDef.foreignType);
							columnInfo.setValidatorProperties(columnDef.validatorProperties);
							columnInfo.setValidatorName(columnDef.validatorName);
							columnInfo.setDefaultFormat(columnDef.defaultFormat);
							columnInfo.setDataProviderID(columnDef.dataProviderID);
							columnInfo.setContainsMetaData(columnDef.containsMetaData);
							columnInfo.setConfiguredColumnType(columnDef.columnType);
							columnInfo.setElementTemplateProperties(columnDef.elementTemplateProperties);

							columnInfo.setDatabaseSequenceName(columnDef.databaseSequenceName);
							columnInfo.setPreSequenceChars(columnDef.preSequenceChars);
							columnInfo.setPostSequenceChars(columnDef.postSequenceChars);
							columnInfo.setSequenceStepSize(columnDef.sequenceStepSize);
							columnInfo.flagChanged();
							column.setColumnInfo(columnInfo);
						}
						table.setInitialized(true);

						// Column info already stored for the table is removed through every
						// manager first, so updateAllColumnInfo writes only what the definition
						// holds.
						IColumnInfoManager[] columnInfoManagers = toDiff.getServerManager().getColumnInfoManagers(toDiff.getConfig().getServerName());
						if (columnInfoManagers != null)
						{
							for (IColumnInfoManager columnInfoManager : columnInfoManagers)
							{
								columnInfoManager.removeAllColumnInfo(table);
							}
						}
						toDiff.updateAllColumnInfo(table);
						continue;
					}
					// The normal path: reuse the table if the server knows it, else create it
					// after checkDataModelChangeAllowed, which throws when the user forbids
					// changes.
					table = toDiff.getTable(tableDefinition.name);
					addedTable = false;
					if (table == null)
					{
						checkDataModelChangeAllowed(toDiff.getName(), tableDefinition.name, null, null);
						userChannel.info(new StringBuilder(decodedStrings[92]).append(tableDefinition.name).append(decodedStrings[15]).append(toDiff.getName()).append(decodedStrings[90]).toString(),
							1);
						addedTable = true;
						table = toDiff.createNewTable(nameValidator, tableDefinition.name, false);
					}
					// Registered with the transactable whether it is new or existing.
					importTransactable.addTable(toDiff, table);

					// A table type that differs is only reported at level 2; the existing type is
					// kept.
					if (table.getTableType() != tableDefinition.tableType)
					{
						userChannel.info(new StringBuilder(decodedStrings[85]).append(table.getName()).append(decodedStrings[108]).append(
							table.getServerName()).append(decodedStrings[82]).append(Table.getTableTypeAsString(table.getTableType())).append(
								decodedStrings[100]).append(Table.getTableTypeAsString(tableDefinition.tableType)).append(decodedStrings[87]).toString(),
							2);
					}
					// A null isMetaData leaves the table's current mark as it is.
					if (tableDefinition.isMetaData != null) table.setMarkedAsMetaData(tableDefinition.isMetaData.booleanValue());

					// Columns whose sequence or default value must stay as the database has it;
					// the assignment pass after the sync skips those fields for them.
					Set changedSequenceTypes = new HashSet(); // contains ColumnInfoDefs
					Set changedDefaultValues = new HashSet(); // contains ColumnInfoDefs

					for (Iterator cit = tableDefinition.columnInfoDefSet.iterator(); cit.hasNext();)
					{
						ColumnInfoDef columnDef = (ColumnInfoDef)cit.next();

						Column column = table.getColumn(columnDef.name);
						// A second lookup runs only when the first found nothing and Ident reports
						// the name as a keyword.
						if (column == null && Ident.checkIfKeyword(columnDef.name))
						{
							column = table.getColumn("" + columnDef.name);
						}
						boolean addedColumn = false;
						if (column == null)
						{
							checkDataModelChangeAllowed(toDiff.getName(), table.getName(), columnDef.name, null);
							addedColumn = true;
							// A new column takes its SQL type, length and scale from the
							// definition, its primary key bit from flag bit 1, and its
							// nullability.
							column = table.createNewColumn(nameValidator, columnDef.name, columnDef.columnType.getSqlType(), columnDef.columnType.getLength(),
								columnDef.columnType.getScale());
							column.setDatabasePK((columnDef.flags & 1) != 0);
							column.setAllowNull(columnDef.allowNull);
							userChannel.info(new StringBuilder(decodedStrings[94]).append(columnDef.name).append(decodedStrings[103]).append(
								tableDefinition.name).append(decodedStrings[15]).append(toDiff.getName()).append(decodedStrings[90]).toString(), 1);
						}

						else
						{
							// Differences are checked only when the types are not compatible and
							// the existing type is not in the definition's list of compatible
							// types; the column itself is never retyped here.
							if (!Column.isColumnInfoCompatible(column.getConfiguredColumnType(), columnDef.columnType, true) && (columnDef.compatibleColumnTypes == null || !columnDef.compatibleColumnTypes.contains(column.getColumnType())))
							{
								int currentType = column.getDataProviderType();
								int wantedType = Column.mapToDefaultType(columnDef.columnType.getSqlType());
								if (currentType != wantedType)
								{
									userChannel.info(new StringBuilder(decodedStrings[98]).append(columnDef.name).append(decodedStrings[80]).append(
										tableDefinition.name).append(decodedStrings[15]).append(toDiff.getName()).append(decodedStrings[70]).append(Column.getDisplayTypeString(currentType)).append(decodedStrings[69]).append(Column.getDisplayTypeString(wantedType)).append("").toString(),
										2);
								}
								// A definition length of 0 sets no length, so only a positive
								// length larger than the current one gives a warning; for example
								// 50 against 100 warns, 50 against 0 does not.
								if (column.getLength() < columnDef.columnType.getLength() && columnDef.columnType.getLength() != 0)
								{
									userChannel.info(new StringBuilder(decodedStrings[98]).append(columnDef.name).append(decodedStrings[80]).append(
										tableDefinition.name).append(decodedStrings[15]).append(toDiff.getName()).append(decodedStrings[93]).append(column.getLength()).append(decodedStrings[99]).append(columnDef.columnType.getLength()).append("").toString(),
										2);
								}
							}
							// The low two flag bits give the wanted row-ident type.
							int wantedRowIdentType = columnDef.flags & 3;
							if (column.getRowIdentType() != wantedRowIdentType)
							{
								// For views (type 1) an unmarked column is raised to 2, and a
								// marked column is cleared only when the definition wants 0.
								if (table.getTableType() == 1)
								{
									if (column.getRowIdentType() == 0)
									{
										column.setRowIdentType(2);
									}
									else if (wantedRowIdentType == 0)
									{
										column.setRowIdentType(0);
										userChannel.info(new StringBuilder(decodedStrings[72]).append(columnDef.name).append(decodedStrings[80]).append(
											tableDefinition.name).append(decodedStrings[15]).append(toDiff.getName()).append("").toString(),
											1);
									}
								}
								else if (column.getRowIdentType() == 0)
								{
									// An unmarked column of a table already in the database gets
									// 2, while a table not yet in the database takes the wanted
									// value as it is.
									if (table.getExistInDB())
									{
										column.setRowIdentType(2);
									}
									else
									{
										column.setRowIdentType(wantedRowIdentType);
									}
								}
								else
								{
									// Current 2 with wanted 1 is left unchanged.
									if (column.getRowIdentType() == 2 && wantedRowIdentType == 1)
									{
//keep unique
									}
									else if ((wantedRowIdentType & 2) != (column.getRowIdentType() & 2))
									{
										// XOR with 2 flips only bit 2; for example current 1 and
										// wanted 2 differ in bit 2, so it becomes 3, which still
										// differs from 2 and leads to the warning below, while
										// current 3 and wanted 1 flips to 1 and matches.
										column.setRowIdentType(column.getRowIdentType() ^ 2);
										userChannel.info(new StringBuilder(decodedStrings[83]).append(columnDef.name).append(decodedStrings[80]).append(
											tableDefinition.name).append(decodedStrings[15]).append(toDiff.getName()).append("").toString(),
											1);
									}

									if (column.getRowIdentType() != wantedRowIdentType)
									{
										userChannel.info(new StringBuilder(decodedStrings[98]).append(columnDef.name).append(decodedStrings[80]).append(
											tableDefinition.name).append(decodedStrings[15]).append(toDiff.getName()).append(decodedStrings[81]).append(Column.getFlagsString(
												column.getRowIdentType())).append(decodedStrings[71]).append(Column.getFlagsString(wantedRowIdentType)).append(decodedStrings[109]).toString(),
											2);
									}
								}
							}

							// Every flag bit above the low two comes from the definition while the
							// low two row-ident bits are kept; for example definition 0b1101 and
							// column 0b0010 give 0b1110.
							int pfobits = columnDef.flags & ~3;
							if ((column.getFlags() & ~3) != pfobits)
								column.setFlags(pfobits | (column.getFlags() & 3));

							// A nullability difference is only reported; the column's setting is
							// not changed.
							if (column.getAllowNull() != columnDef.allowNull)
							{
								userChannel.info(new StringBuilder(decodedStrings[98]).append(columnDef.name).append(decodedStrings[80]).append(
									tableDefinition.name).append(decodedStrings[15]).append(toDiff.getName()).append(decodedStrings[91]).append(
										column.getAllowNull() ? decodedStrings[77] : decodedStrings[74]).append(decodedStrings[96]).append(
											columnDef.allowNull ? decodedStrings[73] : decodedStrings[106]).append("").toString(), 2);
							}
						}

						ColumnInfo columnInfo = column.getColumnInfo();
						if (addedColumn || columnInfo == null)
						{
//remember columns that are new or have no column info yet
							newColumns.add(columnDef);
						}

						// True when the column is new, has no column info, or its auto-enter type,
						// subtype or sequence name differ from the definition.
						boolean autoEnterSameDataChanged = (!addedColumn && columnInfo != null && columnInfo.hasSameAutoEnterType(columnDef.autoEnterType, columnDef.autoEnterSubType, columnDef.databaseSequenceName)) ? false : true;
						if (autoEnterSameDataChanged)
						{
							if (!addedTable && !addedColumn && columnInfo != null)
							{
								// Auto-enter type 2 asks about overriding sequences and any other
								// non-plain type asks about default values, each at most once per
								// server entry; only answer 2 counts as yes.
								if (columnInfo.getAutoEnterType() == 2)
								{
									if (overrideSequenceTypes == null)
									{
										overrideSequenceTypes = (userChannel.askOverrideSequenceTypes(toDiff.getName()) == 2);
									}
								}
								else if (!columnInfo.hasSameAutoEnterType(0, 0, null) && overrideDefaultValues == null)
								{
									overrideDefaultValues = (userChannel.askOverrideDefaultValues(toDiff.getName()) == 2);
								}
							}
							// An existing sequence column the user chose not to override keeps its
							// sequence; the definition is marked so its auto-enter fields are
							// skipped later, and continue also skips setSequenceType below.
							if (!addedTable &&
								!addedColumn &&
								columnInfo != null &&
								columnInfo.getAutoEnterType() == 2 &&
								!(overrideSequenceTypes != null && overrideSequenceTypes.booleanValue() == true))
							{
								userChannel.info(new StringBuilder(decodedStrings[68]).append(columnDef.name).append(decodedStrings[80]).append(
									tableDefinition.name).append(decodedStrings[15]).append(toDiff.getName()).append(decodedStrings[90]).toString(),
									2);

								changedSequenceTypes.add(columnDef);
								continue;
							}
							// The same rule for existing columns with a non-zero, non-sequence
							// auto-enter type when default values are not overridden.
							if (!addedTable &&
								!addedColumn &&
								columnInfo != null &&
								columnInfo.getAutoEnterType() != 2 &&
								columnInfo.getAutoEnterType() != 0 &&
								!(overrideDefaultValues != null && overrideDefaultValues.booleanValue() == true))
							{
								userChannel.info(new StringBuilder(decodedStrings[76]).append(columnDef.name).append(decodedStrings[80]).append(
									tableDefinition.name).append(decodedStrings[15]).append(toDiff.getName()).append(decodedStrings[90]).toString(),
									2);
								changedDefaultValues.add(columnDef);
								continue;
							}

							if (columnDef.autoEnterType == 2)
							{
								int subType = columnDef.autoEnterSubType;
								// A sequence subtype the server cannot provide falls back to
								// subtype 0 with a warning, and the definition is marked as
								// changed.
								if (!toDiff.supportsSequenceType(subType, null))
								{
									userChannel.info(new StringBuilder(decodedStrings[88]).append(columnDef.name).append(decodedStrings[80]).append(
										tableDefinition.name).append(decodedStrings[15]).append(
											toDiff.getName()).append(decodedStrings[67]).append(ColumnInfo.getSeqDisplayTypeString(subType)).append(
												decodedStrings[79]).append(ColumnInfo.getSeqDisplayTypeString(0)).append(decodedStrings[97]).toString(),
										2);
									changedSequenceTypes.add(columnDef);
									subType = 0;
								}
								else if (subType == 2 && table.getExistInDB())
								{
									if (!addedTable && !(overrideSequenceTypes != null && overrideSequenceTypes.booleanValue() == true))
									{
										userChannel.info(new StringBuilder(decodedStrings[88]).append(columnDef.name).append(decodedStrings[80]).append(
											tableDefinition.name).append(
												decodedStrings[15]).append(
													toDiff.getName()).append(decodedStrings[67]).append(ColumnInfo.getSeqDisplayTypeString(subType)).append(
														decodedStrings[105]).append(ColumnInfo.getSeqDisplayTypeString(0)).append(decodedStrings[97]).toString(),
											2);
										changedSequenceTypes.add(columnDef);
										subType = 0;
									}
									else
									{
										userChannel.info(new StringBuilder(decodedStrings[110]).append(ColumnInfo.getSeqDisplayTypeString(
											2)).append(decodedStrings[86]).append(columnDef.name).append(decodedStrings[80]).append(
												tableDefinition.name).append(decodedStrings[15]).append(toDiff.getName()).append(decodedStrings[78]).toString(),
											2);
									}
								}
								column.setSequenceType(subType);
							}
						}

					}
					try
					{
						// The first sync writes the structural changes; any sequences it drops are
						// kept for the report at importingDone.
						String[] removedDBSequences = toDiff.syncTableObjWithDB(table,
							false,
							false,
							null);
						recordDataModelChange(toDiff, table, removedDBSequences);
					}
					catch (Exception e1)
					{
						// Undo for a failed sync: an existing table loses the columns added here
						// that are not yet in the database, and a table created here is removed if
						// it never reached the database; errors from this undo are only logged,
						// and the sync error is rethrown.
						try
						{
							if (!addedTable)
							{
								for (Iterator cit = tableDefinition.columnInfoDefSet.iterator(); cit.hasNext();)
								{
									ColumnInfoDef columnDef = (ColumnInfoDef)cit.next();
									Column column = table.getColumn(columnDef.name);
									if (column != null && !column.getExistInDB())
									{
										table.removeColumn(column);
									}
								}
							}
							if (addedTable && !table.getExistInDB())
							{
								String[] removedDBSequences = toDiff.removeTable(table);
								recordDataModelChange(toDiff, table, removedDBSequences);
							}
						}
						catch (Exception e2)
						{
							log.error("", e2); //$NON-NLS-1$
						}
						throw e1;
					}

					// assign value after table is synched
					for (Iterator cit = tableDefinition.columnInfoDefSet.iterator(); cit.hasNext();)
					{
						ColumnInfoDef columnDef = (ColumnInfoDef)cit.next();
						Column column = table.getColumn(columnDef.name);
						if (column == null && Ident.checkIfKeyword(columnDef.name))
						{
							column = table.getColumn("" + columnDef.name);
						}
						if (column == null)
						{
							throw new RepositoryException(new StringBuilder(decodedStrings[95]).append(columnDef.name).append(decodedStrings[75]).append(
								tableDefinition.name).append(decodedStrings[102]).append(serverName).append(decodedStrings[101]).toString());
						}
						ColumnInfo columnInfo = column.getColumnInfo();
						if (columnInfo != null)
						{
							// Auto-enter fields are copied only for definitions in neither changed
							// set, and default and lookup values only when the definition is not
							// in changedDefaultValues; the other fields are always copied.
							if (!changedDefaultValues.contains(columnDef))
							{
								if (!changedSequenceTypes.contains(columnDef))
								{
									columnInfo.setAutoEnterType(columnDef.autoEnterType);
									columnInfo.setAutoEnterSubType(columnDef.autoEnterSubType);
								}
								columnInfo.setDefaultValue(columnDef.defaultValue);
								columnInfo.setLookupValue(columnDef.lookupValue);
							}
							columnInfo.setTitleText(columnDef.titleText);
							columnInfo.setDescription(columnDef.description);
							columnInfo.setConverterProperties(columnDef.converterProperties);
							columnInfo.setConverterName(columnDef.converterName);
							columnInfo.setForeignType(columnDef.foreignType);
							columnInfo.setValidatorProperties(columnDef.validatorProperties);
							columnInfo.setValidatorName(columnDef.validatorName);
							columnInfo.setDefaultFormat(columnDef.defaultFormat);
							columnInfo.setDataProviderID(columnDef.dataProviderID);
							columnInfo.setContainsMetaData(columnDef.containsMetaData);
							columnInfo.setConfiguredColumnType(columnDef.columnType);
							columnInfo.setElementTemplateProperties(columnDef.elementTemplateProperties);

							// When the real type differs from the configured one it is stored as
							// compatible, so the next import does not report the same difference.
							if (column.getColumnType() != columnDef.columnType)
							{
								columnInfo.addCompatibleColumnType(column.getColumnType());
							}

							if (newColumns.contains(columnDef))
							{
								// New columns take every flag from the definition except bit 1,
								// which keeps the primary key state set when the column was
								// created.
								column.setFlags((columnDef.flags & ~1) | (column.getFlags() & 1));
							}

							// Sequence details are copied only for a sequence column whose
							// definition was not marked as changed.
							if (columnInfo.getAutoEnterType() == 2 && !changedSequenceTypes.contains(columnDef))
							{
								// The sequence name follows the definition only for subtype 1, and
								// only when the column is new or the name differs.
								boolean wantedTNSChanged = columnDef.autoEnterSubType == 1 &&
									(newColumns.contains(columnDef) || !Utils.stringSafeEquals(columnInfo.getDatabaseSequenceName(), columnDef.databaseSequenceName));
								// Prefix and suffix characters are copied when the column is new
								// or either of them differs; the step size when the column is new
								// or the step differs.
								boolean wantedNTChanged = !newColumns.contains(columnDef) &&
									(Utils.stringSafeEquals(columnInfo.getPreSequenceChars(), columnDef.preSequenceChars) && Utils.stringSafeEquals(
										columnInfo.getPostSequenceChars(), columnDef.postSequenceChars)) ? false : true;
								boolean wantedStepChanged = !newColumns.contains(columnDef) && columnInfo.getSequenceStepSize() == columnDef.sequenceStepSize ? false
									: true;

								if (wantedTNSChanged)
								{
									columnInfo.setDatabaseSequenceName(columnDef.databaseSequenceName);
								}
								if (wantedNTChanged)
								{
									columnInfo.setPreSequenceChars(columnDef.preSequenceChars);
									columnInfo.setPostSequenceChars(columnDef.postSequenceChars);
								}
								if (wantedStepChanged)
								{
									columnInfo.setSequenceStepSize(columnDef.sequenceStepSize);
								}
							}


							columnInfo.flagChanged();
						}
					}
					// applyMetaDataFlag runs before updateAllColumnInfo, so an override can adjust
					// the table before its column info is stored.
					applyMetaDataFlag(importInfo, table, tableDefinition.isMetaData);
					toDiff.updateAllColumnInfo(table);
					// Sequences the database still lacks are created only if data-model changes
					// are allowed; the result of createMissingDBSequences is recorded like dropped
					// ones.
					String[] missingDBSequences = toDiff.getMissingDBSequences(table);
					if (missingDBSequences != null && missingDBSequences.length > 0)
					{
						checkDataModelChangeAllowed(toDiff.getName(), table.getName(), null, missingDBSequences);
						recordDataModelChange(toDiff, table, toDiff.createMissingDBSequences(table));
						userChannel.info(new StringBuilder(decodedStrings[104]).append(quoteNames(missingDBSequences)).append(decodedStrings[84]).append(
							table.getName()).append(decodedStrings[107]).append(toDiff.getName()).append(decodedStrings[90]).toString(), 1);
					}
				}
				// Reports progress once for each target or clone server after all its tables are
				// done.
				userChannel.notifyWorkDone(-1.0F);
			}
		}
	}

	/**
	 * Revision, security and user information are not imported by this handler.
	 */
	@Override
	public void importRevisionInfo(ImportInfo importInfo) throws RepositoryException
	{
	}

	@Override
	public void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo rootObjectInfo) throws PritaliaException
	{
	}

	@Override
	public void importUserInfo(Set<UserInfo> userInfoSet)
	{
	}

	/**
	 * Translations can be stored only through a data server and client id; without either the user
	 * gets a level 2 message and false.
	 */
	@Override
	public boolean checkI18NStorage()
	{
		if (dataServer == null || clientId == null)
		{
			userChannel.info(decodedStrings[47], 2);
			return false;
		}
		return true;
	}

	/**
	 * Writes imported translation messages into the i18n table on the server, after any key 8
	 * server substitution, creating the table when it is missing.
	 */
	@Override
	public void handleI18NImport(ImportInfo importInfo, String serverName, String i18nTableName, TreeMap<String, I18NUtil.MessageEntry> messageMap)
		throws Exception
	{
		/*solution db server name usage may need translating */
		Map substitutions = (Map)importInfo.substitutionMap.get(Integer.valueOf(8));
		if (substitutions != null && substitutions.containsKey(serverName))
		{
			serverName = (String)substitutions.get(serverName);
		}

		DatabaseServer server = (DatabaseServer)repository.getServer(serverName);

		// A missing server is only reported at level 3, and the messages are skipped.
		if (server == null)
		{
			userChannel.info(new StringBuilder(decodedStrings[113]).append(i18nTableName).append(decodedStrings[15]).append(serverName).append(
				decodedStrings[116]).toString(), 3);
			return;
		}

		Table table = server.getTable(i18nTableName);
		if (table == null)
		{
			// create table only if it doesn't already exist
			IValidateName nameValidator = DummyValidator.INSTANCE;

			// The new table gets four columns: a key column named from the table name plus a fixed
			// suffix, and three columns with type code 12 and lengths 150, 5 and 2000; the sync
			// then creates it in the database.
			table = server.createNewTable(nameValidator, i18nTableName, false);
			table.createNewColumn(nameValidator, i18nTableName + decodedStrings[111], 4, 0,
				false, true);
			table.createNewColumn(nameValidator, decodedStrings[112], 12, 150, false);
			table.createNewColumn(nameValidator, decodedStrings[115], 12, 5, true);
			table.createNewColumn(nameValidator, decodedStrings[114], 12, 2000, true);

			server.syncTableObjWithDB(table, false, false, null);
		}
		// The channel decides whether only new keys are inserted.
		I18NUtil.writeMessagesToRepository(serverName, i18nTableName, repository, dataServer, clientId, messageMap, userChannel.getInsertNewI18NKeysOnly(),
			true, null, null, null);
		// Sequences are synced after the rows are written, so they start from the values now in
		// the table.
		server.syncColumnSequencesWithDB(table);
	}

	/**
	 * Upserts metadata table contents from the import into each target server and its clones, one
	 * transaction per table and server, after the user agrees with answer 2. Each problem is
	 * reported and skips only that table on that server.
	 */
	@Override
	public void importMetaData(ImportInfo importInfo)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				userChannel.info(decodedStrings[16], 2);
				return;
			}

			userChannel.info(decodedStrings[22], 0);

			// No metadata section in the import means there is nothing to do, reported at level 0.
			if (importInfo.metadataMap == null)
			{
				userChannel.info(decodedStrings[24], 0);
				return;
			}

			int importmetadata = userChannel.askImportMetaData();
			if (importmetadata != 2)
			{
				userChannel.info(decodedStrings[31], 1);
				return;
			}

			for (Iterator it1 = importInfo.metadataMap.entrySet().iterator(); it1.hasNext();)
			{
				Map.Entry entry = (Map.Entry)it1.next();
				String serverName = (String)entry.getKey();

				/*solution db server name usage may need translating */
				Map substitutions = (Map)importInfo.substitutionMap.get(Integer.valueOf(8));
				if (substitutions != null && substitutions.containsKey(serverName))
				{
					serverName = (String)substitutions.get(serverName);
				}

				IServerInternal mainServer = (IServerInternal)repository.getServer(serverName);
				// A server missing from the repository is skipped without a message.
				if (mainServer == null)
				{
					continue;
				}

				List serversToDiffTarget = new ArrayList();
				serversToDiffTarget.add(mainServer);
				IServer[] clones = repository.getValidDataModelCloneServers(mainServer.getName());
				if (clones != null)
				{
					for (IServer clone : clones)
					{
						serversToDiffTarget.add((IServerInternal)clone);
					}
				}

				Set metadataDefs = (Set)entry.getValue();

				for (Iterator it2 = metadataDefs.iterator(); it2.hasNext();)
				{
					final MetadataDef metadataDef = (MetadataDef)it2.next();
					final String tableDataSource = metadataDef.dataSource;

					// The stored data source gives the table name; the server part is replaced by
					// the resolved serverName, so the row data follow any substitution.
					String[] tableServernameTableName = DataSourceUtils.getDBServernameTablename(tableDataSource);
					if (tableServernameTableName == null)
					{
						userChannel.info(new StringBuilder(decodedStrings[28]).append(tableDataSource).append(decodedStrings[12]).toString(),
							2);
						continue;
					}

					String tableName = tableServernameTableName[1];
					final String tableFullName = DataSourceUtils.createDBTableDataSource(serverName, tableName);

					final BufferedDataSet metadataContents;
					try
					{
						// JSON that cannot be parsed skips this table on every server, with a
						// level 3 message.
						metadataContents = MetaDataUtils.deserializeTableMetaDataContents(metadataDef.tableMetaData);
					}
					catch (JSONException e)
					{
						Debug.error(e);
						userChannel.info(new StringBuilder(decodedStrings[27]).append(tableFullName).append(decodedStrings[26]).append(e.getMessage()).toString(),
							3);
						continue;
					}

					final String[] existingColumnNames = metadataContents.getColumnNames();

					// Label for continue statements that give up on one server and move on to the
					// next clone.
					serverLoop :
					for (Iterator it3 = serversToDiffTarget.iterator(); it3.hasNext();)
					{
						IServerInternal server = (IServerInternal)it3.next();

						String transaction_id = null;
						try
						{
							final Table table = server.getTable(tableName);
							if (table == null)
							{
								userChannel.info(new StringBuilder(decodedStrings[28]).append(tableFullName).append(decodedStrings[15]).append(
									server.getName()).append(decodedStrings[18]).toString(), 2);
								continue;
							}

							// The table's row-ident columns serve as the primary key for matching
							// imported rows against stored ones.
							List<String> pkColumnNames = Utils.asList(table.getRowIdentColumnNames());

							// build query selecting primary key
							final QueryTable queryTable = new QueryTable(table.getSQLName(), table.getDataSource(), table.getCatalog(), table.getSchema());
							final Map<String, QueryColumn> nameToQTColumn = new LinkedHashMap<String, QueryColumn>();
							final Map<QueryColumn, Integer> qTColumnToCSVIndex = new LinkedHashMap<QueryColumn, Integer>();
							// Every column of the data set must exist in the table, or this server
							// is skipped; for the primary key columns the index in the imported
							// row is kept.
							for (int j = 0; j < existingColumnNames.length; j++)
							{
								Column column = table.getColumn(existingColumnNames[j]);
								if (column == null)
								{
									userChannel.info(new StringBuilder(decodedStrings[28]).append(tableFullName).append(decodedStrings[15]).append(
										server.getName()).append(decodedStrings[17]).append(existingColumnNames[j]).append(decodedStrings[25]).toString(),
										2);
									// the table cannot receive this meta data, skip it on this server
									continue serverLoop;
								}

								QueryColumn queryColumn = new QueryColumn(queryTable, column.getID(), column.getSQLName(), column.getType(), column.getLength());
								nameToQTColumn.put(existingColumnNames[j], queryColumn);

								int pkIndex = pkColumnNames.indexOf(existingColumnNames[j]);
								if (pkIndex >= 0)
								{
									qTColumnToCSVIndex.put(queryColumn, Integer.valueOf(j));
								}
							}

							// All selects and writes for this table and server run in one
							// transaction, which the finally block rolls back unless the commit
							// succeeded.
							transaction_id = dataServer.startTransaction(clientId, server.getName());
							{
								// Selects only the key columns, in the same LinkedHashMap order
								// used for matching below, with a condition that the key tuple is
								// among the keys of all imported rows.
								QuerySelect querySelect = new QuerySelect(queryTable);
								// One array per key column, each holding that column's value from
								// every imported row.
								Object[][] pkValues = new Object[pkColumnNames.size()][];
								int pkIndex = 0;

								for (Iterator pkColumnIterator = qTColumnToCSVIndex.entrySet().iterator(); pkColumnIterator.hasNext();)
								{
									Map.Entry pkColumn = (Map.Entry)pkColumnIterator.next();
									querySelect.addColumn((QueryColumn)pkColumn.getKey());
									Object[] values = new Object[metadataContents.getRowCount()];
									pkValues[pkIndex] = values;
									int csvIndex = ((Integer)pkColumn.getValue()).intValue();
									for (int j = 0; j < metadataContents.getRowCount(); j++)
									{
										Object o = ((Object[])metadataContents.getRows().get(j))[csvIndex];
										values[j] = o;
									}
									pkIndex++;
								}
								querySelect.addCondition(decodedStrings[20], new SetCondition(0, qTColumnToCSVIndex.keySet()
									.toArray(new QueryColumn[qTColumnToCSVIndex.size()]), pkValues, true));

								IDataSet querySet;
								{
									querySet = dataServer.performQuery(clientId, server.getName(), transaction_id, querySelect, null, false, 0, -1,
										17, null);

									List rowsToInsert = new ArrayList();
									{
										// When none of the keys exist yet, every row is inserted
										// and no update is built.
										if (querySet.getRowCount() == 0) // all rows are new
										{
											for (Iterator csvIterator = metadataContents.getRows().iterator(); csvIterator.hasNext();)
											{
												rowsToInsert.add((Object[])csvIterator.next());
											}

										}
										else
										{
											// build update statement
											QueryUpdate queryUpdate = new QueryUpdate(queryTable);
											Placeholder[] placeholders = new Placeholder[existingColumnNames.length];

											for (int j = 0; j < existingColumnNames.length; j++)
											{
												QueryColumn column = nameToQTColumn.get(existingColumnNames[j]);
												Placeholder placeholder = new Placeholder(null);
												placeholders[j] = placeholder;
												if (pkColumnNames.contains(existingColumnNames[j]))
												{
													queryUpdate.addCondition(new CompareCondition(0, column, placeholder));
												}
												else
												{
													queryUpdate.addValue(column, placeholder);
													// The column named by decodedStrings[19] also gets
													// an OR condition comparing it to the same
													// placeholder or to null.
													if (existingColumnNames[j].equals(decodedStrings[19]))
													{
														queryUpdate.addCondition(OrCondition.or(new CompareCondition(4, column, placeholder),
															new CompareCondition(12, column, null)));
													}
												}
											}
											for (Iterator csvIterator = metadataContents.getRows().iterator(); csvIterator.hasNext();)
											{
												Object[] row = (Object[])csvIterator.next();
												boolean updateRow = false;
												// Linear match of each imported row against every
												// selected row on all key values; for example 3
												// imported rows with 1 match give 1 update and 2
												// inserts.
												for (int k = 0; !updateRow && k < querySet.getRowCount(); k++) // check every row if we need to update it or insert it
												{
													updateRow = true;
													int j = 0;
													for (Iterator pkColumnIterator = qTColumnToCSVIndex.values().iterator(); pkColumnIterator.hasNext();)
													{
														int csvIndex = ((Integer)pkColumnIterator.next()).intValue();
														if (!Utils.equalObjects(row[csvIndex], querySet.getRow(k)[j]))
														{
															updateRow = false;
														}
														j++;
													}
												}
												if (!updateRow)
												{
													rowsToInsert.add(row);
													continue;
												}

												for (int j = 0; j < placeholders.length; j++)
												{
													placeholders[j].setValue(row[j]);
												}

												// Each matched row is sent as its own update through
												// the placeholders filled just above.
												Object[] result = dataServer.performUpdates(clientId, new ISQLStatement[]{new SQLStatement(
													17, server.getName(), tableName, null, transaction_id, queryUpdate, null)});
												// Anything but one non-exception result is reported,
												// and continue serverLoop leaves the transaction
												// open for the finally block to roll back.
												if (result == null || result.length != 1 || result[0] instanceof Exception)
												{
													Exception e = null;
													if (result != null && result.length == 1)
													{
														e = (Exception)result[0];
														Debug.error(e);
													}

													userChannel.info(new StringBuilder(decodedStrings[10]).append(tableFullName).append(decodedStrings[15]).append(
														server.getName()).append(decodedStrings[26]).append(e == null ? "" : e.getMessage()).toString(),
														3);
													continue serverLoop;
												}
											}
										}
									}

									{
										// Inserts go as one multi-row statement built column by
										// column; a null value becomes a typed null for that
										// column's SQL type.
										if (rowsToInsert.size() > 0)
										{
											// build insert statement
											QueryInsert queryInsert = new QueryInsert(queryTable);
											QueryColumn[] queryColumns = new QueryColumn[existingColumnNames.length];
											Object[][] allValues = new Object[existingColumnNames.length][];

											for (int j = 0; j < existingColumnNames.length; j++)
											{
												QueryColumn column = nameToQTColumn.get(existingColumnNames[j]);
												queryColumns[j] = column;

												Object[] values = new Object[rowsToInsert.size()];
												for (int k = 0; k < values.length; k++)
												{
													if (((Object[])rowsToInsert.get(k))[j] == null)
													{
														values[k] = ValueFactory.createNullValue(queryColumns[j].getColumnType().getSqlType());
													}
													else
													{
														values[k] = ((Object[])rowsToInsert.get(k))[j];
													}
												}
												allValues[j] = values;
											}

											queryInsert.setColumnValues(queryColumns, allValues);

											Object[] result = dataServer.performUpdates(clientId, new ISQLStatement[]{new SQLStatement(
												17, server.getName(), tableName, null, transaction_id, queryInsert, null)});
											if (result == null || result.length != 1 || result[0] instanceof Exception)
											{
												Exception e = null;
												if (result != null && result.length == 1)
												{
													e = (Exception)result[0];
													Debug.error(e);
												}

												userChannel.info(new StringBuilder(decodedStrings[10]).append(tableFullName).append(decodedStrings[15]).append(
													server.getName()).append(decodedStrings[26]).append(e == null ? "" : e.getMessage()).toString(),
													3);
												continue serverLoop;
											}
										}
									}
								}

								// When the data set holds the column named by decodedStrings[21],
								// a delete with condition 13 against null on that column runs in
								// the same transaction after the upserts.
								int defaultMaintainerColumnIndex = Arrays.asList(existingColumnNames).indexOf(decodedStrings[21]);
								if (defaultMaintainerColumnIndex >= 0)
								{
									QueryDelete queryDelete = new QueryDelete(queryTable);
									queryDelete.addCondition(new CompareCondition(13, nameToQTColumn
										.get(existingColumnNames[defaultMaintainerColumnIndex]), null));

									Object[] result = dataServer.performUpdates(clientId, new ISQLStatement[]{new SQLStatement(
										17, server.getName(), tableName, null, transaction_id, queryDelete, null)});
									if (result == null || result.length != 1 || result[0] instanceof Exception)
									{
										Exception e = null;
										if (result != null && result.length == 1)
										{
											e = (Exception)result[0];
											Debug.error(e);
										}

										userChannel.info(new StringBuilder(decodedStrings[10]).append(tableFullName).append(decodedStrings[15]).append(
											server.getName()).append(decodedStrings[26]).append(e == null ? "" : e.getMessage()).toString(),
											3);
										continue serverLoop;
									}

								}
							}
							// Clearing the id after a successful commit keeps the finally block
							// from rolling it back.
							if (dataServer.endTransactions(clientId, new String[]{transaction_id}, true))
							{
								transaction_id = null;
							}
							userChannel.info(new StringBuilder(decodedStrings[23]).append(table.getName()).append(decodedStrings[13]).append(server.getName()).toString(),
								1);
						}
						catch (Exception e)
						{
							Debug.error(new StringBuilder(decodedStrings[30]).append(server.getName()).append("").toString(), e); //$NON-NLS-1$
							userChannel.info(new StringBuilder(decodedStrings[29]).append(tableFullName).append(decodedStrings[15]).append(server.getName()).append(decodedStrings[14]).append(e.getMessage()).toString(),
								3);
						}
						finally
						{
							// Reached after an error or a failed commit; a rollback error is only
							// reported at level 2.
							if (transaction_id != null)
							{
								try
								{
									dataServer.endTransactions(clientId, new String[]{transaction_id}, false);
								}
								catch (Exception e)
								{
									Debug.error(new StringBuilder(decodedStrings[30]).append(server.getName()).append("").toString(), e); //$NON-NLS-1$
									userChannel.info(new StringBuilder(decodedStrings[29]).append(tableFullName).append(decodedStrings[15]).append(server.getName()).append(decodedStrings[11]).toString(),
										2);
								}
							}
						}
					}
				}
			}
			userChannel.info(decodedStrings[9], 0);

		}
		catch (Throwable e)
		{
			// Rethrows the original Throwable unwrapped even though this method declares no
			// checked exceptions.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Inserts rows from the jar's serialized sample files into matching tables that are still
	 * empty, on the target server and its clones. Errors are reported, not thrown.
	 */
	@Override
	public void importSampleData(JarFile jarFile, ImportInfo importInfo)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				userChannel.info(decodedStrings[42], 2);
				return;
			}

			// Always true, so the user is always asked once sample files exist.
			boolean askForImport = true;
			userChannel.info(decodedStrings[38], 0);

			List sampleFiles = new ArrayList();

			// Entries under either of two fixed prefixes count as sample files; directory entries
			// are left out.
			for (Enumeration en = jarFile.entries(); en.hasMoreElements();)
			{
				JarEntry jarEntry = (JarEntry)en.nextElement();
				String name = jarEntry.getName();
				if (name.startsWith(decodedStrings[44]) || name.startsWith(decodedStrings[41]))
				{
					if (!jarEntry.isDirectory()) sampleFiles.add(jarEntry);
				}
			}

			if (sampleFiles.size() > 0)
			{
				if (askForImport)
				{
					int answer = userChannel.askImportSampleData();
					if (answer != 2)
					{
						userChannel.info(decodedStrings[45], 1);
						return;
					}
				}

				for (Iterator it = sampleFiles.iterator(); it.hasNext();)
				{
					JarEntry jarEntry = (JarEntry)it.next();
					String name = jarEntry.getName();
					// The first prefix leaves "server.table", while the second leaves
					// "server/table" and its first '/' becomes '.'; for example "srv/orders"
					// becomes "srv.orders".
					if (name.startsWith(decodedStrings[44]))
					{
						name = name.substring(decodedStrings[44].length());
					}
					else if (name.startsWith(decodedStrings[41]))
					{
						name = name.substring(decodedStrings[41].length());
						int slashIndex = name.indexOf('/');
						name = name.substring(0, slashIndex) + '.' + name.substring(slashIndex + 1);
					}
					else
					{
						continue;
					}

					if (name.endsWith(decodedStrings[40]))
					{
						name = name.substring(0, name.length() - decodedStrings[40].length());
					}

					// The split is at the first '.', so the server name cannot contain one while
					// the table name can; a name with no '.' or '/' makes substring throw, and the
					// outer catch then ends the whole sample import.
					int tableSeparatorIndex = name.indexOf('.');
					String serverName = name.substring(0, tableSeparatorIndex);
					String tableName = name.substring(tableSeparatorIndex + 1);

					/* solution db server name usage may need translating */
					Map substitutions = (Map)importInfo.substitutionMap.get(Integer.valueOf(8));
					if (substitutions != null && substitutions.containsKey(serverName))
					{
						serverName = (String)substitutions.get(serverName);
					}

					// A server unknown to the repository is skipped, together with its clones.
					IServerInternal serverProxy = (IServerInternal)repository.getServer(serverName);
					if (serverProxy == null)
					{
						continue;
					}

					List serversToDiffTarget = new ArrayList();

					IServer[] clones = repository.getValidDataModelCloneServers(serverProxy.getName());
					if (clones != null)
					{
						for (IServer clone : clones)
						{
							serversToDiffTarget.add((IServerInternal)clone);
						}
					}
					serversToDiffTarget.add(0, serverProxy);//target goes first

					for (Iterator it2 = serversToDiffTarget.iterator(); it2.hasNext();)
					{
						IServerInternal server = (IServerInternal)it2.next();

						Table table = server.getTable(tableName);
						if (table == null)
						{
							continue;
						}

						// Counts the stored rows with an aggregate select; only a table with 0
						// rows gets sample data, so existing rows are never overwritten.
						String sql = server.getSQLQuerySet(SQLGenerator.createAggregateSelect(0, table, ""), null, 0, -1, false).getSelect().getSql();
						IDataSet rowCount = dataServer.performCustomQuery(clientId, table.getServerName(), table.getName(), null, new QueryCustomSelect(
							sql), null, 0, 10000);
						int numberOfRows = ((Number)rowCount.getRow(0)[0]).intValue();
						if (numberOfRows == 0)
						{
							// Each target and clone opens its own stream on the entry, since a
							// stream can be read only once.
							InputStream inputStream = jarFile.getInputStream(jarEntry);
							ObjectInputStream ois = new ObjectInputStream(inputStream);
							// The filter admits classes from java.lang, java.math, java.sql and
							// java.util plus the UUID class, and the trailing !* rejects any other
							// class in the stream.
							ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
							try
							{
								// The stream holds a first object that is read and set aside, a
								// row count, a second int that is ignored, the column names, and
								// then one Object[] per row.
								ois.readObject();

								int rowCountInFile = ois.readInt(); // rowCount
								ois.readInt();

								String dataproviderIDsOrColumnNames[] = (String[])ois.readObject();

								// Capacity caps at 51 because the first batch holds 51 rows.
								List bufferedRows = new ArrayList(rowCountInFile > 50 ? 51 : rowCountInFile);
								if (rowCountInFile > 0)
								{
									String transaction_id = null;
									boolean commited = false;
									try
									{
										transaction_id = dataServer.startTransaction(clientId, server.getName());

										for (int i = 0; i < rowCountInFile; i++)
										{
											Object[] row = (Object[])ois.readObject();
											bufferedRows.add(row);
											// A batch is sent when i reaches 50, 100 and so on, so
											// the first batch has 51 rows and later ones 50; for
											// example 120 rows go as 51, 50 and a final 19, and
											// the final call may get an empty set.
											if (i % 50 == 0 && i != 0)
											{
												BufferedDataSet dataSet = new BufferedDataSet(dataproviderIDsOrColumnNames, bufferedRows);
												((IDataServerInternal)dataServer).doInserts(clientId, transaction_id, table, dataSet, null);
												bufferedRows.clear();
											}
										}
										BufferedDataSet dataSet = new BufferedDataSet(dataproviderIDsOrColumnNames, bufferedRows);
										((IDataServerInternal)dataServer).doInserts(clientId, transaction_id, table, dataSet, null);
										commited = dataServer.endTransactions(clientId, new String[]{transaction_id}, true);

									}
									catch (Exception e)
									{
										log.error("", e); //$NON-NLS-1$
										userChannel.info(new StringBuilder(decodedStrings[36]).append(table.getName()).append(decodedStrings[34]).append(server.getName()).append(decodedStrings[46]).append(e).toString(),
											3);
									}
									finally
									{
										// Rolls back whenever the commit did not happen, including
										// when startTransaction failed and the id is still null.
										if (!commited) dataServer.endTransactions(clientId, new String[]{transaction_id}, false);
									}

									// Sequences are synced even when the inserts failed.
									server.syncColumnSequencesWithDB(table);

									userChannel.info(new StringBuilder(decodedStrings[32]).append(table.getName()).append(decodedStrings[13]).append(server.getName()).toString(),
										0);
								}
								else
								{
									userChannel.info(new StringBuilder(decodedStrings[35]).append(table.getName()).append(decodedStrings[13]).append(server.getName()).toString(),
										0);
								}
							}
							finally
							{
								ois.close();
							}
						}
						else
						{
							userChannel.info(new StringBuilder(decodedStrings[43]).append(table.getName()).append(decodedStrings[13]).append(server.getName()).append(decodedStrings[39]).toString(),
								1);
						}
					}
				}
			}
			userChannel.info(decodedStrings[37], 0);
		}
		catch (Throwable e)
		{
			// Any failure ends the rest of the sample import and is reported at level 3, not
			// thrown.
			userChannel.info(new StringBuilder(decodedStrings[33]).append(e).toString(), 3);
			log.error("", e); //$NON-NLS-1$
		}
	}

	/**
	 * Messages about sequences dropped by data-model changes; created lazily and emptied by
	 * flushDataModelChanges.
	 */
	private List<String> pendingDataModelChanges;

	/**
	 * Adds one message per dropped sequence name, with server and table; a null array, server or
	 * table adds nothing.
	 */
	protected void recordDataModelChange(IServerInternal server, Table table, String[] dropedSequences)
	{
		if (dropedSequences == null || server == null || table == null)
		{
			return;
		}
		if (pendingDataModelChanges == null)
		{
			pendingDataModelChanges = new ArrayList<String>();
		}
		for (String s : dropedSequences)
		{
			pendingDataModelChanges.add(new StringBuilder(decodedStrings[8]).append(server.getName()).append(decodedStrings[6]).append(table.getName()).append(
				decodedStrings[7]).append(s).toString());
		}
	}

	@Override
	public void executePreImport(ImportInfo importInfo, IRootObject[] rootObjects, ImportTransactable importTransactable) throws RepositoryException
	{

	}

	@Override
	public void importingDone(ImportInfo importInfo, IRootObject[] rootObjects, ImportTransactable importTransactable) throws RepositoryException
	{
		// The collected data-model messages are shown only once the whole import has finished.
		flushDataModelChanges();
	}

	/**
	 * Messages go to the user at level 1 only when the channel asks to see data-model changes, but
	 * the list is cleared either way so they are not shown twice.
	 */
	protected void flushDataModelChanges()
	{
		if (pendingDataModelChanges != null)
		{
			if (userChannel.getDisplayDataModelChange())
			{
				for (Iterator<String> it = pendingDataModelChanges.iterator(); it.hasNext();)
				{
					String msg = it.next();
					userChannel.info(msg, 1);
				}
			}
			pendingDataModelChanges.clear();
		}
	}

	/**
	 * A failed import leaves pending messages in place; only importingDone clears them.
	 */
	@Override
	public void importingFailed(ImportInfo importInfo, ImportTransactable importTransactable, Exception e)
	{

	}

	@Override
	public void startImport(ImportTransactable importTransactable) throws RepositoryException
	{
	}

	/**
	 * Wraps each name in single quotes and joins them with decodedStrings[48]; for example
	 * ["s1","s2"] gives 's1', the separator, then 's2', and null or empty input gives "".
	 */
	private String quoteNames(String[] names)
	{
		StringBuilder sb = new StringBuilder();
		if (names != null && names.length > 0)
		{
			for (int i = 0; i < names.length; i++)
			{
				sb.append('\'');
				sb.append(names[i]);
				sb.append('\'');
				if (i < names.length - 1)
				{
					sb.append(decodedStrings[48]);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Answer 2 from the channel allows the change, 1 throws with a message naming whichever of
	 * server, table, column and sequences are non-null, and any other answer is logged and ends
	 * with 310.
	 */
	protected void checkDataModelChangeAllowed(String serverName, String tableName, String columnName, String[] missingSequences) throws RepositoryException
	{
		int allowChange = userChannel.getAllowDataModelChange();
		switch (allowChange)
		{
			case 2 :
				break;
			case 1 :
				String errorMessage = decodedStrings[53];
				if (serverName != null)
				{
					errorMessage += decodedStrings[51] + serverName;
				}
				if (tableName != null)
				{
					errorMessage += decodedStrings[54] + tableName;
				}
				if (columnName != null)
				{
					errorMessage += decodedStrings[52] + columnName;
				}
				if (missingSequences != null)
				{
					errorMessage += decodedStrings[50] + quoteNames(missingSequences);
				}
				errorMessage += decodedStrings[49];
				throw new RepositoryException(errorMessage);
			default :
				log.error(new StringBuilder(decodedStrings[2]).append(allowChange).toString());
				throw new RepositoryException(310);
		}
	}

	@Override
	public void setStyleActiveRelease(IRootObject[] rootObjects) throws RepositoryException
	{
	}

	/**
	 * Must be called before checkDatabaseInfo for the extra prompt to apply.
	 */
	public void setAskForImportServerName(boolean ask)
	{
		askForImportServerName = ask;
	}

	@Override
	public void checkMovedObjects(ImportInfo importInfo) throws RepositoryException, SQLException
	{
	}

	/**
	 * Does nothing here; importDatabaseInfo calls it for each synced table with the definition's
	 * metadata mark, which may be null.
	 */
	protected void applyMetaDataFlag(ImportInfo importInfo, Table table, Boolean markedAsMetaData)
	{

	}

	// single character strings get an extra mask on their only character
	private static char[] unmask(String encoded)
	{
		// A one-character string first has that character XORed with 0x58, and decode then XORs it
		// again with the key for position 0.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x58;
		}
		return chars;
	}

	/**
	 * XORs each character with one of five keys chosen by its position mod 5; for example position
	 * 7 uses the key for 7 % 5 = 2, which is 79, and the result is interned so equal strings share
	 * one instance.
	 */
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 49;
					break;
				case 1 :
					key = 26;
					break;
				case 2 :
					key = 79;
					break;
				case 3 :
					key = 108;
					break;
				default :
					key = 88;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}

	/**
	 * Fills the final static fields once on class load; the message table is built fully before it
	 * is published, and the logger is set last.
	 */
	static
	{
		constantOne = decode(unmask(""));
		constantTwo = decode(unmask(""));
		String[] tmp_decodedStrings = new String[123];
		tmp_decodedStrings[0] = decode(unmask(""));
		tmp_decodedStrings[1] = decode(unmask(""));
		tmp_decodedStrings[2] = decode(unmask(""));
		tmp_decodedStrings[3] = decode(unmask(""));
		tmp_decodedStrings[4] = decode(unmask(""));
		tmp_decodedStrings[5] = decode(unmask(""));
		tmp_decodedStrings[6] = decode(unmask(""));
		tmp_decodedStrings[7] = decode(unmask(""));
		tmp_decodedStrings[8] = decode(unmask(""));
		tmp_decodedStrings[9] = decode(unmask(""));
		tmp_decodedStrings[10] = decode(unmask(""));
		tmp_decodedStrings[11] = decode(unmask(""));
		tmp_decodedStrings[12] = decode(unmask(""));
		tmp_decodedStrings[13] = decode(unmask(""));
		tmp_decodedStrings[14] = decode(unmask(""));
		tmp_decodedStrings[15] = decode(unmask(""));
		tmp_decodedStrings[16] = decode(unmask(""));
		tmp_decodedStrings[17] = decode(unmask(""));
		tmp_decodedStrings[18] = decode(unmask(""));
		tmp_decodedStrings[19] = decode(unmask(""));
		tmp_decodedStrings[20] = decode(unmask(""));
		tmp_decodedStrings[21] = decode(unmask(""));
		tmp_decodedStrings[22] = decode(unmask(""));
		tmp_decodedStrings[23] = decode(unmask(""));
		tmp_decodedStrings[24] = decode(unmask(""));
		tmp_decodedStrings[25] = decode(unmask(""));
		tmp_decodedStrings[26] = decode(unmask(""));
		tmp_decodedStrings[27] = decode(unmask(""));
		tmp_decodedStrings[28] = decode(unmask(""));
		tmp_decodedStrings[29] = decode(unmask(""));
		tmp_decodedStrings[30] = decode(unmask(""));
		tmp_decodedStrings[31] = decode(unmask(""));
		tmp_decodedStrings[32] = decode(unmask(""));
		tmp_decodedStrings[33] = decode(unmask(""));
		tmp_decodedStrings[34] = decode(unmask(""));
		tmp_decodedStrings[35] = decode(unmask(""));
		tmp_decodedStrings[36] = decode(unmask(""));
		tmp_decodedStrings[37] = decode(unmask(""));
		tmp_decodedStrings[38] = decode(unmask(""));
		tmp_decodedStrings[39] = decode(unmask(""));
		tmp_decodedStrings[40] = decode(unmask(""));
		tmp_decodedStrings[41] = decode(unmask(""));
		tmp_decodedStrings[42] = decode(unmask(""));
		tmp_decodedStrings[43] = decode(unmask(""));
		tmp_decodedStrings[44] = decode(unmask(""));
		tmp_decodedStrings[45] = decode(unmask(""));
		tmp_decodedStrings[46] = decode(unmask(""));
		tmp_decodedStrings[47] = decode(unmask(""));
		tmp_decodedStrings[48] = decode(unmask(""));
		tmp_decodedStrings[49] = decode(unmask(""));
		tmp_decodedStrings[50] = decode(unmask(""));
		tmp_decodedStrings[51] = decode(unmask(""));
		tmp_decodedStrings[52] = decode(unmask(""));
		tmp_decodedStrings[53] = decode(unmask(""));
		tmp_decodedStrings[54] = decode(unmask(""));
		tmp_decodedStrings[55] = decode(unmask(""));
		tmp_decodedStrings[56] = decode(unmask(""));
		tmp_decodedStrings[57] = decode(unmask(""));
		tmp_decodedStrings[58] = decode(unmask(""));
		tmp_decodedStrings[59] = decode(unmask(""));
		tmp_decodedStrings[60] = decode(unmask(""));
		tmp_decodedStrings[61] = decode(unmask(""));
		tmp_decodedStrings[62] = decode(unmask(""));
		tmp_decodedStrings[63] = decode(unmask(""));
		tmp_decodedStrings[64] = decode(unmask(""));
		tmp_decodedStrings[65] = decode(unmask(""));
		tmp_decodedStrings[66] = decode(unmask(""));
		tmp_decodedStrings[67] = decode(unmask(""));
		tmp_decodedStrings[68] = decode(unmask(""));
		tmp_decodedStrings[69] = decode(unmask(""));
		tmp_decodedStrings[70] = decode(unmask(""));
		tmp_decodedStrings[71] = decode(unmask(""));
		tmp_decodedStrings[72] = decode(unmask(""));
		tmp_decodedStrings[73] = decode(unmask(""));
		tmp_decodedStrings[74] = decode(unmask(""));
		tmp_decodedStrings[75] = decode(unmask(""));
		tmp_decodedStrings[76] = decode(unmask(""));
		tmp_decodedStrings[77] = decode(unmask(""));
		tmp_decodedStrings[78] = decode(unmask(""));
		tmp_decodedStrings[79] = decode(unmask(""));
		tmp_decodedStrings[80] = decode(unmask(""));
		tmp_decodedStrings[81] = decode(unmask(""));
		tmp_decodedStrings[82] = decode(unmask(""));
		tmp_decodedStrings[83] = decode(unmask(""));
		tmp_decodedStrings[84] = decode(unmask(""));
		tmp_decodedStrings[85] = decode(unmask(""));
		tmp_decodedStrings[86] = decode(unmask(""));
		tmp_decodedStrings[87] = decode(unmask(""));
		tmp_decodedStrings[88] = decode(unmask(""));
		tmp_decodedStrings[89] = decode(unmask(""));
		tmp_decodedStrings[90] = decode(unmask(""));
		tmp_decodedStrings[91] = decode(unmask(""));
		tmp_decodedStrings[92] = decode(unmask(""));
		tmp_decodedStrings[93] = decode(unmask(""));
		tmp_decodedStrings[94] = decode(unmask(""));
		tmp_decodedStrings[95] = decode(unmask(""));
		tmp_decodedStrings[96] = decode(unmask(""));
		tmp_decodedStrings[97] = decode(unmask(""));
		tmp_decodedStrings[98] = decode(unmask(""));
		tmp_decodedStrings[99] = decode(unmask(""));
		tmp_decodedStrings[100] = decode(unmask(""));
		tmp_decodedStrings[101] = decode(unmask(""));
		tmp_decodedStrings[102] = decode(unmask(""));
		tmp_decodedStrings[103] = decode(unmask(""));
		tmp_decodedStrings[104] = decode(unmask(""));
		tmp_decodedStrings[105] = decode(unmask(""));
		tmp_decodedStrings[106] = decode(unmask(""));
		tmp_decodedStrings[107] = decode(unmask(""));
		tmp_decodedStrings[108] = decode(unmask(""));
		tmp_decodedStrings[109] = decode(unmask(""));
		tmp_decodedStrings[110] = decode(unmask(""));
		tmp_decodedStrings[111] = decode(unmask(""));
		tmp_decodedStrings[112] = decode(unmask(""));
		tmp_decodedStrings[113] = decode(unmask(""));
		tmp_decodedStrings[114] = decode(unmask(""));
		tmp_decodedStrings[115] = decode(unmask(""));
		tmp_decodedStrings[116] = decode(unmask(""));
		tmp_decodedStrings[117] = decode(unmask(""));
		tmp_decodedStrings[118] = decode(unmask(""));
		tmp_decodedStrings[119] = decode(unmask(""));
		tmp_decodedStrings[120] = decode(unmask(""));
		tmp_decodedStrings[121] = decode(unmask(""));
		tmp_decodedStrings[122] = decode(unmask(""));
		decodedStrings = tmp_decodedStrings;
		log = LoggerFactory.getLogger(decode(unmask("")));
	}

}
