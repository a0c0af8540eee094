/*
 * Reads an exported jar of repository content and writes its root objects, table definitions, i18n
 * messages and sample data into the repository and its database servers. importFromJar drives the
 * whole run. It sorts the jar entries into groups and reads the spec, server spec, metadata, tree
 * and media entries, recording a digest per entry. It can then check a combined checksum, resolve
 * ids and name clashes, sync table definitions with each server and recursively merge every root
 * object's tree through mergePersist. Shared state lives in importContext, built anew for each
 * import; it holds rename maps, new UUIDs, media bytes and per-root states that later steps read.
 * Several protected methods do nothing or pass values through, so subclasses can hook into the
 * flow.
 */
package com.pritalia.j2db.server.xmlxport;

import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.QueryBuilder;
import com.pritalia.j2db.dataprocessing.SQLEngine;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.ContentSpec;
import com.pritalia.j2db.persistence.I18NMessage;
import com.pritalia.j2db.persistence.I18NMessageWriter;
import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.IValidateName;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.NameUpdatable;
import com.pritalia.j2db.persistence.PersistUtils;
import com.pritalia.j2db.persistence.PropertyDescription;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.ScriptVariable;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.persistence.TableNode;
import com.pritalia.j2db.persistence.ValidateNameImpl;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.beans.IntrospectionException;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Imports root objects, i18n messages and sample data from an exported jar file into the repository.
 */
@SuppressWarnings({ "nls", "restriction", "unchecked", "rawtypes" })
public class SolutionXmlImporter extends AbstractImporter
{
	// Shared logger; most trace calls are wrapped in isTraceEnabled so the message strings are
	// only built when tracing is on.
	protected static final Log LOG;

	// Name of the jar entry whose first line carries the expected checksum; it is read only when
	// the import entry's type code is above 3.
	protected static final String checksumEntryName;
	// Text that must open the checksum line; the rest of that line is compared with the computed
	// checksum, and the same prefix starts the checksum trace message.
	protected static final String checksumPrefix;

	// Required collaborator, null-checked in the constructor; it supplies the content spec,
	// servers, element ids, root object metadata and setter lookups.
	private final AbstractRepository repository;
	// Validator handed to NameUpdatable.updateName when mergePersist sets a name property.
	protected IValidateName nameValidator = ValidateNameImpl.INSTANCE;
	// Taken from the repository in the constructor; mergePersist asks it for the property
	// descriptions of each persist type.
	protected ContentSpec contentSpec;
	// Created fresh at the start of every importFromJar call, so registerNameChange and
	// writeI18nMessages, which read it, only work while an import is running.
	protected ExportState importContext;
	// Collects every table touched in syncServers, whether it was created or already existed.
	protected FlushQueue tableSynchronizer;
	// Created lazily by recordDataModelChanges and emptied by reportDataModelChanges at the end of
	// each import.
	private List<String> pendingDataModelChanges;

	// Table of message texts and jar entry names, filled once in the static initializer; methods
	// across the class refer to its slots by index, so slots must not be reordered.
	private static final String[] STRINGS;

	// Each constant is passed through toChars and then decode; STRINGS is assigned only after all
	// slots are filled, and the logger is created last.
	static
	{
		// The array has 164 slots, indexes 0 to 163, and the class uses indexes up to 163.
		String[] strings = new String[164];
		checksumPrefix = decode(toChars(""));
		checksumEntryName = decode(toChars(""));
		strings[0] = decode(toChars(""));
		strings[1] = decode(toChars(""));
		strings[2] = decode(toChars(""));
		strings[3] = decode(toChars(""));
		strings[4] = decode(toChars(""));
		strings[5] = decode(toChars(""));
		strings[6] = decode(toChars(""));
		strings[7] = decode(toChars(""));
		strings[8] = decode(toChars(""));
		strings[9] = decode(toChars(""));
		strings[10] = decode(toChars(""));
		strings[11] = decode(toChars(""));
		strings[12] = decode(toChars(""));
		strings[13] = decode(toChars(""));
		strings[14] = decode(toChars(""));
		strings[15] = decode(toChars(""));
		strings[16] = decode(toChars(""));
		strings[17] = decode(toChars(""));
		strings[18] = decode(toChars(""));
		strings[19] = decode(toChars(""));
		strings[20] = decode(toChars(""));
		strings[21] = decode(toChars(""));
		strings[22] = decode(toChars(""));
		strings[23] = decode(toChars(""));
		strings[24] = decode(toChars(""));
		strings[25] = decode(toChars(""));
		strings[26] = decode(toChars(""));
		strings[27] = decode(toChars(""));
		strings[28] = decode(toChars(""));
		strings[29] = decode(toChars(""));
		strings[30] = decode(toChars(""));
		strings[31] = decode(toChars(""));
		strings[32] = decode(toChars(""));
		strings[33] = decode(toChars(""));
		strings[34] = decode(toChars(""));
		strings[35] = decode(toChars(""));
		strings[36] = decode(toChars(""));
		strings[37] = decode(toChars(""));
		strings[38] = decode(toChars(""));
		strings[39] = decode(toChars(""));
		strings[40] = decode(toChars(""));
		strings[41] = decode(toChars(""));
		strings[42] = decode(toChars(""));
		strings[43] = decode(toChars(""));
		strings[44] = decode(toChars(""));
		strings[45] = decode(toChars(""));
		strings[46] = decode(toChars(""));
		strings[47] = decode(toChars(""));
		strings[48] = decode(toChars(""));
		strings[49] = decode(toChars(""));
		strings[50] = decode(toChars(""));
		strings[51] = decode(toChars(""));
		strings[52] = decode(toChars(""));
		strings[53] = decode(toChars(""));
		strings[54] = decode(toChars(""));
		strings[55] = decode(toChars(""));
		strings[56] = decode(toChars(""));
		strings[57] = decode(toChars(""));
		strings[58] = decode(toChars(""));
		strings[59] = decode(toChars(""));
		strings[60] = decode(toChars(""));
		strings[61] = decode(toChars(""));
		strings[62] = decode(toChars(""));
		strings[63] = decode(toChars(""));
		strings[64] = decode(toChars(""));
		strings[65] = decode(toChars(""));
		strings[66] = decode(toChars(""));
		strings[67] = decode(toChars(""));
		strings[68] = decode(toChars(""));
		strings[69] = decode(toChars(""));
		strings[70] = decode(toChars(""));
		strings[71] = decode(toChars(""));
		strings[72] = decode(toChars(""));
		strings[73] = decode(toChars(""));
		strings[74] = decode(toChars(""));
		strings[75] = decode(toChars(""));
		strings[76] = decode(toChars(""));
		strings[77] = decode(toChars(""));
		strings[78] = decode(toChars(""));
		strings[79] = decode(toChars(""));
		strings[80] = decode(toChars(""));
		strings[81] = decode(toChars(""));
		strings[82] = decode(toChars(""));
		strings[83] = decode(toChars(""));
		strings[84] = decode(toChars(""));
		strings[85] = decode(toChars(""));
		strings[86] = decode(toChars(""));
		strings[87] = decode(toChars(""));
		strings[88] = decode(toChars(""));
		strings[89] = decode(toChars(""));
		strings[90] = decode(toChars(""));
		strings[91] = decode(toChars(""));
		strings[92] = decode(toChars(""));
		strings[93] = decode(toChars(""));
		strings[94] = decode(toChars(""));
		strings[95] = decode(toChars(""));
		strings[96] = decode(toChars(""));
		strings[97] = decode(toChars(""));
		strings[98] = decode(toChars(""));
		strings[99] = decode(toChars(""));
		strings[100] = decode(toChars(""));
		strings[101] = decode(toChars(""));
		strings[102] = decode(toChars(""));
		strings[103] = decode(toChars(""));
		strings[104] = decode(toChars(""));
		strings[105] = decode(toChars(""));
		strings[106] = decode(toChars(""));
		strings[107] = decode(toChars(""));
		strings[108] = decode(toChars(""));
		strings[109] = decode(toChars(""));
		strings[110] = decode(toChars(""));
		strings[111] = decode(toChars(""));
		strings[112] = decode(toChars(""));
		strings[113] = decode(toChars(""));
		strings[114] = decode(toChars(""));
		strings[115] = decode(toChars(""));
		strings[116] = decode(toChars(""));
		strings[117] = decode(toChars(""));
		strings[118] = decode(toChars(""));
		strings[119] = decode(toChars(""));
		strings[120] = decode(toChars(""));
		strings[121] = decode(toChars(""));
		strings[122] = decode(toChars(""));
		strings[123] = decode(toChars(""));
		strings[124] = decode(toChars(""));
		strings[125] = decode(toChars(""));
		strings[126] = decode(toChars(""));
		strings[127] = decode(toChars(""));
		strings[128] = decode(toChars(""));
		strings[129] = decode(toChars(""));
		strings[130] = decode(toChars(""));
		strings[131] = decode(toChars(""));
		strings[132] = decode(toChars(""));
		strings[133] = decode(toChars(""));
		strings[134] = decode(toChars(""));
		strings[135] = decode(toChars(""));
		strings[136] = decode(toChars(""));
		strings[137] = decode(toChars(""));
		strings[138] = decode(toChars(""));
		strings[139] = decode(toChars(""));
		strings[140] = decode(toChars(""));
		strings[141] = decode(toChars(""));
		strings[142] = decode(toChars(""));
		strings[143] = decode(toChars(""));
		strings[144] = decode(toChars(""));
		strings[145] = decode(toChars(""));
		strings[146] = decode(toChars(""));
		strings[147] = decode(toChars(""));
		strings[148] = decode(toChars(""));
		strings[149] = decode(toChars(""));
		strings[150] = decode(toChars(""));
		strings[151] = decode(toChars(""));
		strings[152] = decode(toChars(""));
		strings[153] = decode(toChars(""));
		strings[154] = decode(toChars(""));
		strings[155] = decode(toChars(""));
		strings[156] = decode(toChars(""));
		strings[157] = decode(toChars(""));
		strings[158] = decode(toChars(""));
		strings[159] = decode(toChars(""));
		strings[160] = decode(toChars(""));
		strings[161] = decode(toChars(""));
		strings[162] = decode(toChars(""));
		strings[163] = decode(toChars(""));
		STRINGS = strings;
		LOG = LogFactory.getLog(decode(toChars("")));
	}

	// Rejects a null repository before anything else is stored, caches its content spec and gives
	// the table synchronizer a reference back to this importer.
	public SolutionXmlImporter(ImportEntry importEntry, SQLEngine engine, String path, XMLImportUserChannel userChannel, AbstractRepository repository)
		throws RepositoryException
	{
		super(importEntry, engine, path, userChannel);
		if (repository == null) throw new IllegalArgumentException(STRINGS[116]);
		this.repository = repository;
		this.contentSpec = repository.getContentSpec();

		this.tableSynchronizer = new FlushQueue(this);
	}

