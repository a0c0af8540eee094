/*
 * Exports a solution, the modules it references and its related resources into one jar stream.
 * exportSolution writes each XML part through a buffered writer that runs through a
 * DigestOutputStream over the jar, and records a per-entry digest in a sorted map. The write
 * methods share an ExportContext that writePersist fills with revision numbers, media, style names
 * and referenced tables. The later parts read that context, so modules must be written before
 * media, database info, styles and table data. The run ends with a signature entry computed from
 * every recorded digest.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.IUserManager;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.persistence.datamodel.XMLDatabaseInfoWriter;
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
 * Exports solutions from the repository into a jar stream.
 */
public class XMLExporter
{
	/**
	 * Assigned as the last step of the static initializer, so it is still null while the string
	 * table is being built.
	 */
	private static Log log;

	/**
	 * Format number written into the header entry of every export.
	 */
	public static final int XML_VERSION = 14;

	/**
	 * Written at the start of every XML entry, the header and each root object, security, revision
	 * and user entry.
	 */
	public static final String XML_DECLARATION;
	public static final String VERSION_DTD;
	public static final String ROOT_OBJECT_DTD;
	public static final String REVISION_INFO_DTD;
	public static final String SECURITY_INFO_DTD;
	public static final String USER_INFO_DTD;

	/**
	 * Whether this is a Repository instance picks the database path, using connections, numeric
	 * media ids and stored revision rows. Any other instance takes the in-memory path in
	 * writePersist, writeRevisionInfo and writeMedia.
	 */
	private final AbstractRepository repository;
	private final Properties properties;
	private final IDataServer dataServer;
	/**
	 * Holds the transactionID given to the constructor; it is passed as the first argument of
	 * every performCustomQuery call when table rows are exported.
	 */
	private final String sourceName;

	private final IUserManager userManager;
	/**
	 * Never null after construction: a DefaultSolutionFilter stands in when no channel is given.
	 * It receives every progress message and decides solution validity, module order and
	 * protection passwords.
	 */
	private final SolutionChannel progressChannel;

	/**
	 * Table of 136 text fragments filled once by the static initializer: element markup, jar entry
	 * names, SQL prefixes, digest and charset names and message texts, all looked up by fixed
	 * index.
	 */
	private static final String[] STRINGS;

	/**
	 * Builds the DTD constants and the string table, each by passing a masked literal through
	 * prepareChars and then decrypt. The log is created afterwards from one more masked literal.
	 */
	static
	{
		String[] strings = new String[136];
		SECURITY_INFO_DTD = decrypt(prepareChars(""));
		VERSION_DTD = decrypt(prepareChars(""));
		USER_INFO_DTD = decrypt(prepareChars(""));
		REVISION_INFO_DTD = decrypt(prepareChars(""));
		XML_DECLARATION = decrypt(prepareChars(""));
		ROOT_OBJECT_DTD = decrypt(prepareChars(""));
		strings[0] = decrypt(prepareChars(""));
		strings[1] = decrypt(prepareChars(""));
		strings[2] = decrypt(prepareChars(""));
		strings[3] = decrypt(prepareChars(""));
		strings[4] = decrypt(prepareChars(""));
		strings[5] = decrypt(prepareChars(""));
		strings[6] = decrypt(prepareChars(""));
		strings[7] = decrypt(prepareChars(""));
		strings[8] = decrypt(prepareChars(""));
		strings[9] = decrypt(prepareChars(""));
		strings[10] = decrypt(prepareChars(""));
		strings[11] = decrypt(prepareChars(""));
		strings[12] = decrypt(prepareChars(""));
		strings[13] = decrypt(prepareChars(""));
		strings[14] = decrypt(prepareChars(""));
		strings[15] = decrypt(prepareChars(""));
		strings[16] = decrypt(prepareChars(""));
		strings[17] = decrypt(prepareChars(""));
		strings[18] = decrypt(prepareChars(""));
		strings[19] = decrypt(prepareChars(""));
		strings[20] = decrypt(prepareChars(""));
		strings[21] = decrypt(prepareChars(""));
		strings[22] = decrypt(prepareChars(""));
		strings[23] = decrypt(prepareChars(""));
		strings[24] = decrypt(prepareChars(""));
		strings[25] = decrypt(prepareChars(""));
		strings[26] = decrypt(prepareChars(""));
		strings[27] = decrypt(prepareChars(""));
		strings[28] = decrypt(prepareChars(""));
		strings[29] = decrypt(prepareChars(""));
		strings[30] = decrypt(prepareChars(""));
		strings[31] = decrypt(prepareChars(""));
		strings[32] = decrypt(prepareChars(""));
		strings[33] = decrypt(prepareChars(""));
		strings[34] = decrypt(prepareChars(""));
		strings[35] = decrypt(prepareChars(""));
		strings[36] = decrypt(prepareChars(""));
		strings[37] = decrypt(prepareChars(""));
		strings[38] = decrypt(prepareChars(""));
		strings[39] = decrypt(prepareChars(""));
		strings[40] = decrypt(prepareChars(""));
		strings[41] = decrypt(prepareChars(""));
		strings[42] = decrypt(prepareChars(""));
		strings[43] = decrypt(prepareChars(""));
		strings[44] = decrypt(prepareChars(""));
		strings[45] = decrypt(prepareChars(""));
		strings[46] = decrypt(prepareChars(""));
		strings[47] = decrypt(prepareChars(""));
		strings[48] = decrypt(prepareChars(""));
		strings[49] = decrypt(prepareChars(""));
		strings[50] = decrypt(prepareChars(""));
		strings[51] = decrypt(prepareChars(""));
		strings[52] = decrypt(prepareChars(""));
		strings[53] = decrypt(prepareChars(""));
		strings[54] = decrypt(prepareChars(""));
		strings[55] = decrypt(prepareChars(""));
		strings[56] = decrypt(prepareChars(""));
		strings[57] = decrypt(prepareChars(""));
		strings[58] = decrypt(prepareChars(""));
		strings[59] = decrypt(prepareChars(""));
		strings[60] = decrypt(prepareChars(""));
		strings[61] = decrypt(prepareChars(""));
		strings[62] = decrypt(prepareChars(""));
		strings[63] = decrypt(prepareChars(""));
		strings[64] = decrypt(prepareChars(""));
		strings[65] = decrypt(prepareChars(""));
		strings[66] = decrypt(prepareChars(""));
		strings[67] = decrypt(prepareChars(""));
		strings[68] = decrypt(prepareChars(""));
		strings[69] = decrypt(prepareChars(""));
		strings[70] = decrypt(prepareChars(""));
		strings[71] = decrypt(prepareChars(""));
		strings[72] = decrypt(prepareChars(""));
		strings[73] = decrypt(prepareChars(""));
		strings[74] = decrypt(prepareChars(""));
		strings[75] = decrypt(prepareChars(""));
		strings[76] = decrypt(prepareChars(""));
		strings[77] = decrypt(prepareChars(""));
		strings[78] = decrypt(prepareChars(""));
		strings[79] = decrypt(prepareChars(""));
		strings[80] = decrypt(prepareChars(""));
		strings[81] = decrypt(prepareChars(""));
		strings[82] = decrypt(prepareChars(""));
		strings[83] = decrypt(prepareChars(""));
		strings[84] = decrypt(prepareChars(""));
		strings[85] = decrypt(prepareChars(""));
		strings[86] = decrypt(prepareChars(""));
		strings[87] = decrypt(prepareChars(""));
		strings[88] = decrypt(prepareChars(""));
		strings[89] = decrypt(prepareChars(""));
		strings[90] = decrypt(prepareChars(""));
		strings[91] = decrypt(prepareChars(""));
		strings[92] = decrypt(prepareChars(""));
		strings[93] = decrypt(prepareChars(""));
		strings[94] = decrypt(prepareChars(""));
		strings[95] = decrypt(prepareChars(""));
		strings[96] = decrypt(prepareChars(""));
		strings[97] = decrypt(prepareChars(""));
		strings[98] = decrypt(prepareChars(""));
		strings[99] = decrypt(prepareChars(""));
		strings[100] = decrypt(prepareChars(""));
		strings[101] = decrypt(prepareChars(""));
		strings[102] = decrypt(prepareChars(""));
		strings[103] = decrypt(prepareChars(""));
		strings[104] = decrypt(prepareChars(""));
		strings[105] = decrypt(prepareChars(""));
		strings[106] = decrypt(prepareChars(""));
		strings[107] = decrypt(prepareChars(""));
		strings[108] = decrypt(prepareChars(""));
		strings[109] = decrypt(prepareChars(""));
		strings[110] = decrypt(prepareChars(""));
		strings[111] = decrypt(prepareChars(""));
		strings[112] = decrypt(prepareChars(""));
		strings[113] = decrypt(prepareChars(""));
		strings[114] = decrypt(prepareChars(""));
		strings[115] = decrypt(prepareChars(""));
		strings[116] = decrypt(prepareChars(""));
		strings[117] = decrypt(prepareChars(""));
		strings[118] = decrypt(prepareChars(""));
		strings[119] = decrypt(prepareChars(""));
		strings[120] = decrypt(prepareChars(""));
		strings[121] = decrypt(prepareChars(""));
		strings[122] = decrypt(prepareChars(""));
		strings[123] = decrypt(prepareChars(""));
		strings[124] = decrypt(prepareChars(""));
		strings[125] = decrypt(prepareChars(""));
		strings[126] = decrypt(prepareChars(""));
		strings[127] = decrypt(prepareChars(""));
		strings[128] = decrypt(prepareChars(""));
		strings[129] = decrypt(prepareChars(""));
		strings[130] = decrypt(prepareChars(""));
		strings[131] = decrypt(prepareChars(""));
		strings[132] = decrypt(prepareChars(""));
		strings[133] = decrypt(prepareChars(""));
		strings[134] = decrypt(prepareChars(""));
		strings[135] = decrypt(prepareChars(""));
		// The filled array is published only after all 136 slots are set.
		STRINGS = strings;
		log = LogFactory.getLog(decrypt(prepareChars("")));
	}

