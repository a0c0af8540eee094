/*
 * Builds a jar-format export of a solution and the modules it references, writing XML entries,
 * serialized table data, media blobs and a final checksum entry to one stream. writeSolution
 * drives the whole export: it opens one jar entry after another and calls the private writers in a
 * fixed order. Those writers fill a shared ExportContext with tables, media, style names, revision
 * numbers and i18n data sources, and later writers read what earlier ones recorded. Most entries
 * that go through the buffered writer have their digest recorded, and writeSolution folds those
 * digests into the closing checksum entry. exportSolutionToFile wraps writeSolution, optionally
 * encrypting the output, and deletes the file when anything fails.
 */
package com.pritalia.j2db.server.xmlimport;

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
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.server.transaction.DatabaseUUIDResolver;
import com.pritalia.j2db.server.transaction.TransactionConnection;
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
 * Implements IXMLExporter; one instance holds the repository, user manager, data server and user
 * channel it was built with, plus the ignoreMissingTables flag that each writeSolution call sets.
 */
public class SolutionXmlExporter implements IXMLExporter
{

	/**
	 * Assigned as the last step of the static initializer, after every string constant has been
	 * built, so logging is only usable once class loading has finished.
	 */
	private static Logger log;

	/**
	 * Version of the export format, written in the header.
	 */
	public final static int XML_VERSION = 15;

	/**
	 * These six fragments are assigned in the static initializer and start the XML documents; each
	 * XML writer emits XML_DECLARATION followed by its own DTD before its root element.
	 */
	public final static String XML_DECLARATION;
	public final static String VERSION_DTD;
	public final static String ROOT_OBJECT_DTD;
	public final static String REVISION_INFO_DTD;
	public final static String SECURITY_INFO_DTD;
	public final static String USER_INFO_DTD;

	/**
	 * Source of content specs, servers, media blobs and active root objects; when it is a
	 * CompactingRepository, several writers switch to database-backed lookups.
	 */
	private final AbstractRepository repository;
	private final Properties properties;
	private final IDataServer dataServer;
	private final String clientId;
	private final IUserManager userManager;
	private final IXMLExportI18NHelper i18nHelper;
	private final IXMLExportUserChannel userChannel;

	/**
	 * Set at the start of every writeSolution call from whether a metadata or table definition
	 * manager was supplied; while true, writePersist and writeI18nFiles report or throw less for
	 * tables that cannot be found.
	 */
	private boolean ignoreMissingTables = false;

	/**
	 * The repository and user channel are required and rejected when null; the other arguments are
	 * stored as given and only dereferenced by the writers that use them.
	 */
	public SolutionXmlExporter(AbstractRepository r, IUserManager un, IXMLExportUserChannel uc, Properties p, IDataServer dataServer, String clientId,
		IXMLExportI18NHelper i18NHelper)
	{
		if (r == null) throw new IllegalArgumentException(strings[73]);
		if (uc == null) throw new IllegalArgumentException(strings[74]);
		userChannel = uc;
		repository = r;
		userManager = un;
		properties = p;
		this.dataServer = dataServer;
		this.clientId = clientId;
		this.i18nHelper = i18NHelper;
	}

	/**
	 * Writes the version document: XML declaration, DTD, then XML_VERSION, a fixed number, the
	 * given name value and the release number between constant fragments; writeSolution passes its
	 * specVersion and specReleaseNumber here.
	 */
	private void writeHeader(BufferedWriter foutput, String solutionName, int releaseNumber) throws IOException
	{
		foutput.write(XML_DECLARATION);
		foutput.write(VERSION_DTD);
		foutput.write(strings[122]);
		foutput.write(strings[129]);
		foutput.write(String.valueOf(XML_VERSION));
		foutput.write(strings[121]);
		foutput.write(strings[123]);
		foutput.write(String.valueOf(46));
		foutput.write(strings[128]);
		foutput.write(strings[126]);
		foutput.write(solutionName);
		foutput.write(strings[131]);
		foutput.write(strings[124]);
		foutput.write(String.valueOf(releaseNumber));
		foutput.write(strings[130]);
		foutput.write(strings[125]);
		// The flush pushes the buffered text through the DigestOutputStream before writeSolution
		// reads the digest; without it the recorded checksum would miss the buffered tail.
		foutput.flush();

		userChannel.info(strings[127], 0);
	}

	/**
	 * Wraps one root object (a module or a style) in its own XML document, delegating the tree to
	 * writePersist; the shared writtenUuids set makes a UUID seen in an earlier root object fail
	 * here too.
	 */
	private void writeRootObject(BufferedWriter foutput, IRootObject obj, ExportContext context, Set<UUID> writtenUuids)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, IOException, RepositoryException, SQLException
	{

		foutput.write(XML_DECLARATION);
		foutput.write(ROOT_OBJECT_DTD);
		foutput.write(strings[52]);
		foutput.write(strings[58]);
		foutput.write(obj.getName());
		foutput.write(strings[13]);
		// Writing the tree also fills context.persistUuids for this root object, which
		// writeRevisionInfo needs afterwards, so this must run before the matching revision info
		// entry.
		writePersist(foutput, obj, context, strings[56], writtenUuids);
		foutput.write(strings[54]);
		foutput.flush();

		userChannel.info(strings[53] + RepositoryHelper.getObjectTypeName(obj.getTypeID()) + strings[55] + obj.getName() + strings[57], 1);
	}


