/*
 * Imports an exported repository archive into an AbstractRepository. Blobs are read from the jar
 * and a digest is kept per entry. Root objects get their ids, uuids and names checked or remapped.
 * Table and column definitions are created or reconciled on each target server and on its valid
 * data-model clone servers, and i18n messages and sample rows are written through the data server.
 * Server renames are kept in importInfo.substitutionMap under key 8, which importDatabaseInfo,
 * handleI18NImport and importSampleData read to find the actual server. Prompts and reports go
 * through userChannel, and sync messages are buffered until importingDone.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.SQLGenerator;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.DummyValidator;
import com.pritalia.j2db.persistence.I18NUtil;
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
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.ColumnInfoDef;
import com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.ImportInfo;
import com.pritalia.j2db.util.xmlxport.ImportTransactable;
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
import java.rmi.RemoteException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Repository-backed import handler whose protected hooks (storeBlob, recordSyncMessages,
 * flushDisplayMessages, checkDataModelChange, runSolutionCheck) and public getObjectId can be
 * overridden to change storage, id lookup or user reporting.
 */
public class RepositoryImportHandler extends AbstractImportHandler implements IXMLImportHandlerVersions11AndHigher
{

	/**
	 * Assigned at the end of the static block, after the strings table, from a name built the same
	 * way as the table entries.
	 */
	protected static final Log log;

	/**
	 * Target of every lookup and creation in this handler; the constructor rejects null, so code
	 * below can use it without checks.
	 */
	protected final AbstractRepository repository;

	/**
	 * Sync messages waiting to be shown; created on the first recordSyncMessages call that has
	 * messages, and emptied by flushDisplayMessages.
	 */
	private List<String> pendingMessages;

	public RepositoryImportHandler(VersionInfo versionInfo, IDataServer dataServer, String clientId, IXMLImportUserChannel userChannel,
		AbstractRepository repository)
	{
		super(versionInfo, dataServer, clientId, userChannel);

		// Checked after the super call so a null repository fails at construction with
		// IllegalArgumentException.
		if (repository == null) throw new IllegalArgumentException(strings[63]);
		this.repository = repository;
	}

	/**
	 * Reads each listed jar entry fully into memory while a DigestInputStream computes a digest
	 * over the same bytes. That digest goes into crcTable under the entry name, and the bytes go
	 * to storeBlob under a short name. The progress bar steps once per blob; an empty list sends
	 * only the opening notice.
	 */
	@Override
	public void importBlobs(JarFile jarFile, List<String> blobsPath, ImportInfo importInfo, Map<String, byte[]> crcTable) throws IOException,
		RepositoryException, NoSuchAlgorithmException
	{
		userChannel.info(strings[12], 0);
		for (String element : blobsPath)
		{
			String blobPath = element;
			// open the blob as a stream
			JarEntry blobEntry = jarFile.getJarEntry(blobPath);

			// compute the digest while reading
			MessageDigest dig = MessageDigest.getInstance(strings[11]);
			// A fresh MessageDigest is made per blob, so each crcTable value covers only that
			// entry's bytes; the algorithm name is strings[11].
			InputStream bis = new DigestInputStream(jarFile.getInputStream(blobEntry), dig);
			BufferedInputStream bs = new BufferedInputStream(bis);
			ByteArrayOutputStream sw = new ByteArrayOutputStream(4096);

			// The digest covers only bytes actually read, so digest() is taken after this full
			// copy.
			Utils.streamCopy(bs, sw);
			// Closing the buffered stream also closes the DigestInputStream and the jar entry
			// stream beneath it.
			bs.close();
			// store the digest
			crcTable.put(blobEntry.getName(), dig.digest());

			// The short name is the text after the last '/', minus as many trailing characters as
			// strings[10] has; for example 'dir/sub/name' followed by an n-character suffix gives
			// 'name'. A path with no '/' starts at index 0.
			storeBlob(sw.toByteArray(),
				blobPath.substring(blobPath.lastIndexOf('/') + 1, blobPath.length() - strings[10].length()), // get the file's relative name
				importInfo);
			// step the progress bar
			userChannel.notifyWorkDone(-1.0F);
		}
	}

	/**
	 * Stores the blob in the blob id map of the import info.
	 * @param byteArray
	 * @param string
	 * @param importInfo
	 */
	protected void storeBlob(byte[] byteArray, String string, ImportInfo importInfo) throws RepositoryException
	{
		// Keyed by the short name, so two blobs with the same short name leave only the bytes of
		// the one stored last.
		importInfo.blobIdMap.put(string, byteArray);
	}