	// Runs the full import. isImport becomes importContext.modified, which gives every element a
	// fresh UUID, resets the solution protection password and makes a password mismatch fatal.
	// Returns the root objects not marked exported, with the main root first, or null when there
	// are none. Exceptions other than RepositoryException are wrapped in one, and data-model
	// changes are reported whether the import succeeds or fails.
	@Override
	protected IRootObject[] importFromJar(JarFile jarFile, boolean isImport) throws RepositoryException
	{
		// A new state per call so rename maps, UUIDs and media from an earlier import cannot leak
		// into this one.
		importContext = new ExportState(this);

		try
		{
			// A TreeMap keeps the digests sorted by entry name, so the checksum below does not
			// depend on the order of entries inside the jar.
			Map<String, byte[]> digests = new TreeMap<String, byte[]>();
			// The import entry's own data is added to the checksum input under a fixed key,
			// alongside the per-entry digests.
			digests.put(STRINGS[72], getEntry().getData());

			// Primary roots get metadata, tree and value-map entries; secondary roots get only
			// metadata and tree entries; media entries are read as raw bytes.
			List<String> rootObjectEntryNames = new ArrayList<String>();
			List<String> secondaryRootObjectEntryNames = new ArrayList<String>();
			List<String> mediaEntryNames = new ArrayList<String>();
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements())
			{
				String entryName = entries.nextElement().getName();
				if (entryName.startsWith(STRINGS[86]) && entryName.endsWith(STRINGS[76]))
				{
					// The suffix is cut off so the base name can be joined with other suffixes to
					// find the sibling entries of the same root object.
					rootObjectEntryNames.add(entryName.substring(0, entryName.length() - STRINGS[79].length()));
				}
				else if (entryName.startsWith(STRINGS[65]) && entryName.endsWith(STRINGS[66]))
				{
					secondaryRootObjectEntryNames.add(entryName.substring(0, entryName.length() - STRINGS[77].length()));
				}
				else if (entryName.startsWith(STRINGS[71]) && entryName.endsWith(STRINGS[75]))
				{
					mediaEntryNames.add(entryName);
				}
			}

			// This digest covers only the entry that names the main root object, and its result is
			// stored under that entry's name.
			MessageDigest nameDigest = MessageDigest.getInstance(STRINGS[84]);
			JarEntry mainNameEntry = jarFile.getJarEntry(STRINGS[70]);
			String mainRootObjectName = null;
			if (mainNameEntry != null)
			{
				// Reading through a DigestInputStream makes the digest cover the bytes pulled from
				// the entry while its first line is read.
				DigestInputStream digestInputStream = new DigestInputStream(jarFile.getInputStream(mainNameEntry), nameDigest);
				BufferedReader reader = new BufferedReader(new InputStreamReader(digestInputStream));
				mainRootObjectName = reader.readLine();
				reader.close();
				digests.put(STRINGS[70], nameDigest.digest());
			}

			importContext.modified = isImport;
			// Maps server names to their table definitions; readSpecFile throws if the spec holds
			// invalid names and the user does not accept them.
			importContext.relations = this.readSpecFile(jarFile, STRINGS[85], digests);

			// Objects read here are handed to processDeferredObjects once all roots, i18n messages
			// and sample data are in.
			importContext.pending = new ServerSpecReader(this).read(jarFile, STRINGS[74], digests);

			for (String rootObjectEntryName : rootObjectEntryNames)
			{
				RootObjectState rootObjectState = new RootObjectState(this);
				importContext.rootObjects.add(rootObjectState);
				// The same digests map is passed to every reader so each records the digest of the
				// entry it consumed.
				rootObjectState.indexes = (new MetaDataReader(this)).read(jarFile, rootObjectEntryName + STRINGS[67], digests);
				rootObjectState.node = (new RootNodeReader(this)).read(jarFile, rootObjectEntryName + STRINGS[79], digests);
				rootObjectState.references = (new ValueMapReader(this)).read(jarFile, rootObjectEntryName + STRINGS[68], digests);
				// Revision counts are looked up by this repository's UUID, so counts may be null
				// when the export was made from another repository.
				rootObjectState.counts = rootObjectState.indexes.countsByRepository.get(repository.getRepositoryUUID().toString());
				// The main root is found by matching its tree name with the first line of the
				// main-name entry; if none matches, currentRoot stays null.
				if (rootObjectState.node.name.equals(mainRootObjectName))
				{
					importContext.currentRoot = rootObjectState;
				}
			}

			for (String rootObjectEntryName : secondaryRootObjectEntryNames)
			{
				RootObjectState rootObjectState = new RootObjectState(this);
				importContext.rootObjects.add(rootObjectState);
				rootObjectState.indexes = (new MetaDataReader(this)).read(jarFile, rootObjectEntryName + STRINGS[67], digests);
				rootObjectState.node = (new RootNodeReader(this)).read(jarFile, rootObjectEntryName + STRINGS[77], digests);
				rootObjectState.counts = rootObjectState.indexes.countsByRepository.get(repository.getRepositoryUUID().toString());
			}

			// Media bytes land in importContext.properties under their base names, where
			// mergePersist later finds them for media fields.
			this.readJarEntries(jarFile, mediaEntryNames, importContext, digests);
			byte[][] digestValues = new byte[digests.size()][];
			int digestIndex = 0;
			// The checksum hashes every entry name in sorted order, then the digest bytes
			// interleaved by position.
			MessageDigest checksumMD5 = MessageDigest.getInstance(STRINGS[82]);

			for (Map.Entry<String, byte[]> digestEntry : digests.entrySet())
			{
				if (LOG.isTraceEnabled())
				{
					LOG.trace(STRINGS[87] + digestEntry.getKey() + '/' + Utils.encodeBASE64(digestEntry.getValue()));
				}
				checksumMD5.update(digestEntry.getKey().getBytes(STRINGS[78]));
				digestValues[digestIndex++] = digestEntry.getValue();
			}

			// interleave the digests byte by byte
			for (int position = 0; position < digestValues[0].length; ++position)
			{
				for (byte[] digestValue : digestValues)
				{
					checksumMD5.update(digestValue, position, 1);
				}
			}

			String checksum = Utils.encodeBASE64(checksumMD5.digest());
			LOG.trace(checksumPrefix + checksum);

			// The checksum is only enforced for type codes above 3; a missing entry, a missing
			// prefix or a different value all fail with error 218.
			if (getEntry().getTypeCode() > 3)
			{
				JarEntry checksumEntry = jarFile.getJarEntry(checksumEntryName);
				if (checksumEntry == null)
				{
					throw new RepositoryException(218);
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(checksumEntry)));
				String checksumLine = reader.readLine();
				reader.close();
				if (checksumLine == null || !checksumLine.startsWith(checksumPrefix))
				{
					throw new RepositoryException(218);
				}

				if (!checksumLine.substring(checksumPrefix.length()).equals(checksum))
				{
					throw new RepositoryException(218);
				}
			}

			// New UUIDs must exist before resolveRootObjectIds runs, because in modified mode it
			// replaces each root's UUID with the one assigned here.
			if (importContext.modified)
			{
				this.assignNewUuids(importContext);
			}

			// Every root gets its id and UUID before any conflict check, since checkNameConflicts
			// looks up the resolved UUID.
			for (RootObjectState rootObjectState : importContext.rootObjects)
			{
				this.resolveRootObjectIds(importContext, rootObjectState);
			}

			for (RootObjectState rootObjectState : importContext.rootObjects)
			{
				this.checkNameConflicts(importContext, rootObjectState);
			}

			// syncServers also records server renames under key 8 of localizedStrings, which
			// mergePersist, i18n import and sample data import read afterwards, so it has to run
			// before them.
			this.syncServers(importContext);
			// The preImport hook runs only for imports that keep the exported UUIDs.
			if (!importContext.modified)
			{
				this.preImport(importContext);
			}

			for (RootObjectState rootObjectState : importContext.rootObjects)
			{
				// Roots with exported set are neither created nor merged, and they are left out of
				// the returned array.
				if (!rootObjectState.exported)
				{
					this.createRootObject(rootObjectState);
					// The root is merged with a null parent; mergePersist then uses the resolved
					// root id rather than creating a new element for it.
					this.mergePersist(null, rootObjectState.root, rootObjectState.node.tree, importContext, rootObjectState);
					IRootObject root = rootObjectState.root;
					// A root of type 43 is handled as a Solution: its password may be reset and
					// its type 39 table nodes are deduplicated by data source.
					if (root != null && root.getTypeID() == 43)
					{
						if (importContext.modified)
						{
							SolutionMetaData metaData = ((Solution)root).getSolutionMetaData();
							// In modified mode the protection password becomes the hash computed
							// for a null password.
							metaData.setProtectionPassword(metaData.calculateProtectionPasswordHash((String)null));
						}

						// The first table node seen for each data source is kept, and later nodes
						// for the same data source are folded into it.
						Iterator tableNodes = ((Solution)root).getObjects(39);
						Hashtable nodesByDataSource = new Hashtable();
						List duplicateNodes = null;

						while (tableNodes.hasNext())
						{
							IPersist persist = (IPersist)tableNodes.next();
							if (persist instanceof TableNode)
							{
								TableNode tableNode = (TableNode)persist;
								// For a duplicate, a warning is logged, all its children are moved
								// to the first node, and a second warning follows if any of the
								// six event method ids differ; the duplicate itself is removed
								// later.
								if (nodesByDataSource.containsKey(tableNode.getDataSource()))
								{
									userChannel.log(STRINGS[81] + tableNode.getTableName() + STRINGS[83] + tableNode.getServerName() + STRINGS[69] + tableNode
										.getRootObject().getName() + "", 2);
									if (duplicateNodes == null)
									{
										duplicateNodes = new ArrayList();
									}

									duplicateNodes.add(tableNode);
									TableNode existingNode = (TableNode)nodesByDataSource.get(tableNode.getDataSource());
									Iterator iterator = tableNode.getAllObjects();
									while (iterator.hasNext())
									{
										existingNode.addChild((IPersist)iterator.next());
									}

									if (tableNode.getOnAfterDeleteMethodID() != existingNode.getOnAfterDeleteMethodID() || tableNode.getOnAfterInsertMethodID() != existingNode
										.getOnAfterInsertMethodID() || tableNode.getOnAfterUpdateMethodID() != existingNode.getOnAfterUpdateMethodID() || tableNode
											.getOnDeleteMethodID() != existingNode.getOnDeleteMethodID() || tableNode.getOnInsertMethodID() != existingNode
												.getOnInsertMethodID() || tableNode.getOnUpdateMethodID() != existingNode.getOnUpdateMethodID())
									{
										userChannel.log(STRINGS[80] + tableNode.getTableName() + STRINGS[83] + tableNode.getServerName() + "", 2);
									}
								}
								else
								{
									nodesByDataSource.put(tableNode.getDataSource(), tableNode);
								}
							}
						}

						// Duplicates are removed only after the iteration so the solution's
						// children are not changed while they are being iterated.
						if (duplicateNodes != null)
						{
							Iterator iterator = duplicateNodes.iterator();
							while (iterator.hasNext())
							{
								((Solution)root).removeChild((TableNode)iterator.next());
							}
						}
					}

					this.postImportRoot(importContext, rootObjectState);
				}
			}

