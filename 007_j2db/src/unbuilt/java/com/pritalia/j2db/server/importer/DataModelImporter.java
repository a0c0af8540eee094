/*
 * Imports an exported archive into the repository: binary blobs with their checksums, root object
 * identities and names, table and column definitions applied to each database server and its
 * clones, i18n messages and serialized sample data. An import driver calls these handler methods
 * in turn. getRootObjectIdForImport sets the id and uuid, addSubstitutionName sets the name, and
 * importRootObject then creates the object from those three values. The substitution maps in
 * ImportInfo are shared state: entries under key 8 rename servers, are written by
 * importDatabaseInfo and are read by the i18n and sample-data steps. Data model change messages
 * are collected during the database step and shown by importingDone.
 */
package com.pritalia.j2db.server.importer;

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
import com.pritalia.j2db.server.servers.ConfiguredServer;
import com.pritalia.j2db.server.shared.ApplicationServerSingleton;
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
 * XML import handler that writes all imported data into the repository.
 */
public class DataModelImporter extends AbstractXmlImport implements IXMLImportHandlerVersions11AndHigher
{
	protected final static String SHARED_TEXT = xorString(xorChars(""));

	protected final static String SHARED_OTHER_TEXT = xorString(xorChars(""));

	/**
	 * Class-wide logger for the trace lines and errors written by the import steps below.
	 */
	protected final static Log LOG = LogFactory.getLog(xorString(xorChars("")));

	/**
	 * Target of every lookup and creation done by this handler; the constructor guarantees it is
	 * never null.
	 */
	private final AbstractRepository repository;

	/**
	 * Created on the first recorded message by recordDataModelChanges and emptied again by
	 * reportDataModelChanges, so it stays null when no data model changes were recorded.
	 */
	private List<String> dataModelChanges; // collected data model change messages, reported when the import is done

	/**
	 * Set through setAskForImportServerName; when true, importDatabaseInfo prompts for every
	 * server name after the substitution map has been applied.
	 */
	private boolean askForServerName = false;

	public DataModelImporter(VersionInfo versionInfo, IDataServer dataServer, String clientId, IXMLImportUserChannel userChannel,
		AbstractRepository repository)
	{
		// The version info, data server, client id and user channel are kept by the superclass and
		// used later as dataServer, clientId and userChannel.
		super(versionInfo, dataServer, clientId, userChannel);

		// A null repository is rejected here, so the methods below can use it without checks.
		if (repository == null)
		{
			throw new IllegalArgumentException(strings[50]);
		}

		this.repository = repository;
	}

