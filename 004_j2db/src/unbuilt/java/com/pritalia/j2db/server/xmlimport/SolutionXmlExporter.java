/*
 * Builds a jar archive from a solution, the modules it references, the styles its elements name,
 * the database tables they use and, if asked, users, i18n files and table rows. exportSolution
 * drives everything: it writes one entry after another, and each text entry goes through a shared
 * BufferedWriter over a DigestOutputStream. After each such entry it stores the entry's digest in
 * a sorted map keyed by entry name. writePersist walks each root object's tree and fills a
 * per-export ExportContext with revision numbers, media keys, style names and marked tables. Later
 * entries read that context, so writeRevisionInfo, writeMediaEntries, exportDatabaseInfo, the
 * style loop and writeTableData must run after the root objects are written. The final entry holds
 * one value computed over every digested entry name and digest.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.ContentSpec;
import com.pritalia.j2db.persistence.ContentSpec.Element;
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
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.persistence.TableNode;
import com.pritalia.j2db.persistence.ValueList;
import com.pritalia.j2db.server.IUserManager;
import com.pritalia.j2db.server.persist.ChangeHandler;
import com.pritalia.j2db.server.persist.DatabaseRepository;
import com.pritalia.j2db.server.persist.DatabaseServer;
import com.pritalia.j2db.server.persist.DatabaseUUIDResolver;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.SortedList;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.XMLUtils;
import com.pritalia.j2db.util.xmlxport.ColumnInfoDef;
import com.pritalia.j2db.util.xmlxport.IXMLExportUserChannel;
import com.pritalia.j2db.util.xmlxport.IXMLExporter;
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

/**
 * Exports a solution with its referenced modules, styles and related data into a jar with XML entries.
 */
public class SolutionXmlExporter implements IXMLExporter
{
	/**
	 * Assigned at the end of the static initializer, after every string constant, because its
	 * category name comes from the same string table.
	 */
	private static Log log;

	/**
	 * Written into the header entry by writeHeader as the format number of the produced archive.
	 */
	public static final int XML_VERSION = 15;

	public static final String XML_DECLARATION;

	public static final String VERSION_DTD;

	public static final String ROOT_OBJECT_DTD;

	public static final String REVISION_INFO_DTD;

	public static final String SECURITY_INFO_DTD;

	public static final String USER_INFO_DTD;

	/**
	 * Source of persists, getters, content spec, servers, media blobs and style root objects.
	 * Whether it is a DatabaseRepository decides how media keys are stored and whether connections
	 * and active-user queries are used.
	 */
	private final AbstractRepository repository;

	/**
	 * Read only by getI18nTable, as the fallback i18n server and table when a solution defines
	 * neither.
	 */
	private final Properties properties;

	private final IDataServer dataServer;

	/**
	 * Passed unchanged to every user manager and data server call so that they act for the same
	 * client.
	 */
	private final String clientId;

	private final IUserManager userManager;

	private final IXMLExportI18NHelper i18nHelper;

	/**
	 * Never null after construction: the constructor replaces a null channel with a
	 * DefaultExportChannel, so progress reports, unlock checks and module selection can be called
	 * without checks.
	 */
	private final IXMLExportUserChannel exportChannel;

	/**
	 * Message, element and entry-name fragments referenced by index across the class, filled once
	 * in the static initializer.
	 */
	private static final String[] STRINGS;

	static
	{
		// The array length must cover the highest index used anywhere in the class, 135; a lower
		// bound would fail class initialization with an index exception.
		String[] strings = new String[136];
		ROOT_OBJECT_DTD = decryptChars(toXorChars(""));
		REVISION_INFO_DTD = decryptChars(toXorChars(""));
		USER_INFO_DTD = decryptChars(toXorChars(""));
		XML_DECLARATION = decryptChars(toXorChars(""));
		SECURITY_INFO_DTD = decryptChars(toXorChars(""));
		VERSION_DTD = decryptChars(toXorChars(""));
		strings[0] = decryptChars(toXorChars(""));
		strings[1] = decryptChars(toXorChars(""));
		strings[2] = decryptChars(toXorChars(""));
		strings[3] = decryptChars(toXorChars(""));
		strings[4] = decryptChars(toXorChars(""));
		strings[5] = decryptChars(toXorChars(""));
		strings[6] = decryptChars(toXorChars(""));
		strings[7] = decryptChars(toXorChars(""));
		strings[8] = decryptChars(toXorChars(""));
		strings[9] = decryptChars(toXorChars(""));
		strings[10] = decryptChars(toXorChars(""));
		strings[11] = decryptChars(toXorChars(""));
		strings[12] = decryptChars(toXorChars(""));
		strings[13] = decryptChars(toXorChars(""));
		strings[14] = decryptChars(toXorChars(""));
		strings[15] = decryptChars(toXorChars(""));
		strings[16] = decryptChars(toXorChars(""));
		strings[17] = decryptChars(toXorChars(""));
		strings[18] = decryptChars(toXorChars(""));
		strings[19] = decryptChars(toXorChars(""));
		strings[20] = decryptChars(toXorChars(""));
		strings[21] = decryptChars(toXorChars(""));
		strings[22] = decryptChars(toXorChars(""));
		strings[23] = decryptChars(toXorChars(""));
		strings[24] = decryptChars(toXorChars(""));
		strings[25] = decryptChars(toXorChars(""));
		strings[26] = decryptChars(toXorChars(""));
		strings[27] = decryptChars(toXorChars(""));
		strings[28] = decryptChars(toXorChars(""));
		strings[29] = decryptChars(toXorChars(""));
		strings[30] = decryptChars(toXorChars(""));
		strings[31] = decryptChars(toXorChars(""));
		strings[32] = decryptChars(toXorChars(""));
		strings[33] = decryptChars(toXorChars(""));
		strings[34] = decryptChars(toXorChars(""));
		strings[35] = decryptChars(toXorChars(""));
		strings[36] = decryptChars(toXorChars(""));
		strings[37] = decryptChars(toXorChars(""));
		strings[38] = decryptChars(toXorChars(""));
		strings[39] = decryptChars(toXorChars(""));
		strings[40] = decryptChars(toXorChars(""));
		strings[41] = decryptChars(toXorChars(""));
		strings[42] = decryptChars(toXorChars(""));
		strings[43] = decryptChars(toXorChars(""));
		strings[44] = decryptChars(toXorChars(""));
		strings[45] = decryptChars(toXorChars(""));
		strings[46] = decryptChars(toXorChars(""));
		strings[47] = decryptChars(toXorChars(""));
		strings[48] = decryptChars(toXorChars(""));
		strings[49] = decryptChars(toXorChars(""));
		strings[50] = decryptChars(toXorChars(""));
		strings[51] = decryptChars(toXorChars(""));
		strings[52] = decryptChars(toXorChars(""));
		strings[53] = decryptChars(toXorChars(""));
		strings[54] = decryptChars(toXorChars(""));
		strings[55] = decryptChars(toXorChars(""));
		strings[56] = decryptChars(toXorChars(""));
		strings[57] = decryptChars(toXorChars(""));
		strings[58] = decryptChars(toXorChars(""));
		strings[59] = decryptChars(toXorChars(""));
		strings[60] = decryptChars(toXorChars(""));
		strings[61] = decryptChars(toXorChars(""));
		strings[62] = decryptChars(toXorChars(""));
		strings[63] = decryptChars(toXorChars(""));
		strings[64] = decryptChars(toXorChars(""));
		strings[65] = decryptChars(toXorChars(""));
		strings[66] = decryptChars(toXorChars(""));
		strings[67] = decryptChars(toXorChars(""));
		strings[68] = decryptChars(toXorChars(""));
		strings[69] = decryptChars(toXorChars(""));
		strings[70] = decryptChars(toXorChars(""));
		strings[71] = decryptChars(toXorChars(""));
		strings[72] = decryptChars(toXorChars(""));
		strings[73] = decryptChars(toXorChars(""));
		strings[74] = decryptChars(toXorChars(""));
		strings[75] = decryptChars(toXorChars(""));
		strings[76] = decryptChars(toXorChars(""));
		strings[77] = decryptChars(toXorChars(""));
		strings[78] = decryptChars(toXorChars(""));
		strings[79] = decryptChars(toXorChars(""));
		strings[80] = decryptChars(toXorChars(""));
		strings[81] = decryptChars(toXorChars(""));
		strings[82] = decryptChars(toXorChars(""));
		strings[83] = decryptChars(toXorChars(""));
		strings[84] = decryptChars(toXorChars(""));
		strings[85] = decryptChars(toXorChars(""));
		strings[86] = decryptChars(toXorChars(""));
		strings[87] = decryptChars(toXorChars(""));
		strings[88] = decryptChars(toXorChars(""));
		strings[89] = decryptChars(toXorChars(""));
		strings[90] = decryptChars(toXorChars(""));
		strings[91] = decryptChars(toXorChars(""));
		strings[92] = decryptChars(toXorChars(""));
		strings[93] = decryptChars(toXorChars(""));
		strings[94] = decryptChars(toXorChars(""));
		strings[95] = decryptChars(toXorChars(""));
		strings[96] = decryptChars(toXorChars(""));
		strings[97] = decryptChars(toXorChars(""));
		strings[98] = decryptChars(toXorChars(""));
		strings[99] = decryptChars(toXorChars(""));
		strings[100] = decryptChars(toXorChars(""));
		strings[101] = decryptChars(toXorChars(""));
		strings[102] = decryptChars(toXorChars(""));
		strings[103] = decryptChars(toXorChars(""));
		strings[104] = decryptChars(toXorChars(""));
		strings[105] = decryptChars(toXorChars(""));
		strings[106] = decryptChars(toXorChars(""));
		strings[107] = decryptChars(toXorChars(""));
		strings[108] = decryptChars(toXorChars(""));
		strings[109] = decryptChars(toXorChars(""));
		strings[110] = decryptChars(toXorChars(""));
		strings[111] = decryptChars(toXorChars(""));
		strings[112] = decryptChars(toXorChars(""));
		strings[113] = decryptChars(toXorChars(""));
		strings[114] = decryptChars(toXorChars(""));
		strings[115] = decryptChars(toXorChars(""));
		strings[116] = decryptChars(toXorChars(""));
		strings[117] = decryptChars(toXorChars(""));
		strings[118] = decryptChars(toXorChars(""));
		strings[119] = decryptChars(toXorChars(""));
		strings[120] = decryptChars(toXorChars(""));
		strings[121] = decryptChars(toXorChars(""));
		strings[122] = decryptChars(toXorChars(""));
		strings[123] = decryptChars(toXorChars(""));
		strings[124] = decryptChars(toXorChars(""));
		strings[125] = decryptChars(toXorChars(""));
		strings[126] = decryptChars(toXorChars(""));
		strings[127] = decryptChars(toXorChars(""));
		strings[128] = decryptChars(toXorChars(""));
		strings[129] = decryptChars(toXorChars(""));
		strings[130] = decryptChars(toXorChars(""));
		strings[131] = decryptChars(toXorChars(""));
		strings[132] = decryptChars(toXorChars(""));
		strings[133] = decryptChars(toXorChars(""));
		strings[134] = decryptChars(toXorChars(""));
		strings[135] = decryptChars(toXorChars(""));
		// Published only once every slot is filled, so no method sees a partly filled table.
		STRINGS = strings;
		log = LogFactory.getLog(decryptChars(toXorChars("")));
	}