			// Both steps catch and log their own errors, so a failure there never aborts the
			// import of root objects.
			this.importI18nMessages(jarFile, importContext, userChannel);
			this.importSampleData(jarFile, importContext, userChannel);

			try
			{
				// Failures in deferred processing are logged at level 3 and do not fail the
				// import.
				this.processDeferredObjects(importContext.pending);
			}
			catch (Exception e)
			{
				userChannel.log(STRINGS[73] + e, 3);
			}

			List<IRootObject> importedRootObjects = new ArrayList<IRootObject>();
			if (importContext.currentRoot != null)
			{
				// The main root is taken out of the list and added first, so callers find it at
				// index 0.
				importContext.rootObjects.remove(importContext.currentRoot);
				if (!importContext.currentRoot.exported)
				{
					importedRootObjects.add(importContext.currentRoot.root);
				}
			}

			for (RootObjectState rootObjectState : importContext.rootObjects)
			{
				if (!rootObjectState.exported)
				{
					importedRootObjects.add(rootObjectState.root);
				}
			}

			// An empty result is returned as null, not as an empty array.
			return importedRootObjects.size() > 0 ? importedRootObjects.toArray(new IRootObject[importedRootObjects.size()]) : null;
		}
		catch (RepositoryException e)
		{
			// Repository errors pass through unchanged; all other exceptions are wrapped below.
			throw e;
		}
		catch (Exception e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			// Runs even on failure, so data-model changes already made on the servers are still
			// reported.
			this.reportDataModelChanges();
		}
	}

	// Reads each media entry fully into memory, records its digest under the full entry name and
	// stores the bytes under the base name. The base name is the text after the last '/' without
	// the suffix, so "dir/logo" plus the suffix becomes "logo". Progress is reported once per
	// entry.
	protected void readJarEntries(JarFile jarFile, List<String> entryNames, ExportState state, Map<String, byte[]> result) throws IOException, RepositoryException,
		NoSuchAlgorithmException
	{
		this.userChannel.log(STRINGS[163], 0);
		for (String name : entryNames)
		{
			JarEntry entry = jarFile.getJarEntry(name);
			MessageDigest digest = MessageDigest.getInstance(STRINGS[84]);
			DigestInputStream digestInputStream = new DigestInputStream(jarFile.getInputStream(entry), digest);
			BufferedInputStream bis = new BufferedInputStream(digestInputStream);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
			Utils.streamCopy(bis, baos);
			bis.close();
			result.put(entry.getName(), digest.digest());
			// When the name has no '/', lastIndexOf returns -1 and the base name starts at index
			// 0.
			this.storeEntryBytes(baos.toByteArray(), name.substring(name.lastIndexOf(47) + 1, name.length() - STRINGS[75].length()), state);
			this.userChannel.notifyWorkDone(-1.0F);
		}
	}

	// Default storage puts the raw bytes into state.properties; mergePersist treats a byte[] found
	// there as media data and sets it directly on the Media object.
	protected void storeEntryBytes(byte[] bytes, String name, ExportState state) throws RepositoryException
	{
		state.properties.put(name, bytes);
	}

	// Parses the spec XML into its server-to-tables mappings and records the entry digest after
	// parsing. If the parser reports missing or unknown names, they are listed in one message and
	// the user is asked once. Answer 2 continues with a level 2 warning; any other answer logs at
	// level 3 and throws with the same message.
	private Map<String, Set<TableDefinition>> readSpecFile(JarFile jarFile, String entryName, Map<String, byte[]> result) throws IOException,
		RepositoryException, SAXException, NoSuchAlgorithmException
	{
		this.userChannel.log(STRINGS[111] + entryName + "", 0);
		// The null check comes before any entry lookup so a null jar fails with a clear argument
		// error.
		if (jarFile == null) throw new IllegalArgumentException(STRINGS[106]);

		JarEntry entry = jarFile.getJarEntry(entryName);
		// A missing spec entry is fatal, because every later step depends on the table definitions
		// read from it.
		if (entry == null) throw new RepositoryException(STRINGS[112] + entryName + STRINGS[110]);

		MessageDigest digest = MessageDigest.getInstance(STRINGS[84]);
		DigestInputStream digestInputStream = new DigestInputStream(jarFile.getInputStream(entry), digest);
		BufferedInputStream bis = new BufferedInputStream(digestInputStream);
		InputSource is = new InputSource(bis);
		// The entry name is set as the public id of the input source given to the parser.
		is.setPublicId(entry.getName());

		SpecXmlParser parser = new SpecXmlParser();
		Map relations = parser.parse(is).mappings;
		bis.close();
		// The digest is taken after the parser has consumed the stream and it has been closed.
		result.put(entry.getName(), digest.digest());
		StringBuffer buf = new StringBuffer(STRINGS[107]);

		Iterator it;
		if (parser.getMissingNames().size() > 0)
		{
			buf.append(STRINGS[109]);
			it = parser.getMissingNames().iterator();
			while (it.hasNext())
			{
				buf.append(" ");
				buf.append((String)it.next());
			}

			buf.append("");
		}

		if (parser.getUnknownNames().size() > 0)
		{
			buf.append(STRINGS[108]);
			it = parser.getUnknownNames().iterator();
			while (it.hasNext())
			{
				buf.append(" ");
				buf.append((String)it.next());
			}

			buf.append("");
		}

		if (parser.getMissingNames().size() > 0 || parser.getUnknownNames().size() > 0)
		{
			// askAllowSQLKeywords is only asked when the parser reported names; when it reported
			// none, no question is asked.
			boolean allowed = this.userChannel.askAllowSQLKeywords() == 2;
			this.userChannel.log(buf.toString(), allowed ? 2 : 3);
			if (!allowed)
			{
				throw new RepositoryException(buf.toString());
			}
		}

		return relations;
	}

	// Gives every node of every root tree a random UUID, keyed by the node's exported name, so
	// tree references can be remapped consistently.
	protected void assignNewUuids(ExportState importContext)
	{
		for (RootObjectState rootObjectState : importContext.rootObjects)
		{
			this.assignNewUuidsRecursive(importContext.uuids, rootObjectState.node.tree);
		}
	}

	// Walks a tree depth first; a null node or null children list ends that branch. If two nodes
	// share a name, the later one's UUID replaces the earlier entry.
	private void assignNewUuidsRecursive(Map<String, UUID> uuids, TreeNode node)
	{
		if (node != null)
		{
			uuids.put(node.name, UUID.randomUUID());
		}

		if (node != null && node.children != null)
		{
			Iterator iterator = node.children.iterator();
			while (iterator.hasNext())
			{
				this.assignNewUuidsRecursive(uuids, (TreeNode)iterator.next());
			}
		}
	}

	// The tree's depth field holds the type id. For type 43, property 281 (which the tree must
	// carry) is compared with the hash calculated for the root's name and UUID with no password. A
	// mismatch sets state.finished and, in modified mode, aborts the import. In modified mode the
	// new UUID replaces the exported one. Finally an element id is looked up and stored as the
	// root's order.
	protected void resolveRootObjectIds(ExportState state, RootObjectState rootObjectState) throws RepositoryException
	{
		String uuidString = rootObjectState.node.tree.name;
		int typeID = rootObjectState.node.tree.depth;
		String typeName = PersistUtils.getObjectTypeName(typeID);
		boolean passwordMismatch = false;
		if (typeID == 43)
		{
			PropertyDescription passwordDescription = this.repository.getContentSpec().getPropertyDescription(281);
			String passwordValue = rootObjectState.node.tree.childrenById.get(new Integer(281)).name;
			String pwd = (String)this.repository.convertArgumentStringToObject(passwordDescription.getType(), passwordValue);
			passwordMismatch = !SolutionMetaData.calculateProtectionPasswordHash(rootObjectState.node.name, uuidString, null).equals(pwd);
			// finished only ever goes from false to true, so one mismatching root marks the whole
			// state.
			state.finished = state.finished || passwordMismatch;
		}

		if (state.modified)
		{
			if (passwordMismatch)
			{
				throw new RepositoryException(STRINGS[159]);
			}

			UUID newUuid = state.uuids.get(uuidString);
			if (newUuid == null)
			{
				// Every root must have received a UUID in assignNewUuids; error 226 signals a tree
				// whose name was not registered.
				throw new RepositoryException(226);
			}

			uuidString = newUuid.toString();
			// Revision counts are keyed by the old UUIDs, so they are dropped once the UUID
			// changes; merge revision checks are then skipped for this root.
			rootObjectState.counts = null;
		}

		int elementId = this.lookupElementId(state.modified, uuidString);
		rootObjectState.order = elementId;
		rootObjectState.uuid = UUID.fromString(uuidString);
		LOG.trace(STRINGS[157] + typeName + STRINGS[161] + elementId + STRINGS[160] + typeName + STRINGS[162] + uuidString + STRINGS[158]);
	}

	// Default ignores assignNew and asks the repository for the id matching the UUID string;
	// subclasses can use the flag to hand out new ids.
	protected int lookupElementId(boolean assignNew, String uuid) throws RepositoryException
	{
		return this.repository.getElementIdForName(uuid);
	}

	// Fails if a root of the same type already has this name, or if any root already uses this
	// UUID; the second message names the existing root.
	protected void checkNameConflicts(ExportState state, RootObjectState currentRootObject) throws RepositoryException
	{
		UUID uuid = currentRootObject.uuid;
		String name = currentRootObject.node.name;
		int typeID = currentRootObject.node.tree.depth;
		String typeName = PersistUtils.getObjectTypeName(typeID);
		if (this.repository.getRootObjectMetaData(name, typeID) != null)
		{
			throw new RepositoryException(STRINGS[155] + typeName + STRINGS[153] + name + STRINGS[154]);
		}

		RootObjectMetaData uuidCollision = this.repository.getRootObjectMetaData(uuid);
		if (uuidCollision != null)
		{
			throw new RepositoryException(STRINGS[156] + typeName + STRINGS[151] + name + STRINGS[152] + uuidCollision.getName() + STRINGS[25]);
		}
	}

	// Records an old-to-new name mapping under the type id only when the name really changes; the
	// state's name is set in both cases. It reads importContext, so it must only be called during
	// an import.
	protected void registerNameChange(String newName, RootObjectState rootObjectState, int typeID)
	{
		if (!rootObjectState.node.name.equals(newName))
		{
			Map map = this.importContext.localizedStrings.get(new Integer(typeID));
			if (map == null)
			{
				map = new HashMap();
				this.importContext.localizedStrings.put(new Integer(typeID), map);
			}

			map.put(rootObjectState.node.name, newName);
		}

		rootObjectState.name = newName;
	}

	// For each exported server, applies known renames, resolves the target server with the user's
	// help, records any rename, then for the server and its valid clones creates or updates each
	// table and column. Each table is synced with the database, column info is copied from the
	// export and missing sequences are created. Any step that would change the data model first
	// passes checkDataModelChangeAllowed.
	protected void syncServers(ExportState state) throws RemoteException, RepositoryException, SQLException, Exception
	{
		Set newColumnDefinitions = new HashSet();
		IValidateName nameValidator = ValidateNameImpl.INSTANCE;
		this.userChannel.log(STRINGS[37], 0);
		for (Map.Entry entry : state.relations.entrySet())
		{
			String serverName = (String)entry.getKey();
			Set tableDefinitions = (Set)entry.getValue();
			// These answers are kept per exported server entry, so the user is asked at most once
			// for that server and its clones.
			Boolean overrideSequenceTypes = null;
			Boolean overrideDefaultValues = null;
			// Key 8 of localizedStrings holds server renames, mapping the exported name to the
			// name used here.
			Integer serverTypeID = new Integer(8);
			Map serverNames = state.localizedStrings.get(serverTypeID);
			if (serverNames != null)
			{
				String mappedName = (String)serverNames.get(serverName);
				if (mappedName != null)
				{
					serverName = mappedName;
				}
			}

			String originalServerName = serverName;
			// One special server name is never looked up directly: the user chooses the server
			// instead, and a null answer aborts with error 403.
			if (STRINGS[51].equals(serverName))
			{
				serverName = this.userChannel.askServerForRepositoryUserData();
				if (serverName == null)
				{
					throw new RepositoryException(403);
				}
			}

			Server server = (Server)this.repository.getServer(serverName);
			LOG.trace(STRINGS[52] + server + STRINGS[28] + serverName + "");

			// Repeats until an existing, valid and enabled server is found. Answer 1 aborts, 4
			// takes a new name from the user, 5 retries the same name, and any other answer is
			// logged and fails with error 310.
			while (server == null || !server.isValid() || !server.getConfig().isEnabled())
			{
				int action = this.userChannel.askUnknownServerAction(serverName);
				switch (action)
				{
					case 1 :
						throw new RepositoryException(403);
					case 4 :
						serverName = this.userChannel.getNewName();
						server = (Server)this.repository.getServer(serverName);
						break;
					case 5 :
						server = (Server)this.repository.getServer(serverName);
						break;
					default :
						LOG.error(STRINGS[5] + action);
						throw new RepositoryException(310);
				}
			}

			// The rename is recorded so later field values, i18n tables and sample data are sent
			// to the chosen server.
			if (!originalServerName.equals(serverName))
			{
				Integer renamedTypeID = new Integer(8);
				Map renamedServers = state.localizedStrings.get(renamedTypeID);
				if (renamedServers == null)
				{
					renamedServers = new HashMap();
					state.localizedStrings.put(renamedTypeID, renamedServers);
				}

				renamedServers.put(originalServerName, serverName);
			}

			List servers = new ArrayList();
			Server[] cloneServers = (Server[])this.repository.getValidDataModelCloneServers(server.getName());
			if (cloneServers != null)
			{
				servers.addAll(Arrays.asList(cloneServers));
			}

			// The chosen server is put at the front so it is processed before its clones.
			servers.add(0, server);
			for (Server targetServer : (List<Server>)servers)
			{
				for (TableDefinition spec : (Set<TableDefinition>)tableDefinitions)
				{
					Table table = (Table)targetServer.getTable(spec.name);
					boolean newTable = table == null;
					if (newTable)
					{
						this.checkDataModelChangeAllowed(targetServer.getName(), spec.name, null);
						this.userChannel.log(STRINGS[59] + spec.name + STRINGS[16] + targetServer.getName() + STRINGS[25], 1);
						table = targetServer.createNewTable(nameValidator, spec.name, false);
					}

					// Every table from the spec is registered, including tables that already
					// existed unchanged.
					this.tableSynchronizer.addTable(targetServer, table);
					// A table type that differs from the export is only reported; the existing
					// type is kept.
					if (table.getTableType() != spec.order)
					{
						this.userChannel.log(STRINGS[64] + table.getName() + STRINGS[31] + table.getServerName() + STRINGS[61] + Table
							.getTableTypeAsString(table.getTableType()) + STRINGS[46] + Table.getTableTypeAsString(spec.order) + STRINGS[41], 2);
					}

					// Columns whose current sequence or default value settings must survive the
					// import, filled while columns are compared and read after the database sync.
					Set keepSequenceColumns = new HashSet();
					Set keepDefaultValueColumns = new HashSet();
					for (ColumnInfo2 column : spec.columns)
					{
						Column dbColumn = table.getColumn(column.name);
						boolean newColumn = dbColumn == null;
						if (newColumn)
						{
							this.checkDataModelChangeAllowed(targetServer.getName(), table.getName(), column.name);
							dbColumn = table.createNewColumn(nameValidator, column.name, column.type, column.length);
							// Bit 0 of the exported scale marks a database primary key, bits 0 and
							// 1 form the row identity type, and the higher bits are other flags;
							// for scale 5 that means pk set, row identity 1 and other flags 4.
							dbColumn.setDatabasePK((column.scale & 1) != 0);
							dbColumn.setAllowNull(column.nullable);
							this.userChannel.log(STRINGS[49] + column.name + STRINGS[35] + spec.name + STRINGS[16] + targetServer.getName() + STRINGS[25], 1);
						}
						else
						{
							// Types are compared after mapping to default types, so variants that
							// map to the same default are not reported; a real mismatch is only
							// logged.
							int currentType = Column.mapToDefaultType(dbColumn.getType());
							int importedType = Column.mapToDefaultType(column.type);
							if (currentType != importedType)
							{
								this.userChannel.log(STRINGS[62] + column.name + STRINGS[53] + spec.name + STRINGS[16] + targetServer.getName() + STRINGS[39] +
									Column.getDisplayTypeString(currentType) + STRINGS[30] + Column.getDisplayTypeString(importedType) + "", 2);
							}

							// Only a shorter existing column is reported, and an exported length
							// of 0 never triggers the warning.
							if (dbColumn.getLength() < column.length && column.length != 0)
							{
								this.userChannel.log(STRINGS[62] + column.name + STRINGS[53] + spec.name + STRINGS[16] + targetServer.getName() + STRINGS[40] +
									dbColumn.getLength() + STRINGS[26] + column.length + "", 2);
							}

							// A differing row identity is adopted only when the existing value is
							// 0. On table type 1, or on a table already in the database, it
							// becomes 2; otherwise the exported value is used. A non-zero existing
							// value is kept and reported.
							int rowIdentType = column.scale & 3;
							if (dbColumn.getRowIdentType() != rowIdentType)
							{
								if (table.getTableType() == 1)
								{
									if (dbColumn.getRowIdentType() == 0)
									{
										dbColumn.setRowIdentType(2);
									}
								}
								else if (dbColumn.getRowIdentType() == 0)
								{
									if (table.getExistInDB())
									{
										dbColumn.setRowIdentType(2);
									}
									else
									{
										dbColumn.setRowIdentType(rowIdentType);
									}
								}
								else
								{
									this.userChannel.log(STRINGS[62] + column.name + STRINGS[53] + spec.name + STRINGS[16] + targetServer.getName() + STRINGS[29] +
										Column.getFlagsString(dbColumn.getRowIdentType()) + STRINGS[63] + Column.getFlagsString(rowIdentType) + STRINGS[36], 2);
								}
							}

							// The higher flag bits come from the export and the two row identity
							// bits stay as they are; existing flags 6 and exported scale 9 give 8
							// | 2 = 10.
							int otherFlags = column.scale & ~3;
							if ((dbColumn.getFlags() & ~3) != otherFlags)
							{
								dbColumn.setFlags(otherFlags | dbColumn.getFlags() & 3);
							}

							if (dbColumn.getAllowNull() != column.nullable)
							{
								this.userChannel.log(STRINGS[62] + column.name + STRINGS[53] + spec.name + STRINGS[16] + targetServer.getName() + STRINGS[50] +
									(dbColumn.getAllowNull() ? STRINGS[47] : STRINGS[43]) + STRINGS[55] + (column.nullable ? STRINGS[32] : STRINGS[60]) + "", 2);
							}
						}

						ColumnInfo columnInfo = dbColumn.getColumnInfo();
						// Columns that are new, or have no column info yet, count as new
						// definitions for the rest of the sync, across all tables and servers.
						if (newColumn || columnInfo == null)
						{
							newColumnDefinitions.add(column);
						}

						// Auto-enter settings are considered only when the column is new, has no
						// info, or its auto-enter type, subtype or data provider differ from the
						// export.
						if (newColumn || columnInfo == null || !columnInfo.hasSameAutoEnterType(column.precision, column.flags, column.dataProvider))
						{
							if (!newTable && !newColumn && columnInfo != null)
							{
								if (columnInfo.getAutoEnterType() == 2)
								{
									// For an existing column, the user is asked once whether to
									// replace sequences, or once whether to replace other
									// non-empty auto-enter settings.
									if (overrideSequenceTypes == null)
									{
										overrideSequenceTypes = Boolean.valueOf(this.userChannel.askOverrideSequenceTypes(targetServer.getName()) == 2);
									}
								}
								else if (!columnInfo.hasSameAutoEnterType(0, 0, null) && overrideDefaultValues == null)
								{
									overrideDefaultValues = Boolean.valueOf(this.userChannel.askOverrideDefaultValues(targetServer.getName()) == 2);
								}
							}

							// Without consent, an existing sequence or an existing non-empty
							// auto-enter setting is kept and the column goes into the matching
							// keep set.
							if (!newTable && !newColumn && columnInfo != null && columnInfo.getAutoEnterType() == 2 && !Boolean.TRUE.equals(overrideSequenceTypes))
							{
								this.userChannel.log(STRINGS[38] + column.name + STRINGS[53] + spec.name + STRINGS[16] + targetServer.getName() + STRINGS[25], 2);
								keepSequenceColumns.add(column);
							}
							else if (!newTable && !newColumn && columnInfo != null && columnInfo.getAutoEnterType() != 2 && columnInfo.getAutoEnterType() != 0 &&
								!Boolean.TRUE.equals(overrideDefaultValues))
							{
								this.userChannel.log(STRINGS[44] + column.name + STRINGS[53] + spec.name + STRINGS[16] + targetServer.getName() + STRINGS[25], 2);
								keepDefaultValueColumns.add(column);
							}
							else if (column.precision == 2)
							{
								// An exported sequence type the server does not support falls back
								// to type 0. Type 2 on a table already in the database also falls
								// back to 0 for existing tables unless the user agreed to
								// override; for new tables it is kept with a warning.
								int sequenceType = column.flags;
								if (!targetServer.supportsSequenceType(sequenceType, null))
								{
									this.userChannel.log(STRINGS[57] + column.name + STRINGS[53] + spec.name + STRINGS[16] + targetServer.getName() + STRINGS[33] +
										ColumnInfo.getSeqDisplayTypeString(sequenceType) + STRINGS[42] + ColumnInfo.getSeqDisplayTypeString(0) + STRINGS[27], 2);
									sequenceType = 0;
								}
								else if (sequenceType == 2 && table.getExistInDB())
								{
									if (!newTable && !Boolean.TRUE.equals(overrideSequenceTypes))
									{
										this.userChannel.log(STRINGS[57] + column.name + STRINGS[53] + spec.name + STRINGS[16] + targetServer.getName() + STRINGS[33] +
											ColumnInfo.getSeqDisplayTypeString(sequenceType) + STRINGS[34] + ColumnInfo.getSeqDisplayTypeString(0) + STRINGS[27], 2);
										sequenceType = 0;
									}
									else
									{
										this.userChannel.log(STRINGS[58] + ColumnInfo.getSeqDisplayTypeString(2) + STRINGS[54] + column.name + STRINGS[53] + spec.name +
											STRINGS[16] + targetServer.getName() + STRINGS[24], 2);
									}
								}

								dbColumn.setSequenceType(sequenceType);
							}
						}
					}

					try
					{
						// Syncs the in-memory table with the database and records the changes it
						// reports.
						this.recordDataModelChanges(targetServer, table, targetServer.syncTableObjWithDB(table, false, false, null));
					}
					catch (Exception e)
					{
						try
						{
							// On failure, in-memory additions are rolled back: a new table not yet
							// in the database is removed, otherwise only columns not yet in the
							// database are removed. Errors during this cleanup are logged, and the
							// original exception is rethrown.
							if (newTable)
							{
								if (!table.getExistInDB())
								{
									this.recordDataModelChanges(targetServer, table, targetServer.removeTable(table));
								}
							}
							else
							{
								for (ColumnInfo2 column : spec.columns)
								{
									Column dbColumn = table.getColumn(column.name);
									if (dbColumn != null && !dbColumn.getExistInDB())
									{
										table.removeColumn(dbColumn);
									}
								}
							}
						}
						catch (Exception cleanupException)
						{
							LOG.error(cleanupException);
						}

						throw e;
					}

					for (ColumnInfo2 column : spec.columns)
					{
						Column dbColumn = table.getColumn(column.name);
						if (dbColumn == null)
						{
							// After a successful sync every exported column must exist on the
							// table; otherwise the import stops.
							throw new RepositoryException(STRINGS[48] + column.name + STRINGS[56] + spec.name + STRINGS[45] + serverName + STRINGS[23]);
						}

						ColumnInfo columnInfo = dbColumn.getColumnInfo();
						if (columnInfo != null)
						{
							// Default and lookup values are copied only when existing default
							// settings are not kept, and auto-enter type and subtype only when
							// neither existing defaults nor existing sequences are kept. The
							// remaining properties are always overwritten.
							if (!keepDefaultValueColumns.contains(column))
							{
								if (!keepSequenceColumns.contains(column))
								{
									columnInfo.setAutoEnterType(column.precision);
									columnInfo.setAutoEnterSubType(column.flags);
								}

								columnInfo.setDefaultValue(column.tableName);
								columnInfo.setLookupValue(column.serverName);
							}

							columnInfo.setTitleText(column.format);
							columnInfo.setDescription(column.displayName);
							columnInfo.setConverterProperties(column.validator);
							columnInfo.setConverterName(column.tooltip);
							columnInfo.setForeignType(column.label);
							columnInfo.setValidatorProperties(column.converter);
							columnInfo.setValidatorName(column.sourceName);
							columnInfo.setDefaultFormat(column.groupName);
							columnInfo.setElementTemplateProperties(column.path);
							if (newColumnDefinitions.contains(column))
							{
								// For new definitions the flags come from the exported scale
								// except bit 0, which keeps the primary key bit set when the
								// column was created.
								dbColumn.setFlags(column.scale & ~1 | dbColumn.getFlags() & 1);
							}

							// Sequence details are written only where they changed or the column
							// is new; the database sequence name is written only when the subtype
							// equals 1.
							if (columnInfo.getAutoEnterType() == 2 && !keepSequenceColumns.contains(column))
							{
								boolean updateSequenceName = column.flags == 1 &&
									(newColumnDefinitions.contains(column) || !Utils.stringSafeEquals(columnInfo.getDatabaseSequenceName(), column.dataProvider));
								boolean updateSequenceChars = newColumnDefinitions.contains(column) ||
									!Utils.stringSafeEquals(columnInfo.getPreSequenceChars(), column.defaultValue) ||
									!Utils.stringSafeEquals(columnInfo.getPostSequenceChars(), column.description);
								boolean updateStepSize = newColumnDefinitions.contains(column) || columnInfo.getSequenceStepSize() != column.version;
								if (updateSequenceName)
								{
									columnInfo.setDatabaseSequenceName(column.dataProvider);
								}

								if (updateSequenceChars)
								{
									columnInfo.setPreSequenceChars(column.defaultValue);
									columnInfo.setPostSequenceChars(column.description);
								}

								if (updateStepSize)
								{
									columnInfo.setSequenceStepSize(column.version);
								}
							}

							// Marks the column info as changed so updateAllColumnInfo below writes
							// it.
							columnInfo.flagChanged();
						}
					}

					targetServer.updateAllColumnInfo(table);
					// Creating missing database sequences changes the data model, so it needs the
					// same permission as creating tables or columns.
					if (targetServer.hasMissingDBSequences(table))
					{
						this.checkDataModelChangeAllowed(targetServer.getName(), table.getName(), null);
						targetServer.createMissingDBSequences(table);
					}
				}

				// Progress is reported once per target server.
				this.userChannel.notifyWorkDone(-1.0F);
			}
		}
	}

	// Empty hook, called only for imports that keep the exported UUIDs, after server sync and
	// before roots are created.
	protected void preImport(ExportState state) throws RepositoryException, SQLException
	{
	}

	// Without an engine or path, a warning is logged and nothing is imported. Exports older than
	// version 15 hold serialized data sets; newer ones hold properties files whose names carry
	// server, table and an optional locale. Messages are merged per server and table, and later
	// entries replace earlier ones with the same key. Nothing here throws: any error is logged at
	// level 3.
	protected void importI18nMessages(JarFile jar, ExportState state, XMLImportUserChannel userChannel)
	{
		try
		{
			if (this.engine == null || this.path == null)
			{
				userChannel.log(STRINGS[9], 2);
				return;
			}

			Map mergedI18nMessages = new HashMap();
			if (this.getEntry().version < 15)
			{
				List i18nEntries = new ArrayList();
				// The older format is read from one fixed entry if present; otherwise from every
				// non-directory entry under the i18n prefix.
				JarEntry i18nEntry = jar.getJarEntry(STRINGS[13]);
				if (i18nEntry != null)
				{
					i18nEntries.add(i18nEntry);
				}
				else
				{
					Enumeration entries = jar.entries();
					while (entries.hasMoreElements())
					{
						JarEntry entry = (JarEntry)entries.nextElement();
						if (entry.getName().startsWith(STRINGS[11]) && !entry.isDirectory())
						{
							i18nEntries.add(entry);
						}
					}
				}

				if (i18nEntries.size() > 0)
				{
					// Only answer 2 imports the messages; any other answer skips them all with a
					// level 1 message.
					if (userChannel.askImportI18NPolicy() != 2)
					{
						userChannel.log(STRINGS[8], 1);
						return;
					}

					userChannel.log(STRINGS[10], 0);
					Iterator iterator = i18nEntries.iterator();
					while (iterator.hasNext())
					{
						InputStream inputStream = jar.getInputStream((JarEntry)iterator.next());
						// Reads through the class-filtered stream, so only the allowed value types
						// can be deserialized.
						ObjectInputStream objectStream = openDataStream(inputStream);
						String serverName = (String)objectStream.readObject();
						// The table name is lowercased with an English locale so different
						// spellings of the same table merge into one key.
						String tableName = Utils.toEnglishLocaleLowerCase((String)objectStream.readObject());
						int rowCount = objectStream.readInt();
						// This int is read only to advance the stream to the column names.
						objectStream.readInt();
						String[] columnNames = (String[])objectStream.readObject();
						List rows = new ArrayList();
						if (rowCount > 0)
						{
							for (int i = 0; i < rowCount; ++i)
							{
								rows.add((Object[])objectStream.readObject());
							}

							TreeMap messages = this.readI18nMessages(new BufferedDataSet(columnNames, rows));
							String serverAndTable = serverName + "" + tableName;
							if (mergedI18nMessages.containsKey(serverAndTable))
							{
								((TreeMap)mergedI18nMessages.get(serverAndTable)).putAll(messages);
							}
							else
							{
								mergedI18nMessages.put(serverAndTable, messages);
							}
						}
						else
						{
							// Entries with zero rows are reported and contribute no messages.
							userChannel.log(STRINGS[6] + tableName, 0);
						}

						objectStream.close();
					}
				}
			}
			else
			{
				List i18nEntries = new ArrayList();
				Enumeration entries = jar.entries();
				while (entries.hasMoreElements())
				{
					JarEntry entry = (JarEntry)entries.nextElement();
					if (entry.getName().startsWith(STRINGS[11]) && !entry.isDirectory())
					{
						i18nEntries.add(entry);
					}
				}

				if (i18nEntries.size() > 0)
				{
					if (userChannel.askImportI18NPolicy() != 2)
					{
						userChannel.log(STRINGS[8], 1);
						return;
					}

					userChannel.log(STRINGS[10], 0);
					for (JarEntry entry : (List<JarEntry>)i18nEntries)
					{
						// The part after the prefix is split into server, table, an optional
						// locale and the remainder; the locale is only taken when there are
						// exactly four parts, otherwise it stays empty.
						String[] nameParts = entry.getName().substring(STRINGS[11].length()).split(STRINGS[7]);
						String serverName = nameParts[0];
						String tableName = nameParts[1];
						String serverAndTable = serverName + "" + tableName;
						TreeMap messages;
						if (mergedI18nMessages.containsKey(serverAndTable))
						{
							messages = (TreeMap)mergedI18nMessages.get(serverAndTable);
						}
						else
						{
							messages = new TreeMap();
							mergedI18nMessages.put(serverAndTable, messages);
						}

						String locale = "";
						if (nameParts.length == 4)
						{
							locale = nameParts[2];
						}

						Properties properties = new Properties();
						// Properties.load reads the entry as ISO-8859-1 text with escapes, and
						// each key and value pair becomes one message for this file's locale.
						properties.load(jar.getInputStream(entry));
						for (Map.Entry property : properties.entrySet())
						{
							I18NMessage message = new I18NMessage(locale, property.getKey().toString(), property.getValue().toString());
							messages.put(message.getKey(), message);
						}
					}
				}
			}

			for (String serverAndTable : (Set<String>)mergedI18nMessages.keySet())
			{
				// The merged key is split back into server and table with the same separator used
				// when the entries were read.
				String[] parts = serverAndTable.split(STRINGS[7]);
				String serverName = parts[0];
				String tableName = parts[1];
				this.writeI18nMessages(serverName, tableName, (TreeMap)mergedI18nMessages.get(serverAndTable));
				userChannel.log(STRINGS[12] + tableName, 0);
			}

			userChannel.log(STRINGS[14], 0);
		}
		catch (Throwable e)
		{
			userChannel.log(STRINGS[15] + e, 3);
			LOG.error(e);
		}
	}

	// Finds the key, locale and message columns by case-insensitive name and builds one message
	// per row, keyed by I18NMessage.getKey(); a later row with the same key wins. An empty data
	// set returns an empty map without checking columns, while rows with any of the three columns
	// missing cause an error.
	private TreeMap<String, I18NMessage> readI18nMessages(BufferedDataSet dataSet) throws RepositoryException
	{
		TreeMap messages = new TreeMap();
		int rows = dataSet.getRowCount();
		if (rows > 0)
		{
			String[] columnNames = dataSet.getColumnNames();
			if (columnNames != null && columnNames.length > 0)
			{
				int keyIndex = -1;
				int localeIndex = -1;
				int messageIndex = -1;

				for (int colIndex = 0; colIndex < columnNames.length; ++colIndex)
				{
					String colName = columnNames[colIndex];
					if (STRINGS[21].equalsIgnoreCase(colName))
					{
						keyIndex = colIndex;
					}
					else if (STRINGS[17].equalsIgnoreCase(colName))
					{
						localeIndex = colIndex;
					}
					else if (STRINGS[22].equalsIgnoreCase(colName))
					{
						messageIndex = colIndex;
					}
				}

				if (keyIndex < 0)
				{
					throw new RepositoryException(STRINGS[150]);
				}

				if (localeIndex < 0)
				{
					throw new RepositoryException(STRINGS[148]);
				}

				if (messageIndex < 0)
				{
					throw new RepositoryException(STRINGS[149]);
				}

				for (int rowIndex = 0; rowIndex < rows; ++rowIndex)
				{
					Object[] row = dataSet.getRow(rowIndex);
					String key = (String)row[keyIndex];
					String message = (String)row[messageIndex];
					String locale = (String)row[localeIndex];
					I18NMessage i18nMessage = new I18NMessage(locale, key, message);
					messages.put(i18nMessage.getKey(), i18nMessage);
				}
			}
		}

		return messages;
	}

	// Maps the server through recorded renames, then writes the messages into the given table. A
	// missing server is logged at level 3 and skipped. A missing table is created with an id
	// column named after the table plus a suffix, followed by the key, locale and message columns
	// (lengths 150, 5 and 2000) that readI18nMessages looks for.
	protected void writeI18nMessages(String server, String table, TreeMap<String, I18NMessage> messages) throws Exception
	{
		Integer localizationTypeID = new Integer(8);
		Map localized = this.importContext.localizedStrings.get(localizationTypeID);
		if (localized != null && localized.containsKey(server))
		{
			server = (String)localized.get(server);
		}

		Server s = (Server)this.repository.getServer(server);
		if (s == null)
		{
			this.userChannel.log(STRINGS[19] + table + STRINGS[16] + server + STRINGS[20], 3);
			return;
		}

		Table t = (Table)s.getTable(table);
		if (t == null)
		{
			IValidateName nameValidator = ValidateNameImpl.INSTANCE;
			t = s.createNewTable(nameValidator, table, false);
			t.createNewColumn(nameValidator, table + STRINGS[18], 4, 0, false, true);
			t.createNewColumn(nameValidator, STRINGS[21], 12, 150, false);
			t.createNewColumn(nameValidator, STRINGS[17], 12, 5, true);
			t.createNewColumn(nameValidator, STRINGS[22], 12, 2000, true);
			s.syncTableObjWithDB(t, false, false, null);
		}

		// Whether only new keys are inserted is decided by the user channel setting.
		I18NMessageWriter.writeMessagesToRepository(server, table, this.repository, this.engine, this.path, messages,
			this.userChannel.getInsertNewI18NKeysOnly(), true);
		// Column sequences are synced with the database after the rows are written.
		s.syncColumnSequencesWithDB(t);
	}

	// Creates the root through the repository, using the state's name, the type id held in the
	// tree's depth, the resolved id as order and the resolved UUID, and stores it in the state.
	protected IRootObject createRootObject(RootObjectState rootObjectState) throws IllegalAccessException, IntrospectionException, InvocationTargetException,
		RepositoryException, SQLException
	{
		int typeID = rootObjectState.node.tree.depth;
		String typeName = PersistUtils.getObjectTypeName(typeID);
		this.userChannel.log(STRINGS[104] + typeName + '.', 0);

		rootObjectState.root = this.repository.createNewRootObject(rootObjectState.name, typeID, rootObjectState.order, rootObjectState.uuid);
		LOG.trace(STRINGS[103] + typeName + STRINGS[105]);
		return rootObjectState.root;
	}

	// Merges one tree node into a persist and recurses into its children. It decides whether to
	// create, overwrite or leave the element, sets each property from the tree through setter
	// methods, then removes existing children absent from the import as the merge or delete
	// settings allow. A null parent marks the root object itself, whose persist must already be
	// supplied.
	protected void mergePersist(IPersist parentPersist, IPersist eltPersist, TreeNode tree, ExportState state, RootObjectState rootObjectState)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, RepositoryException, SQLException
	{
		boolean create = false;
		boolean overwrite = false;
		// -1 means no exported revision is known; it then never equals a local revision.
		int mergeRevision = -1;

		UUID elementUUID;
		int elementId;
		// compute elementUUID and elementId
		if (state.modified)
		{
			// In modified mode every non-root element gets a new id and is always created, while
			// the root reuses the id resolved earlier.
			elementUUID = state.uuids.get(tree.name);
			if (elementUUID == null)
			{
				throw new RepositoryException(226);
			}

			if (parentPersist != null)
			{
				elementId = this.lookupElementId(true, elementUUID.toString());
				create = true;
				if (LOG.isTraceEnabled())
				{
					LOG.trace(STRINGS[145] + elementId + STRINGS[138] + elementUUID + ']');
				}
			}
			else
			{
				elementId = rootObjectState.order;
				if (LOG.isTraceEnabled())
				{
					LOG.trace(STRINGS[137] + elementId + STRINGS[138] + elementUUID + ']');
				}
			}
		}
		else
		{
			// Otherwise the exported UUID is kept; an id above 0 means the repository already
			// knows the element.
			elementUUID = UUID.fromString(tree.name);
			elementId = this.repository.getElementIdForUUID(elementUUID);
			if (elementId > 0)
			{
				// The exported revision is only consulted when merging is enabled and counts exist
				// for this root.
				if (this.userChannel.getMergeEnabled() && rootObjectState.counts != null)
				{
					Integer revision = rootObjectState.counts.get(tree.name);
					if (revision != null)
					{
						mergeRevision = revision.intValue();
					}
				}

				if (eltPersist == null)
				{
					// The createPersist hook may supply the element; the default returns null,
					// which leads to creating a new one below.
					eltPersist = this.createPersist(rootObjectState.root, elementId, (ISupportChilds)parentPersist);
					if (eltPersist != null)
					{
						if (LOG.isTraceEnabled())
						{
							LOG.trace(STRINGS[133] + eltPersist.getID());
						}

						if (mergeRevision == -1)
						{
							((ISupportChilds)parentPersist).addChild(eltPersist);
							LOG.trace(STRINGS[144]);
						}
						else
						{
							// When the element changed in the export and local changes win, the
							// node and its whole subtree are left untouched.
							if (this.userChannel.getUseLocalOnMergeConflict())
							{
								LOG.trace(STRINGS[135]);
								return;
							}

							((ISupportChilds)parentPersist).addChild(eltPersist);
							LOG.trace(STRINGS[129]);
							overwrite = true;
						}
					}
					else
					{
						create = true;
						LOG.trace(STRINGS[117]);
					}
				}
			}
			else
			{
				// An unknown UUID gets an id from lookupElementId and is created.
				elementId = this.lookupElementId(false, elementUUID.toString());
				create = true;
			}
		}

		if (create)
		{
			// New objects are built by the root's change handler, so a parent is required here;
			// the root itself always arrives with a persist and never takes this branch.
			eltPersist = parentPersist.getRootObject().getChangeHandler().createNewObject((ISupportChilds)parentPersist, tree.depth, elementId, elementUUID);
			((ISupportChilds)parentPersist).addChild(eltPersist);
			overwrite = true;
			if (LOG.isTraceEnabled())
			{
				LOG.trace(STRINGS[131] + eltPersist.getID());
			}
		}

		// With merging, an element is overwritten when its local revision still equals the
		// exported one, or when imported values win conflicts; counts of 7 and a local revision of
		// 9 keep the local copy if local wins. Without merging, direct children of the root are
		// only overwritten when overwrite is enabled.
		if (!overwrite)
		{
			if (this.userChannel.getMergeEnabled())
			{
				overwrite = eltPersist.getRevisionNumber() == mergeRevision || !this.userChannel.getUseLocalOnMergeConflict();
			}
			else
			{
				overwrite = eltPersist.getParent() != rootObjectState.root || this.userChannel.getOverwriteEnabled();
			}
		}

		boolean nameSet = false;
		if (overwrite)
		{
			if (LOG.isTraceEnabled())
			{
				LOG.trace(STRINGS[146] + tree.name + "");
			}

			// set data from xml to persist
			Map fields = this.repository.getSetterMethods(eltPersist);
			Map metafields = this.repository.getSetterMethods(eltPersist.getMetaData());

			// Every property the content spec defines for this type is set from the tree, matched
			// by property id.
			Iterator propertyDescriptions = this.contentSpec.getPropertyDescriptions(eltPersist.getTypeID());
			while (propertyDescriptions.hasNext())
			{
				PropertyDescription description = (PropertyDescription)propertyDescriptions.next();
				int fieldId = description.getId();
				int fieldType = description.getType();
				int fieldDepth = description.getDepth();
				TreeRef ref = tree.childrenById.get(new Integer(fieldId));
				String value = ref != null ? ref.name : null;

				// A property whose depth differs from the node's type id means the tree does not
				// match the content spec, and the import stops with error 226.
				if (fieldDepth != tree.depth)
				{
					throw new RepositoryException(226);
				}

				// Blank values are skipped for skippable properties; other properties get their
				// declared default.
				if (value == null || value.trim().length() == 0)
				{
					if (description.isSkippable())
					{
						continue;
					}

					value = description.getDefaultValue();
				}

				// Rename maps are keyed by property type, so any property of a renamed type is
				// rewritten when its value has a mapping.
				Map renamed = state.localizedStrings.get(new Integer(fieldType));
				if (renamed != null)
				{
					if (LOG.isTraceEnabled())
					{
						LOG.trace(STRINGS[142] + fieldType + STRINGS[136] + value + STRINGS[125] + fieldId);
					}

					String newValue = (String)renamed.get(value);
					if (newValue != null)
					{
						value = newValue;
						if (LOG.isTraceEnabled())
						{
							LOG.trace(STRINGS[127] + newValue);
						}
					}
					else
					{
						LOG.trace(STRINGS[118]);
					}
				}

				if (fieldType == 13)
				{
					// A value with '-' after its first character is treated as a UUID reference.
					// It is remapped to the new UUID in modified mode, passed through
					// mapUuidString and registered in state.settings with the element's id and
					// revision.
					if (value != null && value.indexOf(45) > 0)
					{
						UUID referencedUUID = null;
						if (state.modified)
						{
							referencedUUID = state.uuids.get(value);
						}

						if (referencedUUID == null)
						{
							referencedUUID = UUID.fromString(value);
						}

						value = this.mapUuidString(referencedUUID.toString());
						state.settings.registerChange(eltPersist.getID(), eltPersist.getRevisionNumber(), fieldId, referencedUUID);
					}
				}
				else if (fieldType == 2)
				{
					if (value != null)
					{
						// Media values name an entry read into state.properties. Bytes are set
						// directly on the Media object and the string value is emptied; any other
						// stored value is parsed as an integer id.
						if (state.properties.get(value) instanceof byte[])
						{
							((Media)eltPersist).setPermMediaData((byte[])state.properties.get(value));
							value = "";
						}
						else
						{
							Integer mediaId = Integer.valueOf(Integer.parseInt(state.properties.get(value).toString()));
							if (mediaId != null)
							{
								value = mediaId.toString();
							}
						}
					}
				}
				else if (fieldType == 9)
				{
					// Data source values are split into server and table, and only the server part
					// is replaced by a recorded server rename.
					Map serverNames = state.localizedStrings.get(new Integer(8));
					if (serverNames != null)
					{
						String[] serverAndTable = DataSourceUtils.getDBServernameTablename(value);
						if (serverAndTable != null && serverAndTable[0] != null)
						{
							if (LOG.isTraceEnabled())
							{
								LOG.trace(STRINGS[128] + fieldType + STRINGS[139] + value + STRINGS[125] + fieldId);
							}

							String newServerName = (String)serverNames.get(serverAndTable[0]);
							if (newServerName != null)
							{
								value = DataSourceUtils.createDBTableDataSource(newServerName, serverAndTable[1]);
								if (LOG.isTraceEnabled())
								{
									LOG.trace(STRINGS[127] + value);
								}
							}
							else
							{
								LOG.trace(STRINGS[118]);
							}
						}
					}
				}
				else if (fieldId == 264)
				{
					// Each listed name is rewritten through the key 43 rename map, or kept as is.
					// A comma goes before every name, and substring(1) drops the first one, so
					// names a and b become "a,b".
					Map rootObjectNames = state.localizedStrings.get(new Integer(43));
					if (rootObjectNames != null && value != null)
					{
						String[] names = value.split("");
						StringBuffer buffer = new StringBuffer();
						for (String name : names)
						{
							buffer.append(',');
							String newName = (String)rootObjectNames.get(name);
							if (newName == null)
							{
								newName = name;
							}

							buffer.append(newName);
						}

						value = buffer.substring(1);
					}
				}
				else if (this.getEntry().version <= 12 && (fieldId == 157 || fieldId == 200 || fieldId == 98 || fieldId == 132) && value != null &&
					value.indexOf(45) > 0)
				{
					// older exports refer by uuid; look up the referenced object's name
					search : for (RootObjectState otherRootObject : state.rootObjects)
					{
						List<TreeNode> children = otherRootObject.node.tree.children;
						if (children != null)
						{
							for (TreeNode child : children)
							{
								if (child.depth == 22 && child.name.equals(value))
								{
									TreeRef nameRef = child.childrenById.get(new Integer(142));
									if (nameRef == null)
									{
										break search;
									}

									value = nameRef.name;
									break search;
								}
							}
						}
					}
				}

				String setterName = description.getName();
				// Metadata properties are set on the persist's metadata object, using the setter
				// map built for that object.
				Method setter = description.isOnMetaData() ? (Method)metafields.get(setterName) : (Method)fields.get(setterName);
				Object target = description.isOnMetaData() ? eltPersist.getMetaData() : eltPersist;

				if (setter == null)
				{
					// A property without a matching setter means persist class and content spec
					// disagree, so the import stops.
					throw new RepositoryException(226);
				}

				Object argument = this.repository.convertArgumentStringToObject(fieldType, value);

				// Remembered so the script variable adjustment below also runs for existing
				// variables whose name was set.
				if (fieldId == 243)
				{
					nameSet = true;
				}

				if (LOG.isTraceEnabled())
				{
					LOG.trace(STRINGS[124] + fieldId + STRINGS[121] + setter.toString() + STRINGS[140] + target.getClass().toString() + STRINGS[143] + argument);
				}

				// Names of NameUpdatable targets go through updateName with the validator instead
				// of the plain setter.
				if (STRINGS[132].equals(setterName) && target instanceof NameUpdatable)
				{
					((NameUpdatable)target).updateName(this.nameValidator, (String)argument);
				}
				else
				{
					setter.invoke(target, new Object[] { argument });
				}
			}

			// For exports up to version 13, string-typed script variables that were created or
			// renamed get their default value rewritten unless it equals a fixed constant.
			if (eltPersist instanceof ScriptVariable && this.getEntry().version <= 13)
			{
				ScriptVariable variable = (ScriptVariable)eltPersist;
				String defaultValue = variable.getDefaultValue();
				if (variable.getVariableType() == 12 && defaultValue != null && (create || nameSet) && !STRINGS[120].equals(defaultValue))
				{
					variable.setDefaultValue("" + defaultValue + "");
				}
			}
		}
		else if (LOG.isTraceEnabled())
		{
			LOG.trace(STRINGS[130] + tree.name + "");
		}

		LOG.trace(STRINGS[134] + eltPersist.toString());

		// Existing children are indexed by UUID, and each imported child removes its match, so
		// only children absent from the import remain.
		Map existingChildren = new HashMap();
		if (eltPersist instanceof ISupportChilds)
		{
			Iterator allObjects = ((ISupportChilds)eltPersist).getAllObjects();
			while (allObjects.hasNext())
			{
				IPersist child = (IPersist)allObjects.next();
				existingChildren.put(child.getUUID(), child);
			}

			if (LOG.isTraceEnabled())
			{
				LOG.trace(STRINGS[119] + existingChildren.size() + STRINGS[122]);
			}
		}
		else
		{
			LOG.trace(STRINGS[123]);
		}

		if (LOG.isTraceEnabled())
		{
			LOG.trace(STRINGS[141] + tree.children.size() + STRINGS[122]);
		}

		for (TreeNode childNode : tree.children)
		{
			UUID childUUID;
			if (state.modified)
			{
				// In modified mode, child lookups use the new UUIDs assigned earlier; a child
				// missing from that map fails with error 226.
				childUUID = state.uuids.get(childNode.name);
				if (childUUID == null)
				{
					throw new RepositoryException(226);
				}
			}
			else
			{
				childUUID = UUID.fromString(childNode.name);
			}

			this.mergePersist(eltPersist, (IPersist)existingChildren.remove(childUUID), childNode, state, rootObjectState);
		}

		if (LOG.isTraceEnabled())
		{
			LOG.trace(STRINGS[126] + existingChildren.size() + STRINGS[147] + eltPersist);
		}

		// remaining children were not in the import
		for (IPersist leftover : (Collection<IPersist>)existingChildren.values())
		{
			boolean delete;
			if (this.userChannel.getMergeEnabled())
			{
				int revision = -1;
				if (rootObjectState.counts != null)
				{
					Integer count = rootObjectState.counts.get(leftover.getUUID().toString());
					if (count != null)
					{
						revision = count.intValue();
					}
				}

				delete = leftover.getRevisionNumber() == revision || !this.userChannel.getUseLocalOnMergeConflict();
			}
			else
			{
				delete = eltPersist.getParent() != null || this.userChannel.getDeleteEnabled();
			}

			if (delete)
			{
				((IDeveloperRepository)leftover.getRootObject().getRepository()).deleteObject(leftover);
			}
		}

		// Progress is reported once per merged tree node.
		this.userChannel.notifyWorkDone(-1.0F);
	}

	// Identity hook applied to every UUID reference value before it is converted and set.
	protected String mapUuidString(String s)
	{
		return s;
	}

	// Default returns null, so mergePersist creates every element it finds in the repository by id
	// but was not given.
	protected IPersist createPersist(IRootObject activeSolution, int elementId, ISupportChilds iSupportChilds) throws RepositoryException,
		IllegalAccessException, IntrospectionException, InvocationTargetException, SQLException
	{
		return null;
	}

	// Empty hook, called after each imported root has been created and merged.
	protected void postImportRoot(ExportState state, RootObjectState rootObjectState) throws SQLException, PritaliaException
	{
	}

	// Empty hook, called once after roots, i18n messages and sample data, with the pending objects
	// read from the server spec.
	protected void processDeferredObjects(Set<XmlNamespaceScope> pending)
	{
	}

	/**
	 * Imports a sample data folder located in the jar
	 * 
	 * @param jarFile
	 *            The jar file
	 * @param state
	 *            The importState object
	 * @param userChannel
	 *            the user channel
	 */
	protected void importSampleData(JarFile jarFile, ExportState state, XMLImportUserChannel userChannel)
	{
		try
		{
			// Sample data needs an engine and a path; without them a warning is logged and nothing
			// is inserted.
			if (this.engine == null || this.path == null)
			{
				userChannel.log(STRINGS[99], 2);
				return;
			}

			SQLEngine sqlEngine = this.engine;
			boolean confirmed = false;
			userChannel.log(STRINGS[97], 0);
			List sampleDataEntries = new ArrayList();
			Enumeration entries = jarFile.entries();

			while (entries.hasMoreElements())
			{
				JarEntry sampleDataEntry = (JarEntry)entries.nextElement();
				if ((sampleDataEntry.getName().startsWith(STRINGS[96]) || sampleDataEntry.getName().startsWith(STRINGS[95])) && !sampleDataEntry.isDirectory())
				{
					sampleDataEntries.add(sampleDataEntry);
				}
			}

			if (sampleDataEntries.size() > 0)
			{
				if (!confirmed)
				{
					// Only answer 2 imports sample data; any other answer skips all of it with a
					// level 1 message.
					if (userChannel.askImportSampleData() != 2)
					{
						userChannel.log(STRINGS[94], 1);
						return;
					}
				}

				for (JarEntry entry : (List<JarEntry>)sampleDataEntries)
				{
					String entryName = entry.getName();

					// Flat entries already carry "server.table" after their prefix, while folder
					// entries carry "server/table" and the first slash becomes a dot, so
					// "srv/orders" becomes "srv.orders".
					if (entryName.startsWith(STRINGS[95]))
					{
						entryName = entryName.substring(STRINGS[95].length());
					}
					else
					{
						if (!entryName.startsWith(STRINGS[96]))
						{
							continue;
						}

						String relativeName = entryName.substring(STRINGS[96].length());
						int slash = relativeName.indexOf(47);
						entryName = relativeName.substring(0, slash) + '.' + relativeName.substring(slash + 1);
					}

					if (entryName.endsWith(STRINGS[100]))
					{
						entryName = entryName.substring(0, entryName.length() - STRINGS[100].length());
					}

					// The name is split at its first dot, so "srv.orders" gives server "srv" and
					// table "orders".
					int dot = entryName.indexOf(46);
					String server = entryName.substring(0, dot);
					String table = entryName.substring(dot + 1);

					Integer localizationTypeID = new Integer(8);
					Map serverNames = state.localizedStrings.get(localizationTypeID);
					// Data is sent to the server chosen during syncServers when the exported one
					// was renamed.
					if (serverNames != null && serverNames.containsKey(server))
					{
						server = (String)serverNames.get(server);
					}

					Server s1 = (Server)this.repository.getServer(server);
					// Entries for servers that do not exist are skipped without a message.
					if (s1 == null)
					{
						continue;
					}

					List servers = new ArrayList();
					Server[] cloneServers = (Server[])this.repository.getValidDataModelCloneServers(s1.getName());
					if (cloneServers != null)
					{
						servers.addAll(Arrays.asList(cloneServers));
					}

					servers.add(0, s1);

					for (Server targetServer : (List<Server>)servers)
					{
						Table t = (Table)targetServer.getTable(table);
						if (t == null)
						{
							continue;
						}

						// Rows are inserted only into empty tables, counted with an aggregate
						// query, so existing data is never mixed with sample rows.
						String sql = QueryBuilder.createAggregateSelectString(0, t, "", targetServer, null);
						int existingRows = ((Number)sqlEngine.performCustomQuery(this.path, t.getServerName(), t.getName(), null, sql,
							new Object[0], 0, 10000).getRow(0)[0]).intValue();
						if (existingRows == 0)
						{
							InputStream inputStream = jarFile.getInputStream(entry);
							ObjectInputStream objectStream = openDataStream(inputStream);

							// Stream layout: a leading object that is ignored, the row count, an
							// int that is ignored, the column names, then one Object[] per row.
							objectStream.readObject();
							int rows = objectStream.readInt();
							objectStream.readInt();
							String[] columnNames = (String[])objectStream.readObject();
							// The buffer never needs more than 51 rows, so its initial capacity is
							// capped there.
							List ds = new ArrayList(rows > 50 ? 51 : rows);

							if (rows > 0)
							{
								String tx_id = null;
								boolean committed = false;
								try
								{
									tx_id = this.engine.startTransaction(this.path, targetServer.getName());
									for (int i = 0; i < rows; i++)
									{
										ds.add((Object[])objectStream.readObject());

										// insert in batches
										if (i % 50 == 0 && i != 0)
										{
											BufferedDataSet batch = new BufferedDataSet(columnNames, ds);
											sqlEngine.doInserts(this.path, tx_id, t, batch, null);
											ds.clear();
										}
									}

									BufferedDataSet batch = new BufferedDataSet(columnNames, ds);
									sqlEngine.doInserts(this.path, tx_id, t, batch, null);
									// committed is true only when ending the transaction with
									// commit succeeded; in every other case the finally block ends
									// it with rollback.
									committed = this.engine.endTransactions(this.path, new String[] { tx_id }, true);
								}
								catch (Exception e)
								{
									LOG.error(e);
									// An insert failure is logged at level 2 and the next server
									// or table is still processed.
									userChannel.log(STRINGS[90] + t.getName() + STRINGS[93] + targetServer.getName() + STRINGS[102] + e, 2);
								}
								finally
								{
									if (!committed)
									{
										this.engine.endTransactions(this.path, new String[] { tx_id }, false);
									}
								}

								// Sequences are resynced after the insert attempt, whether it was
								// committed or not.
								targetServer.syncColumnSequencesWithDB(t);
								userChannel.log(STRINGS[92] + t.getName() + STRINGS[83] + targetServer.getName(), 0);
							}
							else
							{
								userChannel.log(STRINGS[101] + t.getName() + STRINGS[83] + targetServer.getName(), 0);
							}

							objectStream.close();
						}
						else
						{
							// Tables that already hold rows are reported and left unchanged.
							userChannel.log(STRINGS[91] + t.getName() + STRINGS[83] + targetServer.getName() + STRINGS[89], 1);
						}
					}
				}
			}

			userChannel.log(STRINGS[98], 0);
		}
		catch (Throwable e)
		{
			// Any error ends the sample data import and is logged; nothing propagates to
			// importFromJar.
			userChannel.log(STRINGS[88] + e, 3);
			LOG.error(e);
		}
	}

	// Ignores calls with a null server, table or change list; each change is stored as one message
	// naming server and table, to be logged later by reportDataModelChanges.
	protected void recordDataModelChanges(Server server, Table table, String[] changes)
	{
		if (changes != null && server != null && table != null)
		{
			if (this.pendingDataModelChanges == null)
			{
				this.pendingDataModelChanges = new ArrayList<String>();
			}

			for (String change : changes)
			{
				String msg = STRINGS[115] + server.getName() + STRINGS[114] + table.getName() + STRINGS[113] + change;
				this.pendingDataModelChanges.add(msg);
			}
		}
	}

	// Logs the collected changes at level 1 only when the channel wants them shown, and always
	// clears the list so they are not reported twice.
	protected void reportDataModelChanges()
	{
		if (this.pendingDataModelChanges != null)
		{
			if (this.userChannel.getDisplayDataModelChange())
			{
				for (String changeString : this.pendingDataModelChanges)
				{
					this.userChannel.log(changeString, 1);
				}
			}

			this.pendingDataModelChanges.clear();
		}
	}

	// The channel's setting decides: 1 forbids the change and throws with a message naming the
	// server, table and column given (null parts are left out), 2 allows it, and any other value
	// is logged and fails with error 310.
	protected void checkDataModelChangeAllowed(String serverName, String tableName, String columnName) throws RepositoryException
	{
		int allowDataModelChange = this.userChannel.getAllowDataModelChange();
		switch (allowDataModelChange)
		{
			case 1 :
				String msg = STRINGS[0];
				if (serverName != null)
				{
					msg = msg + STRINGS[1] + serverName;
				}

				if (tableName != null)
				{
					msg = msg + STRINGS[2] + tableName;
				}

				if (columnName != null)
				{
					msg = msg + STRINGS[4] + columnName;
				}

				msg = msg + STRINGS[3];
				throw new RepositoryException(msg);
			case 2 :
				return;
			default :
				LOG.error(STRINGS[5] + allowDataModelChange);
				throw new RepositoryException(310);
		}
	}

	// Decided only by the root object's name.
	protected boolean isPreImportHook(IRootObject persistProvider)
	{
		return SolutionMetaData.isPreImportHook(persistProvider.getName());
	}

	// Decided only by the root object's name.
	protected boolean isPostImportHook(IRootObject persistProvider)
	{
		return SolutionMetaData.isPostImportHook(persistProvider.getName());
	}

	// Opens an object stream that accepts only classes from the java.lang, java.math, java.sql and
	// java.util packages plus the UUID class; the trailing "!*" rejects every other class. Arrays
	// are checked by their component type, so String[] and Object[] rows pass.
	static ObjectInputStream openDataStream(InputStream inputStream) throws IOException
	{
		ObjectInputStream objectStream = new ObjectInputStream(inputStream);
		objectStream.setObjectInputFilter(
			ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
		return objectStream;
	}

	// Arrays of two or more chars are returned unchanged; a single char is XORed with 0x2b in
	// place.
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		int length;
		do
		{
			length = chars.length;
			if (length >= 2)
			{
				return chars;
			}
		}
		while (length == 0);
		chars[0] ^= 0x2b;
		return chars;
	}

	// XORs each char in place with one of five key values chosen by its position modulo 5, then
	// interns the resulting string.
	private static String decode(char[] chars)
	{
		int length = chars.length;
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 84;
					break;
				case 1 :
					key = 13;
					break;
				case 2 :
					key = 111;
					break;
				case 3 :
					key = 31;
					break;
				default :
					key = 43;
					break;
			}
			chars[i] ^= key;
			i++;
		}
		while (i < length);
		return new String(chars).intern();
	}
}