	/**
	 * Creates a new XMLExporter object, needs an repository to access objects
	 * from, a userManager to access users from and a solutionChannel for client
	 * interaction.
	 * 
	 * @param solutionChannel reports progress and selects the solutions to export
	 */
	public XMLExporter(AbstractRepository rep, IUserManager userManager, SolutionChannel solutionChannel, Properties properties, IDataServer dataServer,
		String transactionID)
	{
		// A repository is required because every write method reads objects, getters or servers
		// from it; the other collaborators are stored even when null.
		if (rep == null)
		{
			throw new IllegalArgumentException(STRINGS[135]);
		}
		// Substituting a default channel lets the rest of the class call progressChannel without
		// null checks.
		this.progressChannel = solutionChannel != null ? solutionChannel : new DefaultSolutionFilter();
		this.repository = rep;
		this.userManager = userManager;
		this.properties = properties;
		this.dataServer = dataServer;
		this.sourceName = transactionID;
	}

	/**
	 * Write the version header of the export.
	 */
	private void writeHeader(BufferedWriter out, String solutionName, int numSections) throws IOException
	{
		// Writes the version element: the fixed XML_VERSION, the literal 35, the given name and
		// the given count, each between markup fragments from the table.
		out.write(XML_DECLARATION);
		out.write(VERSION_DTD);
		out.write(STRINGS[21]);
		out.write(STRINGS[25]);
		out.write(String.valueOf(XML_VERSION));
		out.write(STRINGS[23]);
		out.write(STRINGS[26]);
		out.write(String.valueOf(35));
		out.write(STRINGS[24]);
		out.write(STRINGS[27]);
		out.write(solutionName);
		out.write(STRINGS[20]);
		out.write(STRINGS[29]);
		out.write(String.valueOf(numSections));
		out.write(STRINGS[22]);
		out.write(STRINGS[28]);
		// Flushing is needed before the caller reads the entry digest: bytes still held in the
		// BufferedWriter have not yet passed through the DigestOutputStream. They would otherwise
		// be counted in, and written to, the next jar entry.
		out.flush();
		// Progress level 0 is used for the completion message of each whole part.
		progressChannel.info(STRINGS[30], 0);
	}

	/**
	 * Write the persist for a root object.
	 */
	private void writeRootObject(BufferedWriter writer, IRootObject rootObject, ExportContext idxResolver) throws RepositoryException, IOException,
		IllegalAccessException, InvocationTargetException, SQLException, IntrospectionException
	{
		// Wraps the full persist tree of one root object in a single document headed by the root
		// object DTD and the object's name.
		writer.write(XML_DECLARATION);
		writer.write(ROOT_OBJECT_DTD);
		writer.write(STRINGS[48]);
		writer.write(STRINGS[44]);
		writer.write(rootObject.getName());
		writer.write(STRINGS[12]);
		// Children are indented one level deeper than the root element by passing the base indent
		// fragment.
		writePersist(writer, rootObject, idxResolver, STRINGS[49]);
		writer.write(STRINGS[47]);
		// Flushes for the same reason as writeHeader, so that the caller's digest covers the whole
		// tree.
		writer.flush();
		// Reports at level 1 with the type name derived from the root's type id, so modules and
		// styles are told apart in progress output.
		progressChannel.info(STRINGS[50] + RepositoryHelper.getObjectTypeName(rootObject.getTypeID()) + STRINGS[45] + rootObject.getName() + STRINGS[46], 1);
	}

