/*
 * Packs a solution, its referenced modules and the data they depend on into a jar-format archive,
 * written to a stream or to a file that can be encrypted. exportSolution runs the steps in order:
 * a header entry, then the solution name, then each selected module through writeRootObject,
 * writeRevisionInfo and writeSecurityInfo, then media, database definitions, styles, metadata,
 * users, i18n files and table rows. One CollectedInfo is shared by all steps. writePersist and
 * collectTable fill its tables, media, style names and revision maps, and later steps read them,
 * so persists must be written before the steps that use what they collected. Text entries are
 * hashed as they are written, and the entry digests are combined into a global digest in the last
 * entry.
 */
package com.pritalia.j2db.server.schema;

import com.pritalia.base.util.DataSourceUtilsBase;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.MetaDataUtils;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.ContentSpec;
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
import com.pritalia.j2db.server.connection.ConnectionFactory2;
import com.pritalia.j2db.server.connection.DatabaseServer;
import com.pritalia.j2db.server.connection.ElementUUIDResolver;
import com.pritalia.j2db.server.connection.TransactionHandler;
import com.pritalia.j2db.server.shared.IUserManager;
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
import java.util.Map.Entry;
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
 * Class that can be used to export a solution and all the data it needs to a file.
 */
public class SolutionXmlExporter implements IXMLExporter
{
	/**
	 * Assigned at the end of the static initializer, after the string table is built, so it cannot
	 * be final.
	 */
	private static Logger log;
	/**
	 * Format version that writeExportHeader writes into the header entry.
	 */
	public static final int XML_VERSION = 15;
	/**
	 * These six constants are built in the static initializer. Each XML entry starts with
	 * XML_DECLARATION followed by the matching DTD constant.
	 */
	public static final String XML_DECLARATION;
	public static final String VERSION_DTD;
	public static final String ROOT_OBJECT_DTD;
	public static final String REVISION_INFO_DTD;
	public static final String SECURITY_INFO_DTD;
	public static final String USER_INFO_DTD;
	/**
	 * Also chooses the mode for media and revisions. When it is a ConnectionFactory2, connections,
	 * media blobs and database revision lookups come from it; otherwise media bytes are taken from
	 * Media persists directly.
	 */
	private final AbstractRepository repository;
	private final Properties properties;
	private final IDataServer dataServer;
	/**
	 * Passed to every user-manager and data-server call so that all of them act for the same
	 * client.
	 */
	private final String clientId;
	private final IUserManager userManager;
	private final IXMLExportI18NHelper i18nHelper;
	private final IXMLExportUserChannel userChannel;
	/**
	 * exportSolution resets this on every call. It is true when either external definition manager
	 * is supplied, which turns missing servers and tables into skipped cases or suppressed
	 * messages instead of errors. Because it is instance state, one exporter should not run two
	 * exports at the same time.
	 */
	private boolean ignoreMissingTables = false;
	/**
	 * Message and tag fragments used by index throughout the class. The static initializer fills
	 * the table once, with 138 slots.
	 */
	private static final String[] strings;