	/**
	 * Recursively writes one persist and its children as XML, one element per content-spec
	 * property of its type, and records side data in the context: revision numbers, media
	 * references, style names and the tables it uses.
	 */
	private void writePersist(BufferedWriter foutput, IPersist persist, ExportContext context, String indent, Set<UUID> writtenUuids)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, IOException, RepositoryException, SQLException
	{
		// The UUID is claimed before the type checks below, so even a persist that is then skipped
		// blocks a later persist with the same UUID; a repeat aborts the whole export.
		if (!writtenUuids.add(persist.getUUID()))
		{
			throw new IllegalStateException(strings[119] + persist.getUUID());
		}
		int typeID = persist.getTypeID();
		// Persists of type 48 are not written at all, and neither are their children.
		if (typeID == 48)
		{
			return;
		}
		// Type 39 persists are treated as TableNode; an empty one is left out together with its
		// children.
		if (typeID == 39)
		{
			if (((TableNode)persist).isEmpty())
			{
				return; // don't export table nodes without any real table node
			}
		}

		// Revision numbers are grouped per root object UUID and keyed by the persist UUID string;
		// only positive revisions are kept, so a persist with revision 0 does not appear in the
		// revision info document.
		String uuidStr = persist.getUUID().toString();
		UUID rootObjectUuid = persist.getRootObject().getUUID();
		Map<String, Integer> uuidMap = context.persistUuids.get(rootObjectUuid);
		if (uuidMap == null)
		{
			uuidMap = new HashMap<String, Integer>();
			context.persistUuids.put(rootObjectUuid, uuidMap);
		}
		if (persist.getRevisionNumber() > 0) uuidMap.put(uuidStr, new Integer(persist.getRevisionNumber()));

		foutput.write(indent);
		foutput.write(strings[108]);
		foutput.write(uuidStr);
		foutput.write(strings[106]);
		foutput.write(String.valueOf(typeID));
		foutput.write(strings[64]);

		// Only a CompactingRepository provides a TransactionConnection; the connection is borrowed
		// from the root object's change handler and handed back in the finally block.
		Connection connection = null;
		TransactionConnection tc = null;
		DatabaseUUIDResolver uuidResolver = null;
		try
		{
			MetaData md = persist.getMetaData();
			// Getter methods are looked up once per persist by introspecting its MetaData; without
			// MetaData the map is empty.
			Map<String, Method> methods = md != null ? repository.getGettersViaIntrospection(md) : Collections.<String, Method> emptyMap();

			// The resolver lets convertObjectToArgumentString turn stored references into UUIDs
			// using this persist's ID and revision; for other repositories it stays null.
			if (repository instanceof CompactingRepository)
			{
				tc = (TransactionConnection)persist.getRootObject().getChangeHandler();
				connection = tc.getConnection();
				uuidResolver = new DatabaseUUIDResolver(connection, persist.getID(), persist.getRevisionNumber());
			}

			ContentSpec cs = repository.getContentSpec();
			Iterator elements = cs.getPropertiesForObjectType(typeID);
			while (elements.hasNext())
			{
				ContentSpec.Element element = (ContentSpec.Element)elements.next();
				if (element.isDeprecated())
				{
					continue;
				}

				int contentId = element.getContentID();
				int elementType = element.getTypeID();
				String nextName = element.getName();
				Object source;
				Method method = null;
				// Metadata elements are read through the introspected getter by property name,
				// others through AbstractBase.getProperty on the persist itself.
				if (element.isMetaData())
				{
					source = md;
					method = methods.get(nextName);
				}
				else
				{
					source = persist;
					// A property the persist does not hold is skipped, except elements of type 2,
					// which always reach the media handling below.
					if (!((AbstractBase)source).hasProperty(nextName) && elementType != 2)
					{
						continue;
					}
				}
				Object globalValue = null;
				Object value;
				if (element.isMetaData())
				{
					value = method.invoke(source, (Object[])null);
				}
				else
				{
					value = ((AbstractBase)source).getProperty(nextName);
				}
				// The value of content ID 281 is never exported; it is forced to null before
				// conversion, so it is written as an empty element unless that element is
				// required, in which case the export stops.
				if (contentId == 281)
				{
					value = null;
				}
				// All property types go through the repository's string conversion; a null result
				// means nothing to write, and the cases below may still replace or null the string
				// for specific element types.
				String valueStr = repository.convertObjectToArgumentString(elementType, value, persist.getID(), persist.getRevisionNumber(), contentId,
					uuidResolver);

				// A required property with no value is logged with the source's property map and
				// then aborts the export.
				if (valueStr == null)
				{
					if (element.isRequired())
					{
						Debug.error(strings[120] + nextName + "" + ((AbstractBase)source).getPropertiesMap());
						throw new RuntimeException(strings[112]);
					}
				}
				else if (elementType == 2)
				{
					// With a CompactingRepository the converted value is a media ID. The first
					// persist that references a given ID lends its own UUID as the media key, and
					// later references reuse it. Example: persists P1 and P2 both naming media 5
					// each write P1's UUID, and mediaIds maps 5 to that UUID.
					if (repository instanceof CompactingRepository)
					{
						// Integer.valueOf throws NumberFormatException if the converted string is
						// not numeric, which ends the export.
						Integer mediaId = Integer.valueOf(valueStr);
						if (mediaId.intValue() > 0)
						{
							valueStr = (String)context.mediaIds.get(mediaId);
							if (valueStr == null)
							{
								valueStr = uuidStr;
								context.mediaIds.put(mediaId, valueStr);
							}
						}
						else
						{
							valueStr = null; // The image is the 'null' image. Do not output it.
						}
					}
					// NON compacting
					else if (source instanceof Media)
					{
						Media mi = (Media)source;
						valueStr = mi.getUUID().toString();
						context.mediaIds.put(valueStr, mi.getMediaData());
					}
					else
					{
						valueStr = null;
					}
				}
				else if (elementType == 10)
				{
					// Style references are gathered here so writeSolution can export each named
					// style after the modules.
					context.styleNames.add(valueStr);
				}
				else if (elementType == 9)
				{
					// Elements of type 9 name a table; each supported persist type checks that the
					// table really belongs to its server, warns when a named table is missing, and
					// registers the table through exportTable, which ignores null.
					if (typeID == 3)
					{
						Form f = (Form)persist;
						Table table = f.getTable();
						if (table != null && !table.getServerName().equals(f.getServerName()))
						{
							throw new RepositoryException(strings[113] + persist.getRootObject().getName() + strings[101] + f.getServerName() + strings[99] +
								f.getName() + strings[57]);
						}

						// A missing table for a form is only reported, not fatal, and only when
						// ignoreMissingTables is false.
						if (!ignoreMissingTables && table == null && f.getTableName() != null && !"".equals(f.getTableName()))
						{
							userChannel.info(strings[118] + f.getName() + strings[109] + f.getTableName() + strings[57], 2);
						}

						exportTable(context, table);
					}
					else if (typeID == 22)
					{
						Relation r = (Relation)persist;

						// A relation refers to two tables, primary then foreign, resolved from
						// their data source strings; each is checked and registered the same way.
						Table t = null;
						String dataSource = r.getPrimaryDataSource();
						String[] names = DataSourceUtilsBase.getDBServernameTablename(dataSource);
						if (names != null)
						{
							IServer server = repository.getServer(names[0]);
							if (server != null)
							{
								t = (Table)server.getTable(names[1]);
							}
						}
						// names is not null here, because a non-null t implies the lookup above
						// succeeded.
						if (t != null && !t.getServerName().equals(names[0]))
						{
							throw new RepositoryException(strings[113] + persist.getRootObject().getName() + strings[101] + names[0] + strings[107] +
								r.getName() + strings[57]);
						}

						if (!ignoreMissingTables && t == null && names != null && names[1] != null && !"".equals(names[1]))
						{
							userChannel.info(strings[102] + r.getName() + strings[109] + names[1] + strings[57], 2);
						}

						exportTable(context, t);

						// Resetting t keeps the primary table from standing in for an unresolved
						// foreign one.
						t = null;
						dataSource = r.getForeignDataSource();
						names = DataSourceUtilsBase.getDBServernameTablename(dataSource);
						if (names != null)
						{
							IServer server = repository.getServer(names[0]);
							if (server != null)
							{
								t = (Table)server.getTable(names[1]);
							}
						}
						if (t != null && !t.getServerName().equals(names[0]))
						{
							throw new RepositoryException(strings[113] + persist.getRootObject().getName() + strings[101] + names[0] + strings[107] +
								r.getName() + strings[57]);
						}

						if (!ignoreMissingTables && t == null && names != null && names[1] != null && !"".equals(names[1]))
						{
							userChannel.info(strings[102] + r.getName() + strings[109] + names[1] + strings[57], 2);
						}

						exportTable(context, t);
					}
					else if (typeID == 39)
					{
						TableNode node = (TableNode)persist;
						IServer server = repository.getServer(node.getServerName());
						if (server == null)
						{
							// Unlike forms and relations, a table node whose server or table
							// cannot be found is fatal unless ignoreMissingTables is set.
							if (!ignoreMissingTables)
							{
								throw new RepositoryException(strings[113] + persist.getRootObject().getName() + strings[104] + node.getTableName() +
									strings[116] + node.getServerName() + strings[57]);
							}
						}
						else
						{
							Table table = (Table)server.getTable(node.getTableName());
							if (table != null)
							{
								if (!table.getServerName().equals(node.getServerName()))
								{
									throw new RepositoryException(strings[113] + persist.getRootObject().getName() + strings[101] + node.getServerName() +
										strings[114]);
								}

								exportTable(context, table);
							}
							else
							{
								if (!ignoreMissingTables)
								{
									throw new RepositoryException(strings[113] + persist.getRootObject().getName() + strings[103] + node.getTableName() +
										strings[49] + node.getServerName() + strings[57]);
								}
							}
						}
					}
					else if (typeID == 34)
					{
						ValueList v = (ValueList)persist;
						// Only value lists with type 1 and database values type 2 name a table
						// here; other value lists register nothing, and a missing server is passed
						// over without a message.
						if (v.getValueListType() == 1 && v.getDatabaseValuesType() == 2)
						{
							IServer server = repository.getServer(v.getServerName());
							if (server != null)
							{
								Table table = (Table)server.getTable(v.getTableName());
								if (table != null && !table.getServerName().equals(v.getServerName()))
								{
									throw new RepositoryException(strings[113] + persist.getRootObject().getName() + strings[101] + v.getServerName() +
										strings[115] + v.getName() + strings[57]);
								}

								if (!ignoreMissingTables && table == null && v.getTableName() != null && !"".equals(v.getTableName()))
								{
									userChannel.info(strings[111] + v.getName() + strings[109] + v.getTableName() + strings[57], 2);
								}

								exportTable(context, table);
							}
						}
					}
					else if (typeID != 43)
					{
						throw new RepositoryException(strings[117] + persist);
					}
				}

				// Metadata properties are only written when the content spec says the value needs
				// updating; other properties are always written, with empty content when valueStr
				// is null.
				if (element.isMetaData() && !cs.mustUpdateValue(contentId, valueStr))
				{
					continue;
				}

				foutput.write(indent);
				foutput.write(strings[105]);
				foutput.write(String.valueOf(contentId));
				foutput.write(strings[87]);
				if (valueStr != null)
				{
					foutput.write(XMLUtils.toPCDATA(valueStr));
				}
				foutput.write(strings[100]);
			}

			// Children are written inside this element with one more indent step, sharing the same
			// context and UUID set.
			if (persist instanceof ISupportChilds)
			{
				Iterator children = ((ISupportChilds)persist).getAllObjects();
				while (children.hasNext())
				{
					IPersist child = (IPersist)children.next();
					writePersist(foutput, child, context, indent + strings[56], writtenUuids);
				}
			}
		}
		finally
		{
			// tc is only assigned for a CompactingRepository, the same condition checked here, so
			// the release never sees a null handler; an exception before the connection was taken
			// still calls it with a null connection.
			if (repository instanceof CompactingRepository)
			{
				tc.releaseOrThrow(connection);
			}
		}
		// The closing tag is written after the finally block, so on any exception the element
		// stays unclosed, but the export fails anyway.
		foutput.write(indent);
		foutput.write(strings[110]);
	}

