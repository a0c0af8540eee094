/*
 * Packs a solution and, optionally, its referenced modules into a jar written to a stream or a
 * file. writeSolution drives the export: it gathers the modules and the tables they use into an
 * ExportContext, then writes one jar entry after another. The entries hold an XML header, XML for
 * each persist tree with its revisions and security, media blobs, database and table metadata,
 * users, i18n files and serialized table rows. Most XML entries pass through one shared
 * MessageDigest, and each digest is stored under its entry name. A final entry holds a hash folded
 * from those names and digests, so entry order and the reset, write, flush, digest sequence must
 * be kept.
 */
package com.pritalia.j2db.server.importer;

import com.pritalia.base.util.DataSourceUtilsBase;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.MetaDataUtils;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.ContentSpec;
import com.pritalia.j2db.persistence.ContentSpec.Element;
import com.pritalia.j2db.persistence.DataSourceCollectorVisitor;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.IXMLExportI18NHelper;
import com.pritalia.j2db.persistence.InfoChannel;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.MetaData;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RepositoryHelper;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.RootObjectReference;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.persistence.TableNode;
import com.pritalia.j2db.persistence.ValueList;
import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.server.xmlimport.DatabaseInfoXmlWriter;
import com.pritalia.j2db.server.support.DbUuidResolver;
import com.pritalia.j2db.server.support.TransactionalConnection;
import com.pritalia.j2db.util.CryptUtils;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.SortedList;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.XMLUtils;
import com.pritalia.j2db.util.xmlxport.ColumnInfoDef;
import com.pritalia.j2db.util.xmlxport.IMetadataDefManager;
import com.pritalia.j2db.util.xmlxport.ITableDefinitionsManager;
import com.pritalia.j2db.util.xmlxport.IXMLExportUserChannel;
import com.pritalia.j2db.util.xmlxport.IXMLExporter;
import com.pritalia.j2db.util.xmlxport.MetadataDef;
import com.pritalia.j2db.util.xmlxport.TableDef;

import java.beans.IntrospectionException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-export state besides its constructor inputs: writeSolution overwrites
 * exportingWithDefs on every call, and the private writers read it.
 */
public class SolutionExporter implements IXMLExporter
{
	/**
	 * True when writeSolution got a table or metadata definitions manager; then missing tables or
	 * servers only skip reporting or error checks in writePersist and writeI18NFiles instead of
	 * failing the export.
	 */
	private boolean exportingWithDefs = false;

	private final AbstractRepository repository;

	private final Properties properties;

	private final IDataServer dataServer;

	private final String clientId;

	private final IUserManager userManager;

	private final IXMLExportI18NHelper i18nHelper;

	private final IXMLExportUserChannel userChannel;

	/**
	 * Only repository and userChannel are checked here; userManager is later used by the security
	 * and user writers, dataServer by writeTableData and i18nHelper by writeI18NFiles, so a caller
	 * that leaves one null must avoid the export options that reach it.
	 */
	public SolutionExporter(AbstractRepository repository, IUserManager userManager, IXMLExportUserChannel userChannel, Properties properties,
		IDataServer dataServer, String clientId, IXMLExportI18NHelper i18nHelper)
	{
		// These checks run before any field is set, so a failed construction leaves no half-built
		// exporter behind.
		if (repository == null) throw new IllegalArgumentException(strings[49]);
		if (userChannel == null) throw new IllegalArgumentException(strings[50]);

		this.userChannel = userChannel;
		this.repository = repository;
		this.userManager = userManager;
		this.properties = properties;
		this.dataServer = dataServer;
		this.clientId = clientId;
		this.i18nHelper = i18nHelper;
	}

	private static Logger log = LoggerFactory.getLogger(decodeChars(stringToChars("")));//$NON-NLS-1$

	/**
	 * Written as an attribute value into the header entry by writeSolutionHeader, next to the
	 * caller's format and version.
	 */
	public static final int XML_VERSION = 15;

	/**
	 * Constant prolog of SolutionExporter-generated xml files.
	 */
	public static final String XML_DECLARATION;

	/**
	 * Like the other XML prolog constants, this gets its value in the static initializer below, so
	 * it can be declared final without an initializer here.
	 */
	public static final String VERSION_DTD;

	/**
	 * Constant prolog of RootObject-generated xml files.
	 */
	public static final String ROOT_OBJECT_DTD;

	public static final String REVISION_INFO_DTD;

	public static final String SECURITY_INFO_DTD;

	public static final String USER_INFO_DTD;

	/**
	 * Writes the header entry: the shared declaration and version prolog, then XML_VERSION, a
	 * fixed 47, the export format and the export version, joined by fixed fragments from strings.
	 * It must run while the header jar entry is open and after md.reset(), because writeSolution
	 * digests whatever reaches the stream.
	 */
	private void writeSolutionHeader(BufferedWriter xmlBuf, String exportFormat, int exportVersion) throws IOException
	{
		xmlBuf.write(XML_DECLARATION);
		xmlBuf.write(VERSION_DTD);
		xmlBuf.write(strings[58]);
		xmlBuf.write(strings[60]);
		xmlBuf.write(String.valueOf(XML_VERSION));
		xmlBuf.write(strings[57]);
		xmlBuf.write(strings[51]);
		xmlBuf.write(String.valueOf(47));
		xmlBuf.write(strings[56]);
		xmlBuf.write(strings[55]);
		xmlBuf.write(exportFormat);
		xmlBuf.write(strings[54]);
		xmlBuf.write(strings[53]);
		xmlBuf.write(String.valueOf(exportVersion));
		xmlBuf.write(strings[52]);
		xmlBuf.write(strings[59]);

		// The flush pushes the buffered text through the DigestOutputStream before the caller
		// calls md.digest(); without it the digest would miss the tail of the entry.
		xmlBuf.flush();
		userChannel.info(strings[61], 0);
	}

	/**
	 * Writes one root object, a solution or a style, as a full XML document: prolog, opening with
	 * the root name, the recursive persist tree, then a closing fragment. Filling revisionsByRoot
	 * here is what lets writeRevisionInfo for the same root run afterwards.
	 */
	private void writeRootObject(BufferedWriter xmlBuf, IRootObject rootObject, ExportContext exportContext, Set<UUID> exportedUuids)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, IOException, RepositoryException, SQLException
	{

		xmlBuf.write(XML_DECLARATION);
		xmlBuf.write(ROOT_OBJECT_DTD);
		xmlBuf.write(strings[77]);
		xmlBuf.write(strings[73]);
		xmlBuf.write(rootObject.getName());
		xmlBuf.write(strings[5]);

		// strings[75] is the base indentation; writePersist appends that same fragment again for
		// each level of nesting.
		this.writePersist(xmlBuf, rootObject, exportContext, strings[75], exportedUuids);

		xmlBuf.write(strings[76]);

		xmlBuf.flush();
		// Progress is reported only after the flush, so the message follows the data actually sent
		// into the jar stream.
		userChannel.info(
			new StringBuilder(strings[72]).append(RepositoryHelper.getObjectTypeName(rootObject.getTypeID())).append(strings[71]).append(rootObject.getName()).append(
				strings[74]).toString(), 1);
	}

