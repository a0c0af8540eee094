/*
 * Packs a solution, the modules it references and optional extras into one jar stream. The entries
 * are a header, a module list, an object tree with revision and security entries for each module,
 * media, database info, styles, metadata, users, i18n files and table rows, followed by a checksum
 * entry. exportSolutionToFile opens the file, adds a cipher if a password is set and deletes the
 * file on failure; exportSolution orders the entries. An ExportContext gathers revisions, media,
 * style names, tables and i18n data sources while writePersist walks the objects, so most later
 * entries depend on the object trees being written first. A single MessageDigest, fed by a
 * DigestOutputStream under the text writer, is reset before and read after each text entry, and
 * these digests go into the final checksum.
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
import com.pritalia.j2db.server.columninfo.ApplicationServerRepository;
import com.pritalia.j2db.server.columninfo.DatabaseServer;
import com.pritalia.j2db.server.columninfo.DatabaseUUIDResolver;
import com.pritalia.j2db.server.columninfo.TransactionConnection;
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
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance is tied to one repository and user channel; skipMissingTables is instance state that
 * each exportSolution call overwrites, so after a call it holds that call's setting.
 */
public class XmlExporter implements IXMLExporter
{
	/**
	 * Logger
	 */
	private static Logger log;

	/**
	 * Written into the header entry by writeExportHeader as the export format version number.
	 */
	public static final int XML_VERSION = 15;

	/**
	 * Written first in every XML entry this class builds itself: the header, root objects,
	 * revision, security and user entries.
	 */
	public static final String XML_DECLARATION;

	public static final String VERSION_DTD;

	public static final String ROOT_OBJECT_DTD;

	public static final String REVISION_INFO_DTD;

	public static final String SECURITY_INFO_DTD;

	public static final String USER_INFO_DTD;

	private final AbstractRepository repository;

	private final Properties properties;

	/**
	 * Only writeTableData reads from it, so it may be null when table data is not exported.
	 */
	private final IDataServer dataServer;

	/**
	 * Passed to every data server and user manager call, which gives the scope for queries,
	 * groups, users and password hashes.
	 */
	private final String clientId;

	/**
	 * Read for each module's security entry, which exportSolution always writes, and for user
	 * info, so a real export needs it to be non-null.
	 */
	private final IUserManager userManager;

	/**
	 * Only writeI18nFiles uses it, to list and copy i18n files, so it is needed only when i18n
	 * export is requested.
	 */
	private final IXMLExportI18NHelper i18nHelper;

	private final IXMLExportUserChannel userChannel;

	/**
	 * When true, tables and servers that cannot be found are passed over quietly instead of
	 * raising errors or notices; exportSolution sets it whenever a metadata or table definition
	 * manager is given.
	 */
	private boolean skipMissingTables = false;

