package com.pritalia.j2db.server.connection;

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

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class PersistSyncVisitor implements IPersistVisitor
	{
		// contains references to all persists with an ID that have been "moved" (with new ID) to the server
		private final Map<Integer, IPersist> persistsById;

		private Map<UUID, Integer> revisionsByUUID;

		private final IRootObject rootObject;

		// contains any persists of an incoming tree that already exist in the server as different parts of other resources
		private final ArrayList<IPersist> existingPersists;
		final ConnectionFactory2 elementManager;

		PersistSyncVisitor(ConnectionFactory2 server, IRootObject rootObject)
		{
			this.elementManager = server;
			this.persistsById = new HashMap<Integer, IPersist>();
			this.existingPersists = new ArrayList<IPersist>();
			this.rootObject = rootObject;
		}

		public Object visit(IPersist o)
		{
			int oldId;
			int newId;

			try
			{
				oldId = o.getID();

				UUID persistUUID = o.getUUID();
				newId = elementManager.getElementIdForUUID(persistUUID);
				if (newId != -100)
				{
					if (rootObject instanceof ISupportChilds && o.getTypeID() != 43 && o.getTypeID() != 10 &&
						o.getTypeID() != 11 && AbstractRepository.searchPersist((ISupportChilds)rootObject, persistUUID) == null)
					{
						// the uuid is already used by an element outside of the root object being saved
						Connection oc = null;
						try
						{
							oc = ((TransactionHandler)rootObject.getChangeHandler()).getConnection();
							int parentId = elementManager.findRootIdForElement(oc, newId);
							if (parentId != -1)
							{
								ISupportChilds parent = (ISupportChilds)elementManager.getRootObject(parentId, -1);
								IPersist existingPersist = AbstractRepository.searchPersist(parent, persistUUID);
								existingPersists.add(existingPersist);
							}
							newId = -100;
						}
						catch (Exception ex)
						{
							Debug.error(ex);
						}
						finally
						{
							if (oc != null) ((TransactionHandler)rootObject.getChangeHandler()).releaseConnectionOrThrow(oc);
						}
					}
				}
				if (newId == -100) // will be true again if existingpersists newid reset
				{
					// new object
					newId = elementManager.getNewElementID(persistUUID);
					((AbstractBase)o).setRevisionNumber(1);
					((AbstractBase)o).setID(newId);
					((AbstractRootObject)o.getRootObject()).registerNewObject(o);
					// keep it under its old id so references to it can be relinked later
					persistsById.put(new Integer(oldId), o);
				}

				if (o.getRevisionNumber() == -1)
				{
					// this persist/element really has no revision number
					if (revisionsByUUID == null)
					{
						// lazily create this
						revisionsByUUID = collectRevisions(rootObject);
					}
					Integer rev = (Integer)revisionsByUUID.get(persistUUID);
					boolean changed = o.isChanged();
					// if no revision number is known, take revision number 1, which means new element
					o.setRevisionNumber(rev != null ? rev.intValue() : 1);
					if (changed) o.flagChanged();
				}
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
				throw new RuntimeException(e);
			}
			return CONTINUE_TRAVERSAL;
		}

		void relinkReferences() throws RepositoryException
		{
			// remove any children now found to be part of another root object, to avoid duplicates
			for (IPersist persist : existingPersists)
			{
				elementManager.deleteObject(persist);
				((TransactionHandler)persist.getRootObject().getChangeHandler()).saveChanges();
			}

			// update reference to be valid in the new server context
			for (IPersist newpersist : persistsById.values())
			{
				try
				{
					// if the new persist has references to persists that have been added to the server,
					// we need to change those reference IDs to be the new ID
					Iterator<ContentSpec.Element> props = elementManager.getContentSpec().getPropertiesForObjectType(newpersist.getTypeID());
					while (props.hasNext())
					{
						ContentSpec.Element prop = props.next();
						if (!prop.isMetaData() && !prop.isDeprecated())
						{
							String propertyName = prop.getName();
							if (prop.getTypeID() == 13)
							{
								Integer persistRef = (Integer)((AbstractBase)newpersist).getProperty(propertyName);
								IPersist src = persistsById.get(persistRef);
								if (src != null)
								{
									((AbstractBase)newpersist).setProperty(propertyName, new Integer(src.getID()));
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					throw new RepositoryException(e);
				}
			}
		}

		private Map<UUID, Integer> collectRevisions(IRootObject rot)
		{
			final Map<UUID, Integer> revisionsMap = new HashMap<UUID, Integer>();
			rot.acceptVisitor(new IPersistVisitor()
			{
				public Object visit(IPersist o)
				{
					UUID uuid = o.getUUID();
					int rev = o.getRevisionNumber();

					Integer oldRev = (Integer)revisionsMap.get(uuid);
					if (oldRev == null || oldRev.intValue() < rev)
					{
						revisionsMap.put(uuid, new Integer(rev));
					}
					return CONTINUE_TRAVERSAL;
				}
			});
			return revisionsMap;
		}
	}