	/**
	 * Writes the specified persist and, recursively, its children in XML format, using the properties of its content spec.
	 */
	private void writePersist(BufferedWriter buffy, IPersist persist, ExportContext exportContext, String indentation, Set<UUID> exportedUuids)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, IOException, RepositoryException, SQLException
	{
		// exportedUuids is shared across every module and style in one writeSolution call, so a
		// UUID met twice anywhere in the export aborts it with IllegalStateException instead of
		// writing a duplicate element.
		if (!exportedUuids.add(persist.getUUID()))
		{
			throw new IllegalStateException(new StringBuilder(strings[93]).append(persist.getUUID()).toString());
		}

		int typeID = persist.getTypeID();

		// A type 48 persist is still added to exportedUuids above but writes nothing at all, not
		// even its children; type 39 nodes that report isEmpty are skipped the same way.
		if (typeID == 48)
		{
			return;
		}
		else if (typeID == 39 && ((TableNode)persist).isEmpty())
		{
			return;
		}

		String persistUUID = persist.getUUID().toString();

		UUID rootUuid = persist.getRootObject().getUUID();
		// The revision map for a root is created on the first persist of that root, even if no
		// revision is ever recorded, so writeRevisionInfo later finds an empty map rather than
		// null.
		Map<String, Integer> revisions = exportContext.revisionsByRoot.get(rootUuid);

		if (revisions == null)
		{
			revisions = new HashMap<String, Integer>();
			exportContext.revisionsByRoot.put(rootUuid, revisions);
		}

		// Only positive revision numbers are recorded; a persist at revision 0 or below leaves no
		// entry in the revision file.
		if (persist.getRevisionNumber() > 0)
		{
			revisions.put(persistUUID, new Integer(persist.getRevisionNumber()));
		}


		// The element opens with the persist UUID and its numeric type ID; its property lines and
		// nested child elements follow before the closing fragment at the end.
		buffy.write(indentation);
		buffy.write(strings[96]);
		buffy.write(persistUUID);
		buffy.write(strings[83]);
		buffy.write(String.valueOf(typeID));
		buffy.write(strings[85]);

		Connection c = null;
		TransactionalConnection tis = null;
		DbUuidResolver dbUuidResolver = null;

		try
		{
			final MetaData md = persist.getMetaData();
			// Getters found by introspection on the metadata object serve properties flagged as
			// metadata; with no metadata the map is empty, and a metadata property would then find
			// no getter.
			Map<String, Method> getters = md != null ? repository.getGettersViaIntrospection(md) : Collections.emptyMap();

			// For a CompactingRepository the root object's change handler supplies a connection,
			// and DbUuidResolver uses it when the values are converted to strings; the finally
			// block hands the connection back.
			if (repository instanceof CompactingRepository)
			{
				tis = (TransactionalConnection)persist.getRootObject().getChangeHandler();
				c = tis.getConnection();
				dbUuidResolver = new DbUuidResolver(c, persist.getID(), persist.getRevisionNumber());
			}
			ContentSpec specs = repository.getContentSpec();


			// The content spec fixes which properties a type has and the order in which they are
			// written, so the output follows its iteration order and not the persist's own
			// property map.
			Iterator<Element> it = specs.getPropertiesForObjectType(typeID);
			while (it.hasNext())
			{
				Element property = it.next();
				// Deprecated properties are never written, whether set or not.
				if (property.isDeprecated()) continue;

				int contentSpecId = property.getContentID();
				int columnType = property.getTypeID();
				String name = property.getName();
				Object obj = null;
				Method meth = null;

				// Metadata properties are read by invoking a getter on the MetaData object; all
				// others are read from the persist's property map.
				if (property.isMetaData())
				{
					obj = md;
					meth = getters.get(name);
				}
				else
				{
					obj = persist;
					// A property the persist does not hold is skipped unless it is a media column
					// (type 2), so media references always reach the conversion below.
					if (!((AbstractBase)obj).hasProperty(name) && columnType != 2)
					{
						continue;
					}
				}

				Object value = null;
				if (property.isMetaData())
				{
					value = meth.invoke(obj, (Object[])null);
				}
				else
				{
					value = ((AbstractBase)obj).getProperty(name);
				}
				// Content spec 281 always has its value blanked to null before conversion, so it
				// is written as empty or, if required, fails the export.
				if (contentSpecId == 281)
				{
					value = null;
				}
				// The repository turns the typed value into its argument string; the persist ID,
				// revision and resolver let it map database identifiers to UUIDs in the compacting
				// case.
				String dataStr = repository.convertObjectToArgumentString(columnType, value, persist.getID(), persist.getRevisionNumber(), contentSpecId,
					dbUuidResolver);

				// A null string for a required property logs the persist's whole property map and
				// aborts with RuntimeException; an optional one falls through and is written as an
				// empty element.
				if (dataStr == null)
				{
					if (property.isRequired())
					{
						Debug.error(new StringBuilder(strings[100]).append(name).append("").append(((AbstractBase)obj).getPropertiesMap()).toString()); //$NON-NLS-1$
						throw new RuntimeException(strings[95]);
					}
				}
				else if (columnType == 2)
				{
					// media property
					if (repository instanceof CompactingRepository)
					{
						// In the compacting case the string is a media ID; IDs of 0 or below mean
						// no media and the element is left empty.
						Integer id = Integer.valueOf(dataStr);
						if (id.intValue() > 0)
						{
							// The first persist that refers to a media ID lends its UUID as the
							// file name, and later references reuse it. For example, two persists
							// that both point at media 7 share one media file named after the
							// first.
							String mediaEntryFileName = (String)exportContext.mediaEntries.get(id);
							if (mediaEntryFileName == null)
							{
								mediaEntryFileName = persistUUID;
								exportContext.mediaEntries.put(id, mediaEntryFileName);
							}
							dataStr = mediaEntryFileName;
						}
						else
						{
							dataStr = null;
						}
					}
					else
					{
						// In the other repositories, only a Media persist carries its bytes; its
						// UUID becomes the reference, and the blob is kept in the context until
						// writeMediaFiles writes it.
						if (obj instanceof Media)
						{
							Media media = ((Media)obj);
							dataStr = media.getUUID().toString();
							exportContext.mediaEntries.put(dataStr, media.getMediaData());
						}
						else
						{
							dataStr = null;
						}
					}
				}
				else if (columnType == 10)
				{
					// style name
					exportContext.styleNames.add(dataStr);
				}
				else if (columnType == 9)
				{
					// table reference; collect the referenced tables
					Table table;
					// For a type 3 persist, handled as a Form, the bound table must live on the
					// form's own server, or the export stops; a table name that resolves to no
					// table is only reported, and only when no definitions manager is in use.
					if (typeID == 3)
					{
						Form form = (Form)persist;
						table = form.getTable();
						if (table != null && !table.getServerName().equals(form.getServerName()))
						{
							throw new RepositoryException(new StringBuilder(strings[90]).append(persist.getRootObject().getName()).append(strings[103]).append(
								form.getServerName()).append(strings[87]).append(form.getName()).append(strings[74]).toString());
						}
						if (!exportingWithDefs && table == null && form.getTableName() != null && !"".equals(form.getTableName())) //$NON-NLS-1$
						{
							userChannel.info(new StringBuilder(strings[86]).append(form.getName()).append(strings[99]).append(
								form.getTableName()).append(strings[74]).toString(), 2);
						}
						// collectTable ignores null, so a form whose table could not be resolved
						// adds nothing.
						collectTable(exportContext, table);
					}
					else if (typeID == 22)
					{
						// For a type 22 persist, handled as a Relation, both the primary and the
						// foreign data source are resolved and checked the same way, and each
						// table found is collected.
						Relation relation = (Relation)persist;
						table = null;
						String[] parts = DataSourceUtilsBase.getDBServernameTablename(relation.getPrimaryDataSource());
						if (parts != null)
						{
							IServer server = repository.getServer(parts[0]);
							if (server != null)
							{
								table = (Table)server.getTable(parts[1]);
							}
						}
						// parts is non-null whenever table is non-null, since a table is only
						// looked up after parts was checked.
						if (table != null && !table.getServerName().equals(parts[0]))
						{
							throw new RepositoryException(new StringBuilder(strings[90]).append(persist.getRootObject().getName()).append(strings[103]).append(
								parts[0]).append(strings[104]).append(relation.getName()).append(strings[74]).toString());
						}
						if (!exportingWithDefs && table == null && parts != null && parts[1] != null && !"".equals(parts[1])) //$NON-NLS-1$
						{
							userChannel.info(new StringBuilder(strings[98]).append(relation.getName()).append(strings[99]).append(parts[1]).append(
								strings[74]).toString(), 2);
						}
						collectTable(exportContext, table);

						// Reset before the second lookup so a failed foreign lookup cannot reuse
						// the primary table.
						table = null;
						parts = DataSourceUtilsBase.getDBServernameTablename(relation.getForeignDataSource());
						if (parts != null)
						{
							IServer server = repository.getServer(parts[0]);
							if (server != null)
							{
								table = (Table)server.getTable(parts[1]);
							}
						}
						if (table != null && !table.getServerName().equals(parts[0]))
						{
							throw new RepositoryException(new StringBuilder(strings[90]).append(persist.getRootObject().getName()).append(strings[103]).append(
								parts[0]).append(strings[104]).append(relation.getName()).append(strings[74]).toString());
						}
						if (!exportingWithDefs && table == null && parts != null && parts[1] != null && !"".equals(parts[1])) //$NON-NLS-1$
						{
							userChannel.info(new StringBuilder(strings[98]).append(relation.getName()).append(strings[99]).append(parts[1]).append(
								strings[74]).toString(), 2);
						}
						collectTable(exportContext, table);
					}
					else if (typeID == 39)
					{
						// For a type 39 persist, handled as a TableNode, a missing server or
						// missing table is an error unless definitions managers were supplied;
						// only a table that resolves is collected.
						TableNode tablenode = (TableNode)persist;
						IServer server = repository.getServer(tablenode.getServerName());
						if (server == null)
						{
							if (!exportingWithDefs)
							{
								throw new RepositoryException(new StringBuilder(strings[90]).append(persist.getRootObject().getName()).append(strings[89]).append(
									tablenode.getTableName()).append(strings[81]).append(tablenode.getServerName()).append(strings[74]).toString());
							}
						}
						else
						{
							table = (Table)server.getTable(tablenode.getTableName());
							if (table == null)
							{
								if (!exportingWithDefs)
								{
									throw new RepositoryException(new StringBuilder(strings[90]).append(persist.getRootObject().getName()).append(strings[82]).append(
										tablenode.getTableName()).append(strings[63]).append(tablenode.getServerName()).append(strings[74]).toString());
								}
							}
							else
							{
								if (!table.getServerName().equals(tablenode.getServerName()))
								{
									throw new RepositoryException(new StringBuilder(strings[90]).append(persist.getRootObject().getName()).append(strings[103]).append(
										tablenode.getServerName()).append(strings[94]).toString());
								}
								collectTable(exportContext, table);
							}
						}
					}
					else if (typeID == 34)
					{
						// For a type 34 persist, handled as a ValueList, only the combination
						// value list type 1 with database values type 2 names a table to collect;
						// other value lists add none.
						ValueList vl = (ValueList)persist;
						if (vl.getValueListType() == 1 && vl.getDatabaseValuesType() == 2)
						{
							IServer server = repository.getServer(vl.getServerName());
							if (server != null)
							{
								table = (Table)server.getTable(vl.getTableName());
								if (table != null && !table.getServerName().equals(vl.getServerName()))
								{
									throw new RepositoryException(new StringBuilder(strings[90]).append(persist.getRootObject().getName()).append(strings[103]).append(
										vl.getServerName()).append(strings[88]).append(vl.getName()).append(strings[74]).toString());
								}
								if (!exportingWithDefs && table == null && vl.getTableName() != null && !"".equals(vl.getTableName())) //$NON-NLS-1$
								{
									userChannel.info(new StringBuilder(strings[84]).append(vl.getName()).append(strings[99]).append(vl.getTableName()).append(
										strings[74]).toString(), 2);
								}
								collectTable(exportContext, table);
							}
						}
					}
					else if (typeID != 43)
					{
						// A table-reference property on any other type except 43 stops the export,
						// so a new persist type with such a property needs its own branch above.
						throw new RepositoryException(new StringBuilder(strings[101]).append(persist).toString());
					}
				}

				// Metadata properties are written only when the content spec says the value must
				// be updated, which leaves unchanged metadata out of the XML.
				if (property.isMetaData() && !specs.mustUpdateValue(contentSpecId, dataStr)) continue;
				buffy.write(indentation);
				buffy.write(strings[92]);
				buffy.write(String.valueOf(contentSpecId));
				buffy.write(strings[91]);
				// The value is escaped as PCDATA; a null string from an optional property gives an
				// empty element.
				buffy.write(dataStr != null ? XMLUtils.toPCDATA(dataStr) : ""); //$NON-NLS-1$
				buffy.write(strings[97]);
			}

			// Children are written inside the parent's element, one indentation step deeper, and
			// pass through the same duplicate-UUID check.
			if (persist instanceof ISupportChilds)
			{
				for (Iterator<IPersist> it2 = ((ISupportChilds)persist).getAllObjects(); it2.hasNext();)
				{
					IPersist childPersist = it2.next();
					writePersist(buffy, childPersist, exportContext, new StringBuilder(indentation).append(strings[75]).toString(), exportedUuids);
				}
			}
		}
		finally
		{
			// Hands the connection back even when a property check throws partway through.
			if (repository instanceof CompactingRepository) tis.releaseConnection(c);
		}
		// The closing fragment is written only on success; an exception leaves the element open,
		// and the caller discards the export.
		buffy.write(indentation);
		buffy.write(strings[102]);
	}