	public XmlExporter(AbstractRepository repository, IUserManager userManager, IXMLExportUserChannel userChannel, Properties properties,
		IDataServer dataServer, String clientId, IXMLExportI18NHelper i18nHelper)
	{
		// Only repository and userChannel are checked up front; the other arguments are
		// dereferenced later only on the paths that need them.
		if (repository == null)
		{
			throw new IllegalArgumentException(strings[131]);
		}
		if (userChannel == null)
		{
			throw new IllegalArgumentException(strings[130]);
		}
		this.userChannel = userChannel;
		this.repository = repository;
		this.userManager = userManager;
		this.properties = properties;
		this.dataServer = dataServer;
		this.clientId = clientId;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * Writes the header entry: the declaration and version DTD, then XML_VERSION, the fixed number
	 * 46, the exporting user name and the reason code, each set between fixed text pieces.
	 */
	private void writeExportHeader(BufferedWriter w, String exportUserName, int exportReason) throws IOException
	{
		w.write(XML_DECLARATION);
		w.write(VERSION_DTD);
		w.write(strings[128]);
		w.write(strings[129]);
		w.write(String.valueOf(XML_VERSION));
		w.write(strings[122]);
		w.write(strings[123]);
		w.write(String.valueOf(46));
		w.write(strings[120]);
		w.write(strings[125]);
		w.write(exportUserName);
		w.write(strings[126]);
		w.write(strings[124]);
		w.write(String.valueOf(exportReason));
		w.write(strings[119]);
		w.write(strings[127]);
		// The flush pushes the buffered characters through the DigestOutputStream, so the digest
		// that exportSolution takes right after covers the whole header and nothing spills into
		// the next jar entry.
		w.flush();

		// Level 0 is the lowest of the levels this class passes to info; messages about missing
		// items use 2 and 3.
		userChannel.info(strings[121], 0);
	}

	/**
	 * Writes one root object (a module solution or a style) as an XML entry, with the whole
	 * persist tree nested between an opening element that carries the object name and a closing
	 * piece.
	 */
	private void writeRootObject(BufferedWriter w, IRootObject o, ExportContext context, Set<UUID> persistSet) throws IllegalAccessException,
		IntrospectionException, InvocationTargetException, IOException, RepositoryException, SQLException
	{
		w.write(XML_DECLARATION);
		w.write(ROOT_OBJECT_DTD);
		w.write(strings[32]);
		w.write(strings[28]);
		w.write(o.getName());
		w.write(strings[21]);

		// strings[31] is the starting line prefix; writePersist adds one more copy of it for each
		// nesting level below this.
		writePersist(w, o, context, strings[31], persistSet);

		w.write(strings[30]);
		w.flush();

		// Reports progress at level 1, naming the object's type from its type id and giving its
		// name.
		userChannel.info(strings[34] + RepositoryHelper.getObjectTypeName(o.getTypeID()) + strings[29] + o.getName() + strings[33], 1);
	}

	/**
	 * Writes one persist and then its children recursively, and records side data in context while
	 * it does so: revision numbers, media ids, style names and referenced tables. Each property
	 * element holds the content id and the text produced by the repository's argument conversion.
	 */
	private void writePersist(BufferedWriter w, IPersist persist, ExportContext context, String beginIdent, Set<UUID> persistSet)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, IOException, RepositoryException, SQLException
	{
		// persistSet is shared by every root object in one export, covering modules and styles
		// alike, so a UUID seen twice anywhere stops the export with IllegalStateException.
		if (!persistSet.add(persist.getUUID()))
		{
			throw new IllegalStateException(strings[65] + persist.getUUID());
		}

		int type = persist.getTypeID();
		// The UUID is recorded before this check, so a skipped type-48 object or an empty
		// TableNode still claims its UUID in persistSet.
		if (type == 48) return;
		if (type == 39 && ((TableNode)persist).isEmpty()) return;

		String uuid = persist.getUUID().toString();
		UUID rootObjectUuid = persist.getRootObject().getUUID();

		// Creates an empty revision map for each root object written, even when nothing in it has
		// a revision above 0; writeRevisionInfo later throws if no map exists for the root.
		Map<String, Object> revisions = context.revisions.get(rootObjectUuid);
		if (revisions == null)
		{
			revisions = new HashMap<String, Object>();
			context.revisions.put(rootObjectUuid, revisions);
		}
		// Revision 0 or lower is not recorded, so such objects appear in no revision entry.
		if (persist.getRevisionNumber() > 0)
		{
			revisions.put(uuid, new Integer(persist.getRevisionNumber()));
		}

		w.write(beginIdent);
		w.write(strings[55]);
		w.write(uuid);
		w.write(strings[67]);
		w.write(String.valueOf(type));
		w.write(strings[18]);

		Connection con = null;
		DatabaseUUIDResolver resolver = null;
		TransactionConnection transactionCon = null;

		Map<String, Method> metaDataGetters;

		try
		{
			// Metadata properties are read through getters found by introspection on the MetaData
			// object; with no metadata the map is empty and nothing is looked up.
			MetaData metaData = persist.getMetaData();
			if (metaData != null)
			{
				metaDataGetters = repository.getGettersViaIntrospection(metaData);
			}
			else
			{
				metaDataGetters = Collections.emptyMap();
			}

			// For the application server repository the change handler is expected to be a
			// TransactionConnection; its connection backs the UUID resolver used in argument
			// conversion and is released in the finally block.
			if (repository instanceof ApplicationServerRepository)
			{
				transactionCon = (TransactionConnection)persist.getRootObject().getChangeHandler();
				con = transactionCon.getConnection();
				resolver = new DatabaseUUIDResolver(con, persist.getID(), persist.getRevisionNumber());
			}

			ContentSpec cs = repository.getContentSpec();
			// The content spec sets which properties belong to this object type and the order in
			// which they are written.
			Iterator<ContentSpec.Element> pdIt = cs.getPropertiesForObjectType(type);

			while (pdIt.hasNext())
			{
				ContentSpec.Element pd = pdIt.next();
				if (pd.isDeprecated()) continue;

				int propertyId = pd.getContentID();
				int workflowID = pd.getTypeID();
				String propName = pd.getName();
				Object obj = persist;
				Method getter = null;
				// Metadata properties read from metaData by getter, while every other property is
				// read from the persist by name.
				if (pd.isMetaData())
				{
					obj = metaData;
					getter = metaDataGetters.get(propName);
				}
				else
				{
					// A property the persist does not hold is skipped, except for workflow type 2
					// (media), which is always read and converted.
					if (!((AbstractBase)obj).hasProperty(propName) && workflowID != 2)
					{
						continue;
					}
				}
				Object propValue = null;
				if (pd.isMetaData())
				{
					propValue = getter.invoke(obj, (Object[])null);
				}
				else
				{
					propValue = ((AbstractBase)obj).getProperty(propName);
				}

				if (propertyId == 281)
				{
					// this property is always written without a value
					propValue = null;
				}

				// Converts the value to its text form; null means nothing to write, and for
				// required properties that is an error.
				String argumentText = repository.convertObjectToArgumentString(workflowID, propValue, persist.getID(), persist.getRevisionNumber(),
					propertyId, resolver);

				if (argumentText == null)
				{
					// A required property with no text is logged together with the persist's
					// property map, and then the whole export is aborted.
					if (pd.isRequired())
					{
						Debug.error(strings[69] + propName + "" + ((AbstractBase)obj).getPropertiesMap());
						throw new RuntimeException(strings[73]);
					}
				}
				else
				{
					// For the application server repository the text is a numeric media id. A
					// positive id is linked to the UUID of the first persist that uses it. For
					// example, text "12" is stored as 12 to this UUID, and later persists with 12
					// reuse it. An id of 0 or less writes an empty value.
					if (workflowID == 2)
					{
						if (repository instanceof ApplicationServerRepository)
						{
							Integer oldId = Integer.valueOf(argumentText);
							if (oldId.intValue() > 0)
							{
								String newId = (String)context.mediaData.get(oldId);
								if (newId == null)
								{
									newId = uuid;
									context.mediaData.put(oldId, newId);
								}
								argumentText = newId;
							}
							else
							{
								argumentText = null;
							}
						}
						else
						{
							// With other repositories only a Media object stores data: its UUID
							// string maps to its bytes. writeMediaFiles reads these two key and
							// value shapes using the same repository check.
							if (obj instanceof Media)
							{
								Media media = (Media)obj;
								String newId = media.getUUID().toString();
								context.mediaData.put(newId, media.getMediaData());

								argumentText = newId;
							}
							else
							{
								argumentText = null;
							}
						}
					}
					else if (workflowID == 10)
					{
						// Style names are gathered so that exportSolution can export each
						// referenced style as its own root object after the modules.
						context.styleNames.add(argumentText);
					}
					else if (workflowID == 9)
					{
						// Workflow type 9 marks a table reference. The table is found according to
						// the persist type and added through collectTable; an unknown type aborts
						// with RepositoryException.
						if (type == 3)
						{
							Form f = (Form)persist;
							Table table = f.getTable();

							// A form whose table reports a different server name than the form is
							// refused, because the export would record the table under the wrong
							// server.
							if (table != null && !table.getServerName().equals(f.getServerName()))
							{
								throw new RepositoryException(
									strings[56] + persist.getRootObject().getName() +
										strings[61] + f.getServerName() + strings[68] + f.getName() + strings[33]);
							}

							// A form names a table that cannot be resolved: the user is told at
							// level 2 and the export goes on; collectTable ignores the null.
							if (!skipMissingTables && table == null && f.getTableName() != null && !"".equals(f.getTableName()))
							{
								userChannel.info(strings[63] + f.getName() + strings[54] + f.getTableName() + strings[33], 2);
							}

							collectTable(context, table);
						}
						else if (type == 22)
						{
							Relation r = (Relation)persist;
							Table primaryTable = null;
							// Relations are checked twice, once for the primary and once for the
							// foreign data source; each is split into server and table name and
							// resolved only if the server exists.
							String[] primarySN_TN = DataSourceUtilsBase.getDBServernameTablename(r.getPrimaryDataSource());
							if (primarySN_TN != null)
							{
								IServer primaryServerObject = repository.getServer(primarySN_TN[0]);
								if (primaryServerObject != null)
								{
									primaryTable = (Table)primaryServerObject.getTable(primarySN_TN[1]);
								}
							}
							if (primaryTable != null && !primaryTable.getServerName().equals(primarySN_TN[0]))
							{
								throw new RepositoryException(strings[56] +
									persist.getRootObject().getName() + strings[61] + primarySN_TN[0] + strings[75] + r.getName() + strings[33]);
							}
							// These notices need a parsed data source with a non-empty table name,
							// so relations with no data source stay silent.
							if (!skipMissingTables && primaryTable == null && primarySN_TN != null && primarySN_TN[1] != null && !"".equals(primarySN_TN[1]))
							{
								userChannel.info(strings[71] + r.getName() + strings[54] + primarySN_TN[1] + strings[33], 2);
							}
							collectTable(context, primaryTable);

							Table foreignTable = null;
							String[] foreignSN_TN = DataSourceUtilsBase.getDBServernameTablename(r.getForeignDataSource());
							if (foreignSN_TN != null)
							{
								IServer foreignServerObject = repository.getServer(foreignSN_TN[0]);
								if (foreignServerObject != null)
								{
									foreignTable = (Table)foreignServerObject.getTable(foreignSN_TN[1]);
								}
							}
							if (foreignTable != null && !foreignTable.getServerName().equals(foreignSN_TN[0]))
							{
								throw new RepositoryException(strings[56] +
									persist.getRootObject().getName() + strings[61] + foreignSN_TN[0] + strings[75] + r.getName() + strings[33]);
							}
							if (!skipMissingTables && foreignTable == null && foreignSN_TN != null && foreignSN_TN[1] != null && !"".equals(foreignSN_TN[1]))
							{
								userChannel.info(strings[71] + r.getName() + strings[54] + foreignSN_TN[1] + strings[33], 2);
							}
							collectTable(context, foreignTable);
						}
						else if (type == 39)
						{
							// TableNode is stricter than a form or relation: a missing server or
							// table throws unless skipMissingTables is set.
							TableNode tn = (TableNode)persist;

							IServer srv = repository.getServer(tn.getServerName());
							if (srv == null)
							{
								if (!skipMissingTables)
								{
									throw new RepositoryException(strings[56] +
										persist.getRootObject().getName() + strings[62] + tn.getTableName() +
										strings[58] + tn.getServerName() + strings[33]);
								}
							}
							else
							{
								Table table = (Table)srv.getTable(tn.getTableName());
								if (table == null)
								{
									if (!skipMissingTables)
									{
										throw new RepositoryException(strings[56] +
											persist.getRootObject().getName() + strings[64] + tn.getTableName() +
											strings[53] + tn.getServerName() + strings[33]);
									}
								}
								else
								{
									if (!table.getServerName().equals(tn.getServerName()))
									{
										throw new RepositoryException(strings[56] +
											persist.getRootObject().getName() + strings[61] + tn.getServerName() + strings[74]);
									}

									collectTable(context, table);
								}
							}
						}
						else if (type == 34)
						{
							ValueList vl = (ValueList)persist;
							// Only value lists with type 1 and database values type 2 point at a
							// table; all others contribute nothing here.
							if (vl.getValueListType() == 1 && vl.getDatabaseValuesType() == 2)
							{
								IServer srv = repository.getServer(vl.getServerName());
								if (srv != null)
								{
									Table table = (Table)srv.getTable(vl.getTableName());
									if (table != null && !table.getServerName().equals(vl.getServerName()))
									{
										throw new RepositoryException(
											strings[56] + persist.getRootObject().getName() +
												strings[61] + vl.getServerName() + strings[59] + vl.getName() + strings[33]);
									}
									if (!skipMissingTables && table == null && vl.getTableName() != null && !"".equals(vl.getTableName()))
									{
										userChannel.info(strings[72] + vl.getName() + strings[54] + vl.getTableName() + strings[33], 2);
									}
									collectTable(context, table);
								}
							}
						}
						else if (type == 43)
						{
							// nothing to collect for this type
						}
						else
						{
							// Reached for any persist type with a table-reference property other
							// than 3, 22, 39, 34 and 43.
							throw new RepositoryException(strings[60] + persist);
						}
					}
				}
				// A metadata property is written only when the content spec's mustUpdateValue
				// accepts its text; non-metadata properties are always written, even when empty.
				if (pd.isMetaData() && !cs.mustUpdateValue(propertyId, argumentText))
				{
					continue;
				}
				w.write(beginIdent);
				w.write(strings[70]);
				w.write(String.valueOf(propertyId));
				w.write(strings[42]);

				// A null text gives an element with empty content; any other text is escaped with
				// toPCDATA first.
				w.write(argumentText != null ? XMLUtils.toPCDATA(argumentText) : ""); //$NON-NLS-1$
				w.write(strings[57]);
			}
			// Children are written depth first, inside this element and before its closing piece,
			// each one nesting level deeper.
			if (persist instanceof ISupportChilds)
			{
				Iterator<IPersist> childrenIt = ((ISupportChilds)persist).getAllObjects();
				while (childrenIt.hasNext())
				{
					writePersist(w, childrenIt.next(), context, beginIdent + strings[31], persistSet);
				}
			}
		}
		finally
		{
			// The connection taken from the change handler is given back even when writing fails,
			// and only on the same repository branch that took it.
			if (repository instanceof ApplicationServerRepository)
			{
				transactionCon.release(con);
			}
		}

		// The closing piece goes after all children, so nested objects end up inside their parent
		// element.
		w.write(beginIdent);
		w.write(strings[66]);
	}

	/**
	 * Writes the revision entry for one root object, which must already have been written by
	 * writeRootObject, because it reads the revision map that writePersist recorded.
	 */
	private void writeRevisionInfo(BufferedWriter w, IRootObject o, ExportContext context) throws IOException, RepositoryException, SQLException
	{
		Map<String, Map<String, String>> revisions = new HashMap<String, Map<String, String>>();
		Map<String, Object> rootObjectRevisionsMap = context.revisions.get(o.getUUID());
		if (rootObjectRevisionsMap == null)
		{
			throw new RepositoryException(strings[36] + o.getName() + strings[44] + o.getUUID());
		}
		// Only the application server repository is queried; for other repositories the server and
		// table blocks after the revision block are left out.
		if (repository instanceof ApplicationServerRepository)
		{
			Connection con = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				con = ((ApplicationServerRepository)repository).getConnectionForExport();
				// One prepared statement, with the repository UUID built into its text, is run
				// again for each recorded UUID; every result row adds a UUID-to-table pair under
				// its server name (the first column).
				stmt = con.prepareStatement(strings[40] + repository.getRepositoryUUID() + strings[46]);

				for (Iterator<String> uuidIt = rootObjectRevisionsMap.keySet().iterator(); uuidIt.hasNext();)
				{
					String uuid = uuidIt.next();
					stmt.setString(1, uuid);
					rs = stmt.executeQuery();
					while (rs.next())
					{
						String serverName = rs.getString(1);
						String tableName = rs.getString(2);

						Map<String, String> rootObjectsMap = revisions.get(serverName);
						if (rootObjectsMap == null)
						{
							rootObjectsMap = new HashMap<String, String>();
							revisions.put(serverName, rootObjectsMap);
						}

						rootObjectsMap.put(uuid, tableName);
					}

					// The result set is closed and cleared on each loop pass so that the finally
					// block only closes one left open by an exception.
					rs.close();
					rs = null;
				}
			}
			finally
			{
				Utils.closeResultSet(rs);
				Utils.closeStatement(stmt);
				Utils.closeConnection(con);
			}
		}

		w.write(XML_DECLARATION);
		w.write(REVISION_INFO_DTD);
		w.write(strings[47]);
		w.write(strings[41]);
		w.write(repository.getRepositoryUUID().toString());
		w.write(strings[43]);

		// The first block is keyed by the repository UUID and lists each recorded UUID with its
		// revision number.
		w.write(strings[38]);
		w.write(repository.getRepositoryUUID().toString());
		w.write(strings[18]);

		for (Iterator<Entry<String, Object>> i = rootObjectRevisionsMap.entrySet().iterator(); i.hasNext();)
		{
			Entry<String, Object> entry = i.next();
			w.write(strings[45]);
			w.write(entry.getKey());
			w.write(strings[42]);
			w.write(entry.getValue().toString());
			w.write(strings[39]);
		}
		w.write(strings[35]);

		// One further block for each server name found by the query, listing UUID and table name
		// pairs.
		for (Iterator<Entry<String, Map<String, String>>> i = revisions.entrySet().iterator(); i.hasNext();)
		{
			Entry<String, Map<String, String>> entry = i.next();

			String tableServerName = entry.getKey();
			w.write(strings[38]);
			w.write(tableServerName);
			w.write(strings[18]);

			for (Iterator<Entry<String, String>> j = entry.getValue().entrySet().iterator(); j.hasNext();)
			{
				Entry<String, String> entry2 = j.next();
				String uuid = entry2.getKey();
				String tableName = entry2.getValue();
				w.write(strings[45]);
				w.write(uuid);
				w.write(strings[42]);
				w.write(tableName);
				w.write(strings[39]);
			}
			w.write(strings[35]);
		}
		w.write(strings[48]);
		w.flush();

		userChannel.info(strings[37], 0);
	}

