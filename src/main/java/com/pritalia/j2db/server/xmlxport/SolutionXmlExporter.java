/*
 * Packages a solution and the modules it references into one jar stream. The stream holds a
 * header, then per module an XML object tree with its security and revision info, then media
 * blobs, a database schema description, the referenced styles, and optionally users, i18n resource
 * files and table rows, with a checksum entry last. The public exportSolution(OutputStream) drives
 * every step. The private writers share one BufferedWriter that feeds a DigestOutputStream over
 * the jar, so the caller resets the digest before each entry and reads it once the writer has
 * flushed. A TableRegistry passed through the writers gathers revisions, media keys, style names
 * and tables while objects are walked, so root objects must be written before anything that reads
 * those collections.
 */
package com.pritalia.j2db.server.xmlxport;

import com.pritalia.j2db.IUserManager;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.ContentSpec;
import com.pritalia.j2db.persistence.ContentSpecElement;
import com.pritalia.j2db.persistence.ExportLogListener;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.MetaData;
import com.pritalia.j2db.persistence.ModuleReference;
import com.pritalia.j2db.persistence.ObjectTypeUtils;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.Repository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ResourceFileStore;
import com.pritalia.j2db.persistence.RevisionContext;
import com.pritalia.j2db.persistence.RootObjectChangeHandler;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.persistence.TableNode;
import com.pritalia.j2db.persistence.ValueList;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.SortedList;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.XMLUtils;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.misc.BASE64Encoder;

public class SolutionXmlExporter
{
	/**
	 * Assigned as the last step of the static initializer, after the string table, because the
	 * logger name comes from the same unscrambling routine; any use before class initialization
	 * completes would see null.
	 */
	private static Log log;

	/*
	 * The current version of the exportable solution XML definition
	 */
	public static final int XML_VERSION = 15;
	/*
	 * The XML declaration used at the beginning of all export files
	 */
	public static final String XML_DECLARATION;

	/*
	 * The XML definition for the export header
	 */
	public static final String VERSION_DTD;

	/*
	 * The XML definition for one exported root object
	 */
	public static final String ROOT_OBJECT_DTD;

	/*
	 * The XML definition for the revision info
	 */
	public static final String REVISION_INFO_DTD;

	/*
	 * The XML definition for the security info
	 */
	public static final String SECURITY_INFO_DTD;

	/*
	 * The XML definition for the user info
	 */
	public static final String USER_INFO_DTD;

	/**
	 * Read only by getI18nTable, as the fallback source of the i18n server and table names when a
	 * solution names none itself.
	 */
	private final Properties properties;

	/**
	 * Source of groups, security access, users, password hashes and user groups; it is
	 * dereferenced only by writeSecurityInfo and writeUserInfo.
	 */
	private final IUserManager userManager;

	/**
	 * Used only by writeTableDataEntries to run the row query for each exported table.
	 */
	private final IDataServer dataServer;

	/**
	 * Passed through unchanged as the first argument of every performCustomQuery call.
	 */
	private final String clientId;

	/**
	 * Its runtime type selects the code path: when it is a Repository, writePersist,
	 * writeRevisionInfo and writeMediaEntries use JDBC connections and numeric blob keys;
	 * otherwise they use in-memory values.
	 */
	private final AbstractRepository repository;

	/**
	 * Supplies the file names and contents written by writeResourceEntries for i18n tables; it is
	 * dereferenced only when i18n export is requested.
	 */
	private final ResourceFileStore repositoryChangeHandler;

	/**
	 * Decides exportability, supplies the protection password, filters module names, chooses
	 * whether table collection expands to whole servers, and receives every progress log line.
	 */
	private final ExportFilter exportHandler;

	/**
	 * Stores its collaborators and rejects only a null repository; every other argument is kept as
	 * given and fails only when the feature that uses it runs.
	 */
	public SolutionXmlExporter(AbstractRepository repository, IUserManager um, ExportFilter exportHandler, Properties p, IDataServer ds, String clientId,
		ResourceFileStore repositoryChangeHandler)
	{
		if (repository == null)
		{
			throw new IllegalArgumentException(strings[76]);
		}
		// Substituting a SolutionFilter means later code calls exportHandler without any null
		// check.
		this.exportHandler = exportHandler != null ? exportHandler : new SolutionFilter();
		this.repository = repository;
		userManager = um;
		properties = p;
		dataServer = ds;
		this.clientId = clientId;
		this.repositoryChangeHandler = repositoryChangeHandler;
	}

	/**
	 * Writes the package header document, which holds XML_VERSION, a fixed value of 38, the uname
	 * text and the solutions number, each wrapped in its own pair of table literals.
	 */
	private void writeExportHeader(BufferedWriter w, String uname, int solutions) throws IOException
	{
		w.write(XML_DECLARATION);
		w.write(VERSION_DTD);
		w.write(strings[69]);
		w.write(strings[66]);
		w.write(String.valueOf(XML_VERSION));
		w.write(strings[71]);

		w.write(strings[74]);
		// This value is written as a constant and does not depend on any argument or on repository
		// state.
		w.write(String.valueOf(38));
		w.write(strings[70]);

		w.write(strings[65]);
		w.write(uname);
		w.write(strings[72]);

		w.write(strings[67]);
		w.write(String.valueOf(solutions));
		w.write(strings[73]);

		w.write(strings[68]);
		// The flush pushes the buffered characters through the digest stream before the caller
		// calls digest() and closes the jar entry; without it the bytes would land in the next
		// entry and both digests would be wrong.
		w.flush();

		exportHandler.log(strings[75], 0);
	}

	/**
	 * Writes one self-contained XML document for a root object. It wraps the recursive
	 * writePersist output, starting at one indent unit, and logs the object's type name at level 1
	 * once the document is flushed.
	 */
	private void writeRootObject(BufferedWriter w, IRootObject ro, TableRegistry registry) throws IllegalAccessException, IntrospectionException,
		InvocationTargetException, IOException, RepositoryException, SQLException
	{
		w.write(XML_DECLARATION);
		w.write(ROOT_OBJECT_DTD);

		w.write(strings[59]);
		w.write(strings[58]);
		w.write(ro.getName());
		w.write(strings[45]);

		// Recursion starts with strings[61] as the indent, which is the same unit writePersist
		// appends for each child level.
		writePersist(w, ro, registry, strings[61]);

		w.write(strings[62]);
		w.flush();

		// have to resolve type name.
		String typeName = ObjectTypeUtils.getObjectTypeName(ro.getTypeID());
		exportHandler.log(strings[63] + typeName + strings[64] + ro.getName() + strings[60], 1);
	}