	/**
	 * Writes the revision entry for one root: the persist UUID to revision pairs gathered by
	 * writePersist and, for a CompactingRepository, database UUIDs per table read from the
	 * repository. It needs writeRootObject or writePersist to have run for this root first.
	 */
	private void writeRevisionInfo(BufferedWriter xmlBuf, IRootObject rootObject, ExportContext exportContext) throws IOException, RepositoryException,
		SQLException
	{
		Map<String, Map<String, String>> revisionsByTable = new HashMap<String, Map<String, String>>();

		Map<String, Integer> revisions = exportContext.revisionsByRoot.get(rootObject.getUUID());
		// A missing map means no persist of this root was written in this export, which is an
		// error rather than an empty file.
		if (revisions == null)
		{
			throw new RepositoryException(new StringBuilder(strings[106]).append(rootObject.getName()).append(strings[107]).append(rootObject.getUUID()).toString());
		}

		if (repository instanceof CompactingRepository)
		{
			Connection c = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try
			{
				c = ((CompactingRepository)repository).openConnection();
				// One statement, with the repository UUID joined into its SQL text, is prepared
				// once and run per persist UUID through parameter 1.
				ps = c.prepareStatement(strings[114] + repository.getRepositoryUUID() + strings[117]);
				for (String uuid : revisions.keySet())
				{
					ps.setString(1, uuid);
					rs = ps.executeQuery();
					// Rows are grouped by the table name in column 1, each mapping the persist
					// UUID to the value in column 2; a UUID with several rows in one table keeps
					// only the last.
					while (rs.next())
					{
						String tableName = rs.getString(1);
						String dbuuid = rs.getString(2);
						Map<String, String> oldRevisions = revisionsByTable.get(tableName);
						if (oldRevisions == null)
						{
							oldRevisions = new HashMap<String, String>();
							revisionsByTable.put(tableName, oldRevisions);
						}
						oldRevisions.put(uuid, dbuuid);
					}
					// Each result set is closed before the next query, so only the last open one
					// is left for the finally block.
					rs.close();
					rs = null;
				}
			}
			finally
			{
				Utils.closeResultSet(rs);
				Utils.closeStatement(ps);
				Utils.closeConnection(c);
			}
		}

		xmlBuf.write(XML_DECLARATION);
		xmlBuf.write(REVISION_INFO_DTD);
		xmlBuf.write(strings[111]);
		xmlBuf.write(strings[115]);
		xmlBuf.write(repository.getRepositoryUUID().toString());
		xmlBuf.write(strings[105]);
		xmlBuf.write(strings[110]);
		xmlBuf.write(repository.getRepositoryUUID().toString());
		xmlBuf.write(strings[85]);

		// HashMap iteration gives no fixed order, so revision lines may come out in a different
		// order between exports of the same root.
		for (Map.Entry<String, Integer> revision : revisions.entrySet())
		{
			xmlBuf.write(strings[113]);
			xmlBuf.write(revision.getKey());
			xmlBuf.write(strings[91]);
			xmlBuf.write(revision.getValue().toString());
			xmlBuf.write(strings[116]);
		}

		xmlBuf.write(strings[112]);

		// One group per table follows the plain revision list, using the same line fragments.
		for (Map.Entry<String, Map<String, String>> dbInfo : revisionsByTable.entrySet())
		{
			String tableName = dbInfo.getKey();
			xmlBuf.write(strings[110]);
			xmlBuf.write(tableName);
			xmlBuf.write(strings[85]);
			for (Map.Entry<String, String> modRevision : dbInfo.getValue().entrySet())
			{
				String uuid = modRevision.getKey();
				String dbrevision = modRevision.getValue();
				xmlBuf.write(strings[113]);
				xmlBuf.write(uuid);
				xmlBuf.write(strings[91]);
				xmlBuf.write(dbrevision);
				xmlBuf.write(strings[116]);
			}
			xmlBuf.write(strings[112]);
		}

		xmlBuf.write(strings[108]);

		xmlBuf.flush();
		userChannel.info(strings[109], 0);
	}

	/**
	 * Writes the rows of every collected table into its own jar entry, in name order. These
	 * entries go straight to jso and bypass the digest, so they have no share in the final hash.
	 */
	private void writeTableData(JarOutputStream jso, ExportContext exportContext, int batch, boolean includeMetaData, ITableDefinitionsManager tableDefintionsManager)
		throws IOException, PritaliaException
	{
		// an ordered map of strings to be used as jar-entry names, and tables that should be exported to them
		TreeMap<String, Table> exports = new TreeMap<String, Table>();

		// The TreeMap sorts by entry name, server then table, so the data entries come out in a
		// stable order.
		for (Map<String, Table> map : exportContext.tablesByServer.values())
		{
			for (Table table : map.values())
			{
				// With metadata included, tables that are marked and allowed to be marked as
				// metadata are left out here, since writeTableMetaData or writeMetadataDefs
				// already export them.
				if (includeMetaData && table.isMarkedAsMetaData() && MetaDataUtils.canBeMarkedAsMetaData(table))
				{
					continue;
				}
				else
				{
					exports.put(new StringBuilder().append(table.getServerName()).append('/').append(table.getName()).append(strings[136]).toString(), table);
				}
			}
		}

		for (Iterator<Map.Entry<String, Table>> it = exports.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, Table> exportEntry = it.next();
			String exportName = exportEntry.getKey().toString();
			Table table = exportEntry.getValue();
			DatabaseServer ds = (DatabaseServer)repository.getServer(table.getServerName());
			// The server must exist, be enabled in its config and be valid, or the whole export
			// stops.
			if (ds == null || !ds.getConfig().isEnabled() || !ds.isValid())
			{
				throw new RepositoryException(new StringBuilder(strings[134]).append(table.getServerName()).append(strings[137]).append(table.getName()).append(
					"").toString()); //$NON-NLS-1$
			}
			// load the table data up to the given number of rows
			JarEntry je = new JarEntry(new StringBuilder(strings[133]).append(exportName).toString());
			jso.putNextEntry(je);
			// A new ObjectOutputStream per entry writes its own stream header, so each entry can
			// be read alone; it is flushed but never closed, since closing would close jso.
			ObjectOutputStream oos = new ObjectOutputStream(jso);

			// Without a definitions manager all table columns are read; with one only the columns
			// of the matching TableDef are, and when no TableDef matches, columnSets stays an
			// empty list.
			Collection<? > columnSets = tableDefintionsManager == null ? table.getColumns() : Collections.emptyList();
			if (tableDefintionsManager != null)
			{
				List<TableDef> tableDefs = tableDefintionsManager.getServerTableDefs().get(ds.getName());
				if (tableDefs != null)
				{
					for (TableDef def : tableDefs)
					{
						// The first TableDef whose name equals the table's name wins; later ones
						// with the same name are ignored.
						if (def.name.equals(table.getName()))
						{
							columnSets = def.columnInfoDefSet;
							break;
						}
					}
				}
			}

			List<String> columnNames = new ArrayList<String>();
			QuerySelect select = new QuerySelect(new QueryTable(table.getSQLName(), table.getDataSource(), table.getCatalog(), table.getSchema()));
			for (Object columnSet : columnSets)
			{
				Column c;
				if (columnSet instanceof Column)
				{
					c = (Column)columnSet;
				}
				else
				{
					ColumnInfoDef ci = (ColumnInfoDef)columnSet;
					// A defined column that the live table lacks stops the export instead of being
					// dropped quietly.
					c = table.getColumn(ci.name);
					if (c == null)
					{
						throw new RepositoryException(new StringBuilder(strings[135]).append(table.getName()).append(strings[63]).append(ds.getName()).append(
							strings[132]).append(ci.name).append("").toString());
					}
				}
				select.addColumn(new QueryColumn(select.getTable(), c.getID(), c.getSQLName(), c.getType(), c.getLength(), c.getScale()));
				columnNames.add(c.getSQLName());
			}
			// The batch argument, the rowCount the caller gave, goes into the query call next to
			// the 0; rows beyond what the data server returns are not written.
			IDataSet data = dataServer.performCustomQuery(clientId, table.getServerName(), table.getName(), null, select, null, 0, batch);
			// Entry layout: SQL table name, row count as int, column count as int, column names as
			// String[], then one Object[] per row in query order; a reader must follow the same
			// order.
			oos.writeObject(table.getSQLName());
			final int rowCount = data.getRowCount();
			oos.writeInt(rowCount);
			oos.writeInt(columnNames.size());
			oos.writeObject(columnNames.toArray(new String[columnNames.size()]));
			for (int i = 0; i < rowCount; i++)
			{
				Object[] rowData = data.getRow(i);
				oos.writeObject(rowData);
			}
			oos.flush();
			jso.closeEntry();
		}
	}

