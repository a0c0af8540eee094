package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A form of a solution.
 */
public class Form extends AbstractBase implements ISupportChilds, ISupportUpdateableName
{
	private static final long serialVersionUID = 1L;

	public Form(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.FORMS, parent, elementId, uuid);
	}

	public String getName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_NAME);
	}

	public void updateName(IValidateName validator, String name) throws RepositoryException
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_NAME, name);
	}

	public String getServerName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_SERVERNAME);
	}

	public String getTableName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_TABLENAME);
	}

	/**
	 * @return the table of the form, null when the form has no table or its server is not there
	 */
	public Table getTable() throws RepositoryException
	{
		String serverName = getServerName();
		String tableName = getTableName();
		IRootObject root = getRootObject();
		if (serverName == null || tableName == null || !(root instanceof AbstractRootObject)) return null;
		IRepository repository = ((AbstractRootObject)root).getRepository();
		IServer server = repository == null ? null : repository.getServer(serverName);
		if (server == null) return null;
		try
		{
			return (Table)server.getTable(tableName);
		}
		catch (java.rmi.RemoteException e)
		{
			throw new RepositoryException(e);
		}
	}

	public Shape createNewShape(Point location) throws RepositoryException
	{
		return BaseComponent.createNewShape(this, location);
	}

	/**
	 * The view the form shows its records in (0 record view, the default).
	 */
	/**
	 * @return the solution the form is in
	 */
	public Solution getSolution()
	{
		return (Solution)getRootObject();
	}

	/**
	 * @return the form's methods, sorted by name when asked
	 */
	public Iterator<ScriptMethod> getScriptMethods(boolean sort)
	{
		return getTypedObjects(ScriptMethod.class, sort);
	}

	public int getView()
	{
		Integer view = getTypedProperty(StaticContentSpecLoader.PROPERTY_VIEW);
		return view == null ? 0 : view.intValue();
	}

	public String getTitleText()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_TITLETEXT);
	}

	/**
	 * Create a form element of the type (an IRepository type id) at the location on this form.
	 */
	public BaseComponent createNewElement(int typeId, Point location) throws RepositoryException
	{
		return BaseComponent.createNewElement(this, typeId, location);
	}

	public Dimension getSize()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_SIZE);
	}

	/**
	 * @return the parts of the form in their order on it (by the y where they end)
	 */
	public List<Part> getParts()
	{
		List<Part> parts = new ArrayList<Part>();
		for (Iterator<IPersist> it = getObjects(IRepository.PARTS); it.hasNext();)
			parts.add((Part)it.next());
		Collections.sort(parts, new Comparator<Part>()
		{
			public int compare(Part p1, Part p2)
			{
				return p1.getHeight() - p2.getHeight();
			}
		});
		return parts;
	}

	/**
	 * Checks the parts after one was moved: a part may not end above the part before it.
	 */
	public void checkParts()
	{
		int previous = 0;
		for (Part part : getParts())
		{
			if (part.getHeight() < previous) part.setHeight(previous);
			previous = part.getHeight();
		}
	}

	/**
	 * @return the y where the part starts: the end of the part before it, 0 for the first
	 */
	public int getPartStartYPos(int partId)
	{
		int start = 0;
		for (Part part : getParts())
		{
			if (part.getID() == partId) return start;
			start = part.getHeight();
		}
		return start;
	}

	/**
	 * @return the y where the part after it ends (where this part's divider may go down to); the form's height for the
	 *         last part
	 */
	public int getPartEndYPos(int partId)
	{
		List<Part> parts = getParts();
		for (int i = 0; i < parts.size(); i++)
		{
			if (parts.get(i).getID() == partId)
			{
				if (i + 1 < parts.size()) return parts.get(i + 1).getHeight();
				Dimension size = getSize();
				return size == null ? Integer.MAX_VALUE : Math.max(size.height, parts.get(i).getHeight());
			}
		}
		return 0;
	}

	/**
	 * The form's data source: its server and table name (as the client's data cache names a table), or null without a table.
	 */
	public String getDataSource()
	{
		String serverName = getServerName();
		String tableName = getTableName();
		return serverName == null || tableName == null ? null : serverName + '/' + tableName;
	}

	public String getInitialSort()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_INITIALSORT);
	}

	/**
	 * The id of the method that sorts the form's records when a column header is clicked (0: none, the records are sorted on the column).
	 */
	public int getOnSortCmdMethodID()
	{
		return Utils.getAsInteger(getProperty("onSortCmdMethodID"));
	}

	/**
	 * The argument expressions stored with the form's method under its key, or null.
	 */
	public List<Object> getInstanceMethodArguments(String methodKey)
	{
		Object arguments = getProperty(methodKey);
		return arguments instanceof List ? (List<Object>)arguments : null;
	}
}