	/**
	 * Writes one jar entry per collected table. Each entry holds the table's SQL name, the row
	 * count, the column count, the column names and then every row, each written as an object
	 * through an ObjectOutputStream.
	 */
	private void writeTableData(JarOutputStream jar, ExportContext context, int flushSize, boolean metaDataOnly, ITableDefinitionsManager tableDefManager)
		throws IOException, PritaliaException
	{
		TreeMap<String, Table> exportTables = new TreeMap<String, Table>();
		for (Iterator<Map<String, Table>> i = context.tablesByServer.values().iterator(); i.hasNext();)
		{
			Map<String, Table> map = i.next();
			for (Iterator<Table> j = map.values().iterator(); j.hasNext();)
			{
				Table table = j.next();
				// When metadata is exported, tables marked as metadata that can be so marked are
				// left out here, so their rows are not written as plain table data.
				if (metaDataOnly && table.isMarkedAsMetaData() && MetaDataUtils.canBeMarkedAsMetaData(table)) continue;
				// The TreeMap key (server, table name, fixed suffix) sorts the entries by server
				// and then by table, which gives a stable order and doubles as the entry name.
				exportTables.put(table.getServerName() + '/' + table.getName() + strings[132], table);
			}
		}

		for (Iterator<Entry<String, Table>> i = exportTables.entrySet().iterator(); i.hasNext();)
		{
			Entry<String, Table> entry = i.next();
			String tableName = entry.getKey().toString();
			Table tbl = entry.getValue();
			DatabaseServer server = (DatabaseServer)repository.getServer(tbl.getServerName());
			// Any collected table whose server is missing, disabled or invalid aborts the whole
			// export instead of being skipped.
			if (server == null || !server.getConfig().isEnabled() || !server.isValid())
			{
				throw new RepositoryException(strings[136] + tbl.getServerName() + strings[137] + tbl.getName() + ""); //$NON-NLS-1$
			}
			ZipEntry te = new JarEntry(strings[134] + tableName); //$NON-NLS-1$
			jar.putNextEntry(te);
			// The stream is flushed and never closed, because closing it would also close the jar;
			// a new one per entry starts its own stream header.
			ObjectOutputStream os = new ObjectOutputStream(jar);

			Collection usedColumns = null;
			// With a table definition manager, only the columns of the matching definition are
			// used; a table that has no definition gets an empty column list and is written with
			// zero columns.
			if (tableDefManager == null)
			{
				// all columns of table
				usedColumns = tbl.getColumns();
			}
			else
			{
				// only columns from table definition manager
				usedColumns = Collections.emptyList();
				List<TableDef> tables = tableDefManager.getServerTableDefs().get(server.getName());
				if (tables != null)
				{
					for (Iterator<TableDef> j = tables.iterator(); j.hasNext();)
					{
						TableDef td = j.next();
						if (td.name.equals(tbl.getName()))
						{
							usedColumns = td.columnInfoDefSet;
							break;
						}
					}
				}
			}

			List<String> usedColumnNames = new ArrayList<String>();
			QuerySelect select = new QuerySelect(new QueryTable(tbl.getSQLName(), tbl.getDataSource(), tbl.getCatalog(), tbl.getSchema()));

			// Items are Column objects when taken from the table and ColumnInfoDef objects when
			// taken from a definition; a defined name that the table lacks aborts the export.
			for (Iterator columnIt = usedColumns.iterator(); columnIt.hasNext();)
			{
				Column column;
				Object columnOrInfo = columnIt.next();
				if (columnOrInfo instanceof Column)
				{
					column = (Column)columnOrInfo;
				}
				else
				{
					ColumnInfoDef columnInfoDef = (ColumnInfoDef)columnOrInfo;
					column = tbl.getColumn(columnInfoDef.name);
					if (column == null)
					{
						throw new RepositoryException(
							strings[135] + tbl.getName() + strings[53] + server.getName() + strings[133] + columnInfoDef.name + ""); //$NON-NLS-1$
					}
				}

				select.addColumn(new QueryColumn(select.getTable(), column.getID(), column.getSQLName(), column.getType(), column.getLength(),
					column.getScale()));
				usedColumnNames.add(column.getSQLName());
			}
			// The query selects just the chosen columns from the table's SQL name, catalog and
			// schema; flushSize is passed through as the last argument.
			IDataSet dataSet = dataServer.performCustomQuery(clientId, tbl.getServerName(), tbl.getName(), null, select, null, 0, flushSize);

			int dataSetSize = dataSet.getRowCount();
			int colsSize = usedColumnNames.size();
			os.writeObject(tbl.getSQLName());
			os.writeInt(dataSetSize);
			os.writeInt(colsSize);
			os.writeObject(usedColumnNames.toArray(new String[colsSize]));
			for (int j = 0; j < dataSetSize; j++)
			{
				os.writeObject(dataSet.getRow(j));
			}
			os.flush();
			jar.closeEntry();
		}
	}

