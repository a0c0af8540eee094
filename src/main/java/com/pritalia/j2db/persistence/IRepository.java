package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A repository of root objects (solutions, styles ...), as used inside the server.
 * It also names the type ids of the persists and of the property values.
 */
public interface IRepository
{
	/* type ids of persists and of the values properties refer to */

	/** Blob (media data) value. */
	public static final int BLOBS = 2;
	public static final int FORMS = 3;
	public static final int FIELDS = 4;
	public static final int GRAPHICALCOMPONENTS = 7;
	/** Server name value. */
	public static final int SERVERS = 8;
	/** Data source (server and table) value. */
	public static final int TABLES = 9;
	public static final int STYLES = 10;
	public static final int TEMPLATES = 11;
	/** Reference to another element (by UUID). */
	public static final int ELEMENTS = 13;
	public static final int RECTSHAPES = 14;
	public static final int BEANS = 15;
	public static final int TABS = 16;
	public static final int PORTALS = 17;
	public static final int TABPANELS = 18;
	public static final int PARTS = 19;
	public static final int SHAPES = 21;
	public static final int METHODS = 23;
	public static final int RELATIONS = 22;
	public static final int RELATION_ITEMS = 24;
	public static final int VALUELISTS = 34;
	public static final int SCRIPTVARIABLES = 26;
	public static final int AGGREGATEVARIABLES = 27;
	public static final int SCRIPTCALCULATIONS = 28;
	public static final int WEBCUSTOMTYPES = 47;
	/* plain property values */
	public static final int STRING = 29;
	public static final int INTEGER = 30;
	public static final int BOOLEAN = 32;
	public static final int COLOR = 33;
	public static final int POINT = 25;
	public static final int DIMENSION = 35;
	public static final int MEDIA = 37;
	public static final int TABLENODES = 39;
	public static final int SOLUTIONS = 43;

	/** Element id of an element that is not (yet) in the repository. */
	public static final int UNRESOLVED_ELEMENT = -100;

	/** UUID given out for an element id that can not be resolved. */
	public static final UUID UNRESOLVED_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

	public IRootObject getActiveRootObject(int rootObjectId) throws RepositoryException;

	public IRootObject getActiveRootObject(String name, int objectTypeId) throws RepositoryException;

	public RootObjectMetaData getRootObjectMetaData(int rootObjectId) throws RepositoryException;

	public RootObjectMetaData getRootObjectMetaData(String name, int objectTypeId) throws RepositoryException;

	public RootObjectMetaData[] getRootObjectMetaDatasForType(int objectTypeId) throws RepositoryException;

	public IServer getServer(String name) throws RepositoryException;
}
