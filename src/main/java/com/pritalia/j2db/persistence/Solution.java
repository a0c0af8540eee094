package com.pritalia.j2db.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.UUID;

/**
 * A solution: the root object holding forms, relations, value lists, media and scripts.
 */
public class Solution extends AbstractRootObject
{
	private static final long serialVersionUID = 1L;

	/** the servers of the solution's data sources, by name, when the solution was handed them (deployed in a web application) */
	private transient Map<String, IServer> serverProxies;

	public Solution(IRepository repository, int elementId, UUID uuid, SolutionMetaData metaData)
	{
		super(repository, IRepository.SOLUTIONS, elementId, uuid, metaData);
	}

	public void setServerProxies(Map<String, IServer> serverProxies)
	{
		this.serverProxies = serverProxies;
	}

	public int getSolutionID()
	{
		return getID();
	}

	public SolutionMetaData getSolutionMetaData()
	{
		return (SolutionMetaData)getRootObjectMetaData();
	}

	public int getSolutionType()
	{
		return getSolutionMetaData().getSolutionType();
	}

	public String getTitleText()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_TITLETEXT);
	}

	public void setTitleText(String titleText)
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_TITLETEXT, titleText);
	}

	public boolean getMustAuthenticate()
	{
		return Boolean.TRUE.equals(getTypedProperty(StaticContentSpecLoader.PROPERTY_MUSTAUTHENTICATE));
	}

	/**
	 * The element id of the global method that runs when the solution opens, 0 when none.
	 */
	public int getOnOpenMethodID()
	{
		return getIntProperty(StaticContentSpecLoader.PROPERTY_ONOPENMETHODID, 0);
	}

	public void setOnOpenMethodID(int methodId)
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_ONOPENMETHODID, Integer.valueOf(methodId));
	}

	public String getLoginSolutionName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_LOGINSOLUTIONNAME);
	}

	/**
	 * @return the data source of the i18n table, null when the solution has none
	 */
	public String getI18nDataSource()
	{
		String serverName = getTypedProperty(StaticContentSpecLoader.PROPERTY_I18NSERVERNAME);
		String tableName = getTypedProperty(StaticContentSpecLoader.PROPERTY_I18NTABLENAME);
		if (serverName == null || tableName == null) return null;
		return DataSourceUtils.createDBTableDataSource(serverName, tableName);
	}

	/**
	 * @return the media of the solution, sorted by name when asked
	 */
	public Iterator<Media> getMedias(boolean sort)
	{
		List<Media> medias = getTypedObjects(Media.class);
		if (sort)
		{
			Collections.sort(medias, new Comparator<Media>()
			{
				public int compare(Media m1, Media m2)
				{
					String n1 = m1.getName() == null ? "" : m1.getName();
					String n2 = m2.getName() == null ? "" : m2.getName();
					return n1.compareToIgnoreCase(n2);
				}
			});
		}
		return medias.iterator();
	}

	/**
	 * @return the forms of the solution, only those on the given table when one is given, sorted by name when asked
	 */
	public Iterator<Form> getForms(Table basedOnTable, boolean sort)
	{
		Iterator<Form> forms = getTypedObjects(Form.class, sort);
		if (basedOnTable == null) return forms;
		List<Form> onTable = new ArrayList<Form>();
		while (forms.hasNext())
		{
			Form form = forms.next();
			if (basedOnTable.getName().equalsIgnoreCase(form.getTableName()) && basedOnTable.getServerName() != null &&
				basedOnTable.getServerName().equalsIgnoreCase(form.getServerName()))
			{
				onTable.add(form);
			}
		}
		return onTable.iterator();
	}

	/**
	 * @return the global methods of the solution, sorted by name when asked
	 */
	public Iterator<ScriptMethod> getScriptMethods(boolean sort)
	{
		return getTypedObjects(ScriptMethod.class, sort);
	}

	/**
	 * @return the global variables of the solution, sorted by name when asked
	 */
	public Iterator<ScriptVariable> getScriptVariables(boolean sort)
	{
		return getTypedObjects(ScriptVariable.class, sort);
	}

	/**
	 * @return references to the modules named in the solution, in their order; a module that is not in the repository
	 *         has no meta data
	 */
	public List<RootObjectReference> getReferencedModules(Integer releaseNumber) throws RepositoryException
	{
		List<RootObjectReference> references = new ArrayList<RootObjectReference>();
		String modulesNames = getTypedProperty(StaticContentSpecLoader.PROPERTY_MODULESNAMES);
		if (modulesNames == null) return references;
		int sequence = 0;
		for (String moduleName : modulesNames.split("[,;]"))
		{
			moduleName = moduleName.trim();
			if (moduleName.length() == 0) continue;
			RootObjectMetaData metaData = getRepository() == null ? null : getRepository().getRootObjectMetaData(moduleName, IRepository.SOLUTIONS);
			references.add(new RootObjectReference(moduleName, metaData == null ? null : metaData.getRootObjectUuid(), metaData, sequence++));
		}
		return references;
	}

	/**
	 * Add the modules of this solution and of its modules, by name, to the map; solutions already in it are skipped.
	 */
	public void getReferencedModulesRecursive(Map<String, Solution> modules) throws RepositoryException
	{
		for (RootObjectReference reference : getReferencedModules(null))
		{
			RootObjectMetaData metaData = reference.getMetaData();
			if (metaData == null || modules.containsKey(metaData.getName())) continue;
			Solution module = (Solution)getRepository().getActiveRootObject(metaData.getRootObjectId());
			if (module != null)
			{
				modules.put(module.getName(), module);
				module.getReferencedModulesRecursive(modules);
			}
		}
	}

	/**
	 * @return a deep copy of this solution, in the same repository
	 */
	public IPersist clonePersist()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(this);
			out.close();
			Solution copy = (Solution)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			copy.setRepository(getRepository());
			return copy;
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