	/**
	 * Writes one jar entry per metadata definition, holding that definition's table metadata text
	 * as a single serialized String, with the entry name built from server and table.
	 */
	private void writeMetadataDefs(JarOutputStream jar, IMetadataDefManager metadataDefManager) throws IOException, PritaliaException
	{
		List<MetadataDef> metadataDefList = metadataDefManager.getMetadataDefsList();
		for (Iterator<MetadataDef> it = metadataDefList.iterator(); it.hasNext();)
		{
			MetadataDef metadataDef = it.next();

			// Null list items are passed over, but a definition with no table metadata text aborts
			// the export.
			if (metadataDef == null) continue;
			String[] schemaTable = DataSourceUtils.getDBServernameTablename(metadataDef.dataSource);

			String tableMD = metadataDef.tableMetaData;
			if (tableMD == null)
			{
				throw new RepositoryException(strings[6] + schemaTable[1] + strings[53] + schemaTable[0] + strings[50]);
			}
			ZipEntry te = new JarEntry(strings[52] + schemaTable[0] + '/' + schemaTable[1] + strings[51]); //$NON-NLS-1$
			jar.putNextEntry(te);
			ObjectOutputStream os = new ObjectOutputStream(jar);
			os.writeObject(tableMD);

			os.flush();
			jar.closeEntry();
		}
	}

	/**
	 * Writes the metadata text of every collected table marked as metadata, getting the text from
	 * the user channel; a null text aborts the export.
	 */
	private void writeTableMetaData(JarOutputStream jar, ExportContext context) throws IOException, PritaliaException
	{
		for (Iterator<Map<String, Table>> i = context.tablesByServer.values().iterator(); i.hasNext();)
		{
			Map<String, Table> map = i.next();
			for (Iterator<Table> j = map.values().iterator(); j.hasNext();)
			{
				Table table = j.next();
				if (!table.isMarkedAsMetaData()) continue;
				String tableMD = userChannel.getTableMetaData(table);
				if (tableMD == null)
				{
					throw new RepositoryException(strings[6] + table.getName() + strings[53] + table.getServerName() + strings[50]);
				}
				ZipEntry te = new JarEntry(strings[52] + table.getServerName() + '/' + table.getName() + strings[51]); //$NON-NLS-1$
				jar.putNextEntry(te);
				ObjectOutputStream os = new ObjectOutputStream(jar);
				os.writeObject(tableMD);

				os.flush();
				jar.closeEntry();
			}
		}
	}

	/**
	 * Turns each server's definition list into a set, so definitions equal to each other appear
	 * once, and writes the serialized result through the shared writer.
	 */
	public static void exportDatabaseInfoWithTableDefManager(BufferedWriter w, Map<String, List<TableDef>> serverTableDefs, InfoChannel infoChannel)
		throws IOException
	{
		Map<String, Set<TableDef>> serverTableDefSets = new HashMap<String, Set<TableDef>>();
		for (Iterator<Entry<String, List<TableDef>>> i = serverTableDefs.entrySet().iterator(); i.hasNext();)
		{
			Entry<String, List<TableDef>> entry = i.next();
			String serverName = entry.getKey();
			List<TableDef> tableDefsList = entry.getValue();
			Set<TableDef> tableDefsSet = new HashSet<TableDef>();
			tableDefsSet.addAll(tableDefsList);
			serverTableDefSets.put(serverName, tableDefsSet);
		}

		DatabaseInfoSerializer ser = new DatabaseInfoSerializer();
		// The writer is flushed right after, so the caller's digest covers the serialized text.
		w.write(ser.serialize(serverTableDefSets));

		w.flush();

		infoChannel.info(strings[11], 0);
	}