	/**
	 * Writes one persist object and, recursively, its children. Each property declared by the
	 * content spec for the object's type is read through an introspected getter, converted to
	 * text, checked against any special rules for its property type, and written when the content
	 * spec allows it. The side effects in registry (revisions, media keys, style names, tables)
	 * are what later entries are built from.
	 */
	private void writePersist(BufferedWriter w, IPersist p, TableRegistry registry, String indent) throws IllegalAccessException,
		IntrospectionException, InvocationTargetException, IOException, RepositoryException, SQLException
	{
		int typeID = p.getTypeID();
		// A TableNode (the cast shows type 39) with nothing to store is skipped entirely, so it
		// leaves no element, revision entry or table dependency.
		if (typeID == 39 && ((TableNode)p).isEmpty())
			return;

		// write object start
		String uuidString = p.getUUID().toString();

		// remember the revision per root object.
		UUID rootUuid = p.getRootObject().getUUID();
		// The revision map is created lazily per root object UUID, even when it stays empty.
		// writeRevisionInfo throws if it is missing, so a root object must pass through here
		// before its revision info is written.
		Map revisionMap = (Map)registry.tableCache.get(rootUuid);
		if (revisionMap == null)
		{
			revisionMap = new HashMap();
			registry.tableCache.put(rootUuid, revisionMap);
		}
		// Only positive revisions are recorded, so an object at revision 0 produces no line in the
		// revision entry.
		if (p.getRevisionNumber() > 0)
		{
			revisionMap.put(uuidString, new Integer(p.getRevisionNumber()));
		}

		w.write(indent);
		w.write(strings[109]);
		w.write(uuidString);
		w.write(strings[110]);
		w.write(String.valueOf(typeID));
		w.write(strings[40]);

		// write properties
		Connection con = null;
		RootObjectChangeHandler changeHandler = null;
		RevisionContext revision = null;
		try
		{
			// The getters are keyed by property name, which matches the content spec element names
			// looked up below.
			Map objGetters = repository.getGettersViaIntrospection(p);

			MetaData mdata = p.getMetaData();
			// When the object has no metadata, an empty map stands in, so any metadata property
			// for it finds no getter and the export aborts at the check below.
			Map metaGetters = mdata != null ? repository.getGettersViaIntrospection(mdata) : new HashMap();

			// Only the JDBC repository needs a live connection and a revision context for value
			// conversion; for other repositories both stay null, and convertValueToString receives
			// a null context.
			if (repository instanceof Repository)
			{
				changeHandler = (RootObjectChangeHandler)p.getRootObject().getChangeHandler();
				con = changeHandler.getConnection();
				revision = new RevisionContext(con, p.getID(), p.getRevisionNumber());
			}

			ContentSpec contentSpec = repository.getContentSpec();
			Iterator it = contentSpec.getPropertiesForObjectType(typeID);
			while (it.hasNext())
			{
				ContentSpecElement cpd = (ContentSpecElement)it.next();
				if (cpd.isNotStored()) continue; // skip properties marked for nonstorage

				int repositoryPropID = cpd.getContentID();
				int propertyType = cpd.getTypeID();
				String bname = cpd.getName();

				Object propertyHolder = null;
				Method getter = null;

				// find getter to get correct object property holder
				if (cpd.isMetaData())
				{
					propertyHolder = mdata;
					getter = (Method)metaGetters.get(bname);
				}
				else
				{
					propertyHolder = p;
					getter = (Method)objGetters.get(bname);
				}

				// Each stored property must have a getter; a missing one stops the whole export
				// rather than silently dropping the property.
				if (getter == null)
				{
					throw new RepositoryException(strings[108] + bname + strings[106] + repositoryPropID + strings[111] + p.getClass().getName() + "");
				}

				Object propVal = getter.invoke(propertyHolder, (Object[])null);
				// Content ID 281 is only expected on a Solution, because p is cast to one. The
				// export is refused unless the filter accepts the solution. When registry.dirty is
				// set, the stored value is replaced by a hash built from the solution name, its
				// UUID and the password the filter supplies, and a null password is treated as a
				// 403 refusal.
				if (repositoryPropID == 281)
				{
					Solution objectToExport = (Solution)p;
					if (!exportHandler.isExportable(objectToExport))
					{
						throw new RepositoryException(strings[104]);
					}
					if (registry.dirty)
					{
						String decryptPassword = exportHandler.getExportName(objectToExport);
						if (decryptPassword == null)
						{
							throw new RepositoryException(403);
						}

						propVal = SolutionMetaData.calculateProtectionPasswordHash(objectToExport.getName(), objectToExport.getUUID().toString(),
							decryptPassword);
					}
				}
				// The conversion runs before the type checks because every branch below works on
				// the string form, and a null result skips those checks entirely.
				String valPrimitive = repository.convertValueToString(propertyType, propVal, p.getID(), p.getRevisionNumber(), repositoryPropID, revision);
				if (valPrimitive != null)
				{
					// Under the JDBC repository, a type 2 value is a numeric key. A positive key
					// is mapped to a UUID string, and the first object that references the key
					// supplies its own UUID. For example, if key 17 is first seen on an object
					// with UUID A, metadata gets 17→A and every later reference to 17 writes A.
					// Keys of 0 or below become null. Under other repositories, only a Media
					// holder gives a value, mapping its UUID to its bytes. writeMediaEntries reads
					// both key forms.
					if (propertyType == 2)
					{
						if (repository instanceof Repository)
						{
							Integer key = Integer.valueOf(valPrimitive);
							if (key.intValue() > 0)
							{
								valPrimitive = (String)registry.metadata.get(key);
								if (valPrimitive == null)
								{
									valPrimitive = uuidString;
									registry.metadata.put(key, valPrimitive);
								}
							}
							else
							{
								valPrimitive = null;
							}
						}
						else if (propertyHolder instanceof Media)
						{
							Media media = (Media)propertyHolder;
							valPrimitive = media.getUUID().toString();
							registry.metadata.put(valPrimitive, media.getMediaData());
						}
						else
						{
							valPrimitive = null;
						}
					}
					else if (propertyType == 10)
					{
						// Type 10 values are gathered by name; after all modules are written, each
						// is looked up with getActiveRootObject(name, 10) and exported under its
						// own entries.
						registry.loaded.add(valPrimitive); // load style.
					}
					else if (propertyType == 9)
					{
						// see if the table's server is still the same.
						if (typeID == 3)
						{
							Form form = (Form)p;
							Table table = form.getTable();
							if (table != null && !table.getServerName().equals(form.getServerName()))
							{
								throw new RepositoryException(strings[99] + p.getRootObject().getName() + strings[96] + form.getServerName() + strings[103] +
									form.getName() + strings[60]);
							}
							if (table == null && form.getTableName() != null && !"".equals(form.getTableName()))
							{// only create log message.
								exportHandler.log(strings[94] + form.getName() + strings[102] + form.getTableName() + strings[60], 2);
							}
							collectTableDependencies(registry, table);
						}
						else if (typeID == 22)
						{
							Relation relation = (Relation)p;
							Table primary = relation.getPrimaryTable();
							if (primary != null && !primary.getServerName().equals(relation.getPrimaryServerName()))
							{
								throw new RepositoryException(strings[99] + p.getRootObject().getName() + strings[96] + relation.getPrimaryServerName() +
									strings[107] + relation.getName() + strings[60]);
							}
							if (primary == null && relation.getPrimaryTableName() != null && !"".equals(relation.getPrimaryTableName()))
							{// only create log message.
								exportHandler.log(strings[105] + relation.getName() + strings[102] + relation.getPrimaryTableName() + strings[60], 2);
							}
							collectTableDependencies(registry, primary);

							// some relations do not have a foreign table or have a separate foreign table server,
							// handle disconnected relations or relations with its foreign side disconnected.
							Table foreign = relation.getForeignTable();
							if (foreign != null && !foreign.getServerName().equals(relation.getForeignServerName()))
							{
								throw new RepositoryException(strings[99] + p.getRootObject().getName() + strings[96] + relation.getForeignServerName() +
									strings[107] + relation.getName() + strings[60]);
							}
							if (foreign == null && relation.getForeignTableName() != null && !"".equals(relation.getForeignTableName()))
							{// only create log message.
								exportHandler.log(strings[105] + relation.getName() + strings[102] + relation.getForeignTableName() + strings[60], 2);
							}
							collectTableDependencies(registry, foreign);
						}
						else if (typeID == 39)
						{
							TableNode tableNode = (TableNode)p;
							IServer iserver = repository.getServer(tableNode.getServerName());
							if (iserver == null)
							{
								throw new RepositoryException(strings[99] + p.getRootObject().getName() + strings[92] + tableNode.getTableName() +
									strings[100] + tableNode.getServerName() + strings[60]);
							}

							Table table = (Table)iserver.getTable(tableNode.getTableName());
							if (table == null)
							{
								throw new RepositoryException(strings[99] + p.getRootObject().getName() + strings[113] + tableNode.getTableName() +
									strings[34] + tableNode.getServerName() + strings[60]);
							}
							if (!table.getServerName().equals(tableNode.getServerName()))
							{
								throw new RepositoryException(strings[99] + p.getRootObject().getName() + strings[96] + tableNode.getServerName() +
									strings[91]);
							}
							collectTableDependencies(registry, table);
						}
						else if (typeID == 34)
						{
							ValueList valueList = (ValueList)p;
							if (valueList.getValueListType() == 1 && valueList.getDatabaseValuesType() == 2)
							{
								IServer iserver = repository.getServer(valueList.getServerName());
								if (iserver != null)
								{
									Table table = (Table)iserver.getTable(valueList.getTableName());
									if (table != null && !table.getServerName().equals(valueList.getServerName()))
									{
										throw new RepositoryException(strings[99] + p.getRootObject().getName() + strings[96] + valueList.getServerName() +
											strings[98] + valueList.getName() + strings[60]);
									}
									if (table == null && valueList.getTableName() != null && !"".equals(valueList.getTableName()))
									{// only create log message.
										exportHandler.log(strings[97] + valueList.getName() + strings[102] + valueList.getTableName() + strings[60], 2);
									}
									collectTableDependencies(registry, table);
								}
							}
						}
						else if (typeID != 43)
						{
							throw new RepositoryException(strings[93] + p);
						}
					}
				}
				// valPrimitive may be null at this point, either from conversion or from the type
				// 2 rules, and shouldWriteValue decides whether such a value still produces an
				// element.
				if (contentSpec.shouldWriteValue(repositoryPropID, valPrimitive))
				{
					w.write(indent);
					w.write(strings[101]);
					w.write(String.valueOf(repositoryPropID));
					w.write(strings[77]);
					// The value is escaped with toPCDATA so that markup characters in property
					// text cannot break the XML structure.
					w.write(XMLUtils.toPCDATA(valPrimitive));
					w.write(strings[112]);
				}
			}

			// Children are written inside the parent element with one extra indent unit per depth,
			// so nesting in the XML follows the object tree.
			if (p instanceof ISupportChilds)
			{
				// OBJECT RELATIONS
				Iterator it_children = ((ISupportChilds)p).getAllObjects();
				while (it_children.hasNext())
				{
					writePersist(w, (IPersist)it_children.next(), registry, indent + strings[61]);
				}
			}
		}
		finally
		{
			// The connection is released even when a property fails. For other repositories no
			// connection was taken, so nothing is released.
			if (repository instanceof Repository) changeHandler.releaseConnection(con);
		}
		// write object end
		w.write(indent);
		// The closing element is written only when all properties and children succeeded; any
		// exception skips it and propagates up to exportSolution.
		w.write(strings[95]);
	}

