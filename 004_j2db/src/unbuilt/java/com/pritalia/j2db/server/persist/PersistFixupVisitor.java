/*
 * Assigns real repository element ids to the persists of a root object during a traversal, then
 * rewrites their id references in a second step. visit gives a new id to each persist whose UUID
 * has no element yet or whose element belongs to another root object, records the old temporary
 * id, and fills in missing revision numbers. resolveReferences must run after the traversal: it
 * deletes the other roots' copies found during visit and remaps reference properties of the new
 * persists from temporary ids to new ids.
 */
package com.pritalia.j2db.server.persist;

import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.AbstractRootObject;
import com.pritalia.j2db.persistence.ContentSpec;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class PersistFixupVisitor implements IPersistVisitor
{
	private final ArrayList<IPersist> foreignPersists;
	private final Map<Integer, IPersist> newPersistsById;
	private final IRootObject rootObject;
	private Map<UUID, Integer> revisionsByUuid;
	private final DatabaseRepository repository;

	PersistFixupVisitor(DatabaseRepository _outer, IRootObject _rootObject)
	{
		repository = _outer;
		newPersistsById = new HashMap<>();
		foreignPersists = new ArrayList<>();
		rootObject = _rootObject;
	}

	public Object visit(IPersist o)
	{
		try
		{
			// get temp id to map to actual id later
			int tmpID = o.getID();

			// check for UUID of existing element or get a new ID
			UUID uuid = o.getUUID();
			int elementID = repository.getElementIdForUUID(uuid);

			// Only a found element is checked, and only for roots that can hold children; type ids
			// 43, 10 and 11 are exempt from the check.
			if (elementID != -100 && rootObject instanceof ISupportChilds)
			{
				// check if element is already there
				// if no root object is there with the correct uuid
				if (o.getTypeID() != 43 && o.getTypeID() != 10 && o.getTypeID() != 11 &&
					AbstractRepository.searchPersist((ISupportChilds)rootObject, uuid) == null)
				{
					// check if any other root object has it
					Connection c = null;
					try
					{
						c = ((ChangeHandler)rootObject.getChangeHandler()).getConnection();
						int rootID = repository.getRootObjectIdForElement(c, elementID);
						if (rootID != -1)
						{
							IPersist msgPersist = AbstractRepository.searchPersist((ISupportChilds)repository.getRootObject(rootID, -1), uuid);
							foreignPersists.add(msgPersist);
						}
						// Forces a fresh element id below. If the lookup above throws before this
						// point, the persist keeps the existing element id.
						elementID = -100;
					}
					catch (Exception e)
					{
						// if something went wrong when trying to get another root object that has it
						Debug.error(e);
					}
					finally
					{
						// The connection goes back to the change handler even when the lookup
						// fails.
						if (c != null) ((ChangeHandler)rootObject.getChangeHandler()).releaseConnection(c);
					}
				}
			}

			if (elementID == -100)
			{
				elementID = repository.getNewElementID(uuid);
				((AbstractBase)o).setRevisionNumber(1);
				((AbstractBase)o).setID(elementID);

				((AbstractRootObject)o.getRootObject()).registerNewObject(o);

				// Keyed by the temporary id, so resolveReferences can map a reference value such
				// as 5 to this persist's new id.
				newPersistsById.put(new Integer(tmpID), o);
			}

			if (o.getRevisionNumber() == -1)
			{
				if (revisionsByUuid == null)
				{
					// Built lazily, once per visitor, from the whole root and not refreshed
					// afterwards.
					revisionsByUuid = collectRevisions(rootObject);
				}
				Integer revisionNO = revisionsByUuid.get(uuid);
				boolean changed = o.isChanged();
				o.setRevisionNumber((revisionNO != null) ? revisionNO.intValue() : 1);
				// Re-flags the persist only if it was changed before, so filling in the revision
				// number keeps the changed state it already had.
				if (changed)
				{
					o.flagChanged();
				}
			}

		}
		catch (RepositoryException e)
		{
			Debug.error(e);
			// visit cannot throw checked exceptions, so the failure is rethrown unchecked.
			throw new RuntimeException(e);
		}

		return IPersistVisitor.CONTINUE_TRAVERSAL;
	}

	void resolveReferences() throws RepositoryException
	{
		Iterator iter = foreignPersists.iterator();
		while (iter.hasNext())
		{
			IPersist o = (IPersist)iter.next();
			repository.deleteObject(o);
			((ChangeHandler)o.getRootObject().getChangeHandler()).rootObjectChanged();
		}

		Iterator iter2 = newPersistsById.values().iterator();
		while (iter2.hasNext())
		{
			IPersist o = (IPersist)iter2.next();
			try
			{
				java.util.Map getters = repository.getGettersViaIntrospection(o);
				java.util.Map setters = repository.getSettersViaIntrospection(o);
				Iterator iter3 = repository.getContentSpec().getPropertiesForObjectType(o.getTypeID());
				while (iter3.hasNext())
				{
					ContentSpec.Element element = (ContentSpec.Element)iter3.next();
					if (element.isMetaData() || element.isDeprecated())
					{
						continue;
					}
					String property = element.getName();
					// remap references from temporary ids to the newly assigned element ids
					if (element.getTypeID() == 13)
					{
						// For example, if a property holds temporary id 5 and the persist with
						// temporary id 5 received element id 1200, the property is set to 1200;
						// values that match no new persist are left alone.
						Method m = (Method)getters.get(property);
						Integer val = (Integer)m.invoke(o, null);
						IPersist tmp = newPersistsById.get(val);
						if (tmp != null)
						{
							Method setter = (Method)setters.get(property);
							setter.invoke(o, new Object[] { new Integer(tmp.getID()) });
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any reflection or cast failure aborts the remapping as a RepositoryException.
				throw new RepositoryException(e);
			}
		}
	}

	private Map<UUID, Integer> collectRevisions(IRootObject _root)
	{
		Map<UUID, Integer> m = new HashMap<>();
		_root.acceptVisitor(new RevisionCollector(this, m));
		return m;
	}
}