	/**
	 * Builds a TableDef for every collected table, with a ColumnInfoDef for each column, grouped
	 * by server, and writes the serialized map.
	 */
	public static void exportDatabaseInfo(BufferedWriter w, Map<String, Map<String, Table>> tablesByServer, InfoChannel infoChannel) throws IOException
	{
		Map<String, Set<TableDef>> serverTables = new HashMap<String, Set<TableDef>>();
		for (Iterator<Entry<String, Map<String, Table>>> i = tablesByServer.entrySet().iterator(); i.hasNext();)
		{
			Entry<String, Map<String, Table>> serverEntry = i.next();
			String serverName = serverEntry.getKey();
			Map<String, Table> tables = serverEntry.getValue();
			Set<TableDef> tableInfosList = new HashSet<TableDef>();
			serverTables.put(serverName, tableInfosList);

			for (Iterator<Table> j = tables.values().iterator(); j.hasNext();)
			{
				Table table = j.next();
				TableDef tableInfo = new TableDef();
				tableInfosList.add(tableInfo);
				tableInfo.name = table.getName();
				// Only a table type other than 0 is stored, and it is reported at level 2 together
				// with its readable name.
				if (table.getTableType() != 0)
				{
					tableInfo.tableType = table.getTableType();
					infoChannel.info(strings[6] + table.getName() + strings[7] + table.getServerName() + strings[10] +
						Table.getTableTypeAsString(table.getTableType()) + strings[8], 2);
				}

				tableInfo.isMetaData = table.isMarkedAsMetaData();

				for (Iterator<Column> k = table.getColumns().iterator(); k.hasNext();)
				{
					Column column = k.next();
					ColumnInfoDef columnInfo = new ColumnInfoDef();
					tableInfo.columnInfoDefSet.add(columnInfo);
					columnInfo.name = column.getName();
					columnInfo.columnType = column.getConfiguredColumnType();
					columnInfo.flags = column.getFlags();
					columnInfo.allowNull = column.getAllowNull();

					// The column's flags, type and nullability are always copied; the auto-enter,
					// sequence, validation, conversion and display fields are copied only when the
					// column has a ColumnInfo.
					ColumnInfo colInfo = column.getColumnInfo();
					if (colInfo != null)
					{
						columnInfo.autoEnterType = colInfo.getAutoEnterType();
						columnInfo.autoEnterSubType = colInfo.getAutoEnterSubType();
						columnInfo.preSequenceChars = colInfo.getPreSequenceChars();
						columnInfo.postSequenceChars = colInfo.getPostSequenceChars();
						columnInfo.databaseSequenceName = colInfo.getDatabaseSequenceName();
						columnInfo.sequenceStepSize = colInfo.getSequenceStepSize();
						columnInfo.defaultValue = colInfo.getDefaultValue();
						columnInfo.lookupValue = colInfo.getLookupValue();
						columnInfo.titleText = colInfo.getTitleText();
						columnInfo.description = colInfo.getDescription();
						columnInfo.foreignType = colInfo.getForeignType();
						columnInfo.validatorProperties = colInfo.getValidatorProperties();
						columnInfo.validatorName = colInfo.getValidatorName();
						columnInfo.converterProperties = colInfo.getConverterProperties();
						columnInfo.converterName = colInfo.getConverterName();
						columnInfo.defaultFormat = colInfo.getDefaultFormat();
						columnInfo.elementTemplateProperties = colInfo.getElementTemplateProperties();
						columnInfo.dataProviderID = colInfo.getDataProviderID();
						columnInfo.containsMetaData = colInfo.getContainsMetaData();
						columnInfo.compatibleColumnTypes = colInfo.getCompatibleColumnTypes();
					}
				}
			}
		}

		DatabaseInfoSerializer ser = new DatabaseInfoSerializer();
		w.write(ser.serialize(serverTables));

		w.flush();

		infoChannel.info(strings[9], 0);
	}

	/**
	 * Writes a security entry for one module: for every group from the user manager, its access
	 * values for this root object and release.
	 */
	private void writeSecurityInfo(BufferedWriter w, IRootObject o, ExportContext context) throws IOException, PritaliaException
	{
		w.write(XML_DECLARATION);
		w.write(SECURITY_INFO_DTD);
		w.write(strings[25]);
		w.write(o.getUUID().toString());
		w.write(strings[18]);

		IDataSet groups = userManager.getGroups(clientId);

		for (int i = 0; i < groups.getRowCount(); i++)
		{
			Object[] group = groups.getRow(i);

			w.write(strings[19]);
			w.write(strings[24]);
			// Column 1 of each group row is the group name; the same value is used to ask for that
			// group's access.
			w.write(XMLUtils.toPCDATA((String)group[1]));
			w.write(strings[21]);
			w.write(strings[17]);
			w.write(strings[13]);

			Map<Object, Integer> access = userManager.getSecurityAccess(clientId, new int[] { o.getID() }, new int[] { o.getReleaseNumber() },
				new String[] { (String)group[1] });
			for (Iterator<Entry<Object, Integer>> j = access.entrySet().iterator(); j.hasNext();)
			{
				Entry<Object, Integer> entry = j.next();

				// A UUID key is an access value on a single repository element and is always
				// written.
				if (entry.getKey() instanceof UUID)
				{
					String uuid = entry.getKey().toString();
					w.write(strings[26]);
					w.write(uuid);
					w.write(strings[18]);
					w.write(strings[23]);
					w.write(String.valueOf(entry.getValue()));
					w.write(strings[16]);
					w.write(strings[27]);
					continue;
				}
				// Any other key is read as server name, table name and permission type tokens; it
				// is written only when that table was collected for this export.
				StringTokenizer st = new StringTokenizer(entry.getKey().toString(), ""); //$NON-NLS-1$
				String serverName = st.nextToken();
				String tableName = st.nextToken();
				String tablePermType = st.nextToken();
				if (context.containsTable(serverName, tableName))
				{
					w.write(strings[26]);
					w.write(serverName + "" + tableName + "" + tablePermType); //$NON-NLS-1$ //$NON-NLS-2$
					w.write(strings[18]);
					w.write(strings[20]);
					w.write(String.valueOf(entry.getValue()));
					w.write(strings[22]);
					w.write(strings[27]);
				}
			}

			w.write(strings[15]);
		}
		w.write(strings[14]);
		w.flush();

		userChannel.info(strings[12], 0);
	}

	/**
	 * Writes the user entry: each user's provider uid, name, password hash and groups.
	 */
	private void writeUserInfo(BufferedWriter w) throws IOException, PritaliaException
	{
		w.write(XML_DECLARATION);
		w.write(USER_INFO_DTD);
		w.write(strings[89]);

		// The TreeMap sorts users by name, and the TreeSet sorts each user's groups, so the output
		// order does not depend on the order the user manager returns.
		Map<String, Object[]> userInfoMap = new TreeMap<String, Object[]>();
		IDataSet users = userManager.getUsers(clientId);
		for (int i = 0; i < users.getRowCount(); i++)
		{
			Object[] row = users.getRow(i);
			String userName = (String)row[1];
			String providerUid = (String)row[0];
			String password = userManager.getUserPasswordHash(clientId, providerUid);

			Set<String> groupsSet = new TreeSet<String>();
			// If two rows have the same user name, the later row replaces the earlier one in the
			// map, so only one of them is written.
			userInfoMap.put(userName, new Object[] { password, groupsSet, providerUid });

			String[] userGroups = userManager.getUserGroups(clientId, providerUid);
			for (int j = 0; j < userGroups.length; j++)
			{
				groupsSet.add(userGroups[j]);
			}
		}

		for (Iterator<Entry<String, Object[]>> i = userInfoMap.entrySet().iterator(); i.hasNext();)
		{
			Entry<String, Object[]> entry = i.next();

			String userName = entry.getKey();
			Object[] userData = entry.getValue();
			String passwordHash = (String)userData[0];
			Set groupsSet = (Set)userData[1];
			String providerUid = (String)userData[2];

			w.write(strings[80]);
			w.write(strings[85]);
			w.write(XMLUtils.toPCDATA(providerUid));
			w.write(strings[84]);
			w.write(strings[24]);
			w.write(XMLUtils.toPCDATA(userName));
			w.write(strings[21]);
			w.write(strings[91]);
			// A null hash leaves the password element empty.
			if (passwordHash != null) w.write(XMLUtils.toPCDATA(passwordHash));
			w.write(strings[83]);
			w.write(strings[79]);
			for (Iterator j = groupsSet.iterator(); j.hasNext();)
			{
				String group = (String)j.next();
				w.write(strings[90]);
				w.write(XMLUtils.toPCDATA(group));
				w.write(strings[88]);
			}
			w.write(strings[82]);
			w.write(strings[81]);
		}

		w.write(strings[87]);
		w.flush();

		userChannel.info(strings[86], 0);

	}