	/**
	 * Writes the given persist to the given writer.
	 * Also writes all its child persists.
	 */
	private void writePersist(BufferedWriter writer, IPersist persist, ExportContext idxResolver, String indent) throws IllegalAccessException, IOException,
		InvocationTargetException, RepositoryException, SQLException, IntrospectionException
	{
		// Type id 39 is handled as a TableNode both here and in the table-reference branch below.
		int typeID = persist.getTypeID();
		if (typeID == 39)
		{
			TableNode tn = (TableNode)persist;
			// A TableNode with no children and zero insert, update and delete method ids is
			// dropped completely. It gets no element, no revision entry and no table reference.
			if (!tn.getAllObjects().hasNext() && tn.getOnInsertMethodID() == 0 && tn.getOnUpdateMethodID() == 0 && tn.getOnDeleteMethodID() == 0)
			{
				return;
			}
		}
		// The element UUID string is the key of the revision map and, for database media, the name
		// given to a newly seen media item.
		String elementUUID = persist.getUUID().toString();
		//record revision info
		UUID rootUUID = persist.getRootObject().getUUID();
		// Revision numbers are grouped per root object UUID. The group is created even when no
		// element has a positive revision, so writeRevisionInfo always finds it after this root
		// has been written.
		Map uuid2revMap = (Map)idxResolver.revisionInfo.get(rootUUID);
		if (uuid2revMap == null)
		{
			uuid2revMap = new HashMap();
			idxResolver.revisionInfo.put(rootUUID, uuid2revMap);
		}
		// Only positive revision numbers are recorded; revision 0 elements are left out of the
		// revision entry.
		if (persist.getRevisionNumber() > 0)
		{
			uuid2revMap.put(elementUUID, new Integer(persist.getRevisionNumber()));
		}

		// write persist start
		writer.write(indent);
		writer.write(STRINGS[105]);
		writer.write(elementUUID);
		writer.write(STRINGS[104]);
		writer.write(String.valueOf(typeID));
		writer.write(STRINGS[54]);
		// Connection state is per persist call. Because children are written inside this try, each
		// nesting level keeps its own connection until its whole subtree is done.
		Connection con = null;
		ConnectionChangeHandler cch = null;
		ElementUuidMap eUuidMap = null;
		try
		{
			// fill persist xml with values
			Map persistGetters = repository.getGettersViaIntrospection(persist);
			// Getters for nullable content items are taken from the metadata object; a persist
			// without metadata gets an empty getter map.
			MetaData od = persist.getMetaData();
			Map objectGetters = od != null ? repository.getGettersViaIntrospection(od) : new HashMap();
			// Only the database repository needs a connection, taken from the root object's change
			// handler. It is used by ElementUuidMap when converting values.
			if (repository instanceof Repository)
			{
				cch = (ConnectionChangeHandler)persist.getRootObject().getChangeHandler();
				con = cch.getConnection();
				eUuidMap = new ElementUuidMap(con, persist.getID(), persist.getRevisionNumber());
			}

			ContentSpec contentSpec = repository.getContentSpec();
			// One property is produced per content spec item of this type id, in the order the
			// content spec iterates them.
			for (Iterator it = contentSpec.getItemsForType(typeID); it.hasNext();)
			{
				ContentSpecItem contentSpecItem = (ContentSpecItem)it.next();
				int sqlType = contentSpecItem.getSqlType();
				int flags = contentSpecItem.getFlags();
				String methodName = contentSpecItem.getName();

				Method method = null;
				Object methodOn = persist;

				// set method data
				if (contentSpecItem.isNullable())
				{
					// Nullable items are read from the metadata object instead of the persist, so
					// methodOn changes along with the getter map.
					method = (Method)objectGetters.get(methodName);
					methodOn = od;
				}
				else
				{
					method = (Method)persistGetters.get(methodName);
				}
				// Every content spec item must have a matching getter; a missing one stops the
				// whole export with the item name, sql type and persist class.
				if (method == null)
				{
					throw new RepositoryException(STRINGS[101] + methodName + STRINGS[96] + sqlType + STRINGS[115] + persist.getClass().getName() + "");
				}

				// invoke method
				Object methodResult = method.invoke(methodOn, (Object[])null);
				// Sql type 281 is only expected on a Solution persist, so the cast relies on the
				// content spec pairing that type with solutions.
				if (sqlType == 281)
				{
					//export solution
					Solution exportSolution = (Solution)persist;
					if (!progressChannel.isValidSolution(exportSolution))
					{
						throw new RepositoryException(STRINGS[114]);
					}

					// With encrypted passwords requested, the channel supplies a password and the
					// written value becomes the hash of solution name, solution UUID and that
					// password. A null password stops the export with code 403.
					if (idxResolver.exportEncryptedPasswords)
					{
						String password = progressChannel.getSolutionName(exportSolution);
						if (password == null) throw new RepositoryException(403);
						methodResult = SolutionMetaData.calculateProtectionPasswordHash(exportSolution.getName(), exportSolution.getUUID().toString(),
							password);
					}
				}

				// convert method result to actual written value
				String instanceContentSpecItem = repository.convertValueToString(flags, methodResult, persist.getID(), persist.getRevisionNumber(), sqlType,
					eUuidMap);

				// A null converted value skips the flag handling; mustWrite still decides whether
				// an element is written for it.
				if (instanceContentSpecItem != null)
				{
					// Flag 2 marks a media reference. In the database case the converted value is
					// a numeric media id; in the other case it is the Media metadata object
					// itself.
					if (flags == 2)
					{
						if (repository instanceof Repository)
						{
							// Integer.valueOf throws NumberFormatException when the converted
							// value is not numeric; ids of 0 or below mean no media and the value
							// is cleared.
							Integer mediaID = Integer.valueOf(instanceContentSpecItem);
							if (mediaID.intValue() > 0)
							{
								// The first element that references a media id names it. For
								// example, if elements A and B both reference media 12, both write
								// A's UUID and writeMedia emits one file for id 12.
								String name = (String)idxResolver.media.get(mediaID);
								if (name == null)
								{
									// name for media is element uuid
									instanceContentSpecItem = elementUUID;
									// Database media are keyed by Integer id with the name as
									// value; writeMedia depends on this key type.
									idxResolver.media.put(mediaID, instanceContentSpecItem);
								}
								else
								{
									instanceContentSpecItem = name;
								}
							}
							else
							{
								instanceContentSpecItem = null;
							}
						}
						else if (methodOn instanceof Media)
						{
							Media media = (Media)methodOn;
							instanceContentSpecItem = media.getUUID().toString();
							// Non-database media are keyed by the media UUID string, with the raw
							// bytes as value, which is the other key type writeMedia handles.
							idxResolver.media.put(instanceContentSpecItem, media.getMediaData());
						}
						else
						{
							instanceContentSpecItem = null;
						}
					}
					else if (flags == 10)
					{
						// Flag 10 collects style names; exportSolution later exports each
						// collected style as its own root object.
						idxResolver.styleNames.add(instanceContentSpecItem);
					}
					else if (flags == 44)
					{
						if (typeID == 3)
						{
							Form f = (Form)persist;
							Table t = f.getTable();
							// A form whose resolved table sits on another server fails the export.
							// A form whose table name cannot be resolved only gets a level 2
							// warning and the export continues.
							if (t != null && !t.getServerName().equals(f.getServerName()))
							{
								throw new RepositoryException(STRINGS[99] + persist.getRootObject().getName() + STRINGS[94] + f.getServerName() + STRINGS[113] +
									f.getName() + STRINGS[46]);
							}
							else if (t == null && f.getTableName() != null && !"".equals(f.getTableName()))
							{
								progressChannel.info(STRINGS[100] + f.getName() + STRINGS[93] + f.getTableName() + STRINGS[46], 2);
							}
							// addTable is reached with a null table too, when the form's table was
							// not found.
							idxResolver.addTable(t);
						}
						else if (typeID == 22)
						{
							Relation r = (Relation)persist;
							Table t = r.getPrimaryTable();
							if (t != null && !t.getServerName().equals(r.getPrimaryServerName()))
							{
								throw new RepositoryException(STRINGS[99] + persist.getRootObject().getName() + STRINGS[94] + r.getPrimaryServerName() +
									STRINGS[95] + r.getName() + STRINGS[46]);
							}
							else if (t == null && r.getPrimaryTableName() != null && !"".equals(r.getPrimaryTableName()))
							{
								progressChannel.info(STRINGS[92] + r.getName() + STRINGS[93] + r.getPrimaryTableName() + STRINGS[46], 2);
							}
							idxResolver.addTable(t);
							// Primary and foreign tables of a relation are checked and collected
							// separately with the same rules as a form's table.
							t = r.getForeignTable();
							if (t != null && !t.getServerName().equals(r.getForeignServerName()))
							{
								throw new RepositoryException(STRINGS[99] + persist.getRootObject().getName() + STRINGS[94] + r.getForeignServerName() +
									STRINGS[95] + r.getName() + STRINGS[46]);
							}
							else if (t == null && r.getForeignTableName() != null && !"".equals(r.getForeignTableName()))
							{
								progressChannel.info(STRINGS[92] + r.getName() + STRINGS[93] + r.getForeignTableName() + STRINGS[46], 2);
							}
							idxResolver.addTable(t);
						}
						else if (typeID == 39)
						{
							TableNode tn = (TableNode)persist;
							// Unlike forms and relations, a TableNode whose server or table cannot
							// be found is an error, not a warning.
							IServer s = repository.getServer(tn.getServerName());
							if (s == null)
							{
								throw new RepositoryException(STRINGS[99] + persist.getRootObject().getName() + STRINGS[107] + tn.getTableName() + STRINGS[110] +
									tn.getServerName() + STRINGS[46]);
							}
							Table t = (Table)s.getTable(tn.getTableName());
							if (t == null)
							{
								throw new RepositoryException(STRINGS[99] + persist.getRootObject().getName() + STRINGS[102] + tn.getTableName() + STRINGS[35] +
									tn.getServerName() + STRINGS[46]);
							}
							else if (!t.getServerName().equals(tn.getServerName()))
							{
								throw new RepositoryException(STRINGS[99] + persist.getRootObject().getName() + STRINGS[94] + tn.getServerName() + STRINGS[109]);
							}
							idxResolver.addTable(t);
						}
						else if (typeID == 34)
						{
							ValueList vl = (ValueList)persist;
							// Only value lists of type 1 with database values type 2 reference a
							// table; when their server is missing they are skipped without a
							// message.
							if (vl.getValueListType() == 1 && vl.getDatabaseValuesType() == 2)
							{
								IServer s = repository.getServer(vl.getServerName());
								if (s != null)
								{
									Table t = (Table)s.getTable(vl.getTableName());
									if (t != null && !t.getServerName().equals(vl.getServerName()))
									{
										throw new RepositoryException(STRINGS[99] + persist.getRootObject().getName() + STRINGS[94] + vl.getServerName() +
											STRINGS[108] + vl.getName() + STRINGS[46]);
									}
									else if (t == null && vl.getTableName() != null && !"".equals(vl.getTableName()))
									{
										progressChannel.info(STRINGS[106] + vl.getName() + STRINGS[93] + vl.getTableName() + STRINGS[46], 2);
									}
									idxResolver.addTable(t);
								}
							}
						}
						else if (typeID == 43)
						{
							// Type 43 may carry flag 44 only on sql type 255; any other type id
							// with this flag fails the export.
							if (sqlType != 255)
							{
								throw new RepositoryException(STRINGS[103] + persist);
							}
						}
						else
						{
							throw new RepositoryException(STRINGS[103] + persist);
						}
					}
				}

				// The content spec decides whether a value is written at all, so values equal to
				// what it considers default can be left out.
				if (contentSpec.mustWrite(sqlType, instanceContentSpecItem))
				{
					writer.write(indent);
					writer.write(STRINGS[98]);
					writer.write(String.valueOf(sqlType));
					writer.write(STRINGS[112]);
					// The value is escaped with toPCDATA, so markup characters in property values
					// cannot break the element.
					writer.write(XMLUtils.toPCDATA(instanceContentSpecItem));
					writer.write(STRINGS[97]);
				}
			}

			//get children
			if (persist instanceof ISupportChilds)
			{
				// Children are written recursively, depth-first, in the order getAllObjects
				// returns them, each with one more indent level.
				ISupportChilds pj = (ISupportChilds)persist;
				Iterator it = pj.getAllObjects();
				while (it.hasNext())
				{
					IPersist p = (IPersist)it.next();
					writePersist(writer, p, idxResolver, indent + STRINGS[49]);
				}
			}
		}
		finally
		{
			// Releases the connection taken for this persist on both success and failure.
			if (repository instanceof Repository)
			{
				cch.releaseConnection(con);
			}
		}

		// The closing markup is written only when the whole subtree succeeded; after an exception
		// the element stays open, but the export fails anyway.
		writer.write(indent);
		writer.write(STRINGS[111]);
	}