	/**
	 * Writes the revision document for one root object. The local section lists the revisions
	 * writePersist recorded. Under JDBC, each recorded UUID is also queried, and the rows are
	 * grouped by their first column into one extra section per group. For example, if the map is
	 * {A→3} and the query for A returns rows (S1,"3") and (S2,"4"), the groups become S1:{A:"3"}
	 * and S2:{A:"4"}.
	 */
	private void writeRevisionInfo(BufferedWriter w, IRootObject ro, TableRegistry registry) throws IOException, RepositoryException, SQLException
	{
		// first group by server.
		Map serverMap = new HashMap();
		Map rootObjectRevisionMap = (Map)registry.tableCache.get(ro.getUUID());

		if (rootObjectRevisionMap == null)
		{
			throw new RepositoryException(strings[84] + ro.getName() + strings[89] + ro.getUUID());
		}

		if (repository instanceof Repository)
		{
			// this is JDBC.
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try
			{
				Repository sqlRepository = (Repository)repository;
				con = sqlRepository.getConnection();
				// The repository UUID is concatenated into the SQL text, while each object UUID is
				// bound as parameter 1 so one prepared statement serves every lookup.
				ps = con.prepareStatement(strings[79] + repository.getRepositoryUUID() + strings[90]);

				Iterator it = rootObjectRevisionMap.keySet().iterator();
				while (it.hasNext())
				{
					String uuidString = it.next().toString();
					ps.setString(1, uuidString);
					rs = ps.executeQuery();
					while (rs.next())
					{
						String subRepositoryUUIDString = rs.getString(1);
						String revisionString = rs.getString(2);
						Map bMap = (Map)serverMap.get(subRepositoryUUIDString);
						if (bMap == null)
						{
							bMap = new HashMap();
							serverMap.put(subRepositoryUUIDString, bMap);
						}
						bMap.put(uuidString, revisionString);
					}
					// Each result set is closed and nulled inside the loop, so the finally block
					// closes at most the one left open when a query throws.
					rs.close();
					rs = null;
				}
			}
			finally
			{
				// close resources
				Utils.closeResultSet(rs);
				Utils.closeStatement(ps);
				Utils.closeConnection(con);
			}
		}

		// so far so good, now just print out the information to the stream writer.
		w.write(XML_DECLARATION);
		w.write(REVISION_INFO_DTD);
		w.write(strings[87]);

		w.write(strings[85]);
		w.write(repository.getRepositoryUUID().toString());
		w.write(strings[81]);

		w.write(strings[88]);
		w.write(repository.getRepositoryUUID().toString());
		w.write(strings[40]);

		// The local entries come from a HashMap, so their order in the document is not defined and
		// may differ between runs with the same data.
		Iterator it = rootObjectRevisionMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			w.write(strings[78]);
			w.write(entry.getKey().toString());
			w.write(strings[77]);
			w.write(entry.getValue().toString());
			w.write(strings[82]);
		}

		// strings[86] is written after the local section's entries and again after each group's
		// entries, matching each strings[88] written before them.
		w.write(strings[86]);
		it = serverMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String uuid = entry.getKey().toString();

			w.write(strings[88]);
			w.write(uuid);
			w.write(strings[40]);

			Map bMap = (Map)entry.getValue();
			Iterator it2 = bMap.entrySet().iterator();
			while (it2.hasNext())
			{
				Map.Entry revEntry = (Map.Entry)it2.next();
				uuid = revEntry.getKey().toString();

				String revision = revEntry.getValue().toString();

				w.write(strings[78]);
				w.write(uuid);
				w.write(strings[77]);
				w.write(revision);
				w.write(strings[82]);
			}