	/**
	 * Writes each collected media item as its own jar entry under prefix. These writes go straight
	 * to the jar, not through the digest stream, so each digest is computed here from the bytes
	 * and stored under the entry name.
	 */
	private void writeMediaFiles(JarOutputStream jar, String prefix, ExportContext context, MessageDigest md, TreeMap<String, byte[]> fileListHashSums)
		throws IOException, RepositoryException
	{
		for (Iterator i = context.mediaData.entrySet().iterator(); i.hasNext();)
		{
			String name;
			Entry entry = (Entry)i.next();
			String errorStr = ""; //$NON-NLS-1$
			byte[] data;
			// The key and value shapes match what writePersist stored: Integer id to name for the
			// application server repository (the bytes come from the repository), and name to
			// bytes otherwise.
			if (repository instanceof ApplicationServerRepository)
			{
				Integer mediaId = (Integer)entry.getKey();
				name = (String)entry.getValue();
				data = repository.getMediaBlob(mediaId.intValue());
				if (data == null)
				{
					errorStr = strings[0] + mediaId;
				}
			}
			else
			{
				name = (String)entry.getKey();
				data = (byte[])entry.getValue();
				if (data == null)
				{
					errorStr = strings[5] + name;
				}
			}

			// Missing bytes are logged and reported at level 3, and that item is left out of the
			// jar and out of the checksum.
			if (data == null)
			{
				log.error(errorStr);
				userChannel.info(strings[2] + name + strings[4], 3);
				continue;
			}
			ZipEntry te = new JarEntry(prefix + strings[1] + name + strings[3]); //$NON-NLS-1$
			jar.putNextEntry(te);
			md.reset();

			jar.write(data, 0, data.length);

			md.update(data);
			fileListHashSums.put(prefix + strings[1] + name + strings[3], md.digest());
			jar.closeEntry();
		}
	}