	/**
	 * Only the repository is required. The user manager, data server and i18n helper are
	 * dereferenced only in the security and user writers, the table data writer and the i18n
	 * writer, so a caller that disables those parts of the export can pass null for them.
	 */
	public SolutionXmlExporter(AbstractRepository repository, IUserManager userManager, IXMLExportUserChannel exportChannel, Properties props,
		IDataServer dataServer, String clientId, IXMLExportI18NHelper i18nHelper)
	{
		if (repository == null)
			throw new IllegalArgumentException(STRINGS[100]);
		// A null channel falls back to DefaultExportChannel so that the rest of the class can
		// always call exportChannel.
		this.exportChannel = (exportChannel == null ? (new DefaultExportChannel()) : exportChannel);
		this.repository = repository;
		this.userManager = userManager;
		this.properties = props;
		this.dataServer = dataServer;
		this.clientId = clientId;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * Write 'headerlines'.
	 */
	private void writeHeader(BufferedWriter bw, String repositoryVersion, int solutionRelease) throws IOException
	{
		// The caller has already opened the jar entry and reset the digest. Everything written
		// here goes through bw into that entry and into the digest, and the flush at the end
		// pushes the buffered text down before the caller takes the digest.
		bw.write(XML_DECLARATION);
		bw.write(VERSION_DTD);
		bw.write(STRINGS[125]);
		bw.write(STRINGS[126]);
		bw.write(String.valueOf(XML_VERSION));
		bw.write(STRINGS[129]);
		bw.write(STRINGS[135]);
		bw.write(String.valueOf(38));
		bw.write(STRINGS[130]);
		bw.write(STRINGS[128]);
		// exportSolution passes its branch argument in this slot, so the header records whatever
		// string the caller gave as branch.
		bw.write(repositoryVersion);
		bw.write(STRINGS[134]);
		bw.write(STRINGS[131]);
		bw.write(String.valueOf(solutionRelease));
		bw.write(STRINGS[133]);
		bw.write(STRINGS[132]);
		// Without this flush, text still held in the writer's buffer would land in the next jar
		// entry and be missing from this entry's digest.
		bw.flush();
		// The second argument is the report level. This class uses 0 for completed sections, 1 for
		// root objects, 2 for warnings about missing tables and 3 for media that could not be
		// exported.
		exportChannel.info(STRINGS[127], 0);
	}

	/**
	 * Write a solution/module solution
	 * @throws IOException 
	 * @throws SQLException 
	 * @throws RepositoryException 
	 * @throws InvocationTargetException 
	 * @throws IntrospectionException 
	 * @throws IllegalAccessException 
	 */
	private void writeRootObject(BufferedWriter bw, IRootObject rootObject, ExportContext ctx)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, IOException, RepositoryException, SQLException
	{
		// Writes one complete XML document per root object. It is called for each module in
		// exportSolution and for each style, and writePersist does the recursive work.
		bw.write(XML_DECLARATION);
		bw.write(ROOT_OBJECT_DTD);
		bw.write(STRINGS[117]);
		bw.write(STRINGS[118]);
		bw.write(rootObject.getName());
		bw.write(STRINGS[14]);
		// Called with the same string that writePersist appends once per nesting level, so the top
		// persist gets one copy of the prefix and each child level gets one more.
		writePersist(bw, rootObject, ctx, STRINGS[41]);
		bw.write(STRINGS[115]);
		bw.flush();
		// Reported only after the flush, so the message means the whole tree is already in the
		// current jar entry.
		exportChannel.info(STRINGS[114] + RepositoryHelper.getObjectTypeName(rootObject.getTypeID()) + STRINGS[116] + rootObject.getName() + STRINGS[35], 1);
	}

	/**
	 * Write a persist, then it's children
	 * @throws SQLException 
	 * @throws RepositoryException 
	 */
	private void writePersist(BufferedWriter bw, IPersist persist, ExportContext ctx, String pointer)
		throws IllegalAccessException, IntrospectionException, InvocationTargetException, IOException, RepositoryException, SQLException
	{
		// Writes one persist element with its UUID and type, then its properties in content spec
		// order, then its children recursively, then the closing text. Along the way it records
		// shared context the later entries need: revision numbers, media keys, style names and
		// tables.
		int typeID = persist.getTypeID();

		// skip empty table nodes
		if (typeID == 39 && ((TableNode)persist).isEmpty()) return;

		// Revision numbers are grouped by the UUID of the persist's root object. writeRevisionInfo
		// later looks up exactly this map for the module or style it writes, and throws if nothing
		// was recorded for it.
		String persistUUID = persist.getUUID().toString();
		UUID parentUUID = persist.getRootObject().getUUID();
		Map<String, Integer> persistList = ctx.persistsByRootUuid.get(parentUUID);
		if (persistList == null)
		{
			persistList = new HashMap<String, Integer>();
			ctx.persistsByRootUuid.put(parentUUID, persistList);
		}
		// Persists with revision 0 or below are left out, so the revision info entry and the
		// active-user query cover only items with a positive revision.
		if (persist.getRevisionNumber() > 0) // only versioned items
			persistList.put(persistUUID, new Integer(persist.getRevisionNumber()));

		bw.write(pointer);

		bw.write(STRINGS[34]);
		bw.write(persistUUID);
		bw.write(STRINGS[26]);
		bw.write(String.valueOf(typeID));
		bw.write(STRINGS[2]);

		// These three stay null unless the repository is a DatabaseRepository. Only that case
		// opens a connection and builds a DatabaseUUIDResolver, and the finally block guards the
		// release with the same test.
		Connection connection = null;
		ChangeHandler ch = null;
		DatabaseUUIDResolver uuidResolver = null;
		try
		{
			// Property values are read reflectively: the content spec gives a getter name, and
			// that name is looked up in the getter map of either the persist or its meta data. A
			// persist with no meta data gets an empty map, so any meta data property for it goes
			// to the missing-getter exception below.
			Map<String, Method> persistMethods = repository.getGettersViaIntrospection(persist);
			MetaData metaData = persist.getMetaData();
			Map<String, Method> metaDataMethods = metaData == null ? (new HashMap<String, Method>()) : (repository.getGettersViaIntrospection(metaData));
			if (repository instanceof DatabaseRepository)
			{
				ch = (ChangeHandler)persist.getRootObject().getChangeHandler();
				connection = ch.getConnection();
				// The resolver is bound to this persist's id and revision. It is passed to
				// convertObjectToArgumentString so that references can be turned into strings for
				// this persist.
				uuidResolver = new DatabaseUUIDResolver(connection, persist.getID(), persist.getRevisionNumber());
			}
			ContentSpec contentSpec = repository.getContentSpec();
			Iterator<Element> it = contentSpec.getPropertiesForObjectType(typeID);
			while (it.hasNext())
			{
				ContentSpec.Element el = it.next();
				// Deprecated properties are neither read nor written, so their getters need not
				// exist.
				if (el.isDeprecated()) continue;
				int propId = el.getContentID();
				int dataType = el.getTypeID();
				String methodName = el.getName();

				// Get the object which gives us the value.
				Object contextObject;
				// Each element reads its value from either the persist or its meta data, depending
				// on the element's meta data flag.
				Method method;
				// choose the persist or its meta data for the element
				if (el.isMetaData())
				{
					contextObject = metaData;
					method = metaDataMethods.get(methodName);
				}
				else
				{
					contextObject = persist;
					method = persistMethods.get(methodName);
				}
				// A content spec property with no matching getter aborts the whole export rather
				// than silently dropping the property.
				if (method == null)
				{
					throw new RepositoryException(STRINGS[28] + methodName + STRINGS[19] + propId + STRINGS[42] + persist.getClass().getName() + "");
				}

				// Get and sanity check value.
				Object value = method.invoke(contextObject, (Object[])null);
				// Content id 281 is read only on solutions, so the cast below assumes a persist of
				// type Solution. The channel must unlock the solution, or the export stops. When
				// protected export is requested, the stored value is replaced by a hash of name,
				// UUID and a password from the channel. A null password aborts with code 403.
				if (propId == 281) // solution protection password
				{
					Solution solution = (Solution)persist;
					if (!exportChannel.unlock(solution))
					{
						throw new RepositoryException(STRINGS[23]);
					}
					if (ctx.protectedExport)
					{
						String password = exportChannel.getProtectionPassword(solution);
						if (password == null)
						{
							throw new RepositoryException(403);
						}
						value = SolutionMetaData.calculateProtectionPasswordHash(solution.getName(), solution.getUUID().toString(), password);
					}
				}
				// Every value is turned into the string form written to the XML. Null content is
				// still handed to mustUpdateValue below, but skips all the type-specific handling.
				String content = repository.convertObjectToArgumentString(dataType, value, persist.getID(), persist.getRevisionNumber(), propId,
					uuidResolver);

				if (content != null)
				{
					// Media keys differ by repository. For a DatabaseRepository, mediaByKey maps
					// the media id (Integer) to the UUID of the first persist that referred to it.
					// Otherwise it maps a Media persist's UUID (String) to its bytes.
					// writeMediaEntries reads the map in the same two ways.
					if (dataType == 2) // media
					{
						if (repository instanceof DatabaseRepository)
						{
							// Example: media id 7 first seen on persist A is stored as 7 → A's
							// UUID. A later persist B with id 7 writes A's UUID too, so both refer
							// to one media entry. An id of 0 or below writes no media value.
							Integer mediaID = Integer.valueOf(content);
							if (mediaID.intValue() > 0)
							{
								content = (String)ctx.mediaByKey.get(mediaID);
								if (content == null)
								{
									content = persistUUID;
									ctx.mediaByKey.put(mediaID, content);
								}
							}
							else content = null; // no media
						}
						else
						{
							if (contextObject instanceof Media)
							{
								Media media = (Media)contextObject;
								content = media.getUUID().toString();
								ctx.mediaByKey.put(content, media.getMediaData());
							}
							else content = null;
						}
					}
					else if (dataType == 10) // style
					{
						// Style names are collected in ctx.styleNames. After all modules are
						// written, exportSolution loads each named style and writes it as its own
						// root object.
						ctx.styleNames.add(content);
					}
					else if (dataType == 9) // table reference
					{
						// Table references make sure the referenced table is added to the export
						// context. A table whose server name differs from the one stored on the
						// form, relation, table node or value list aborts the export. A named
						// table that cannot be found only produces a level 2 warning, and
						// exportTable ignores the null.
						if (typeID == 3) // form
						{
							Form form = (Form)persist;
							Table table = form.getTable();
							if (table != null && !table.getServerName().equals(form.getServerName()))
							{
								throw new RepositoryException(STRINGS[25] + persist.getRootObject().getName() + STRINGS[29] + form.getServerName() + STRINGS[36] +
									form.getName() + STRINGS[35]);
							}
							if (table == null && form.getTableName() != null && !"".equals(form.getTableName()))
								exportChannel.info(STRINGS[37] + form.getName() + STRINGS[27] + form.getTableName() + STRINGS[35], 2);

							// Runs for every form property of data type 9, so exportTable must
							// tolerate being called again for the same table; it returns early or
							// re-marks it.
							exportTable(ctx, table);
						}
						else if (typeID == 22) // relation
						{
							Relation relation = (Relation)persist;
							Table primaryTable = relation.getPrimaryTable();
							if (primaryTable != null && !primaryTable.getServerName().equals(relation.getPrimaryServerName()))
							{
								throw new RepositoryException(STRINGS[25] + persist.getRootObject().getName() + STRINGS[29] + relation.getPrimaryServerName() +
									STRINGS[17] + relation.getName() + STRINGS[35]);
							}
							if (primaryTable == null && relation.getPrimaryTableName() != null && !"".equals(relation.getPrimaryTableName()))
								exportChannel.info(STRINGS[39] + relation.getName() + STRINGS[27] + relation.getPrimaryTableName() + STRINGS[35], 2);

							// A relation marks both its primary and its foreign table, checking
							// each against its own server name stored on the relation.
							exportTable(ctx, primaryTable);

							Table foreignTable = relation.getForeignTable();
							if (foreignTable != null && !foreignTable.getServerName().equals(relation.getForeignServerName()))
							{
								throw new RepositoryException(STRINGS[25] + persist.getRootObject().getName() + STRINGS[29] + relation.getForeignServerName() +
									STRINGS[17] + relation.getName() + STRINGS[35]);
							}
							if (foreignTable == null && relation.getForeignTableName() != null && !"".equals(relation.getForeignTableName()))
								exportChannel.info(STRINGS[39] + relation.getName() + STRINGS[27] + relation.getForeignTableName() + STRINGS[35], 2);

							exportTable(ctx, foreignTable);
						}
						else if (typeID == 39) // table node
						{
							TableNode node = (TableNode)persist;
							// Unlike forms and relations, a table node whose server or table
							// cannot be found is an error, not a warning.
							IServer server = repository.getServer(node.getServerName());
							if (server == null)
							{
								throw new RepositoryException(STRINGS[25] + persist.getRootObject().getName() + STRINGS[20] + node.getTableName() + STRINGS[24] +
									node.getServerName() + STRINGS[35]);
							}
							Table table = (Table)server.getTable(node.getTableName());
							if (table == null)
							{
								throw new RepositoryException(STRINGS[25] + persist.getRootObject().getName() + STRINGS[21] + node.getTableName() + STRINGS[31] +
									node.getServerName() + STRINGS[35]);
							}
							if (!table.getServerName().equals(node.getServerName()))
							{
								throw new RepositoryException(STRINGS[25] + persist.getRootObject().getName() + STRINGS[29] + node.getServerName() + STRINGS[33]);
							}
							exportTable(ctx, table);
						}
						else if (typeID == 34) // value list
						{
							ValueList valueList = (ValueList)persist;
							// Only value lists with type 1 and database values type 2 name a table
							// here. Such a value list whose server is unknown adds nothing and
							// raises no error.
							if (valueList.getValueListType() == 1 && valueList.getDatabaseValuesType() == 2)
							{
								IServer server = repository.getServer(valueList.getServerName());
								if (server != null)
								{
									Table table = (Table)server.getTable(valueList.getTableName());
									if (table != null && !table.getServerName().equals(valueList.getServerName()))
									{
										throw new RepositoryException(STRINGS[25] + persist.getRootObject().getName() + STRINGS[29] + valueList.getServerName() +
											STRINGS[22] + valueList.getName() + STRINGS[35]);
									}
									if (table == null && valueList.getTableName() != null && !"".equals(valueList.getTableName()))
										exportChannel.info(STRINGS[38] + valueList.getName() + STRINGS[27] + valueList.getTableName() + STRINGS[35], 2);

									exportTable(ctx, table);
								}
							}
						}
						else if (typeID != 43) // media
						{
							// Any other persist type with a table reference property aborts the
							// export. Type 43 is exempt and contributes no table.
							throw new RepositoryException(STRINGS[32] + persist);
						}
					}
				}

				// Only properties accepted by the content spec's mustUpdateValue are written. The
				// content is escaped with toPCDATA, so markup characters in values cannot break
				// the XML.
				if (contentSpec.mustUpdateValue(propId, content))
				{
					bw.write(pointer);
					bw.write(STRINGS[40]);
					bw.write(String.valueOf(propId));
					bw.write(STRINGS[30]);
					bw.write(XMLUtils.toPCDATA(content));
					bw.write(STRINGS[18]);
				}
			}

			// Children are written inside the parent element, after all of the parent's
			// properties, each with one more prefix copy.
			if (persist instanceof ISupportChilds)
			{
				Iterator<IPersist> children = ((ISupportChilds)persist).getAllObjects();
				while (children.hasNext())
				{
					IPersist element = children.next();
					writePersist(bw, element, ctx, pointer + STRINGS[41]);
				}
			}
		}
		finally
		{
			// Releases the change handler's connection even when a property read or a child write
			// fails, so a failed export does not hold repository connections.
			if (repository instanceof DatabaseRepository)
			{
				ch.releaseConnection(connection);
			}
		}
		// Written only after the try block succeeds. On an exception the element stays unclosed,
		// but the exception ends the whole export anyway.
		bw.write(pointer);
		bw.write(STRINGS[43]);
	}

	/**
	 * Write versioning information, rudimentary.
	 * 
	 * @throws IOException
	 * @throws SQLException
	 * @throws RepositoryException
	 */
	private void writeRevisionInfo(BufferedWriter bw, IRootObject rootObject, ExportContext ctx) throws IOException, RepositoryException, SQLException
	{
		Map<String, Map<String, String>> activeUsersMap = new HashMap<String, Map<String, String>>();
		// Must run after writePersist has walked this root object; otherwise no map exists and
		// this throws. An existing but empty map, where nothing had a positive revision, is
		// allowed and produces an entry with no element rows.
		Map<String, Integer> persists = ctx.persistsByRootUuid.get(rootObject.getUUID());
		if (persists == null)
		{
			throw new RepositoryException(STRINGS[103] + rootObject.getName() + STRINGS[110] + rootObject.getUUID());
		}

		// With a DatabaseRepository, each recorded element UUID is run through one prepared
		// statement. The result is grouped as user uid → (element UUID → user name), so each user
		// appears once with all the elements returned for them.
		if (repository instanceof DatabaseRepository)
		{
			// fill the active users with their activated elements
			Connection connection = null;
			// These are declared outside the try so the finally block can close whatever was
			// opened. The result set is set to null after each close, so the finally block does
			// not close it twice.
			ResultSet resultSet = null;
			PreparedStatement ps = null;
			try
			{
				connection = ((DatabaseRepository)repository).getConnection();
				// The repository UUID is concatenated into the statement text, and only the
				// element UUID is bound as parameter 1 on each pass of the loop.
				ps = connection.prepareStatement(STRINGS[108] + repository.getRepositoryUUID() + STRINGS[101]);
				for (Iterator<String> it = persists.keySet().iterator(); it.hasNext();)
				{
					String obj_uuid = it.next().toString();
					ps.setString(1, obj_uuid);
					resultSet = ps.executeQuery();
					while (resultSet.next())
					{
						String user_uid = resultSet.getString(1);
						String user_name = resultSet.getString(2);
						Map<String, String> userMap = activeUsersMap.get(user_uid);
						if (userMap == null)
						{
							userMap = new HashMap<String, String>();
							activeUsersMap.put(user_uid, userMap);
						}
						userMap.put(obj_uuid, user_name);
					}
					resultSet.close();
					resultSet = null;
				}
			}
			finally
			{
				Utils.closeResultSet(resultSet);
				Utils.closeStatement(ps);
				Utils.closeConnection(connection);
			}
		}

		bw.write(XML_DECLARATION);
		bw.write(REVISION_INFO_DTD);
		bw.write(STRINGS[106]);
		bw.write(STRINGS[109]);
		bw.write(repository.getRepositoryUUID().toString());
		bw.write(STRINGS[113]);
		bw.write(STRINGS[112]);
		bw.write(repository.getRepositoryUUID().toString());
		bw.write(STRINGS[2]);

		// One row per versioned element: its UUID and the revision number recorded by
		// writePersist. The rows come in HashMap order, so their order is not fixed.
		for (Iterator<Map.Entry<String, Integer>> it = persists.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, Integer> en = it.next();
			bw.write(STRINGS[104]);
			bw.write(en.getKey().toString());
			bw.write(STRINGS[30]);
			bw.write(en.getValue().toString());
			bw.write(STRINGS[111]);
		}
		bw.write(STRINGS[107]);

		// the active users and the elements they work on
		for (Iterator<Map.Entry<String, Map<String, String>>> it = activeUsersMap.entrySet().iterator(); it.hasNext();)
		{
			// User blocks reuse the element row fragments, here pairing each element UUID with the
			// user name from the query instead of a revision number.
			Map.Entry<String, Map<String, String>> en2 = it.next();
			String user_uid = en2.getKey().toString();
			bw.write(STRINGS[112]);
			bw.write(user_uid);
			bw.write(STRINGS[2]);

			for (Iterator<Map.Entry<String, String>> it3 = en2.getValue().entrySet().iterator(); it3.hasNext();)
			{
				Map.Entry<String, String> en3 = it3.next();
				String element_uid = en3.getKey().toString();
				String user_caption = en3.getValue().toString();
				bw.write(STRINGS[104]);
				bw.write(element_uid);
				bw.write(STRINGS[30]);
				bw.write(user_caption);
				bw.write(STRINGS[111]);
			}
			bw.write(STRINGS[107]);
		}

		bw.write(STRINGS[102]);
		bw.flush();
		exportChannel.info(STRINGS[105], 0);
	}

	/**
	 * Write the data of the collected tables.
	 * @param jos the jar output stream.
	 * @param ctx the export context.
	 * @param maxRecords The maximum number of records to export.
	 * 
	 * @throws IOException 
	 * @throws PritaliaException 
	 */
	private void writeTableData(JarOutputStream jos, ExportContext ctx, int maxRecords) throws IOException, PritaliaException
	{
		// Tables are re-keyed by server, table name and a fixed suffix in a TreeMap. This sorts
		// the data entries by that path and merges duplicates under the same path.
		TreeMap tablesByPathName = new TreeMap();
		for (Iterator it = ctx.tablesByKey.values().iterator(); it.hasNext();)
		{
			Table table;
			for (Iterator it2 = ((HashMap)it.next()).values().iterator(); it2.hasNext();)
			{
				table = (Table)it2.next();
				tablesByPathName.put(table.getServerName() + '/' + table.getName() + STRINGS[61], table);
			}
		}

		for (Iterator it = tablesByPathName.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry en = (Map.Entry)it.next();
			String filename = en.getKey().toString();
			Table table = (Table)en.getValue();
			DatabaseServer server = (DatabaseServer)repository.getServer(table.getServerName());
			// Export fails for a table whose server is missing, disabled or invalid, not just
			// skipped. Entries already written stay in the jar.
			if (server == null || !server.getConfig().isEnabled() || !server.isValid())
			{
				throw new RepositoryException(STRINGS[57] + table.getServerName() + STRINGS[58] + table.getName() + "");
			}

			// These entries are written to the jar stream directly, not through the digest stream.
			// They are not added to the digest map, so the final validator value does not cover
			// them.
			JarEntry entry = new JarEntry(STRINGS[60] + filename);
			jos.putNextEntry(entry);
			// A new ObjectOutputStream per entry gives each entry its own stream header, so each
			// one can be read on its own. It is flushed but never closed, because closing it would
			// close the jar stream under it.
			ObjectOutputStream oos = new ObjectOutputStream(jos);

			String escapedTableName = server.getQuotedIdentifier(table.getSQLName(), null);
			String sqlString = (new StringBuilder(STRINGS[59])).append(escapedTableName).toString();
			// Runs a query over the quoted table name through the data server. The arguments 0 and
			// maxRecords bound the rows returned, so the written row count is what came back, not
			// the table size.
			IDataSet dataSet = dataServer.performCustomQuery(
				clientId,
				table.getServerName(),
				table.getName(),
				null,
				sqlString,
				new Object[0], 0, maxRecords);
			// The entry layout is SQL name, row count, column count, trimmed column names, then
			// one object per row. A reader must follow the same order.
			oos.writeObject(table.getSQLName());
			int rowNumber = dataSet.getRowCount();
			oos.writeInt(rowNumber);
			oos.writeInt(dataSet.getColumnCount());
			String[] columnNames = new String[dataSet.getColumnNames().length];
			for (int n = 0; n < dataSet.getColumnNames().length; n++)
			{
				columnNames[n] = dataSet.getColumnNames()[n].trim();
			}
			oos.writeObject(columnNames);
			if (rowNumber > 0)
			{
				for (int i = 0; i < rowNumber; i++)
				{
					oos.writeObject(dataSet.getRow(i));
				}
			}
			oos.flush();
			jos.closeEntry();
		}
	}

	/**
	 * Export the definitions of the collected tables.
	 *  
	 * @param tableByServer Map <String server name, Map of tables>
	 * @param bw
	 * @throws IOException
	 */
	public static void exportDatabaseInfo(BufferedWriter bw, Map tableByServer, InfoChannel infoChannel) throws IOException
	{
		// The result maps each server name to a set of TableDef objects. Each TableDef has its
		// columns, built from the Table and Column metadata rather than from table data.
		Map map = new HashMap();
		for (Iterator it = tableByServer.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			String serverName = entry.getKey().toString();
			Map tableMap = (Map)entry.getValue();
			Set setOfTableDef = new HashSet();
			map.put(serverName, setOfTableDef);
			for (Iterator it2 = tableMap.values().iterator(); it2.hasNext();)
			{
				Table table = (Table)it2.next();
				TableDef tableDef = new TableDef();
				setOfTableDef.add(tableDef);
				tableDef.name = table.getName();
				// Table type 0 is left unset on the TableDef. Any other type is copied and
				// reported as a level 2 note naming its type.
				if (table.getTableType() != 0)
				{
					tableDef.tableType = table.getTableType();
					infoChannel.info(STRINGS[66] + table.getName() + STRINGS[65] + table.getServerName() + STRINGS[64] +
						Table.getTableTypeAsString(table.getTableType()) + STRINGS[63], 2);
				}
				for (Iterator it3 = table.getColumns().iterator(); it3.hasNext();)
				{
					Column column = (Column)it3.next();
					ColumnInfoDef columnInfoDef = new ColumnInfoDef();
					tableDef.columnInfoDefSet.add(columnInfoDef);
					columnInfoDef.name = column.getName();
					columnInfoDef.datatype = column.getType();
					int len = column.getLength();
					// Optional column attributes are copied only when they differ from the unset
					// case: length above 0, auto-enter type and subtype not 0, step size not 1,
					// and strings not null. Example: a column with step size 1 and no default
					// value leaves both fields at the TableDef defaults.
					if (len > 0)
					{
						columnInfoDef.length = len;
					}
					columnInfoDef.flags = column.getFlags();
					// A column is marked nullable only if it allows null and its row ident type is
					// 0. A column with any other row ident type is written as not nullable even
					// when it allows null.
					columnInfoDef.allowNull = column.getRowIdentType() == 0 && column.getAllowNull();
					ColumnInfo ci = column.getColumnInfo();
					if (ci != null)
					{
						int ae = ci.getAutoEnterType();
						if (ae != 0)
							columnInfoDef.autoEnterType = ae;
						ae = ci.getAutoEnterSubType();
						if (ae != 0)
							columnInfoDef.systemValue = ae;
						String pfc = ci.getPreSequenceChars();
						if (pfc != null)
							columnInfoDef.preSequenceChars = pfc;
						pfc = ci.getPostSequenceChars();
						if (pfc != null)
							columnInfoDef.postSequenceChars = pfc;
						pfc = ci.getDatabaseSequenceName();
						if (pfc != null)
							columnInfoDef.databaseSequenceName = pfc;
						int ss = ci.getSequenceStepSize();
						if (ss != 1)
							columnInfoDef.sequenceStepSize = ss;
						pfc = ci.getDefaultValue();
						if (pfc != null)
							columnInfoDef.defaultValue = pfc;
						pfc = ci.getLookupValue();
						if (pfc != null)
							columnInfoDef.lookupValue = pfc;

						pfc = ci.getTitleText();
						if (pfc != null) columnInfoDef.titleText = pfc;
						pfc = ci.getDescription();
						if (pfc != null) columnInfoDef.description = pfc;
						pfc = ci.getForeignType();
						if (pfc != null) columnInfoDef.foreignType = pfc;
						pfc = ci.getValidatorProperties();
						if (pfc != null) columnInfoDef.validatorProperties = pfc;
						pfc = ci.getValidatorName();
						if (pfc != null) columnInfoDef.validatorName = pfc;
						pfc = ci.getConverterProperties();
						if (pfc != null) columnInfoDef.converterProperties = pfc;
						pfc = ci.getConverterName();
						if (pfc != null) columnInfoDef.converterName = pfc;
						pfc = ci.getDefaultFormat();
						if (pfc != null) columnInfoDef.defaultFormat = pfc;
						pfc = ci.getElementTemplateProperties();
						if (pfc != null) columnInfoDef.elementTemplateProperties = pfc;
					}
				}
			}
		}
		// DatabaseInfoWriter turns the whole map into text, which is written as a single string
		// into the current entry.
		bw.write(new DatabaseInfoWriter().write(map));
		bw.flush();
		infoChannel.info(STRINGS[62], 0);
	}

	/**
	 * Write the security info of a root object.
	 * @throws PritaliaException 
	 * @throws IOException 
	 */
	private void writeSecurityInfo(BufferedWriter bw, IRootObject rootObject, ExportContext ctx) throws IOException, PritaliaException
	{
		bw.write(XML_DECLARATION);
		bw.write(SECURITY_INFO_DTD);
		bw.write(STRINGS[3]);
		bw.write(rootObject.getUUID().toString());
		bw.write(STRINGS[2]);
		// Writes one block per group returned by the user manager for this client, and uses column
		// 1 of each row as the group name.
		IDataSet groups = userManager.getGroups(clientId);
		for (int i = 0; i < groups.getRowCount(); i++)
		{
			Object[] g_tuple = groups.getRow(i);
			bw.write(STRINGS[1]);
			bw.write(STRINGS[4]);
			bw.write(XMLUtils.toPCDATA(((String)g_tuple[1])));
			bw.write(STRINGS[14]);
			bw.write(STRINGS[16]);
			bw.write(STRINGS[15]);
			// Permissions are fetched for this one root object, its release number and this one
			// group. Each group block holds only that group's access entries.
			Map security_access = userManager.getSecurityAccess(clientId, new int[] { rootObject.getID() },
				new int[] { rootObject.getReleaseNumber() }, new String[] { ((String)g_tuple[1]) });
			for (Iterator it = security_access.entrySet().iterator(); it.hasNext();)
			{
				// keys are element uuids or tokenized server/table/column strings
				Map.Entry entry = (Map.Entry)it.next();
				// UUID keys are element permissions and are always written. Other keys are split
				// into server, table and permission tokens, and are written only for tables the
				// context has marked so far.
				if (entry.getKey() instanceof UUID)
				{
					String perm_value = entry.getKey().toString();
					bw.write(STRINGS[12]);
					bw.write(perm_value);
					bw.write(STRINGS[2]);
					bw.write(STRINGS[6]);
					bw.write(String.valueOf(entry.getValue()));
					bw.write(STRINGS[9]);
					bw.write(STRINGS[11]);
				}
				else
				{
					StringTokenizer st = new StringTokenizer(entry.getKey().toString(), "");
					String serverName = st.nextToken();
					String tableName = st.nextToken();
					String perm_value = st.nextToken();
					// This depends on call order. exportSolution writes a module's root object,
					// marking its tables, before its security info. Table permissions for tables
					// first marked by later modules are therefore missing from this module's
					// entry.
					if (ctx.isTableExported(serverName, tableName))
					{
						bw.write(STRINGS[12]);
						bw.write(serverName + "" + tableName + "" + perm_value);
						bw.write(STRINGS[2]);
						bw.write(STRINGS[10]);
						bw.write(String.valueOf(entry.getValue()));
						bw.write(STRINGS[5]);
						bw.write(STRINGS[11]);
					}
				}
			}
			bw.write(STRINGS[13]);
		}
		bw.write(STRINGS[8]);
		bw.flush();
		exportChannel.info(STRINGS[7], 0);
	}

	/**
	 * Write the user info.
	 * @throws PritaliaException 
	 * @throws IOException 
	 */
	private void writeUserInfo(BufferedWriter bw, Map allUsersInfo) throws IOException, PritaliaException
	{
		bw.write(XML_DECLARATION);
		bw.write(USER_INFO_DTD);
		bw.write(STRINGS[47]);

		// Users are keyed by name in a TreeMap, so they are written in name order. Two users with
		// the same name keep only the one read last.
		TreeMap mapUserNameUserGroups = new TreeMap(); // sorted by user name
		IDataSet users = userManager.getUsers(clientId);
		for (int i = 0; i < users.getRowCount(); i++)
		{
			// Column 0 of each user row is the uid and column 1 is the name. The password hash and
			// the group set, also sorted, are looked up per uid.
			Object[] tuple = users.getRow(i);
			String userName = (String)tuple[1];
			String userUid = (String)tuple[0];
			String passwordHash = userManager.getUserPasswordHash(clientId, userUid);
			Object[] userObject = new Object[3];
			userObject[0] = passwordHash;
			userObject[1] = new TreeSet();
			userObject[2] = userUid;
			mapUserNameUserGroups.put(userName, userObject);
			String[] userGroups = userManager.getUserGroups(clientId, userUid);
			for (int j = 0, length = userGroups.length; j < length; j++)
			{
				String userGroup = userGroups[j];
				((TreeSet)userObject[1]).add(userGroup);
			}
		}

		for (Iterator it = mapUserNameUserGroups.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry en = (Map.Entry)it.next();
			String userNameKey = (String)en.getKey();
			Object[] val = (Object[])en.getValue();
			String password_hash = (String)val[0];
			Set groups = (Set)val[1];
			String userUidEntry = (String)val[2];
			bw.write(STRINGS[56]);
			bw.write(STRINGS[44]);
			bw.write(XMLUtils.toPCDATA(userUidEntry));
			bw.write(STRINGS[45]);
			bw.write(STRINGS[4]);
			bw.write(XMLUtils.toPCDATA(userNameKey));
			bw.write(STRINGS[14]);
			bw.write(STRINGS[48]);
			// A user without a password hash still gets the enclosing hash element, just with no
			// text.
			if (password_hash != null) bw.write(XMLUtils.toPCDATA(password_hash));
			bw.write(STRINGS[51]);
			bw.write(STRINGS[50]);
			for (Iterator gr = groups.iterator(); gr.hasNext();)
			{
				String group = (String)gr.next();
				bw.write(STRINGS[55]);
				bw.write(XMLUtils.toPCDATA(group));
				bw.write(STRINGS[54]);
			}
			bw.write(STRINGS[52]);
			bw.write(STRINGS[46]);
		}

		bw.write(STRINGS[53]);
		bw.flush();
		exportChannel.info(STRINGS[49], 0);
	}

	/**
	 * Write media entries.
	 * @param ctx The export context.
	 * @param digests key entry names, value md5 of the entry.
	 */
	private void writeMediaEntries(JarOutputStream jos, String dirPrefix, ExportContext ctx, MessageDigest digest, TreeMap digests) throws IOException,
		RepositoryException
	{
		// The two branches read mediaByKey in the shapes writePersist stored. With a
		// DatabaseRepository, the key is the media id and the value is the entry key, and the
		// bytes are loaded here. Otherwise the key is the entry key and the value is the bytes.
		for (Iterator it = ctx.mediaByKey.entrySet().iterator(); it.hasNext();)
		{
			String key;
			byte[] mediaData;
			String extraErrorMessage = "";
			if (repository instanceof DatabaseRepository)
			{
				Map.Entry en = (Map.Entry)it.next();
				int mediaID = ((Integer)en.getKey()).intValue();
				key = (String)en.getValue();
				mediaData = repository.getMediaBlob(mediaID);
				if (mediaData == null)
				{
					extraErrorMessage = STRINGS[123] + mediaID;
				}
			}
			else
			{
				Map.Entry en = (Map.Entry)it.next();
				key = (String)en.getKey();
				mediaData = (byte[])en.getValue();
				if (mediaData == null)
				{
					extraErrorMessage = STRINGS[119] + key;
				}
			}
			// Media whose bytes are missing is logged and reported at level 3, then skipped. It
			// gets no jar entry and no digest, and the export goes on.
			if (mediaData == null)
			{
				log.error(extraErrorMessage);
				exportChannel.info(STRINGS[121] + key + STRINGS[120], 3);
				continue;
			}
			JarEntry jarEntry = new JarEntry(dirPrefix + STRINGS[124] + key + STRINGS[122]);
			jos.putNextEntry(jarEntry);
			// Media bytes go straight to the jar stream, bypassing the digest stream, so the
			// digest is reset and updated by hand to get the same per-entry checksum as the text
			// entries.
			digest.reset();
			jos.write(mediaData, 0, mediaData.length);
			digest.update(mediaData);
			digests.put(dirPrefix + STRINGS[124] + key + STRINGS[122], digest.digest());
			jos.closeEntry();
		}
	}

	/**
	 * Writes the export to a file and removes the file after any failure. An IOException is
	 * wrapped in a RepositoryException. A RepositoryException from exportSolution passes through
	 * as is, but the finally block still closes and deletes the partial file.
	 */
	@Override
	public void exportSolutionToFile(Solution sol, File outputFile, String branch, int solRel, boolean exportCompleteDatabaseData, int maxNumberOfRows,
		boolean exportI18NTableData, boolean exportSolutionUsers, boolean exportAllReferencedModules, boolean exportPasswords)
		throws RepositoryException
	{
		// Set only after the stream has closed without error. Every other way out of the try block
		// reaches the cleanup branch.
		boolean successfulExport = false;
		if (outputFile == null) throw new IllegalArgumentException(STRINGS[0]);
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(outputFile);
			this.exportSolution(sol, out, branch, solRel, exportCompleteDatabaseData, maxNumberOfRows, exportI18NTableData, exportSolutionUsers,
				exportAllReferencedModules, exportPasswords);
			out.close();
			successfulExport = true;
		}
		catch (IOException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			if (!successfulExport)
			{
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException e)
					{
						// ignore any exception
					}
				}
				outputFile.delete();
			}
		}
	}

	/**
	 * Writes the whole jar in a fixed order: header, main solution name, then per module its root
	 * object, security and revision entries. Then come media, database info, styles, users, i18n
	 * files and table data, and finally the validator entry. Any exception is logged and rethrown
	 * as a RepositoryException. The caller's stream is not closed here.
	 */
	@SuppressWarnings({ "unchecked" })
	public void exportSolution(Solution sol, OutputStream out, String branch, int solRel, boolean exportCompleteDatabaseData, int maxNumberOfRows,
		boolean exportI18NTableData, boolean exportSolutionUsers, boolean exportAllReferencedModules, boolean exportPasswords) throws RepositoryException
	{
		if (sol == null) throw new IllegalArgumentException(STRINGS[93]);
		if (out == null) throw new IllegalArgumentException(STRINGS[86]);

		try
		{
			JarOutputStream jos = new JarOutputStream(out);
			MessageDigest digest = MessageDigest.getInstance(STRINGS[92]);
			DigestOutputStream digestOutputStream = new DigestOutputStream(jos, digest);
			// All text entries go through this one writer, so each entry's text passes through the
			// digest on its way into the jar. Each writer method must flush before the digest is
			// taken and the entry is closed.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(digestOutputStream, STRINGS[71]));

			TreeMap digests = new TreeMap(); // entry name (key) X md5 sum

			HashMap modules = new HashMap();
			// Collects every module reachable through references, keyed by name. The main
			// solution's own name is then removed, so a module that refers back to it is not
			// offered as a separate module.
			collectReferencedSolutions(sol, modules);
			modules.remove(sol.getName());
			SortedList referencedModules = new SortedList(modules.keySet());
			// Without exportAllReferencedModules no referenced module is exported, only the main
			// solution. With it, the channel chooses which ones to export, and a null choice
			// aborts the export with code 403.
			if (exportAllReferencedModules && referencedModules.size() > 0)
			{
				referencedModules = exportChannel.getModuleIncludeList(referencedModules);
			}
			else
			{
				// include no referenced modules in export (other than the active solution).
				referencedModules = new SortedList();
			}
			if (referencedModules == null)
			{
				throw new RepositoryException(403);
			}

			JarEntry je = new JarEntry(STRINGS[75]);
			jos.putNextEntry(je);
			digest.reset();
			// The branch argument goes into the repository version slot of the header.
			writeHeader(bw, branch, solRel);
			digests.put(STRINGS[75], digest.digest());
			jos.closeEntry();

			// The main solution is added to the export list only after the channel has chosen
			// modules, so it cannot be removed from the export. It is also put back into the name
			// map for the lookup below.
			referencedModules.add(sol.getName());
			modules.put(sol.getName(), sol);

			// Write out the name of the main solution.
			je = new JarEntry(STRINGS[83]);
			// This entry holds only the main solution's name followed by a newline.
			jos.putNextEntry(je);
			digest.reset();
			bw.write(sol.getName() + '\n');
			bw.flush();
			digests.put(STRINGS[83], digest.digest());
			jos.closeEntry();

			// Export the actual solutions/modules with their security and revision info.
			ExportContext ctx = new ExportContext(this);
			// One context is shared by all modules and styles of this export, so media, styles and
			// tables collected from every module end up in single shared entries.
			ctx.protectedExport = exportPasswords;
			for (Iterator it = referencedModules.iterator(); it.hasNext();)
			{
				// A chosen name that is not among the collected modules aborts the export.
				String moduleNameAsProvided = ((String)it.next());
				Solution solution = (Solution)modules.get(moduleNameAsProvided);
				if ((solution == null))
				{
					throw new RepositoryException(STRINGS[74] + moduleNameAsProvided + STRINGS[91]);
				}
				if (exportI18NTableData)
				{
					// The module's i18n table is marked like any referenced table and also added
					// to ctx.tables, the list that writeI18nFiles reads.
					Table table = getI18nTable(solution);
					if (table != null)
					{
						ctx.markTable(table);
						ctx.tables.add(table);
					}
				}
				String dirPrefix = STRINGS[80] + moduleNameAsProvided + '/';

				// Writes an empty directory entry for the module before its files. It gets no
				// digest.
				je = new JarEntry(dirPrefix);
				jos.putNextEntry(je);
				jos.closeEntry();

				je = new JarEntry(dirPrefix + STRINGS[84]);
				jos.putNextEntry(je);
				digest.reset();
				// Must come before the security and revision entries of the same module: it fills
				// the revision map those entries need and marks the tables their permission
				// filtering checks.
				writeRootObject(bw, solution, ctx);
				digests.put(dirPrefix + STRINGS[84], digest.digest());
				jos.closeEntry();

				je = new JarEntry(dirPrefix + STRINGS[73]);
				jos.putNextEntry(je);
				digest.reset();
				writeSecurityInfo(bw, solution, ctx);
				digests.put(dirPrefix + STRINGS[73], digest.digest());
				jos.closeEntry();

				je = new JarEntry(dirPrefix + STRINGS[78]);
				jos.putNextEntry(je);
				digest.reset();
				writeRevisionInfo(bw, solution, ctx);
				digests.put(dirPrefix + STRINGS[78], digest.digest());
				jos.closeEntry();
			}

			// write the media collected while exporting the solutions
			if (ctx.mediaByKey.size() > 0)
			{
				// The media directory entry and media files are written only if some persist
				// recorded media. writeMediaEntries adds each file's digest itself.
				je = new JarEntry(STRINGS[95]);
				jos.putNextEntry(je);
				jos.closeEntry();
				writeMediaEntries(jos, STRINGS[79], ctx, digest, digests);
			}

			// write database info
			je = new JarEntry(STRINGS[87]);
			// Always written, even when no table was marked, because it builds on everything
			// collected by the module loop.
			jos.putNextEntry(je);
			digest.reset();
			exportDatabaseInfo(bw, ctx.tablesByKey, exportChannel);
			digests.put(STRINGS[87], digest.digest());
			jos.closeEntry();

			// Each style named by an exported persist gets a root object entry and a revision
			// entry. A style name the repository cannot resolve is logged as a warning and
			// skipped.
			if (ctx.styleNames.size() > 0)
			{
				je = new JarEntry(STRINGS[89]);
				jos.putNextEntry(je);
				jos.closeEntry();
				for (Iterator it = ctx.styleNames.iterator(); it.hasNext();)
				{
					String styleName = (String)it.next();
					Style styleObject = (Style)repository.getActiveRootObject(styleName, 10);
					if (styleObject != null)
					{
						je = new JarEntry(STRINGS[89] + styleName + STRINGS[96]);
						jos.putNextEntry(je);
						digest.reset();
						writeRootObject(bw, styleObject, ctx);
						digests.put(STRINGS[89] + styleName + STRINGS[96], digest.digest());
						jos.closeEntry();

						je = new JarEntry(STRINGS[89] + styleName + STRINGS[76]);
						jos.putNextEntry(je);
						digest.reset();
						writeRevisionInfo(bw, styleObject, ctx);
						digests.put(STRINGS[89] + styleName + STRINGS[76], digest.digest());
						jos.closeEntry();
					}
					else
					{
						log.warn(STRINGS[90] + styleName + STRINGS[77]);
					}
				}
			}

			// User info.
			if (exportSolutionUsers)
			{
				// Written only on request. The module map is passed in, but the user writer reads
				// its users from the user manager.
				je = new JarEntry(STRINGS[82]);
				jos.putNextEntry(je);
				digest.reset();
				writeUserInfo(bw, modules);
				digests.put(STRINGS[82], digest.digest());
				jos.closeEntry();
			}

			// I18N things
			if (exportI18NTableData) writeI18nFiles(jos, ctx);

			// Table data
			if (exportCompleteDatabaseData) writeTableData(jos, ctx, maxNumberOfRows);

			// Generate md5 file over all entry names and digests
			byte[][] packedDigests = new byte[digests.size()][];
			// The digest map always holds at least the header and name entries, so the packed
			// array is never empty and the index 0 below is valid.
			int n = 0;
			// The validator first hashes every entry name in sorted order. It then hashes the
			// stored digests column by column: byte 0 of every digest, then byte 1, and so on.
			// Example: with digests A and B, the order is A0, B0, A1, B1, and so on. This works
			// because every stored digest comes from the same MessageDigest and so has the same
			// length.
			MessageDigest validator = MessageDigest.getInstance(STRINGS[88]);
			for (Iterator it = digests.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry en = (Map.Entry)it.next();
				log.trace(STRINGS[94] + en.getKey() + '/' + (new BASE64Encoder()).encode((byte[])en.getValue()));
				validator.update(((String)en.getKey()).getBytes(STRINGS[71]));
				packedDigests[n++] = (byte[])en.getValue();
			}
			for (int i = 0; i < packedDigests[0].length; i++)
			{
				for (int j = 0; j < packedDigests.length; j++)
				{
					validator.update(packedDigests[j], i, 1);
				}
			}
			// The validator value is Base64-encoded, as are the per-entry values in the trace
			// output.
			String validatorValue = (new BASE64Encoder()).encode(validator.digest());

			log.trace(STRINGS[85] + validatorValue);
			// This last entry is written straight to the jar stream in the same charset as the
			// text entries. It always holds the validator line, and adds one line per entry with
			// its digest in hex and Base64 only when trace logging is on.
			je = new JarEntry(STRINGS[72]);
			jos.putNextEntry(je);
			jos.write((STRINGS[85] + validatorValue + "\n").getBytes(STRINGS[71]));
			if (log.isTraceEnabled())
			{
				for (Iterator it = digests.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry en = (Map.Entry)it.next();
					StringBuffer sb = new StringBuffer(STRINGS[81]);
					sb.append(en.getKey());
					sb.append('/');
					byte[] b = (byte[])en.getValue();
					for (int i = 0; i < b.length; i++)
					{
						sb.append(Utils.longToHexString(b[i], 2));
					}
					sb.append("");

					// Also add base64 value.
					sb.append((new BASE64Encoder()).encode(b));
					sb.append("\n");
					jos.write(sb.toString().getBytes(STRINGS[71]));
				}
			}
			// The writer is flushed after the entry closes. Nothing should still be buffered
			// there, since every writer method flushes. finish completes the jar without closing
			// the caller's stream.
			jos.closeEntry();
			bw.flush();
			jos.finish();
		}
		catch (Exception e)
		{
			log.error(e);
			throw new RepositoryException(e);
		}
	}

	/**
	 * The solution's own i18n server and table are used when both are set. Otherwise both come
	 * from the properties, never one from each source. Null is returned when nothing is
	 * configured. A configured table that cannot be found is an error.
	 */
	private Table getI18nTable(Solution solution) throws RepositoryException
	{
		String serverName = solution.getI18nServerName();
		String tableName = solution.getI18nTableName();

		if (serverName == null || serverName.length() == 0 || tableName == null || tableName.length() == 0)
		{
			serverName = properties.getProperty(STRINGS[70]);
			tableName = properties.getProperty(STRINGS[67]);
		}
		if (serverName == null || serverName.length() == 0 || tableName == null || tableName.length() == 0)
			return null;

		DatabaseServer server = (DatabaseServer)repository.getServer(serverName);
		if (server != null)
		{
			Table table = server.getTable(tableName);
			if (table != null) return table;
		}
		throw new RepositoryException(STRINGS[69] + tableName + STRINGS[31] + serverName + STRINGS[68]);
	}

	/** Write the i18n files of the collected i18n tables.
	 * @param jos
	 * @param ctx
	 * @throws PritaliaException
	 * @throws IOException
	 */
	private void writeI18nFiles(JarOutputStream jos, ExportContext ctx) throws PritaliaException, IOException
	{
		// Tables are sorted by server, name and suffix, so the i18n files are written in that
		// order and the same table added twice appears once.
		TreeMap map = new TreeMap();
		for (Iterator it = ctx.tables.iterator(); it.hasNext();)
		{
			Table table = (Table)it.next();
			map.put(table.getServerName() + '/' + table.getName() + STRINGS[61], table);
			ctx.addTableData(table);
		}

		for (Iterator it = map.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry en = (Map.Entry)it.next();
			Table table = (Table)en.getValue();

			DatabaseServer server = (DatabaseServer)repository.getServer(table.getServerName());

			// The i18n table's server must exist, be enabled and be valid, or the export fails.
			if (server == null || !server.getConfig().isEnabled() || !server.isValid())
			{
				throw new RepositoryException(STRINGS[98] + table.getServerName() + STRINGS[97] + table.getName() + "");
			}
			// The helper supplies the file names for each table and writes each file's content
			// into its own jar entry. These entries bypass the digest stream and are not covered
			// by the validator. A null name list skips the table.
			String[] fileNames = i18nHelper.getI18NFileNames(table.getServerName(), table.getName());
			if (fileNames == null) continue;
			for (String fileName : fileNames)
			{
				JarEntry jarEntry = new JarEntry(STRINGS[99] + fileName);
				jos.putNextEntry(jarEntry);
				i18nHelper.writeI18NFileContent(fileName, jos);
				jos.closeEntry();
			}
		}
	}

	/** Add a table (or, when configured, all tables of its server) to the export context.
	 * @param ctx
	 * @param table
	 */
	protected void exportTable(ExportContext ctx, Table table)
	{
		// A null table, from an unresolved form, relation or value list table, is ignored so
		// callers need not check.
		if (ctx == null || table == null) return;
		// By default each table is marked once, and repeated references return early. When the
		// channel asks for all tables of referenced servers, the given table is marked. Then every
		// table of its server that is not yet marked is marked too, so one reference pulls in the
		// whole server.
		if (!exportChannel.getExportAllTablesFromReferencedServers())
		{
			if (ctx.isTableExported(table.getServerName(), table.getName()))
			{
				return;
			}
			else
			{
				ctx.markTable(table);
			}
		}
		else
		{
			ctx.markTable(table);
			DatabaseServer server = (DatabaseServer)repository.getServer(table.getServerName());
			if (server != null)
			{
				try
				{
					List tables = server.getTableNames();
					if (tables != null)
					{
						for (Iterator it = tables.iterator(); it.hasNext();)
						{
							String tableName = (String)it.next();
							if (!ctx.isTableExported(server.getName(), tableName))
							{
								table = server.getTable(tableName);
								ctx.markTable(table);
							}
						}
					}
				}
				catch (Exception e)
				{
					// A failure while listing the server's tables is only logged. The tables
					// marked before the failure stay in the export.
					Debug.error(e);
				}
			}
		}
	}

	/**
	 * Collect the referenced modules recursively.
	 * @param rootObject
	 * @param rootObjects module name X solution
	 * @throws RepositoryException 
	 */
	@SuppressWarnings("unchecked")
	protected void collectReferencedSolutions(Solution rootObject, HashMap rootObjects) throws RepositoryException
	{
		// Walks module references depth first into a name to solution map. The containsKey check
		// makes each name enter and recurse only once, so references that loop back end.
		List refs = rootObject.getReferencedModules(null);
		for (Iterator it = refs.iterator(); it.hasNext();)
		{
			RootObjectReference ref = (RootObjectReference)it.next();
			RootObjectMetaData metaData = ref.getMetaData();
			// References without meta data are skipped and pull in no modules.
			if (metaData != null)
			{
				Solution loaded = (Solution)repository.getActiveRootObject(metaData.getRootObjectId());
				if (!rootObjects.containsKey(metaData.getName()))
				{
					rootObjects.put(metaData.getName(), loaded);
					collectReferencedSolutions(loaded, rootObjects);
				}
			}
		}
	}

	/**
	 * Returns the characters of the given string. Only a single-character string is changed, its
	 * one character XORed with 4. Empty and longer strings come back unchanged.
	 */
	private static char[] toXorChars(String pack)
	{
		char[] chars = pack.toCharArray();
		// only single character strings get their first character flipped here
		if (chars.length < 2)
		{
			if (chars.length != 0) chars[0] ^= 4;
		}
		return chars;
	}

	/**
	 * Rewrites the array in place, XORing each character with one of five keys chosen by its index
	 * modulo 5. The interned result means equal outputs share one String instance.
	 */
	private static String decryptChars(char[] pack)
	{
		for (int n = 0, m = pack.length; n < m; n++)
		{
			int key;
			switch (n % 5)
			{
				case 0 :
					key = 39;
					break;
				case 1 :
					key = 42;
					break;
				case 2 :
					key = 5;
					break;
				case 3 :
					key = 36;
					break;
				default :
					key = 4;
					break;
			}
			pack[n] = (char)(pack[n] ^ key);
		}
		return new String(pack).intern();
	}
}