	/**
	 * Write the uuid to revision map for all elements of the given root object.
	 */
	private void writeRevisionInfo(BufferedWriter writer, IRootObject rootObject, ExportContext idxResolver) throws IOException, RepositoryException,
		SQLException
	{
		// Groups rows stored in the repository by their first column, mapping element UUID to the
		// second column.
		Map dbMap = new HashMap();
		Map uuid2revMap = (Map)idxResolver.revisionInfo.get(rootObject.getUUID());
		// Requires that writeRootObject ran first for this root in the same context, since
		// writePersist creates the revision group; calling in another order throws.
		if (uuid2revMap == null)
		{
			throw new RepositoryException(STRINGS[128] + rootObject.getName() + STRINGS[122] + rootObject.getUUID());
		}
		// look up the revision info stored in the repository
		if (repository instanceof Repository)
		{
			// Only the database repository has stored revision rows to look up; other repositories
			// write just the collected revision numbers.
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try
			{
				con = ((Repository)repository).getConnection();
				// The statement is prepared once with the repository UUID placed in the SQL text;
				// only the element UUID is bound, once per recorded element.
				ps = con.prepareStatement(STRINGS[134] + repository.getRepositoryUUID() + STRINGS[129]);
				Iterator it = uuid2revMap.keySet().iterator();
				while (it.hasNext())
				{
					String uuid = it.next().toString();
					ps.setString(1, uuid);
					// Each query's result set is closed before the next one; clearing rs keeps the
					// finally block from closing a closed set twice.
					rs = ps.executeQuery();
					while (rs.next())
					{
						String rgdId = rs.getString(1);
						String du = rs.getString(2);
						Map dbSubMap = (Map)dbMap.get(rgdId);
						if (dbSubMap == null)
						{
							dbSubMap = new HashMap();
							dbMap.put(rgdId, dbSubMap);
						}
						dbSubMap.put(uuid, du);
					}
					rs.close();
					rs = null;
				}
			}
			finally
			{
				Utils.closeResultSet(rs);
				Utils.closeStatement(ps);
				Utils.closeConnection(con);
			}
		}

		// The entry holds the repository UUID twice, first as an attribute and then opening the
		// first group. That group lists the collected UUID to revision pairs, then one group per
		// first-column value with its UUID to second-column pairs.
		writer.write(XML_DECLARATION);
		writer.write(REVISION_INFO_DTD);
		writer.write(STRINGS[123]);
		writer.write(STRINGS[131]);
		writer.write(repository.getRepositoryUUID().toString());
		writer.write(STRINGS[132]);
		writer.write(STRINGS[125]);
		writer.write(repository.getRepositoryUUID().toString());
		writer.write(STRINGS[54]);
		for (Iterator it = uuid2revMap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			writer.write(STRINGS[133]);
			writer.write(entry.getKey().toString());
			writer.write(STRINGS[112]);
			writer.write(entry.getValue().toString());
			writer.write(STRINGS[127]);
		}
		writer.write(STRINGS[124]);
		for (Iterator it = dbMap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			String id = entry.getKey().toString();
			writer.write(STRINGS[125]);
			writer.write(id);
			writer.write(STRINGS[54]);
			Map subMap = (HashMap)entry.getValue();
			for (Iterator it2 = subMap.entrySet().iterator(); it2.hasNext();)
			{
				Map.Entry entry2 = (Map.Entry)it2.next();
				String key = entry2.getKey().toString();
				String id2 = entry2.getValue().toString();
				writer.write(STRINGS[133]);
				writer.write(key);
				writer.write(STRINGS[112]);
				writer.write(id2);
				writer.write(STRINGS[127]);
			}
			writer.write(STRINGS[124]);
		}
		writer.write(STRINGS[130]);
		writer.flush();
		progressChannel.info(STRINGS[126], 0);
	}


