package com.pritalia.j2db;

import com.pritalia.j2db.persistence.AggregateVariable;
import com.pritalia.j2db.persistence.IDataProvider;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.Named;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ScriptCalculation;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.ScriptVariable;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.persistence.TableNode;
import com.pritalia.j2db.persistence.ValueList;
import com.pritalia.j2db.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The solution with its modules flattened into one: the objects of the solution and of all the modules it refers to
 * (recursively) are looked at as one set; the client classes of this build also read its static flags.
 */
public class FlattenedSolution
{
	public static int flowFlag;
	public static int controlFlag;

	private Solution solution;
	private Solution[] modules;

	public FlattenedSolution()
	{
	}

	public FlattenedSolution(Solution solution)
	{
		this.solution = solution;
	}

	/**
	 * Sets the solution (null clears it); its modules are read anew when asked.
	 *
	 * @param loader not used by this build's loading (the modules come from the solution's repository)
	 */
	public synchronized void setSolution(Solution solution, Object loader)
	{
		this.solution = solution;
		modules = null;
	}

	public Solution getSolution()
	{
		return solution;
	}

	/**
	 * @return the modules of the solution and of its modules, read from the repository once
	 */
	public synchronized Solution[] getModules()
	{
		if (modules == null)
		{
			Map<String, Solution> found = new LinkedHashMap<String, Solution>();
			try
			{
				if (solution != null) solution.getReferencedModulesRecursive(found);
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
			found.remove(solution == null ? null : solution.getName());
			modules = found.values().toArray(new Solution[found.size()]);
		}
		return modules;
	}

	/**
	 * @return all the objects of the solution and its modules, each tree walked depth first
	 */
	public List<IPersist> getAllObjectsAsList()
	{
		List<IPersist> all = new ArrayList<IPersist>();
		if (solution == null) return all;
		addAll(solution, all);
		for (Solution module : getModules())
			addAll(module, all);
		return all;
	}

	private static void addAll(IPersist parent, List<IPersist> all)
	{
		if (!(parent instanceof ISupportChilds)) return;
		for (Iterator<IPersist> it = ((ISupportChilds)parent).getAllObjects(); it.hasNext();)
		{
			IPersist child = it.next();
			all.add(child);
			addAll(child, all);
		}
	}

	/**
	 * @return the value lists of the solution and its modules, sorted by name when asked
	 */
	public Iterator<ValueList> getValueLists(boolean sort)
	{
		List<ValueList> valueLists = new ArrayList<ValueList>();
		for (IPersist p : getAllObjectsAsList())
		{
			if (p.getTypeID() == IRepository.VALUELISTS) valueLists.add((ValueList)p);
		}
		if (sort)
		{
			Collections.sort(valueLists, new Comparator<ValueList>()
			{
				public int compare(ValueList v1, ValueList v2)
				{
					return String.valueOf(v1.getName()).compareToIgnoreCase(String.valueOf(v2.getName()));
				}
			});
		}
		return valueLists.iterator();
	}

	/**
	 * @return the relation of that name in the solution or its modules, null when there is none
	 */
	public Relation getRelation(String name)
	{
		if (name == null) return null;
		for (IPersist p : getAllObjectsAsList())
		{
			if (p instanceof Relation && name.equals(((Relation)p).getName())) return (Relation)p;
		}
		return null;
	}

	/**
	 * @return the global methods of the solution and its modules, sorted by name when asked
	 */
	public Iterator<ScriptMethod> getScriptMethods(boolean sort)
	{
		return this.<ScriptMethod> childrenOfSolutions(IRepository.METHODS, sort).iterator();
	}

	/**
	 * @return the global variables of the solution and its modules, sorted by name when asked
	 */
	public Iterator<ScriptVariable> getScriptVariables(boolean sort)
	{
		return this.<ScriptVariable> childrenOfSolutions(IRepository.SCRIPTVARIABLES, sort).iterator();
	}

	/**
	 * @return the global variable of the solution or its modules whose data provider id is the given one, null when there is none
	 */
	public IDataProvider getGlobalDataProvider(String dataProviderId)
	{
		if (dataProviderId == null) return null;
		for (ScriptVariable variable : this.<ScriptVariable> childrenOfSolutions(IRepository.SCRIPTVARIABLES, false))
		{
			if (dataProviderId.equals(variable.getDataProviderID())) return variable;
		}
		return null;
	}

	/**
	 * @return the calculations of the table (of the table nodes on its data source), sorted by name when asked
	 */
	public Iterator<ScriptCalculation> getScriptCalculations(Table table, boolean sort) throws RepositoryException
	{
		return this.<ScriptCalculation> childrenOfTableNodes(table, IRepository.SCRIPTCALCULATIONS, sort).iterator();
	}

	/**
	 * @return the aggregates of the table (of the table nodes on its data source), sorted by name when asked
	 */
	public Iterator<AggregateVariable> getAggregateVariables(Table table, boolean sort) throws RepositoryException
	{
		return this.<AggregateVariable> childrenOfTableNodes(table, IRepository.AGGREGATEVARIABLES, sort).iterator();
	}

	/**
	 * @return the relations whose primary data source is the table's and, when isGlobal, those without a primary data
	 *         source; sorted by name when asked
	 */
	public Iterator<Relation> getRelations(Table primaryTable, boolean isGlobal, boolean sort) throws RepositoryException
	{
		String dataSource = primaryTable == null ? null : primaryTable.getDataSource();
		List<Relation> relations = new ArrayList<Relation>();
		for (Relation r : this.<Relation> childrenOfSolutions(IRepository.RELATIONS, false))
		{
			String primary = r.getPrimaryDataSource();
			if ((dataSource != null && dataSource.equals(primary)) || (isGlobal && primary == null)) relations.add(r);
		}
		if (sort) sortByName(relations);
		return relations.iterator();
	}

	private <T extends IPersist> List<T> childrenOfSolutions(int typeId, boolean sort)
	{
		List<T> found = new ArrayList<T>();
		if (solution == null) return found;
		List<Solution> solutions = new ArrayList<Solution>();
		solutions.add(solution);
		Collections.addAll(solutions, getModules());
		for (Solution s : solutions)
		{
			for (Iterator<IPersist> it = s.getAllObjects(); it.hasNext();)
			{
				IPersist p = it.next();
				if (p.getTypeID() == typeId) found.add((T)p);
			}
		}
		if (sort) sortByName(found);
		return found;
	}

	private <T extends IPersist> List<T> childrenOfTableNodes(Table table, int typeId, boolean sort)
	{
		List<T> found = new ArrayList<T>();
		if (table == null) return found;
		for (TableNode node : this.<TableNode> childrenOfSolutions(IRepository.TABLENODES, false))
		{
			if (!String.valueOf(table.getDataSource()).equals(node.getDataSource())) continue;
			for (Iterator<IPersist> it = node.getAllObjects(); it.hasNext();)
			{
				IPersist p = it.next();
				if (p.getTypeID() == typeId) found.add((T)p);
			}
		}
		if (sort) sortByName(found);
		return found;
	}

	private static void sortByName(List< ? extends IPersist> persists)
	{
		Collections.sort(persists, new Comparator<IPersist>()
		{
			public int compare(IPersist p1, IPersist p2)
			{
				return String.valueOf(((Named)p1).getName()).compareToIgnoreCase(String.valueOf(((Named)p2).getName()));
			}
		});
	}
}