	/**
	 * Writes one jar entry per metadata definition with its stored XML string, serialized. Null
	 * definitions are skipped, and a definition without XML stops the export.
	 */
	private void writeMetadataDefs(JarOutputStream jso, IMetadataDefManager metadataDefManager) throws IOException, PritaliaException
	{
		for (MetadataDef metadataDef : metadataDefManager.getMetadataDefsList())
		{
			if (metadataDef == null)
			{
				continue;
			}

			// The data source is split into server and table name, which make up both the error
			// text and the entry path.
			String[] parts = DataSourceUtils.getDBServernameTablename(metadataDef.dataSource);
			String xmlStringRepresentation = metadataDef.tableMetaData;
			if (xmlStringRepresentation == null)
			{
				throw new RepositoryException(new StringBuilder(strings[64]).append(parts[1]).append(strings[63]).append(parts[0]).append(strings[65]).toString());
			}
			// set a jar entry for this item
			JarEntry je = new JarEntry(new StringBuilder(strings[66]).append(parts[0]).append('/').append(parts[1]).append(strings[62]).toString());
			jso.putNextEntry(je);
			ObjectOutputStream oos = new ObjectOutputStream(jso);
			oos.writeObject(xmlStringRepresentation);
			oos.flush(); // do not close objectstream since it will close the underlying jso
			jso.closeEntry();
		}
	}

	/**
	 * Writes the XML that the user channel gives for each collected table marked as metadata, one
	 * jar entry per table, under the same naming as writeMetadataDefs.
	 */
	private void writeTableMetaData(JarOutputStream jso, ExportContext exportContext) throws IOException, PritaliaException
	{

		// write the meta data of each table that is marked as meta data

		for (Map<String, Table> map : exportContext.tablesByServer.values())
		{
			for (Table table : map.values())
			{
				if (table.isMarkedAsMetaData())
				{
					// The user channel, not the table, produces the XML; null means it could not,
					// and the export stops.
					String xmlStringRepresentation = userChannel.getTableMetaData(table);
					if (xmlStringRepresentation == null)
					{
						throw new RepositoryException(new StringBuilder(strings[64]).append(table.getName()).append(strings[63]).append(table.getServerName()).append(
							strings[65]).toString());
					}
					// write each table meta data to its enclosing jar entry
					JarEntry je = new JarEntry(
						new StringBuilder(strings[66]).append(table.getServerName()).append('/').append(table.getName()).append(strings[62]).toString());
					jso.putNextEntry(je);
					ObjectOutputStream oos = new ObjectOutputStream(jso);
					oos.writeObject(xmlStringRepresentation);
					oos.flush(); // do not close objectstream since it will close the underlying jso
					jso.closeEntry();
				}
			}
		}
	}

	/**
	 * Writes the database info XML from table definitions supplied from outside, not from live
	 * tables, and reports progress on the given channel.
	 */
	public static void exportDatabaseInfoWithTableDefManager(BufferedWriter buffy, Map<String, List<TableDef>> serverTableDefs, InfoChannel infoChannel)
		throws IOException
	{
		Map<String, Set<TableDef>> writeableInfo = new HashMap<String, Set<TableDef>>();
		Iterator<Map.Entry<String, List<TableDef>>> i = serverTableDefs.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry<String, List<TableDef>> mapEntry = i.next();
			String serverName = mapEntry.getKey();
			List<TableDef> tableDefs = mapEntry.getValue();
			Set<TableDef> tableDefSet = new HashSet<TableDef>();
			// Copying each server's list into a HashSet drops definitions that TableDef's equality
			// treats as duplicates and loses the list order.
			tableDefSet.addAll(tableDefs);
			writeableInfo.put(serverName, tableDefSet);
		}
		DatabaseInfoXmlWriter xmlWriter = new DatabaseInfoXmlWriter();