	/**
	 * Writes the revision info document for one root object from the revisions writePersist
	 * recorded; for a CompactingRepository it also loads, per persist UUID, one export string per
	 * server from the database.
	 */
	private void writeRevisionInfo(BufferedWriter foutput, IRootObject rootObject, ExportContext context) throws IOException, RepositoryException, SQLException
	{
		Map<String, Map<String, String>> uuidAtServerExportMap = new HashMap<String, Map<String, String>>();
		Map<String, Integer> uuidRevisionMap = context.persistUuids.get(rootObject.getUUID());
		// No entry means writePersist never ran for this root object, which the caller must do
		// first.
		if (uuidRevisionMap == null)
		{
			throw new RepositoryException(strings[86] + rootObject.getName() + strings[80] + rootObject.getUUID());
		}
		// One prepared statement is reused for every UUID by rebinding parameter 1; results are
		// grouped as server name to (UUID to export string), and a UUID without rows adds nothing.
		if (repository instanceof CompactingRepository)
		{
			Connection connection = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try
			{
				connection = ((CompactingRepository)repository).openConnection();
				ps = connection.prepareStatement(strings[85] + repository.getRepositoryUUID() + strings[81]);
				for (String uuid : uuidRevisionMap.keySet())
				{
					ps.setString(1, uuid);
					rs = ps.executeQuery();
					while (rs.next())
					{
						String serverName = rs.getString(1);
						String exportStr = rs.getString(2);
						Map<String, String> exportMap = uuidAtServerExportMap.get(serverName);
						if (exportMap == null)
						{
							exportMap = new HashMap<String, String>();
							uuidAtServerExportMap.put(serverName, exportMap);
						}
						exportMap.put(uuid, exportStr);
					}
					// The result set is closed and nulled on each pass so the finally block only
					// closes one still open after an exception.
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

		// The repository UUID is written twice, once as an attribute of the root element and once
		// as the name of the first block, which lists UUID to revision pairs.
		foutput.write(XML_DECLARATION);
		foutput.write(REVISION_INFO_DTD);
		foutput.write(strings[77]);
		foutput.write(strings[79]);
		foutput.write(repository.getRepositoryUUID().toString());
		foutput.write(strings[89]);
		foutput.write(strings[82]);
		foutput.write(repository.getRepositoryUUID().toString());
		foutput.write(strings[64]);
		// The order of the pairs follows the HashMap, so it may change between runs.
		for (Map.Entry<String, Integer> entry : uuidRevisionMap.entrySet())
		{
			foutput.write(strings[88]);
			foutput.write(entry.getKey());
			foutput.write(strings[87]);
			foutput.write(entry.getValue().toString());
			foutput.write(strings[76]);
		}
		foutput.write(strings[84]);
		// Each server then gets its own block of UUID to export string pairs; for a non-compacting
		// repository this map is empty and no server blocks are written.
		for (Map.Entry<String, Map<String, String>> entry : uuidAtServerExportMap.entrySet())
		{
			String serverName = entry.getKey();
			foutput.write(strings[82]);
			foutput.write(serverName);
			foutput.write(strings[64]);
			for (Map.Entry<String, String> uuidEntry : entry.getValue().entrySet())
			{
				String uuid = uuidEntry.getKey();
				String exportStr = uuidEntry.getValue();
				foutput.write(strings[88]);
				foutput.write(uuid);
				foutput.write(strings[87]);
				foutput.write(exportStr);
				foutput.write(strings[76]);
			}
			foutput.write(strings[84]);
		}

		foutput.write(strings[78]);
		foutput.flush();
		userChannel.info(strings[83], 0);
	}

	/**
	 * Writes one jar entry per registered table holding its rows as Java serialization, reading
	 * the rows through the data server with a row limit; entries are ordered by server/table file
	 * name.
	 */
	private void writeTableData(JarOutputStream jos, ExportContext context, int maxRowCount, boolean withMetaData, ITableDefinitionsManager tableDefManager)
		throws IOException, PritaliaException
	{
		Map<String, Table> sortedMap = new TreeMap<String, Table>();
		Iterator<Map<String, Table>> it = context.tablesByServer.values().iterator();
		while (it.hasNext())
		{
			Iterator<Table> tbIt = (it.next()).values().iterator();
			while (tbIt.hasNext())
			{
				Table tbl = tbIt.next();
				// When metadata is included, tables marked as metadata that can be marked are
				// skipped here and not written as table data.
				if (withMetaData && tbl.isMarkedAsMetaData() && MetaDataUtils.canBeMarkedAsMetaData(tbl))
				{
					continue;
				}
				// The TreeMap key is also the entry file name, which sorts entries by server and
				// then table; two tables with the same server and name collapse to one.
				sortedMap.put(tbl.getServerName() + '/' + tbl.getName() + strings[92], tbl);
			}
		}

		Iterator<Map.Entry<String, Table>> tableIt = sortedMap.entrySet().iterator();
		while (tableIt.hasNext())
		{
			Map.Entry<String, Table> entry = tableIt.next();
			String fileName = entry.getKey().toString();

			Table table = entry.getValue();

			DatabaseServer server = (DatabaseServer)repository.getServer(table.getServerName());
			// A table whose server is missing, disabled or invalid stops the whole export before
			// its entry is opened.
			if (server == null || !server.getConfig().isEnabled() || !server.isValid())
			{
				throw new RepositoryException(strings[91] + table.getServerName() + strings[95] + table.getName() + "");
			}

			// Each entry gets a fresh ObjectOutputStream with its own stream header; it is only
			// flushed, never closed, because closing it would close the jar stream too.
			jos.putNextEntry(new JarEntry(strings[94] + fileName));
			ObjectOutputStream oos = new ObjectOutputStream(jos);

			Collection<?> columns;
			// With a table definition manager the columns come from the matching TableDef of that
			// server; if none matches by name the list stays empty and no columns are selected.
			if (tableDefManager != null)
			{
				// Collections.emptyList is used as a placeholder so columns is never null in the
				// loop below.
				columns = Collections.emptyList();
				List<TableDef> l = tableDefManager.getServerTableDefs().get(server.getName());
				if (l != null)
				{
					for (TableDef td : l)
					{
						if (td.name.equals(table.getName()))
						{
							columns = td.columnInfoDefSet;
							break;
						}
					}
				}
			}
			else
			{
				columns = table.getColumns();
			}
			List<String> filter = new ArrayList<String>();
			QuerySelect sqlSelect = new QuerySelect(new QueryTable(table.getSQLName(), table.getDataSource(), table.getCatalog(), table.getSchema()));
			for (Object colObj : columns)
			{
				Column col;
				if (colObj instanceof Column)
				{
					// non metadata
					col = (Column)colObj;
				}
				else
				{
					// metadata
					ColumnInfoDef columnInfoDef = (ColumnInfoDef)colObj;
					col = table.getColumn(columnInfoDef.name);
					if (col == null)
					{
						throw new RepositoryException(strings[93] + table.getName() + strings[49] + server.getName() + strings[90] + columnInfoDef.name + "");
					}
				}
				// Each chosen column is both selected and remembered by SQL name, keeping the name
				// list in the same order as the values in each row.
				sqlSelect.addColumn(new QueryColumn(sqlSelect.getTable(), col.getID(), col.getSQLName(), col.getType(), col.getLength(), col.getScale()));
				filter.add(col.getSQLName());
			}

			// Rows come back through performCustomQuery from offset 0, limited to maxRowCount; the
			// count actually written is the dataset's own row count.
			IDataSet dataset = dataServer.performCustomQuery(clientId, table.getServerName(), table.getName(), null, sqlSelect, null, 0, maxRowCount);

			int rowCount = 0;
			// The entry layout is: table SQL name, row count, column count, array of column names,
			// then one Object array per row; a reader must consume them in this order.
			oos.writeObject(table.getSQLName());
			oos.writeInt(rowCount = dataset.getRowCount());
			oos.writeInt(filter.size());
			oos.writeObject(filter.toArray(new String[filter.size()]));
			for (int i = 0; i < rowCount; i++)
			{
				Object[] arr = dataset.getRow(i);
				oos.writeObject(arr); // dataset is serializable
			}
			oos.flush();
			jos.closeEntry();
		}
	}

	/**
	 * Writes one entry per MetadataDef with its stored table metadata string, used instead of
	 * writeTableMetaData when a metadata definition manager is given.
	 */
	private void writeMetadataDefs(JarOutputStream jos, IMetadataDefManager mDefManager) throws IOException, PritaliaException
	{
		for (MetadataDef def : mDefManager.getMetadataDefsList())
		{
			if (def == null) continue;
			// names[0] is the server and names[1] the table taken from the definition's data
			// source; both go into the message and the entry path.
			String[] names = DataSourceUtils.getDBServernameTablename(def.dataSource);
			String metaData = def.tableMetaData;
			// A definition without metadata text aborts the export instead of writing an empty
			// entry.
			if (metaData == null)
			{
				throw new RepositoryException(strings[45] + names[1] + strings[49] + names[0] + strings[48]);
			}

			jos.putNextEntry(new JarEntry(strings[50] + names[0] + '/' + names[1] + strings[51]));
			ObjectOutputStream oos = new ObjectOutputStream(jos);
			oos.writeObject(metaData); // metadata is a string
			oos.flush();
			jos.closeEntry();
		}
	}

	/**
	 * Writes the metadata of every registered table that is marked as metadata, fetched from the
	 * user channel, one serialized string per jar entry under server/table.
	 */
	private void writeTableMetaData(JarOutputStream jos, ExportContext context) throws IOException, PritaliaException
	{
		for (Map<String, Table> tbMap : context.tablesByServer.values())
		{
			for (Table table : tbMap.values())
			{
				if (table.isMarkedAsMetaData())
				{
					// The user channel provides the metadata text; null for a marked table aborts
					// the export.
					String metaData = userChannel.getTableMetaData(table);
					if (metaData == null)
					{
						throw new RepositoryException(strings[45] + table.getName() + strings[49] + table.getServerName() + strings[48]);
					}

					jos.putNextEntry(new JarEntry(strings[50] + table.getServerName() + '/' + table.getName() + strings[51]));
					ObjectOutputStream oos = new ObjectOutputStream(jos);
					oos.writeObject(metaData); // metadata is a string
					oos.flush();
					jos.closeEntry();
				}
			}
		}
	}

	/**
	 * Writes the database info document straight from table definitions, converting each server's
	 * list to a set before handing it to DatabaseInfoXmlWriter.
	 */
	public static void exportDatabaseInfoWithTableDefManager(BufferedWriter foutput, Map<String, List<TableDef>> serverTableDefMap, InfoChannel channel)
		throws IOException
	{
		Map<String, Set<TableDef>> convertedTableDefList = new HashMap<String, Set<TableDef>>();
		for (Map.Entry<String, List<TableDef>> entry : serverTableDefMap.entrySet())
		{
			String serverName = entry.getKey();
			List<TableDef> tblDef = entry.getValue();
			// Collecting into a HashSet drops TableDefs that are equal to one another, so
			// duplicates in a server's list appear once.
			Set<TableDef> tableSet = new HashSet<TableDef>();
			tableSet.addAll(tblDef);
			convertedTableDefList.put(serverName, tableSet);
		}
		DatabaseInfoXmlWriter dsInfo = new DatabaseInfoXmlWriter();
		foutput.write(dsInfo.toXml(convertedTableDefList));
		foutput.flush();

		channel.info(strings[15], 0);
	}


	/**
	 * Builds TableDef and ColumnInfoDef records from live Table objects, grouped by server name,
	 * and writes them as the database info document; used when no table definition manager is
	 * given.
	 */
	public static void exportDatabaseInfo(BufferedWriter foutput, Map<String, Map<String, Table>> tables, InfoChannel channel) throws IOException
	{
		Map<String, Set<TableDef>> tableDefs = new HashMap<String, Set<TableDef>>();
		for (Map.Entry<String, Map<String, Table>> entry : tables.entrySet())
		{
			String serverName = entry.getKey();
			Map<String, Table> tbMap = entry.getValue();
			Set<TableDef> tableSet = new HashSet<TableDef>();
			tableDefs.put(serverName, tableSet);

			for (Table t : tbMap.values())
			{
				TableDef td = new TableDef();
				tableSet.add(td);
				td.name = t.getName();
				// A table type of 0 is left at its default; any other type is copied and reported
				// to the channel with its name from Table.getTableTypeAsString.
				if (t.getTableType() != 0)
				{
					td.tableType = t.getTableType();
					channel.info(strings[45] + t.getName() + strings[47] + t.getServerName() + strings[44] + Table.getTableTypeAsString(t.getTableType()) +
						strings[43], 2);
				}
				td.isMetaData = t.isMarkedAsMetaData();
				// Every column gets a definition with its name, configured type, flags and
				// nullability; the detailed settings are only copied when the column has saved
				// ColumnInfo.
				Iterator<Column> it = t.getColumns().iterator();
				while (it.hasNext())
				{
					Column column = it.next();
					ColumnInfoDef columnDef = new ColumnInfoDef();
					td.columnInfoDefSet.add(columnDef);
					columnDef.name = column.getName();
					columnDef.columnType = column.getConfiguredColumnType();
					columnDef.flags = column.getFlags();
					columnDef.allowNull = column.getAllowNull();

					ColumnInfo savedColumnInfo = column.getColumnInfo();
					if (savedColumnInfo != null)
					{
						columnDef.autoEnterType = savedColumnInfo.getAutoEnterType();
						columnDef.autoEnterSubType = savedColumnInfo.getAutoEnterSubType();
						columnDef.preSequenceChars = savedColumnInfo.getPreSequenceChars();
						columnDef.postSequenceChars = savedColumnInfo.getPostSequenceChars();
						columnDef.databaseSequenceName = savedColumnInfo.getDatabaseSequenceName();
						columnDef.sequenceStepSize = savedColumnInfo.getSequenceStepSize();
						columnDef.defaultValue = savedColumnInfo.getDefaultValue();
						columnDef.lookupValue = savedColumnInfo.getLookupValue();
						columnDef.titleText = savedColumnInfo.getTitleText();
						columnDef.description = savedColumnInfo.getDescription();
						columnDef.foreignType = savedColumnInfo.getForeignType();
						columnDef.validatorProperties = savedColumnInfo.getValidatorProperties();
						columnDef.validatorName = savedColumnInfo.getValidatorName();
						columnDef.converterProperties = savedColumnInfo.getConverterProperties();
						columnDef.converterName = savedColumnInfo.getConverterName();
						columnDef.defaultFormat = savedColumnInfo.getDefaultFormat();
						columnDef.elementTemplateProperties = savedColumnInfo.getElementTemplateProperties();
						columnDef.dataProviderID = savedColumnInfo.getDataProviderID();
						columnDef.containsMetaData = savedColumnInfo.getContainsMetaData();
						columnDef.compatibleColumnTypes = savedColumnInfo.getCompatibleColumnTypes();
					}
				}
			}
		}

		// The document is written in one piece and flushed so writeSolution's digest covers all of
		// it.
		DatabaseInfoXmlWriter dsInfo = new DatabaseInfoXmlWriter();
		foutput.write(dsInfo.toXml(tableDefs));
		foutput.flush();

		channel.info(strings[46], 0);
	}

	/**
	 * Writes one security document for a root object: for every group of the client, the access
	 * values of that group on the root object's ID and release.
	 */
	private void writeSecurityInfo(BufferedWriter foutput, IRootObject rootObject, ExportContext context) throws IOException, PritaliaException
	{
		foutput.write(XML_DECLARATION);
		foutput.write(SECURITY_INFO_DTD);
		foutput.write(strings[72]);
		foutput.write(rootObject.getUUID().toString());
		foutput.write(strings[64]);

		// Group names are read from column 1 of each row.
		IDataSet groups = userManager.getGroups(clientId);
		for (int g = 0; g < groups.getRowCount(); g++)
		{
			Object[] row = groups.getRow(g);
			String groupName = (String)row[1];
			foutput.write(strings[67]);
			foutput.write(strings[11]);
			foutput.write(XMLUtils.toPCDATA(groupName));
			foutput.write(strings[13]);
			foutput.write(strings[66]);
			foutput.write(strings[59]);

			// The access map is queried per group; its keys are either UUIDs of elements or
			// strings holding three tokens.
			Map<Object, Integer> securityItems = userManager.getSecurityAccess(clientId, new int[] { rootObject.getID() }, new int[] { rootObject.getReleaseNumber() }, new String[] { groupName });
			Iterator<Map.Entry<Object, Integer>> it = securityItems.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<Object, Integer> element = it.next();
				// UUID keys are written with their access value as is; other keys are split into
				// type, id and mode.
				if (element.getKey() instanceof UUID)
				{
					String uuid = element.getKey().toString();

					foutput.write(strings[62]);
					foutput.write(uuid);
					foutput.write(strings[64]);
					foutput.write(strings[61]);
					foutput.write(String.valueOf(element.getValue()));
					foutput.write(strings[68]);
					foutput.write(strings[70]);
				}
				else
				{
					// nextToken throws NoSuchElementException when a key has fewer than three
					// tokens, which aborts the export.
					StringTokenizer st = new StringTokenizer(element.getKey().toString(), "");
					String type = st.nextToken();
					String id = st.nextToken();
					String mode = st.nextToken();
					// only written when the context contains the referenced table
					if (context.containsTable(type, id))
					{
						foutput.write(strings[62]);
						foutput.write(type + "" + id + "" + mode);
						foutput.write(strings[64]);
						foutput.write(strings[63]);
						foutput.write(String.valueOf(element.getValue()));
						foutput.write(strings[69]);
						foutput.write(strings[70]);
					}
				}
			}
			foutput.write(strings[65]);
		}
		foutput.write(strings[71]);
		foutput.flush();

		userChannel.info(strings[60], 0);
	}

	/**
	 * Writes the user document: every user of the client with UID, name, stored password hash and
	 * sorted group names.
	 */
	private void writeUserInfo(BufferedWriter foutput) throws IOException, PritaliaException
	{
		foutput.write(XML_DECLARATION);
		foutput.write(USER_INFO_DTD);
		foutput.write(strings[8]);

		// Keyed by UID in a TreeMap, so users appear in UID order, and a repeated UID keeps only
		// the last user read.
		Map<String, Object[]> sortedMap = new TreeMap<String, Object[]>();
		IDataSet users = userManager.getUsers(clientId);
		for (int i = 0; i < users.getRowCount(); i++)
		{
			Object[] row = users.getRow(i);
			// Column 1 holds the UID and column 0 the user name; the hash and groups are looked up
			// by user name.
			String uid = (String)row[1];
			String userName = (String)row[0];
			String passwordHash = userManager.getUserPasswordHash(clientId, userName);
			Set<String> groups = new TreeSet<String>();
			// The array holds hash, group set and name in that order, and the loop below reads
			// them back by the same positions.
			sortedMap.put(uid, new Object[] { passwordHash, groups, userName });
			String[] gs = userManager.getUserGroups(clientId, userName);
			for (String g : gs)
			{
				groups.add(g);
			}
		}

		Iterator<Map.Entry<String, Object[]>> iterator = sortedMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, Object[]> entry = iterator.next();
			String uid = entry.getKey();
			Object[] real = entry.getValue();
			String passwordHash = (String)real[0];
			Set<String> groups = (Set<String>)real[1];
			String userName = (String)real[2];

			foutput.write(strings[1]);
			foutput.write(strings[0]);
			foutput.write(XMLUtils.toPCDATA(userName));
			foutput.write(strings[5]);
			foutput.write(strings[11]);
			foutput.write(XMLUtils.toPCDATA(uid));
			foutput.write(strings[13]);
			foutput.write(strings[2]);

			// A user without a stored hash gets an empty password element.
			if (passwordHash != null) foutput.write(XMLUtils.toPCDATA(passwordHash));
			foutput.write(strings[9]);
			foutput.write(strings[14]);
			// Groups come from a TreeSet, so they are written sorted and without duplicates.
			Iterator<String> it = groups.iterator();
			while (it.hasNext())
			{
				String groupName = it.next();
				foutput.write(strings[7]);
				foutput.write(XMLUtils.toPCDATA(groupName));
				foutput.write(strings[4]);
			}
			foutput.write(strings[10]);
			foutput.write(strings[3]);
		}
		foutput.write(strings[12]);
		foutput.flush();

		userChannel.info(strings[6], 0);
	}

	/**
	 * Writes every media entry collected in the context as raw bytes and records each entry's
	 * digest by hand, because these bytes go straight to the jar stream and not through the
	 * digesting writer.
	 */
	private void writeMedia(JarOutputStream jos, String prefix, ExportContext context, MessageDigest chksumDigest, TreeMap<String, byte[]> existingChksums)
		throws IOException, RepositoryException
	{
		Iterator<? extends Map.Entry<?, ?>> it = context.mediaIds.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<?, ?> entry = it.next();
			byte[] bytes;
			String msg = ""; //$NON-NLS-1$
			String key;
			// The key and value types of mediaIds depend on the repository, matching how
			// writePersist filled them: Integer ID to UUID string for a CompactingRepository, UUID
			// string to bytes otherwise.
			if (repository instanceof CompactingRepository)
			{
				int mediaId = ((Integer)entry.getKey()).intValue();
				key = (String)entry.getValue();
				bytes = repository.getMediaBlob(mediaId);
				if (bytes == null)
				{
					msg = strings[136] + mediaId;
				}
			}
			else
			{
				key = (String)entry.getKey();
				bytes = (byte[])entry.getValue();
				if (bytes == null)
				{
					msg = strings[132] + key;
				}
			}

			// Missing bytes are logged and reported, and that media is skipped; the export goes
			// on.
			if (bytes == null)
			{
				log.error(msg);
				userChannel.info(strings[133] + key + strings[137], 3);
				continue;
			}

			// The entry name is built from the prefix, a fixed fragment, the key and a suffix; the
			// same name is the checksum map key.
			jos.putNextEntry(new JarEntry(prefix + strings[135] + key + strings[134]));

			// reset clears any leftover state so the digest covers only this blob.
			chksumDigest.reset();
			jos.write(bytes, 0, bytes.length);
			chksumDigest.update(bytes);
			existingChksums.put(prefix + strings[135] + key + strings[134], chksumDigest.digest());

			jos.closeEntry();
		}
	}