	/**
	 * Write database data for the referenced tables, fetching at most limit rows per table.
	 */
	private void writeTableDataLimited(JarOutputStream jos, ExportContext idxResolver, int limit) throws IOException, PritaliaException
	{
		// A TreeMap keyed by server/table name plus a suffix orders the data entries by name, and
		// removes duplicate tables across the server maps.
		TreeMap h = new TreeMap();
		for (Iterator it = idxResolver.serverTables.values().iterator(); it.hasNext();)
		{
			Iterator tables = ((HashMap)it.next()).values().iterator();
			while (tables.hasNext())
			{
				Table table = (Table)tables.next();
				h.put(table.getServerName() + '/' + table.getName() + STRINGS[17], table);
			}
		}

		for (Iterator it = h.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			String fileName = entry.getKey().toString();
			Table table = (Table)entry.getValue();
			Server s = (Server)repository.getServer(table.getServerName());
			// Each table's server must exist, be enabled and be valid; otherwise the export fails
			// before any of that table's data is written.
			if (s == null || !s.isEnabled() || !s.isValid())
			{
				throw new RepositoryException(STRINGS[16] + table.getServerName() + STRINGS[15] + table.getName() + "");
			}
			JarEntry entryPNG = new JarEntry(STRINGS[18] + fileName);
			jos.putNextEntry(entryPNG);
			// A new ObjectOutputStream per entry writes its own stream header, so each table entry
			// can be read on its own. It is flushed, not closed, since closing it would close the
			// jar stream.
			ObjectOutputStream oos = new ObjectOutputStream(jos);
			int records = 0;
			String sql = STRINGS[19] + s.getQuotedIdentifier(table.getSQLName(), null);
			// The limit is passed as the row maximum of the custom query, so sample data holds at
			// most that many rows per table.
			IDataSet rs = dataServer.performCustomQuery(sourceName, table.getServerName(), table.getName(), null, sql, new Object[0], 0, limit);

			// Record layout: SQL table name, row count, column count, trimmed column names, then
			// one Object array per row.
			oos.writeObject(table.getSQLName());
			oos.writeInt(records = rs.getRowCount());
			oos.writeInt(rs.getColumnCount());

			// Table data bypasses the digest writer, so these entries get no digest and do not
			// count in the signature.
			String[] columnNames = new String[rs.getColumnNames().length];
			for (int i = 0; i < rs.getColumnNames().length; i++)
			{
				columnNames[i] = rs.getColumnNames()[i].trim();
			}
			oos.writeObject(columnNames);
			if (records > 0)
			{
				for (int j = 0; j < records; j++)
				{
					Object[] row = rs.getRow(j);
					oos.writeObject(row);
				}
			}
			oos.flush();
			jos.closeEntry();
		}
	}

	/**
	 * Write the database meta data for all the servers and tables in the given map to the given writer.
	 * 
	 * See XMLDatabaseInfoWriter for the written format.
	 * 
	 * @param writer the writer where information will be written
	 * @param databaseInfo map with database info
	 * @param channel to display information
	 * @throws IOException on writer failure.
	 */
	public static void exportDatabaseInfo(BufferedWriter writer, Map databaseInfo, InfoChannel channel) throws IOException
	{
		com.pritalia.j2db.persistence.datamodel.ColumnInfo si;
		com.pritalia.j2db.persistence.datamodel.TableDefinition ti;
		// Builds a map from server name to a set of table definitions and hands the whole map to
		// XMLDatabaseInfoWriter in one call.
		Map dbmap = new HashMap();
		for (Iterator it = databaseInfo.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			String serverName = entry.getKey().toString();
			Map tableInfo = (Map)entry.getValue();
			// Each server gets a fresh HashSet, so a server key appears once in the output even
			// when it has no tables.
			Set tis = new HashSet();
			dbmap.put(serverName, tis);
			for (Iterator it2 = tableInfo.values().iterator(); it2.hasNext();)
			{
				Table table = (Table)it2.next();
				ti = new com.pritalia.j2db.persistence.datamodel.TableDefinition();
				tis.add(ti);
				ti.name = table.getName();
				// A non-zero table type is recorded and also reported at level 2 with its readable
				// name.
				if (table.getTableType() != 0)
				{
					ti.position = table.getTableType();
					channel.info(STRINGS[42] + table.getName() + STRINGS[43] + table.getServerName() + STRINGS[40] +
						Table.getTableTypeAsString(table.getTableType()) + STRINGS[41], 2);
				}
				Iterator columns = table.getColumns().iterator();
				while (columns.hasNext())
				{
					Column column = (Column)columns.next();
					si = new com.pritalia.j2db.persistence.datamodel.ColumnInfo();
					ti.columns.add(si);
					si.name = column.getName();
					si.length = column.getType();
					int scale = column.getLength();
					// Zero, null and step-size-1 values are left unset, so the datamodel objects
					// keep their own defaults for them.
					if (scale > 0)
					{
						si.scale = scale;
					}
					si.precision = column.getFlags();
					// A column counts as nullable only when it is not a row identifier (row ident
					// type 0) and allows null.
					si.nullable = column.getRowIdentType() == 0 && column.getAllowNull();
					// Column info is optional; without it only the basic column values are
					// exported.
					ColumnInfo ci = column.getColumnInfo();
					if (ci != null)
					{
						int flags = ci.getAutoEnterType();
						if (flags != 0)
						{
							si.flags = flags;
						}
						int pickval = ci.getAutoEnterSubType();
						if (pickval != 0)
						{
							si.index = pickval;
						}
						String defval = ci.getPreSequenceChars();
						if (defval != null)
						{
							si.defaultValue = defval;
						}
						String comment = ci.getPostSequenceChars();
						if (comment != null)
						{
							si.comment = comment;
						}
						String validator = ci.getDatabaseSequenceName();
						if (validator != null)
						{
							si.validator = validator;
						}
						int sequence = ci.getSequenceStepSize();
						if (sequence != 1)
						{
							si.sequence = sequence;
						}
						String label = ci.getDefaultValue();
						if (label != null)
						{
							si.label = label;
						}
						String mask = ci.getLookupValue();
						if (mask != null)
						{
							si.mask = mask;
						}
						String converter = ci.getTitleText();
						if (converter != null)
						{
							si.converter = converter;
						}
						String description = ci.getDescription();
						if (description != null)
						{
							si.label = description;
						}
						String displayName = ci.getForeignType();
						if (displayName != null)
						{
							si.displayName = displayName;
						}
						String source = ci.getValidatorProperties();
						if (source != null)
						{
							si.source = source;
						}
						String target = ci.getValidatorName();
						if (target != null)
						{
							si.target = target;
						}
						String converterproperties = ci.getConverterProperties();
						if (converterproperties != null)
						{
							si.owner = converterproperties;
						}
						String converterName = ci.getConverterName();
						if (converterName != null)
						{
							si.group = converterName;
						}
						String dformat = ci.getDefaultFormat();
						if (dformat != null)
						{
							si.description = dformat;
						}
						String eformat = ci.getElementTemplateProperties();
						if (eformat != null)
						{
							si.alias = eformat;
						}
					}

				}
			}
		}
		// Flushes after writing so the caller's entry digest covers the whole document.
		writer.write(new XMLDatabaseInfoWriter().toXML(dbmap));
		writer.flush();
		channel.info(STRINGS[39], 0);
	}

