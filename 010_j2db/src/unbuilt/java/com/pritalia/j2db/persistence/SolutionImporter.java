/*
 * Imports an export jar into the repository inside one repository transaction. importJar first
 * reads an optional list of extra entries and loads seven object sets for each entry plus the main
 * one. It then resolves root object ids and names, asking the user channel whenever a conflict
 * arises. Next it imports servers, tables, styles and media blobs and creates solution releases,
 * and it checks a checksum built from every digest recorded along the way. In the last pass it
 * fills in each solution's persist tree, media and group permissions, loads sample and i18n data,
 * and commits before importing users. The transaction field and the caches object built in
 * importJar are shared by every helper, so the helpers only work while importJar is running.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.SQLEngine;
import com.pritalia.j2db.dataprocessing.SQLGenerator;
import com.pritalia.j2db.dataprocessing.UserManager;
import com.pritalia.j2db.persistence.datasource.TransactionConnection;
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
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
 * Imports solutions, styles, media and related data from an export jar into the repository.
 */
class SolutionImporter extends AbstractXmlImporter
{
	/**
	 * Logger for trace and error output; it is assigned at the end of the static initializer.
	 */
	private static final Log log;
	/**
	 * Jar entry that holds the expected checksum line; it is only read when the header type is
	 * above 3.
	 */
	private static final String checksumEntryName;
	/**
	 * Text the first line of the checksum entry must start with; it is stripped before the rest is
	 * compared with the computed checksum.
	 */
	private static final String checksumPrefix;

	/**
	 * Validator handed to updateName when the property being set is the one NamedUpdatable objects
	 * rename through; the default is DummyValidator.INSTANCE.
	 */
	protected IValidateName nameValidator = DummyValidator.INSTANCE;

	/**
	 * Taken from the repository in the constructor and used for the property list of each object
	 * type and for the items of legacy style slots.
	 */
	protected ContentSpec contentSpec;
	/**
	 * Non-null only while importJar runs; createNewRootObject, the prepared statements and the
	 * table flusher lookup all go through it, and importJar's finally block closes it and resets
	 * it to null.
	 */
	protected TransactionConnection transaction;

	/**
	 * Table of 176 texts used as messages, entry names, SQL statements and keys, indexed by
	 * position throughout the class.
	 */
	private static final String[] strings;

	/**
	 * Every constant goes through stringToChars and then charsToString before it is stored; the
	 * logger is built last, and nothing in this block logs.
	 */
	static
	{
		String[] ss = new String[176];
		checksumEntryName = charsToString(stringToChars(""));
		checksumPrefix = charsToString(stringToChars(""));
		ss[0] = charsToString(stringToChars(""));
		ss[1] = charsToString(stringToChars(""));
		ss[2] = charsToString(stringToChars(""));
		ss[3] = charsToString(stringToChars(""));
		ss[4] = charsToString(stringToChars(""));
		ss[5] = charsToString(stringToChars(""));
		ss[6] = charsToString(stringToChars(""));
		ss[7] = charsToString(stringToChars(""));
		ss[8] = charsToString(stringToChars(""));
		ss[9] = charsToString(stringToChars(""));
		ss[10] = charsToString(stringToChars(""));
		ss[11] = charsToString(stringToChars(""));
		ss[12] = charsToString(stringToChars(""));
		ss[13] = charsToString(stringToChars(""));
		ss[14] = charsToString(stringToChars(""));
		ss[15] = charsToString(stringToChars(""));
		ss[16] = charsToString(stringToChars(""));
		ss[17] = charsToString(stringToChars(""));
		ss[18] = charsToString(stringToChars(""));
		ss[19] = charsToString(stringToChars(""));
		ss[20] = charsToString(stringToChars(""));
		ss[21] = charsToString(stringToChars(""));
		ss[22] = charsToString(stringToChars(""));
		ss[23] = charsToString(stringToChars(""));
		ss[24] = charsToString(stringToChars(""));
		ss[25] = charsToString(stringToChars(""));
		ss[26] = charsToString(stringToChars(""));
		ss[27] = charsToString(stringToChars(""));
		ss[28] = charsToString(stringToChars(""));
		ss[29] = charsToString(stringToChars(""));
		ss[30] = charsToString(stringToChars(""));
		ss[31] = charsToString(stringToChars(""));
		ss[32] = charsToString(stringToChars(""));
		ss[33] = charsToString(stringToChars(""));
		ss[34] = charsToString(stringToChars(""));
		ss[35] = charsToString(stringToChars(""));
		ss[36] = charsToString(stringToChars(""));
		ss[37] = charsToString(stringToChars(""));
		ss[38] = charsToString(stringToChars(""));
		ss[39] = charsToString(stringToChars(""));
		ss[40] = charsToString(stringToChars(""));
		ss[41] = charsToString(stringToChars(""));
		ss[42] = charsToString(stringToChars(""));
		ss[43] = charsToString(stringToChars(""));
		ss[44] = charsToString(stringToChars(""));
		ss[45] = charsToString(stringToChars(""));
		ss[46] = charsToString(stringToChars(""));
		ss[47] = charsToString(stringToChars(""));
		ss[48] = charsToString(stringToChars(""));
		ss[49] = charsToString(stringToChars(""));
		ss[50] = charsToString(stringToChars(""));
		ss[51] = charsToString(stringToChars(""));
		ss[52] = charsToString(stringToChars(""));
		ss[53] = charsToString(stringToChars(""));
		ss[54] = charsToString(stringToChars(""));
		ss[55] = charsToString(stringToChars(""));
		ss[56] = charsToString(stringToChars(""));
		ss[57] = charsToString(stringToChars(""));
		ss[58] = charsToString(stringToChars(""));
		ss[59] = charsToString(stringToChars(""));
		ss[60] = charsToString(stringToChars(""));
		ss[61] = charsToString(stringToChars(""));
		ss[62] = charsToString(stringToChars(""));
		ss[63] = charsToString(stringToChars(""));
		ss[64] = charsToString(stringToChars(""));
		ss[65] = charsToString(stringToChars(""));
		ss[66] = charsToString(stringToChars(""));
		ss[67] = charsToString(stringToChars(""));
		ss[68] = charsToString(stringToChars(""));
		ss[69] = charsToString(stringToChars(""));
		ss[70] = charsToString(stringToChars(""));
		ss[71] = charsToString(stringToChars(""));
		ss[72] = charsToString(stringToChars(""));
		ss[73] = charsToString(stringToChars(""));
		ss[74] = charsToString(stringToChars(""));
		ss[75] = charsToString(stringToChars(""));
		ss[76] = charsToString(stringToChars(""));
		ss[77] = charsToString(stringToChars(""));
		ss[78] = charsToString(stringToChars(""));
		ss[79] = charsToString(stringToChars(""));
		ss[80] = charsToString(stringToChars(""));
		ss[81] = charsToString(stringToChars(""));
		ss[82] = charsToString(stringToChars(""));
		ss[83] = charsToString(stringToChars(""));
		ss[84] = charsToString(stringToChars(""));
		ss[85] = charsToString(stringToChars(""));
		ss[86] = charsToString(stringToChars(""));
		ss[87] = charsToString(stringToChars(""));
		ss[88] = charsToString(stringToChars(""));
		ss[89] = charsToString(stringToChars(""));
		ss[90] = charsToString(stringToChars(""));
		ss[91] = charsToString(stringToChars(""));
		ss[92] = charsToString(stringToChars(""));
		ss[93] = charsToString(stringToChars(""));
		ss[94] = charsToString(stringToChars(""));
		ss[95] = charsToString(stringToChars(""));
		ss[96] = charsToString(stringToChars(""));
		ss[97] = charsToString(stringToChars(""));
		ss[98] = charsToString(stringToChars(""));
		ss[99] = charsToString(stringToChars(""));
		ss[100] = charsToString(stringToChars(""));
		ss[101] = charsToString(stringToChars(""));
		ss[102] = charsToString(stringToChars(""));
		ss[103] = charsToString(stringToChars(""));
		ss[104] = charsToString(stringToChars(""));
		ss[105] = charsToString(stringToChars(""));
		ss[106] = charsToString(stringToChars(""));
		ss[107] = charsToString(stringToChars(""));
		ss[108] = charsToString(stringToChars(""));
		ss[109] = charsToString(stringToChars(""));
		ss[110] = charsToString(stringToChars(""));
		ss[111] = charsToString(stringToChars(""));
		ss[112] = charsToString(stringToChars(""));
		ss[113] = charsToString(stringToChars(""));
		ss[114] = charsToString(stringToChars(""));
		ss[115] = charsToString(stringToChars(""));
		ss[116] = charsToString(stringToChars(""));
		ss[117] = charsToString(stringToChars(""));
		ss[118] = charsToString(stringToChars(""));
		ss[119] = charsToString(stringToChars(""));
		ss[120] = charsToString(stringToChars(""));
		ss[121] = charsToString(stringToChars(""));
		ss[122] = charsToString(stringToChars(""));
		ss[123] = charsToString(stringToChars(""));
		ss[124] = charsToString(stringToChars(""));
		ss[125] = charsToString(stringToChars(""));
		ss[126] = charsToString(stringToChars(""));
		ss[127] = charsToString(stringToChars(""));
		ss[128] = charsToString(stringToChars(""));
		ss[129] = charsToString(stringToChars(""));
		ss[130] = charsToString(stringToChars(""));
		ss[131] = charsToString(stringToChars(""));
		ss[132] = charsToString(stringToChars(""));
		ss[133] = charsToString(stringToChars(""));
		ss[134] = charsToString(stringToChars(""));
		ss[135] = charsToString(stringToChars(""));
		ss[136] = charsToString(stringToChars(""));
		ss[137] = charsToString(stringToChars(""));
		ss[138] = charsToString(stringToChars(""));
		ss[139] = charsToString(stringToChars(""));
		ss[140] = charsToString(stringToChars(""));
		ss[141] = charsToString(stringToChars(""));
		ss[142] = charsToString(stringToChars(""));
		ss[143] = charsToString(stringToChars(""));
		ss[144] = charsToString(stringToChars(""));
		ss[145] = charsToString(stringToChars(""));
		ss[146] = charsToString(stringToChars(""));
		ss[147] = charsToString(stringToChars(""));
		ss[148] = charsToString(stringToChars(""));
		ss[149] = charsToString(stringToChars(""));
		ss[150] = charsToString(stringToChars(""));
		ss[151] = charsToString(stringToChars(""));
		ss[152] = charsToString(stringToChars(""));
		ss[153] = charsToString(stringToChars(""));
		ss[154] = charsToString(stringToChars(""));
		ss[155] = charsToString(stringToChars(""));
		ss[156] = charsToString(stringToChars(""));
		ss[157] = charsToString(stringToChars(""));
		ss[158] = charsToString(stringToChars(""));
		ss[159] = charsToString(stringToChars(""));
		ss[160] = charsToString(stringToChars(""));
		ss[161] = charsToString(stringToChars(""));
		ss[162] = charsToString(stringToChars(""));
		ss[163] = charsToString(stringToChars(""));
		ss[164] = charsToString(stringToChars(""));
		ss[165] = charsToString(stringToChars(""));
		ss[166] = charsToString(stringToChars(""));
		ss[167] = charsToString(stringToChars(""));
		ss[168] = charsToString(stringToChars(""));
		ss[169] = charsToString(stringToChars(""));
		ss[170] = charsToString(stringToChars(""));
		ss[171] = charsToString(stringToChars(""));
		ss[172] = charsToString(stringToChars(""));
		ss[173] = charsToString(stringToChars(""));
		ss[174] = charsToString(stringToChars(""));
		ss[175] = charsToString(stringToChars(""));
		strings = ss;
		log = LogFactory.getLog(charsToString(stringToChars("")));
	}