	/**
	 * Creates missing parent directories, writes the export into the file and wraps every failure
	 * in RepositoryException; a failed export does not leave a partial file behind.
	 */
	public void exportSolutionToFile(Solution solution, File exportFile, String exportUserName, int exportReason, boolean exportMetaData,
		boolean exportTableData, int flushSize, boolean exportI18NData, boolean exportUserInfo, boolean exportModulesWithSolution, boolean exportAllTables,
		ITableDefinitionsManager tableDefManager, IMetadataDefManager metadataDefManager, boolean exportSolutionObjects) throws RepositoryException
	{
		if (exportFile == null)
		{
			throw new IllegalArgumentException(strings[49]);
		}
		FileOutputStream outputStream = null;
		CipherOutputStream cos = null;
		boolean success = false;
		try
		{
			File parent = exportFile.getParentFile();
			if (parent != null && !parent.exists())
			{
				parent.mkdirs();
			}
			outputStream = new FileOutputStream(exportFile);
			// With a protection password, the whole jar is written through an encrypting
			// CipherOutputStream; otherwise it is written to the file as is.
			if (userChannel.getProtectionPassword() != null)
			{
				cos = new CipherOutputStream(outputStream, CryptUtils.createCipher(userChannel.getProtectionPassword(), Cipher.ENCRYPT_MODE));
				exportSolution(solution, cos, exportUserName, exportReason, exportMetaData, exportTableData, flushSize, exportI18NData, exportUserInfo,
					exportModulesWithSolution, exportAllTables, tableDefManager, metadataDefManager, exportSolutionObjects);
				// Closing the cipher stream writes its final block and, being a filter stream,
				// closes the file stream too; the outputStream.close that follows then has nothing
				// more to do.
				cos.close();
			}
			else
			{
				exportSolution(solution, outputStream, exportUserName, exportReason, exportMetaData, exportTableData, flushSize, exportI18NData,
					exportUserInfo, exportModulesWithSolution, exportAllTables, tableDefManager, metadataDefManager, exportSolutionObjects);
			}

			outputStream.close();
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
			// On any failure both streams are closed, with close errors ignored, and then the file
			// is deleted.
			if (!success)
			{
				if (outputStream != null)
				{
					try
					{
						outputStream.close();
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
				exportFile.delete();
			}
		}
	}

	/**
	 * Runs the export in a fixed order, because later entries use state that earlier steps left in
	 * the context and in the digest map. Every exception is logged and rethrown wrapped in
	 * RepositoryException.
	 */
	public void exportSolution(Solution solution, OutputStream outputStream, String exportUserName, int exportReason, boolean exportMetaData,
		boolean exportTableData, int flushSize, boolean exportI18NData, boolean exportUserInfo, boolean exportModulesWithSolution, boolean exportAllTables,
		ITableDefinitionsManager tableDefManager, IMetadataDefManager metadataDefManager, boolean exportSolutionObjects) throws RepositoryException
	{
		// This setting is made before the argument checks and stays on the instance; it is true
		// whenever either manager is given.
		skipMissingTables = (metadataDefManager != null || tableDefManager != null);
		if (solution == null)
		{
			throw new IllegalArgumentException(strings[109]);
		}
		if (outputStream == null)
		{
			throw new IllegalArgumentException(strings[117]);
		}

		try
		{
			TreeMap<String, byte[]> fileListHashSums = new TreeMap<String, byte[]>();
			HashMap<String, Solution> modules = new HashMap<String, Solution>();
			// Gathers every module reachable from the solution; the solution itself is removed so
			// the list offered to the user holds only real modules.
			collectReferencedModules(solution, modules);
			modules.remove(solution.getName());
			SortedList<String> exportModuleList = new SortedList<String>(modules.keySet());
			SortedList<String> includedModuleList = null;
			// The user channel picks which modules to include; a null answer stops the export with
			// RepositoryException 403.
			if (exportModulesWithSolution && exportModuleList.size() > 0) includedModuleList = (SortedList<String>)userChannel.getModuleIncludeList(exportModuleList);
			else includedModuleList = new SortedList<String>();
			if (includedModuleList == null)
			{
				throw new RepositoryException(403);
			}
			JarOutputStream jar = new JarOutputStream(outputStream);
			MessageDigest md = MessageDigest.getInstance(strings[104]);

			// Text entries go writer, then DigestOutputStream, then jar, so md sees every byte the
			// writer flushes; reset before an entry and digest after it gives that entry's hash.
			DigestOutputStream wmdos = new DigestOutputStream(jar, md);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wmdos, strings[102]));

			ZipEntry te = new JarEntry(strings[100]); //$NON-NLS-1$
			jar.putNextEntry(te);
			md.reset();

			writeExportHeader(writer, exportUserName, exportReason);
			// The digest is taken after writeExportHeader has flushed, so the hash covers exactly
			// the header bytes.
			fileListHashSums.put(strings[100], md.digest());
			jar.closeEntry();

			// The solution is added only after the user has chosen modules, so it is always
			// exported, even when no modules are included.
			includedModuleList.add(solution.getName());
			modules.put(solution.getName(), solution);

			te = new JarEntry(strings[92]); //$NON-NLS-1$
			jar.putNextEntry(te);
			md.reset();
			// The module list entry holds just the solution name and a newline.
			String moduleString = solution.getName() + '\n';
			writer.write(moduleString);
			writer.flush();
			fileListHashSums.put(strings[92], md.digest());
			jar.closeEntry();

			ExportContext context = new ExportContext(this, null);
			context.exportAllTables = exportAllTables;

			// When object trees are not written, writePersist never collects tables, so the tables
			// are found by visiting all modules for data sources; a data source whose server is
			// unknown aborts the export.
			if (!exportSolutionObjects && tableDefManager == null)
			{
				DataSourceCollectorVisitor dataSourceCollector = new DataSourceCollectorVisitor();

				for (Iterator<Solution> moduleIt = modules.values().iterator(); moduleIt.hasNext();)
				{
					moduleIt.next().acceptVisitor(dataSourceCollector);
				}

				for (Iterator<String> dsIt = dataSourceCollector.getDataSources().iterator(); dsIt.hasNext();)
				{
					String ds = dsIt.next();
					String[] s_t = DataSourceUtils.getDBServernameTablename(ds);
					IServer server = repository.getServer(s_t[0]);
					if (server != null)
					{
						Table table = (Table)server.getTable(s_t[1]);
						collectTable(context, table);
					}
					else
					{
						throw new RepositoryException(strings[107] + ds);
					}
				}
			}

			// One UUID set covers all modules and the styles written later, so a persist shared
			// across them is rejected.
			Set<UUID> persistSet = new HashSet<UUID>();
			for (Iterator<String> moduleIt = includedModuleList.iterator(); moduleIt.hasNext();)
			{
				String moduleName = moduleIt.next();
				Solution s = modules.get(moduleName);
				if (s == null)
				{
					throw new RepositoryException(strings[95] + moduleName + strings[98]);
				}
				if (exportI18NData)
				{
					String ds = getI18nDataSource(s);
					if (ds != null)
					{
						context.i18nDataSources.add(ds);
					}
				}

				// Each module gets its own directory entry, and the module's entries are stored
				// under that prefix.
				String prefix = strings[110] + moduleName + '/';
				te = new JarEntry(prefix);
				jar.putNextEntry(te);
				jar.closeEntry();

				if (exportSolutionObjects)
				{
					te = new JarEntry(prefix + strings[103]); //$NON-NLS-1$
					jar.putNextEntry(te);
					md.reset();
					// writeRootObject must come before writeRevisionInfo, since the latter reads
					// the revision map that this call fills.
					writeRootObject(writer, s, context, persistSet);
					fileListHashSums.put(prefix + strings[103], md.digest());
					jar.closeEntry();

					te = new JarEntry(prefix + strings[118]); //$NON-NLS-1$
					jar.putNextEntry(te);
					md.reset();
					writeRevisionInfo(writer, s, context);
					fileListHashSums.put(prefix + strings[118], md.digest());
					jar.closeEntry();
				}
				te = new JarEntry(prefix + strings[94]); //$NON-NLS-1$
				jar.putNextEntry(te);
				md.reset();
				// The security entry is written for every included module, whether or not object
				// trees are exported.
				writeSecurityInfo(writer, s, context);
				fileListHashSums.put(prefix + strings[94], md.digest());
				jar.closeEntry();
			}

			// Media and styles are only gathered by writePersist, so these entries can exist only
			// when solution objects are exported.
			if (exportSolutionObjects && context.mediaData.size() > 0)
			{
				te = new JarEntry(strings[105]); //$NON-NLS-1$
				jar.putNextEntry(te);
				jar.closeEntry();
				writeMediaFiles(jar, strings[113], context, md, fileListHashSums);
			}

			te = new JarEntry(strings[116]); //$NON-NLS-1$
			jar.putNextEntry(te);
			md.reset();
			// Database info comes either from the definition manager or from the tables collected
			// so far; tables added later by writeI18nFiles are not in it.
			if (tableDefManager != null)
			{
				exportDatabaseInfoWithTableDefManager(writer, tableDefManager.getServerTableDefs(), userChannel);
			}
			else
			{
				exportDatabaseInfo(writer, context.tablesByServer, userChannel);
			}
			fileListHashSums.put(strings[116], md.digest());
			jar.closeEntry();

			if (exportSolutionObjects && context.styleNames.size() > 0)
			{
				te = new JarEntry(strings[97]); //$NON-NLS-1$
				jar.putNextEntry(te);
				jar.closeEntry();

				for (Iterator<String> stylesIt = context.styleNames.iterator(); stylesIt.hasNext();)
				{
					String name = stylesIt.next();
					// Styles are looked up by name as active root objects of type 10; an unknown
					// name is logged as a warning and skipped.
					Style o = (Style)repository.getActiveRootObject(name, 10);
					if (o == null)
					{
						log.warn(strings[114] + name + strings[112]);
					}
					else
					{
						te = new JarEntry(strings[97] + name + strings[101]); //$NON-NLS-1$
						jar.putNextEntry(te);
						md.reset();
						writeRootObject(writer, o, context, persistSet);
						fileListHashSums.put(strings[97] + name + strings[101], md.digest());
						jar.closeEntry();
						te = new JarEntry(strings[97] + name + strings[93]); //$NON-NLS-1$
						jar.putNextEntry(te);
						md.reset();
						writeRevisionInfo(writer, o, context);
						fileListHashSums.put(strings[97] + name + strings[93], md.digest());
						jar.closeEntry();
					}
				}
			}

			// A metadata definition manager replaces the metadata of collected tables; metadata
			// entries are written straight to the jar and are not part of the checksum.
			if (exportMetaData)
			{
				if (metadataDefManager != null)
				{
					writeMetadataDefs(jar, metadataDefManager);
				}
				else
				{
					writeTableMetaData(jar, context);
				}
			}

			if (exportUserInfo)
			{
				te = new JarEntry(strings[108]); //$NON-NLS-1$
				jar.putNextEntry(te);
				md.reset();
				writeUserInfo(writer);
				fileListHashSums.put(strings[108], md.digest());
				jar.closeEntry();
			}

			// writeI18nFiles registers the i18n tables in the context, so it has to run before
			// writeTableData for their rows to be exported.
			if (exportI18NData)
			{
				writeI18nFiles(jar, context);
			}

			if (exportTableData)
			{
				// exportMetaData is passed as metaDataOnly, so tables already covered by metadata
				// entries are left out of the row data.
				writeTableData(jar, context, flushSize, exportMetaData, tableDefManager);
			}

			// The digest map always holds at least the header digest, so digestList[0] exists;
			// every digest comes from the same algorithm and has the same length.
			byte[][] digestList = new byte[fileListHashSums.size()][];
			int i = 0;
			MessageDigest checksum = MessageDigest.getInstance(strings[115]); //$NON-NLS-1$

			for (Iterator<Entry<String, byte[]>> it = fileListHashSums.entrySet().iterator(); it.hasNext();)
			{
				Entry<String, byte[]> entry = it.next();
				log.trace(strings[99] + entry.getKey() + '/' + Utils.encodeBASE64(entry.getValue()));
				// Entry names go into the checksum in sorted key order first, and then the digest
				// bytes, so renaming an entry changes the checksum.
				checksum.update(entry.getKey().getBytes(strings[102]));
				digestList[i++] = entry.getValue();
			}

			// the checksum mixes the file digests byte position by byte position
			for (int digestIndex = 0; digestIndex < digestList[0].length; digestIndex++)
			{
				for (int listIndex = 0; listIndex < digestList.length; listIndex++)
				{
					checksum.update(digestList[listIndex], digestIndex, 1);
				}
			}
			// For two digests A and B, the bytes go in as A[0], B[0], A[1], B[1] and so on, and
			// the result is encoded in Base64.
			String checksumString = Utils.encodeBASE64(checksum.digest());
			log.trace(strings[111] + checksumString);
			te = new JarEntry(strings[96]); //$NON-NLS-1$
			jar.putNextEntry(te);
			// The checksum line comes first in this entry; the per-file lines follow it, and only
			// when trace logging is on.
			jar.write((strings[111] + checksumString + "\n").getBytes(strings[102]));
			if (log.isTraceEnabled())
			{
				for (Iterator<Entry<String, byte[]>> it = fileListHashSums.entrySet().iterator(); it.hasNext();)
				{
					Entry<String, byte[]> entry = it.next();
					// Each trace line gives the entry name, the digest in two-digit hex per byte,
					// and the same digest in Base64.
					StringBuffer buf = new StringBuffer(strings[106] + entry.getKey() + '/');
					for (byte b : entry.getValue())
					{
						buf.append(Utils.longToHexString(b, 2));
					}
					buf.append(""); //$NON-NLS-1$
					buf.append(Utils.encodeBASE64(entry.getValue()));
					buf.append("\n"); //$NON-NLS-1$
					jar.write(buf.toString().getBytes(strings[102]));
				}
			}
			jar.closeEntry();
			writer.flush();
			// finish completes the jar without closing the caller's stream, so
			// exportSolutionToFile can still close the cipher and file streams itself.
			jar.finish();
		}
		catch (Exception e)
		{
			log.error("", e);
			throw new RepositoryException(e);
		}

	}