		String xml = xmlWriter.toXml(writeableInfo);
		buffy.write(xml);
		buffy.flush();
		infoChannel.info(strings[42], 0);
	}

	/**
	 * Builds a TableDef per collected table, with a ColumnInfoDef per column, and writes them
	 * through DatabaseInfoXmlWriter in one go. It is static, so it uses only its arguments.
	 */
	public static void exportDatabaseInfo(BufferedWriter buffy, Map<String, Map<String, Table>> allInfo, InfoChannel infoChannel) throws IOException
	{
		Map<String, Set<TableDef>> writeableInfo = new HashMap<String, Set<TableDef>>();
		Iterator<Map.Entry<String, Map<String, Table>>> i = allInfo.entrySet().iterator();

		while (i.hasNext())
		{
			Map.Entry<String, Map<String, Table>> mapEntry = i.next();
			String serverName = mapEntry.getKey();
			Map<String, Table> tableInfoMap = mapEntry.getValue();

			// get info to export from each table
			Set<TableDef> exportedTables = new HashSet<TableDef>();
			writeableInfo.put(serverName, exportedTables);

			for (Table table : tableInfoMap.values())
			{

				TableDef exportedTable = new TableDef();
				// The def is added to the set before its fields are filled; a HashSet that hashes
				// on those fields would file it under its empty state.
				exportedTables.add(exportedTable);

				exportedTable.name = table.getName();

				// A table type of 0 is not stored; any other type is stored and reported on the
				// info channel with its text form.
				if (table.getTableType() != 0)
				{
					exportedTable.tableType = table.getTableType();
					infoChannel.info(
						new StringBuilder().append(strings[64]).append(table.getName()).append(strings[67]).append(
							table.getServerName()).append(strings[70]).append(Table.getTableTypeAsString(table.getTableType())).append(
							strings[68]).toString(), 2);
				}
				exportedTable.isMetaData = table.isMarkedAsMetaData();

				Iterator<Column> j = table.getColumns().iterator();

				while (j.hasNext())
				{
					Column c = j.next();

					ColumnInfoDef newColumnInfoDef = new ColumnInfoDef();
					exportedTable.columnInfoDefSet.add(newColumnInfoDef);

					newColumnInfoDef.name = c.getName();
					newColumnInfoDef.columnType = c.getConfiguredColumnType();
					newColumnInfoDef.flags = c.getFlags();
					newColumnInfoDef.allowNull = c.getAllowNull();

					// Columns without ColumnInfo keep only name, type, flags and nullability;
					// every other ColumnInfoDef field stays at its default.
					ColumnInfo columnInfo = c.getColumnInfo();
					if (columnInfo != null)
					{
						newColumnInfoDef.autoEnterType = columnInfo.getAutoEnterType();
						newColumnInfoDef.autoEnterSubType = columnInfo.getAutoEnterSubType();
						newColumnInfoDef.preSequenceChars = columnInfo.getPreSequenceChars();
						newColumnInfoDef.postSequenceChars = columnInfo.getPostSequenceChars();
						newColumnInfoDef.databaseSequenceName = columnInfo.getDatabaseSequenceName();
						newColumnInfoDef.sequenceStepSize = columnInfo.getSequenceStepSize();
						newColumnInfoDef.defaultValue = columnInfo.getDefaultValue();
						newColumnInfoDef.lookupValue = columnInfo.getLookupValue();
						newColumnInfoDef.titleText = columnInfo.getTitleText();
						newColumnInfoDef.description = columnInfo.getDescription();
						newColumnInfoDef.foreignType = columnInfo.getForeignType();
						newColumnInfoDef.validatorProperties = columnInfo.getValidatorProperties();
						newColumnInfoDef.validatorName = columnInfo.getValidatorName();
						newColumnInfoDef.converterProperties = columnInfo.getConverterProperties();
						newColumnInfoDef.converterName = columnInfo.getConverterName();
						newColumnInfoDef.defaultFormat = columnInfo.getDefaultFormat();
						newColumnInfoDef.elementTemplateProperties = columnInfo.getElementTemplateProperties();
						newColumnInfoDef.dataProviderID = columnInfo.getDataProviderID();
						newColumnInfoDef.containsMetaData = columnInfo.getContainsMetaData();
						newColumnInfoDef.compatibleColumnTypes = columnInfo.getCompatibleColumnTypes();
					}

				}
			}
		}

		DatabaseInfoXmlWriter xmlWriter = new DatabaseInfoXmlWriter();

		String xml = xmlWriter.toXml(writeableInfo);
		buffy.write(xml);
		buffy.flush();
		infoChannel.info(strings[69], 0);
	}

	/**
	 * Writes the security entry for one root: for each user group, its permissions on UUID
	 * elements and on tables. It needs the context's tables collected first, because table
	 * permissions for tables outside the export are left out.
	 */
	private void writeSecurityInfo(BufferedWriter xmlBuf, IRootObject rootObject, ExportContext exportContext) throws IOException, PritaliaException
	{

		xmlBuf.write(XML_DECLARATION);
		xmlBuf.write(SECURITY_INFO_DTD);
		xmlBuf.write(strings[122]);
		xmlBuf.write(rootObject.getUUID().toString());
		xmlBuf.write(strings[85]);

		IDataSet groups = userManager.getGroups(clientId);

		for (int groupCt = 0; groupCt < groups.getRowCount(); groupCt++)
		{
			// Column 1 of each group row is the group name; it is the element text and also the
			// key for the access lookup.
			Object[] group = groups.getRow(groupCt);
			xmlBuf.write(strings[118]);

			xmlBuf.write(strings[0]);
			xmlBuf.write(XMLUtils.toPCDATA((String)group[1]));
			xmlBuf.write(strings[5]);

			xmlBuf.write(strings[123]);
			xmlBuf.write(strings[130]);
			// Access is asked for this one root, at its release number, for one group at a time,
			// giving one map per group.
			Map<Object, Integer> access = userManager.getSecurityAccess(clientId, new int[] { rootObject.getID() },
				new int[] { rootObject.getReleaseNumber() }, new String[] { (String)group[1] });
			for (Map.Entry<Object, Integer> entry : access.entrySet())
			{
				// UUID keys are element permissions and are always written; any other key is
				// parsed as server, table and permission text.
				if (entry.getKey() instanceof UUID)
				{
					// uuid access permission
					String uuid = entry.getKey().toString();
					xmlBuf.write(strings[127]);
					xmlBuf.write(uuid);
					xmlBuf.write(strings[85]);
					xmlBuf.write(strings[129]);
					xmlBuf.write(String.valueOf(entry.getValue()));
					xmlBuf.write(strings[121]);
					xmlBuf.write(strings[125]);
					continue;
				}
				// table access permission
				StringTokenizer st = new StringTokenizer(entry.getKey().toString(), ""); //$NON-NLS-1$
				String server = st.nextToken();
				String tableName = st.nextToken();
				String permission = st.nextToken();
				if (!exportContext.hasTable(server, tableName))
				{
					// skip tables that are not part of this export
					continue;
				}

				xmlBuf.write(strings[127]);
				xmlBuf.write(new StringBuilder().append(server).append("").append(tableName).append("").append(permission).toString()); //$NON-NLS-1$ //$NON-NLS-2$ 
				xmlBuf.write(strings[85]);
				xmlBuf.write(strings[126]);
				xmlBuf.write(String.valueOf(entry.getValue()));
				xmlBuf.write(strings[124]);
				xmlBuf.write(strings[125]);
			}
			xmlBuf.write(strings[119]);
		}

		xmlBuf.write(strings[128]);

		xmlBuf.flush();
		userChannel.info(strings[120], 0);
	}

	/**
	 * Writes the user entry: each user with UID, name, password hash and sorted group names, in
	 * user-name order. This puts every user of the client into the jar, not only those tied to the
	 * solution.
	 */
	private void writeUserInfo(BufferedWriter xmlBuf) throws IOException, PritaliaException
	{

		xmlBuf.write(XML_DECLARATION);
		xmlBuf.write(USER_INFO_DTD);

		xmlBuf.write(strings[2]);
		// Keyed by name so users come out sorted; two rows with the same name leave only the last
		// one read.
		TreeMap<String, Object[]> users = new TreeMap<String, Object[]>();
		IDataSet userInfos = userManager.getUsers(clientId);

		for (int userCt = 0; userCt < userInfos.getRowCount(); userCt++)
		{
			// Column 0 of a user row is the UID and column 1 the name; the UID is used for the
			// hash and group lookups.
			Object[] user = userInfos.getRow(userCt);
			String userName = (String)user[1];
			String userUID = (String)user[0];
			String password = userManager.getUserPasswordHash(clientId, userUID);
			Set<String> groups = new TreeSet<String>(); // groups are kept sorted
			users.put(userName, new Object[] { password, groups, userUID });
			String[] userGroups = userManager.getUserGroups(clientId, userUID);
			for (String userGroup : userGroups)
			{
				groups.add(userGroup);
			}
		}

		for (Iterator<Map.Entry<String, Object[]>> it = users.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, Object[]> me = it.next();
			String userName = me.getKey();
			Object[] userInfo = me.getValue();
			String password = (String)userInfo[0];
			Set<String> groups = (Set<String>)userInfo[1];

			String uid = (String)userInfo[2];
			xmlBuf.write(strings[10]);
			xmlBuf.write(strings[6]);
			xmlBuf.write(XMLUtils.toPCDATA(uid));
			xmlBuf.write(strings[14]);

			xmlBuf.write(strings[0]);
			xmlBuf.write(XMLUtils.toPCDATA(userName));
			xmlBuf.write(strings[5]);
			xmlBuf.write(strings[13]);
			// A null hash leaves the password element empty rather than failing.
			if (password != null) xmlBuf.write(XMLUtils.toPCDATA(password));
			xmlBuf.write(strings[12]);

			xmlBuf.write(strings[4]);
			for (String group : groups)
			{
				xmlBuf.write(strings[3]);
				xmlBuf.write(XMLUtils.toPCDATA(group));
				xmlBuf.write(strings[1]);
			}
			xmlBuf.write(strings[11]);
			xmlBuf.write(strings[8]);
		}

		xmlBuf.write(strings[9]);

		xmlBuf.flush();
		userChannel.info(strings[7], 0);
	}


	/**
	 * Writes each media blob from the context as its own jar entry and stores that entry's digest
	 * in crcs. The blobs go straight to jso, so md is fed by hand here instead of by the digest
	 * stream.
	 */
	private void writeMediaFiles(JarOutputStream jso, String exportFormat, ExportContext exportContext, MessageDigest md, TreeMap<String, byte[]> crcs)
		throws IOException, RepositoryException
	{
		for (Map.Entry<Object, Object> entry : exportContext.mediaEntries.entrySet())
		{
			String errorMessage = ""; //$NON-NLS-1$
			String id;
			byte[] mediaBlob;
			// The key and value types of mediaEntries depend on the repository, and must match how
			// writePersist filled them: media ID to file name for a CompactingRepository, UUID
			// string to bytes otherwise.
			if (repository instanceof CompactingRepository)
			{
				Integer mediaID = (Integer)entry.getKey();
				id = (String)entry.getValue();
				mediaBlob = repository.getMediaBlob(mediaID.intValue());
				if (mediaBlob == null)
				{
					errorMessage = new StringBuilder(strings[44]).append(mediaID).toString();
				}
			}
			else
			{
				id = (String)entry.getKey();
				mediaBlob = (byte[])entry.getValue();
				if (mediaBlob == null)
				{
					errorMessage = new StringBuilder(strings[43]).append(id).toString();
				}
			}
			// A missing blob is logged and reported, and its entry is skipped; the export goes on
			// without it.
			if (mediaBlob == null)
			{
				log.error(errorMessage);
				userChannel.info(new StringBuilder(strings[48]).append(id).append(strings[45]).toString(), 3);
				continue;
			}
			JarEntry jarEntry = new JarEntry(new StringBuilder(exportFormat).append(strings[46]).append(id).append(strings[47]).toString());
			jso.putNextEntry(jarEntry);
			// Reset before each blob so every digest covers just that one entry.
			md.reset();
			jso.write(mediaBlob, 0, mediaBlob.length);
			md.update(mediaBlob);
			crcs.put(new StringBuilder(exportFormat).append(strings[46]).append(id).append(strings[47]).toString(), md.digest());
			jso.closeEntry();
		}
	}

	/**
	 * Writes the export to a file, first creating missing parent folders and wrapping the stream
	 * in a cipher when the user channel supplies a protection password. Any failure is rethrown as
	 * RepositoryException and the partial file is deleted.
	 */
	public void exportSolutionToFile(Solution source, File file, String exportFormat, int exportVersion, boolean includeMetaData, boolean includeData,
		int rowCount, boolean includeI18nData, boolean includeSecurityData, boolean includeModules, boolean exportAllTables,
		ITableDefinitionsManager tableDefinitionsManager, IMetadataDefManager metadataDefinitionsManager, boolean displayInfo) throws RepositoryException
	{
		boolean success = false;
		if (file == null) throw new IllegalArgumentException(strings[131]);
		FileOutputStream fos = null;
		CipherOutputStream cos = null;
		try
		{
			File parent = file.getParentFile();
			if (parent != null && !parent.exists())
			{
				parent.mkdirs();
			}
			fos = new FileOutputStream(file);
			if (userChannel.getProtectionPassword() != null)
			{
				cos = new CipherOutputStream(fos, CryptUtils.createCipher(userChannel.getProtectionPassword(), Cipher.ENCRYPT_MODE));
				writeSolution(source, cos, exportFormat, exportVersion, includeMetaData, includeData, rowCount, includeI18nData, includeSecurityData,
					includeModules, exportAllTables, tableDefinitionsManager, metadataDefinitionsManager, displayInfo);
				// The cipher stream is closed before the file stream so the final cipher block is
				// written out.
				cos.close();
			}
			else writeSolution(source, fos, exportFormat, exportVersion, includeMetaData, includeData, rowCount, includeI18nData, includeSecurityData,
				includeModules, exportAllTables, tableDefinitionsManager, metadataDefinitionsManager, displayInfo);
			fos.close();
			success = true;
		}
		catch (IOException e)
		{
			throw new RepositoryException(e);
		}
		catch (Exception e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			// The streams are closed only on failure here, so that the delete below can remove the
			// file.
			if (!success)
			{
				if (fos != null) try
				{
					fos.close();
				}
				catch (IOException ignored)
				{
				}
				if (cos != null) try
				{
					cos.close();
				}
				catch (IOException ignored)
				{
				}
				file.delete();
			}
		}
	}

	/**
	 * Builds the whole jar into output. The order is header, solution name, per-module entries,
	 * media, database info, styles, metadata, users, i18n, table data, then the hash. Any failure
	 * is logged and rethrown as RepositoryException; the stream is not closed here, only finished.
	 */
	public void writeSolution(Solution source, OutputStream output, String exportFormat, int exportVersion, boolean includeMetaData, boolean includeData,
		int rowCount, boolean includeI18nData, boolean includeSecurityData, boolean includeModules, boolean exportAllTables,
		ITableDefinitionsManager tableDefinitionsManager, IMetadataDefManager metadataDefinitionsManager, boolean displayInfo) throws RepositoryException
	{
		// Set before the argument checks, so even a call that fails here changes the mode seen by
		// later calls on this instance.
		exportingWithDefs = metadataDefinitionsManager != null || tableDefinitionsManager != null;

		if (source == null) throw new IllegalArgumentException(strings[21]);
		if (output == null) throw new IllegalArgumentException(strings[33]);

		try
		{
			// map solution names and corresponding CRCs for hash
			TreeMap<String, byte[]> crcs = new TreeMap<String, byte[]>();

			HashMap<String, Solution> solutions = new HashMap<String, Solution>();

			// Gathers every module reachable from the source by name; the source is taken out
			// again so that only true dependencies are offered for inclusion.
			collectReferencedSolutions(source, solutions);
			solutions.remove(source.getName());

			SortedList<String> sortedIds = new SortedList<String>(solutions.keySet());

			// we want to export this solution as well as any referenced/dependent solutions
			SortedList<String> allIds = (includeModules && sortedIds.size() > 0 ? (SortedList<String>)userChannel.getModuleIncludeList(sortedIds)
				: new SortedList<String>());
			// With includeModules false or no dependencies, the list starts empty and only the
			// source is exported; a null from the user channel cancels the export.
			if (allIds == null) throw new RepositoryException(403);

			JarOutputStream jso = new JarOutputStream(output);

			MessageDigest md = MessageDigest.getInstance(strings[31]);

			byte[] crc;
			// All XML writers go through this one writer, whose bytes pass the digest on the way
			// to jso, so md.reset() before an entry and md.digest() after its flush give that
			// entry's digest.
			BufferedWriter xmlBuf = new BufferedWriter(new OutputStreamWriter(new DigestOutputStream(jso, md), strings[22]));

			// The header entry is written first, and crcs always holds at least it and the
			// solution name entry, so the hash loop below always has a first digest.
			JarEntry jarEntry = new JarEntry(strings[16]);
			jso.putNextEntry(jarEntry);
			md.reset();
			writeSolutionHeader(xmlBuf, exportFormat, exportVersion);
			crc = md.digest();
			crcs.put(strings[16], crc);
			jso.closeEntry();

			// The source joins the module list and the map only after the header, so it is written
			// with the modules.
			allIds.add(source.getName());
			solutions.put(source.getName(), source);

			jarEntry = new JarEntry(strings[15]);
			jso.putNextEntry(jarEntry);
			md.reset();
			// A one-line entry with the source solution's name, digested like the XML entries.
			xmlBuf.write(new StringBuilder().append(source.getName()).append('\n').toString());
			xmlBuf.flush();
			crc = md.digest();
			crcs.put(strings[15], crc);

			jso.closeEntry();

			ExportContext exportContext = new ExportContext();
			exportContext.exportAll = exportAllTables;

			// Without displayInfo, writePersist never runs, so tables come from a visit of all
			// data sources; with a table definitions manager, no live tables are collected.
			if (!displayInfo && tableDefinitionsManager == null)
			{
				// collect the tables of all data sources used by the solutions
				DataSourceCollectorVisitor visitor = new DataSourceCollectorVisitor();
				for (Solution element : solutions.values())
				{
					element.acceptVisitor(visitor);
				}
				for (String dataSource : visitor.getDataSources())
				{
					String[] t = DataSourceUtils.getDBServernameTablename(dataSource);
					IServer o = repository.getServer(t[0]);
					if (o != null)
					{
						collectTable(exportContext, (Table)o.getTable(t[1]));
					}
					else
					{
						// A data source whose server cannot be found stops the export; a table
						// that cannot be found is passed on as null and ignored by collectTable.
						throw new RepositoryException(new StringBuilder(strings[36]).append(dataSource).toString());
					}
				}
			}

			// One set for all modules and styles, so a UUID that shows up in two modules fails the
			// export.
			HashSet<UUID> exportedUuids = new HashSet<UUID>();
			for (String moduleName : allIds)
			{
				Solution s = solutions.get(moduleName);
				// A module picked by the user channel must be among the gathered solutions.
				if (s == null)
				{
					throw new RepositoryException(new StringBuilder(strings[28]).append(moduleName).append(strings[37]).toString());
				}

				// collect the i18n data source of this module
				if (includeI18nData)
				{
					// Only the data source name is noted here; the i18n files are written later by
					// writeI18NFiles.
					String I18NDataSource = getI18NDataSourceName(s);
					if (I18NDataSource != null)
					{
						exportContext.tableDataSources.add(I18NDataSource);
					}
				}

				// An empty directory entry is written first for each module; the module's files
				// below sit under that path.
				String moduleDir = new StringBuilder(strings[27]).append(moduleName).append('/').toString();
				jarEntry = new JarEntry(moduleDir);
				jso.putNextEntry(jarEntry);
				jso.closeEntry();

				// The solution XML and its revision file are written only with displayInfo, and in
				// that order, because writeRevisionInfo reads the revisions that writeRootObject
				// gathered.
				if (displayInfo)
				{
					jarEntry = new JarEntry(new StringBuilder(moduleDir).append(strings[17]).toString());
					jso.putNextEntry(jarEntry);
					md.reset();
					writeRootObject(xmlBuf, s, exportContext, exportedUuids);
					crcs.put(new StringBuilder(moduleDir).append(strings[17]).toString(), md.digest());
					jso.closeEntry();

					jarEntry = new JarEntry(new StringBuilder(moduleDir).append(strings[25]).toString());
					jso.putNextEntry(jarEntry);
					md.reset();
					writeRevisionInfo(xmlBuf, s, exportContext);
					crcs.put(new StringBuilder(moduleDir).append(strings[25]).toString(), md.digest());
					jso.closeEntry();
				}

				// The security entry is written for each module either way, filtering table
				// permissions by the tables collected so far.
				jarEntry = new JarEntry(new StringBuilder(moduleDir).append(strings[26]).toString());
				jso.putNextEntry(jarEntry);
				md.reset();
				writeSecurityInfo(xmlBuf, s, exportContext);
				crcs.put(new StringBuilder(moduleDir).append(strings[26]).toString(), md.digest());
				jso.closeEntry();
			}

			// Media entries exist only after writePersist ran, so the media folder is written only
			// with displayInfo and when there is something in it.
			if (displayInfo && exportContext.mediaEntries.size() > 0)
			{
				// write the media dir
				jarEntry = new JarEntry(strings[29]);
				jso.putNextEntry(jarEntry);
				jso.closeEntry();
				writeMediaFiles(jso, strings[23], exportContext, md, crcs);
			}

			jarEntry = new JarEntry(strings[40]);
			jso.putNextEntry(jarEntry);
			md.reset();

			// The database info comes from the definitions manager when one is given; otherwise
			// from the tables collected in the context.
			if (tableDefinitionsManager != null)
			{
				exportDatabaseInfoWithTableDefManager(xmlBuf, tableDefinitionsManager.getServerTableDefs(), userChannel);
			}
			else
			{
				exportDatabaseInfo(xmlBuf, exportContext.tablesByServer, userChannel);
			}
			crcs.put(strings[40], md.digest());
			jso.closeEntry();

			// Style names were gathered from style properties during writePersist; each active
			// style is written with its revision file, and a missing one only logs a warning.
			if (displayInfo && exportContext.styleNames.size() > 0)
			{
				jarEntry = new JarEntry(strings[20]);
				jso.putNextEntry(jarEntry);
				jso.closeEntry();
				for (String styleName : exportContext.styleNames)
				{
					Style style = (Style)repository.getActiveRootObject(styleName, 10);
					if (style != null)
					{
						jarEntry = new JarEntry(new StringBuilder(strings[20]).append(styleName).append(strings[38]).toString());
						jso.putNextEntry(jarEntry);
						md.reset();
						writeRootObject(xmlBuf, style, exportContext, exportedUuids);
						crcs.put(new StringBuilder(strings[20]).append(styleName).append(strings[38]).toString(), md.digest());
						jso.closeEntry();

						jarEntry = new JarEntry(new StringBuilder(strings[20]).append(styleName).append(strings[19]).toString());
						jso.putNextEntry(jarEntry);
						md.reset();
						writeRevisionInfo(xmlBuf, style, exportContext);
						crcs.put(new StringBuilder(strings[20]).append(styleName).append(strings[19]).toString(), md.digest());
						jso.closeEntry();
					}
					else
					{
						log.warn(new StringBuilder(strings[30]).append(styleName).append(strings[39]).toString());
					}
				}
			}

			// Metadata entries bypass the digest and so are not part of the hash.
			if (includeMetaData)
			{
				// write table meta data
				if (metadataDefinitionsManager != null)
				{
					writeMetadataDefs(jso, metadataDefinitionsManager);
				}
				else
				{
					writeTableMetaData(jso, exportContext);
				}
			}

			// The user entry is digested and counts toward the hash.
			if (includeSecurityData)
			{
				jarEntry = new JarEntry(strings[24]);
				jso.putNextEntry(jarEntry);
				md.reset();
				writeUserInfo(xmlBuf);
				crcs.put(strings[24], md.digest());
				jso.closeEntry();
			}

			if (includeI18nData)
			{
				// Runs after the database info entry, so the i18n tables it adds to the context do
				// not appear there, but do reach writeTableData below when includeData is set.
				writeI18NFiles(jso, exportContext);
			}

			if (includeData) writeTableData(jso, exportContext, rowCount, includeMetaData, tableDefinitionsManager);

			// the hash is based on the names and the individual CRCs of the jar entries
			byte[][] crcArray = new byte[crcs.size()][];
			// The hash first takes every entry name in sorted order, then the digest bytes
			// interleaved by position. For example, two digests A and B of two bytes each feed A0,
			// B0, A1, B1.
			int crcIdx = 0;
			MessageDigest crcDigest = MessageDigest.getInstance(strings[18]);
			for (Map.Entry<String, byte[]> crcEntry : crcs.entrySet())
			{
				log.trace(new StringBuilder(strings[41]).append(crcEntry.getKey()).append('/').append(Utils.encodeBASE64(crcEntry.getValue())).toString());
				crcDigest.update(crcEntry.getKey().getBytes(strings[22]));
				crcArray[crcIdx++] = crcEntry.getValue();
			}
			// All digests come from the same MessageDigest instance, so they share crcArray[0]'s
			// length.
			for (int i = 0; i < crcArray[0].length; i++)
			{
				for (byte[] element2 : crcArray)
				{
					crcDigest.update(element2, i, 1);
				}
			}

			// write the hash file
			String base64Digest = Utils.encodeBASE64(crcDigest.digest());
			log.trace(new StringBuilder(strings[35]).append(base64Digest).toString());
			jarEntry = new JarEntry(strings[34]);
			jso.putNextEntry(jarEntry);
			// The hash entry holds the base64 hash after the fixed prefix; it is written straight
			// to jso, so it does not take part in its own digest.
			jso.write(new StringBuilder(strings[35]).append(base64Digest).append("\n").toString().getBytes(strings[22])); //$NON-NLS-1$
			// Only when trace logging is on does the hash entry also list every entry name with
			// its digest in hex and base64, so the entry's content depends on the logging level.
			if (log.isTraceEnabled())
			{
				for (Map.Entry<String, byte[]> crcEntry : crcs.entrySet())
				{
					StringBuffer crcString = new StringBuffer(new StringBuilder().append(strings[32]).append(crcEntry.getKey()).append('/').toString());
					for (byte element : crcEntry.getValue())
					{
						crcString.append(Utils.longToHexString(element, 2));
					}
					crcString.append("").append(Utils.encodeBASE64(crcEntry.getValue())).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
					jso.write(crcString.toString().getBytes(strings[22]));
				}
			}
			jso.closeEntry();

			// Nothing should be buffered by now; the flush makes sure no stray bytes reach the
			// stream after the last entry closed.
			xmlBuf.flush();

			// finish completes the jar without closing output, which stays owned by the caller.
			jso.finish();
		}
		catch (Exception e)
		{
			log.error("", e); //$NON-NLS-1$
			throw new RepositoryException(e);
		}
	}

	/**
	 * The i18n data source is resolved from the solution together with this exporter's properties.
	 */
	private String getI18NDataSourceName(Solution s)
	{
		return DataSourceUtils.getI18NDataSource(s, properties);
	}

	/**
	 * For each noted i18n data source, registers its table in the context and writes each file the
	 * i18n helper names as its own jar entry. These entries are written straight to jso and are
	 * not part of the hash.
	 */
	private void writeI18NFiles(JarOutputStream jso, ExportContext exportContext) throws IOException
	{
		// write the i18n files of each collected i18n data source
		for (String table : exportContext.tableDataSources)
		{
			String[] t = DataSourceUtils.getDBServernameTablename(table);
			exportContext.addTableByName(t[0], t[1]);
			// An unusable server is only reported here, and the helper is still asked for its
			// files.
			if (!exportingWithDefs)
			{
				DatabaseServer ds = (DatabaseServer)repository.getServer(t[0]);
				if (ds == null || !ds.getConfig().isEnabled() || !ds.isValid())
				{
					userChannel.info(new StringBuilder(strings[80]).append(t[0]).append(strings[78]).append(t[1]).append(strings[74]).toString(), 1);
				}
			}
			String[] result = i18nHelper.getI18NFileNames(t[0], t[1]);
			if (result != null)
			{
				for (String i18nFile : result)
				{
					JarEntry jarEntry = new JarEntry(new StringBuilder(strings[79]).append(i18nFile).toString());
					jso.putNextEntry(jarEntry);
					// The helper writes into jso directly and must not close it.
					i18nHelper.writeI18NFileContent(i18nFile, jso);
					jso.closeEntry();
				}
			}
		}
	}

	/**
	 * Adds a table to the context, ignoring null. When the user channel asks for all tables of
	 * referenced servers, every table and view on the same server is added as well; otherwise only
	 * this one, once.
	 */
	protected void collectTable(ExportContext exportContext, Table table)
	{
		if (exportContext == null || table == null) return;
		if (userChannel.getExportAllTablesFromReferencedServers())
		{
			// add all tables from all servers
			exportContext.addTable(table);
			DatabaseServer ds = (DatabaseServer)repository.getServer(table.getServerName());
			if (ds != null)
			{
				try
				{
					// Listing or loading the other tables may fail; the error is logged and the
					// tables added so far are kept.
					List<String> tableNames = ds.getTableAndViewNames(false);
					if (tableNames != null)
					{
						for (String tableName : tableNames)
						{
							if (!exportContext.hasTable(ds.getName(), tableName))
							{
								exportContext.addTable(ds.getTable(tableName));
							}
						}
					}
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
		else
		{
			// export only this table
			if (!exportContext.hasTable(table.getServerName(), table.getName()))
			{
				exportContext.addTable(table);
			}
		}
	}

	/**
	 * Walks referenced modules depth first, filling solutions by name. A name already present is
	 * not walked again, which stops cycles; references without metadata are skipped.
	 */
	protected void collectReferencedSolutions(Solution source, HashMap<String, Solution> solutions) throws RepositoryException
	{
		for (RootObjectReference referencedSolution : source.getReferencedModules(null))
		{
			RootObjectMetaData metaData = referencedSolution.getMetaData();
			if (metaData != null)
			{
				Solution s = (Solution)repository.getActiveRootObject(metaData.getRootObjectId());
				String name = metaData.getName();
				if (!solutions.containsKey(name))
				{
					solutions.put(name, s);
					collectReferencedSolutions(s, solutions);
				}
			}
		}
	}

	// decoding of the obfuscated string constants
	private static char[] stringToChars(String string)
	{
		// Only a single-character input is changed, its one char XORed with 9; empty and longer
		// arrays come back as given. The loop body runs at most once.
		char[] array = string.toCharArray();
		for (;;)
		{
			int len = array.length;
			if (len < 2)
			{
				if (len != 0) array[0] = (char)(array[0] ^ (char)9);
				break;
			}
			return array;
		}
		return array;
	}

	/**
	 * Holds the fixed text fragments that the writers use by index; the static initializer fills
	 * all 138 slots.
	 */
	private static final String[] strings = new String[138];

	/**
	 * The final prolog constants and every slot of strings are set here, in one pass through
	 * stringToChars and decodeChars, before any exporter method can run.
	 */
	static
	{
		USER_INFO_DTD = decodeChars(stringToChars(""));
		ROOT_OBJECT_DTD = decodeChars(stringToChars(""));
		XML_DECLARATION = decodeChars(stringToChars(""));
		REVISION_INFO_DTD = decodeChars(stringToChars(""));
		VERSION_DTD = decodeChars(stringToChars(""));
		SECURITY_INFO_DTD = decodeChars(stringToChars(""));
		strings[0] = decodeChars(stringToChars(""));
		strings[1] = decodeChars(stringToChars(""));
		strings[2] = decodeChars(stringToChars(""));
		strings[3] = decodeChars(stringToChars(""));
		strings[4] = decodeChars(stringToChars(""));
		strings[5] = decodeChars(stringToChars(""));
		strings[6] = decodeChars(stringToChars(""));
		strings[7] = decodeChars(stringToChars(""));
		strings[8] = decodeChars(stringToChars(""));
		strings[9] = decodeChars(stringToChars(""));
		strings[10] = decodeChars(stringToChars(""));
		strings[11] = decodeChars(stringToChars(""));
		strings[12] = decodeChars(stringToChars(""));
		strings[13] = decodeChars(stringToChars(""));
		strings[14] = decodeChars(stringToChars(""));
		strings[15] = decodeChars(stringToChars(""));
		strings[16] = decodeChars(stringToChars(""));
		strings[17] = decodeChars(stringToChars(""));
		strings[18] = decodeChars(stringToChars(""));
		strings[19] = decodeChars(stringToChars(""));
		strings[20] = decodeChars(stringToChars(""));
		strings[21] = decodeChars(stringToChars(""));
		strings[22] = decodeChars(stringToChars(""));
		strings[23] = decodeChars(stringToChars(""));
		strings[24] = decodeChars(stringToChars(""));
		strings[25] = decodeChars(stringToChars(""));
		strings[26] = decodeChars(stringToChars(""));
		strings[27] = decodeChars(stringToChars(""));
		strings[28] = decodeChars(stringToChars(""));
		strings[29] = decodeChars(stringToChars(""));
		strings[30] = decodeChars(stringToChars(""));
		strings[31] = decodeChars(stringToChars(""));
		strings[32] = decodeChars(stringToChars(""));
		strings[33] = decodeChars(stringToChars(""));
		strings[34] = decodeChars(stringToChars(""));
		strings[35] = decodeChars(stringToChars(""));
		strings[36] = decodeChars(stringToChars(""));
		strings[37] = decodeChars(stringToChars(""));
		strings[38] = decodeChars(stringToChars(""));
		strings[39] = decodeChars(stringToChars(""));
		strings[40] = decodeChars(stringToChars(""));
		strings[41] = decodeChars(stringToChars(""));
		strings[42] = decodeChars(stringToChars(""));
		strings[43] = decodeChars(stringToChars(""));
		strings[44] = decodeChars(stringToChars(""));
		strings[45] = decodeChars(stringToChars(""));
		strings[46] = decodeChars(stringToChars(""));
		strings[47] = decodeChars(stringToChars(""));
		strings[48] = decodeChars(stringToChars(""));
		strings[49] = decodeChars(stringToChars(""));
		strings[50] = decodeChars(stringToChars(""));
		strings[51] = decodeChars(stringToChars(""));
		strings[52] = decodeChars(stringToChars(""));
		strings[53] = decodeChars(stringToChars(""));
		strings[54] = decodeChars(stringToChars(""));
		strings[55] = decodeChars(stringToChars(""));
		strings[56] = decodeChars(stringToChars(""));
		strings[57] = decodeChars(stringToChars(""));
		strings[58] = decodeChars(stringToChars(""));
		strings[59] = decodeChars(stringToChars(""));
		strings[60] = decodeChars(stringToChars(""));
		strings[61] = decodeChars(stringToChars(""));
		strings[62] = decodeChars(stringToChars(""));
		strings[63] = decodeChars(stringToChars(""));
		strings[64] = decodeChars(stringToChars(""));
		strings[65] = decodeChars(stringToChars(""));
		strings[66] = decodeChars(stringToChars(""));
		strings[67] = decodeChars(stringToChars(""));
		strings[68] = decodeChars(stringToChars(""));
		strings[69] = decodeChars(stringToChars(""));
		strings[70] = decodeChars(stringToChars(""));
		strings[71] = decodeChars(stringToChars(""));
		strings[72] = decodeChars(stringToChars(""));
		strings[73] = decodeChars(stringToChars(""));
		strings[74] = decodeChars(stringToChars(""));
		strings[75] = decodeChars(stringToChars(""));
		strings[76] = decodeChars(stringToChars(""));
		strings[77] = decodeChars(stringToChars(""));
		strings[78] = decodeChars(stringToChars(""));
		strings[79] = decodeChars(stringToChars(""));
		strings[80] = decodeChars(stringToChars(""));
		strings[81] = decodeChars(stringToChars(""));
		strings[82] = decodeChars(stringToChars(""));
		strings[83] = decodeChars(stringToChars(""));
		strings[84] = decodeChars(stringToChars(""));
		strings[85] = decodeChars(stringToChars(""));
		strings[86] = decodeChars(stringToChars(""));
		strings[87] = decodeChars(stringToChars(""));
		strings[88] = decodeChars(stringToChars(""));
		strings[89] = decodeChars(stringToChars(""));
		strings[90] = decodeChars(stringToChars(""));
		strings[91] = decodeChars(stringToChars(""));
		strings[92] = decodeChars(stringToChars(""));
		strings[93] = decodeChars(stringToChars(""));
		strings[94] = decodeChars(stringToChars(""));
		strings[95] = decodeChars(stringToChars(""));
		strings[96] = decodeChars(stringToChars(""));
		strings[97] = decodeChars(stringToChars(""));
		strings[98] = decodeChars(stringToChars(""));
		strings[99] = decodeChars(stringToChars(""));
		strings[100] = decodeChars(stringToChars(""));
		strings[101] = decodeChars(stringToChars(""));
		strings[102] = decodeChars(stringToChars(""));
		strings[103] = decodeChars(stringToChars(""));
		strings[104] = decodeChars(stringToChars(""));
		strings[105] = decodeChars(stringToChars(""));
		strings[106] = decodeChars(stringToChars(""));
		strings[107] = decodeChars(stringToChars(""));
		strings[108] = decodeChars(stringToChars(""));
		strings[109] = decodeChars(stringToChars(""));
		strings[110] = decodeChars(stringToChars(""));
		strings[111] = decodeChars(stringToChars(""));
		strings[112] = decodeChars(stringToChars(""));
		strings[113] = decodeChars(stringToChars(""));
		strings[114] = decodeChars(stringToChars(""));
		strings[115] = decodeChars(stringToChars(""));
		strings[116] = decodeChars(stringToChars(""));
		strings[117] = decodeChars(stringToChars(""));
		strings[118] = decodeChars(stringToChars(""));
		strings[119] = decodeChars(stringToChars(""));
		strings[120] = decodeChars(stringToChars(""));
		strings[121] = decodeChars(stringToChars(""));
		strings[122] = decodeChars(stringToChars(""));
		strings[123] = decodeChars(stringToChars(""));
		strings[124] = decodeChars(stringToChars(""));
		strings[125] = decodeChars(stringToChars(""));
		strings[126] = decodeChars(stringToChars(""));
		strings[127] = decodeChars(stringToChars(""));
		strings[128] = decodeChars(stringToChars(""));
		strings[129] = decodeChars(stringToChars(""));
		strings[130] = decodeChars(stringToChars(""));
		strings[131] = decodeChars(stringToChars(""));
		strings[132] = decodeChars(stringToChars(""));
		strings[133] = decodeChars(stringToChars(""));
		strings[134] = decodeChars(stringToChars(""));
		strings[135] = decodeChars(stringToChars(""));
		strings[136] = decodeChars(stringToChars(""));
		strings[137] = decodeChars(stringToChars(""));
	}

	/**
	 * XORs each char in place with one of five values chosen by its position modulo 5, then
	 * returns the interned string; the passed array is changed.
	 */
	private static String decodeChars(char[] chars)
	{
		final int arrayLength = chars.length;
		for (int i = 0; i < arrayLength; i++)
		{
			char lowByte;
			switch (i % 5)
			{
				case 0 :
					lowByte = (char)95;
					break;
				case 1 :
					lowByte = (char)89;
					break;
				case 2 :
					lowByte = (char)22;
					break;
				case 3 :
					lowByte = (char)23;
					break;
				default :
					lowByte = (char)9;
			}
			chars[i] ^= lowByte;
		}
		return new String(chars).intern();
	}
}