	/**
	 * Writes one group block per user group with the access values for this root object's id and
	 * release number. Element-level keys are written only when their root was part of this export.
	 */
	private void writeSecurityInfo(BufferedWriter writer, IRootObject rootObject, ExportContext idxResolver) throws IOException, PritaliaException
	{
		writer.write(XML_DECLARATION);
		writer.write(SECURITY_INFO_DTD);
		writer.write(STRINGS[59]);
		writer.write(rootObject.getUUID().toString());
		writer.write(STRINGS[54]);

		// The group name is taken from the second column of each group row.
		IDataSet groups = userManager.getGroups();
		for (int i = 0; i < groups.getRowCount(); i++)
		{
			Object[] row = groups.getRow(i);
			writer.write(STRINGS[53]);
			writer.write(STRINGS[10]);
			writer.write(XMLUtils.toPCDATA((String)row[1]));
			writer.write(STRINGS[12]);
			writer.write(STRINGS[62]);
			writer.write(STRINGS[58]);

			// Access is queried per group with single-element arrays for root id, release number
			// and group name.
			Map groupSecurityRows = userManager.getSecurityAccess(new int[] { rootObject.getID() }, new int[] { rootObject.getReleaseNumber() },
				new String[] { (String)row[1] });
			for (Iterator it2 = groupSecurityRows.entrySet().iterator(); it2.hasNext();)
			{
				Map.Entry entry = (Map.Entry)it2.next();
				// UUID keys are written with one element layout, composite string keys with
				// another.
				if (entry.getKey() instanceof UUID)
				{
					String uuid = entry.getKey().toString();
					writer.write(STRINGS[52]);
					writer.write(uuid);
					writer.write(STRINGS[54]);
					writer.write(STRINGS[56]);
					writer.write(String.valueOf(entry.getValue()));
					writer.write(STRINGS[64]);
					writer.write(STRINGS[60]);
				}
				else
				{
					// Composite keys are split by the tokenizer into repository UUID, root id and
					// element UUID, and rejoined in that order for output.
					StringTokenizer tk = new StringTokenizer(entry.getKey().toString(), "");
					String repository_uuid = tk.nextToken();
					String root_id = tk.nextToken();
					String element_uuid = tk.nextToken();
					// Entries for roots not exported in this run are dropped, so the file names no
					// elements the jar does not contain.
					if (idxResolver.isExported(repository_uuid, root_id))
					{
						writer.write(STRINGS[52]);
						writer.write(repository_uuid + "" + root_id + "" + element_uuid);
						writer.write(STRINGS[54]);
						writer.write(STRINGS[51]);
						writer.write(String.valueOf(entry.getValue()));
						writer.write(STRINGS[63]);
						writer.write(STRINGS[60]);
					}
				}
			}

			writer.write(STRINGS[57]);
		}
		writer.write(STRINGS[61]);
		writer.flush();
		progressChannel.info(STRINGS[55], 0);
	}

	/**
	 * Writes every user known to the user manager with password hash and groups, sorted by name.
	 */
	private void writeUserInfo(BufferedWriter writer, Map modules) throws IOException, PritaliaException
	{
		writer.write(XML_DECLARATION);
		writer.write(USER_INFO_DTD);
		writer.write(STRINGS[14]);

		// Keyed by the second column, so users are written in sorted name order; a duplicate name
		// keeps the last row read.
		TreeMap users = new TreeMap();
		IDataSet userSet = userManager.getUsers();
		for (int i = 0; i < userSet.getRowCount(); i++)
		{
			Object[] row = userSet.getRow(i);
			String name = (String)row[1];
			String user_name = (String)row[0];
			String password = userManager.getUserPasswordHash(user_name);
			// Holds password hash, sorted group set and user id, read back by position in the
			// write loop below.
			Object[] saved = new Object[] { password, new TreeSet(), user_name };
			users.put(name, saved);
			String[] userGroups = userManager.getUserGroups(user_name);
			for (int j = 0; j < userGroups.length; j++)
			{
				String group_name = userGroups[j];
				Set groupSet = (Set)saved[1];
				groupSet.add(group_name);
			}
		}
		for (Iterator it = users.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			String name = (String)entry.getKey();
			Object[] vals = (Object[])entry.getValue();
			String password = (String)vals[0];
			Set groups = (Set)vals[1];
			String user_name = (String)vals[2];
			writer.write(STRINGS[2]);
			writer.write(STRINGS[13]);
			writer.write(XMLUtils.toPCDATA(user_name));
			writer.write(STRINGS[9]);
			writer.write(STRINGS[10]);
			writer.write(XMLUtils.toPCDATA(name));
			writer.write(STRINGS[12]);
			writer.write(STRINGS[7]);
			// A null password hash writes an empty password element, not no element.
			if (password != null)
			{
				writer.write(XMLUtils.toPCDATA(password));
			}
			writer.write(STRINGS[4]);
			writer.write(STRINGS[0]);
			// Groups come from a TreeSet, so they are written sorted and without duplicates.
			for (Iterator it2 = groups.iterator(); it2.hasNext();)
			{
				writer.write(STRINGS[11]);
				writer.write((String)it2.next());
				writer.write(STRINGS[3]);
			}
			writer.write(STRINGS[6]);
			writer.write(STRINGS[1]);
		}
		writer.write(STRINGS[8]);
		writer.flush();
		progressChannel.info(STRINGS[5], 0);
	}

	/**
	 * Writes one jar entry per collected media item and records each entry's digest directly,
	 * because these bytes go to the jar stream and not through the digest writer.
	 */
	private void writeMedia(JarOutputStream jos, String prefix, ExportContext idxResolver, MessageDigest digestMedia, TreeMap digestMap) throws IOException,
		RepositoryException
	{
		for (Iterator it = idxResolver.media.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry mediaEntry = (Map.Entry)it.next();
			String errorString = "";
			String name;
			byte[] mediaBlob;
			// keys will be Ints if from db, Strings otherwise.
			if (repository instanceof Repository)
			{
				// Database keys are Integer media ids whose values are names; the blob itself is
				// loaded here, by id.
				int id = ((Integer)mediaEntry.getKey()).intValue();
				name = (String)mediaEntry.getValue();
				mediaBlob = repository.getMediaBlob(id);
				if (mediaBlob == null)
				{
					errorString = STRINGS[119] + id;
				}
			}
			else
			{
				name = (String)mediaEntry.getKey();
				mediaBlob = (byte[])mediaEntry.getValue();
				if (mediaBlob == null)
				{
					errorString = STRINGS[116] + name;
				}
			}
			// A missing blob is logged and reported at level 3, and the export goes on without
			// that file.
			if (mediaBlob != null)
			{
				JarEntry entryPNG = new JarEntry(prefix + STRINGS[117] + name + STRINGS[120]);
				jos.putNextEntry(entryPNG);
				// Resetting first keeps earlier entries out of this media digest; the same digest
				// object is shared with exportSolution.
				digestMedia.reset();
				jos.write(mediaBlob, 0, mediaBlob.length);
				digestMedia.update(mediaBlob);
				// The key equals the jar entry name, so the signature covers media under the same
				// names as the files.
				digestMap.put(prefix + STRINGS[117] + name + STRINGS[120], digestMedia.digest());
				jos.closeEntry();
			}
			else
			{
				log.error(errorString);
				progressChannel.info(STRINGS[118] + name + STRINGS[121], 3);
			}
		}
	}

