/*
 * Renumbers persists during an import in two phases. While visiting, each persist that needs one
 * gets a fresh element id and is remembered under its old id. A stored copy of the same UUID found
 * under another root is queued for deletion. Revision numbers of -1 are filled in from a
 * UUID-to-revision map built once. applyChanges must run after the traversal: it deletes and
 * commits the queued persists, then rewrites id references inside the renumbered persists from old
 * ids to new ones. persistsById and persistsToDelete carry state from the first phase to the
 * second.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class used to translate IDs in persists.
 * 
 */
class PersistImportVisitor implements IPersistVisitor
{
	PersistImportVisitor(Repository repository, IRootObject root)
	{
		this.repository = repository;
		this.persistsById = new HashMap();
		this.persistsToDelete = new ArrayList<IPersist>();
		this.root = root;
	}

	final Repository repository;
	private final Map<Integer, IPersist> persistsById;
	private final ArrayList<IPersist> persistsToDelete;
	private final IRootObject root;
	private Map<UUID, Integer> revisionsByUuid;

	public Object visit(IPersist o)
	{
		try
		{
			int oldID = o.getID();
			UUID uuid = o.getUUID();
			int id = repository.getElementIdForUUID(uuid);
			// The repository knows this UUID but searchPersist cannot find it under the root being
			// imported, so the stored element is looked up under its own root.
			if (id != -100 && root instanceof ISupportChilds && AbstractRepository.searchPersist((ISupportChilds)root, uuid) == null)
			{
				Connection c = null;
				try
				{
					c = ((ConnectionChangeHandler)root.getChangeHandler()).getConnection();
					int rootID = repository.getRootElementId(c, id);
					// A result of -1 queues nothing, but the id is still forced to -100 below.
					if (rootID != -1)
					{
						IRootObject existingRoot = repository.getRootObject(rootID, -1);
						IPersist existingPersist = AbstractRepository.searchPersist((ISupportChilds)existingRoot, uuid);
						persistsToDelete.add(existingPersist);
					}
					// Forcing -100 makes the next block allocate a new element id; if anything
					// above throws, this line is skipped, the old id is kept and the error is only
					// logged.
					id = -100;
				}
				catch (Exception ex)
				{
					Debug.error(ex);
				}
				finally
				{
					if (c != null) ((ConnectionChangeHandler)root.getChangeHandler()).releaseConnection(c);
				}
			}

			if (id == -100)
			{
				id = repository.getNewElementID(uuid);

				AbstractBase base = (AbstractBase)o;
				base.setRevisionNumber(1);
				base.elementId = id;
				((AbstractRootObject)o.getRootObject()).registerNewObject(o);
				// Keyed by the id the persist had before import, so applyChanges can translate old
				// references to this persist.
				persistsById.put(new Integer(oldID), o);
			}

			if (o.getRevisionNumber() == -1)
			{
				if (revisionsByUuid == null)
				{
					// Built lazily over the whole root on first need and reused for every later
					// persist.
					revisionsByUuid = collectRevisions(root);
				}

				Integer revisionNumber = revisionsByUuid.get(uuid);
				// The changed state is captured before the revision is set and flagged again
				// afterwards, so a persist that was changed stays marked as changed.
				boolean wasChanged = o.isChanged();
				// if the uuid cannot be found, set the revision number to 1
				o.setRevisionNumber(revisionNumber != null ? revisionNumber.intValue() : 1);
				if (wasChanged)
				{
					o.flagChanged();
				}
			}

			return IPersistVisitor.CONTINUE_TRAVERSAL;
		}
		catch (RepositoryException ex)
		{
			Debug.error(ex);
			// visit cannot throw checked exceptions, so repository failures abort the traversal
			// unchecked.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Ids are replaced here.
	 * 
	 * @throws RepositoryException
	 */
	void applyChanges() throws RepositoryException
	{
		// Deletions run before any reference rewriting, each committed through its own root's
		// change handler.
		Iterator i = persistsToDelete.iterator();
		while (i.hasNext())
		{
			IPersist persistToDelete = (IPersist)i.next();
			repository.deleteObject(persistToDelete);
			((ConnectionChangeHandler)persistToDelete.getRootObject().getChangeHandler()).commitChanges();
		}

		i = persistsById.values().iterator();
		while (i.hasNext())
		{
			IPersist o = (IPersist)i.next();
			try
			{
				Map gettersByName = repository.getGettersViaIntrospection(o);
				Map settersByName = repository.getSettersViaIntrospection(o);
				// Only non-nullable items with flags 13 are rewritten: the getter's Integer is
				// looked up among the old ids and, on a hit, the setter stores the new id. For
				// example, a value of 42 whose persist was renumbered to 1007 becomes 1007; values
				// not in the map stay unchanged.
				Iterator iter = repository.getContentSpec().getItemsForType(o.getTypeID());
				while (iter.hasNext())
				{
					ContentSpecItem item = (ContentSpecItem)iter.next();
					if (item.isNullable()) continue;
					String name = item.getName();
					if (item.getFlags() == 13)
					{
						Method getter = (Method)gettersByName.get(name);
						Integer value = (Integer)getter.invoke(o, (Object[])null); // column value
						IPersist on = (IPersist)persistsById.get(value); // new persist
						if (on != null)
						{
							Method setter = (Method)settersByName.get(name);
							setter.invoke(o, new Object[] { new Integer(on.getID()) });
						}
					}
				}
			}
			catch (Exception ex)
			{
				// A reflection failure stops applyChanges and leaves the remaining persists
				// unprocessed.
				throw new RepositoryException(ex);
			}
		}
	}

	private Map<UUID, Integer> collectRevisions(IRootObject root)
	{
		HashMap<UUID, Integer> revisions = new HashMap<UUID, Integer>();
		root.acceptVisitor(new RevisionCollector(this, revisions));
		return revisions;
	}

}