	@Override
	public void importBlobs(JarFile in, List<String> fileNames, ImportInfo info, Map<String, byte[]> md5ChecksumMap) throws IOException, RepositoryException,
		NoSuchAlgorithmException
	{
		// Copies each listed jar entry into memory, records a per-entry digest in md5ChecksumMap
		// under the entry name, and hands the bytes to storeBlob. The blob id is the file name
		// after its last '/' with a fixed-length suffix removed; with a four-character suffix,
		// "dir/sub/42abcd" becomes "42".
		userChannel.info(strings[83], 0);
		for (String fileName : fileNames)
		{
			JarEntry entry = in.getJarEntry(fileName);
			// A fresh digest per file makes each checksum cover that file's bytes only.
			MessageDigest md = MessageDigest.getInstance(strings[82]);
			// Reading through the DigestInputStream feeds every byte that streamCopy consumes into
			// the digest, so the checksum matches the stored content exactly.
			DigestInputStream digestInputStream = new DigestInputStream(in.getInputStream(entry), md);
			BufferedInputStream bis = new BufferedInputStream(digestInputStream);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
			Utils.streamCopy(bis, bos);
			bis.close();
			// digest() is called only after the copy has finished, because it finalizes and resets
			// the digest.
			md5ChecksumMap.put(entry.getName(), md.digest());

			storeBlob(bos.toByteArray(), fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length() - strings[84].length()), info);
			// 1 step done, indicate unknown quantity
			userChannel.notifyWorkDone(-1);
		}
	}

	/**
	 * Keeps the blob bytes in memory keyed by id; a later blob with the same id replaces the
	 * earlier one. Subclasses can override this to store blobs elsewhere.
	 */
	protected void storeBlob(byte[] content, String id, ImportInfo info) throws RepositoryException
	{
		info.blobIdMap.put(id, content);
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher#getRootObjectIdForImport(ImportInfo, RootObjectImportInfo)
	 */
	public void getRootObjectIdForImport(ImportInfo info, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException
	{
		// Resolves the repository id and final UUID of a root object before it is created. In a
		// clean import the exported UUID is swapped for its mapped replacement, and protected
		// objects are refused there.
		String rootObjectUUID = rootObjectImportInfo.info.elementInfo.uuid;
		int rootObjectTypeId = rootObjectImportInfo.info.elementInfo.typeId;
		String rootObjectTypeName = RepositoryHelper.getObjectTypeName(rootObjectTypeId);

		boolean isProtected = false;

		// Only objects of type id 43 go through the protection check. The OR keeps
		// info.isProtected true once any imported root object has reported protection.
		if (rootObjectTypeId == 43)
		{
			isProtected = ApplicationServerSingleton.get().checkSolutionProtection(rootObjectImportInfo);
			info.isProtected = info.isProtected || isProtected;
		}

		int id = -1;

		// a clean import uses the UUID map
		if (info.cleanImport)
		{
			// A protected object cannot take part in a clean import, because that would give it a
			// new UUID.
			if (isProtected)
			{
				throw new RepositoryException(strings[93]);
			}

			UUID newUUID = info.cleanImportUUIDMap.get(rootObjectUUID);
			// Every root object in a clean import must have an entry in cleanImportUUIDMap;
			// without one, the import stops with error 226.
			if (newUUID == null)
			{
				throw new RepositoryException(226);
			}
			rootObjectUUID = newUUID.toString();

			// the new object has no previous revisions
			rootObjectImportInfo.objectRevisions = null;
		}

		// The id is looked up for the UUID that will actually be used, which is the replacement
		// UUID in a clean import.
		id = getObjectId(info.cleanImport, rootObjectUUID);
		rootObjectImportInfo.id = id;
		rootObjectImportInfo.uuid = UUID.fromString(rootObjectUUID);

		LOG.trace(strings[90] + rootObjectTypeName + strings[88] + id + strings[92] + rootObjectTypeName + strings[89] +
			rootObjectUUID + strings[91]);
	}

	/**
	 * Asks the repository for the element id of the given UUID string; the cleanImport flag is not
	 * consulted here, but subclasses receive it.
	 */
	public int getObjectId(boolean cleanImport, String rootObjectUUID) throws RepositoryException
	{
		return repository.getElementIdForUUIDString(rootObjectUUID);
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher#getRootObjectNameForImport(ImportInfo, RootObjectImportInfo)
	 */
	public void getRootObjectNameForImport(ImportInfo info, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException
	{
		// Refuses the import when the repository already holds a root object of the same type with
		// the same name, or any object with the same UUID. The name is checked first, so an object
		// that clashes on both reports the name clash.
		UUID rootObjectUUID = rootObjectImportInfo.uuid;
		String rootObjectName = rootObjectImportInfo.info.name;
		int rootObjectTypeId = rootObjectImportInfo.info.elementInfo.typeId;
		String rootObjectTypeName = RepositoryHelper.getObjectTypeName(rootObjectTypeId);

		// check if an object with the same name already exists
		if (repository.getRootObjectMetaData(rootObjectName, rootObjectTypeId) != null)
		{
			throw new RepositoryException(strings[4] + rootObjectTypeName + strings[3] + rootObjectName + strings[6]); //$NON-NLS-1$
		}

		// check if an object with the same UUID already exists
		RootObjectMetaData objM = repository.getRootObjectMetaData(rootObjectUUID);
		if (objM != null)
		{
			throw new RepositoryException(strings[1] + rootObjectTypeName + strings[5] + rootObjectName + strings[0] + objM.getName() + //$NON-NLS-1$
				strings[2]); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the key unchanged; no property lookup is done here.
	 */
	public String getPropertyValue(String key)
	{
		return key;
	}

	/**
	 * Always returns null, so callers get no deleted objects back from this handler.
	 */
	public IPersist loadDeletedObjectByElementId(IRootObject rootObject, int element_id, ISupportChilds parent) throws RepositoryException,
		IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		return null;
	}

	public void addSubstitutionName(ImportInfo info, String newName, RootObjectImportInfo rootObjectImportInfo, int typeId)
	{
		// Renames are recorded only when the new name differs from the exported one. The per-type
		// map is created on first use, so renaming server "a" to "b" leaves
		// substitutionMap[8]["a"] = "b".
		if (!rootObjectImportInfo.info.name.equals(newName))
		{
			// put substitution in importInfo
			Map<String, Object> hm = info.substitutionMap.get(new Integer(typeId));
			if (hm == null)
			{
				hm = new HashMap<String, Object>();
				info.substitutionMap.put(new Integer(typeId), hm);
			}
			hm.put(rootObjectImportInfo.info.name, newName);
		}
		// The chosen name is stored even when unchanged, because importRootObject creates the
		// object under this field.
		rootObjectImportInfo.name = newName;
	}

	public void importDatabaseInfo(ImportInfo info, ImportTransactable importTransactable) throws RemoteException, RepositoryException, SQLException, Exception
	{
		// Applies every imported table definition to its target server and all valid clones of
		// that server. Missing tables and columns are created when the user channel allows data
		// model changes, and differences in existing columns are reported. Each table is
		// synchronized with the database, and objects created for it are removed again if that
		// fails. The imported column info is then copied. This set is declared outside the server
		// loop, so a definition marked as new on one server still counts as new on later servers
		// and clones.
		Set<ColumnInfoDef> newColumnDefs = new HashSet<ColumnInfoDef>();

		IValidateName nameValidator = DummyValidator.INSTANCE;

		userChannel.info(strings[19], 0);

		Iterator<Map.Entry<String, Set<TableDef>>> dbit = info.databaseInfoMap.entrySet().iterator();
		while (dbit.hasNext())
		{
			Map.Entry<String, Set<TableDef>> dbEntry = dbit.next();
			String serverName = dbEntry.getKey();
			Set<TableDef> tableDefSet = dbEntry.getValue();

			// the override questions are asked once per server
			Boolean overrideSequenceTypes = null;
			Boolean overrideDefaultValues = null;

			IServerInternal server;
			List<IServerInternal> serverList;
			Table table;
			boolean tableRecreated;

			// see if serverName should be substituted
			Map<String, Object> substitutionMap = info.substitutionMap.get(new Integer(8));
			// Applies a rename recorded earlier under key 8, for example by addSubstitutionName or
			// by an earlier pass of this loop.
			if (substitutionMap != null)
			{
				String newServerName = (String)substitutionMap.get(serverName);
				if (newServerName != null)
				{
					serverName = newServerName;
				}
			}

			if (askForServerName)
			{
				// A null answer means the user cancelled, which aborts the whole import with error
				// 403.
				String newServerName = userChannel.askServerForImportUserData(serverName);
				if (newServerName == null)
				{
					throw new RepositoryException(403);
				}
				serverName = newServerName;
			}

			// Captured after substitution and the optional prompt but before the special-name
			// resolution below, so the mapping stored further down leads from this name to the
			// server finally used.
			String originalServerName = serverName;

			// this name is resolved by asking for the repository server
			if (strings[18].equals(serverName))
			{
				String newServerName = userChannel.askServerForRepositoryUserData();
				if (newServerName == null)
				{
					throw new RepositoryException(403);
				}
				serverName = newServerName;
			}

			server = (IServerInternal)repository.getServer(serverName);
			LOG.trace(strings[14] + server + strings[40] + serverName + "");

			// Repeats until a valid, enabled server is found or the user aborts; the loop exits
			// only through the break after all tables are applied or through an exception.
			while (true)
			{
				if (server != null && server.isValid() && server.getConfig().isEnabled())
				{
					// see if serverName should be substituted
					if (!originalServerName.equals(serverName))
					{
						// via the repository
						substitutionMap = info.substitutionMap.get(new Integer(8));
						if (substitutionMap == null)
						{
							substitutionMap = new HashMap<String, Object>();
							info.substitutionMap.put(new Integer(8), substitutionMap);
						}
						substitutionMap.put(originalServerName, serverName);
					}

					serverList = new ArrayList<IServerInternal>();
					IServer[] cloneServers = repository.getValidDataModelCloneServers(server.getName());
					if (cloneServers != null)
					{
						for (IServer element : cloneServers)
						{
							// add the valid clones
							serverList.add((IServerInternal)element);
						}
					}
					// The resolved server is put at index 0 so it is processed before its clones.
					serverList.add(0, server); // always first

					Iterator<IServerInternal> svit = serverList.iterator();
					while (svit.hasNext())
					{
						server = svit.next();

						Iterator<TableDef> tdit = tableDefSet.iterator();
						while (tdit.hasNext())
						{
							TableDef tableDef = tdit.next();

							table = server.getTable(tableDef.name);
							// tableRecreated is true when the table is missing and is created
							// below; it later decides which sequence and override rules apply and
							// what is removed on failure.
							tableRecreated = (table == null);
							if (tableRecreated)
							{
								// Throws unless the user channel permits data model changes,
								// before anything is created.
								checkDataModelChangeAllowed(server.getName(), tableDef.name, null);
								userChannel.info(strings[46] + tableDef.name + strings[9] + server.getName() + strings[2], 1);
								table = server.createNewTable(nameValidator, tableDef.name, false);
							}
							// The table is registered with the transactable for both new and
							// existing tables, before its columns are changed.
							importTransactable.addTable(server, table);

							// A differing table type is only reported at level 2; the existing
							// table keeps its type.
							if (table.getTableType() != tableDef.tableType)
							{
								// wrong tabletype
								userChannel.info(strings[21] + table.getName() + strings[39] + table.getServerName() + strings[45] +
									Table.getTableTypeAsString(table.getTableType()) + strings[36] +
									Table.getTableTypeAsString(tableDef.tableType) + strings[49], 2);
							}

							// columns whose existing sequence type is kept
							Set<ColumnInfoDef> updateSequenceTypeColumnDefs = new HashSet<ColumnInfoDef>();

							// columns whose existing default values are kept
							Set<ColumnInfoDef> updateDefaultValuesColumnDefs = new HashSet<ColumnInfoDef>();

							Column col;
							boolean columnRecreated;
							Iterator<ColumnInfoDef> cdit = tableDef.columnInfoDefSet.iterator();
							while (cdit.hasNext())
							{
								ColumnInfoDef columnDef = cdit.next();
								col = table.getColumn(columnDef.name);
								columnRecreated = (col == null);
								if (columnRecreated)
								{
									checkDataModelChangeAllowed(server.getName(), table.getName(), columnDef.name);

									col = table.createNewColumn(nameValidator, columnDef.name, columnDef.datatype, columnDef.length);
									// Bit 1 of the imported flags marks the column as a database
									// primary key.
									col.setDatabasePK((columnDef.flags & 1) != 0);
									col.setAllowNull(columnDef.allowNull);
									userChannel.info(strings[10] + columnDef.name + strings[41] + tableDef.name + strings[9] +
										server.getName() + strings[2], 1);
								}
								else
								{
									// report differences with the existing column
									int datatype1 = Column.mapToDefaultType(col.getType());
									int datatype2 = Column.mapToDefaultType(columnDef.datatype);
									if (datatype1 != datatype2)
									{
										userChannel.info(strings[35] + columnDef.name + strings[26] + tableDef.name + strings[9] +
											server.getName() + strings[27] + Column.getDisplayTypeString(datatype1) + strings[13] +
											Column.getDisplayTypeString(datatype2) + "", 2);
									}
									// Length differences are only reported, and only when the
									// existing column is shorter and the imported length is
									// non-zero; columns are never resized here.
									if (col.getLength() < columnDef.length && columnDef.length != 0)
									{
										userChannel.info(strings[35] + columnDef.name + strings[26] + tableDef.name + strings[9] +
											server.getName() + strings[34] + col.getLength() + strings[37] + columnDef.length +
											"", 2);
									}
									// The low two bits of the flags hold the row identifier type;
									// imported flags 5 (binary 101) give row ident type 1, and the
									// remaining bit 4 is handled below.
									int rowIdentType = columnDef.flags & 3;
									if (col.getRowIdentType() != rowIdentType)
									{
										// a missing row ident is set, a differing existing one is only reported
										if (table.getTableType() == 1)
										{
											if (col.getRowIdentType() == 0)
											{
												col.setRowIdentType(2);
											}
										}
										else if (col.getRowIdentType() == 0)
										{
											if (table.getExistInDB())
											{
												col.setRowIdentType(2);
											}
											else
											{
												col.setRowIdentType(rowIdentType);
											}
										}
										else
										{
											userChannel
												.info(strings[35] + columnDef.name + strings[26] + tableDef.name + strings[9] + server.getName() +
													strings[11] + Column.getFlagsString(col.getRowIdentType()) + strings[25] +
													Column.getFlagsString(rowIdentType) + strings[16],
													2);
										}
									}
									// All bits above the row ident bits are taken from the import
									// while the existing row ident bits are kept; existing flags 6
									// with imported flags 9 give (6 & 3) | (9 & ~3) = 2 | 8 = 10.
									if ((col.getFlags() & ~3) != (columnDef.flags & ~3))
									{
										col.setFlags((col.getFlags() & 3) | (columnDef.flags & ~3));
									}
									// A differing nullability is only reported; the existing
									// column keeps its setting.
									if (col.getAllowNull() != columnDef.allowNull)
									{
										userChannel.info(strings[35] + columnDef.name + strings[26] + tableDef.name + strings[9] +
											server.getName() + strings[28] +
											(col.getAllowNull() ? strings[17] : strings[30]) + strings[20] +
											(columnDef.allowNull ? strings[29] : strings[48]) + "",
											2);
									}
								}

								ColumnInfo ci = col.getColumnInfo();

								// A column without column info is treated like a new one, so the
								// later passes copy all sequence settings to it.
								if (columnRecreated || ci == null)
								{
									// note the new columns for later
									newColumnDefs.add(columnDef);
								}

								// Auto-enter handling runs only for new columns, columns without
								// info, or columns whose auto-enter type, subtype or database
								// sequence name differ from the import.
								if (columnRecreated || ci == null || !ci.hasSameAutoEnterType(columnDef.autoEnterType, columnDef.autoEnterSubType,
									columnDef.databaseSequenceName))
								{
									// ask override once
									if (!tableRecreated && !columnRecreated && ci != null)
									{
										if (ci.getAutoEnterType() == 2)
										{
											if (overrideSequenceTypes == null)
											{
												overrideSequenceTypes = (userChannel.askOverrideSequenceTypes(server.getName()) == 2);
											}
										}
										else
										{
											// don't ask if the existing column has no auto enter at all
											if (!ci.hasSameAutoEnterType(0, 0, null))
											{
												if (overrideDefaultValues == null)
												{
													overrideDefaultValues = (userChannel.askOverrideDefaultValues(server.getName()) == 2);
												}
											}
										}
									}

									// Unless the user chose to override, an existing sequence
									// column keeps its sequence. The continue skips
									// setSequenceType for this column, and the set entry stops the
									// second pass from overwriting its auto-enter type and
									// subtype.
									if (!tableRecreated && !columnRecreated && ci != null &&
										ci.getAutoEnterType() == 2 && !Boolean.TRUE.equals(overrideSequenceTypes))
									{
										userChannel.info(strings[23] + columnDef.name + strings[26] + tableDef.name + strings[9] +
											server.getName() + strings[2], 2);

										// keep the existing sequence type
										updateSequenceTypeColumnDefs.add(columnDef);
										continue;
									}
									else if (!tableRecreated && !columnRecreated && ci != null &&
										ci.getAutoEnterType() != 2 && ci.getAutoEnterType() != 0 &&
										!Boolean.TRUE.equals(overrideDefaultValues))
									{
										userChannel.info(strings[12] + columnDef.name + strings[26] + tableDef.name + strings[9] +
											server.getName() + strings[2], 2);

										// keep the existing default values
										updateDefaultValuesColumnDefs.add(columnDef);
										continue;
									}

									// Only imported sequence columns get a sequence type set on
									// the column; the value may be lowered to 0 first.
									if (columnDef.autoEnterType == 2)
									{
										// an unusable sequence type falls back to none
										int seqType = columnDef.autoEnterSubType;
										// A sequence type the server does not support is replaced
										// by 0 and reported.
										if (!server.supportsSequenceType(seqType, null))
										{
											userChannel.info(strings[43] + columnDef.name + strings[26] + tableDef.name + strings[9] +
												server.getName() + strings[24] + ColumnInfo.getSeqDisplayTypeString(seqType) + strings[8] +
												ColumnInfo.getSeqDisplayTypeString(0) + strings[44],
												2);
											seqType = 0;
										}
										else if (seqType == 2 && table.getExistInDB())
										{
											if (!tableRecreated && !Boolean.TRUE.equals(overrideSequenceTypes))
											{
												userChannel.info(strings[43] + columnDef.name + strings[26] + tableDef.name + strings[9] +
													server.getName() + strings[24] + ColumnInfo.getSeqDisplayTypeString(seqType) + strings[7] +
													ColumnInfo.getSeqDisplayTypeString(0) + strings[44],
													2);
												seqType = 0;
											}
											else
											{
												userChannel.info(strings[32] + ColumnInfo.getSeqDisplayTypeString(2) +
													strings[38] + columnDef.name + strings[26] + tableDef.name + strings[9] + server.getName() +
													strings[15], 2);
											}
										}
										col.setSequenceType(seqType);
									}
								}
							}

							try
							{
								// The messages returned by the synchronization are collected for
								// the report shown when the import is done.
								recordDataModelChanges(server, table, server.syncTableObjWithDB(table, false, false, null));
							}
							catch (Exception e)
							{
								try
								{
									// Cleanup undoes only what this import added: a newly created
									// table is removed unless it exists in the database, and
									// otherwise only the defined columns not yet in the database
									// are removed. Cleanup errors are logged and the original
									// exception is rethrown.
									if (tableRecreated)
									{
										// a table that exists in the database is kept
										if (!table.getExistInDB())
										{
											recordDataModelChanges(server, table, server.removeTable(table));
										}
									}
									else
									{
										Column columnToRemove;
										Iterator<ColumnInfoDef> it = tableDef.columnInfoDefSet.iterator();
										while (it.hasNext())
										{
											ColumnInfoDef columnDef = it.next();
											columnToRemove = table.getColumn(columnDef.name);
											if (columnToRemove != null && !columnToRemove.getExistInDB())
											{
												table.removeColumn(columnToRemove);
											}
										}
									}
								}
								catch (Exception ex)
								{
									LOG.error(ex);
								}
								throw e;
							}

							// This pass runs after the synchronization and copies the imported
							// column settings; a defined column that is now missing aborts the
							// import.
							Iterator<ColumnInfoDef> it = tableDef.columnInfoDefSet.iterator();
							while (it.hasNext())
							{
								ColumnInfoDef columnDef = it.next();
								col = table.getColumn(columnDef.name);
								if (col != null)
								{
									ColumnInfo ci = col.getColumnInfo();
									if (ci != null)
									{
										// update the auto enter and default values unless they are kept
										if (!updateDefaultValuesColumnDefs.contains(columnDef))
										{
											if (!updateSequenceTypeColumnDefs.contains(columnDef))
											{
												ci.setAutoEnterType(columnDef.autoEnterType);
												ci.setAutoEnterSubType(columnDef.autoEnterSubType);
											}
											ci.setDefaultValue(columnDef.defaultValue);
											ci.setLookupValue(columnDef.lookupValue);
										}

										// always update style
										ci.setTitleText(columnDef.titleText);
										ci.setDescription(columnDef.description);
										ci.setConverterProperties(columnDef.converterProperties);
										ci.setConverterName(columnDef.converterName);
										ci.setForeignType(columnDef.foreignType);
										ci.setValidatorProperties(columnDef.validatorProperties);
										ci.setValidatorName(columnDef.validatorName);
										ci.setDefaultFormat(columnDef.defaultFormat);
										ci.setElementTemplateProperties(columnDef.elementTemplateProperties);

										if (newColumnDefs.contains(columnDef))
										{
											// keep the database primary key flag of the column
											col.setFlags((columnDef.flags & ~1) | (col.getFlags() & 1));
										}

										if (ci.getAutoEnterType() == 2)
										{
											if (!updateSequenceTypeColumnDefs.contains(columnDef))
											{
												// The database sequence name is written only for
												// subtype 1 and only when the column is new or the
												// name differs; prefix, suffix and step size are
												// written when the column is new or they differ.
												boolean applyDatabaseSequenceName = (columnDef.autoEnterSubType == 1 &&
													(newColumnDefs.contains(columnDef) || !Utils.stringSafeEquals(
														ci.getDatabaseSequenceName(), columnDef.databaseSequenceName)));
												boolean applySequencesChars = newColumnDefs.contains(columnDef) ||
													!Utils.stringSafeEquals(ci.getPreSequenceChars(), columnDef.preSequenceChars) ||
													!Utils.stringSafeEquals(ci.getPostSequenceChars(), columnDef.postSequenceChars);
												boolean applySequenceStepSize = newColumnDefs.contains(columnDef) ||
													ci.getSequenceStepSize() != columnDef.sequenceStepSize;

												if (applyDatabaseSequenceName)
												{
													ci.setDatabaseSequenceName(columnDef.databaseSequenceName);
												}
												if (applySequencesChars)
												{
													ci.setPreSequenceChars(columnDef.preSequenceChars);
													ci.setPostSequenceChars(columnDef.postSequenceChars);
												}
												if (applySequenceStepSize)
												{
													ci.setSequenceStepSize(columnDef.sequenceStepSize);
												}
											}
										}

										// Marks the column info as changed, which
										// updateAllColumnInfo below relies on.
										ci.flagChanged();
									}
								}
								else
								{
									throw new RepositoryException(strings[47] + columnDef.name + strings[42] + tableDef.name + strings[33] +
										serverName + strings[22]);
								}
							}

							server.updateAllColumnInfo(table);

							// Creating missing database sequences is a data model change and is
							// checked against the user's permission first.
							if (server.hasMissingDBSequences(table))
							{
								checkDataModelChangeAllowed(server.getName(), table.getName(), null);
								server.createMissingDBSequences(table);
							}
						}
						// work is done, indicate unknown size
						userChannel.notifyWorkDone(-1);
					}
					// break here when everything went fine
					break;
				}
				else
				{
					// The user picks how to handle a missing or unusable server: 5 looks the same
					// name up again, 4 looks up a new name, 1 aborts with error 403, and any other
					// answer is logged and aborts with error 310. The lookup may return null
					// again, in which case the loop asks once more.
					int action = userChannel.askUnknownServerAction(serverName);
					switch (action)
					{
						case 5 :
							server = (ConfiguredServer)repository.getServer(serverName);
							break;
						case 4 :
							serverName = userChannel.getNewName();
							server = (ConfiguredServer)repository.getServer(serverName);
							break;
						case 1 :
							throw new RepositoryException(403);
						default :
							LOG.error(strings[31] + action);
							throw new RepositoryException(310);
					}
				}
			}
		}
	}

	@Override
	public void importRevisionInfo(ImportInfo info) throws RepositoryException
	{
		// do nothing
	}

	@Override
	public boolean checkI18NStorage()
	{
		// I18N data can be stored only with a data server and client id; without them the step is
		// reported and refused.
		if (dataServer == null || clientId == null)
		{
			userChannel.info(strings[51], 2);
			return false;
		}
		return true;
	}

	@Override
	public void handleI18NImport(ImportInfo info, String serverName, String tableName, TreeMap<String, I18NUtil.MessageEntry> data) throws Exception
	{
		// see if serverName should be substituted
		Map<String, Object> substitutionMap = info.substitutionMap.get(new Integer(8));
		if (substitutionMap != null && substitutionMap.containsKey(serverName))
		{
			serverName = (String)substitutionMap.get(serverName);
		}
		ConfiguredServer server = (ConfiguredServer)repository.getServer(serverName);
		// A missing server skips the i18n data with a level 3 message instead of failing the
		// import.
		if (server == null)
		{
			userChannel.info(strings[74] + tableName + strings[9] + serverName + strings[78], 3);
			return;
		}
		Table table = server.getTable(tableName);
		// A missing message table is created with four columns and synchronized with the database
		// before any message is written. The first column is named after the table plus a suffix
		// and has type 4, length 0 and the two extra creation flags; the others have type 12 with
		// lengths 150, 5 and 2000.
		if (table == null)
		{
			IValidateName nameValidatior = DummyValidator.INSTANCE;
			table = server.createNewTable(nameValidatior, tableName, false);
			table.createNewColumn(nameValidatior, tableName + strings[77], 4, 0, false, true);
			table.createNewColumn(nameValidatior, strings[76], 12, 150, false);
			table.createNewColumn(nameValidatior, strings[73], 12, 5, true);
			table.createNewColumn(nameValidatior, strings[75], 12, 2000, true);
			server.syncTableObjWithDB(table, false, false, null);
		}
		// The user channel decides whether only new keys are inserted; the column sequences are
		// synchronized afterwards, presumably to account for the rows just written.
		I18NUtil.writeMessagesToRepository(serverName, tableName, repository, dataServer, clientId, data, userChannel.getInsertNewI18NKeysOnly(), true);
		server.syncColumnSequencesWithDB(table);
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportHandler#importRootObject(com.pritalia.j2db.util.xmlxport.RootObjectImportInfo)
	 */
	public IRootObject importRootObject(RootObjectImportInfo rootObjectImportInfo) throws IllegalAccessException, IntrospectionException,
		InvocationTargetException, RepositoryException
	{
		// Creates the root object from the name, id and uuid set earlier by addSubstitutionName
		// and getRootObjectIdForImport, so those steps must run first; the object is also stored
		// back in the import info.
		int rootObjectTypeId = rootObjectImportInfo.info.elementInfo.typeId;
		String rootObjectTypeName = RepositoryHelper.getObjectTypeName(rootObjectTypeId);
		userChannel.info(strings[87] + rootObjectTypeName + '.', 0);

		IRootObject rootObject = repository.createNewRootObject(rootObjectImportInfo.name, rootObjectTypeId, rootObjectImportInfo.id,
			rootObjectImportInfo.uuid);
		rootObjectImportInfo.rootObject = rootObject;

		LOG.trace(strings[85] + rootObjectTypeName + strings[86]);
		return rootObject;
	}

	@Override
	public void importSecurityInfo(ImportInfo info, RootObjectImportInfo rootObjectImportInfo) throws PritaliaException
	{
		// do nothing
	}

	@Override
	public void importUserInfo(Set<UserInfo> infos)
	{
		// do nothing
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher#importSampleData(java.util.jar.JarFile, ImportInfo)
	 */
	public void importSampleData(JarFile zipInputStream, ImportInfo info)
	{
		// Every Throwable is caught and reported at level 3, so a sample-data failure never aborts
		// the surrounding import.
		try
		{
			if (dataServer == null || clientId == null)
			{
				userChannel.info(strings[60], 2);
				return;
			}

			IDataServer ds = dataServer;

			userChannel.info(strings[62], 0);
			boolean yesAll = false; // ask only once

			List<JarEntry> sampleDataEntryList = new ArrayList<JarEntry>();
			// Only non-directory entries under either of the two sample-data prefixes are
			// collected.
			for (Enumeration<JarEntry> enumeration = zipInputStream.entries(); enumeration.hasMoreElements();)
			{
				JarEntry jarEntry = enumeration.nextElement();
				if ((jarEntry.getName().startsWith(strings[56]) || jarEntry.getName().startsWith(
					strings[55])) && !jarEntry.isDirectory())
				{
					sampleDataEntryList.add(jarEntry);
				}
			}

			if (sampleDataEntryList.size() > 0)
			{
				if (!yesAll)
				{
					// The question is asked whenever sample data entries exist; any answer other
					// than 2 skips all sample data.
					int answer = userChannel.askImportSampleData();
					if (answer == 2)
					{
						yesAll = true;
					}
					else
					{
						userChannel.info(strings[65], 1);
						return;
					}
				}

				Iterator<JarEntry> it = sampleDataEntryList.iterator();
				nextEntry : while (it.hasNext())
				{
					JarEntry jarEntry = it.next();
					String entryName = jarEntry.getName();
					// derive the server and table name from the entry path
					if (entryName.startsWith(strings[55]))
					{
						entryName = entryName.substring(strings[55].length());
					}
					else if (entryName.startsWith(strings[56]))
					{
						entryName = entryName.substring(strings[56].length());
						int slashIndex = entryName.indexOf('/');
						entryName = entryName.substring(0, slashIndex) + '.' + entryName.substring(slashIndex + 1);
					}
					else
					{
						continue nextEntry;
					}
					// strip the extension
					if (entryName.endsWith(strings[58]))
					{
						entryName = entryName.substring(0, entryName.length() - strings[58].length());
					}
					int dotIndex = entryName.indexOf('.');
					String serverName = entryName.substring(0, dotIndex);
					String tableName = entryName.substring(dotIndex + 1);
					// see if serverName should be substituted
					Map<String, Object> substitutionMap = info.substitutionMap.get(new Integer(8));
					if (substitutionMap != null && substitutionMap.containsKey(serverName))
					{
						serverName = (String)substitutionMap.get(serverName);
					}
					IServerInternal server = (IServerInternal)repository.getServer(serverName);
					// Entries for unknown servers are skipped silently, and tables missing on a
					// given server or clone are skipped below.
					if (server == null) continue nextEntry; // server not found, cannot import the sample data

					// loop over clones if there are any
					List<IServerInternal> servers = new ArrayList<IServerInternal>();
					IServer[] clones = repository.getValidDataModelCloneServers(server.getName());
					if (clones != null) for (IServer t : clones)
						servers.add((IServerInternal)t);
					servers.add(0, server); // always first

					for (IServerInternal s : servers)
					{
						Table table = s.getTable(tableName);
						if (table == null) continue; // table not found on this server

						// check if the size is 0
						String qry = s.getSQLQuerySet(SQLGenerator.createAggregateSelect(0, table, ""), null,
							0, -1, false).getSelect().getSql();
						Number value = (Number)ds.performCustomQuery(clientId, table.getServerName(), table.getName(), null, qry, new Object[0], 0, 10000).getRow(
							0)[0];
						if (value.intValue() == 0)
						{
							InputStream is = zipInputStream.getInputStream(jarEntry);
							ObjectInputStream objectInputStream = new ObjectInputStream(is);
							// The filter admits only classes from the listed java packages and the
							// UUID class, and rejects all others while deserializing.
							objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));

							// read the serialized sample data
							objectInputStream.readObject();
							int dataLen = objectInputStream.readInt();
							objectInputStream.readInt();
							String[] columnNames = (String[])objectInputStream.readObject();

							// we collect the rows in an array to insert them in batches
							List<Object[]> dataArray = new ArrayList<Object[]>(dataLen > 50 ? 51 : dataLen);
							if (dataLen > 0)
							{
								String tId = null;
								boolean success = false;
								try
								{
									tId = dataServer.startTransaction(clientId, s.getName());
									for (int j = 0; j < dataLen; ++j)
									{
										// retrieve single-dimensioned array
										Object[] row = (Object[])objectInputStream.readObject();
										dataArray.add(row);

										// check if there is a long list to insert in the database
										if (j % 50 == 0 && j != 0)
										{
											BufferedDataSet set = new BufferedDataSet(columnNames, dataArray);
											((IDataServerInternal)ds).doInserts(clientId, tId, table, set, null);
											dataArray.clear();
										}
									}
									// insert the remaining records
									BufferedDataSet set = new BufferedDataSet(columnNames, dataArray);
									((IDataServerInternal)ds).doInserts(clientId, tId, table, set, null);

									success = ds.endTransactions(clientId, new String[] { tId }, true);
								}
								catch (Exception ex)
								{
									LOG.error(ex);
									userChannel.info(strings[63] + table.getName() + strings[59] + s.getName() + strings[64] + ex,
										2);
								}
								finally
								{
									// When the commit did not succeed or an insert failed, the
									// transaction is ended with rollback; the column sequences are
									// synchronized afterwards in either case.
									if (!success)
									{
										ds.endTransactions(clientId, new String[] { tId }, false);
									}
								}
								s.syncColumnSequencesWithDB(table);
								userChannel.info(strings[61] + table.getName() + strings[67] + s.getName(),
									0);
							}
							else
							{
								userChannel.info(strings[66] + table.getName() + strings[67] + s.getName(),
									0);
							}
							objectInputStream.close();
						}
						else
						{
							userChannel.info(strings[53] + table.getName() + strings[67] + s.getName() + strings[57],
								1);
						}
					}
				}
			}
			userChannel.info(strings[52], 0);
		}
		catch (Throwable t)
		{
			userChannel.info(strings[54] + t, 3);
			LOG.error(t);
		}
	}

	protected void recordDataModelChanges(IServerInternal server, Table table, String[] messages)
	{
		// Ignores calls with null messages, server or table, and prefixes each message with the
		// server and table it concerns.
		if (messages != null && server != null && table != null)
		{
			if (dataModelChanges == null)
			{
				dataModelChanges = new ArrayList<String>();
			}
			for (String msg : messages)
			{
				dataModelChanges.add(strings[79] + server.getName() + strings[80] + table.getName() + strings[81] + msg);
			}
		}
	}

	public void executePreImport(ImportInfo info, IRootObject[] rootObjectsToImport, ImportTransactable importTransactable) throws RepositoryException
	{
		// do nothing
	}

	public void importingDone(ImportInfo info, IRootObject[] rootObjectsToImport, ImportTransactable importTransactable) throws RepositoryException
	{
		// Shows the collected data model changes once all root objects are imported.
		reportDataModelChanges();
	}

	protected void reportDataModelChanges()
	{
		// Messages are shown only when the user channel asks for them, but the list is cleared
		// either way, so a later import starts empty.
		if (dataModelChanges != null)
		{
			if (userChannel.getDisplayDataModelChange())
			{
				Iterator<String> it = dataModelChanges.iterator();
				while (it.hasNext())
				{
					String text = it.next();
					userChannel.info(text, 1);
				}
			}
			dataModelChanges.clear();
		}
	}

	/**
	 * Does nothing on failure, so collected change messages are neither shown nor cleared here.
	 */
	public void importingFailed(ImportInfo info, ImportTransactable importTransactable, Exception e)
	{
	}

	public void startImport(ImportTransactable importTransactable) throws RepositoryException
	{
		// do nothing
	}

	protected void checkDataModelChangeAllowed(String serverName, String tableName, String columnName) throws RepositoryException
	{
		// Permission 2 allows the change and 1 refuses it with a message naming whichever of
		// server, table and column are non-null; for server "s", table "t" and no column, that is
		// strings[72] + strings[68] + "s" + strings[69] + "t" + strings[70]. Any other value is
		// logged and fails with error 310.
		int allowDataModelChange = userChannel.getAllowDataModelChange();
		switch (allowDataModelChange)
		{
			case 2 :
				break;

			case 1 :
				String errorMessage = strings[72];
				if (serverName != null)
				{
					errorMessage += strings[68] + serverName;
				}
				if (tableName != null)
				{
					errorMessage += strings[69] + tableName;
				}
				if (columnName != null)
				{
					errorMessage += strings[71] + columnName;
				}
				errorMessage += strings[70];
				throw new RepositoryException(errorMessage);

			default :
				LOG.error(strings[31] + allowDataModelChange);
				throw new RepositoryException(310);
		}
	}

	/**
	 * @see com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher#setStyleActiveRelease(com.pritalia.j2db.persistence.IRootObject[])
	 */
	public void setStyleActiveRelease(IRootObject[] rootObjectsToImport) throws RepositoryException
	{
		// do nothing
	}

	/**
	 * Must be called before importDatabaseInfo to take effect there.
	 */
	public void setAskForImportServerName(boolean ask)
	{
		askForServerName = ask;
	}

	/**
	 * Message and name table used throughout the handler, filled once by the static block below;
	 * each entry is interned.
	 */
	private static final String[] strings = new String[94];
	static
	{
		strings[0] = xorString(xorChars(""));
		strings[1] = xorString(xorChars(""));
		strings[2] = xorString(xorChars(""));
		strings[3] = xorString(xorChars(""));
		strings[4] = xorString(xorChars(""));
		strings[5] = xorString(xorChars(""));
		strings[6] = xorString(xorChars(""));
		strings[7] = xorString(xorChars(""));
		strings[8] = xorString(xorChars(""));
		strings[9] = xorString(xorChars(""));
		strings[10] = xorString(xorChars(""));
		strings[11] = xorString(xorChars(""));
		strings[12] = xorString(xorChars(""));
		strings[13] = xorString(xorChars(""));
		strings[14] = xorString(xorChars(""));
		strings[15] = xorString(xorChars(""));
		strings[16] = xorString(xorChars(""));
		strings[17] = xorString(xorChars(""));
		strings[18] = xorString(xorChars(""));
		strings[19] = xorString(xorChars(""));
		strings[20] = xorString(xorChars(""));
		strings[21] = xorString(xorChars(""));
		strings[22] = xorString(xorChars(""));
		strings[23] = xorString(xorChars(""));
		strings[24] = xorString(xorChars(""));
		strings[25] = xorString(xorChars(""));
		strings[26] = xorString(xorChars(""));
		strings[27] = xorString(xorChars(""));
		strings[28] = xorString(xorChars(""));
		strings[29] = xorString(xorChars(""));
		strings[30] = xorString(xorChars(""));
		strings[31] = xorString(xorChars(""));
		strings[32] = xorString(xorChars(""));
		strings[33] = xorString(xorChars(""));
		strings[34] = xorString(xorChars(""));
		strings[35] = xorString(xorChars(""));
		strings[36] = xorString(xorChars(""));
		strings[37] = xorString(xorChars(""));
		strings[38] = xorString(xorChars(""));
		strings[39] = xorString(xorChars(""));
		strings[40] = xorString(xorChars(""));
		strings[41] = xorString(xorChars(""));
		strings[42] = xorString(xorChars(""));
		strings[43] = xorString(xorChars(""));
		strings[44] = xorString(xorChars(""));
		strings[45] = xorString(xorChars(""));
		strings[46] = xorString(xorChars(""));
		strings[47] = xorString(xorChars(""));
		strings[48] = xorString(xorChars(""));
		strings[49] = xorString(xorChars(""));
		strings[50] = xorString(xorChars(""));
		strings[51] = xorString(xorChars(""));
		strings[52] = xorString(xorChars(""));
		strings[53] = xorString(xorChars(""));
		strings[54] = xorString(xorChars(""));
		strings[55] = xorString(xorChars(""));
		strings[56] = xorString(xorChars(""));
		strings[57] = xorString(xorChars(""));
		strings[58] = xorString(xorChars(""));
		strings[59] = xorString(xorChars(""));
		strings[60] = xorString(xorChars(""));
		strings[61] = xorString(xorChars(""));
		strings[62] = xorString(xorChars(""));
		strings[63] = xorString(xorChars(""));
		strings[64] = xorString(xorChars(""));
		strings[65] = xorString(xorChars(""));
		strings[66] = xorString(xorChars(""));
		strings[67] = xorString(xorChars(""));
		strings[68] = xorString(xorChars(""));
		strings[69] = xorString(xorChars(""));
		strings[70] = xorString(xorChars(""));
		strings[71] = xorString(xorChars(""));
		strings[72] = xorString(xorChars(""));
		strings[73] = xorString(xorChars(""));
		strings[74] = xorString(xorChars(""));
		strings[75] = xorString(xorChars(""));
		strings[76] = xorString(xorChars(""));
		strings[77] = xorString(xorChars(""));
		strings[78] = xorString(xorChars(""));
		strings[79] = xorString(xorChars(""));
		strings[80] = xorString(xorChars(""));
		strings[81] = xorString(xorChars(""));
		strings[82] = xorString(xorChars(""));
		strings[83] = xorString(xorChars(""));
		strings[84] = xorString(xorChars(""));
		strings[85] = xorString(xorChars(""));
		strings[86] = xorString(xorChars(""));
		strings[87] = xorString(xorChars(""));
		strings[88] = xorString(xorChars(""));
		strings[89] = xorString(xorChars(""));
		strings[90] = xorString(xorChars(""));
		strings[91] = xorString(xorChars(""));
		strings[92] = xorString(xorChars(""));
		strings[93] = xorString(xorChars(""));
	}

	// a single character is masked with 0x60 first
	private static char[] xorChars(String txt)
	{
		// A single-character input is masked with 0x60 here and again with '$' by xorString, so
		// its combined mask is 0x60 ^ 0x24 = 0x44; longer inputs pass through unchanged.
		char[] string = txt.toCharArray();
		char mask = 0x60;
		if (string.length < 2)
		{
			if (string.length == 0) return string;
			string[0] = (char)(string[0] ^ mask);
		}
		return string;
	}

	// each character is masked by a key chosen from its position modulo 5
	private static String xorString(char[] string)
	{
		int i = 0;
		do
		{
			char mask = 0;
			// Keys repeat every five positions, so index 7 uses 7 % 5 = 2 and the mask 0x1f, and
			// index 5 reuses the key of index 0.
			switch (i % 5)
			{
				case 0 :
					mask = '$';
					break;
				case 1 :
					mask = 'b';
					break;
				case 2 :
					mask = '\u001f';
					break;
				case 3 :
					mask = 'k';
					break;
				case 4 :
				default :
					mask = '`';
					break;
			}
			string[i] = (char)(string[i] ^ mask);
			i++;
		}
		while (i < string.length);
		// Interning makes equal decoded texts share one instance; the name comparison in
		// importDatabaseInfo uses equals and does not depend on this.
		return new String(string).intern();
	}
}