	/**
	 * Export given solution (module) object to a file.<br>
	 * The file is removed again when the export fails.
	 * 
	 * @throws RepositoryException
	 */
	public void exportSolutionToFile(Solution solution, File file, String password, int xmlVersion, boolean exportSampleData, int rowLimit,
		boolean exportI18NData, boolean exportUsers, boolean exportModules, boolean exportEncryptedPasswords) throws RepositoryException
	{
		// Tracks success so the finally block can tell a completed export from any failure,
		// including unchecked exceptions.
		boolean done = false;
		if (file == null)
		{
			throw new IllegalArgumentException(STRINGS[65]);
		}
		FileOutputStream fos = null;
		try
		{
			// exportSolution only finishes the jar stream, so the file stream is closed here.
			fos = new FileOutputStream(file);
			exportSolution(solution, fos, password, xmlVersion, exportSampleData, rowLimit, exportI18NData, exportUsers, exportModules,
				exportEncryptedPasswords);
			fos.close();
			done = true;
		}
		catch (IOException e)
		{
			// Only IOExceptions are wrapped here; RepositoryExceptions from exportSolution pass
			// through unchanged.
			throw new RepositoryException(e);
		}
		finally
		{
			// On any failure the stream is closed quietly and the partly written file is deleted.
			if (!done)
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						// Ignore
					}
				}
				file.delete();
			}
		}

	}

	/**
	 * Export given solution object to stream.
	 * 
	 * @throws RepositoryException
	 */
	public void exportSolution(Solution solution, OutputStream outputStream, String password, int xmlVersion, boolean exportSampleData, int rowLimit,
		boolean exportI18NData, boolean exportUsers, boolean exportModules, boolean exportEncryptedPasswords) throws RepositoryException
	{
		// Both the solution and the stream are required before any bytes are written.
		if (solution == null)
		{
			throw new IllegalArgumentException(STRINGS[76]);
		}
		if (outputStream == null)
		{
			throw new IllegalArgumentException(STRINGS[85]);
		}

		try
		{
			// Every entry is written to this jar stream; XML parts reach it through the digest
			// stream and writer, while media and table data are written to it directly.
			JarOutputStream jarOuputStream = new JarOutputStream(outputStream);
			JarEntry entry;

			/* Write header */

			MessageDigest digest = MessageDigest.getInstance(STRINGS[83]);
			// One digest object serves all XML entries, reset before each entry and read right
			// after the write method flushes.
			DigestOutputStream digestout = new DigestOutputStream(jarOuputStream, digest);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(digestout, STRINGS[91]));

			// Sorted keys fix the order in which digests feed the total signature.
			TreeMap digestMap = new TreeMap();// use a treemap for an accurate order so that we can be sure that it gives always the exact same result

			// get all referenced solutions
			HashMap referencedSolutions = new HashMap();
			// Collects every module reachable from the solution, keyed by name. The solution
			// itself is removed so it is not sorted among its own modules.
			collectReferencedModules(solution, referencedSolutions);
			referencedSolutions.remove(solution.getName());

			SortedList list = new SortedList(referencedSolutions.keySet());

			// Modules are exported only when requested and present; the channel picks their order
			// and a null result stops the export with code 403.
			SortedList list2 = exportModules && list.size() > 0 ? progressChannel.sortSolutions(list) : new SortedList();
			if (list2 == null)
			{
				throw new RepositoryException(403);
			}

			entry = new JarEntry(STRINGS[69]);
			jarOuputStream.putNextEntry(entry);
			// Entry pattern used throughout: open entry, reset digest, write and flush, store
			// digest under the entry name, close entry.
			digest.reset();

			writeHeader(writer, password, xmlVersion);

			digestMap.put(STRINGS[69], digest.digest());

			jarOuputStream.closeEntry();

			// The main solution is appended after the sorted modules, so its module directory is
			// written last.
			list2.add(solution.getName());
			referencedSolutions.put(solution.getName(), solution);
			// add the solution that needs to be read first
			entry = new JarEntry(STRINGS[80]);
			// This entry holds just the main solution's name and a newline.
			jarOuputStream.putNextEntry(entry);
			digest.reset();
			writer.write(solution.getName() + '\n');
			writer.flush();
			digestMap.put(STRINGS[80], digest.digest());

			jarOuputStream.closeEntry();

			// One context is shared by every module, so media, styles, tables and revision maps
			// gather across all modules.
			ExportContext idxResolver = new ExportContext(this, null);
			idxResolver.exportEncryptedPasswords = exportEncryptedPasswords;

			for (String moduleName : (SortedList<String>)list2)
			{
				Solution sol = (Solution)referencedSolutions.get(moduleName);
				if (sol == null)
				{
					throw new RepositoryException(STRINGS[86] + moduleName + STRINGS[78]);
				}
				// process datasources
				if (exportI18NData)
				{
					// The i18n table goes into both the referenced tables and the full-data set,
					// so with i18n export on its rows are written completely.
					Table i18nTable = getI18nTable(sol);
					if (i18nTable != null)
					{
						idxResolver.addTable(i18nTable);
						// the i18n table is exported completely
						idxResolver.fullDataTables.add(i18nTable);
					}
				}

				// solution
				String moduleDir = STRINGS[79] + moduleName + '/';
				// Each module gets a directory entry with no content and no digest, followed by
				// its root object, security and revision entries.
				entry = new JarEntry(moduleDir);
				jarOuputStream.putNextEntry(entry);
				jarOuputStream.closeEntry();
				entry = new JarEntry(moduleDir + STRINGS[75]);
				jarOuputStream.putNextEntry(entry);
				digest.reset();

				// Must precede writeRevisionInfo for the same module, since it fills the revision
				// group that method requires.
				writeRootObject(writer, sol, idxResolver);

				digestMap.put(moduleDir + STRINGS[75], digest.digest());

				jarOuputStream.closeEntry();

				// securityinfo
				entry = new JarEntry(moduleDir + STRINGS[74]);
				jarOuputStream.putNextEntry(entry);
				digest.reset();

				writeSecurityInfo(writer, sol, idxResolver);

				digestMap.put(moduleDir + STRINGS[74], digest.digest());

				jarOuputStream.closeEntry();

				// revision info
				entry = new JarEntry(moduleDir + STRINGS[68]);
				jarOuputStream.putNextEntry(entry);
				digest.reset();

				writeRevisionInfo(writer, sol, idxResolver);

				digestMap.put(moduleDir + STRINGS[68], digest.digest());

				jarOuputStream.closeEntry();
			}

			// media
			if (idxResolver.media.size() > 0)
			{
				// Media come after all modules because writePersist collects them while modules
				// are written.
				entry = new JarEntry(STRINGS[67]);
				jarOuputStream.putNextEntry(entry);
				jarOuputStream.closeEntry();

				writeMedia(jarOuputStream, STRINGS[81], idxResolver, digest, digestMap);
			}

			// export the database information (types, length, ...)
			entry = new JarEntry(STRINGS[71]);
			// Written after the modules so every referenced table is included. It also runs before
			// writeTableData, whose removals would otherwise drop the full-data tables from this
			// entry.
			jarOuputStream.putNextEntry(entry);
			digest.reset();

			exportDatabaseInfo(writer, idxResolver.serverTables, progressChannel);

			digestMap.put(STRINGS[71], digest.digest());

			jarOuputStream.closeEntry();

			// styles
			if (idxResolver.styleNames.size() > 0)
			{
				// Each collected style name is looked up as an active root object of type 10 and
				// exported with its own root object and revision entries.
				entry = new JarEntry(STRINGS[70]);
				jarOuputStream.putNextEntry(entry);
				jarOuputStream.closeEntry();

				Iterator it = idxResolver.styleNames.iterator();
				while (it.hasNext())
				{
					String styleName = (String)it.next();
					Style style = (Style)repository.getActiveRootObject(styleName, 10);
					if (style != null)
					{
						entry = new JarEntry(STRINGS[70] + styleName + STRINGS[89]);
						jarOuputStream.putNextEntry(entry);
						digest.reset();

						writeRootObject(writer, style, idxResolver);

						digestMap.put(STRINGS[70] + styleName + STRINGS[89], digest.digest());

						jarOuputStream.closeEntry();

						// revision info
						entry = new JarEntry(STRINGS[70] + styleName + STRINGS[82]);
						jarOuputStream.putNextEntry(entry);
						digest.reset();

						writeRevisionInfo(writer, style, idxResolver);

						digestMap.put(STRINGS[70] + styleName + STRINGS[82], digest.digest());

						jarOuputStream.closeEntry();
					}
					else
					{
						// A style that cannot be found is only logged as a warning.
						log.warn(STRINGS[87] + styleName + STRINGS[88]);
					}
				}
			}

			// user info
			if (exportUsers)
			{
				//users info
				entry = new JarEntry(STRINGS[77]);
				// Written only on request; the module map argument is passed along unchanged.
				jarOuputStream.putNextEntry(entry);
				digest.reset();

				writeUserInfo(writer, referencedSolutions);

				digestMap.put(STRINGS[77], digest.digest());

				jarOuputStream.closeEntry();
			}

			// export solution data
			if (exportI18NData)
			{
				// Runs before the limited export and removes its tables from the context, so a
				// fully exported table is not exported again with the row limit.
				writeTableData(jarOuputStream, idxResolver);
			}

			if (exportSampleData)
			{
				// Exports up to rowLimit rows of every table still referenced in the context.
				writeTableDataLimited(jarOuputStream, idxResolver, rowLimit);
			}

			// Add a digest for each exported file and emit it to a jar entry.
			byte[][] digestArray = new byte[digestMap.size()][];
			// The total digest first takes every entry name in sorted order, then the digest
			// bytes.
			int i = 0;
			// All entry digests come from the same algorithm, so they share one length. The header
			// entry is always recorded, so the first digest exists.
			MessageDigest digestTotal = MessageDigest.getInstance(STRINGS[73]);
			for (Iterator it = digestMap.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry1 = (Map.Entry)it.next();
				log.trace(STRINGS[90] + entry1.getKey() + '/' + new BASE64Encoder().encode((byte[])entry1.getValue()));
				digestTotal.update(((String)entry1.getKey()).getBytes(STRINGS[91]));
				digestArray[i++] = ((byte[])entry1.getValue());
			}
			// combine the digests byte by byte
			for (int d = 0; d < digestArray[0].length; d++)
			{
				// Digest bytes are mixed by position: for two digests A and B of length 2 the
				// order is A0, B0, A1, B1.
				for (byte[] element : digestArray)
				{
					digestTotal.update(element, d, 1);
				}
			}

			// The signature is the Base64 form of the combined digest.
			String totalSignature = new BASE64Encoder().encode(digestTotal.digest());
			log.trace(STRINGS[66] + totalSignature);
			entry = new JarEntry(STRINGS[84]);
			jarOuputStream.putNextEntry(entry);
			// The signature entry always holds the signature line; with trace logging on it also
			// gets one hex and Base64 line per entry, so its content depends on the log level.
			jarOuputStream.write((STRINGS[66] + totalSignature + "\n").getBytes(STRINGS[91]));
			if (log.isTraceEnabled())
			{
				for (Iterator it = digestMap.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry entry1 = (Map.Entry)it.next();
					StringBuffer sb = new StringBuffer(STRINGS[72] + entry1.getKey() + '/');
					byte[] digestArr = (byte[])entry1.getValue();
					for (byte element : digestArr)
					{
						sb.append(Utils.longToHexString(element, 2));
					}
					sb.append("");
					sb.append(new BASE64Encoder().encode(digestArr));
					sb.append("\n");
					jarOuputStream.write(sb.toString().getBytes(STRINGS[91]));
				}
			}
			jarOuputStream.closeEntry();

			writer.flush();
			// finish completes the jar without closing the caller's stream; callers close it
			// themselves, as exportSolutionToFile does.
			jarOuputStream.finish();
		}
		catch (Exception e)
		{
			// Every exception, including RepositoryExceptions already thrown inside, is logged and
			// wrapped in a new RepositoryException.
			log.error(e);
			throw new RepositoryException(e);
		}
	}

	private Table getI18nTable(Solution solution) throws RepositoryException
	{
		String i18nServer;
		String i18nTable;
		//get i18n table
		i18nServer = solution.getI18nServerName();
		// The solution's own i18n settings are used only when both server and table name are
		// non-empty. Otherwise both are replaced by the two configured properties.
		i18nTable = solution.getI18nTableName();
		if (i18nServer == null || i18nServer.length() == 0 || i18nTable == null || i18nTable.length() == 0)
		{
			i18nServer = properties.getProperty(STRINGS[37]);
			i18nTable = properties.getProperty(STRINGS[36]);
		}
		// No server name means no i18n table, and null is returned without error.
		if (i18nServer == null || i18nServer.length() == 0)
		{
			return null;
		}
		// With server and table names set, the table must exist. For example, if server s holds no
		// table t, the export fails and does not skip it.
		if (i18nTable != null && i18nTable.length() != 0)
		{
			Server s = (Server)repository.getServer(i18nServer);
			if (s != null)
			{
				Table t = (Table)s.getTable(i18nTable);
				if (t != null)
				{
					return t;
				}
			}
			throw new RepositoryException(STRINGS[34] + i18nTable + STRINGS[35] + i18nServer + STRINGS[38]);
		}
		return null;
	}

	/**
	 * Export all rows of the fully exported tables.
	 */
	private void writeTableData(JarOutputStream jos, ExportContext idxResolver) throws PritaliaException, IOException
	{
		// Full-data tables get their own entry prefix, and the same sorted name key as the limited
		// export.
		TreeMap h = new TreeMap();
		for (Iterator it = idxResolver.fullDataTables.iterator(); it.hasNext();)
		{
			Table table = (Table)it.next();
			h.put(table.getServerName() + '/' + table.getName() + STRINGS[17], table);
			// Removal from the context keeps writeTableDataLimited from exporting these tables
			// again.
			idxResolver.removeTable(table);
		}

		for (Iterator it = h.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			String fileName = (String)entry.getKey();
			Table table = (Table)entry.getValue();
			Server s = (Server)repository.getServer(table.getServerName());
			if (s == null || !s.isEnabled() || !s.isValid())
			{
				throw new RepositoryException(STRINGS[31] + table.getServerName() + STRINGS[33] + table.getName() + "");
			}
			JarEntry entryPNG = new JarEntry(STRINGS[32] + fileName);
			jos.putNextEntry(entryPNG);
			ObjectOutputStream oos = new ObjectOutputStream(jos);
			int records = 0;
			String sql = STRINGS[19] + s.getQuotedIdentifier(table.getSQLName(), null);
			// A row limit of -1 requests all rows of the table.
			IDataSet rs = dataServer.performCustomQuery(sourceName, table.getServerName(), table.getName(), null, sql, new Object[0], 0, -1);

			// Record layout here has server name and table name as two objects, then the counts,
			// untrimmed column names and the rows.
			oos.writeObject(table.getServerName());
			oos.writeObject(table.getName());

			oos.writeInt(records = rs.getRowCount());
			oos.writeInt(rs.getColumnCount());

			oos.writeObject(rs.getColumnNames());
			if (records > 0)
			{
				for (int j = 0; j < records; j++)
				{
					Object[] row = rs.getRow(j);
					oos.writeObject(row);
				}
			}
			oos.flush();
			jos.closeEntry();
		}
	}

	protected void collectReferencedModules(Solution solution, HashMap referencedSolutions) throws RepositoryException
	{
		// Walks references depth-first; references without metadata are skipped.
		for (RootObjectReference referencedRootObject : solution.getReferencedModules(null))
		{
			RootObjectMetaData roMeta = referencedRootObject.getMetaData();
			if (roMeta != null)
			{
				Solution sol = (Solution)repository.getActiveRootObject(roMeta.getRootObjectId());
				// The name check stops repeat visits, so cyclic module references end. A module
				// referring back to the root solution adds it, and exportSolution removes that
				// name afterwards.
				if (!referencedSolutions.containsKey(roMeta.getName()))
				{
					referencedSolutions.put(roMeta.getName(), sol);
					collectReferencedModules(sol, referencedSolutions);
				}
			}
		}
	}

	/**
	 * First step of restoring a masked string constant: single character strings get their character flipped.
	 */
	private static char[] prepareChars(String s)
	{
		// A one-character string gets its character XORed with 0x64 here, before decrypt applies
		// its own key.
		char[] chars = s.toCharArray();
		if (chars.length < 2)
		{
			chars[0] ^= 0x64;
		}
		return chars;
	}

	/**
	 * Restores a masked string constant by xor-ing each character with a rotating key.
	 */
	private static String decrypt(char[] chars)
	{
		// Works in place on the given array: position i is XORed with one of five keys chosen by i
		// % 5, so position 7 uses the key of case 2.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 34;
					break;
				case 1 :
					key = 50;
					break;
				case 2 :
					key = 42;
					break;
				case 3 :
					key = 82;
					break;
				default :
					key = 100;
					break;
			}
			// XOR with the same key cycle is its own inverse, so running decrypt twice over an
			// array returns the original characters.
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning lets equal restored constants share one String instance.
		return new String(chars).intern();
	}
}