	/**
	 * Fixes the id and uuid the root object will be created with. For a clean import the uuid from
	 * the file is replaced by its entry in cleanImportUUIDMap and the revision list is dropped.
	 * Otherwise the file's uuid is kept. The id is then looked up from the final uuid string
	 * through getObjectId.
	 */
	@Override
	public void getRootObjectIdForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectInfo) throws RepositoryException
	{
		int uuid_id;
		String uuidS = rootObjectInfo.info.elementInfo.uuid;
		int typeId = rootObjectInfo.info.elementInfo.typeId;
		String typeName = RepositoryHelper.getObjectTypeName(typeId);

		boolean isProtected = false;
		// Only type id 43 is checked for protection; importInfo.isProtected is ORed, so once one
		// object is protected it stays set for the rest of the import.
		if (typeId == 43)
		{
			isProtected = ApplicationServerRegistry.get().checkSolutionProtection(rootObjectInfo);
			importInfo.isProtected = importInfo.isProtected || isProtected;
		}

		uuid_id = -1;

		// A protected object cannot be clean-imported, and an object whose uuid has no replacement
		// in the map fails with error 226 instead of keeping its old uuid.
		if (importInfo.cleanImport)
		{
			if (isProtected)
			{
				throw new RepositoryException(strings[67]);
			}
			UUID uuidUUID = (UUID)importInfo.cleanImportUUIDMap.get(uuidS);
			if (uuidUUID == null)
			{
				throw new RepositoryException(226);
			}
			uuidS = uuidUUID.toString();
			rootObjectInfo.objectRevisions = null;
		}
		// When cleanImport is set this is the remapped uuid, so the id belongs to the new uuid.
		uuid_id = getObjectId(importInfo.cleanImport, uuidS);

		rootObjectInfo.id = uuid_id;

		// importRootObject later passes this uuid, with the id, to createNewRootObject.
		rootObjectInfo.uuid = UUID.fromString(uuidS);

		log.trace(new StringBuilder(strings[68]).append(typeName).append(strings[66]).append(uuid_id).append(strings[65]).append(typeName).append(
			strings[64]).append(uuidS).append(strings[69]).toString());
	}

	/**
	 * Resolves the element id through the repository from the uuid string.
	 */
	public int getObjectId(boolean cleanImport, String uuidString) throws RepositoryException
	{
		return repository.getElementIdForUUIDString(uuidString);
	}


	/**
	 * Rejects the import when a root object of the same type already has the name from the file
	 * (info.name, not the substituted name), or when any root object already has this uuid. The
	 * name check runs first. It returns nothing, so returning normally means both are free. It
	 * reads rootObjectInfo.uuid, which getRootObjectIdForImport sets.
	 */
	@Override
	public void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectInfo) throws RepositoryException
	{
		UUID uuid = rootObjectInfo.uuid;
		String name = rootObjectInfo.info.name;
		int typeId = rootObjectInfo.info.elementInfo.typeId;
		String typeName = RepositoryHelper.getObjectTypeName(typeId);

		// Check if name already exists.
		RootObjectMetaData obj = repository.getRootObjectMetaData(name, typeId);
		if (obj != null)
		{
			throw new RepositoryException(new StringBuilder(strings[61]).append(typeName).append(strings[59]).append(name).append(strings[57]).toString());
		}
		// Do the same for uuid
		obj = repository.getRootObjectMetaData(uuid);
		if (obj != null)
		{
			throw new RepositoryException(new StringBuilder(strings[58]).append(typeName).append(strings[62]).append(name).append(strings[60]).append(
				obj.getName()).append(strings[25]).toString());
		}
	}

	/**
	 * Returns the property as given, with no lookup or substitution.
	 */
	public String getPropertyValue(String property)
	{
		return property;
	}

	/**
	 * @return always null
	 */
	@Override
	public IPersist loadDeletedObjectByElementId(IRootObject solution, int elementId, ISupportChilds parent) throws RepositoryException, IllegalAccessException,
		IntrospectionException, InvocationTargetException
	{
		return null;
	}


	/**
	 * Add the name mapping information to the substitutionMap. If both names are the same the mapping is not added.
	 */
	@Override
	public void addSubstitutionName(ImportInfo importInfo, String newName, RootObjectImportInfo rootObjectInfo, int typeId)
	{
		// Example: an object of type t exported as 'a' and imported as 'b' adds 'a' -> 'b' to the
		// inner map for t; importing it as 'a' adds nothing.
		if (!rootObjectInfo.info.name.equals(newName))
		{
			// Inner maps are created lazily per type id, so later renames of the same type share
			// one map.
			Map map = (Map)importInfo.substitutionMap.get(new Integer(typeId));
			if (map == null)
			{
				map = new HashMap();
				importInfo.substitutionMap.put(new Integer(typeId), map);
			}
			map.put(rootObjectInfo.info.name, newName);
		}
		// Set even when the name is unchanged, since importRootObject creates the object under
		// rootObjectInfo.name.
		rootObjectInfo.name = newName;
	}

	/**
	 * Brings the table and column definitions of importInfo.databaseInfoMap into the target
	 * servers. For each exported server it resolves the real server through renames and prompts.
	 * Then, for that server and each valid data-model clone, it creates or reconciles tables and
	 * columns and syncs each table with the database. After that it copies column info such as
	 * auto-enter, converters and validators, and creates missing database sequences. A failed sync
	 * tries to undo new tables or columns before the error is rethrown.
	 */
	@Override
	public void importDatabaseInfo(ImportInfo importInfo, ImportTransactable transactionHandler) throws RemoteException, RepositoryException, SQLException,
		Exception
	{
		// columns that are new for this import or have no column info yet
		Set<ColumnInfoDef> newlyAddedColumns = new HashSet<ColumnInfoDef>();

		// DummyValidator is passed to every table and column creation below. newlyAddedColumns
		// spans every server and table of this call, so a definition marked new on one server also
		// counts as new on the servers handled after it.
		IValidateName nameValidator = DummyValidator.INSTANCE;
		userChannel.info(strings[23], 0);
		for (Iterator it = importInfo.databaseInfoMap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry element = (Map.Entry)it.next();

			String serverName = (String)element.getKey();

			Set tableDefs = (Set)element.getValue();
			// Each is asked at most once per exported server and reused for all its clone servers
			// and tables; null means the user has not been asked yet.
			Boolean overrideAll = null;
			Boolean overrideDefaultValues = null;
			// Does the user want to rename the server?
			Integer serverTypeInt = new Integer(8);
			// Key 8 holds server renames from original name to new name; a rename recorded earlier
			// is applied before the lookup.
			Map serverSubstitutesMap = (Map)importInfo.substitutionMap.get(serverTypeInt);
			if (serverSubstitutesMap != null)
			{
				String substName = (String)serverSubstitutesMap.get(serverName);
				if (substName != null)
				{
					serverName = substName;
				}
			}

			IServerInternal server = null;
			String originalServerName = serverName;
			// A server named strings[37] is not looked up by that name: the user picks the server
			// for repository user data, and no answer aborts with error 403.
			if (strings[37].equals(serverName))
			{
				serverName = userChannel.askServerForRepositoryUserData();
				if (serverName == null)
				{
					throw new RepositoryException(403);
				}
			}


			// look up the server
			IServerInternal serverInternal = (IServerInternal)repository.getServer(serverName);

			log.trace(new StringBuilder(strings[50]).append(serverInternal).append(strings[38]).append(serverName).append("").toString());


			// Repeats while the server is missing, invalid or disabled. Answer 1 aborts with 403,
			// 4 takes a new name from the user and looks it up, 5 looks the same name up again,
			// and any other answer is logged and fails with 310.
			boolean doMore = true;
			while (doMore)
			{
				doMore = false;
				if (serverInternal == null || !serverInternal.isValid() || !serverInternal.getConfig().isEnabled())
				{
					int unknownServerDecision = userChannel.askUnknownServerAction(serverName);
					switch (unknownServerDecision)
					{
						case 1 :
							throw new RepositoryException(403);
						case 4 :
							serverName = userChannel.getNewName();
							serverInternal = (DatabaseServer)repository.getServer(serverName);
							doMore = true;
							break;
						case 5 :
							serverInternal = (DatabaseServer)repository.getServer(serverName);
							doMore = true;
							break;
						default :
							log.error(new StringBuilder(strings[55]).append(unknownServerDecision).toString());
							throw new RepositoryException(310);

					}
				}
			}

			// The final name is saved in the rename map, keyed by the name after the earlier
			// substitution, so handleI18NImport and importSampleData resolve the same server;
			// nothing is added when the name did not change.
			if (!originalServerName.equals(serverName))
			{
				Integer serverType = new Integer(8);
				Map serverSubstitutes = (Map)importInfo.substitutionMap.get(serverType);
				if (serverSubstitutes == null)
				{
					serverSubstitutes = new HashMap();
					importInfo.substitutionMap.put(serverType, serverSubstitutes);
				}
				serverSubstitutes.put(originalServerName, serverName);
			}

			List cloneServerList = new ArrayList();
			// get clone servers with the same datamodel of the current server
			IServer[] cloneServers = repository.getValidDataModelCloneServers(serverInternal.getName());
			if (cloneServers != null)
			{
				for (IServer cloneServer : cloneServers)
				{
					cloneServerList.add((IServerInternal)cloneServer);
				}
			}
			// also do for the default table server
			cloneServerList.add(0, serverInternal);
			// The chosen server is inserted at index 0, so it is handled before its clones; each
			// server receives the same table definitions.
			for (Iterator sit = cloneServerList.iterator(); sit.hasNext();)
			{
				IServerInternal cloneServer = (IServerInternal)sit.next();

				for (Iterator tableIt = tableDefs.iterator(); tableIt.hasNext();)
				{
					TableDef tableDef = (TableDef)tableIt.next();
					Table table = (Table)cloneServer.getTable(tableDef.name);
					boolean newTable = false;
					//Does the table already exist?
					if (table == null)
					{
						newTable = true;
						// Permission is asked before creating anything; a refusal throws and
						// aborts the import. The column name is null because a whole table is
						// added.
						checkDataModelChange(cloneServer.getName(), tableDef.name, null);
						userChannel.info(new StringBuilder(strings[29]).append(tableDef.name).append(strings[3]).append(cloneServer.getName()).append(
							strings[25]).toString(), 1);
						// create a blank table where the meta data will be imported
						table = (Table)cloneServer.createNewTable(nameValidator, tableDef.name, false);
					}
					// Registered for every table, new or existing, before its columns are changed.
					transactionHandler.addTable((DatabaseServer)cloneServer, table);

					// check to see if the table type is the same
					if (table.getTableType() != tableDef.tableType)
					{
						// A table type mismatch is only reported at level 2; the existing type is
						// kept.
						userChannel.info(new StringBuilder(strings[41]).append(table.getName()).append(strings[30]).append(table.getServerName()).append(
							strings[53]).append(Table.getTableTypeAsString(table.getTableType())).append(strings[39]).append(
							Table.getTableTypeAsString(tableDef.tableType)).append(strings[22]).toString(), 2);
					}

					// Create and/or update the columns of this table
					Set sequences_overridden = new HashSet();
					Set defaultvalues_overridden = new HashSet();
					// First pass: shape each column and decide, per column, whether its existing
					// auto-enter settings may be overwritten.
					for (Iterator cit = tableDef.columnInfoDefSet.iterator(); cit.hasNext();)
					{
						ColumnInfoDef columnDef = (ColumnInfoDef)cit.next();
						Column column = (Column)table.getColumn(columnDef.name);
						boolean newColumn = false;
						if (column == null) // column not found
						{
							newColumn = true;
							// create a new column for the table
							checkDataModelChange(cloneServer.getName(), table.getName(), columnDef.name);
							// Bit 1 of the imported flags marks the database primary key of a new
							// column.
							column = (Column)table.createNewColumn(nameValidator, columnDef.name, columnDef.datatype, columnDef.length);
							column.setDatabasePK((columnDef.flags & 1) != 0);
							column.setAllowNull(columnDef.allowNull);

							userChannel.info(new StringBuilder(strings[46]).append(columnDef.name).append(strings[20]).append(tableDef.name).append(
								strings[3]).append(cloneServer.getName()).append(strings[25]).toString(), 1);
						}
						else
						{
							// Types are compared after mapping to their default type, so only
							// differences that survive the mapping are reported; the column's type
							// is not changed here.
							int importDbColumnType = Column.mapToDefaultType(columnDef.datatype);
							int colDbColumnType = Column.mapToDefaultType(column.getType());
							if (colDbColumnType != importDbColumnType)
							{
								userChannel.info(new StringBuilder(strings[52]).append(columnDef.name).append(strings[31]).append(tableDef.name).append(
									strings[3]).append(cloneServer.getName()).append(strings[51]).append(Column.getDisplayTypeString(colDbColumnType)).append(
									strings[27]).append(Column.getDisplayTypeString(importDbColumnType)).append("").toString(),
									2);
							}
							// Only a larger, non-zero imported length is reported; the column
							// keeps its own length.
							if (column.getLength() < columnDef.length && columnDef.length != 0)
							{
								userChannel.info(new StringBuilder(strings[52]).append(columnDef.name).append(strings[31]).append(tableDef.name).append(
									strings[3]).append(cloneServer.getName()).append(strings[28]).append(column.getLength()).append(strings[48]).append(
									columnDef.length).append("").toString(), 2);
							}
							// The low two bits are the row ident type; for example flags 6 give
							// row ident 2 and other bits 4.
							int definitionRowIdentFlags = (columnDef.flags & 3);
							if (column.getRowIdentType() != definitionRowIdentFlags)
							{
								// On a table of type 1 an unset (0) row ident becomes 2. Elsewhere
								// an unset value becomes 2 if the table already exists in the
								// database, or takes the imported value if not. A set value that
								// differs is only reported.
								if (table.getTableType() == 1)
								{
									if (column.getRowIdentType() == 0)
									{
										column.setRowIdentType(2);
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
										column.setRowIdentType(definitionRowIdentFlags);
									}
								}
								else
								{
									userChannel.info(new StringBuilder(strings[52]).append(columnDef.name).append(strings[31]).append(tableDef.name).append(
										strings[3]).append(cloneServer.getName()).append(strings[16]).append(Column.getFlagsString(column.getRowIdentType())).append(
										strings[49]).append(Column.getFlagsString(definitionRowIdentFlags)).append(strings[45]).toString(),
										2);
								}
							}
							// The other bits are copied while the column keeps its own row ident
							// bits. Example: imported flags 6 and column flags 9 give other bits 4
							// against 8, so the column becomes 4 | 1 = 5.
							int definitionOtherFlags = columnDef.flags & ~3;
							if ((column.getFlags() & ~3) != definitionOtherFlags)
							{
								column.setFlags(definitionOtherFlags | (column.getFlags() & 3));
							}
							// Nullability differences on existing columns are reported, not
							// applied.
							if (column.getAllowNull() != columnDef.allowNull)
							{
								userChannel.info(new StringBuilder(strings[52]).append(columnDef.name).append(strings[31]).append(tableDef.name).append(
									strings[3]).append(cloneServer.getName()).append(strings[18]).append(
									(column.getAllowNull() ? strings[34] : strings[33])).append(strings[26]).append(
									(columnDef.allowNull ? strings[44] : strings[17])).append("").toString(),
									2);
							}
						}

						ColumnInfo columnInfo = column.getColumnInfo();
						// A column also counts as newly added when it exists but has no column
						// info yet; such columns later get every imported sequence setting and
						// their flags.
						if (newColumn || columnInfo == null)
						{
							newlyAddedColumns.add(columnDef);
						}

						// when the auto enter type differs, ask the user whether existing sequences or default values may be overridden
						if (newColumn || columnInfo == null || !columnInfo.hasSameAutoEnterType(columnDef.autoEnterType, columnDef.systemValue,
							columnDef.databaseSequenceName))
						{
							// Prompts only concern existing columns that already have column info.
							// A sequence (auto-enter 2) triggers the sequence prompt, and any
							// other non-empty auto-enter triggers the default value prompt. Answer
							// 2 means override.
							if (!newTable && !newColumn && columnInfo != null)
							{
								if (columnInfo.getAutoEnterType() == 2)
								{
									if (overrideAll == null)
									{
										overrideAll = userChannel.askOverrideSequenceTypes(cloneServer.getName()) == 2;
									}
								}
								else if (!columnInfo.hasSameAutoEnterType(0, 0, null) && overrideDefaultValues == null)
								{
									overrideDefaultValues = userChannel.askOverrideDefaultValues(cloneServer.getName()) == 2;
								}
							}
							// Without consent the column keeps its sequence. It is recorded and
							// skipped, so no sequence type is set here, and the second pass leaves
							// its auto-enter and sequence details alone while still copying
							// default and lookup values.
							if (!newTable && !newColumn && columnInfo != null && columnInfo.getAutoEnterType() == 2 &&
								!Boolean.TRUE.equals(overrideAll))
							{
								userChannel.info(new StringBuilder(strings[42]).append(columnDef.name).append(strings[31]).append(tableDef.name).append(
									strings[3]).append(cloneServer.getName()).append(strings[25]).toString(), 2);
								// database sequence not overridden
								sequences_overridden.add(columnDef); // remember that we do not override this one
								continue;
							}
							// Same for an existing non-sequence auto-enter without consent; such a
							// column keeps auto-enter, default and lookup values, but titles,
							// converters, validators and format are still copied.
							if (!newTable && !newColumn && columnInfo != null &&
								(columnInfo.getAutoEnterType() != 2 &&
									columnInfo.getAutoEnterType() != 0) && !Boolean.TRUE.equals(overrideDefaultValues))
							{
								userChannel.info(new StringBuilder(strings[40]).append(columnDef.name).append(strings[31]).append(tableDef.name).append(
									strings[3]).append(cloneServer.getName()).append(strings[25]).toString(), 2);
								// default value not overridden
								defaultvalues_overridden.add(columnDef); // remember that we do not override this one
								continue;
							}

							// set the sequence type, falling back when the server does not support it
							if (columnDef.autoEnterType == 2)
							{
								// The subtype is the imported systemValue, lowered to 0 when the
								// server does not support it.
								int subType = columnDef.systemValue;
								if (!cloneServer.supportsSequenceType(subType, null))
								{
									userChannel.info(new StringBuilder(strings[19]).append(columnDef.name).append(strings[31]).append(tableDef.name).append(
										strings[3]).append(cloneServer.getName()).append(strings[15]).append(ColumnInfo.getSeqDisplayTypeString(subType)).append(
										strings[21]).append(ColumnInfo.getSeqDisplayTypeString(0)).append(strings[43]).toString(),
										2);
									subType = 0;
								}
								else if (subType == 2 && table.getExistInDB())
								{
									// Subtype 2 on a table that already exists in the database is
									// kept only for a newly created table object or when the user
									// agreed to override sequences; otherwise it falls back to 0
									// with a notice.
									if (!newTable && !Boolean.TRUE.equals(overrideAll))
									{
										userChannel.info(new StringBuilder(strings[19]).append(columnDef.name).append(strings[31]).append(tableDef.name).append(
											strings[3]).append(cloneServer.getName()).append(strings[15]).append(
											ColumnInfo.getSeqDisplayTypeString(subType)).append(strings[14]).append(
											ColumnInfo.getSeqDisplayTypeString(0)).append(strings[43]).toString(),
											2);
										subType = 0;
									}
									else
									{
										userChannel.info(new StringBuilder(strings[35]).append(ColumnInfo.getSeqDisplayTypeString(2)).append(
											strings[24]).append(columnDef.name).append(strings[31]).append(tableDef.name).append(strings[3]).append(
											cloneServer.getName()).append(strings[47]).toString(), 2);
									}
								}

								// Only columns whose imported auto-enter type is 2 get a sequence
								// type in this pass.
								column.setSequenceType(subType);
							}
						}
					}

					// Applies the in-memory table to the database; any returned messages are
					// buffered for importingDone.
					try
					{
						// sync the table with the database and record the resulting messages
						recordSyncMessages(cloneServer, table, cloneServer.syncTableObjWithDB(table, false, false, null));
					}
					catch (Exception e)
					{
						// Undo is best effort. A new table is dropped only if it never reached the
						// database, and an existing table loses the imported columns that are not
						// in the database. Failures here are only logged, so the sync error itself
						// is what propagates.
						try
						{
							// if it was a new table try to remove it again
							if (newTable)
							{
								if (!table.getExistInDB())
								{
									recordSyncMessages(cloneServer, table, cloneServer.removeTable(table));
								}
							}
							else
							{
								// remove the columns that do not exist in the database
								for (Iterator cit = tableDef.columnInfoDefSet.iterator(); cit.hasNext();)
								{
									ColumnInfoDef columnDef = (ColumnInfoDef)cit.next();
									Column column = (Column)table.getColumn(columnDef.name);
									if (column != null && !column.getExistInDB())
									{
										table.removeColumn(column);
									}
								}
							}
						}
						catch (Exception e1)
						{
							log.error(e1);
						}
						throw e;
					}
					// Second pass, after a successful sync: every defined column must now exist,
					// and a missing one aborts with an error naming the server.
					for (Iterator cit = tableDef.columnInfoDefSet.iterator(); cit.hasNext();)
					{
						ColumnInfoDef columnDef = (ColumnInfoDef)cit.next();
						Column column = (Column)table.getColumn(columnDef.name);
						if (column == null)
						{
							// the column has not been successfully synced, so we cannot apply this columnInfo
							throw new RepositoryException(new StringBuilder(strings[32]).append(columnDef.name).append(strings[36]).append(tableDef.name).append(
								strings[13]).append(serverName).append(strings[54]).toString());
						}
						ColumnInfo columnInfo = column.getColumnInfo();
						// Columns without column info get none of the settings below.
						if (columnInfo != null)
						{
							// only override the default value and auto enter settings when the user did not decline it
							if (!defaultvalues_overridden.contains(columnDef))
							{
								if (!sequences_overridden.contains(columnDef))
								{
									columnInfo.setAutoEnterType(columnDef.autoEnterType);
									columnInfo.setAutoEnterSubType(columnDef.systemValue);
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
							columnInfo.setElementTemplateProperties(columnDef.elementTemplateProperties);

							// for a newly added column apply the imported flags, keeping the PK bit of the column
							if (newlyAddedColumns.contains(columnDef))
							{
								// Keeps the column's own primary key bit and takes every other bit
								// from the import. Example: imported 6 and column 1 give 6 | 1 =
								// 7.
								column.setFlags((columnDef.flags & ~1) | (column.getFlags() & 1));
							}

							// Sequence details change only for a newly added column or where a
							// value differs; the database sequence name only for subtype 1.
							if (columnInfo.getAutoEnterType() == 2)
							{
								if (!sequences_overridden.contains(columnDef))
								{
									boolean updateDBSeqName = (columnDef.systemValue == 1 &&
										(newlyAddedColumns.contains(columnDef) || !Utils.stringSafeEquals(columnInfo.getDatabaseSequenceName(),
											columnDef.databaseSequenceName)));
									boolean updaterPostSequenceChars = (newlyAddedColumns.contains(columnDef) || !Utils.stringSafeEquals(
										columnInfo.getPreSequenceChars(), columnDef.preSequenceChars) || !Utils.stringSafeEquals(
										columnInfo.getPostSequenceChars(), columnDef.postSequenceChars));
									boolean updateSequenceStep = (newlyAddedColumns.contains(columnDef) ||
										columnInfo.getSequenceStepSize() != columnDef.sequenceStepSize);

									if (updateDBSeqName)
									{
										columnInfo.setDatabaseSequenceName(columnDef.databaseSequenceName);
									}

									//same with chars
									if (updaterPostSequenceChars)
									{
										columnInfo.setPreSequenceChars(columnDef.preSequenceChars);
										columnInfo.setPostSequenceChars(columnDef.postSequenceChars);
									}

									if (updateSequenceStep)
									{
										columnInfo.setSequenceStepSize(columnDef.sequenceStepSize);
									}
								}
							}
							// Called for every column with info, whether or not a setter above
							// changed a value.
							columnInfo.flagChanged();
						}
					}
					// Runs once per table, after all column infos of that table are set.
					cloneServer.updateAllColumnInfo(table);

					// create the database sequences that are still missing
					if (cloneServer.hasMissingDBSequences(table))
					{
						// Creating sequences is a data-model change, so permission for the table
						// is asked again.
						checkDataModelChange(cloneServer.getName(), table.getName(), null);
						cloneServer.createMissingDBSequences(table);
					}
				}
				// manual progress for every server
				userChannel.notifyWorkDone(-1.0F);
			}
		}
	}

	@Override
	public void importRevisionInfo(ImportInfo importInfo) throws RepositoryException
	{
		// Revision info is not imported by this handler.
		return;
	}

	/**
	 * I18n and sample data need both a data server and a client id; without them the user is told
	 * at level 2 and false is returned.
	 */
	public boolean checkI18NStorage()
	{
		if (dataServer != null && clientId != null)
		{
			return true;
		}
		userChannel.info(strings[56], 2);
		return false;
	}

	/**
	 * Writes imported i18n messages into a table on the target server, after mapping the exported
	 * server name through the rename map. A missing server produces only a level 3 notice, and
	 * nothing is written. A missing table is created and synced before the messages are written,
	 * then the table's column sequences are synced.
	 */
	@Override
	public void handleI18NImport(ImportInfo importInfo, String i18n_serverName, String i18n_tableName, TreeMap<String, I18NUtil.MessageEntry> dbiFileContents)
		throws Exception
	{
		String serverName = i18n_serverName;
		// Does the user want to rename the i18n server?
		Integer serverTypeInt = new Integer(8);
		Map serverSubstitutesMap = (Map)importInfo.substitutionMap.get(serverTypeInt);
		if (serverSubstitutesMap != null && serverSubstitutesMap.containsKey(i18n_serverName))
		{
			serverName = (String)serverSubstitutesMap.get(i18n_serverName);
		}

		DatabaseServer tempServer = (DatabaseServer)repository.getServer(serverName);
		Table table = null;
		if (tempServer == null)
		{
			userChannel.info(new StringBuilder(strings[6]).append(i18n_tableName).append(strings[3]).append(serverName).append(strings[1]).toString(),
				3);

		}
		else
		{
			table = (Table)tempServer.getTable(i18n_tableName);
			if (table == null)
			{

				IValidateName nameValidator = DummyValidator.INSTANCE;
				table = (Table)tempServer.createNewTable(nameValidator, i18n_tableName, false);
				// The key column is named after the table plus strings[0] and has type 4; the
				// other three have type 12 with lengths 150, 5 and 2000.
				table.createNewColumn(nameValidator, i18n_tableName + strings[0], 4, 0, false, true);
				table.createNewColumn(nameValidator, strings[5], 12, 150, false);
				table.createNewColumn(nameValidator, strings[2], 12, 5, true);
				table.createNewColumn(nameValidator, strings[4], 12, 2000, true);

				// The new table must exist in the database before messages are written into it.
				tempServer.syncTableObjWithDB(table, false, false, null);
			}
			// userChannel decides whether only new keys are inserted.
			I18NUtil.writeMessagesToRepository(serverName, i18n_tableName, repository, dataServer, clientId, dbiFileContents, userChannel.getInsertNewI18NKeysOnly(),
				true);

			// Runs for existing and newly created tables alike.
			tempServer.syncColumnSequencesWithDB(table);
		}
	}

	@Override
	public IRootObject importRootObject(RootObjectImportInfo ioi) throws IllegalAccessException, IntrospectionException, InvocationTargetException,
		RepositoryException
	{
		int rootObjectTypeId = ioi.info.elementInfo.typeId;
		String typeName = RepositoryHelper.getObjectTypeName(rootObjectTypeId);
		// Reads the name, id and uuid set on ioi by addSubstitutionName and
		// getRootObjectIdForImport, and keeps the new object on ioi.rootObject as well as
		// returning it.
		userChannel.info(new StringBuilder(strings[9]).append(typeName).append('.').toString(), 0);

		ioi.rootObject = repository.createNewRootObject(ioi.name, rootObjectTypeId, ioi.id, ioi.uuid);
		log.trace(new StringBuilder(strings[8]).append(typeName).append(strings[7]).toString());

		return ioi.rootObject;
	}

	/**
	 * Do nothing.
	 */
	@Override
	public void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo xmlElement) throws PritaliaException
	{
	}

	/**
	 * User info is not imported by this handler.
	 */
	@Override
	public void importUserInfo(Set<UserInfo> userInfoSet)
	{
	}

	/**
	 * Loads sample rows stored in the jar into tables that are empty on the target server and on
	 * each valid data-model clone. Each table is filled in one transaction, in batches. A failure
	 * rolls that table back and is reported, and the next table is tried. Anything thrown outside
	 * that per-table handling is reported at level 3 and ends the sample import.
	 */
	@Override
	public void importSampleData(JarFile jarSelectedFile, ImportInfo importInfo)
	{
		try
		{
			if (dataServer == null || clientId == null)
			{
				userChannel.info(strings[85], 2);
				return;
			}
			IDataServer dataserver = dataServer;
			userChannel.info(strings[79], 0);
			List entriesToLoad = new ArrayList();

			for (Enumeration e = jarSelectedFile.entries(); e.hasMoreElements();)
			{
				JarEntry entry = (JarEntry)e.nextElement();
				// Entries under either prefix are candidates; directories are skipped.
				if ((entry.getName().startsWith(strings[77]) || entry.getName().startsWith(strings[75])) && !entry.isDirectory())
				{
					entriesToLoad.add(entry);
				}
			}

			if (entriesToLoad.size() > 0)
			{
				boolean importIt = false;
				{
					// Answer 2 imports every candidate; any other answer skips all sample data.
					if (userChannel.askImportSampleData() == 2)
					{
						importIt = true;
					}
					else
					{
						userChannel.info(strings[82], 1);
						return;
					}

				}

				if (importIt)
				{
					for (Iterator entryIt = entriesToLoad.iterator(); entryIt.hasNext();)
					{
						JarEntry entry = (JarEntry)entryIt.next();
						String tableName = entry.getName();
						// Example: an entry under strings[77] named 'srv/tbl' becomes 'srv.tbl';
						// under strings[75] the name is already in server.table form. A trailing
						// strings[74] is then removed, and the name is split at the first '.' into
						// server 'srv' and table 'tbl'.
						if (tableName.startsWith(strings[75]))
						{
							tableName = tableName.substring(strings[75].length());
						}
						else if (tableName.startsWith(strings[77]))
						{
							tableName = tableName.substring(strings[77].length());
							int index = tableName.indexOf('/');
							// convert to serverName.tableName
							tableName = tableName.substring(0, index) + '.' + tableName.substring(index + 1);
						}
						else
						{
							continue;
						}

						if (tableName.endsWith(strings[74]))
						{
							tableName = tableName.substring(0, tableName.length() - strings[74].length());
						}
						// Get server and table name.
						int index = tableName.indexOf('.');
						String serverName = tableName.substring(0, index);
						tableName = tableName.substring(index + 1);

						Integer serverTypeInt = new Integer(8);
						Map serverSubstitutesMap = (Map)importInfo.substitutionMap.get(serverTypeInt);
						// A server renamed during import is looked up under its new name; an
						// unknown server is skipped.
						if (serverSubstitutesMap != null && serverSubstitutesMap.containsKey(serverName))
						{
							serverName = (String)serverSubstitutesMap.get(serverName);
						}

						// be sure the table is already installed and does not contain records
						IServerInternal server = (IServerInternal)repository.getServer(serverName);
						if (server == null)
						{
							continue;
						}

						// get clone servers with the same datamodel of the current server
						List cloneServerList = new ArrayList();
						IServer[] cloneServers = repository.getValidDataModelCloneServers(server.getName());
						if (cloneServers != null)
						{
							for (IServer cloneServer : cloneServers)
							{
								cloneServerList.add((IServerInternal)cloneServer);
							}
						}
						// also do for the default table server
						cloneServerList.add(0, server);

						for (Iterator sit = cloneServerList.iterator(); sit.hasNext();)
						{
							IServerInternal cloneServer = (IServerInternal)sit.next();
							Table table = (Table)cloneServer.getTable(tableName);
							// A table not present on a given server is skipped for that server
							// only.
							if (table == null)
							{
								continue;
							}
							// Counts rows with an aggregate select; only an empty table receives
							// sample rows.
							int rowCount = ((Number)dataserver.performCustomQuery(clientId, table.getServerName(), table.getName(), null,
								SQLGenerator.createAggregateSelect(0, table, ""), null, 0,
								10000).getRow(0)[0]).intValue();

							if (rowCount == 0)
							{
								InputStream dbbis = jarSelectedFile.getInputStream(entry);
								ObjectInputStream dois = new ObjectInputStream(dbbis);
								// The filter admits only the listed packages and the UUID class,
								// and rejects every other class in the stream.
								dois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
								// Stream layout: one skipped object, the row count, an unused int,
								// the column names, then one Object[] per row.
								dois.readObject(); // skip the leading object
								int rows = dois.readInt();
								dois.readInt(); // the second int is not used
								String[] columnNames = (String[])dois.readObject();
								// Capacity is the row count, capped at 51, the largest batch the
								// list holds.
								List list = new ArrayList((rows > 50) ? 51 : rows);
								if (rows > 0)
								{
									String transactionID = null;
									boolean commitOK = false;
									try
									{
										transactionID = dataServer.startTransaction(clientId, cloneServer.getName());

										for (int i = 0; i < rows; i++)
										{
											Object[] row = (Object[])dois.readObject();
											list.add(row);
											// Flushes at i = 50, 100, ..., so the first batch
											// holds 51 rows and later ones 50. Example: 120 rows
											// go in as 51, 50, then 19 for the final insert.
											if (i % 50 == 0 && i != 0)
											{
												BufferedDataSet bds = new BufferedDataSet(columnNames, list);
												((IDataServerInternal)dataserver).doInserts(clientId, transactionID, table, bds, null);
												list.clear();
											}
										}
										// insert what is left behind
										BufferedDataSet bds = new BufferedDataSet(columnNames, list);
										((IDataServerInternal)dataserver).doInserts(clientId, transactionID, table, bds, null);
										// commitOK stays false if anything before or during the
										// commit fails, so the finally block rolls the transaction
										// back.
										commitOK = dataServer.endTransactions(clientId, new String[] { transactionID }, true);
									}
									catch (Exception e)
									{
										log.error(e);
										userChannel.info(new StringBuilder(strings[88]).append(table.getName()).append(strings[84]).append(
											cloneServer.getName()).append(strings[83]).append(e).toString(), 2);
									}
									finally
									{
										if (!commitOK)
										{
											dataServer.endTransactions(clientId, new String[] { transactionID }, false);
										}
									}

									// Runs whether the inserts were committed or rolled back.
									cloneServer.syncColumnSequencesWithDB(table);

									userChannel.info(new StringBuilder(strings[76]).append(table.getName()).append(strings[81]).append(
										cloneServer.getName()).toString(), 0);
								}
								else
								{
									// A table whose stream holds no rows is only reported.
									userChannel.info(new StringBuilder(strings[86]).append(table.getName()).append(strings[81]).append(cloneServer.getName()).toString(),
										0);
								}
								dois.close();
							}
							else
							{
								// A table that already has rows is left as is and reported at
								// level 1.
								userChannel.info(new StringBuilder(strings[78]).append(table.getName()).append(strings[81]).append(cloneServer.getName()).append(
									strings[80]).toString(), 1);
							}

						}
					}
				}
			}
			userChannel.info(strings[73], 0);
		}
		catch (Throwable e)
		{
			userChannel.info(new StringBuilder(strings[87]).append(e).toString(), 3);
			log.error(e);
		}
	}

	/**
	 * Prefixes each message with server and table names; a null array, server or table adds
	 * nothing.
	 */
	protected void recordSyncMessages(IServerInternal server, Table table, String[] messages)
	{
		// collect the messages for display when the import is done
		if (messages != null && server != null && table != null)
		{
			if (pendingMessages == null)
			{
				pendingMessages = new ArrayList();
			}
			for (String message : messages)
			{
				pendingMessages.add(new StringBuilder(strings[72]).append(server.getName()).append(strings[70]).append(table.getName()).append(
					strings[71]).append(message).toString());
			}
		}
	}

	@Override
	public void importingDone(ImportInfo importInfo, IRootObject[] importedObjects, ImportTransactable transactionHandler) throws RepositoryException
	{
		// Shows the buffered sync messages at the end of the import.
		flushDisplayMessages();
	}

	protected void flushDisplayMessages()
	{
		if (pendingMessages != null)
		{
			// Messages are shown only when the user channel asks for data-model changes, but they
			// are cleared either way so a later flush does not repeat them.
			if (userChannel.getDisplayDataModelChange())
			{
				for (String message : pendingMessages)
				{
					userChannel.info(message, 1);
				}
			}
			pendingMessages.clear();
		}
	}

	public void importingFailed(ImportInfo importInfo, ImportTransactable tx, Exception e)
	{
	}

	@Override
	public void startImport(ImportTransactable tx) throws RepositoryException
	{
		// nothing.
	}

	/**
	 * Asks userChannel whether 'server.table' may change; the column name appears only in the
	 * refusal message. Answer 1 throws with a message listing the non-null parts, 2 allows, and
	 * any other answer is logged and fails with 310. Example: server 'srv' and table 't' ask for
	 * 'srv.t'.
	 */
	protected void checkDataModelChange(String serverName, String tableName, String columnName) throws RepositoryException
	{
		int allowDataModelChange = userChannel.getAllowDataModelChange(serverName + '.' + tableName);
		switch (allowDataModelChange)
		{
			case 1 :
			{
				StringBuilder builder = new StringBuilder(strings[93]);
				if (serverName != null)
				{
					builder.append(strings[92]).append(serverName);
				}
				if (tableName != null)
				{
					builder.append(strings[89]).append(tableName);
				}
				if (columnName != null)
				{
					builder.append(strings[91]).append(columnName);
				}
				builder.append(strings[90]);
				throw new RepositoryException(builder.toString());
			}
			case 2 :
				break;
			default :
				log.error(new StringBuilder(strings[55]).append(allowDataModelChange).toString());
				throw new RepositoryException(310);
		}

	}

	/**
	 * Run the solution (an import hook) in a session client of its own, on a thread named after the step; a failure is told to the user
	 * and stops the import when asked.
	 */
	protected void runSolutionCheck(final com.pritalia.j2db.persistence.Solution solution, String threadPrefix, boolean breakImportIfNeeded)
		throws RepositoryException
	{
		// One-element arrays let the anonymous Runnable hand back the client and any error, since
		// it can only capture final locals.
		final Exception[] error = new Exception[1];
		final com.pritalia.j2db.ISessionClient[] client = new com.pritalia.j2db.ISessionClient[1];
		Thread hookThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					client[0] = com.pritalia.j2db.server.headlessclient.HeadlessClientFactoryInternal.createImportHookClient(solution, userChannel);
				}
				catch (Exception e)
				{
					error[0] = e;
				}
			}
		}, threadPrefix + solution.getName());
		try
		{
			hookThread.start();
			// join makes the call wait, so the hook runs under its own thread name while the
			// caller blocks.
			hookThread.join();
		}
		catch (InterruptedException e)
		{
			// An interrupt while waiting is handled like a hook failure.
			error[0] = e;
		}
		// The client is shut down whether or not the hook failed.
		if (client[0] != null) client[0].shutDown(true);
		if (error[0] != null)
		{
			log.error(threadPrefix + solution.getName(), error[0]);
			userChannel.info(threadPrefix + solution.getName() + ": " + error[0].getMessage(), 3);
			// The error is logged and shown in every case; it stops the import only when
			// breakImportIfNeeded is true.
			if (breakImportIfNeeded) throw new RepositoryException(error[0]);
		}
	}

	public void setStyleActiveRelease(IRootObject[] importedObjects) throws RepositoryException
	{
		// nothing to do.
	}

	/**
	 * Message texts indexed by number, used for the user and log messages of this class.
	 */
	private static final String[] strings;
	protected static final String stringConstantOne;
	protected static final String stringConstantTwo;

	/**
	 * Builds each entry by passing a literal through xorChars and then decodeString; the array is
	 * assigned to strings in one step at the end.
	 */
	static
	{
		String[] strs = new String[94];
		stringConstantOne = decodeString(xorChars("")); //$NON-NLS-1$
		stringConstantTwo = decodeString(xorChars("")); //$NON-NLS-1$
		strs[0] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[1] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[2] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[3] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[4] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[5] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[6] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[7] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[8] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[9] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[10] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[11] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[12] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[13] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[14] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[15] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[16] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[17] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[18] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[19] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[20] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[21] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[22] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[23] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[24] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[25] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[26] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[27] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[28] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[29] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[30] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[31] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[32] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[33] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[34] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[35] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[36] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[37] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[38] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[39] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[40] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[41] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[42] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[43] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[44] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[45] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[46] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[47] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[48] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[49] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[50] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[51] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[52] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[53] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[54] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[55] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[56] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[57] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[58] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[59] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[60] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[61] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[62] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[63] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[64] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[65] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[66] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[67] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[68] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[69] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[70] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[71] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[72] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[73] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[74] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[75] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[76] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[77] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[78] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[79] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[80] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[81] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[82] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[83] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[84] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[85] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[86] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[87] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[88] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[89] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[90] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[91] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[92] = decodeString(xorChars("")); //$NON-NLS-1$
		strs[93] = decodeString(xorChars("")); //$NON-NLS-1$

		strings = strs;
		log = LogFactory.getLog(decodeString(xorChars(""))); //$NON-NLS-1$
	}

	// single character strings get an extra xor on their first character
	private static char[] xorChars(String s)
	{
		// Input of two or more chars is returned unchanged, empty input as is, and a single char
		// gets its first char xored with 116. decodeString then xors index 0 with 14, so a
		// one-char literal ends up xored with 116 ^ 14 = 122. Both switch cases return, so the
		// loop update never runs.
		char[] chars = s.toCharArray();
		int l = chars.length;
		for (; l < 2; chars = new String(chars).toCharArray())
			switch (l)
			{
				case 0 :
					return chars;
				default :
					chars[0] = (char)(chars[0] ^ 116);
					return chars;
			}

		return chars;
	}

	// xor every character with a five value rolling key
	private static String decodeString(char[] chars)
	{
		// Position i uses key slot i % 5: slots 0 to 3 use 14, 9, 49 and 22, and slot 4 uses 116;
		// for example index 7 falls in slot 2. The array is changed in place and the result is
		// interned.
		int l = chars.length;
		for (int i = 0; i < l; i++)
		{
			int pos = i % 5;
			switch (pos)
			{
				case 0 :
					chars[i] = (char)(chars[i] ^ 14);
					break;
				case 1 :
					chars[i] = (char)(chars[i] ^ 9);
					break;
				case 2 :
					chars[i] = (char)(chars[i] ^ 49);
					break;
				case 3 :
					chars[i] = (char)(chars[i] ^ 22);
					break;
				default :
					chars[i] = (char)(chars[i] ^ 116);
					break;
			}
		}

		return new String(chars).intern();
	}
}