	/**
	 * Only repository and exportModel are checked here. The other collaborators are stored as
	 * given and are touched only by the steps that need them, such as userManager in the security
	 * and user steps.
	 */
	public SolutionXmlExporter(AbstractRepository repository, IUserManager userManager, IXMLExportUserChannel exportModel, Properties properties,
		IDataServer dataServer, String clientId, IXMLExportI18NHelper i18nHelper)
	{
		if (repository == null)
		{
			throw new IllegalArgumentException(strings[49]);
		}
		if (exportModel == null)
		{
			throw new IllegalArgumentException(strings[48]);
		}

		userChannel = exportModel;
		this.repository = repository;
		this.userManager = userManager;
		this.properties = properties;

		this.dataServer = dataServer;
		this.clientId = clientId;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * Writes the body of the version entry. Index and tag fragments come from the string table,
	 * with XML_VERSION and the exporter's name and version in between.
	 */
	private void writeExportHeader(BufferedWriter writer, String exporterName, int exporterVersion) throws IOException
	{
		writer.write(XML_DECLARATION);
		writer.write(VERSION_DTD);

		writer.write(strings[9]);
		writer.write(strings[1] + XML_VERSION + strings[3]);
		writer.write(strings[8] + 45 + strings[6]);
		writer.write(strings[7] + exporterName + strings[2]);
		writer.write(strings[5] + exporterVersion);
		writer.write(strings[4] + strings[0]);
		// The flush matters: exportSolution reads the digest as soon as this method returns, and
		// bytes still buffered in the writer would be hashed into the next entry instead.
		writer.flush();

		userChannel.info(strings[10], 0);
	}

	/*
	 * XML file writing
	 */

	/**
	 * Writes the root object and all its child persists to writer.
	 * 
	 * @param writer the writer
	 */
	private void writeRootObject(BufferedWriter writer, IRootObject rootObject, CollectedInfo collectedInfo, Set<UUID> exportedObjects)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, IOException, RepositoryException, SQLException
	{
		writer.write(XML_DECLARATION);
		writer.write(ROOT_OBJECT_DTD);
		writer.write(strings[104]);
		writer.write(strings[103] + rootObject.getName() + strings[17]);
		// The root object is written as the top persist with one indent step. writePersist
		// recurses into its children and records their revisions, which writeRevisionInfo later
		// needs for this root object.
		writePersist(writer, rootObject, collectedInfo, strings[86], exportedObjects);
		writer.write(strings[101]);
		writer.flush();

		// Reported at level 1 with the object's type name and name after the entry is flushed.
		userChannel.info(strings[105] + RepositoryHelper.getObjectTypeName(rootObject.getTypeID()) + strings[102] + rootObject.getName() + strings[38],
			1);
	}

	/**
	 * Writes a persist and all its child objects to writer.
	 * 
	 * @param writer the writer to write to
	 * @param persist the persist to write
	 * @param collectedInfo collected info about what has to be exported
	 * @param indent the indentation
	 */
	private void writePersist(BufferedWriter writer, IPersist persist, CollectedInfo collectedInfo, String indent, Set<UUID> exportedObjects)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, IOException, RepositoryException, SQLException
	{
		// The UUID is added before anything else, so a persist reached twice in one export stops
		// the run instead of appearing twice in the XML. This holds across every root object that
		// shares exportedObjects, including styles. The UUID is recorded even when the persist is
		// skipped just below.
		if (!exportedObjects.add(persist.getUUID()))
		{
			// each persist may be written only once
			throw new IllegalStateException(strings[82] + persist.getUUID());
		}
		int typeId = persist.getTypeID();
		// ignore empty table nodes
		if (typeId == 39 && ((TableNode)persist).isEmpty())
		{
			// Returning here writes neither an opening nor a closing tag, so the empty node leaves
			// nothing in the XML and its children are not visited.
			return;
		}

		String persistUUID = persist.getUUID().toString();
		UUID rootobjectUUID = persist.getRootObject().getUUID();
		// Revisions are grouped by root object UUID, so every child of one solution lands in the
		// map that writeRevisionInfo reads for that solution. The map is created when first
		// needed.
		Map rootobjectPersistToRevisionMap = collectedInfo.persistRevisions.get(rootobjectUUID);
		if (rootobjectPersistToRevisionMap == null)
		{
			rootobjectPersistToRevisionMap = new HashMap();
			collectedInfo.persistRevisions.put(rootobjectUUID, rootobjectPersistToRevisionMap);
		}
		// Only positive revision numbers are recorded. A persist with revision 0 is still written
		// to the XML but is left out of the revision info.
		if (persist.getRevisionNumber() > 0)
		{
			rootobjectPersistToRevisionMap.put(persistUUID, new Integer(persist.getRevisionNumber()));
		}
		writer.write(indent);
		writer.write(strings[90] + persistUUID + strings[84]);
		writer.write(String.valueOf(typeId));
		writer.write(strings[25]);

		Connection connection = null;
		TransactionHandler transactionHandler = null;
		ElementUUIDResolver uuidResolver = null;
		try
		{
			MetaData metaData = persist.getMetaData();
			// Getters are looked up only for persists with metadata; otherwise an empty map is
			// used.
			Map getters = metaData != null ? repository.getGettersViaIntrospection(metaData) : Collections.EMPTY_MAP;

			// In repository-backed mode the connection comes from the root object's change handler
			// and must be returned in the finally block. The resolver built from it works for this
			// persist's id and revision and is passed to the value conversion below.
			if (repository instanceof ConnectionFactory2)
			{
				transactionHandler = (TransactionHandler)persist.getRootObject().getChangeHandler();
				connection = transactionHandler.getConnection();
				uuidResolver = new ElementUUIDResolver(connection, persist.getID(), persist.getRevisionNumber());
			}
			ContentSpec cs = repository.getContentSpec();
			// The content spec lists the properties defined for this type id. Each one that is not
			// deprecated and not skipped yields at most one property line.
			Iterator<ContentSpec.Element> it = cs.getPropertiesForObjectType(typeId);
			while (it.hasNext())
			{
				ContentSpec.Element element = it.next();
				if (element.isDeprecated())
				{
					// ignore
					continue;
				}

				int elementId = element.getContentID();
				int elementTypeId = element.getTypeID();
				Object value;
				Object component;

				String elementName = element.getName();
				Method elementMethod = null;
				if (element.isMetaData())
				{
					component = metaData;
					elementMethod = (Method)getters.get(elementName); // may be null
				}
				else
				{
					component = persist;
					// A non-metadata property the object lacks is skipped, except for type 2
					// elements. Those are still processed so that media references can be resolved
					// or dropped below.
					if (!(((AbstractBase)component).hasProperty(elementName)) && elementTypeId != 2)
					{
						// no such property on this object
						continue;
					}
				}
				value = null;
				if (element.isMetaData())
				{
					value = elementMethod.invoke(component, (Object[])null);
				}
				else
				{
					value = ((AbstractBase)component).getProperty(elementName);
				}

				// Element 281 is always converted from a null value, whatever the persist holds.
				if (elementId == 281)
				{
					value = null;
				}

				// The repository turns the value into its text form. In repository-backed mode it
				// also gets the resolver, so references can be translated using the current
				// connection.
				String arg = repository.convertObjectToArgumentString(elementTypeId, value, persist.getID(), persist.getRevisionNumber(), elementId,
					uuidResolver);

				// A required element that converts to null aborts the whole export, after the
				// persist's property map has been logged.
				if (arg == null && element.isRequired())
				{
					Debug.error(strings[89] + elementName + "" + ((AbstractBase)component).getPropertiesMap());
					throw new RuntimeException(strings[87]);
				}

				// The label lets the table-lookup cases below leave the switch early when missing
				// servers or tables are tolerated. The property line is still written after the
				// block.
				essentialArgBlock : if (arg != null)
				{
					// handle media, style names and table references
					switch (elementTypeId)
					{
						case 2 :
							// In repository-backed mode the argument is a numeric media content
							// id. The first persist that references an id lends its own UUID as
							// the media name, and later references to the same id reuse it, so
							// each media file is stored once. Example: if two forms reference id
							// 12, both write the UUID of whichever was written first. An id of 0
							// or less drops the value.
							if (repository instanceof ConnectionFactory2)
							{
								Integer contentId = Integer.valueOf(arg);
								if (contentId.intValue() > 0)
								{
									String mediaUUID = (String)collectedInfo.mediaFiles.get(contentId);
									if (mediaUUID == null)
									{
										mediaUUID = persistUUID;
										collectedInfo.mediaFiles.put(contentId, mediaUUID);
									}
									arg = mediaUUID;
								}
								else
								{
									arg = null; // remove argument from tags
								}
							}
							else
							{
								if (component instanceof Media)
								{
									Media media = (Media)component;
									String mediaUUID = media.getUUID().toString();
									// Without a repository connection only a Media persist carries
									// bytes; they are stored under its UUID, which becomes the
									// written value. So mediaFiles holds id-to-UUID pairs in one
									// mode and UUID-to-bytes pairs in the other, and
									// writeMediaFiles reads it back the same way.
									collectedInfo.mediaFiles.put(mediaUUID, media.getMediaData());
									arg = mediaUUID;
								}
								else
								{
									// remove argument from tags
									arg = null;
								}
							}
							break;

						case 10 :
							// Style names are gathered so that exportSolution can export each
							// referenced style as its own root object after the modules.
							collectedInfo.styleNames.add(arg);
							break;

						case 9 :
							// Table-valued elements are handled by persist type, each type naming
							// its table in its own way. A table found under a server other than
							// the one the persist names aborts the export. Any type not handled
							// here also aborts.
							if (typeId == 3)
							{
								Form form = (Form)persist;
								Table t = form.getTable();
								if (t != null && !(t.getServerName().equals(form.getServerName())))
								{
									throw new RepositoryException(strings[81] + persist.getRootObject().getName() + strings[95] + form.getServerName() +
										strings[96] + form.getName() + strings[38]);
								}

								// A table that is named but not found only produces a level 2
								// warning, and only when missing tables are not ignored.
								// collectTable ignores the null table.
								if (!ignoreMissingTables && t == null && form.getTableName() != null && !"".equals(form.getTableName()))
								{
									userChannel.info(strings[85] + form.getName() + strings[91] + form.getTableName() + strings[38], 2);
								}
								collectTable(collectedInfo, t);
							}
							else if (typeId == 22)
							{
								Relation relation = (Relation)persist;

								Table t = null;
								// A relation has two data sources. Both are resolved the same way,
								// primary first and then foreign, and each table found is
								// collected.
								String[] sa = DataSourceUtilsBase.getDBServernameTablename(relation.getPrimaryDataSource());
								if (sa != null)
								{
									// get the table from database
									IServer server = repository.getServer(sa[0]);
									if (server != null)
									{
										t = (Table)server.getTable(sa[1]);
									}
								}
								if (t != null && !(t.getServerName().equals(sa[0])))
								{
									throw new RepositoryException(strings[81] + persist.getRootObject().getName() + strings[95] + sa[0] + strings[77] +
										relation.getName() + strings[38]);
								}

								// The warning needs a parsed data source with a non-empty table
								// name. An unparsable data source passes silently.
								if (!ignoreMissingTables && t == null && sa != null && sa[1] != null && !"".equals(sa[1]))
								{
									userChannel.info(strings[99] + relation.getName() + strings[91] + sa[1] + strings[38], 2);
								}
								collectTable(collectedInfo, t);

								Table ft = null;
								// From here sa holds the server and table names of the foreign
								// data source.
								sa = DataSourceUtilsBase.getDBServernameTablename(relation.getForeignDataSource());
								if (sa != null)
								{
									// get the table from database
									IServer server = repository.getServer(sa[0]);
									if (server != null)
									{
										ft = (Table)server.getTable(sa[1]);
									}
								}
								if (ft != null && !(ft.getServerName().equals(sa[0])))
								{
									throw new RepositoryException(strings[81] + persist.getRootObject().getName() + strings[95] + sa[0] + strings[77] +
										relation.getName() + strings[38]);
								}

								if (!ignoreMissingTables && ft == null && sa != null && sa[1] != null && !"".equals(sa[1]))
								{
									userChannel.info(strings[99] + relation.getName() + strings[91] + sa[1] + strings[38], 2);
								}

								collectTable(collectedInfo, ft);
							}
							else if (typeId == 39)
							{
								TableNode tableNode = (TableNode)persist;
								IServer server = repository.getServer(tableNode.getServerName());
								// For table nodes a missing server or table is an error unless
								// missing tables are ignored. In that case nothing is collected,
								// but the property line is still written.
								if (server == null)
								{
									if (!ignoreMissingTables)
									{
										throw new RepositoryException(strings[81] + persist.getRootObject().getName() + strings[98] + tableNode.getTableName() +
											strings[83] + tableNode.getServerName() + strings[38]);
									}
									else
									{
										break essentialArgBlock;
									}
								}
								Table table = (Table)server.getTable(tableNode.getTableName());
								if (table == null)
								{
									if (!ignoreMissingTables)
									{
										throw new RepositoryException(strings[81] + persist.getRootObject().getName() + strings[79] + tableNode.getTableName() +
											strings[36] + tableNode.getServerName() + strings[38]);
									}
									else
									{
										break essentialArgBlock;
									}
								}
								if (!(table.getServerName().equals(tableNode.getServerName())))
								{
									throw new RepositoryException(strings[81] + persist.getRootObject().getName() + strings[95] + tableNode.getServerName() +
										strings[80]);
								}
								collectTable(collectedInfo, table);
							}
							else if (typeId == 34)
							{
								ValueList vl = (ValueList)persist;
								// Only value lists with value list type 1 and database values type
								// 2 point to a table here; the others collect nothing. A missing
								// server is skipped without a message, even when missing tables
								// are not ignored.
								if (vl.getValueListType() == 1 && vl.getDatabaseValuesType() == 2)
								{
									IServer server = repository.getServer(vl.getServerName());
									if (server == null)
									{
										// a missing server is accepted here
										break essentialArgBlock;
									}

									Table t = (Table)server.getTable(vl.getTableName());

									if (t != null && !(t.getServerName().equals(vl.getServerName())))
									{
										throw new RepositoryException(strings[81] + persist.getRootObject().getName() + strings[95] + vl.getServerName() +
											strings[92] + vl.getName() + strings[38]);
									}

									if (!ignoreMissingTables && t == null && vl.getTableName() != null && !"".equals(vl.getTableName()))
									{
										userChannel.info(strings[78] + vl.getName() + strings[91] + vl.getTableName() + strings[38], 2);
									}
									collectTable(collectedInfo, t);
								}
							}
							else if (typeId == 43)
							{
								// nothing to collect
							}
							else
							{
								// Any other persist type holding a table element aborts the
								// export, with the persist in the message.
								throw new RepositoryException(strings[94] + persist);
							}
							break;
					}
				}

				// Plain properties are always written, even with an empty value. Metadata
				// properties are written only when the content spec says their value must be
				// written.
				if (!element.isMetaData() || cs.mustUpdateValue(elementId, arg))
				{
					writer.write(indent);
					// Values are escaped with toPCDATA before they go into the XML; a null
					// argument writes an empty value.
					writer.write(strings[93] + elementId + strings[88] + (arg != null ? (XMLUtils.toPCDATA(arg)) : "") + strings[100]);
				}
			}

			// recurse on all children
			if (persist instanceof ISupportChilds)
			{
				// Children are written depth-first with one more indent step. This happens inside
				// the try, so this persist's connection is released only after its whole subtree
				// is written.
				Iterator<IPersist> it2 = ((ISupportChilds)persist).getAllObjects();
				while (it2.hasNext())
				{
					writePersist(writer, it2.next(), collectedInfo, indent + strings[86], exportedObjects);
				}
			}
		}
		finally
		{
			// The connection is released only in repository-backed mode, the only mode in which it
			// was obtained.
			if (repository instanceof ConnectionFactory2)
			{
				transactionHandler.releaseConnectionOrThrow(connection);
			}
		}

		// The closing tag is written after the recursion, so child tags nest inside this persist's
		// tag.
		writer.write(indent);
		writer.write(strings[97]);
	}

	/**
	 * Builds the revision entry for one root object. It depends on writePersist having already
	 * filled that root object's revision map in the same CollectedInfo; otherwise it throws. In
	 * repository-backed mode it also queries the database for each recorded element UUID. It then
	 * writes this repository's element revisions, followed by one block per other repository that
	 * maps local UUIDs to foreign ones.
	 */
	private void writeRevisionInfo(BufferedWriter writer, IRootObject rootObject, CollectedInfo collectedInfo) throws IOException, RepositoryException,
		SQLException
	{
		// first get all revision info collected for this root object
		Map/*<String, Integer>*/rootobjectPersistToRevisionMap = collectedInfo.persistRevisions.get(rootObject.getUUID());
		if (rootobjectPersistToRevisionMap == null)
		{
			throw new RepositoryException(strings[114] + rootObject.getName() + strings[112] + rootObject.getUUID());
		}

		// then get all revision info from db per element
		Map revisionDBInfo = new HashMap();
		if (repository instanceof ConnectionFactory2)
		{
			Connection connection = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try
			{
				connection = ((ConnectionFactory2)repository).createConnection();
				// The repository UUID is concatenated into the statement text. The element UUID is
				// bound as parameter 1 on each pass, so one prepared statement is reused for all
				// elements.
				ps = connection.prepareStatement(strings[111] + repository.getRepositoryUUID() + strings[113]);
				Iterator elementUUIDs = rootobjectPersistToRevisionMap.keySet().iterator();
				while (elementUUIDs.hasNext())
				{
					String elementUUID = (String)elementUUIDs.next();
					ps.setString(1, elementUUID);
					rs = ps.executeQuery();
					// Column 1 is read as a repository id and column 2 as an element UUID, and
					// results are grouped by repository id. A later row for the same repository
					// and local element replaces an earlier one.
					while (rs.next())
					{
						String dbRepositoryId = rs.getString(1);
						String dbElementUUID = rs.getString(2);
						Map map = (Map)revisionDBInfo.get(dbRepositoryId);
						if (map == null)
						{
							map = new HashMap();
							revisionDBInfo.put(dbRepositoryId, map);
						}
						map.put(elementUUID, dbElementUUID);
					}
					// Each result set is closed before the next query, and rs is set to null so
					// the finally block only closes one that is still open.
					rs.close();
					rs = null;
				}
			}
			finally
			{
				Utils.closeResultSet(rs);
				Utils.closeStatement(ps);
				Utils.closeConnection(connection);
			}
		}

		// and then write using both sets of info
		writer.write(XML_DECLARATION);
		writer.write(REVISION_INFO_DTD);
		writer.write(strings[108]);
		// The repository UUID is written twice in the header, around another tag fragment.
		writer.write(strings[106] + repository.getRepositoryUUID().toString());
		writer.write(strings[117]);
		writer.write(strings[107] + repository.getRepositoryUUID().toString());
		writer.write(strings[25]);

		// This repository's own revisions come first, in the hash order of the revision map.
		Iterator mapEntries = rootobjectPersistToRevisionMap.entrySet().iterator();
		while (mapEntries.hasNext())
		{
			Map.Entry entry = (Map.Entry)mapEntries.next();
			String elementUUID = (String)entry.getKey();
			String revision = ((Integer)entry.getValue()).toString();
			writer.write(strings[115]);
			writer.write(elementUUID);
			writer.write(strings[88]);
			writer.write(revision);
			writer.write(strings[110]);
		}
		writer.write(strings[116]);

		// Then one block per other repository from the database lookup. This part is empty when
		// the repository is not a ConnectionFactory2.
		mapEntries = revisionDBInfo.entrySet().iterator();
		while (mapEntries.hasNext())
		{
			Map.Entry entry = (Map.Entry)mapEntries.next();
			String dbRepositoryId = (String)entry.getKey();
			Map elementMap = (Map)entry.getValue();
			writer.write(strings[107] + dbRepositoryId + strings[25]);
			Iterator elementEntries = elementMap.entrySet().iterator();
			while (elementEntries.hasNext())
			{
				Map.Entry elementEntry = (Map.Entry)elementEntries.next();
				String localUUID = (String)elementEntry.getKey();
				String foreignUUID = (String)elementEntry.getValue();
				writer.write(strings[115]);
				writer.write(localUUID);
				writer.write(strings[88]);
				writer.write(foreignUUID);
				writer.write(strings[110]);
			}
			writer.write(strings[116]);
		}

		writer.write(strings[118]);
		writer.flush();

		userChannel.info(strings[109], 0);
	}

	/**
	 * Writes the data from tables to a compressed file.
	 * Every table is serialized as content. 
	 * It is written to file as a set of objects: table SQL name, number of rows, number of columns, column names, then all rows as Object[]
	 */
	private void writeTableData(JarOutputStream jarout, CollectedInfo collectedInfo, int rowsPerFile, boolean exportMetaData,
		ITableDefinitionsManager tableDefinitionsManager) throws IOException, PritaliaException
	{
		// A TreeMap keyed by server, table name and a fixed suffix orders the entries by server
		// and then by table. The same key becomes the entry path.
		TreeMap<String, Table> sortedTables = new TreeMap<String, Table>();
		Iterator iterator = collectedInfo.serverTables.values().iterator();
		while (iterator.hasNext())
		{
			Map<String, Table> tableMap = (Map<String, Table>)iterator.next();
			Iterator iterator2 = tableMap.values().iterator();
			while (iterator2.hasNext())
			{
				Table table = (Table)iterator2.next();
				// When metadata is exported, tables that are marked as metadata and are allowed to
				// be are skipped, because their content goes into metadata entries instead. All
				// other collected tables are included.
				if (!exportMetaData || !(table.isMarkedAsMetaData()) || !MetaDataUtils.canBeMarkedAsMetaData(table))
				{
					sortedTables.put(table.getServerName() + '/' + table.getName() + strings[133], table);
				}
			}
		}

		Iterator<Entry<String, Table>> iterator2 = sortedTables.entrySet().iterator();
		while (iterator2.hasNext())
		{
			Entry<String, Table> entry = iterator2.next();
			String path = entry.getKey().toString();
			Table table = entry.getValue();
			DatabaseServer server = (DatabaseServer)repository.getServer(table.getServerName());
			// A server that is missing, disabled or invalid aborts the export, since its rows
			// cannot be read.
			if (server == null || !server.getConfig().isEnabled() || !server.isValid())
			{
				throw new RepositoryException(strings[132] + table.getServerName() + strings[135] + table.getName() + "");
			}

			// Table rows go straight to the jar, not through the digest writer, so these entries
			// add nothing to allDigests.
			JarEntry dataEntry = new JarEntry(strings[136] + path);
			jarout.putNextEntry(dataEntry);
			// Each entry gets a new ObjectOutputStream, which writes its own stream header. It is
			// flushed but never closed, because closing it would also close the jar stream.
			ObjectOutputStream dataStream = new ObjectOutputStream(jarout);

			Collection columns;
			// Without a definitions manager, all current columns of the table are exported. With
			// one, only the columns of the TableDef for this server and table name are exported,
			// and none if there is no such definition.
			if (tableDefinitionsManager == null)
			{
				columns = table.getColumns();
			}
			else
			{
				columns = Collections.EMPTY_LIST;
				List<TableDef> serverTableDefs = tableDefinitionsManager.getServerTableDefs().get(server.getName());
				if (serverTableDefs != null)
				{
					Iterator<TableDef> it = serverTableDefs.iterator();
					while (it.hasNext())
					{
						TableDef tableDef = it.next();
						if (tableDef.name.equals(table.getName()))
						{
							columns = tableDef.columnInfoDefSet;
							break;
						}
					}
				}
			}


			List<String> rawColumnNames = new ArrayList();
			QuerySelect query = new QuerySelect(new QueryTable(table.getSQLName(), table.getDataSource(), table.getCatalog(), table.getSchema()));
			Iterator it = columns.iterator();
			while (it.hasNext())
			{
				Column column;
				Object c = it.next();
				if (c instanceof Column)
				{
					column = (Column)c;
				}
				else
				{
					ColumnInfoDef colDef = (ColumnInfoDef)c;
					// try to find column
					column = table.getColumn(colDef.name);
					// A defined column that the live table lacks aborts the export, with server,
					// table and column in the message.
					if (column == null)
					{
						throw new RepositoryException(strings[134] + table.getName() + strings[36] + server.getName() + strings[137] + colDef.name + "");
					}
				}

				QueryColumn queryColumn = new QueryColumn(query.getTable(), column.getID(), column.getSQLName(), column.getType(), column.getLength(),
					column.getScale());
				query.addColumn(queryColumn);
				// Column names are SQL names, added in the same order as the query columns, so
				// each row's values line up with them.
				rawColumnNames.add(column.getSQLName());
			}

			// get the data
			IDataSet dataSet = dataServer.performCustomQuery(clientId, table.getServerName(), table.getName(), null, query, null, 0, rowsPerFile);
			int rowCount = 0;

			dataStream.writeObject(table.getSQLName()); // write the table name
			int rows = dataSet.getRowCount();
			dataStream.writeInt(rows); // write the number of rows
			dataStream.writeInt(rawColumnNames.size()); // write the number of columns
			dataStream.writeObject(rawColumnNames.toArray(new String[rawColumnNames.size()])); // write the column names
			for (rowCount = 0; rowCount < rows; rowCount++)
			{
				// write the rows
				Object[] row = dataSet.getRow(rowCount);
				dataStream.writeObject(row);
			}
			dataStream.flush();

			jarout.closeEntry();
		}
	}

	/**
	 * Writes one entry for each non-null definition, named after the server and table parsed from
	 * its data source and holding the definition's metadata text as one serialized object. A
	 * definition without metadata text aborts the export. These entries are written straight to
	 * the jar and have no digest.
	 */
	private void writeMetadataDefs(JarOutputStream jarout, IMetadataDefManager metadataDefManager) throws IOException, PritaliaException
	{
		Iterator<MetadataDef> metadataDefs = metadataDefManager.getMetadataDefsList().iterator();
		while (metadataDefs.hasNext())
		{
			MetadataDef def = metadataDefs.next();
			if (def == null)
			{
				continue;
			}

			String[] sa = DataSourceUtils.getDBServernameTablename(def.dataSource);
			String stringFromFile = def.tableMetaData;
			if (stringFromFile == null)
			{
				throw new RepositoryException(strings[31] + sa[1] + strings[36] + sa[0] + strings[34]);
			}

			JarEntry metaEntry = new JarEntry(strings[35] + sa[0] + '/' + sa[1] + strings[37]);
			jarout.putNextEntry(metaEntry);
			// As with table data, the object stream is flushed but left open so that the jar
			// stream stays usable.
			ObjectOutputStream metaStream = new ObjectOutputStream(jarout);
			metaStream.writeObject(stringFromFile);
			metaStream.flush();
			jarout.closeEntry();
		}

	}

	/**
	 * Writes the metadata of tables that are marked as metadata into jarfile as serialized string objects.
	 * @param jarout
	 * @param collectedInfo
	 * @throws IOException
	 * @throws PritaliaException 
	 */
	private void writeTableMetaData(JarOutputStream jarout, CollectedInfo collectedInfo) throws IOException, PritaliaException
	{
		Iterator iterator = collectedInfo.serverTables.values().iterator();
		while (iterator.hasNext())
		{
			Map serverMap = (Map)iterator.next();
			Iterator iterator2 = serverMap.values().iterator();
			while (iterator2.hasNext())
			{
				Table t = (Table)iterator2.next();
				// The user channel supplies the content for each marked table. Null means it could
				// not be provided, which aborts the export.
				if (t.isMarkedAsMetaData())
				{
					String stringFromFile = userChannel.getTableMetaData(t);

					if (stringFromFile == null)
					{
						throw new RepositoryException(strings[31] + t.getName() + strings[36] + t.getServerName() + strings[34]);
					}

					// The entry path has the same shape as in writeMetadataDefs, so both sources
					// produce the same entry names.
					JarEntry metaEntry = new JarEntry(strings[35] + t.getServerName() + '/' + t.getName() + strings[37]);
					jarout.putNextEntry(metaEntry);
					ObjectOutputStream metaStream = new ObjectOutputStream(jarout);
					metaStream.writeObject(stringFromFile);
					metaStream.flush();
					jarout.closeEntry();
				}
			}
		}
	}

	/**
	 * Appends table and column data to the writer using the provided manager in the form of TableDef elements.
	 * 
	 * @param writer the writer.
	 * @param serverTableDefs the table definitions per server.
	 * @param infoChannel the info channel to write info messages to.
	 * @throws IOException when an error occurred.
	 */
	public static void exportDatabaseInfoWithTableDefManager(BufferedWriter writer, Map<String, List<TableDef>> serverTableDefs, InfoChannel infoChannel)
		throws IOException
	{
		Map result = new HashMap();

		Iterator it = serverTableDefs.entrySet().iterator();
		while (it.hasNext())
		{
			Entry entry = (Entry)it.next();
			String serverName = (String)entry.getKey();
			List<TableDef> tableDefs = (List<TableDef>)entry.getValue();
			Set tableDefsSet = new HashSet();
			tableDefsSet.addAll(tableDefs); // duplicate tables are dropped
			result.put(serverName, tableDefsSet);
		}

		// The map of server name to definition set is turned into XML in one write and then
		// flushed, so the caller's digest covers it.
		DatabaseInfoSerializer helper = new DatabaseInfoSerializer();
		writer.write(helper.toXML(result));
		writer.flush();
		infoChannel.info(strings[32], 0);
	}

	/**
	 * Appends table and column data to the writer using serverTables.
	 * 
	 * @param writer the writer.
	 * @param serverTables the server tables with the data.
	 * @param infoChannel the info channel to write info messages to.
	 * @throws IOException when an error occurred.
	 */
	public static void exportDatabaseInfo(BufferedWriter writer, Map<String, Map<String, Table>> serverTables, InfoChannel infoChannel) throws IOException
	{
		Map result = new HashMap();

		Iterator it = serverTables.entrySet().iterator();
		while (it.hasNext())
		{
			Entry entry = (Entry)it.next();
			String serverName = (String)entry.getKey();
			Map/*<String, Table>*/tables = (Map)entry.getValue();

			// Each server gets one set of TableDef objects, keyed by server name in the result.
			Set tableDefs = new HashSet();
			result.put(serverName, tableDefs);

			Iterator it2 = tables.values().iterator();
			while (it2.hasNext())
			{
				Table table = (Table)it2.next();

				TableDef tableDef = new TableDef();
				tableDefs.add(tableDef);
				tableDef.name = table.getName();
				// A table type of 0 keeps the default. Any other type is recorded and reported as
				// a level 2 message that names the type.
				if (table.getTableType() != 0)
				{
					tableDef.tableType = table.getTableType();
					infoChannel.info(strings[31] + table.getName() + strings[29] + table.getServerName() + strings[28] +
						Table.getTableTypeAsString(table.getTableType()) + strings[30], 2);
				}
				tableDef.isMetaData = table.isMarkedAsMetaData();

				Iterator it3 = table.getColumns().iterator();
				while (it3.hasNext())
				{
					Column column = (Column)it3.next();

					ColumnInfoDef columnInfoDef = new ColumnInfoDef();
					tableDef.columnInfoDefSet.add(columnInfoDef);
					columnInfoDef.name = column.getName();
					columnInfoDef.columnType = column.getConfiguredColumnType();
					columnInfoDef.flags = column.getFlags();
					columnInfoDef.allowNull = column.getAllowNull();
					ColumnInfo columnInfo = column.getColumnInfo();
					// Without a ColumnInfo only name, configured type, flags and nullability are
					// exported; the other column settings keep their defaults.
					if (columnInfo != null)
					{
						columnInfoDef.autoEnterType = columnInfo.getAutoEnterType();
						columnInfoDef.autoEnterSubType = columnInfo.getAutoEnterSubType();
						columnInfoDef.preSequenceChars = columnInfo.getPreSequenceChars();
						columnInfoDef.postSequenceChars = columnInfo.getPostSequenceChars();
						columnInfoDef.databaseSequenceName = columnInfo.getDatabaseSequenceName();
						columnInfoDef.sequenceStepSize = columnInfo.getSequenceStepSize();
						columnInfoDef.defaultValue = columnInfo.getDefaultValue();
						columnInfoDef.lookupValue = columnInfo.getLookupValue();
						columnInfoDef.titleText = columnInfo.getTitleText();
						columnInfoDef.description = columnInfo.getDescription();
						columnInfoDef.foreignType = columnInfo.getForeignType();
						columnInfoDef.validatorProperties = columnInfo.getValidatorProperties();
						columnInfoDef.validatorName = columnInfo.getValidatorName();
						columnInfoDef.converterProperties = columnInfo.getConverterProperties();
						columnInfoDef.converterName = columnInfo.getConverterName();
						columnInfoDef.defaultFormat = columnInfo.getDefaultFormat();
						columnInfoDef.elementTemplateProperties = columnInfo.getElementTemplateProperties();
						columnInfoDef.dataProviderID = columnInfo.getDataProviderID();
						columnInfoDef.containsMetaData = columnInfo.getContainsMetaData();
						columnInfoDef.compatibleColumnTypes = columnInfo.getCompatibleColumnTypes();
					}
				}
			}
		}

		DatabaseInfoSerializer helper = new DatabaseInfoSerializer();
		writer.write(helper.toXML(result));
		writer.flush();

		infoChannel.info(strings[27], 0);
	}

	/**
	 * Writes all the security information for the given root object.
	 * @param writer The writer for the xml data.
	 * @param rootObject The exported root object.
	 * @throws IOException
	 * @throws PritaliaException
	 */
	private void writeSecurityInfo(BufferedWriter writer, IRootObject rootObject, CollectedInfo collectedInfo) throws IOException, PritaliaException
	{
		writer.write(XML_DECLARATION);
		writer.write(SECURITY_INFO_DTD);
		writer.write(strings[13]);
		writer.write(rootObject.getUUID().toString());
		writer.write(strings[25]);
		// Groups come from the user manager for this client, and column 1 of each row is used as
		// the group name.
		IDataSet groups = userManager.getGroups(clientId);
		for (int i = 0; i < groups.getRowCount(); i++)
		{
			Object[] row = groups.getRow(i);
			writer.write(strings[18]);
			writer.write(strings[20]);
			writer.write(XMLUtils.toPCDATA((String)row[1]));
			writer.write(strings[17]);
			writer.write(strings[22]);
			writer.write(strings[15]);
			// Access is requested for this root object alone, at its release number, and for this
			// single group.
			Map uuidMap = userManager.getSecurityAccess(clientId, new int[] { rootObject.getID() }, new int[] { rootObject.getReleaseNumber() }, new String[] { (String)row[1] });
			Iterator< ? > iterator = uuidMap.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry)iterator.next();
				// UUID keys are element rights and are always written, with the access value as
				// text.
				if (entry.getKey() instanceof UUID)
				{
					String uuidString = entry.getKey().toString();
					writer.write(strings[12]);
					writer.write(uuidString);
					writer.write(strings[25]);
					writer.write(strings[19]);
					writer.write(String.valueOf(entry.getValue()));
					writer.write(strings[11]);
					writer.write(strings[24]);
					continue;
				}
				// Other keys are split into three tokens. They are written only when the first two
				// name a server and a table collected for this export, which leaves out rights for
				// tables outside the archive. A key with fewer than three tokens makes nextToken
				// throw.
				StringTokenizer tokenizer = new StringTokenizer(entry.getKey().toString(), "");
				String tokenOne = tokenizer.nextToken();
				String tokenTwo = tokenizer.nextToken();
				String tokenThree = tokenizer.nextToken();
				if (collectedInfo.containsTable(tokenOne, tokenTwo))
				{
					writer.write(strings[12]);
					writer.write(tokenOne + "" + tokenTwo + "" + tokenThree);
					writer.write(strings[25]);
					writer.write(strings[23]);
					writer.write(String.valueOf(entry.getValue()));
					writer.write(strings[16]);
					writer.write(strings[24]);
				}
			}

			writer.write(strings[21]);
		}
		writer.write(strings[26]);
		writer.flush();
		userChannel.info(strings[14], 0);
	}

	private void writeUserInfo(BufferedWriter writer) throws IOException, PritaliaException
	{
		writer.write(XML_DECLARATION);
		writer.write(USER_INFO_DTD);
		writer.write(strings[129]);
		// Users are keyed by login name in a TreeMap, so the output is sorted by name. If two
		// users share a login name, the later one replaces the earlier. Each value holds the
		// password hash, the group set and the user id, in that order.
		TreeMap/*<String, Object[]>*/users = new TreeMap();
		IDataSet userList = userManager.getUsers(clientId);
		for (int i = 0; i < userList.getRowCount(); i++)
		{
			Object[] userObject = userList.getRow(i);
			// Column 1 of each user row is the login name and column 0 the user id.
			String userName = (String)userObject[1];
			String userID = (String)userObject[0];
			String passwordHash = userManager.getUserPasswordHash(clientId, userID);
			// A TreeSet keeps each user's groups sorted and without duplicates.
			Set/*<String>*/userGroups = new TreeSet();
			users.put(userName, new Object[] { passwordHash, userGroups, userID });
			String[] groups = userManager.getUserGroups(clientId, userID);
			for (String group : groups)
			{
				userGroups.add(group);
			}
		}
		Iterator< ? > iterator = users.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry)iterator.next();
			String loginName = (String)entry.getKey();
			Object[] userObject = (Object[])entry.getValue();
			String passwordHash = (String)userObject[0];
			@SuppressWarnings("unchecked")
			Set<String> userGroups = (Set)userObject[1];
			String userID = (String)userObject[2];
			writer.write(strings[124]);
			writer.write(strings[122]);
			writer.write(XMLUtils.toPCDATA(userID));
			writer.write(strings[121]);
			writer.write(strings[20]);
			writer.write(XMLUtils.toPCDATA(loginName));
			writer.write(strings[17]);
			writer.write(strings[120]);
			// A null password hash leaves that element empty instead of failing.
			if (passwordHash != null)
			{
				writer.write(XMLUtils.toPCDATA(passwordHash));
			}
			writer.write(strings[119]);
			writer.write(strings[127]);
			for (String group : userGroups)
			{
				writer.write(strings[126]);
				writer.write(XMLUtils.toPCDATA(group));
				writer.write(strings[123]);
			}
			writer.write(strings[131]);
			writer.write(strings[125]);
		}
		writer.write(strings[130]);
		writer.flush();
		userChannel.info(strings[128], 0);
	}

	/**
	 * Writes the collected media files into the jar and records their digests.
	 * 
	 * @param jarout The jar to write to.
	 * @param folderName The folder name the media entries are put in.
	 * @param collectedInfo The collected info holding the media files.
	 * @param digest The digester used per entry.
	 * @param allDigests The map the entry digests are added to.
	 * @throws IOException
	 * @throws RepositoryException 
	 */
	private void writeMediaFiles(JarOutputStream jarout, String folderName, CollectedInfo collectedInfo, MessageDigest digest, TreeMap<String, byte[]> allDigests)
		throws IOException, RepositoryException
	{
		Iterator iterator = collectedInfo.mediaFiles.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry)iterator.next();
			byte[] mediaData = null;
			String name;
			String errorMessage = "";
			// The key and value types depend on the repository mode and mirror how writePersist
			// filled the map. In repository-backed mode a media id maps to the persist UUID used
			// as the name; otherwise a UUID name maps directly to the bytes.
			if (repository instanceof ConnectionFactory2)
			{
				// dbase media
				int mediaId = ((Integer)entry.getKey()).intValue();
				name = (String)entry.getValue();
				mediaData = repository.getMediaBlob(mediaId);
				if (mediaData == null)
				{
					errorMessage = strings[44] + mediaId;
				}
			}
			else
			{
				// direct media
				name = (String)entry.getKey();
				mediaData = (byte[])entry.getValue();
				if (mediaData == null)
				{
					errorMessage = strings[42] + name;
				}
			}

			// Missing media data is logged and reported at level 3, and that media is skipped
			// instead of failing the export.
			if (mediaData == null)
			{
				log.error(errorMessage);
				userChannel.info(strings[45] + name + strings[47], 3);
				continue;
			}

			JarEntry dataEntry = new JarEntry(folderName + strings[46] + name + strings[43]);
			jarout.putNextEntry(dataEntry);
			// Media bytes are written straight to the jar and bypass the digest writer. Their
			// digest is therefore computed here and stored under the entry name for the global
			// digest.
			digest.reset();
			jarout.write(mediaData, 0, mediaData.length);
			digest.update(mediaData);
			allDigests.put(folderName + strings[46] + name + strings[43], digest.digest());
			jarout.closeEntry();
		}
	}

	/**
	 * Creates missing parent folders, then exports into the file, through a CipherOutputStream
	 * when the user channel supplies a protection password. On any failure both streams are closed
	 * quietly and the partial file is deleted. Every exception reaches the caller as a
	 * RepositoryException.
	 */
	public void exportSolutionToFile(Solution solution, File file, String exporterName, int exporterVersion, boolean exportMetaData, boolean exportTableData,
		int maxRowsPerFileSegment, boolean exportI18NData, boolean exportUserData, boolean showIncludeModulesDialog, boolean exportAllTables,
		ITableDefinitionsManager tableDefinitionsManager, IMetadataDefManager metadataDefManager, boolean exportObjects) throws RepositoryException
	{
		boolean keepFile = false;
		if (file == null)
		{
			throw new IllegalArgumentException(strings[33]);
		}

		FileOutputStream fos = null;
		CipherOutputStream cos = null;
		try
		{
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) parent.mkdirs();
			fos = new FileOutputStream(file);

			if (userChannel.getProtectionPassword() != null)
			{
				cos = new CipherOutputStream(fos, CryptUtils.createCipher(userChannel.getProtectionPassword(), Cipher.ENCRYPT_MODE));
				exportSolution(solution, cos, exporterName, exporterVersion, exportMetaData, exportTableData, maxRowsPerFileSegment, exportI18NData,
					exportUserData, showIncludeModulesDialog, exportAllTables, tableDefinitionsManager, metadataDefManager, exportObjects);
				// The cipher stream is closed first so it finishes the cipher and writes its final
				// bytes before the file stream is closed.
				cos.close();
			}
			else
			{
				exportSolution(solution, fos, exporterName, exporterVersion, exportMetaData, exportTableData, maxRowsPerFileSegment, exportI18NData,
					exportUserData, showIncludeModulesDialog, exportAllTables, tableDefinitionsManager, metadataDefManager, exportObjects);
			}

			fos.close();
			// Set only after the closes succeed, so a failure while closing still deletes the
			// file.
			keepFile = true;
		}
		catch (IOException ex)
		{
			throw new RepositoryException(ex);
		}
		catch (Exception e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			if (!keepFile)
			{
				// export failed, delete the file
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						// ignore
					}
				}
				if (cos != null)
				{
					try
					{
						cos.close();
					}
					catch (IOException e)
					{
						// ignore
					}
				}
				file.delete();
			}
		}
	}

	public void exportSolution(Solution solution, OutputStream stream, String exporterName, int exporterVersion, boolean exportMetaData,
		boolean exportTableData, int maxRowsPerFileSegment, boolean exportI18NData, boolean exportUserData, boolean showIncludeModulesDialog,
		boolean exportAllTables, ITableDefinitionsManager tableDefinitionsManager, IMetadataDefManager metadataDefManager, boolean exportObjects)
		throws RepositoryException
	{
		// Either external manager makes the whole run tolerant of missing tables.
		boolean external = metadataDefManager != null || tableDefinitionsManager != null;
		this.ignoreMissingTables = external;

		if (solution == null)
		{
			throw new IllegalArgumentException(strings[51]);
		}
		if (stream == null)
		{
			throw new IllegalArgumentException(strings[68]);
		}
		try
		{
			TreeMap<String, byte[]> allDigests = new TreeMap<String, byte[]>(); // <name, digest> store all digests here for global digest

			// collect modules
			HashMap<String, Solution> solutionMap = new HashMap<String, Solution>();
			// Referenced modules are collected recursively. The main solution is removed in case a
			// module references it back, then added again below, so it is always exported whatever
			// modules the user picks.
			collectReferencedModules(solution, solutionMap);
			solutionMap.remove(solution.getName()); // don't include as module here
			SortedList modulesSorted = new SortedList(solutionMap.keySet());

			// The user picks modules only when asked to and when there is at least one; otherwise
			// no modules are selected. A null answer stops the export with code 403.
			SortedList filteredModulesSorted = showIncludeModulesDialog && modulesSorted.size() > 0 ? (SortedList)userChannel.getModuleIncludeList(modulesSorted) : new SortedList();

			if (filteredModulesSorted == null)
			{
				throw new RepositoryException(403);
			}

			JarOutputStream jarout = new JarOutputStream(stream);
			MessageDigest digester = MessageDigest.getInstance(strings[70]);
			// Text entries pass through the writer into a DigestOutputStream over the jar, so the
			// digester sees exactly the text bytes. Entry headers from putNextEntry go to the jar
			// directly and are not hashed. The digester is reset before each entry and read after
			// it, so every writer step must flush before returning.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new DigestOutputStream(jarout, digester), strings[50]));

			// version first
			jarout.putNextEntry(new JarEntry(strings[71]));
			digester.reset();
			writeExportHeader(writer, exporterName, exporterVersion);
			// writeExportHeader has flushed, so this digest covers exactly the header text.
			allDigests.put(strings[71], digester.digest());
			jarout.closeEntry();

			// write solution name second
			filteredModulesSorted.add(solution.getName());
			solutionMap.put(solution.getName(), solution);

			jarout.putNextEntry(new JarEntry(strings[59]));
			digester.reset();
			writer.write(solution.getName() + '\n');
			writer.flush();
			allDigests.put(strings[59], digester.digest());
			jarout.closeEntry();

			// prepare retrieving of infos, collect referenced tables first

			CollectedInfo collectedInfo = new CollectedInfo(this, null);
			// Copied in before anything reads collectedInfo.
			collectedInfo.exportAllTables = exportAllTables;

			// Tables are gathered up front only when persists are not written and no table
			// definitions are supplied. Otherwise writePersist collects them while writing, or the
			// definitions manager describes them. The visitor covers every referenced module,
			// including ones the user left out.
			if (!exportObjects && tableDefinitionsManager == null)
			{
				// collect all used datasources of the solution and its modules
				DataSourceCollectorVisitor visitor = new DataSourceCollectorVisitor();
				Iterator<Solution> iterator = solutionMap.values().iterator();
				while (iterator.hasNext())
				{
					Solution sol = iterator.next();
					sol.acceptVisitor(visitor);
				}

				Iterator<String> dataSourceIterator = visitor.getDataSources().iterator();
				while (dataSourceIterator.hasNext())
				{
					String dataSource = dataSourceIterator.next();
					String[] sa = DataSourceUtils.getDBServernameTablename(dataSource);
					// A data source whose server is unknown aborts the export. A table missing on
					// a known server is passed as null, and collectTable ignores it.
					IServer s = repository.getServer(sa[0]);
					if (s != null)
					{
						collectTable(collectedInfo, (Table)s.getTable(sa[1]));
					}
					else
					{
						throw new RepositoryException(strings[65] + dataSource);
					}
				}
			}
			HashSet<UUID> exportedObjects = new HashSet<UUID>();
			Iterator<String> iterator = filteredModulesSorted.iterator();
			// export modules and sub properties
			while (iterator.hasNext())
			{
				String name = iterator.next();
				Solution sol = solutionMap.get(name);
				// A selected name that is not among the collected modules aborts the export.
				if (sol == null)
				{
					throw new RepositoryException(strings[55] + name + strings[60]);
				}

				if (exportI18NData)
				{
					String i18nDataSource = getI18nDataSource(sol);
					if (i18nDataSource != null)
					{
						collectedInfo.i18nDataSources.add(i18nDataSource);
					}
				}

				// An empty directory entry comes first for each module, and that module's entries
				// follow under the same prefix.
				String rootObjectName = strings[69] + name + '/';
				jarout.putNextEntry(new JarEntry(rootObjectName));
				jarout.closeEntry();

				if (exportObjects)
				{
					jarout.putNextEntry(new JarEntry(rootObjectName + strings[53]));
					digester.reset();
					writeRootObject(writer, sol, collectedInfo, exportedObjects);
					allDigests.put(rootObjectName + strings[53], digester.digest());
					jarout.closeEntry();

					jarout.putNextEntry(new JarEntry(rootObjectName + strings[57]));
					digester.reset();
					writeRevisionInfo(writer, sol, collectedInfo);
					allDigests.put(rootObjectName + strings[57], digester.digest());
					jarout.closeEntry();
				}

				// always export security info
				jarout.putNextEntry(new JarEntry(rootObjectName + strings[72]));
				digester.reset();
				// Security info filters table rights by the tables collected so far, which include
				// those found while writing the persists just above.
				writeSecurityInfo(writer, sol, collectedInfo);
				allDigests.put(rootObjectName + strings[72], digester.digest());
				jarout.closeEntry();
			}

			if (exportObjects)
			{
				// Media entries come after all modules, since the persists of any module may add
				// media.
				if (collectedInfo.mediaFiles.size() > 0)
				{
					jarout.putNextEntry(new JarEntry(strings[73]));
					jarout.closeEntry();
					writeMediaFiles(jarout, strings[58], collectedInfo, digester, allDigests);
				}
			}

			// dbase info
			jarout.putNextEntry(new JarEntry(strings[74]));
			digester.reset();
			// With a definitions manager, its definitions replace those built from the collected
			// tables.
			if (tableDefinitionsManager != null)
			{
				exportDatabaseInfoWithTableDefManager(writer, tableDefinitionsManager.getServerTableDefs(), userChannel);
			}
			else
			{
				exportDatabaseInfo(writer, collectedInfo.serverTables, userChannel);
			}
			allDigests.put(strings[74], digester.digest());
			jarout.closeEntry();

			// Styles are written only when persists were exported, since only writePersist gathers
			// style names. Each style shares exportedObjects and collectedInfo, so its revisions
			// are recorded and read the same way as a module's.
			if (exportObjects && collectedInfo.styleNames.size() > 0)
			{
				jarout.putNextEntry(new JarEntry(strings[67]));
				jarout.closeEntry();

				iterator = collectedInfo.styleNames.iterator();
				while (iterator.hasNext())
				{
					String styleName = iterator.next();
					// A style that cannot be found is only logged as a warning and adds no
					// entries.
					Style styleObject = (Style)repository.getActiveRootObject(styleName, 10);
					if (styleObject != null)
					{
						jarout.putNextEntry(new JarEntry(strings[67] + styleName + strings[66]));
						digester.reset();
						writeRootObject(writer, styleObject, collectedInfo, exportedObjects);
						allDigests.put(strings[67] + styleName + strings[66], digester.digest());
						jarout.closeEntry();

						jarout.putNextEntry(new JarEntry(strings[67] + styleName + strings[63]));
						digester.reset();
						writeRevisionInfo(writer, styleObject, collectedInfo);
						allDigests.put(strings[67] + styleName + strings[63], digester.digest());
						jarout.closeEntry();
					}
					else
					{
						// just warn
						log.warn(strings[75] + styleName + strings[62]);
					}
				}
			}

			//metadata
			if (exportMetaData)
			{
				// Metadata comes from the manager when one is given, otherwise from the collected
				// tables that are marked as metadata.
				if (metadataDefManager != null)
				{
					writeMetadataDefs(jarout, metadataDefManager);
				}
				else
				{
					writeTableMetaData(jarout, collectedInfo);
				}
			}

			// user data
			if (exportUserData)
			{
				jarout.putNextEntry(new JarEntry(strings[52]));
				digester.reset();
				writeUserInfo(writer);
				allDigests.put(strings[52], digester.digest());
				jarout.closeEntry();
			}

			// i18n data
			if (exportI18NData)
			{
				// i18n files are written straight to the jar and have no digest.
				writeI18nFiles(jarout, collectedInfo);
			}

			//data
			if (exportTableData)
			{
				// When exportMetaData is set, the tables already written as metadata above are
				// left out of the row data.
				writeTableData(jarout, collectedInfo, maxRowsPerFileSegment, exportMetaData, tableDefinitionsManager);
			}

			// global digest over all entry names and digests
			byte[][] allDigestsToXor = new byte[allDigests.size()][];
			int a = 0;
			MessageDigest globalDigester = MessageDigest.getInstance(strings[61]);
			Iterator iterator3 = allDigests.entrySet().iterator();
			while (iterator3.hasNext())
			{
				Map.Entry entry = (Map.Entry)iterator3.next();
				log.trace(strings[76] + entry.getKey() + '/' + Utils.encodeBASE64((byte[])entry.getValue()));
				globalDigester.update(((String)entry.getKey()).getBytes(strings[50]));
				allDigestsToXor[a++] = (byte[])entry.getValue();
			}
			for (int b = 0; b < allDigestsToXor[0].length; b++)
			{
				for (byte[] element : allDigestsToXor)
				{
					globalDigester.update(element, b, 1);
				}
			}
			String globalDigest = Utils.encodeBASE64(globalDigester.digest());
			log.trace(strings[54] + globalDigest);
			// The digest line is written straight to the jar. With trace logging on, the entry
			// also lists each entry name with its digest in hex and in Base64.
			jarout.putNextEntry(new JarEntry(strings[56]));
			jarout.write((strings[54] + globalDigest + "\n").getBytes(strings[50]));

			if (log.isTraceEnabled())
			{
				Iterator iterator2 = allDigests.entrySet().iterator();
				while (iterator2.hasNext())
				{
					Map.Entry entry = (Map.Entry)iterator2.next();
					StringBuffer buffer = new StringBuffer(strings[64] + entry.getKey() + '/');
					for (byte element : (byte[])entry.getValue())
					{
						buffer.append(Utils.longToHexString(element, 2));
					}
					buffer.append("");
					buffer.append(Utils.encodeBASE64(((byte[])entry.getValue())));
					buffer.append("\n");
					jarout.write(buffer.toString().getBytes(strings[50]));
				}
			}

			// Closing the entry and finishing the jar completes the archive without closing the
			// caller's stream.
			jarout.closeEntry();
			writer.flush();
			jarout.finish();
		}
		catch (Exception e)
		{
			// Any failure is logged and rethrown as a RepositoryException; whatever was already
			// written to the stream stays there.
			log.error("", e); //$NON-NLS-1$
			throw new RepositoryException(e);
		}
	}

	private String getI18nDataSource(Solution sol)
	{
		// The exporter's properties are passed along, so the same solution can resolve to
		// different i18n data sources depending on configuration.
		return DataSourceUtils.getI18NDataSource(sol, properties);
	}

	private void writeI18nFiles(JarOutputStream jarout, CollectedInfo collectedInfo) throws IOException
	{
		Iterator<String> it = collectedInfo.i18nDataSources.iterator();
		while (it.hasNext())
		{
			// Each i18n data source is split into server and table name and registered in
			// collectedInfo.
			String[] serverTableNameStrings = DataSourceUtils.getDBServernameTablename(it.next());
			collectedInfo.addTableName(serverTableNameStrings[0], serverTableNameStrings[1]);
			// An unavailable server produces only a level 1 message, and only when missing tables
			// are not ignored; the files are still requested below.
			if (!ignoreMissingTables)
			{
				DatabaseServer s = (DatabaseServer)repository.getServer(serverTableNameStrings[0]);
				if (s == null || !s.getConfig().isEnabled() || !s.isValid())
				{
					userChannel.info(strings[39] + serverTableNameStrings[0] + strings[41] + serverTableNameStrings[1] + strings[38], 1);
				}
			}
			// The helper lists the files for this table and writes each one into its own entry. A
			// null list writes nothing.
			String[] i18nfileNames = i18nHelper.getI18NFileNames(serverTableNameStrings[0], serverTableNameStrings[1]);
			if (i18nfileNames != null)
			{
				for (String i18nfileName : i18nfileNames)
				{
					jarout.putNextEntry(new JarEntry(strings[40] + i18nfileName));
					i18nHelper.writeI18NFileContent(i18nfileName, jarout);
					jarout.closeEntry();
				}
			}
		}
	}

	protected void collectTable(CollectedInfo collectedInfo, Table table)
	{
		// A null table or null info is ignored, so callers can pass lookups that found nothing.
		if (collectedInfo == null || table == null) return;
		// The user channel decides on each call whether collection widens to whole servers.
		boolean exportAllFromRef = userChannel.getExportAllTablesFromReferencedServers();
		if (!exportAllFromRef)
		{
			// In the narrow mode a table that is already present is not added again.
			if (collectedInfo.containsTable(table.getServerName(), table.getName()))
			{
				return;
			}

			collectedInfo.addTable(table);
			return;
		}

		// In the wide mode the table is added, then every table and view of its server that is not
		// yet present. Errors while listing are only logged, and the table itself stays collected.
		collectedInfo.addTable(table);

		DatabaseServer server = (DatabaseServer)repository.getServer(table.getServerName());
		if (server != null)
		{
			try
			{
				List list = server.getTableAndViewNames(false);
				if (list != null)
				{
					for (Iterator it = list.iterator(); it.hasNext();)
					{
						String name = (String)it.next();
						if (!collectedInfo.containsTable(server.getName(), name))
						{
							collectedInfo.addTable(server.getTable(name));
						}
					}
				}
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
		}
	}

	/** Recursively loops through all the modules of the specified solution and collects them by name.
	 * @param activeSolution
	 * @throws RepositoryException
	 */
	protected void collectReferencedModules(Solution activeSolution, HashMap<String, Solution> solutionMap) throws RepositoryException
	{
		// Modules are keyed by their metadata name. The containsKey check stops cycles and
		// repeated visits, so each module is expanded only once. References without metadata are
		// skipped.
		Iterator< ? > en = activeSolution.getReferencedModules(null).iterator();
		while (en.hasNext())
		{
			RootObjectReference or = (RootObjectReference)en.next();

			RootObjectMetaData proot = or.getMetaData();
			if (proot != null)
			{
				Solution sol = (Solution)repository.getActiveRootObject(proot.getRootObjectId());
				if (!solutionMap.containsKey(proot.getName()))
				{
					solutionMap.put(proot.getName(), sol);
					collectReferencedModules(sol, solutionMap);
				}
			}
		}
	}

	/**
	 * A one-character input has its character XORed with '%'; inputs of two or more characters
	 * come back unchanged as a new array.
	 */
	private static char[] decodeChars(String string)
	{
		char[] chars = string.toCharArray();
		while (chars.length < 2)
		{
			if (chars.length != 0)
			{
				chars[0] ^= '%';
				break;
			}
		}
		return chars;
	}

	/**
	 * Each character is XORed with a key chosen by its position modulo 5, cycling through 55, 15,
	 * 95, 36 and '%'. For example, position 7 gives 7 % 5 = 2, so key 95. The result is interned.
	 */
	private static String decodeString(char[] chars)
	{
		for (int i = 0, j = chars.length; i < j; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 55;
					break;
				case 1 :
					key = 15;
					break;
				case 2 :
					key = 95;
					break;
				case 3 :
					key = 36;
					break;
				default :
					key = '%';
					break;
			}

			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

	/**
	 * Builds the six XML constants, then the string table, then the logger, whose name is produced
	 * the same way. Every method that reads strings or log runs only after this block has
	 * finished.
	 */
	static
	{
		USER_INFO_DTD = decodeString(decodeChars(""));
		SECURITY_INFO_DTD = decodeString(decodeChars(""));
		VERSION_DTD = decodeString(decodeChars(""));
		REVISION_INFO_DTD = decodeString(decodeChars(""));
		XML_DECLARATION = decodeString(decodeChars(""));
		ROOT_OBJECT_DTD = decodeString(decodeChars(""));

		String[] tmp = new String[138];
		tmp[0] = decodeString(decodeChars(""));
		tmp[1] = decodeString(decodeChars(""));
		tmp[2] = decodeString(decodeChars(""));
		tmp[3] = decodeString(decodeChars(""));
		tmp[4] = decodeString(decodeChars(""));
		tmp[5] = decodeString(decodeChars(""));
		tmp[6] = decodeString(decodeChars(""));
		tmp[7] = decodeString(decodeChars(""));
		tmp[8] = decodeString(decodeChars(""));
		tmp[9] = decodeString(decodeChars(""));
		tmp[10] = decodeString(decodeChars(""));
		tmp[11] = decodeString(decodeChars(""));
		tmp[12] = decodeString(decodeChars(""));
		tmp[13] = decodeString(decodeChars(""));
		tmp[14] = decodeString(decodeChars(""));
		tmp[15] = decodeString(decodeChars(""));
		tmp[16] = decodeString(decodeChars(""));
		tmp[17] = decodeString(decodeChars(""));
		tmp[18] = decodeString(decodeChars(""));
		tmp[19] = decodeString(decodeChars(""));
		tmp[20] = decodeString(decodeChars(""));
		tmp[21] = decodeString(decodeChars(""));
		tmp[22] = decodeString(decodeChars(""));
		tmp[23] = decodeString(decodeChars(""));
		tmp[24] = decodeString(decodeChars(""));
		tmp[25] = decodeString(decodeChars(""));
		tmp[26] = decodeString(decodeChars(""));
		tmp[27] = decodeString(decodeChars(""));
		tmp[28] = decodeString(decodeChars(""));
		tmp[29] = decodeString(decodeChars(""));
		tmp[30] = decodeString(decodeChars(""));
		tmp[31] = decodeString(decodeChars(""));
		tmp[32] = decodeString(decodeChars(""));
		tmp[33] = decodeString(decodeChars(""));
		tmp[34] = decodeString(decodeChars(""));
		tmp[35] = decodeString(decodeChars(""));
		tmp[36] = decodeString(decodeChars(""));
		tmp[37] = decodeString(decodeChars(""));
		tmp[38] = decodeString(decodeChars(""));
		tmp[39] = decodeString(decodeChars(""));
		tmp[40] = decodeString(decodeChars(""));
		tmp[41] = decodeString(decodeChars(""));
		tmp[42] = decodeString(decodeChars(""));
		tmp[43] = decodeString(decodeChars(""));
		tmp[44] = decodeString(decodeChars(""));
		tmp[45] = decodeString(decodeChars(""));
		tmp[46] = decodeString(decodeChars(""));
		tmp[47] = decodeString(decodeChars(""));
		tmp[48] = decodeString(decodeChars(""));
		tmp[49] = decodeString(decodeChars(""));
		tmp[50] = decodeString(decodeChars(""));
		tmp[51] = decodeString(decodeChars(""));
		tmp[52] = decodeString(decodeChars(""));
		tmp[53] = decodeString(decodeChars(""));
		tmp[54] = decodeString(decodeChars(""));
		tmp[55] = decodeString(decodeChars(""));
		tmp[56] = decodeString(decodeChars(""));
		tmp[57] = decodeString(decodeChars(""));
		tmp[58] = decodeString(decodeChars(""));
		tmp[59] = decodeString(decodeChars(""));
		tmp[60] = decodeString(decodeChars(""));
		tmp[61] = decodeString(decodeChars(""));
		tmp[62] = decodeString(decodeChars(""));
		tmp[63] = decodeString(decodeChars(""));
		tmp[64] = decodeString(decodeChars(""));
		tmp[65] = decodeString(decodeChars(""));
		tmp[66] = decodeString(decodeChars(""));
		tmp[67] = decodeString(decodeChars(""));
		tmp[68] = decodeString(decodeChars(""));
		tmp[69] = decodeString(decodeChars(""));
		tmp[70] = decodeString(decodeChars(""));
		tmp[71] = decodeString(decodeChars(""));
		tmp[72] = decodeString(decodeChars(""));
		tmp[73] = decodeString(decodeChars(""));
		tmp[74] = decodeString(decodeChars(""));
		tmp[75] = decodeString(decodeChars(""));
		tmp[76] = decodeString(decodeChars(""));
		tmp[77] = decodeString(decodeChars(""));
		tmp[78] = decodeString(decodeChars(""));
		tmp[79] = decodeString(decodeChars(""));
		tmp[80] = decodeString(decodeChars(""));
		tmp[81] = decodeString(decodeChars(""));
		tmp[82] = decodeString(decodeChars(""));
		tmp[83] = decodeString(decodeChars(""));
		tmp[84] = decodeString(decodeChars(""));
		tmp[85] = decodeString(decodeChars(""));
		tmp[86] = decodeString(decodeChars(""));
		tmp[87] = decodeString(decodeChars(""));
		tmp[88] = decodeString(decodeChars(""));
		tmp[89] = decodeString(decodeChars(""));
		tmp[90] = decodeString(decodeChars(""));
		tmp[91] = decodeString(decodeChars(""));
		tmp[92] = decodeString(decodeChars(""));
		tmp[93] = decodeString(decodeChars(""));
		tmp[94] = decodeString(decodeChars(""));
		tmp[95] = decodeString(decodeChars(""));
		tmp[96] = decodeString(decodeChars(""));
		tmp[97] = decodeString(decodeChars(""));
		tmp[98] = decodeString(decodeChars(""));
		tmp[99] = decodeString(decodeChars(""));
		tmp[100] = decodeString(decodeChars(""));
		tmp[101] = decodeString(decodeChars(""));
		tmp[102] = decodeString(decodeChars(""));
		tmp[103] = decodeString(decodeChars(""));
		tmp[104] = decodeString(decodeChars(""));
		tmp[105] = decodeString(decodeChars(""));
		tmp[106] = decodeString(decodeChars(""));
		tmp[107] = decodeString(decodeChars(""));
		tmp[108] = decodeString(decodeChars(""));
		tmp[109] = decodeString(decodeChars(""));
		tmp[110] = decodeString(decodeChars(""));
		tmp[111] = decodeString(decodeChars(""));
		tmp[112] = decodeString(decodeChars(""));
		tmp[113] = decodeString(decodeChars(""));
		tmp[114] = decodeString(decodeChars(""));
		tmp[115] = decodeString(decodeChars(""));
		tmp[116] = decodeString(decodeChars(""));
		tmp[117] = decodeString(decodeChars(""));
		tmp[118] = decodeString(decodeChars(""));
		tmp[119] = decodeString(decodeChars(""));
		tmp[120] = decodeString(decodeChars(""));
		tmp[121] = decodeString(decodeChars(""));
		tmp[122] = decodeString(decodeChars(""));
		tmp[123] = decodeString(decodeChars(""));
		tmp[124] = decodeString(decodeChars(""));
		tmp[125] = decodeString(decodeChars(""));
		tmp[126] = decodeString(decodeChars(""));
		tmp[127] = decodeString(decodeChars(""));
		tmp[128] = decodeString(decodeChars(""));
		tmp[129] = decodeString(decodeChars(""));
		tmp[130] = decodeString(decodeChars(""));
		tmp[131] = decodeString(decodeChars(""));
		tmp[132] = decodeString(decodeChars(""));
		tmp[133] = decodeString(decodeChars(""));
		tmp[134] = decodeString(decodeChars(""));
		tmp[135] = decodeString(decodeChars(""));
		tmp[136] = decodeString(decodeChars(""));
		tmp[137] = decodeString(decodeChars(""));

		strings = tmp;
		log = LoggerFactory.getLogger(decodeString(decodeChars("")));
	}
}