	/**
	 * Finds the solution's i18n data source using the exporter's properties; null means the
	 * solution has none and nothing is added.
	 */
	private String getI18nDataSource(Solution solution)
	{
		return DataSourceUtils.getI18NDataSource(solution, properties);
	}

	/**
	 * Copies each collected i18n data source's files into the jar, entry by entry, with the i18n
	 * helper writing the content.
	 */
	private void writeI18nFiles(JarOutputStream jar, ExportContext context) throws IOException
	{
		for (Iterator<String> i = context.i18nDataSources.iterator(); i.hasNext();)
		{
			String i18ndataSource = i.next();
			String[] i18nSN_TN = DataSourceUtils.getDBServernameTablename(i18ndataSource);
			// The i18n table is registered before any check, so its rows are exported even when
			// its server turns out to be unavailable.
			context.addTable(i18nSN_TN[0], i18nSN_TN[1]);

			// An unavailable server is only reported at level 1 and the export carries on; with
			// skipMissingTables set, not even that check is made.
			if (!skipMissingTables)
			{
				DatabaseServer server = (DatabaseServer)repository.getServer(i18nSN_TN[0]);
				if (server == null || !server.getConfig().isEnabled() || !server.isValid())
				{
					userChannel.info(
						strings[77] + i18nSN_TN[0] + strings[78] + i18nSN_TN[1] + strings[33], 1);
				}
			}

			String[] filesContent = i18nHelper.getI18NFileNames(i18nSN_TN[0], i18nSN_TN[1]);
			// A null file list means this data source has no files to copy.
			if (filesContent == null) continue;
			String fileName;
			for (String element : filesContent)
			{
				fileName = element;
				ZipEntry te = new JarEntry(strings[76] + fileName); //$NON-NLS-1$
				jar.putNextEntry(te);

				i18nHelper.writeI18NFileContent(fileName, jar);
				jar.closeEntry();

			}
		}
	}

	/**
	 * Adds a referenced table to the context; null tables or a null context are ignored, so
	 * callers can pass failed lookups straight in.
	 */
	protected void collectTable(ExportContext context, Table exportTableRef)
	{
		if (context == null || exportTableRef == null)
		{
			return;
		}
		// By default each table is added only once. If the user channel asks for all tables of
		// referenced servers, every table and view of that server not yet present is added as
		// well.
		if (!userChannel.getExportAllTablesFromReferencedServers())
		{
			if (context.containsTable(exportTableRef.getServerName(), exportTableRef.getName()))
			{
				return;
			}
			context.addTable(exportTableRef);
			return;
		}
		context.addTable(exportTableRef);

		DatabaseServer server = (DatabaseServer)repository.getServer(exportTableRef.getServerName());
		if (server != null)
		{
			try
			{
				List<String> tables = server.getTableAndViewNames(false);
				if (tables != null)
				{
					for (Iterator<String> it = tables.iterator(); it.hasNext();)
					{
						String tableName = it.next();
						if (!context.containsTable(server.getName(), tableName))
						{
							Table table = server.getTable(tableName);
							context.addTable(table);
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

	/**
	 * Walks module references depth first and stores each module by name; a name already in the
	 * map is not visited again, which also stops reference cycles.
	 */
	protected void collectReferencedModules(Solution solution, HashMap<String, Solution> map) throws RepositoryException
	{
		Iterator<RootObjectReference> modulesIt = solution.getReferencedModules(null).iterator();
		while (modulesIt.hasNext())
		{
			RootObjectReference moduleRef = modulesIt.next();
			RootObjectMetaData moduleMetaData = moduleRef.getMetaData();
			if (moduleMetaData != null)
			{
				Solution module = (Solution)repository.getActiveRootObject(moduleMetaData.getRootObjectId());
				// The module object is fetched before the check, but it is stored and recursed
				// into only the first time its name appears.
				if (!map.containsKey(moduleMetaData.getName()))
				{
					map.put(moduleMetaData.getName(), module);
					collectReferencedModules(module, map);
				}
			}
		}
	}

	/**
	 * Text pieces that the writers above look up by index, filled once in the static block below.
	 */
	private static final String[] strings;
	/**
	 * Fills the DTD and declaration constants, then the strings table, then creates the logger;
	 * everything above relies on these being ready when the class loads.
	 */
	static
	{
		// string constants are stored encoded and decoded once when the class is loaded
		VERSION_DTD = xorString(xorChars(""));
		SECURITY_INFO_DTD = xorString(xorChars(""));
		XML_DECLARATION = xorString(xorChars(""));
		ROOT_OBJECT_DTD = xorString(xorChars(""));
		USER_INFO_DTD = xorString(xorChars(""));
		REVISION_INFO_DTD = xorString(xorChars(""));
		strings = new String[] {
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars(""))
		};
		// The logger name passes through the same two helpers as the other constants.
		log = LoggerFactory.getLogger(xorString(xorChars("")));
	}

	/**
	 * Arrays of two or more characters come back unchanged; for a one-character array, that
	 * character is XORed with 0x1d in place.
	 */
	private static char[] xorChars(String string)
	{
		char[] chars = string.toCharArray();
		int length;
		do
		{
			length = chars.length;
			if (length >= 2) return chars;
		}
		while (length == 0);
		chars[0] = (char)(chars[0] ^ 0x1d);
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by its index modulo 5, so the key sequence
	 * repeats every five characters; for example, index 7 gives 7 % 5 = 2 and key 111.
	 */
	private static String xorString(char[] chars)
	{
		int length = chars.length;
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 36;
					break;
				case 1 :
					key = 34;
					break;
				case 2 :
					key = 111;
					break;
				case 3 :
					key = 38;
					break;
				default :
					key = 29;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < length);
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

}