	/**
	 * Passes the header, repository, engine, user and channel to the superclass and caches the
	 * repository's content spec so later property lookups use a single instance.
	 */
	protected SolutionImporter(XmlHeader header, Repository repository, SQLEngine sqlEngine, String user, XMLImportUserChannel channel) throws RepositoryException
	{
		super(header, repository, sqlEngine, user, channel);
		contentSpec = repository.getContentSpec();
	}

	/**
	 * The cache flag becomes the caches object's enabled switch: when it is true, every exported
	 * element gets a fresh random UUID and a new id instead of being matched against local
	 * elements. The result lists the imported solutions (main entry first, skipped entries left
	 * out) followed by every style stored; it is null when that list is empty.
	 */
	@Override
	protected IRootObject[] importJar(JarFile jf, boolean cache) throws RepositoryException
	{
		// Per-import lookup state shared by all helpers: entries by name, UUIDs and blob ids by
		// exported name, rename maps keyed by content type, styles by name, and the UUID lookup
		// used to resolve references.
		RepositoryCaches rc = new RepositoryCaches(this);
		try
		{
			repository.getRootObjectMetaDatasForType(43);

			// start a transaction; on failure the solutions' change handlers are rolled back
			transaction = repository.getConnection();
			// The ServerTableFlusher registered here is fetched again in importServersAndTables,
			// which adds every table it touches so a rollback can deal with them.
			transaction.startTransaction();
			transaction.setTransactableObject(new ServerTableFlusher(this));

			// digests sorted on entry name
			TreeMap digests = new TreeMap();
			digests.put(strings[134], getHeader().getData());
			List entriesToProcess = new ArrayList();
			// When present, this entry lists one further entry name per line, and each listed name
			// is processed with its own path; its bytes are digested while they are read.
			JarEntry je = jf.getJarEntry(strings[137]);
			if (je != null)
			{
				InputStream is = jf.getInputStream(je);
				MessageDigest metainfDigester = MessageDigest.getInstance(strings[58]);
				DigestInputStream dis = new DigestInputStream(is, metainfDigester);
				BufferedReader br = new BufferedReader(new InputStreamReader(dis)); // default charset
				entriesToProcess = new ArrayList();
				String name;
				while ((name = br.readLine()) != null)
				{
					entriesToProcess.add(name);
				}
				br.close();
				digests.put(strings[137], metainfDigester.digest());
			}
			// The main entry goes last in the list and is recognised by this sentinel name: its
			// path stays the base path, whereas a listed entry such as "modA" gets the base path,
			// a separator and "modA".
			entriesToProcess.add(strings[133]);

			rc.enabled = cache;
			// First pass: load every object set for each entry, with each loader recording digests
			// of the entries it reads; header types below 6 use LegacyLoader, which reads without
			// a path.
			for (int i = 0; i < entriesToProcess.size(); i++)
			{
				PersistEntry pe = new PersistEntry(this);
				String name = (String)entriesToProcess.get(i);
				String path = strings[130];
				if (!strings[133].equals(name))
				{
					path = path + strings[136] + name + "";
				}
				ObjectSets sets = new ObjectSets(this);
				sets.pending = new RelationContext(this).load(jf, path, digests);
				sets.indexes = new RepositoryContext(this).load(jf, path, digests);
				sets.setsByName = new MediaLoader(this).load(jf, path, digests);
				sets.nodes = new RootContext(this).load(jf, path, digests);
				sets.nameHolders = new NameHolderOwner(this).load(jf, path, digests);
				sets.links = new ValidationContext(this).load(jf, path, digests);
				if (getHeader().getType() < 6)
				{
					sets.objects = new LegacyLoader(this).load(jf, digests);
				}
				else
				{
					sets.objects = new SolutionContext(this).load(jf, path, digests);
				}
				pe.sets = sets;
				// repositoryUuids holds the element revisions exported from this very repository
				// (looked up by the local repository UUID); its presence later enables
				// revision-based merging.
				pe.name = sets.indexes.path;
				pe.repositoryUuids = sets.pending.indexesByName.get(repository.getRepositoryUUID().toString());
				rc.entriesByName.put(name, pe);
			}

			// resolve root objects
			if (rc.enabled)
			{
				recordRootObjectUuids(rc);
			}
			// All ids are resolved before any name, so the dirty flag raised by any entry's
			// description already holds when the first name conflict is handled.
			for (int i = 0; i < entriesToProcess.size(); i++)
			{
				String name = (String)entriesToProcess.get(i);
				PersistEntry pe = rc.entriesByName.get(name);
				resolveRootObjectId(rc, pe);
			}
			for (int i = 0; i < entriesToProcess.size(); i++)
			{
				String name = (String)entriesToProcess.get(i);
				PersistEntry pe = rc.entriesByName.get(name);
				resolveRootObjectName(rc, pe);
			}

			// import data
			for (int i = 0; i < entriesToProcess.size(); i++)
			{
				String name = (String)entriesToProcess.get(i);
				PersistEntry pe = rc.entriesByName.get(name);
				String path = strings[130];
				if (!strings[133].equals(name))
				{
					path = path + strings[136] + name + "";
				}
				if (!pe.skip)
				{
					importServersAndTables(rc, pe);
				}
				importStyles(jf, path, rc, pe, digests);
				if (!rc.enabled && !pe.skip)
				{
					importElementReferences(rc, pe);
				}
				importMediaBlobs(jf, path, rc, pe, digests);
				if (!pe.skip)
				{
					createSolutionRootObject(rc, pe);
				}
			}

			// calculate the import/export checksum
			byte[][] digestValues = new byte[digests.size()][];
			int pos1 = 0;
			MessageDigest importDigester = MessageDigest.getInstance(strings[135]);
			Iterator it = digests.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry me = (Map.Entry)it.next();
				if (log.isTraceEnabled()) log.trace(strings[132] + me.getKey() + "" + Utils.encodeBASE64((byte[])me.getValue()));
				importDigester.update(((String)me.getKey()).getBytes(strings[138]));
				digestValues[pos1++] = (byte[])me.getValue();
			}

			for (int i = 0; i < digestValues[0].length; i++)
			{
				for (byte[] digestValue : digestValues)
				{
					importDigester.update(digestValue, i, 1);
				}
			}
			String checksumString = Utils.encodeBASE64(importDigester.digest());
			log.trace(strings[129] + checksumString);
			// diff is negative only for header types above 3: type 5 gives -2 and is checked, type
			// 3 gives 0 and is not. A missing entry, a missing prefix or a different checksum each
			// raise code 218.
			int diff = 3 - getHeader().getType();
			if (diff < 0)
			{
				je = jf.getJarEntry(checksumEntryName);

				if (je == null)
				{
					throw new RepositoryException(218);
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(jf.getInputStream(je)));
				String incorrectOrigChecksum = br.readLine();

				if (incorrectOrigChecksum == null || !incorrectOrigChecksum.startsWith(checksumPrefix))
				{
					throw new RepositoryException(218);
				}
				incorrectOrigChecksum = incorrectOrigChecksum.substring(checksumPrefix.length());
				if (!incorrectOrigChecksum.equals(checksumString))
				{
					throw new RepositoryException(218);
				}
			}

			// commit data
			List users = new ArrayList();
			for (int i = 0; i < entriesToProcess.size(); i++)
			{
				String name = (String)entriesToProcess.get(i);
				PersistEntry pe = rc.entriesByName.get(name);
				Solution solution = pe.solution;

				ObjectSets sets = pe.sets;
				if (!pe.skip)
				{
					applySolutionProperties(rc, pe);
					importMediaEntries(jf, rc, pe);
					importGroupPermissions(rc, pe);
					if (sets.links != null)
					{
						users.add(sets.links);
					}
					if (solution != null)
					{
						solution.getSolutionMetaData().setSolutionType(pe.sets.indexes.revision);
						repository.setUnresolvedUUIDResolver(rc.lookup);
						repository.updateRootObject(solution);
						repository.setUnresolvedUUIDResolver(null);
						repository.saveMetaData((ConnectionChangeHandler)solution.getChangeHandler(), solution.getRootObjectMetaData());
					}
				}
			}
			// Sample and i18n data use their own SQL engine transactions and report their own
			// errors, so a failure in either does not stop the commit.
			importSampleData(jf, rc, channel);
			importI18NData(jf, rc, channel);
			transaction.commit();

			// Users are imported after the commit; a failure there is only shown on the channel
			// and does not undo the import.
			try
			{
				for (Object user2 : users)
				{
					importUsers((Set)user2);
				}
			}
			catch (Exception e)
			{
				channel.displayMessage(strings[131] + e, 3);
			}

			// drop styles that were not imported
			it = rc.stylesByName.entrySet().iterator();
			while (it.hasNext())
			{
				Object value = ((Map.Entry)it.next()).getValue();
				if (value == null)
				{
					it.remove();
				}
			}
			// add result objects
			List l = new ArrayList();
			// The main entry is removed first so that its solution heads the result; the other
			// solutions follow in the map's iteration order.
			PersistEntry pe = rc.entriesByName.remove(strings[133]);
			if (!pe.skip)
			{
				l.add(pe.solution);
			}
			Iterator entryIter = rc.entriesByName.values().iterator();
			while (entryIter.hasNext())
			{
				pe = (PersistEntry)entryIter.next();
				if (!pe.skip)
				{
					l.add(pe.solution);
				}
			}
			l.addAll(rc.stylesByName.values());

			return l.size() > 0 ? (IRootObject[])l.toArray(new IRootObject[l.size()]) : null;
		}
		catch (Exception e)
		{
			// On any failure the database work is rolled back, and then each solution's change
			// handler is rolled back to clear cached state; rollback errors are only logged, and
			// the original exception is rethrown wrapped.
			Utils.rollback(transaction);
			ConnectionChangeHandler cch;

			// roll back the change handlers to clean up all caches
			Iterator entriesIter = rc.entriesByName.values().iterator();
			while (entriesIter.hasNext())
			{
				PersistEntry pe = (PersistEntry)entriesIter.next();
				if (pe.solution != null)
				{
					cch = (ConnectionChangeHandler)pe.solution.getChangeHandler();
					RepositoryException e1 = cch.rollback((Exception)null);
					if (e1 != null)
					{
						log.error(e1);
					}
				}
			}
			log.trace(e);
			throw new RepositoryException(e);
		}
		finally
		{
			// The connection is always closed and the field reset, so the helpers cannot reach a
			// stale transaction.
			Utils.closeConnection(transaction);
			transaction = null;
		}
	}

	/**
	 * Builds one shared map from exported name to a new random UUID. It covers every element name
	 * the entry lists under its current name plus the solution's own name, so references between
	 * entries resolve to the same new UUID; a name listed twice keeps the UUID put last.
	 */
	protected void recordRootObjectUuids(RepositoryCaches rc)
	{
		Iterator i = rc.entriesByName.values().iterator();
		while (i.hasNext())
		{
			PersistEntry pe = (PersistEntry)i.next();
			PendingNameCache pnc = pe.sets.pending;
			Map m = (Map)pnc.indexesByName.get(pnc.currentName);
			Iterator i2 = m.keySet().iterator();
			while (i2.hasNext())
			{
				((Map)rc.uuidsByName).put(i2.next(), UUID.randomUUID());
			}
			rc.uuidsByName.put(pe.sets.indexes.name, UUID.randomUUID());
		}
	}


	/**
	 * Sets pe.index and pe.uuid; -100 means no id yet. A non-blank description makes the dirty
	 * flag true for the rest of the import. In cache mode a description is refused, the UUID comes
	 * from the fresh map, the id is always new and revision merging is disabled. Otherwise an
	 * existing root object with that name gives its id, and the exported name is kept as the UUID
	 * text.
	 */
	protected void resolveRootObjectId(RepositoryCaches rc, PersistEntry pe) throws RepositoryException, SQLException
	{
		String name;
		int id;

		id = -100;
		name = pe.sets.indexes.name;
		boolean description = !(pe.sets.indexes.description == null || pe.sets.indexes.description.trim().length() == 0);
		rc.dirty = rc.dirty || description;

		if (rc.enabled)
		{
			if (description)
			{
				throw new RepositoryException(strings[105]);
			}

			UUID uuid = rc.uuidsByName.get(name);
			if (uuid == null)
			{
				throw new RepositoryException(226);
			}
			name = uuid.toString();
			id = (int)repository.getSequence(13);
			pe.repositoryUuids = null;
		}
		else
		{
			// look up an existing root object; create a new id if there is none
			id = repository.lookupRootObjectId(name);
			if (id == -100)
			{
				id = (int)repository.getSequence(13);
			}
		}
		pe.index = id;
		pe.uuid = name;
		log.trace(strings[104] + id + strings[102] + name + strings[103]);
	}

	/**
	 * Runs after resolveRootObjectId. If the id already exists locally under another name, a dirty
	 * import fails; otherwise the channel decides, where answer 2 adopts the local name and answer
	 * 1 cancels with 403. The chosen name must then be free or belong to the same id.
	 */
	protected void resolveRootObjectName(RepositoryCaches rc, PersistEntry pe) throws RepositoryException, SQLException
	{
		int id = pe.index;
		String name = pe.name;
		if (!rc.enabled)
		{
			RootObjectMetaData rom = repository.getRootObjectMetaData(id);
			if (rom != null)
			{
				String rootObjectName = rom.getName();
				if (!rootObjectName.equals(name))
				{
					if (rc.dirty)
					{
						throw new RepositoryException(strings[106] + name + strings[112] + rootObjectName + strings[107]);
					}
					else
					{
						int answer = channel.askImportRootObjectAsLocalName(name, rootObjectName, 43);
						switch (answer)
						{
							case 1 :
								throw new RepositoryException(403);
							case 2 :
								name = rootObjectName;//assign local name
								break;

							default :
								log.error(strings[50] + answer);
								throw new RepositoryException(1);
						}
					}
				}
			}
		}

		// When another solution owns the name, the loop asks again after each answer until the
		// name is free, the entry is skipped (answer 6) or the import is cancelled (1); answer 4
		// takes a new name. Any other answer is logged and raises code 1.
		RootObjectMetaData rom = repository.getRootObjectMetaData(name, 43);
		if (rom != null && rom.getRootObjectId() != id)
		{

			if (rc.dirty)
			{
				throw new RepositoryException(strings[110] + name + strings[111]);
			}
			else
			{
				while (rom != null && rom.getRootObjectId() != id && !pe.skip)
				{
					int answer = channel.askRenameRootObjectAction(name, 43);
					switch (answer)
					{
						case 4 :
							name = channel.getNewName();
							break;

						case 6 :
							pe.skip = true;
							break;

						case 1 :
							throw new RepositoryException(403);
						default :
							log.error(strings[50] + answer);
							throw new RepositoryException(1);
					}
					rom = repository.getRootObjectMetaData(name, 43);//check again, maybe renamed
				}
			}
		}
		// A changed name is recorded under type 43, so module lists and type-43 property values
		// naming the old solution are translated later.
		if (!pe.name.equals(name))
		{
			//cache name
			Map m = rc.mapsByType.get(new Integer(43));
			if (m == null)
			{
				m = new HashMap();
				rc.mapsByType.put(new Integer(43), m);
			}
			m.put(pe.name, name);
		}
		pe.name = name;
		log.trace(strings[108] + name + strings[109]);
	}

	/**
	 * Header types above 5 store each style as a named reference to a separate CSS entry; older
	 * types store slot groups that are turned into CSS. The CSS entry is read and digested before
	 * the skip check, so skipped entries still feed the checksum. Only the first occurrence of a
	 * style name across all entries is imported.
	 */
	protected void importStyles(JarFile jf, String path, RepositoryCaches rc, PersistEntry pe, TreeMap digests)
		throws RepositoryException, NoSuchAlgorithmException, IOException, IllegalArgumentException, SQLException, IntrospectionException, IllegalAccessException,
		InvocationTargetException
	{
		channel.displayMessage(strings[59] + path + "", 0);

		boolean ref = getHeader().getType() > 5;
		Iterator it = pe.sets.objects.iterator();
		while (it.hasNext())
		{
			Object o = it.next();
			String name = null;
			Set slots = null;
			int id = -100;
			String css = null;

			if (ref)
			{
				NamedReference namedRefence = (NamedReference)o;
				//style is an external file
				name = namedRefence.name;
				String entryName = path + strings[64] + namedRefence.value + strings[52];
				JarEntry je = jf.getJarEntry(entryName);
				if (je == null)
				{
					channel.displayMessage(strings[55] + entryName + strings[60] + name + strings[54], 3);
					throw new RepositoryException(226);
				}
				MessageDigest digester = MessageDigest.getInstance(strings[58]);
				DigestInputStream in = new DigestInputStream(jf.getInputStream(je), digester);
				BufferedReader input = new BufferedReader(new InputStreamReader(in));
				StringBuffer newCSSbuffer = new StringBuffer();
				char[] buffer = new char[1024];
				int readCount;
				while ((readCount = input.read(buffer)) != -1)
				{
					newCSSbuffer.append(buffer, 0, readCount);
				}
				input.close();
				digests.put(je.getName(), digester.digest());
				css = newCSSbuffer.toString();
			}
			else
			{
				SlotGroup slotgroup = (SlotGroup)o;
				name = slotgroup.name;
				slots = slotgroup.slots;
			}
			// Skipping comes after digesting on purpose: the checksum must cover the style entries
			// of skipped solutions too.
			if (pe.skip)
			{
				continue;
			}

			if (!rc.stylesByName.containsKey(name))
			{
				rc.stylesByName.put(name, null);//flag done
				String newName = name;
				RootObjectMetaData rom = repository.getRootObjectMetaData(newName, 10);

				//resolve name conflict
				boolean useLocal = false;
				// id stays -100 here, so any existing style with this name counts as a conflict.
				// Answer 4 re-checks the new name, 1 keeps the local style unchanged, 3 overwrites
				// it with a new release, and any other answer raises code 1.
				resolve : while (rom != null && rom.getRootObjectId() != id)
				{
					int answer = channel.askStyleAlreadyExistsAction(newName);
					switch (answer)
					{
						case 4 : // rename
							newName = channel.getNewName();
							rom = repository.getRootObjectMetaData(newName, 10);
							break;
						case 1 : // use existing style
							useLocal = true;
							break resolve;
						case 3 : // overwrite existing style
							break resolve;
						default :
							log.error(strings[50] + answer);
							throw new RepositoryException(1);
					}
				}
				if (!useLocal)
				{
					//cache name
					if (!name.equals(newName))
					{
						Map m = rc.mapsByType.get(new Integer(10));
						if (m == null)
						{
							m = new HashMap();
							rc.mapsByType.put(new Integer(10), m);
						}
						m.put(name, newName);
					}
					Style style;
					if (rom == null)
					{
						// No style owns the name, so a new root object of type 10 is made with a
						// fresh id and UUID; otherwise a new release of the existing id is made.
						int stylesId = (int)repository.getSequence(13);
						style = (Style)repository.createNewRootObject(transaction, false, newName, 10, stylesId, UUID.randomUUID());
					}
					else
					{
						int oldid = rom.getRootObjectId();
						style = (Style)repository.createNewRootObjectRelease(transaction, false, oldid);
					}

					if (!ref)
					{

						// Slots are grouped by the content spec item's length and then by spec id.
						// A non-blank value that cannot be converted for the item's flags aborts
						// with code 220 and names the style and the spec id.
						Map idsNTypes = new HashMap();
						Iterator slotsIt = slots.iterator();
						while (slotsIt.hasNext())
						{
							ResultSlot rs = (ResultSlot)slotsIt.next();
							int spec_id = rs.index;
							String spec_name = rs.name;
							ContentSpecItem csi = contentSpec.getContentSpecItem(spec_id);
							Integer type = new Integer(csi.getLength());
							int content_flags = csi.getFlags();
							Object obj = repository.convertArgumentStringToObject(content_flags, spec_name);
							if (obj == null && spec_name != null && !"".equals(spec_name.trim()))
							{
								log.error(strings[53] + spec_name + strings[65] + spec_id);
								channel.displayMessage(strings[62] + spec_name + strings[57] + newName + strings[61] + spec_id + strings[56], 3);
								throw new RepositoryException(220);
							}

							HashMap ids = (HashMap)idsNTypes.get(type);
							if (ids == null)
							{
								ids = new HashMap();
								idsNTypes.put(type, ids);
							}
							ids.put(new Integer(spec_id), spec_name);
						}

						style.setCSSText(Style.generateCSSText(repository, idsNTypes));
					}
					else if (rc.enabled || !channel.getMergeEnabled() || !channel.getUseLocalOnMergeConflict())
					{
						style.setCSSText(css);

					}

					repository.updateRootObject(style);

					rc.stylesByName.put(newName, style);
					channel.displayMessage(strings[63] + newName + strings[0], 1);
				}
				// Progress is reported once for each new style name, even when the local style was
				// kept.
				channel.notifyWorkDone(-1f);
			}
		}
	}

	/**
	 * Each media entry is read fully into memory and digested even for skipped entries. The blob
	 * is saved only when the entry is not skipped, and its id is kept under the exported name for
	 * importMediaEntries and for blob-valued properties.
	 */
	protected void importMediaBlobs(JarFile jf, String path, RepositoryCaches rc, PersistEntry pe, TreeMap digests) throws IOException, RepositoryException,
		SQLException, NoSuchAlgorithmException
	{
		channel.displayMessage(strings[139] + path + "", 0);

		for (NameHolder nh : pe.sets.nameHolders)
		{
			JarEntry je = jf.getJarEntry(nh.fourthName);

			MessageDigest digester = MessageDigest.getInstance(strings[58]);
			DigestInputStream in = new DigestInputStream(jf.getInputStream(je), digester);
			InputStream is = new BufferedInputStream(in);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
			Utils.streamCopy(is, bytes);
			is.close();
			digests.put(je.getName(), digester.digest());
			if (!pe.skip)
			{
				byte[] blob = bytes.toByteArray();
				int id = repository.saveBlob(blob);
				rc.idsByName.put(nh.firstName, new Integer(id));
			}
			channel.notifyWorkDone(-1f);
		}
	}


	/**
	 * Every name holder must already have a blob id from importMediaBlobs, or code 226 is raised.
	 * In cache mode the media gets its fresh UUID and a new element. Otherwise the exported name
	 * is parsed as a UUID and matched to an existing or deleted media; a non-media match raises
	 * 219.
	 */
	protected void importMediaEntries(JarFile jf, RepositoryCaches rc, PersistEntry pe) throws IOException, RepositoryException, SQLException,
		NoSuchAlgorithmException, IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		Solution solution = pe.solution;
		channel.displayMessage(strings[114], 0);

		for (NameHolder nh : pe.sets.nameHolders)
		{
			int blobId = -100;
			Media media = null;
			boolean updateMedia = true;
			Integer id = rc.idsByName.get(nh.firstName);
			if (id == null)
			{
				throw new RepositoryException(226);
			}
			UUID uuid;
			if (rc.enabled)
			{
				uuid = rc.uuidsByName.get(nh.firstName);
				if (uuid == null)
				{
					throw new RepositoryException(226);
				}
			}
			else
			{
				// see if the object may already be linked on local repository
				uuid = UUID.fromString(nh.firstName);
				blobId = repository.getElementIdForUUID(uuid);
				if (blobId > 0)
				{
					media = solution.getMedia(blobId);
					if (media == null)
					{
						IPersist persist = repository.loadDeletedObjectByElementId(solution, blobId, solution);
						if (persist != null && !(persist instanceof Media))
						{
							throw new RepositoryException(219);
						}
						media = (Media)persist;
					}
					else
					{
						// A local media whose blob, name or MIME type differs leads to a question:
						// answer 1 keeps the local values and 3 takes the imported ones.
						if (media.getBlobId() != id.intValue() || !nh.secondName.equals(media.getName()) ||
							!nh.thirdName.equals(media.getMimeType()))
						{
							int answer = channel.askMediaChangedAction(nh.secondName);
							switch (answer)
							{
								case 1 :
									updateMedia = false;
									break;
								case 3 :
									break;

								default :
									log.error(strings[50] + answer);
									throw new RepositoryException(1);
							}
						}
						// if the name changes make sure no name collision will occur
						if (updateMedia && !media.getName().equals(nh.secondName))
						{
							Media medianew = solution.getMedia(nh.secondName);
							if (medianew != null && medianew.getID() != media.getID())
							{
								int answer = channel.askMediaNameCollisionAction(nh.secondName);
								switch (answer)
								{
									case 1 :
										updateMedia = false;
										break;
									case 3 :
										solution.removeChild(media);
										break;

									default :
										log.error(strings[50] + answer);
										throw new RepositoryException(1);
								}
							}

						}
					}
				}
			}
			// No local element was matched, so a new id is taken from the sequence and a new media
			// object of type 37 is created with the chosen UUID.
			if (blobId == -100)
			{
				blobId = (int)repository.getSequence(13);
			}
			if (media == null)
			{
				media = (Media)solution.getChangeHandler().createNewObject(solution, 37, blobId, uuid);
				solution.addChild(media);
				channel.displayMessage(strings[113] + nh.secondName + strings[0], 1);
			}
			if (updateMedia)
			{
				media.setBlobId(id);
				media.setName(nh.secondName);
				media.setMimeType(nh.thirdName);
			}
			channel.notifyWorkDone(-1f);
		}
	}

	/**
	 * For each exported server the rename map and the user's choices give the local server. Each
	 * exported table is then created if needed, its columns checked or added, its auto-enter
	 * settings applied and the result synced with the database. A failed sync undoes the new table
	 * or columns that never reached the database and rethrows.
	 */
	protected void importServersAndTables(RepositoryCaches rc, PersistEntry pe) throws RemoteException, RepositoryException, SQLException, Exception
	{
		IValidateName table_namevalidator = DummyValidator.INSTANCE;
		channel.displayMessage(strings[6], 0);
		Iterator serverIt = pe.sets.setsByName.entrySet().iterator();
		while (serverIt.hasNext())
		{
			Map.Entry serverObjects = (Map.Entry)serverIt.next();
			String name = (String)serverObjects.getKey(); //server name
			Set tables = (Set)serverObjects.getValue();

			boolean sequencePermission = false;
			boolean overwriteAllAutoEntryTypes = false;

			Map m = rc.mapsByType.get(new Integer(8));//cached changed name? (name conflict)
			if (m != null)
			{
				String nm = (String)m.get(name);
				if (nm != null)
				{
					name = nm;
				}
			}
			// A server named by this special constant is resolved by asking the channel which
			// server holds repository user data; null cancels with 403.
			String name2 = name;
			if (strings[40].equals(name2))
			{
				name2 = channel.askServerForRepositoryUserData();
				if (name2 == null)
				{
					throw new RepositoryException(403);
				}
			}
			Server server = (Server)repository.getServer(name2);

			log.trace(strings[43] + server + strings[10] + name2 + "");
			// Repeats until a server is found: answer 4 tries a new name, 5 retries the same name,
			// 1 cancels, and anything else raises code 1.
			while (server == null)
			{
				int answer = channel.askUnknownServerAction(name2);
				switch (answer)
				{
					case 1 :
						throw new RepositoryException(403);
					case 4 :
						name2 = channel.getNewName();
						server = (Server)repository.getServer(name2);
						break;
					case 5 :
						server = (Server)repository.getServer(name2);
						break;
					default :
						log.error(strings[50] + answer);
						throw new RepositoryException(1);
				}
			}

			//cache server (take care of name conflict(changed name))
			if (!name.equals(name2))
			{
				m = rc.mapsByType.get(new Integer(8));
				if (m == null)
				{
					m = new HashMap();
					rc.mapsByType.put(new Integer(8), m);
				}
				m.put(name, name2);
			}

			Iterator tt = tables.iterator();
			while (tt.hasNext())
			{
				TableState ts = (TableState)tt.next();
				Table table = (Table)server.getTable(ts.name);
				boolean newTable = table == null;

				if (newTable)
				{
					// Header types below 3 carry a create script. It is rejected if it contains
					// ';' or any of six listed fragments, or if it does not start with a required
					// fragment. It is then executed on its own connection, and the table must
					// appear after the rescan.
					if (getHeader().getType() < 3)
					{
						log.trace(strings[11] + ts.name + strings[32] + ts.alias + "");
						// old import format; the create table script is executed
						String lc_sql = ts.alias.toLowerCase();
						if (lc_sql.indexOf(';') >= 0 || lc_sql.indexOf(strings[48]) >= 0 || lc_sql.indexOf(strings[28]) >= 0 ||
							lc_sql.indexOf(strings[7]) >= 0 || lc_sql.indexOf(strings[49]) >= 0 || lc_sql.indexOf(strings[2]) >= 0 || lc_sql.indexOf(strings[13]) >= 0 ||
							lc_sql.indexOf(strings[3]) != 0)
						{
							throw new RepositoryException(strings[42] + ts.name + strings[0]);
						}
						Connection conn = null;
						PreparedStatement st = null;
						try
						{
							conn = server.getConnection();
							st = conn.prepareStatement(ts.alias);
							st.execute();

							conn.commit();
						}
						finally
						{
							Utils.closeStatement(st);
							Utils.closeConnection(conn);
						}
						server.lookForNewTables();
						table = (Table)server.getTable(ts.name);
						if (table == null)
						{
							throw new RepositoryException(strings[22] + ts.name + strings[39] + name2 + "");
						}
						channel.displayMessage(strings[27] + ts.name + strings[47] + name2 + strings[0], 1);
					}
					else
					{
						channel.displayMessage(strings[27] + ts.name + strings[47] + name2 + strings[0], 1);
						table = server.createNewTable(table_namevalidator, ts.name, false);
					}
				}

				//set up rollback flusher
				ServerTableFlusher stf = (ServerTableFlusher)transaction.getTransactableObject();
				stf.addTable(server, table);

				Iterator cols = ts.columns.iterator();
				while (cols.hasNext())
				{
					ColumnSnapshot snap = (ColumnSnapshot)cols.next();
					Column column = table.getColumn(snap.name);
					boolean newColoumn = column == null;

					// Old formats cannot add columns, so a missing column is only reported and
					// skipped. Newer formats create it, using the snapshot's length as type, scale
					// as length and precision as flags.
					if (newColoumn)
					{
						if (getHeader().getType() < 3)
						{
							log.error(strings[38] + snap.name + strings[25] + ts.name + "");
							channel.displayMessage(strings[26] + ts.name + strings[35] + snap.name + strings[0], 3);
							continue;
						}
						else
						{
							column = table.createNewColumn(table_namevalidator, snap.name, snap.length, snap.scale);
							column.setFlags(snap.precision);
							column.setAllowNull(snap.nullable);
							channel.displayMessage(strings[19] + snap.name + strings[25] + ts.name + strings[0], 1);
						}
					}
					else if (getHeader().getType() >= 3)
					{
						// check first if type equals
						int defaultTypeColumn = Column.mapToDefaultType(column.getType());
						int defaultTypeImport = Column.mapToDefaultType(snap.length);

						if ((defaultTypeColumn != defaultTypeImport))
						{
							channel.displayMessage(strings[41] + snap.name + strings[37] + ts.name + strings[47] + server.getName() + strings[36] +
								Column.getDisplayTypeString(defaultTypeColumn) + strings[14] + Column.getDisplayTypeString(defaultTypeImport) + "", 2);
						}

						if (column.getLength() < snap.scale && snap.scale != 0)
						{
							channel.displayMessage(strings[41] + snap.name + strings[37] + ts.name + strings[47] + server.getName() + strings[12] + column.getLength() +
								strings[16] + snap.scale + "", 2);
						}

						if (column.getFlags() != snap.precision)
						{
							channel.displayMessage(strings[41] + snap.name + strings[37] + ts.name + strings[47] + server.getName() + strings[1] +
								Column.getFlagsString(column.getRowIdentType()) + strings[21] + Column.getFlagsString(snap.precision) + strings[51], 2);
						}

						if (column.getAllowNull() != snap.nullable)
						{
							channel.displayMessage(strings[41] + snap.name + strings[37] + ts.name + strings[47] + server.getName() + strings[24] +
								(column.getAllowNull() ? strings[15] : strings[4]) + strings[20] + (snap.nullable ? strings[30] : strings[17]) + "", 2);
						}
					}

					// set auto enter type
					ColumnInfo ci = column.getColumnInfo();
					snap.deleted = newColoumn || ci == null;
					boolean changed = (!newColoumn && ci != null && ci.hasSameAutoEnterType(snap.sequenceStart, snap.sequenceIncrement));
					if (!changed)
					{
						// For existing tables the override question is asked once per server, and
						// answer 2 means override all. Without override the imported auto-enter
						// type is dropped by setting sequenceStart to -1.
						if (!newTable && !sequencePermission)
						{
							overwriteAllAutoEntryTypes = channel.askOverrideAutoEnterTypes(server.getName()) == 2;
							sequencePermission = true;
						}
						if (!newTable && !overwriteAllAutoEntryTypes)
						{
							channel.displayMessage(strings[46] + snap.name + strings[37] + ts.name + strings[47] + server.getName() + strings[0], 2);
							snap.sequenceStart = -1;
						}
						else if (snap.sequenceStart == 2)
						{
							try
							{
								int useSequenceTypeAutoIncrement = snap.sequenceIncrement;
								if (!server.supportsSequenceType(useSequenceTypeAutoIncrement, column))
								{
									channel.displayMessage(strings[34] + snap.name + strings[37] + ts.name + strings[47] + server.getName() + strings[33] +
										ColumnInfo.getSeqDisplayTypeString(useSequenceTypeAutoIncrement) + strings[31] + ColumnInfo.getSeqDisplayTypeString(0) +
										strings[9], 2);
									useSequenceTypeAutoIncrement = 0;
								}
								else if (useSequenceTypeAutoIncrement == 2 && table.getExistInDB())
								{
									if (!newTable && !overwriteAllAutoEntryTypes)
									{
										channel.displayMessage(strings[34] + snap.name + strings[37] + ts.name + strings[47] + server.getName() + strings[33] +
											ColumnInfo.getSeqDisplayTypeString(useSequenceTypeAutoIncrement) + strings[18] + ColumnInfo.getSeqDisplayTypeString(0) +
											strings[9], 2);
										useSequenceTypeAutoIncrement = 0;
									}
									else
									{
										channel.displayMessage(strings[5] + ColumnInfo.getSeqDisplayTypeString(2) + strings[29] + snap.name + strings[37] + ts.name +
											strings[47] + server.getName() + strings[23], 2);
									}
								}
								column.setSequenceType(useSequenceTypeAutoIncrement);
								snap.sequenceStart = -1;
							}
							catch (Exception e)
							{
								log.trace(e);
								throw new RepositoryException(e);
							}
						}
					}
				}

				// sync the table with the database; undo new tables/columns on failure
				try
				{
					server.syncTableObjWithDB(table, false, false, null);
				}
				catch (Exception e)
				{
					try
					{
						if (newTable)
						{
							if (!table.getExistInDB())
							{
								server.removeTable(table);
							}
						}
						else
						{
							cols = ts.columns.iterator();
							while (cols.hasNext())
							{
								ColumnSnapshot snap = (ColumnSnapshot)cols.next();
								Column col = table.getColumn(snap.name);
								if (col != null && !col.getExistInDB())
								{
									table.removeColumn(col);
								}
							}
						}
					}
					catch (Exception ex)
					{
						log.error(ex);
					}
					throw e;
				}

				// After syncing, every snapshot column must exist. Auto-enter values are copied
				// unless marked -1. Header types below 7 with sequence type 2 and subtype 1 keep
				// the database sequence name in defaultValue. For sequence columns, names and step
				// size are only overwritten when they differ or the column was new, and
				// flagChanged forces the info to be saved.
				cols = ts.columns.iterator();
				while (cols.hasNext())
				{
					ColumnSnapshot snap = (ColumnSnapshot)cols.next();
					Column column = table.getColumn(snap.name);
					if (column == null)
					{
						throw new RepositoryException(strings[45] + snap.name + strings[44] + ts.name + strings[39] + name2 + strings[8]);
					}
					ColumnInfo ci = column.getColumnInfo();
					if (snap.sequenceStart != -1)
					{
						ci.setAutoEnterType(snap.sequenceStart);
						ci.setAutoEnterSubType(snap.sequenceIncrement);
					}
					if (getHeader().getType() < 7 && snap.sequenceStart == 2 && snap.sequenceIncrement == 1)
					{
						ci.setPreSequenceChars(null);
						ci.setDatabaseSequenceName(snap.defaultValue);
					}
					ci.setDefaultValue(snap.foreignTable);
					ci.setLookupValue(snap.comment);

					if (ci.getAutoEnterType() == 2)
					{
						boolean sameDbIdentName = !snap.deleted &&
							Utils.stringSafeEquals(ci.getDatabaseSequenceName(), snap.format);
						boolean sameSeqIdenName =
							!snap.deleted && Utils.stringSafeEquals(ci.getPreSequenceChars(), snap.defaultValue) &&
								Utils.stringSafeEquals(ci.getPostSequenceChars(), snap.sequenceName);
						boolean sameSeqIdenStepSize = !snap.deleted && ci.getSequenceStepSize() == snap.step;
						if (snap.sequenceIncrement == 1 &&
							!sameDbIdentName)
						{
							ci.setDatabaseSequenceName(snap.format);
						}
						if (!sameSeqIdenName)
						{
							ci.setPreSequenceChars(snap.defaultValue);
							ci.setPostSequenceChars(snap.sequenceName);
						}
						if (!sameSeqIdenStepSize)
						{
							ci.setSequenceStepSize(snap.step);
						}
					}
					ci.flagChanged();//force saving
				}
				server.updateAllColumnInfo(table);

				server.createMissingDBSequences(table);
			}
			channel.notifyWorkDone(-1f);
		}
	}

	/**
	 * Needs pe.index and pe.uuid from resolveRootObjectId, and pe.uuid must parse as a UUID. An
	 * unknown id gets a new type-43 root object; a known id gets a new release, and the channel is
	 * then asked for the import policy (answer 1 cancels with 403).
	 */
	protected void createSolutionRootObject(RepositoryCaches rc, PersistEntry pe) throws IllegalAccessException, IntrospectionException, InvocationTargetException,
		RepositoryException, SQLException
	{
		channel.displayMessage(strings[75], 0);
		// create a new root object or a new release of the existing one
		if (repository.getRootObjectMetaData(pe.index) == null)
		{
			pe.solution = (Solution)repository.createNewRootObject(transaction, false, pe.name, 43, pe.index, UUID.fromString(pe.uuid));
			log.trace(strings[73]);
		}
		else
		{
			pe.solution = (Solution)repository.createNewRootObjectRelease(transaction, false, pe.index);
			log.trace(strings[74]);
			if (channel.askForImportPolicy(pe.name, 43, pe.repositoryUuids != null) == 1)
			{
				log.trace(strings[72]);
				throw new RepositoryException(403);
			}
		}
	}

	/**
	 * The persist tree is imported first because that is where the solution-level node is stored
	 * in pe.tree. The protection hash is first computed with no password and is only replaced when
	 * the password entry is non-blank. Label entries are applied only under the same merge rule as
	 * style CSS.
	 */
	protected void applySolutionProperties(RepositoryCaches rc, PersistEntry pe) throws RepositoryException, IntrospectionException, IllegalAccessException,
		InvocationTargetException, SQLException
	{
		Solution solution = pe.solution;
		log.trace(strings[160]);
		importPersistTree(solution, pe.sets.indexes.children, rc, pe);
		SolutionMetaData smd = pe.solution.getSolutionMetaData();
		MetaDataSourceInfo info = pe.sets.indexes;
		smd.setMustAuthenticate(channel.getMustAuthenticate(info.resolved));
		smd.setProtectionPassword(SolutionMetaData.calculateProtectionPasswordHash2(smd.getName(),
			smd.getRootObjectUuid().toString(), null));
		smd.setSolutionType(info.revision);

		if (pe.tree != null)
		{
			if (rc.enabled || !channel.getMergeEnabled() || !channel.getUseLocalOnMergeConflict())
			{
				String i18nServer = null;
				String i18nTable = null;
				for (LabelEntry le : pe.tree.entries.values())
				{
					int spec_id = le.index;
					String spec_name = le.label;
					// Entries are matched by spec id: 244 title, 248 password, 264 modules, 255
					// and 256 the i18n table and server, and 245, 246, 247, 269 and 270 references
					// to forms or methods.
					if (spec_id == 244)
					{
						solution.setTitleText(repository.convertObjectToArgumentString(29, le.label));
					}
					else if (spec_id == 248)
					{
						String pw = repository.convertObjectToArgumentString(29, le.label);
						if (pw != null && pw.trim().length() != 0)
						{
							smd.setProtectionPassword(SolutionMetaData.calculateProtectionPasswordHash2(
								smd.getName(), smd.getRootObjectUuid().toString(), pw.trim()));
						}
					}
					else if (spec_id == 264)
					{
						// When solutions were renamed, each module name is replaced by its new
						// name if one was recorded, and the names are joined with commas;
						// substring(1) drops the leading comma.
						Map modulesMap = rc.mapsByType.get(new Integer(43));
						if (modulesMap != null)
						{
							// map the module names onto the resolved names
							String[] modulesUUIDArray = spec_name.split("");
							StringBuffer sb = new StringBuffer();
							for (String sbuuid : modulesUUIDArray)
							{
								sb.append(',');
								String modulesuuid = (String)modulesMap.get(sbuuid);
								if (modulesuuid == null)
								{
									modulesuuid = sbuuid;
								}
								sb.append(modulesuuid);
							}
							spec_name = sb.substring(1);
						}
						solution.setModulesNames(spec_name);
					}
					else if (spec_id == 255)
					{
						i18nTable = le.label;
					}
					else if (spec_id == 256)
					{
						i18nServer = le.label;
					}
					else if (spec_id == 245 || spec_id == 246 || spec_id == 247 || spec_id == 269 || spec_id == 270)
					{
						// A value with '-' after its first character is taken as a UUID, with any
						// text up to the first ':' removed. In cache mode the fresh UUID is used
						// if known, and the reference is registered for resolution when the
						// solution is saved.
						if (spec_name != null && spec_name.indexOf('-') > 0)
						{
							int ss = spec_name.indexOf(':');
							if (ss > 0)
							{
								spec_name = spec_name.substring(ss + 1);
							}
							UUID uuid = null;
							if (rc.enabled)
							{
								uuid = rc.uuidsByName.get(spec_name);
							}
							if (uuid == null)
							{
								uuid = UUID.fromString(spec_name);
							}
							rc.lookup.register(solution.getID(), solution.getRevisionNumber(), spec_id, uuid);
						}
						// reset the ids; they are resolved later through the uuid lookup
						switch (spec_id)
						{
							case 245 :
								solution.setFirstFormID(-100);
								break;
							case 246 :
								solution.setOnOpenMethodID(-100);
								break;
							case 247 :
								solution.setOnCloseMethodID(-100);
								break;
							case 269 :
								solution.setOnErrorMethodID(-100);
								break;
							case 270 :
								solution.setLoginFormID(-100);
								break;
						}
					}
				}
				// The i18n server name goes through the server rename map, so renamed servers are
				// followed.
				if (i18nServer != null)
				{
					Integer type = new Integer(8);
					Map mappedServership = rc.mapsByType.get(type);
					if (mappedServership != null && mappedServership.containsKey(i18nServer))
					{
						i18nServer = (String)mappedServership.get(i18nServer);
					}
					solution.setI18nServerName(i18nServer);
				}
				if (i18nTable != null)
				{
					solution.setI18nTableName(i18nTable);
				}
			}
			// A first form given in the metadata title is registered as reference 245 and
			// overrides any earlier value.
			String firstFormId = info.title;
			if (firstFormId != null && firstFormId.indexOf('-') > 0)
			{
				UUID uuid = null;
				if (rc.enabled)
				{
					uuid = rc.uuidsByName.get(firstFormId);
				}
				if (uuid == null)
				{
					uuid = UUID.fromString(firstFormId);
				}
				solution.setFirstFormID(-100);
				rc.lookup.register(solution.getID(), solution.getRevisionNumber(), 245, uuid);
			}
		}
	}

	/**
	 * Recursively matches tree nodes to the children of pp, by UUID, and creates, restores or
	 * reuses each one. Node properties are set when merging is allowed, and existing children that
	 * are absent from the import may be deleted. A node of depth 43 is the solution itself and is
	 * only stored in pe.tree.
	 */
	protected void importPersistTree(IPersist pp, List<TreeNode> nodes, RepositoryCaches rc, PersistEntry pe) throws IllegalAccessException, IntrospectionException,
		InvocationTargetException, RepositoryException, SQLException
	{
		Solution solution = pe.solution;
		if (log.isTraceEnabled()) log.trace(strings[93] + pp.toString());
		Map existingChildren = new HashMap(); // existing children; the ones left over are not in the import
		if (pp instanceof ISupportChilds)
		{
			Iterator it = ((ISupportChilds)pp).getAllObjects();
			while (it.hasNext())
			{
				IPersist npp = (IPersist)it.next();
				existingChildren.put(new Integer(npp.getID()), npp);
			}
			if (log.isTraceEnabled()) log.trace(strings[92] + existingChildren.size() + strings[98]);
		}
		else
		{
			log.trace(strings[79]);
		}

		if (log.isTraceEnabled()) log.trace(strings[76] + nodes.size() + strings[98]);
		for (TreeNode node : nodes)
		{
			if (node.depth == 43)
			{
				pe.tree = node;
				continue;
			}
			boolean createNode = false;
			boolean isNewNode = false;
			int id = -100;
			UUID uuid = null;
			int revision = -1;
			IPersist npp = null;
			// In cache mode every node is new, and its UUID must come from the fresh map or code
			// 226 is raised.
			if (rc.enabled)
			{
				uuid = rc.uuidsByName.get(node.name);
				if (uuid == null)
				{
					throw new RepositoryException(226);
				}
				id = (int)repository.getSequence(13);
				createNode = true;
				if (log.isTraceEnabled()) log.trace(strings[89] + id + strings[84] + uuid + "");
			}
			else
			{
				uuid = UUID.fromString(node.name);
				id = repository.getElementIdForUUID(uuid);

				// An existing local element is matched. With merging and exported revisions
				// available, the exported revision is read for the merge check below.
				if (id > 0)
				{
					if (pe.repositoryUuids != null && channel.getMergeEnabled())
					{
						Integer rev = (Integer)pe.repositoryUuids.get(node.name);
						if (rev != null)
						{
							revision = rev.intValue();
						}
					}

					npp = (IPersist)existingChildren.get(new Integer(id));
					if (npp != null)
					{
						existingChildren.remove(new Integer(npp.getID()));
						if (log.isTraceEnabled()) log.trace(strings[94] + npp.getID());
					}
					else
					{
						// The element was deleted locally. Without a revision it is simply
						// re-added. With a revision, a local-preferred merge skips the node and
						// its whole subtree; otherwise it is re-added and treated as new.
						npp = repository.loadDeletedObjectByElementId(solution, id, (ISupportChilds)pp);
						if (npp != null)
						{
							if (log.isTraceEnabled()) log.trace(strings[80] + npp.getID());
							if (revision == -1)
							{
								((ISupportChilds)pp).addChild(npp);
								log.trace(strings[87]);
							}
							else
							{
								if (channel.getUseLocalOnMergeConflict())
								{
									log.trace(strings[95]);
									continue;
								}
								((ISupportChilds)pp).addChild(npp);
								log.trace(strings[97]);
								isNewNode = true;
							}
						}
						else
						{
							createNode = true;
							log.trace(strings[82]);
						}
					}
				}
				else
				{
					id = (int)repository.getSequence(13);
					createNode = true;
				}
			}
			if (createNode)
			{
				npp = pp.getRootObject().getChangeHandler().createNewObject((ISupportChilds)pp, node.depth, id, uuid);
				((ISupportChilds)pp).addChild(npp);
				isNewNode = true;
				if (log.isTraceEnabled()) log.trace(strings[86] + npp.getID());
			}

			// New nodes always take imported values. Existing ones do so under merging when the
			// local revision equals the exported one or local is not preferred. Without merging
			// they do so when pp is not the root object or overwrite is enabled.
			boolean merge = isNewNode;
			if (!isNewNode)
			{
				if (channel.getMergeEnabled())
				{
					if (npp.getRevisionNumber() == revision || !channel.getUseLocalOnMergeConflict())
					{
						merge = true;
					}
				}
				else if (pp.getParent() != null || channel.getOverwriteEnabled())
				{
					merge = true;
				}
			}
			if (merge)
			{
				if (log.isTraceEnabled()) log.trace(strings[77] + uuid + "");
				// Each property of the object's type is set through its setter. An item whose
				// length differs from the node's depth raises 226. Blank values take the default
				// text when the header size is at least 24 or the spec id is at least 249;
				// otherwise they are normalised by converting them both ways.
				Map methods = repository.getSetterMethods(npp);
				Iterator it = contentSpec.getPropertiesForObjectType(npp.getTypeID());
				while (it.hasNext())
				{
					ContentSpecItem csi = (ContentSpecItem)it.next();
					int spec_id = csi.getSqlType();
					int content_flags = csi.getFlags();
					int depth = csi.getLength();
					LabelEntry le = node.entries.get(new Integer(spec_id));
					String spec_name = (le != null ? le.label : null);
					if (depth != node.depth)
					{
						throw new RepositoryException(226);
					}
					if (spec_name == null || spec_name.trim().length() == 0)
					{
						if (getHeader().getSize() >= 24 || spec_id >= 249)
						{
							spec_name = csi.getDefaultValueText();
						}
						else
						{
							if (content_flags != 13)
							{
								spec_name = repository.convertObjectToArgumentString(content_flags, repository.convertArgumentStringToObject(content_flags, spec_name));
							}
						}
					}

					// Rename maps keyed by the property's content flags translate values that name
					// renamed solutions, styles or servers.
					Map maps = rc.mapsByType.get(new Integer(content_flags));
					if (maps != null)
					{
						if (log.isTraceEnabled()) log.trace(strings[78] + content_flags + strings[88] + spec_name + strings[90] + spec_id);
						String newValue = (String)maps.get(spec_name);
						if (newValue != null)
						{
							spec_name = newValue;
							if (log.isTraceEnabled()) log.trace(strings[91] + spec_name);
						}
						else log.trace(strings[101]);
					}

					// Flag 13 values are references: the UUID is registered in the lookup and the
					// property is set to -100 until the save resolves it. Flag 2 values are
					// translated from exported names to saved blob ids.
					if (content_flags == 13)
					{
						if (spec_name != null && spec_name.indexOf('-') > 0)
						{
							UUID uuid2 = null;
							if (rc.enabled)
							{
								uuid2 = rc.uuidsByName.get(spec_name);
							}
							if (uuid2 == null)
							{
								int ss = spec_name.indexOf(':');
								if (ss > 0)
								{
									spec_name = spec_name.substring(ss + 1);
								}
								uuid2 = UUID.fromString(spec_name);
							}
							spec_name = String.valueOf(-100);
							rc.lookup.register(npp.getID(), npp.getRevisionNumber(), spec_id, uuid2);

						}
					}
					else if (content_flags == 2)
					{
						if (spec_name != null)
						{
							Integer newID = rc.idsByName.get(spec_name);
							if (newID != null)
							{
								spec_name = newID.toString();
							}
						}
					}
					String property_name = csi.getName();
					Method m = (Method)methods.get(property_name);
					if (m == null)
					{
						throw new RepositoryException(226);
					}
					Object value = repository.convertArgumentStringToObject(content_flags, spec_name);
					if (log.isTraceEnabled()) log.trace(strings[100] + spec_id + strings[99] + m.toString() + strings[83] + npp.getClass().toString() + strings[81] +
						value);
					if (strings[96].equals(property_name) && npp instanceof NamedUpdatable)
					{
						((NamedUpdatable)npp).updateName(nameValidator, (String)value);
					}
					else
					{
						m.invoke(npp, value);
					}
				}


				// Graphical components from header sizes of 18 or less get media option 1 when
				// they have an action method, and 12 when they do not.
				if ((getHeader().size <= 18) && npp instanceof GraphicalComponent)
				{
					GraphicalComponent gc = (GraphicalComponent)npp;
					if (gc.getOnActionMethodID() > 0)
					{
						gc.setMediaOptions(1);
					}
					else
					{
						gc.setMediaOptions(12);
					}
				}
			}
			else
			{
				if (log.isTraceEnabled()) log.trace(strings[85] + uuid + "");
			}
			// Children are processed even when this node was not merged, so deeper changes are
			// still applied.
			importPersistTree(npp, node.children, rc, pe);
		}
		// Existing children that no node matched are deleted under the same rules that allow
		// merging, except that without merging the delete-enabled flag takes the place of the
		// overwrite flag.
		Iterator leftOvers = existingChildren.values().iterator();
		while (leftOvers.hasNext())
		{
			boolean delete;
			IPersist nperst = (IPersist)leftOvers.next();
			if (channel.getMergeEnabled())
			{
				int revision = -1;
				if (pe.repositoryUuids != null)
				{
					Integer rev = (Integer)pe.repositoryUuids.get(nperst.getUUID().toString());
					if (rev != null)
					{
						revision = rev.intValue();
					}
				}
				delete = nperst.getRevisionNumber() == revision || !channel.getUseLocalOnMergeConflict();
			}
			else
			{
				delete = pp.getParent() != null || channel.getDeleteEnabled();
			}
			if (delete)
			{
				((IDeveloperRepository)nperst.getRootObject().getRepository()).deleteObject(nperst);

			}
		}

		channel.notifyWorkDone(-1f);
	}

	/**
	 * Does nothing in cache mode. Otherwise, for every repository other than the local one, each
	 * exported element UUID and id is linked to this solution: a query checks whether the pair is
	 * already linked, and an insert or an update follows. Each must change exactly one row.
	 */
	protected void importElementReferences(RepositoryCaches rc, PersistEntry pe) throws RepositoryException, SQLException
	{
		if (rc.enabled)
		{
			channel.displayMessage(strings[70], 0);
			return;
		}

		channel.displayMessage(strings[71], 0);
		String localRepositoryUuid = repository.getRepositoryUUID().toString();
		Iterator it = pe.sets.pending.indexesByName.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry me = (Map.Entry)it.next();
			String repositoryUuid = (String)me.getKey();
			Map m2 = (Map)me.getValue();
			if (!localRepositoryUuid.equals(repositoryUuid))
			{
				int x = 0;
				Iterator it2 = m2.entrySet().iterator();
				while (it2.hasNext())
				{
					Map.Entry me2 = (Map.Entry)it2.next();
					String elementUuid = (String)me2.getKey();
					int uuidId = ((Integer)me2.getValue()).intValue();

					PreparedStatement ps = null;
					ResultSet rs = null;
					try
					{
						ps = transaction.prepareStatement(strings[69]);
						ps.setString(1, repositoryUuid);
						ps.setString(2, elementUuid);
						rs = ps.executeQuery();
						boolean alreadyLinked = rs.next();
						rs.close();
						rs = null;
						ps.close();
						ps = null;
						int num;
						if (!alreadyLinked)
						{
							ps = transaction.prepareStatement(strings[66]);
							ps.setString(1, repositoryUuid);
							ps.setString(2, elementUuid);
							ps.setInt(3, uuidId);
							ps.setInt(4, pe.index);
							num = ps.executeUpdate();
							ps.close();
							ps = null;
						}
						else
						{
							ps = transaction.prepareStatement(strings[67]);
							ps.setInt(1, uuidId);
							ps.setInt(2, pe.index);
							ps.setString(3, repositoryUuid);
							ps.setString(4, elementUuid);
							num = ps.executeUpdate();
						}
						if (num != 1)
						{
							throw new RepositoryException(strings[68]);
						}
					}
					finally
					{
						Utils.closeResultSet(rs);
						Utils.closeStatement(ps);
					}
					// The counter is masked to 8 bits, so it returns to 0 after every 256
					// elements, and only then is progress reported.
					x = (x + 1) & 0xFF;
					if (x == 0) // every 256 entries send an update for progress bar
					{
						channel.notifyWorkDone(-1f);
					}
				}
			}
		}
	}

	/**
	 * For each item group, looks up a local group by name. An existing group with no imported
	 * items is skipped outside cache mode when a count query for the group and solution returns
	 * zero. Otherwise the channel decides whether an existing group is overwritten. Then the group
	 * row, its link to the solution and one row per resolvable item are inserted.
	 */
	protected void importGroupPermissions(RepositoryCaches rc, PersistEntry pe) throws RemoteException, RepositoryException, SQLException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			Iterator it = pe.sets.nodes.iterator();
			while (it.hasNext())
			{
				ItemGroup ig = (ItemGroup)it.next();
				boolean skip = false;
				int id = -1;
				if (!skip)
				{
					// see if item group already exists
					ps = transaction.prepareStatement(strings[147]);
					ps.setString(1, ig.name);

					rs = ps.executeQuery();
					if (rs.next())
					{
						id = rs.getInt(1);
					}
					rs.close();
					rs = null;
					ps.close();
					ps = null;
				}
				if (!skip && id > 0 && !rc.enabled && ig.items.size() == 0)
				{
					ps = transaction.prepareStatement(strings[149]);
					ps.setInt(1, id);
					ps.setInt(2, pe.index);

					rs = ps.executeQuery();
					if (rs.next())
					{
						int cnt = rs.getInt(1);
						skip = cnt == 0;
					}
					rs.close();
					rs = null;
					ps.close();
					ps = null;
				}
				if (!skip)
				{
					boolean overwrite = false;
					if (id > 0)
					{
						// group exists; see what to do
						int answer = channel.askGroupAlreadyExistsAction(ig.name);
						switch (answer)
						{
							case 1 :
								break;
							case 3 :
								overwrite = true;
								break;
							default :
								log.error(strings[50] + answer);
								throw new RepositoryException(1);
						}
					}
					if (id < 0 || overwrite)
					{
						Server server = (Server)repository.getServer(strings[40]);

						// create a new group in the database if needed
						if (id < 0)
						{
							Column c = server.getRepositoryTable(strings[140]).getColumn(strings[142]);
							Number n = (Number)repository.getSequenceProvider().getNextSequence(c, true);
							id = n.intValue();

							ps = transaction.prepareStatement(strings[146]);
							ps.setInt(1, id);
							ps.setString(2, ig.name);
							ps.setString(3, ig.path);
							ps.executeUpdate();
							ps.close();
							ps = null;
						}

						int solutionId = pe.index;
						ps = transaction.prepareStatement(strings[148]);
						ps.setInt(1, solutionId);
						ps.setInt(2, id);
						ps.executeUpdate();
						ps.close();
						ps = null;

						Column c = server.getRepositoryTable(strings[144]).getColumn(strings[143]);

						Iterator it2 = ig.items.iterator();
						while (it2.hasNext())
						{
							Item item = (Item)it2.next();
							int itemId = -1;
							String elementUuid = item.name;
							// An item name with a dot is read as server.table.column, with the
							// server rename applied. A single dot raises an error, and a server,
							// table or column that does not exist leaves the item unresolved.
							int x = elementUuid.indexOf('.');
							if (x > 0)
							{
								// server.table.column reference
								String serverName = elementUuid.substring(0, x);
								Map m = rc.mapsByType.get(new Integer(8));
								if (m != null)
								{
									String t_sn = (String)m.get(serverName);
									if (t_sn != null)
									{
										serverName = t_sn;
									}
								}
								String rest = elementUuid.substring(x + 1);
								x = rest.indexOf('.');
								if (x > 0)
								{
									String tableName = rest.substring(0, x);
									String columnName = rest.substring(x + 1);
									Server s = (Server)repository.getServer(serverName);
									if (s != null)
									{
										Table table = (Table)s.getTable(tableName);
										if (table != null)
										{
											Column column = table.getColumn(columnName);
											if (column != null)
											{
												itemId = column.getColumnInfo().getID();
											}
										}
									}
								}
								else
								{
									throw new RepositoryException(strings[145]);
								}
							}
							else
							{
								UUID uuid = null;
								if (rc.enabled)
								{
									uuid = rc.uuidsByName.get(item.name);
									if (uuid == null)
									{
										throw new RepositoryException(226);
									}
								}
								else
								{
									uuid = UUID.fromString(item.name);
								}
								itemId = repository.getElementIdForUUID(uuid);
							}
							// Items that do not resolve to a positive id are skipped without a
							// message. Negative start or end values are stored as SQL NULL of type
							// INTEGER (java.sql.Types code 4).
							if (itemId > 0)
							{
								// item exists create member relation
								Number n = (Number)repository.getSequenceProvider().getNextSequence(c, true);
								int id2 = n.intValue();
								ps = transaction.prepareStatement(strings[141]);
								ps.setInt(1, id2);
								ps.setInt(2, id);
								ps.setInt(3, itemId);
								if (item.start >= 0)
								{
									ps.setInt(4, item.start);
								}
								else
								{
									ps.setNull(4, 4);
								}
								if (item.end >= 0)
								{
									ps.setInt(5, item.end);
								}
								else
								{
									ps.setNull(5, 4);
								}
								ps.setInt(6, solutionId);
								ps.executeUpdate();
								ps.close();
								ps = null;
							}
						}
					}
				}
				channel.notifyWorkDone(-1f);
			}
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
		}
	}

	/**
	 * Needs an SQL engine and name, and otherwise only warns. Policy 0 skips the import; policy 2
	 * deletes existing users of the same name and creates them again. Group ids are cached for
	 * this call. Membership in the protected group is only added when the channel allows it, and
	 * every error is caught and reported.
	 */
	private void importUsers(Set tagGroups)
	{
		try
		{
			if (sqlEngine == null || name == null)
			{
				channel.displayMessage(strings[152], 2);
				return;
			}

			int answer = channel.askUserImportPolicy();
			if (answer == 0)
			{
				channel.displayMessage(strings[156], 1);
				return;
			}

			boolean overwrite = (answer == 2);
			boolean addPrivilegesToAdmin = channel.getAddUsersToAdministratorGroup();
			HashMap groups = new HashMap();
			UserManager um = new UserManager(name, sqlEngine, repository);

			Iterator itUserData = tagGroups.iterator();
			while (itUserData.hasNext())
			{
				TagGroup tg = (TagGroup)itUserData.next();

				int userId = um.getUserIdByUserName(tg.name);
				if (userId != -1 && overwrite)
				{
					um.deleteUser(userId);
					userId = -1;
				}
				// A user that cannot be created is reported and skipped along with its groups.
				if (userId == -1)
				{
					userId = um.createUserWithHash(tg.name, tg.label, null);
					if (userId == -1)
					{
						channel.displayMessage(strings[154] + tg.name + strings[0], 3);
						continue;
					}
				}

				for (String groupName : tg.tags)
				{
					Integer id = (Integer)groups.get(groupName);
					if (id == null)
					{
						id = new Integer(um.getGroupId(groupName));
						if (id.intValue() == -1)
						{
							channel.displayMessage(strings[151] + groupName + strings[158] + tg.name + strings[157], 3);
							continue;
						}
						groups.put(groupName, id);
					}

					if (strings[155].equals(groupName) && (!addPrivilegesToAdmin))
					{
						channel.displayMessage(strings[153] + tg.name + strings[150] + strings[155] + strings[0], 1);
						continue;
					}

					um.addUserToGroup(userId, id);
				}
				channel.notifyWorkDone(-1f);
			}
		}
		catch (Throwable e)
		{
			channel.displayMessage(strings[159] + e, 3);
			log.error(e);
		}
	}

	/**
	 * Loads data files found under two entry prefixes into tables that are still empty, after the
	 * channel agrees (answer 2). Server names go through the rename map, and a missing server or
	 * table skips that file. The outer catch turns any error into a channel message, which ends
	 * the remaining work.
	 */
	private void importSampleData(JarFile jf, RepositoryCaches rc, XMLImportUserChannel cric)
	{
		try
		{
			if (sqlEngine == null || name == null)
			{
				cric.displayMessage(strings[124], 2);
				return;
			}

			SQLEngine se = sqlEngine;
			boolean overwrite = false;
			cric.displayMessage(strings[126], 0);

			List entriesToProcess = new ArrayList();

			Enumeration entries = jf.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = (JarEntry)entries.nextElement();
				if ((entry.getName().startsWith(strings[122]) || entry.getName().startsWith(strings[116])) && !entry.isDirectory())
				{
					entriesToProcess.add(entry);
				}
			}

			if (entriesToProcess.size() > 0)
			{
				if (!overwrite)
				{
					int answer = cric.askImportSampleData();
					if (answer != 2)
					{
						cric.displayMessage(strings[118], 1);
						return;
					}
				}

				Iterator it = entriesToProcess.iterator();
				while (it.hasNext())
				{
					JarEntry entry = (JarEntry)it.next();
					String tableName = entry.getName();

					// First strip the path from the filename, if any.
					if (tableName.startsWith(strings[116]))
					{
						tableName = tableName.substring(strings[116].length());
					}
					else
					{
						if (!tableName.startsWith(strings[122]))
						{
							continue;
						}
						String rest = tableName.substring(strings[122].length());
						int i = rest.indexOf('/');
						tableName = rest.substring(0, i) + "" + rest.substring(i + 1);
					}

					// Strip the extension, if any.
					if (tableName.endsWith(strings[128]))
					{
						tableName = tableName.substring(0, tableName.length() - strings[128].length());
					}

					// Separate the servername and tablename.
					int sep = tableName.indexOf('.');
					String serverName = tableName.substring(0, sep);
					tableName = tableName.substring(sep + 1);
					Integer type = new Integer(8);
					Map mappedServership = rc.mapsByType.get(type);
					if (mappedServership != null && mappedServership.containsKey(serverName))
					{
						serverName = (String)mappedServership.get(serverName);
					}
					Server server = (Server)repository.getServer(serverName);
					if (server == null)
					{
						// Target server doesn't exist, skip table.
						continue;
					}

					Table table = (Table)server.getTable(tableName);
					if (table == null)
					{
						// Target table doesn't exist, skip table.
						continue;
					}

					String sqlString = SQLGenerator.createAggregateSelectString(0, table, "", server, null);

					int count = ((Number)se.performCustomQuery(name, table.getServerName(), table.getName(), null, sqlString, new Object[0], 0, 10000).getRow(0)[0]).intValue();

					// Only empty tables are loaded, as an aggregate count query decides; tables
					// that already hold rows are reported and left alone.
					if (count == 0)
					{
						InputStream is = jf.getInputStream(entry);
						// The stream holds a leading object that is ignored, the row count, an
						// ignored int, the column names and then one array per row; the filter
						// only allows core Java types and the project's UUID class.
						ObjectInputStream ois = new ObjectInputStream(is);
						ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
						ois.readObject();

						int rowCount = ois.readInt();
						ois.readInt();

						String[] dataSource = (String[])ois.readObject();

						List rows = new ArrayList(rowCount > 50 ? 51 : rowCount);

						if (rowCount > 0)
						{
							String transactionId = null;
							boolean commit = false;

							try
							{
								transactionId = sqlEngine.startTransaction(name, server.getName());
								for (int i = 0; i < rowCount; i++)
								{
									rows.add((Object[])ois.readObject());
									// Rows are flushed when i is a nonzero multiple of 50: for 120
									// rows, batches of 51, 50 and 19 are inserted, the last one
									// after the loop. An error only affects this table, and the
									// transaction is ended with commit false unless the commit
									// succeeded.
									if (i % 50 == 0 && i != 0)
									{
										BufferedDataSet bds = new BufferedDataSet(dataSource, rows);
										se.doInserts(name, transactionId, table, bds, null);
										rows.clear();
									}
								}

								BufferedDataSet bds = new BufferedDataSet(dataSource, rows);
								se.doInserts(name, transactionId, table, bds, null);

								commit = sqlEngine.endTransactions(name, new String[] { transactionId }, true);
							}
							catch (Exception e)
							{
								cric.displayMessage(strings[115] + table.getName() + strings[117] + e, 2);
								log.error(e);
							}
							finally
							{
								if (!commit)
								{
									sqlEngine.endTransactions(name, new String[] { transactionId }, false);
								}
							}

							// Column sequences are synced after loading, so that later inserts
							// continue after the imported keys.
							server.syncColumnSequencesWithDB(table);
							cric.displayMessage(strings[121] + table.getName(), 0);
						}
						else
						{
							cric.displayMessage(strings[119] + table.getName(), 0);
						}
						ois.close();
					}
					else
					{
						cric.displayMessage(strings[127] + table.getName() + strings[123], 1);
					}
				}
			}

			cric.displayMessage(strings[125], 0);
		}
		catch (Throwable e)
		{
			cric.displayMessage(strings[120] + e, 3);
			log.error(e);
		}
	}

	/**
	 * Imports translation rows from one fixed entry if present, or otherwise from every entry
	 * under a prefix, once the channel agrees (answer 2). Each entry names its server and table,
	 * and missing tables are created with four columns. All rows go through doI18NUpdates in one
	 * SQL engine transaction.
	 */
	private void importI18NData(JarFile jf, RepositoryCaches rc, XMLImportUserChannel cric)
	{
		try
		{
			if (sqlEngine == null || name == null)
			{
				cric.displayMessage(strings[168], 2);
				return;
			}

			SQLEngine se = sqlEngine;

			List entriesToProcess = new ArrayList();

			JarEntry propertiesEntry = jf.getJarEntry(strings[164]);
			if (propertiesEntry != null) entriesToProcess.add(propertiesEntry);
			else
			{
				Enumeration entries = jf.entries();
				while (entries.hasMoreElements())
				{
					JarEntry entry = (JarEntry)entries.nextElement();
					if (entry.getName().startsWith(strings[172]) && !entry.isDirectory())
					{
						entriesToProcess.add(entry);
					}
				}
			}

			if (entriesToProcess.size() > 0)
			{
				int answer = cric.askImportI18NPolicy();
				if (answer != 2)
				{
					cric.displayMessage(strings[175], 1);
					return;
				}

				cric.displayMessage(strings[174], 0);

				Iterator it = entriesToProcess.iterator();
				while (it.hasNext())
				{
					JarEntry entry = (JarEntry)it.next();
					InputStream is = jf.getInputStream(entry);
					ObjectInputStream ois = new ObjectInputStream(is);
					ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.sql.*;java.util.*;com.pritalia.j2db.util.UUID;!*"));
					String serverName = (String)ois.readObject();
					String tableName = ((String)ois.readObject()).toLowerCase();

					Integer type = new Integer(8);
					Map mappedServership = rc.mapsByType.get(type);
					if (mappedServership != null && mappedServership.containsKey(serverName))
					{
						serverName = (String)mappedServership.get(serverName);
					}
					Server s = (Server)repository.getServer(serverName);
					// A missing server ends the whole i18n import, not just this entry.
					if (s == null)
					{
						cric.displayMessage(strings[161] + tableName + strings[47] + serverName + strings[173], 3);
						return;
					}

					Table t = (Table)s.getTable(tableName);
					if (t == null)
					{
						IValidateName nameValidator = DummyValidator.INSTANCE;

						t = s.createNewTable(nameValidator, tableName, false);
						t.createNewColumn(nameValidator, tableName + strings[170], 4, 0, false, 1);
						t.createNewColumn(nameValidator, strings[163], 12, 150, false);
						t.createNewColumn(nameValidator, strings[166], 12, 5, true);
						t.createNewColumn(nameValidator, strings[165], 12, 2000, true);
						s.syncTableObjWithDB(t, false, false, null);
					}

					// All rows of an entry are read into memory before the transaction starts. A
					// failure in doI18NUpdates rolls back through the finally block and then
					// reaches the outer catch, which stops the remaining entries.
					int rowCount = ois.readInt();
					ois.readInt();
					String[] dataSource = (String[])ois.readObject();
					List rows = new ArrayList();

					if (rowCount > 0)
					{
						for (int i = 0; i < rowCount; i++)
						{
							rows.add((Object[])ois.readObject());
						}

						BufferedDataSet bds = new BufferedDataSet(dataSource, rows);

						String transactionId = null;
						boolean commit = false;

						try
						{
							transactionId = sqlEngine.startTransaction(name, s.getName());
							se.doI18NUpdates(name, transactionId, t, bds, cric.getInsertNewI18NKeysOnly());

							commit = sqlEngine.endTransactions(name, new String[] { transactionId }, true);
						}
						finally
						{
							if (!commit)
							{
								sqlEngine.endTransactions(name, new String[] { transactionId }, false);
							}
						}

						s.syncColumnSequencesWithDB(t);
						cric.displayMessage(strings[167] + t.getName(), 0);
					}
					else
					{
						cric.displayMessage(strings[162] + t.getName(), 0);
					}

					ois.close();
				}
			}

			cric.displayMessage(strings[169], 0);
		}
		catch (Throwable e)
		{
			cric.displayMessage(strings[171] + e, 3);
			log.error(e);
		}
	}

	// first step of decoding an encoded string constant
	private static char[] stringToChars(String s)
	{
		char[] src = s.toCharArray();
		if (src.length == 1)
		{
			src[0] = (char)(src[0] ^ 1);
		}
		return src;
	}

	// second step of decoding an encoded string constant
	private static String charsToString(char[] src)
	{
		for (int ci = 0; ci < src.length; ci++)
		{
			int key;
			switch (ci % 5)
			{
				case 0 :
					key = 99;
					break;
				case 1 :
					key = 36;
					break;
				case 2 :
					key = 28;
					break;
				case 3 :
					key = 9;
					break;
				default :
					key = 1;
					break;
			}
			src[ci] = (char)(src[ci] ^ key);
		}
		return new String(src).intern();
	}
}