	/**
	 * Exports a solution to a file, creating missing parent folders and encrypting the stream when
	 * the user channel supplies a protection password; on any failure the partial file is deleted.
	 */
	public void exportSolutionToFile(Solution solution, File outputFile, String specVersion, int specReleaseNumber, boolean includeMetaData,
		boolean includeTableData, int tableDataRowLimit, boolean includeI18n, boolean includeSecurity, boolean includeImportedModules,
		boolean exportAllTables, ITableDefinitionsManager tableDefManager, IMetadataDefManager metaDataDefManager, boolean includeProjectData)
		throws RepositoryException
	{
		if (outputFile == null) throw new IllegalArgumentException(strings[75]);

		// deleteFile only turns false after writeSolution and the closes have succeeded, so every
		// exception path ends in the delete below.
		boolean deleteFile = true;
		FileOutputStream fos = null;
		CipherOutputStream cos = null;
		try
		{
			File parentFile = outputFile.getParentFile();
			if (parentFile != null && !parentFile.exists())
			{
				parentFile.mkdirs();
			}

			fos = new FileOutputStream(outputFile);

			if (userChannel.getProtectionPassword() != null)
			{
				// The cipher comes from CryptUtils using the password in encrypt mode; closing the
				// CipherOutputStream writes the final cipher block before the file is closed.
				cos = new CipherOutputStream(fos, CryptUtils.createCipher(userChannel.getProtectionPassword(), Cipher.ENCRYPT_MODE));
				OutputStream stream = cos;
				writeSolution(solution, stream, specVersion, specReleaseNumber, includeMetaData, includeTableData, tableDataRowLimit, includeI18n,
					includeSecurity, includeImportedModules, exportAllTables, tableDefManager, metaDataDefManager, includeProjectData);
				cos.close();
			}
			else
			{
				OutputStream stream = fos;
				writeSolution(solution, stream, specVersion, specReleaseNumber, includeMetaData, includeTableData, tableDataRowLimit, includeI18n,
					includeSecurity, includeImportedModules, exportAllTables, tableDefManager, metaDataDefManager, includeProjectData);
			}

			// Closing the file stream here reports close failures as an export failure instead of
			// swallowing them.
			fos.close();

			deleteFile = false;
		}
		catch (IOException ex)
		{
			throw new RepositoryException(ex);
		}
		catch (Exception ex)
		{
			throw new RepositoryException(ex);
		}
		finally
		{
			// On failure both streams are closed quietly before the delete, since an open stream
			// can stop the file from being deleted on some platforms.
			if (deleteFile)
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException ex2)
					{
					}
				}
				if (cos != null)
				{
					try
					{
						cos.close();
					}
					catch (IOException ex2)
					{
					}
				}
				outputFile.delete();
			}
		}
	}

	/**
	 * Writes the solution, its included modules and the selected extras as a jar to the given stream.
	 */
	public void writeSolution(Solution solution, OutputStream os, String specVersion, int specReleaseNumber, boolean includeMetaData, boolean includeTableData,
		int tableDataRowLimit, boolean includeI18n, boolean includeSecurity, boolean includeImportedModules, boolean exportAllTables,
		ITableDefinitionsManager tableDefManager, IMetadataDefManager metadataDefManager, boolean includeProjectData) throws RepositoryException
	{
		// Supplying either definition manager means tables are described from definitions instead
		// of live servers, so missing tables are tolerated for this run.
		ignoreMissingTables = metadataDefManager != null || tableDefManager != null;

		if (solution == null) throw new IllegalArgumentException(strings[41]);

		if (os == null) throw new IllegalArgumentException(strings[33]);

		try
		{
			// A TreeMap keeps entry checksums ordered by entry name; writeMedia relies on it being
			// a TreeMap and the final digest relies on the order.
			Map<String, byte[]> xCheckSums = new TreeMap<String, byte[]>();

			// References to other modules.
			Map<String, Solution> referencedModules = new HashMap<String, Solution>();
			// The map is created as a HashMap because collectReferencedModules requires one; it
			// ends up holding every module reachable through references.
			collectReferencedModules(solution, (HashMap<String, Solution>)referencedModules);
			referencedModules.remove(solution.getName()); // remove main solution if it was referenced by recursive modules

			SortedList<String> includeList;
			SortedList<String> moduleNameList = new SortedList<String>(referencedModules.keySet());
			// The user channel chooses which referenced modules to include only when imported
			// modules are wanted and some exist; otherwise just the main solution is exported.
			if (includeImportedModules && moduleNameList.size() > 0)
			{
				includeList = (SortedList<String>)userChannel.getModuleIncludeList(moduleNameList);
			}
			else
			{
				includeList = new SortedList<String>();
			}
			// A null include list from the user channel ends the export with repository error 403.
			if (includeList == null)
			{
				throw new RepositoryException(403);
			}

			// All text goes through foutput, which writes via a DigestOutputStream into the jar,
			// so chksumDigest sees exactly the bytes written between a reset and a digest call.
			JarOutputStream jos = new JarOutputStream(os);
			MessageDigest chksumDigest = MessageDigest.getInstance(strings[18]);
			BufferedWriter foutput = new BufferedWriter(new OutputStreamWriter(new DigestOutputStream(jos, chksumDigest), strings[25]));

			// Each digested entry follows the same sequence: open entry, reset digest, write and
			// flush, store digest under the entry name, close entry.
			jos.putNextEntry(new JarEntry(strings[38]));
			chksumDigest.reset();
			writeHeader(foutput, specVersion, specReleaseNumber);
			xCheckSums.put(strings[38], chksumDigest.digest());
			jos.closeEntry();

			// The main solution is added to the include list and the module map only after the
			// user's choice, so it cannot be deselected and is found by name in the loop below.
			includeList.add(solution.getName()); // the solution itself is exported as well
			referencedModules.put(solution.getName(), solution);

			jos.putNextEntry(new JarEntry(strings[19]));
			chksumDigest.reset();

			// This entry holds just the main solution's name and a newline.
			foutput.write(solution.getName() + '\n');
			foutput.flush();

			xCheckSums.put(strings[19], chksumDigest.digest());
			jos.closeEntry();

			// The context gathers tables, media, styles, revisions and i18n data sources across
			// all modules for the entries written after the module loop.
			ExportContext context = new ExportContext(this, null);
			context.includeAllTables = exportAllTables;

			// When project data is left out and no table definition manager is given, tables are
			// collected from every data source the modules reference, because writePersist, which
			// normally registers them, will not run.
			if (!includeProjectData && tableDefManager == null)
			{
				DataSourceCollectorVisitor vis = new DataSourceCollectorVisitor();
				Iterator<Solution> iterator = referencedModules.values().iterator();
				while (iterator.hasNext())
				{
					(iterator.next()).acceptVisitor(vis);
				}
				Iterator<String> modulesIt = vis.getDataSources().iterator();
				while (modulesIt.hasNext())
				{
					String dataSource = modulesIt.next();
					String[] names = DataSourceUtils.getDBServernameTablename(dataSource);
					IServer s = repository.getServer(names[0]);
					if (s != null)
					{
						Table t = (Table)s.getTable(names[1]);
						exportTable(context, t);
					}
					else
					{
						// An unknown server for a referenced data source aborts the export.
						throw new RepositoryException(strings[31] + dataSource);
					}
				}
			}

			// One UUID set spans all modules and styles, so a UUID used in two root objects fails
			// the export.
			HashSet<UUID> writtenUuids = new HashSet<UUID>();
			Iterator<String> it = includeList.iterator();
			while (it.hasNext())
			{
				String moduleName = it.next();
				// An included name that is not in the module map aborts the export.
				Solution module = referencedModules.get(moduleName);
				if (module == null)
				{
					throw new RepositoryException(strings[24] + moduleName + strings[17]);
				}

				// Only the i18n data source is recorded here; the files themselves are written
				// later by writeI18nFiles.
				if (includeI18n)
				{
					String i18nDataSource = getI18NDataSourceName(module);
					if (i18nDataSource != null)
					{
						context.i18nDataSources.add(i18nDataSource);
					}
				}

				// Each module gets a directory entry named after it, holding its project data,
				// revision info and security entries.
				String solutionPath = strings[35] + moduleName + '/';
				jos.putNextEntry(new JarEntry(solutionPath));
				jos.closeEntry();

				if (includeProjectData)
				{
					jos.putNextEntry(new JarEntry(solutionPath + strings[34]));
					chksumDigest.reset();
					writeRootObject(foutput, module, context, writtenUuids);
					xCheckSums.put(solutionPath + strings[34], chksumDigest.digest());
					jos.closeEntry();

					// Revision info must follow the root object entry because it reads the
					// revisions writePersist recorded for this module.
					jos.putNextEntry(new JarEntry(solutionPath + strings[23]));
					chksumDigest.reset();
					writeRevisionInfo(foutput, module, context);
					xCheckSums.put(solutionPath + strings[23], chksumDigest.digest());
					jos.closeEntry();
				}

				// The security entry is written for every included module, even when
				// includeSecurity is false.
				jos.putNextEntry(new JarEntry(solutionPath + strings[37]));
				chksumDigest.reset();
				writeSecurityInfo(foutput, module, context);
				xCheckSums.put(solutionPath + strings[37], chksumDigest.digest());
				jos.closeEntry();
			}

			// External images
			if (includeProjectData && context.mediaIds.size() > 0)
			{
				jos.putNextEntry(new JarEntry(strings[39]));
				jos.closeEntry();
				// Media bytes were gathered while the modules were written, so this runs after the
				// module loop.
				writeMedia(jos, strings[20], context, chksumDigest, (TreeMap<String, byte[]>)xCheckSums);
			}

			// The database info entry covers either the manager's definitions or the tables
			// registered so far; tables added later, such as those added by writeI18nFiles, are
			// not in it.
			jos.putNextEntry(new JarEntry(strings[22]));
			chksumDigest.reset();
			if (tableDefManager != null)
			{
				exportDatabaseInfoWithTableDefManager(foutput, tableDefManager.getServerTableDefs(), userChannel);
			}
			else
			{
				exportDatabaseInfo(foutput, context.tablesByServer, userChannel);
			}
			xCheckSums.put(strings[22], chksumDigest.digest());
			jos.closeEntry();

			// External styles sheet(s)
			if (includeProjectData && context.styleNames.size() > 0)
			{
				jos.putNextEntry(new JarEntry(strings[26]));
				jos.closeEntry();
				Iterator styleIt = context.styleNames.iterator();
				while (styleIt.hasNext())
				{
					String styleName = (String)styleIt.next();
					// Styles are looked up by name as active root objects of type 10; a missing
					// style is only logged.
					Style style = (Style)repository.getActiveRootObject(styleName, 10);
					if (style != null)
					{
						jos.putNextEntry(new JarEntry(strings[26] + styleName + strings[36]));
						chksumDigest.reset();
						writeRootObject(foutput, style, context, writtenUuids);
						xCheckSums.put(strings[26] + styleName + strings[36], chksumDigest.digest());
						jos.closeEntry();

						jos.putNextEntry(new JarEntry(strings[26] + styleName + strings[30]));
						chksumDigest.reset();
						writeRevisionInfo(foutput, style, context);
						xCheckSums.put(strings[26] + styleName + strings[30], chksumDigest.digest());
						jos.closeEntry();
					}
					else
					{
						log.warn(strings[16] + styleName + strings[21]);
					}
				}
			}

			// User metadata
			if (includeMetaData)
			{
				// Metadata comes from the metadata definition manager when given, otherwise from
				// registered tables; neither path adds checksums.
				if (metadataDefManager != null)
				{
					writeMetadataDefs(jos, metadataDefManager);
				}
				else
				{
					writeTableMetaData(jos, context);
				}
			}

			// User info
			if (includeSecurity)
			{
				// Users are exported once for the whole export, not per module.
				jos.putNextEntry(new JarEntry(strings[42]));
				chksumDigest.reset();
				writeUserInfo(foutput);
				xCheckSums.put(strings[42], chksumDigest.digest());
				jos.closeEntry();
			}

			// Running before writeTableData matters: writeI18nFiles registers the i18n tables, so
			// their rows are included when table data is exported.
			if (includeI18n)
			{
				writeI18nFiles(jos, context);
			}

			if (includeTableData)
			{
				writeTableData(jos, context, tableDataRowLimit, includeMetaData, tableDefManager);
			}

			// checksum over the names and checksums of all written entries
			int i = 0;
			// Only entries stored in xCheckSums take part: the header, the solution name, the
			// module entries, media, database info, styles and users; i18n, metadata and table
			// data entries do not.
			byte[][] checkSumData = new byte[xCheckSums.size()][];
			MessageDigest digest = MessageDigest.getInstance(strings[27]);
			Iterator<Map.Entry<String, byte[]>> iterator = xCheckSums.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, byte[]> entry = iterator.next();
				log.trace(strings[29] + entry.getKey() + '/' + Utils.encodeBASE64(entry.getValue()));
				// Entry names are fed in sorted order first, and their checksums are collected in
				// the same order for the interleaving below.
				digest.update(entry.getKey().getBytes(strings[25]));
				checkSumData[i++] = entry.getValue();
			}
			// Checksum bytes are then mixed position by position across all entries. Example:
			// digests A=[a0,a1] and B=[b0,b1] update in the order a0, b0, a1, b1. All digests come
			// from one algorithm, so they share the first one's length.
			for (int x = 0; x < checkSumData[0].length; x++)
			{
				for (byte[] element : checkSumData)
				{
					digest.update(element[x]);
				}
			}
			// The combined digest is Base64 encoded and written as a single line to the last
			// entry.
			String digStr = Utils.encodeBASE64(digest.digest());
			log.trace(strings[40] + digStr);
			jos.putNextEntry(new JarEntry(strings[28]));
			jos.write((strings[40] + digStr + "\n").getBytes(strings[25]));
			// With trace logging on, every entry's checksum is appended as hex and Base64 after
			// the combined digest line.
			if (log.isTraceEnabled())
			{
				Iterator<Map.Entry<String, byte[]>> xcit = xCheckSums.entrySet().iterator();
				while (xcit.hasNext())
				{
					Map.Entry<String, byte[]> entry = xcit.next();
					StringBuffer sb = new StringBuffer(strings[32] + entry.getKey() + '/');
					for (byte b : entry.getValue())
					{
						sb.append(Utils.longToHexString(b, 2));
					}
					sb.append("");
					sb.append(Utils.encodeBASE64(entry.getValue()));
					sb.append("\n");
					jos.write(sb.toString().getBytes(strings[25]));
				}
			}
			jos.closeEntry();

			// finish completes the jar without closing the given stream, so the caller still owns
			// and closes it.
			foutput.flush();
			jos.finish();
		}
		catch (Exception ex)
		{
			// Every failure is logged and wrapped, so callers only see RepositoryException.
			log.error("", ex); //$NON-NLS-1$
			throw new RepositoryException(ex);
		}
	}

	/**
	 * Resolves the module's i18n data source through DataSourceUtils, using the properties passed
	 * to the constructor.
	 */
	private String getI18NDataSourceName(Solution solution)
	{
		return DataSourceUtils.getI18NDataSource(solution, properties);
	}

	/**
	 * For each recorded i18n data source, registers its table in the context and copies every i18n
	 * file the helper names into its own jar entry, streamed straight into the jar.
	 */
	private void writeI18nFiles(JarOutputStream jos, ExportContext context) throws IOException
	{
		Iterator<String> it = context.i18nDataSources.iterator();
		while (it.hasNext())
		{
			String dataSource = it.next();
			String[] names = DataSourceUtils.getDBServernameTablename(dataSource);
			// The table is added by server and table name, without checking that the table exists.
			context.addTable(names[0], names[1]);

			// An unusable server is only reported; the helper is still asked for the files.
			if (!ignoreMissingTables)
			{
				DatabaseServer server = (DatabaseServer)repository.getServer(names[0]);
				if (server == null || !server.getConfig().isEnabled() || !server.isValid())
				{
					userChannel.info(strings[98] + names[0] + strings[97] + names[1] + strings[57], 1);
				}
			}

			// A null file name list means nothing to copy for this data source.
			String[] i18nFileNames = i18nHelper.getI18NFileNames(names[0], names[1]);
			if (i18nFileNames != null)
			{
				for (String element : i18nFileNames)
				{
					jos.putNextEntry(new JarEntry(strings[96] + element));
					i18nHelper.writeI18NFileContent(element, jos);
					jos.closeEntry();
				}
			}
		}
	}

	/**
	 * Put table in context.
	 *
	 * @param context the exporter context
	 * @param table the table
	 */
	protected void exportTable(ExportContext context, Table table)
	{
		// Null tables are ignored, so callers can pass lookups that found nothing.
		if (context == null || table == null) return;

		// When the export all tables flag is true, all tables will be added
		if (userChannel.getExportAllTablesFromReferencedServers())
		{
			// All tables are exported (from this table serverName).
			context.addTable(table);

			// In this mode every table and view of the table's server is added, skipping names the
			// context already holds; the given table itself is added first without that check.
			DatabaseServer server = (DatabaseServer)repository.getServer(table.getServerName());
			if (server != null)
			{
				try
				{
					java.util.List<String> tableNames = server.getTableAndViewNames(false);
					if (tableNames != null)
					{
						Iterator<String> it = tableNames.iterator();
						while (it.hasNext())
						{
							String tableName = it.next();
							if (!context.containsTable(server.getName(), tableName))
							{
								context.addTable(server.getTable(tableName));
							}
						}
					}
				}
				catch (Exception e)
				{
					// A failure listing the server's tables is only logged; the tables added so
					// far stay in the context.
					Debug.error(e);
				}
			}
		}
		else
		{
			// Otherwise a table already present is not added again.
			if (context.containsTable(table.getServerName(), table.getName()))
			{
				return;
			}
			context.addTable(table);
		}
	}

	/**
	 * Walks the module references depth first and fills names with every module reachable from
	 * start. A name is added before recursing, so cycles end. Example: A refers to B and B to A;
	 * starting at A adds B, then A, then stops at B. That is why writeSolution removes the main
	 * solution's name afterwards.
	 */
	protected void collectReferencedModules(Solution start, HashMap<String, Solution> names) throws RepositoryException
	{
		// References without metadata are skipped.
		Iterator<RootObjectReference> it = start.getReferencedModules(null).iterator();
		while (it.hasNext())
		{
			RootObjectMetaData referencedModule = (it.next()).getMetaData();
			if (referencedModule != null)
			{
				// The module is loaded before the duplicate check, so an already collected module
				// is still looked up once per reference.
				Solution solution = (Solution)repository.getActiveRootObject(referencedModule.getRootObjectId());
				if (!names.containsKey(referencedModule.getName()))
				{
					names.put(referencedModule.getName(), solution);
					collectReferencedModules(solution, names);
				}
			}

		}

	}

	/**
	 * Holds the text fragments used throughout the class, indexed by position; the static
	 * initializer fills the array in order, so an index always refers to the same fragment.
	 */
	private static final String strings[];

	// the string constants are kept masked and decoded when the class is loaded
	static
	{
		VERSION_DTD = decode(toChars(""));
		ROOT_OBJECT_DTD = decode(toChars(""));
		USER_INFO_DTD = decode(toChars(""));
		XML_DECLARATION = decode(toChars(""));
		SECURITY_INFO_DTD = decode(toChars(""));
		REVISION_INFO_DTD = decode(toChars(""));
		// The array has one decoded value per literal in the order written; adding or removing one
		// shifts every later index.
		strings = new String[] {
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
		// The logger name is produced the same way as the other constants.
		log = LoggerFactory.getLogger(decode(toChars("")));
	}

	// strings shorter than two characters get their first character masked once more
	private static char[] toChars(String text)
	{
		// Returns the characters for decode: an empty text comes back empty, and a text of two or
		// more characters comes back unchanged.
		char[] chars = text.toCharArray();
		if (chars.length == 0) return chars; // an empty (hidden) string stays empty
		int length;
		do
		{
			length = chars.length;
			// Any non-empty array leaves the loop on its first pass, either returning here or
			// falling through with exactly one character.
			if (length >= 2)
			{
				return chars;
			}
		}
		while (length == 0);
		// A single character has its lowest bit toggled before decode is applied.
		chars[0] ^= 1;
		return chars;
	}

	/**
	 * Turns the characters back into text in place by XORing each one with a key picked from a
	 * cycle of five keys by its position, then interns the result.
	 */
	private static String decode(char[] chars)
	{
		if (chars.length == 0) return "";
		int index = 0;
		do
		{
			int key;
			// The key depends only on index modulo 5; for example index 7 uses the same key as
			// index 2.
			switch (index % 5)
			{
				case 0 :
					key = 122;
					break;
				case 1 :
					key = 77;
					break;
				case 2 :
					key = 106;
					break;
				case 3 :
					key = 115;
					break;
				default :
					key = 1;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
			index++;
		}
		while (index < chars.length);
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
}