			w.write(strings[86]);
		}
		w.write(strings[83]);

		w.flush();
		exportHandler.log(strings[80], 0);
	}

	/**
	 * Writes one jar entry of Java-serialized rows per registered table, in sorted "server/table"
	 * order. Each table's server must exist, be enabled and be valid, or the export aborts. Each
	 * entry holds, in order, the SQL name, the row count, the column count, the trimmed column
	 * names and then one Object[] per row; a reader must consume them in that sequence.
	 */
	private void writeTableDataEntries(JarOutputStream jas, TableRegistry registry, int maxDBExportSize) throws IOException, PritaliaException
	{
		// create sorted list of tables.
		TreeMap sortedMap = new TreeMap();

		Iterator it = registry.tablesByServer.values().iterator();
		while (it.hasNext())
		{
			Map tableMap = (Map)it.next();
			Iterator iterator = tableMap.values().iterator();
			while (iterator.hasNext())
			{
				Table table = (Table)iterator.next();
				String tableName = table.getServerName() + '/' + table.getName();
				// A TreeMap keyed by server name, slash and table name gives a stable entry order
				// independent of registry map order.
				sortedMap.put(tableName + strings[117], table);
			}
		}

		it = sortedMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String tableName = entry.getKey().toString();
			Table table = (Table)entry.getValue();

			// write an entry unique to table name.
			Server s = (Server)repository.getServer(table.getServerName());
			if (s == null || !s.getConfig().isEnabled() || !s.isValid())
			{
				throw new RepositoryException(strings[116] + table.getServerName() + strings[114] + table.getName() + "");
			}
			jas.putNextEntry(new JarEntry(strings[118] + tableName));
			// The ObjectOutputStream wraps the jar stream directly, so these bytes bypass the
			// digest writer and add nothing to packageSortedDigests. It is only flushed, never
			// closed, because closing it would close the jar stream; each entry also starts with
			// its own serialization header.
			ObjectOutputStream oos = new ObjectOutputStream(jas);
			String q = strings[115] + s.getQuotedIdentifier(table.getSQLName(), null);

			IDataSet dataSet = dataServer.performCustomQuery(clientId, table.getServerName(), table.getName(), null, q, new Object[] {}, 0, maxDBExportSize);
			oos.writeObject(table.getSQLName());
			oos.writeInt(dataSet.getRowCount());
			oos.writeInt(dataSet.getColumnCount());
			// now trim column names.
			String[] columnNames = new String[dataSet.getColumnNames().length];
			for (int i = 0; i < dataSet.getColumnNames().length; i++)
			{
				columnNames[i] = dataSet.getColumnNames()[i].trim();
			}
			oos.writeObject(columnNames);
			for (int i = 0; i < dataSet.getRowCount(); i++)
			{
				Object[] row = dataSet.getRow(i);
				oos.writeObject(row);
			}
			oos.flush();
			jas.closeEntry();
		}
	}

	/**
	 * Converts a map of server name to (table name→Table) into server name to a set of
	 * TableDefinition objects and serializes it with DatabaseInfoWriter. The ColumnInfo2 fields
	 * are filled by position rather than by meaning: for example, pre-sequence characters go into
	 * defaultValue and the converter name into tooltip. A reader must decode the same assignments.
	 * Optional values are copied only when present, so absent ones keep the field defaults.
	 */
	public static void exportDatabaseInfo(BufferedWriter w, Map serverTableMap, ExportLogListener logListener) throws IOException
	{
		Map servers = new HashMap(); // of server name to table list w/ column
		// info.
		Iterator it = serverTableMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String serverName = entry.getKey().toString();
			Map tables = (Map)entry.getValue();
			Set tableDefList = new HashSet();
			servers.put(serverName, tableDefList);
			Iterator tableIt = tables.values().iterator();
			while (tableIt.hasNext())
			{
				Table t = (Table)tableIt.next();
				TableDefinition td = new TableDefinition();
				tableDefList.add(td);
				td.name = t.getName();

				int tt = t.getTableType();
				// A table type of 0 leaves order unset; any other type is stored in order and
				// logged at level 2 with its readable name.
				if (tt != 0) // default
				{
					td.order = tt;
					logListener.log(strings[55] + t.getName() + strings[57] + t.getServerName() + strings[53] + Table.getTableTypeAsString(tt) +
						strings[56], 2);
				}

				Iterator colIt = t.getColumns().iterator();
				while (colIt.hasNext())
				{
					Column c = (Column)colIt.next();
					ColumnInfo2 ci = new ColumnInfo2();
					td.columns.add(ci);
					ci.name = c.getName();
					ci.type = c.getType();
					int size = c.getLength();
					// A column length of 0 or less is not copied, so length keeps its default.
					if (size > 0) ci.length = size;
					ci.scale = c.getFlags();
					// A column counts as nullable only when its row ident type is 0 and it allows
					// null, so identifying columns are never marked nullable here.
					ci.nullable = c.getRowIdentType() == 0 && c.getAllowNull();

					ColumnInfo info = c.getColumnInfo();
					if (info != null)
					{
						int autoEnterType = info.getAutoEnterType();
						if (autoEnterType != 0) ci.precision = autoEnterType;

						int autoEnterSubType = info.getAutoEnterSubType();
						if (autoEnterSubType != 0) ci.flags = autoEnterSubType;

						String value = info.getPreSequenceChars();
						if (value != null) ci.defaultValue = value;

						value = info.getPostSequenceChars();
						if (value != null) ci.description = value;

						value = info.getDatabaseSequenceName();
						if (value != null) ci.dataProvider = value;

						int stepSize = info.getSequenceStepSize();
						// The sequence step size is recorded only when it differs from 1, so a
						// step of 1 leaves version at its default.
						if (stepSize != 1) ci.version = stepSize;

						value = info.getDefaultValue();
						if (value != null) ci.tableName = value;

						value = info.getLookupValue();
						if (value != null) ci.serverName = value;

						value = info.getTitleText();
						if (value != null) ci.format = value;

						value = info.getDescription();
						if (value != null) ci.displayName = value;

						value = info.getForeignType();
						if (value != null) ci.label = value;

						value = info.getValidatorProperties();
						if (value != null) ci.converter = value;

						value = info.getValidatorName();
						if (value != null) ci.sourceName = value;

						value = info.getConverterProperties();
						if (value != null) ci.validator = value;

						value = info.getConverterName();
						if (value != null) ci.tooltip = value;

						value = info.getDefaultFormat();
						if (value != null) ci.groupName = value;

						value = info.getElementTemplateProperties();
						if (value != null) ci.path = value;
					}
				}
			}
		}
		DatabaseInfoWriter dbWriter = new DatabaseInfoWriter();
		String exportDBString = dbWriter.serialize(servers);

		w.write(exportDBString);
		w.flush();
		logListener.log(strings[54], 0);
	}

	/**
	 * Writes the security document for one module. For every group row, it uses column 1 as the
	 * group name and asks the user manager for that group's access to this module ID and release.
	 * UUID keys are written with their access value. Other keys are split into three tokens and
	 * written only if the first two name a table in the registry, which writeRootObject filled
	 * beforehand.
	 */
	private void writeSecurityInfo(BufferedWriter w, IRootObject module, TableRegistry registry) throws IOException, PritaliaException
	{
		w.write(XML_DECLARATION);
		w.write(SECURITY_INFO_DTD);

		// write module name start
		w.write(strings[44]);
		w.write(module.getUUID().toString());
		w.write(strings[40]);

		// open the user manager and get security info
		IDataSet lag = userManager.getGroups();
		// An empty group set still yields a valid document holding only the module element.
		for (int i = 0; i < lag.getRowCount(); i++)
		{
			Object[] group = lag.getRow(i);
			w.write(strings[51]);
			w.write(strings[50]);
			w.write(XMLUtils.toPCDATA((String)group[1]));
			w.write(strings[45]);
			w.write(strings[38]);

			w.write(strings[49]);
			Set ALLRight = userManager.getSecurityAccess(new int[] { module.getID() }, new int[] { module.getReleaseNumber() }, new String[] { (String)group[1] })
				.entrySet();
			Iterator it2 = ALLRight.iterator();
			while (it2.hasNext())
			{
				Map.Entry entry = (Map.Entry)it2.next();
				if (entry.getKey() instanceof UUID)
				{
					String uuid = entry.getKey().toString();
					w.write(strings[39]);
					w.write(uuid);
					w.write(strings[40]);
					w.write(strings[47]);
					w.write(String.valueOf(entry.getValue()));
					w.write(strings[52]);
					w.write(strings[37]);
				}
				else
				{
					// key consists of three tokens, only written when registered.
					StringTokenizer tokens = new StringTokenizer(entry.getKey().toString(), "");
					// Each non-UUID key must yield three tokens, or nextToken throws
					// NoSuchElementException and the whole export fails.
					String subModuleName = tokens.nextToken();
					String typeName = tokens.nextToken();
					String elementName = tokens.nextToken();
					if (registry.hasTable(subModuleName, typeName))
					{
						w.write(strings[39]);
						w.write(subModuleName + "" + typeName + "" + elementName);
						w.write(strings[40]);
						w.write(strings[46]);
						w.write(String.valueOf(entry.getValue()));
						w.write(strings[48]);
						w.write(strings[37]);
					}
				}
			}
			w.write(strings[42]);
		}

		// write module name end
		w.write(strings[43]);

		w.flush();
		exportHandler.log(strings[41], 0);
	}

	/**
	 * Writes the user document. Users are collected into a TreeMap keyed by username, so output is
	 * alphabetical, and two rows with the same username keep only the later one. Each user's roles
	 * go into a TreeSet, which sorts them and drops duplicates. Row column 0 is read as the UUID
	 * and column 1 as the name.
	 */
	private void writeUserInfo(BufferedWriter w, Map traversedModules) throws IOException, PritaliaException
	{
		w.write(XML_DECLARATION);
		w.write(USER_INFO_DTD);

		w.write(strings[124]);

		// add new sorted roles.
		TreeMap sortedMap = new TreeMap(); // of user name to password hash, role names set and uuid.
		IDataSet dataSet = userManager.getUsers();
		for (int i = 0; i < dataSet.getRowCount(); i++)
		{
			Object[] row = dataSet.getRow(i);
			String username = (String)row[1];
			String uuid = (String)row[0];
			String password = userManager.getUserPasswordHash(uuid);

			// Each map value is an array holding the password hash, the sorted role set and the
			// UUID, read back by index in the writing loop below.
			Object[] passAndRoles = new Object[] { password, new TreeSet(), uuid };
			sortedMap.put(username, passAndRoles);

			String[] groups = userManager.getUserGroups(uuid);
			for (String group : groups)
			{
				((TreeSet)passAndRoles[1]).add(group);
			}
		}

		Iterator it = sortedMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String username = (String)entry.getKey();
			Object[] passAndRoles = (Object[])entry.getValue();
			String password = (String)passAndRoles[0];

			TreeSet roles = (TreeSet)passAndRoles[1];
			String uuid = (String)passAndRoles[2];

			w.write(strings[130]);

			w.write(strings[129]);
			w.write(XMLUtils.toPCDATA(uuid));
			w.write(strings[123]);

			w.write(strings[50]);
			w.write(XMLUtils.toPCDATA(username));
			w.write(strings[45]);

			w.write(strings[131]);
			// A null password hash still writes the enclosing element, just with no content.
			if (password != null)
			{
				w.write(XMLUtils.toPCDATA(password));
			}
			w.write(strings[128]);

			w.write(strings[122]);
			Iterator roleIt = roles.iterator();
			while (roleIt.hasNext())
			{
				w.write(strings[119]);
				w.write(XMLUtils.toPCDATA((String)roleIt.next()));
				w.write(strings[127]);
			}
			w.write(strings[126]);

			w.write(strings[121]);
		}

		w.write(strings[125]);
		w.flush();
		exportHandler.log(strings[120], 0);
	}

	/*
	 * Writes the media data blocks to the jar file and records their digests
	 */
	private void writeMediaEntries(JarOutputStream jas, String bwrapperID, TableRegistry registry, MessageDigest messageDigest, TreeMap packageSortedDigests)
		throws IOException, RepositoryException
	{
		// Writes one jar entry per collected media key and records each entry's digest. Under
		// JDBC, a key is a numeric blob ID whose value is the UUID used in the entry name, and the
		// bytes are fetched here. Otherwise, the key is the UUID and the value already holds the
		// bytes. Missing content is logged as an error and at level 3, and that media is skipped
		// without failing the export.
		Iterator it = registry.metadata.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String joinString = "";
			byte[] content = null;
			String useID = null;
			if (repository instanceof Repository)
			{
				int serverID = ((Integer)entry.getKey()).intValue();
				String uuidString = (String)entry.getValue();

				// request content from the repository.
				content = repository.getMediaBlob(serverID);
				if (content == null)
				{
					joinString = strings[31] + serverID;
				}
				useID = uuidString;
			}
			else
			{
				useID = (String)entry.getKey();
				content = (byte[])entry.getValue();
				if (content == null)
				{
					joinString = strings[30] + useID;
				}
			}

			if (content == null)
			{
				log.error(joinString);
				exportHandler.log(strings[26] + useID + strings[29], 3);
			}
			else
			{
				// The entry name joins the folder prefix, strings[27], the UUID and strings[28],
				// and the same string is used as the digest key below so the two stay matched.
				jas.putNextEntry(new JarEntry(bwrapperID + strings[27] + useID + strings[28]));

				// buffer data and store in digest
				messageDigest.reset();
				jas.write(content, 0, content.length);
				messageDigest.update(content);

				// update media data map with media package entry and digest
				packageSortedDigests.put(bwrapperID + strings[27] + useID + strings[28], messageDigest.digest());
				jas.closeEntry();
			}
		}
	}

	/**
	 * Exports a specified module to a file
	 * 
	 * @param rootObject
	 *            the module to be exported
	 * @param f
	 *            the file to contain the module
	 * @throws RepositoryException
	 */
	public void exportSolution(Solution rootObject, File f, String decryptPassword, int versionInfo, boolean exportTableData, int maxDBExportSize,
		boolean exportI18n, boolean exportUsers, boolean exportAllTables, boolean dirty) throws RepositoryException
	{
		OutputStream fos = null;
		boolean success = false;
		if (f == null)
		{
			throw new IllegalArgumentException(strings[135]);
		}
		try
		{
			fos = new FileOutputStream(f);
			exportSolution(rootObject, fos, decryptPassword, versionInfo, exportTableData, maxDBExportSize, exportI18n, exportUsers, exportAllTables, dirty);
			fos.close();
			success = true;
		}
		catch (IOException ex)
		{
			throw new RepositoryException(ex);
		}
		finally
		{
			if (!success)
			{
				if (fos != null) try
				{
					fos.close();
				}
				catch (IOException ioe)
				{
				}
				f.delete();
			}
		}
	}

	/**
	 * Exports a specified module to an OutputStream.
	 * 
	 * @param solution
	 *            the module to be exported
	 * @param outputStream
	 *            the outputStream to contain the module
	 * @throws RepositoryException
	 */
	public void exportSolution(Solution solution, OutputStream outputStream, String decryptPassword, int versionInfo, boolean exportTableData,
		int maxDBExportSize, boolean exportI18n, boolean exportUsers, boolean exportAllTables, boolean dirty) throws RepositoryException
	{
		if (solution == null)
		{
			throw new IllegalArgumentException(strings[4]);
		}
		if (outputStream == null)
		{
			throw new IllegalArgumentException(strings[3]);
		}

		try
		{
			JarOutputStream jos = new JarOutputStream(outputStream);
			MessageDigest messageDigest = MessageDigest.getInstance(strings[17]);
			DigestOutputStream digestWriter = new DigestOutputStream(jos, messageDigest);
			// Every text entry passes through this writer, then the digest stream, then the jar,
			// so the digest seen after a reset and a flush covers exactly that entry's bytes.
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(digestWriter, strings[23]));
			HashMap traversedModules = new HashMap();
			TreeMap packageSortedDigests = new TreeMap();

			// first of all, traverse all referenced modules, but remove current solution's name as it is added separately
			collectReferencedModules(solution, traversedModules);
			traversedModules.remove(solution.getName());
			SortedList alphabeticalNames = new SortedList(traversedModules.keySet());
			SortedList exportMetaNames;

			// if enabled then filter some modules in case the user cannot export some referenced modules
			if (exportAllTables && alphabeticalNames.size() > 0)
			{
				exportMetaNames = exportHandler.filterSortedList(alphabeticalNames);
			}
			else
			{
				exportMetaNames = new SortedList();
			}

			if (exportMetaNames == null)
			{
				throw new RepositoryException(403);
			}

			// write export header information
			JarEntry jarEntry;
			jos.putNextEntry(jarEntry = new JarEntry(strings[7])); // packaging metadata
			messageDigest.reset();
			writeExportHeader(w, decryptPassword, versionInfo);
			packageSortedDigests.put(jarEntry.getName(), messageDigest.digest());
			jos.closeEntry();

			// create sorted list of solution module names in package
			exportMetaNames.add(solution.getName());

			traversedModules.put(solution.getName(), solution);
			jos.putNextEntry(jarEntry = new JarEntry(strings[24])); // modules list
			messageDigest.reset();
			// The module list entry holds only the main solution's name followed by a newline,
			// whatever referenced modules are included.
			w.write(solution.getName() + '\n');
			w.flush();
			packageSortedDigests.put(jarEntry.getName(), messageDigest.digest());
			jos.closeEntry();

			// now write data for each module.
			TableRegistry registry = new TableRegistry();
			// This flag makes writePersist replace the protected property with a password hash.
			registry.dirty = dirty;
			String bwrapperID; // base wrapper ID
			Iterator it = exportMetaNames.iterator();

			while (it.hasNext())
			{
				String name = (String)it.next();
				Solution solutionToExport = (Solution)traversedModules.get(name);
				// A name returned by the filter that was never collected aborts the export.
				if (solutionToExport == null)
				{
					throw new RepositoryException(strings[2] + name + strings[9]);
				}

				if (exportI18n)
				{
					// The i18n table is added to the registry so the schema entry describes it,
					// and to pendingNames so writeResourceEntries later writes its files and
					// removes it from the registry.
					Table preferenceTable = getI18nTable(solutionToExport);
					if (preferenceTable != null)
					{
						registry.addTable(preferenceTable);
						registry.pendingNames.add(preferenceTable);
					}
				}

				bwrapperID = strings[16] + name + '/';
				// The folder entry is written without a digest, so only the files inside the
				// folder count toward the checksum.
				jos.putNextEntry(jarEntry = new JarEntry(bwrapperID)); // main module folder with original solution name
				jos.closeEntry();
				jos.putNextEntry(jarEntry = new JarEntry(bwrapperID + strings[6])); // module
																					// metadata
				messageDigest.reset();
				// The root object must come before the security and revision entries, because
				// those read the tables and revision map that writePersist records.
				writeRootObject(w, solutionToExport, registry);
				packageSortedDigests.put(jarEntry.getName(), messageDigest.digest());
				jos.closeEntry();

				jos.putNextEntry(jarEntry = new JarEntry(bwrapperID + strings[0])); // security
																					// metadata
				messageDigest.reset();
				writeSecurityInfo(w, solutionToExport, registry);
				packageSortedDigests.put(jarEntry.getName(), messageDigest.digest());
				jos.closeEntry();

				jos.putNextEntry(jarEntry = new JarEntry(bwrapperID + strings[1])); // revision
																					// metadata
				messageDigest.reset();
				writeRevisionInfo(w, solutionToExport, registry);
				packageSortedDigests.put(jarEntry.getName(), messageDigest.digest());
				jos.closeEntry();
			}

			// write media nodes resources & metadata
			if (registry.metadata.size() > 0)
			{
				// create media root
				jos.putNextEntry(jarEntry = new JarEntry(strings[22]));
				jos.closeEntry();
				// write media elements first.
				writeMediaEntries(jos, strings[10], registry, messageDigest, packageSortedDigests);
			}

			// write database schema
			jos.putNextEntry(jarEntry = new JarEntry(strings[12])); // database
																	// schema
																	// metadata
			messageDigest.reset();
			// The schema is written after every module and media entry, so it covers all tables
			// registered by forms, relations, table nodes, value lists and i18n, including the
			// i18n tables that writeResourceEntries removes later.
			exportDatabaseInfo(w, registry.tablesByServer, exportHandler);
			packageSortedDigests.put(jarEntry.getName(), messageDigest.digest());
			jos.closeEntry();

			// write default styles.
			if (registry.loaded.size() > 0)
			{
				jos.putNextEntry(jarEntry = new JarEntry(strings[19]));
				jos.closeEntry();
				Iterator styleIt = registry.loaded.iterator();
				while (styleIt.hasNext())
				{
					String name = (String)styleIt.next();

					// Each style goes through writeRootObject, which creates its revision map and
					// so allows writeRevisionInfo to follow; a name that resolves to no style is
					// only warned about.
					Style style = (Style)repository.getActiveRootObject(name, 10);
					if (style != null)
					{
						jos.putNextEntry(jarEntry = new JarEntry(strings[19] + name + strings[13])); // module
																										// metadata
						messageDigest.reset();
						writeRootObject(w, style, registry);
						packageSortedDigests.put(jarEntry.getName(), messageDigest.digest());
						jos.closeEntry();

						jos.putNextEntry(jarEntry = new JarEntry(strings[19] + name + strings[21])); // revision
																										// metadata
						messageDigest.reset();
						writeRevisionInfo(w, style, registry);
						packageSortedDigests.put(jarEntry.getName(), messageDigest.digest());
						jos.closeEntry();
					}
					else
					{
						log.warn(strings[15] + name + strings[14]);
					}
				}
			}

			// write security info - user data
			if (exportUsers)
			{
				jos.putNextEntry(jarEntry = new JarEntry(strings[18])); // user metadata
				messageDigest.reset();
				writeUserInfo(w, traversedModules);
				packageSortedDigests.put(jarEntry.getName(), messageDigest.digest());
				jos.closeEntry();
			}

			// write the table data for i18n solutions.
			if (exportI18n) writeResourceEntries(jos, registry);

			// write data for the export database tables if we need to.
			if (exportTableData) writeTableDataEntries(jos, registry, maxDBExportSize);

			// now write out package info.
			// first calculate the checksum information.
			byte[][] digestArray = new byte[packageSortedDigests.size()][];
			int index = 0;
			MessageDigest packageDigest = MessageDigest.getInstance(strings[11]);
			it = packageSortedDigests.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				if (log.isTraceEnabled()) log.trace(strings[25] + entry.getKey() + '/' + new BASE64Encoder().encode((byte[])entry.getValue()));
				// Entry names are encoded with the same charset as the text writer, so the
				// checksum does not depend on the platform's default charset.
				packageDigest.update(((String)entry.getKey()).getBytes(strings[23]));
				digestArray[index++] = (byte[])entry.getValue();
			}
			for (int i = 0; i < digestArray[0].length; i++)
			{
				for (byte[] element : digestArray)
				{
					packageDigest.update(element, i, 1);
				}
			}
			String masterDigest = new BASE64Encoder().encode(packageDigest.digest());

			if (log.isTraceEnabled()) log.trace(strings[20] + masterDigest);
			// The checksum entry goes straight to the jar stream and has no digest of its own.
			// When trace logging is enabled, one hex and base64 line per entry is appended to it,
			// so its content depends on the log level.
			jos.putNextEntry(jarEntry = new JarEntry(strings[8])); // write checksum
			jos.write((strings[20] + masterDigest + "\n").getBytes(strings[23]));
			if (log.isTraceEnabled())
			{
				it = packageSortedDigests.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry entry = (Map.Entry)it.next();
					StringBuffer sb = new StringBuffer(strings[5] + entry.getKey() + '/');

					byte[] value = (byte[])entry.getValue();
					for (byte element : value)
					{
						sb.append(Utils.longToHexString(element, 2));
					}
					sb.append("");
					sb.append(new BASE64Encoder().encode(value));
					sb.append("\n");
					jos.write(sb.toString().getBytes(strings[23]));
				}
			}
			jos.closeEntry();

			// The flush pushes out anything still in the writer before finish writes the jar's
			// central directory; the caller's stream stays open.
			w.flush();
			jos.finish();
		}
		catch (Exception ex)
		{
			// Every failure, including RepositoryException, is wrapped once more, so callers see a
			// single exception type.
			log.error(ex);
			throw new RepositoryException(ex);
		}
	}

	/**
	 * Returns the i18n database table for the given solution. Either directly specified, or server properties configured.
	 * 
	 * @param solution
	 * @return Table
	 * @throws RepositoryException
	 */
	private Table getI18nTable(Solution solution) throws RepositoryException
	{
		String serverName = solution.getI18nServerName();
		String tableName = solution.getI18nTableName();
		if (serverName == null || serverName.length() == 0 || tableName == null || tableName.length() == 0)
		{
			// return the server info, if needed
			serverName = properties.getProperty(strings[33]);
			tableName = properties.getProperty(strings[35]);
		}

		if (serverName != null && serverName.length() != 0)
		{
			if (tableName != null && tableName.length() != 0)
			{
				Server server = (Server)repository.getServer(serverName);
				if (server != null)
				{
					Table t = (Table)server.getTable(tableName);
					if (t != null)
					{
						return t;
					}
				}
				throw new RepositoryException(strings[36] + tableName + strings[34] + serverName + strings[32]);
			}
		}
		return null;
	}

	/**
	 * Writes every file the change handler lists for each pending i18n table, one jar entry per
	 * file, in sorted "server/table" order. These entries bypass the digest writer and are not
	 * part of the checksum. Each table is removed from the registry while sorting, so
	 * writeTableDataEntries, which runs later, skips it. A pending table listed twice collapses
	 * into one key.
	 */
	private void writeResourceEntries(JarOutputStream jos, TableRegistry registry) throws PritaliaException, IOException
	{
		TreeMap sortedMap = new TreeMap();
		Iterator iterator = registry.pendingNames.iterator();
		while (iterator.hasNext())
		{
			Table table = (Table)iterator.next();
			String tableName = table.getServerName() + '/' + table.getName();
			sortedMap.put(tableName + strings[117], table);
			registry.removeTable(table);
		}

		Iterator it = sortedMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String tableName = (String)entry.getKey();
			Table table = (Table)entry.getValue();

			// write an entry unique to table name.
			Server s = (Server)repository.getServer(table.getServerName());
			// The server must exist, be enabled and be valid before its files are written;
			// otherwise the export aborts and names the server and table.
			if (s == null || !s.getConfig().isEnabled() || !s.isValid())
			{
				throw new RepositoryException(strings[134] + table.getServerName() + strings[132] + table.getName() + "");
			}
			String[] filenames = repositoryChangeHandler.getFileNames(table.getServerName(), table.getName());
			// A null file list writes nothing for that table and is not an error.
			if (filenames != null)
			{
				for (String filename : filenames)
				{
					String filename2 = filename;
					jos.putNextEntry(new JarEntry(strings[133] + filename2));
					repositoryChangeHandler.writeFile(filename2, jos);
					jos.closeEntry();
				}
			}
		}
	}

	/**
	 * Registers a table for schema and data export and ignores a null registry or table. When the
	 * filter is disabled, only the given table is added, and only if it is not already present.
	 * When enabled, the given table and every table of its server not yet registered are added. A
	 * failure while listing or loading tables is logged and swallowed, so the registry may hold
	 * only part of that server.
	 */
	protected void collectTableDependencies(TableRegistry registry, Table table)
	{
		if (registry != null && table != null)
		{
			if (!exportHandler.isEnabled())
			{
				if (registry.hasTable(table.getServerName(), table.getName())) return;
				registry.addTable(table);
				return;
			}

			// first register specified table...
			registry.addTable(table);

			// now add all other tables of the same server.
			Server s = (Server)repository.getServer(table.getServerName());
			if (s != null)
			{
				try
				{
					List tableNames = s.getTableNames();
					if (tableNames != null)
					{
						Iterator it = tableNames.iterator();
						while (it.hasNext())
						{
							String tableName = (String)it.next();
							if (!registry.hasTable(s.getName(), tableName))
							{
								registry.addTable((Table)s.getTable(tableName));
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
	}

	/**
	 * Walks module references depth-first and fills the map with module name → active Solution.
	 * The containsKey check runs before recursing, so cycles end. For example, with A referencing
	 * B and B referencing A, exporting A adds B, then adds A from B, then stops. That is why
	 * exportSolution removes the main solution afterwards. References with no root object metadata
	 * are skipped.
	 */
	protected void collectReferencedModules(Solution module, HashMap fillInThisMap) throws RepositoryException
	{
		List refModules = module.getReferencedModules(null);
		for (Iterator iterator = refModules.iterator(); iterator.hasNext();)
		{
			ModuleReference element = (ModuleReference)iterator.next();
			RootObjectMetaData objectMetaData = element.getRootObjectMetaData();
			if (objectMetaData != null)
			{
				Solution refModule = (Solution)repository.getActiveRootObject(objectMetaData.getRootObjectId());
				if (!fillInThisMap.containsKey(objectMetaData.getName()))
				{
					fillInThisMap.put(objectMetaData.getName(), refModule); // add ref module to list
					collectReferencedModules(refModule, fillInThisMap); // check submodule dependencies
				}
			}
		}
	}

	/**
	 * Every literal in the class is read from this table by fixed index, so the indexes used in
	 * the writers must stay aligned with the assignments in the static initializer.
	 */
	private static final String[] strings;

	/**
	 * Fills the DTD constants, then the string table, then the logger, all through the same
	 * two-step unscrambling; the table is published to strings only after every slot is filled.
	 */
	static
	{
		final String[] strings0 = new String[136];
		SECURITY_INFO_DTD = unscrambleString(unscrambleChars(""));
		XML_DECLARATION = unscrambleString(unscrambleChars(""));
		REVISION_INFO_DTD = unscrambleString(unscrambleChars(""));
		USER_INFO_DTD = unscrambleString(unscrambleChars(""));
		ROOT_OBJECT_DTD = unscrambleString(unscrambleChars(""));
		VERSION_DTD = unscrambleString(unscrambleChars(""));
		strings0[0] = unscrambleString(unscrambleChars(""));
		strings0[1] = unscrambleString(unscrambleChars(""));
		strings0[2] = unscrambleString(unscrambleChars(""));
		strings0[3] = unscrambleString(unscrambleChars(""));
		strings0[4] = unscrambleString(unscrambleChars(""));
		strings0[5] = unscrambleString(unscrambleChars(""));
		strings0[6] = unscrambleString(unscrambleChars(""));
		strings0[7] = unscrambleString(unscrambleChars(""));
		strings0[8] = unscrambleString(unscrambleChars(""));
		strings0[9] = unscrambleString(unscrambleChars(""));
		strings0[10] = unscrambleString(unscrambleChars(""));
		strings0[11] = unscrambleString(unscrambleChars(""));
		strings0[12] = unscrambleString(unscrambleChars(""));
		strings0[13] = unscrambleString(unscrambleChars(""));
		strings0[14] = unscrambleString(unscrambleChars(""));
		strings0[15] = unscrambleString(unscrambleChars(""));
		strings0[16] = unscrambleString(unscrambleChars(""));
		strings0[17] = unscrambleString(unscrambleChars(""));
		strings0[18] = unscrambleString(unscrambleChars(""));
		strings0[19] = unscrambleString(unscrambleChars(""));
		strings0[20] = unscrambleString(unscrambleChars(""));
		strings0[21] = unscrambleString(unscrambleChars(""));
		strings0[22] = unscrambleString(unscrambleChars(""));
		strings0[23] = unscrambleString(unscrambleChars(""));
		strings0[24] = unscrambleString(unscrambleChars(""));
		strings0[25] = unscrambleString(unscrambleChars(""));
		strings0[26] = unscrambleString(unscrambleChars(""));
		strings0[27] = unscrambleString(unscrambleChars(""));
		strings0[28] = unscrambleString(unscrambleChars(""));
		strings0[29] = unscrambleString(unscrambleChars(""));
		strings0[30] = unscrambleString(unscrambleChars(""));
		strings0[31] = unscrambleString(unscrambleChars(""));
		strings0[32] = unscrambleString(unscrambleChars(""));
		strings0[33] = unscrambleString(unscrambleChars(""));
		strings0[34] = unscrambleString(unscrambleChars(""));
		strings0[35] = unscrambleString(unscrambleChars(""));
		strings0[36] = unscrambleString(unscrambleChars(""));
		strings0[37] = unscrambleString(unscrambleChars(""));
		strings0[38] = unscrambleString(unscrambleChars(""));
		strings0[39] = unscrambleString(unscrambleChars(""));
		strings0[40] = unscrambleString(unscrambleChars(""));
		strings0[41] = unscrambleString(unscrambleChars(""));
		strings0[42] = unscrambleString(unscrambleChars(""));
		strings0[43] = unscrambleString(unscrambleChars(""));
		strings0[44] = unscrambleString(unscrambleChars(""));
		strings0[45] = unscrambleString(unscrambleChars(""));
		strings0[46] = unscrambleString(unscrambleChars(""));
		strings0[47] = unscrambleString(unscrambleChars(""));
		strings0[48] = unscrambleString(unscrambleChars(""));
		strings0[49] = unscrambleString(unscrambleChars(""));
		strings0[50] = unscrambleString(unscrambleChars(""));
		strings0[51] = unscrambleString(unscrambleChars(""));
		strings0[52] = unscrambleString(unscrambleChars(""));
		strings0[53] = unscrambleString(unscrambleChars(""));
		strings0[54] = unscrambleString(unscrambleChars(""));
		strings0[55] = unscrambleString(unscrambleChars(""));
		strings0[56] = unscrambleString(unscrambleChars(""));
		strings0[57] = unscrambleString(unscrambleChars(""));
		strings0[58] = unscrambleString(unscrambleChars(""));
		strings0[59] = unscrambleString(unscrambleChars(""));
		strings0[60] = unscrambleString(unscrambleChars(""));
		strings0[61] = unscrambleString(unscrambleChars(""));
		strings0[62] = unscrambleString(unscrambleChars(""));
		strings0[63] = unscrambleString(unscrambleChars(""));
		strings0[64] = unscrambleString(unscrambleChars(""));
		strings0[65] = unscrambleString(unscrambleChars(""));
		strings0[66] = unscrambleString(unscrambleChars(""));
		strings0[67] = unscrambleString(unscrambleChars(""));
		strings0[68] = unscrambleString(unscrambleChars(""));
		strings0[69] = unscrambleString(unscrambleChars(""));
		strings0[70] = unscrambleString(unscrambleChars(""));
		strings0[71] = unscrambleString(unscrambleChars(""));
		strings0[72] = unscrambleString(unscrambleChars(""));
		strings0[73] = unscrambleString(unscrambleChars(""));
		strings0[74] = unscrambleString(unscrambleChars(""));
		strings0[75] = unscrambleString(unscrambleChars(""));
		strings0[76] = unscrambleString(unscrambleChars(""));
		strings0[77] = unscrambleString(unscrambleChars(""));
		strings0[78] = unscrambleString(unscrambleChars(""));
		strings0[79] = unscrambleString(unscrambleChars(""));
		strings0[80] = unscrambleString(unscrambleChars(""));
		strings0[81] = unscrambleString(unscrambleChars(""));
		strings0[82] = unscrambleString(unscrambleChars(""));
		strings0[83] = unscrambleString(unscrambleChars(""));
		strings0[84] = unscrambleString(unscrambleChars(""));
		strings0[85] = unscrambleString(unscrambleChars(""));
		strings0[86] = unscrambleString(unscrambleChars(""));
		strings0[87] = unscrambleString(unscrambleChars(""));
		strings0[88] = unscrambleString(unscrambleChars(""));
		strings0[89] = unscrambleString(unscrambleChars(""));
		strings0[90] = unscrambleString(unscrambleChars(""));
		strings0[91] = unscrambleString(unscrambleChars(""));
		strings0[92] = unscrambleString(unscrambleChars(""));
		strings0[93] = unscrambleString(unscrambleChars(""));
		strings0[94] = unscrambleString(unscrambleChars(""));
		strings0[95] = unscrambleString(unscrambleChars(""));
		strings0[96] = unscrambleString(unscrambleChars(""));
		strings0[97] = unscrambleString(unscrambleChars(""));
		strings0[98] = unscrambleString(unscrambleChars(""));
		strings0[99] = unscrambleString(unscrambleChars(""));
		strings0[100] = unscrambleString(unscrambleChars(""));
		strings0[101] = unscrambleString(unscrambleChars(""));
		strings0[102] = unscrambleString(unscrambleChars(""));
		strings0[103] = unscrambleString(unscrambleChars(""));
		strings0[104] = unscrambleString(unscrambleChars(""));
		strings0[105] = unscrambleString(unscrambleChars(""));
		strings0[106] = unscrambleString(unscrambleChars(""));
		strings0[107] = unscrambleString(unscrambleChars(""));
		strings0[108] = unscrambleString(unscrambleChars(""));
		strings0[109] = unscrambleString(unscrambleChars(""));
		strings0[110] = unscrambleString(unscrambleChars(""));
		strings0[111] = unscrambleString(unscrambleChars(""));
		strings0[112] = unscrambleString(unscrambleChars(""));
		strings0[113] = unscrambleString(unscrambleChars(""));
		strings0[114] = unscrambleString(unscrambleChars(""));
		strings0[115] = unscrambleString(unscrambleChars(""));
		strings0[116] = unscrambleString(unscrambleChars(""));
		strings0[117] = unscrambleString(unscrambleChars(""));
		strings0[118] = unscrambleString(unscrambleChars(""));
		strings0[119] = unscrambleString(unscrambleChars(""));
		strings0[120] = unscrambleString(unscrambleChars(""));
		strings0[121] = unscrambleString(unscrambleChars(""));
		strings0[122] = unscrambleString(unscrambleChars(""));
		strings0[123] = unscrambleString(unscrambleChars(""));
		strings0[124] = unscrambleString(unscrambleChars(""));
		strings0[125] = unscrambleString(unscrambleChars(""));
		strings0[126] = unscrambleString(unscrambleChars(""));
		strings0[127] = unscrambleString(unscrambleChars(""));
		strings0[128] = unscrambleString(unscrambleChars(""));
		strings0[129] = unscrambleString(unscrambleChars(""));
		strings0[130] = unscrambleString(unscrambleChars(""));
		strings0[131] = unscrambleString(unscrambleChars(""));
		strings0[132] = unscrambleString(unscrambleChars(""));
		strings0[133] = unscrambleString(unscrambleChars(""));
		strings0[134] = unscrambleString(unscrambleChars(""));
		strings0[135] = unscrambleString(unscrambleChars(""));
		strings = strings0;
		log = LogFactory.getLog(unscrambleString(unscrambleChars("")));
	}

	/**
	 * Copies the input into a new char array for unscrambleString to modify in place; an input of
	 * exactly one character is XORed with 0x51 first, and longer inputs are passed through
	 * unchanged.
	 */
	private static char[] unscrambleChars(String scrambled)
	{
		char[] chars = scrambled.toCharArray();
		// a single character gets an extra mask
		if (chars.length == 1) chars[0] ^= 0x51;
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by its position modulo 5, so the five keys
	 * repeat every five characters; for example, position 7 gives 7 % 5 = 2 and uses 73. The
	 * result is interned, so equal results share one String instance, and the array passed in is
	 * left modified.
	 */
	private static String unscrambleString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 124;
					break;
				case 1 :
					key = 28;
					break;
				case 2 :
					key = 73;
					break;
				case 3 :
					key = 95;
					break;
				default :
					key = 81;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
