/*
 * Builds and keeps the debugger's tree model. rebuild clears the root and adds, in this order, the
 * open solution's node, a tables node, a modules node and one node per script API kind. A form
 * node starts with a single empty placeholder child: treeWillExpand replaces it with the form's
 * scopes through loadFormChildren, and treeCollapsed puts the placeholder back, so the scopes are
 * read again on each expansion. The view mode decides whether a solution's forms hang directly
 * under it or under per-table group nodes, and changing the mode rebuilds the tree. The solution,
 * tables and modules nodes are kept in fields for lookups and are cleared by dispose.
 */
package com.pritalia.j2db.develop.debugger;

import com.pritalia.j2db.dataprocessing.DataException;
import com.pritalia.j2db.dataprocessing.JSDataSet;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.BaseComponent;
import com.pritalia.j2db.persistence.Bean;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.GraphicalComponent;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ScriptCalculation;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.plugins.IClientPlugin;
import com.pritalia.j2db.plugins.IPluginManager;
import com.pritalia.j2db.ui.IScriptBaseMethods;
import com.pritalia.j2db.ui.IScriptDataLabelMethods;
import com.pritalia.j2db.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.mozilla.javascript.InstanceJavaMembers;

/**
 * The debugger's tree of the script scopes: the open solution (its global methods, variables and relations, and its
 * forms, flat or by table), the tables of its forms (columns, calculations, relations), its modules, and the objects
 * of the script API. A form's scopes (controller, elements, found set, columns, relations) are loaded when it is
 * expanded. The fixed nodes are named by their kind.
 */
public class DebuggerTreeViewModel extends DefaultTreeModel implements TreeWillExpandListener, TreeExpansionListener
{
	/** Forms listed by the table they show. */
	public static final int VIEW_BY_TABLE = 1;

	/**
	 * This order is the order of the API nodes under the root, after the modules node; APPLICATION
	 * gets the return type nodes and PLUGINS the client plugin nodes.
	 */
	private static final UserNodeType[] API_TYPES = { UserNodeType.APPLICATION, UserNodeType.CURRENT_FORM, UserNodeType.FORMS,
			UserNodeType.FOUNDSET_MANAGER, UserNodeType.HISTORY, UserNodeType.I18N, UserNodeType.EXCEPTIONS, UserNodeType.SECURITY, UserNodeType.UTILS,
			UserNodeType.PLUGINS, UserNodeType.FUNCTIONS, UserNodeType.STRING, UserNodeType.DATE, UserNodeType.ARRAY, UserNodeType.FLOW,
			UserNodeType.STYLES };

	// the classes that the script API returns, shown under the application node
	private static final Class< ? >[] RETURN_TYPES = { JSDataSet.class, DataException.class };

	/**
	 * Set to null by dispose; rebuild and the relation and plugin lookups read it.
	 */
	private DebuggerContext context;
	/**
	 * Starts at 0, so forms are listed flat until setViewMode(VIEW_BY_TABLE) is called.
	 */
	private int viewMode;
	private DefaultMutableTreeNode solutionNode;
	private DefaultMutableTreeNode tablesNode;
	private DefaultMutableTreeNode modulesNode;

	public DebuggerTreeViewModel(DebuggerContext context, DebuggerTreeView view)
	{
		// The root has no user object; the rebuild below fills it before the model is used.
		super(new DefaultMutableTreeNode());
		this.context = context;
		rebuild(null);
	}

	private static DefaultMutableTreeNode node(String name, UserNodeType type, Object object)
	{
		return new DefaultMutableTreeNode(new DebuggerNode(name, type, object, (Icon)null));
	}

	private static DefaultMutableTreeNode typeNode(UserNodeType type, Object object)
	{
		// Fixed nodes are labelled with the lower-cased enum name, so GLOBAL_VARIABLES shows as
		// global_variables.
		return node(type.name().toLowerCase(), type, object);
	}

	/**
	 * Builds the tree again from the solution; the scopes of the form are loaded.
	 */
	public void rebuild(Form form)
	{
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)getRoot();
		// The same root is kept and only its children are replaced; the nodeStructureChanged call
		// at the end tells the tree.
		root.removeAllChildren();
		Solution solution = context.getSolution();
		solutionNode = createSolutionNode(solution);
		root.add(solutionNode);

		tablesNode = typeNode(UserNodeType.TABLES, null);
		root.add(tablesNode);
		// Keyed by server.table in a TreeMap, so a table used by several forms or modules appears
		// once, and the tables come out sorted by that key.
		Map<String, Table> tables = new TreeMap<String, Table>();
		// The tables node is filled only after the modules loop, because modules add tables too.
		collectTables(solution, tables);

		modulesNode = typeNode(UserNodeType.MODULES, null);
		root.add(modulesNode);
		Solution[] modules = context.getFlattenedSolution() != null ? context.getFlattenedSolution().getModules() : null;
		if (modules != null)
		{
			for (Solution module : modules)
			{
				// The open solution is skipped if it appears among the modules, since it already
				// has its own node; the test is by identity.
				if (module == solution) continue;
				modulesNode.add(createSolutionNode(module));
				collectTables(module, tables);
			}
		}
		for (Table table : tables.values())
			tablesNode.add(createTableNode(table));

		for (UserNodeType type : API_TYPES)
		{
			DefaultMutableTreeNode apiNode = typeNode(type, null);
			root.add(apiNode);
			if (type == UserNodeType.APPLICATION)
			{
				for (Class< ? > returnType : RETURN_TYPES)
					apiNode.add(node(returnType.getSimpleName(), UserNodeType.RETURNTYPE, returnType));
			}
			else if (type == UserNodeType.PLUGINS)
			{
				addPlugins(apiNode);
			}
		}
		// The given form's scopes are loaded in the new tree; a form that is no longer in the tree
		// is simply not found.
		if (form != null)
		{
			DefaultMutableTreeNode formNode = findFormNode(form);
			if (formNode != null) loadFormChildren(formNode, form);
		}
		// One structure change is fired for the whole root, after every node is in place.
		nodeStructureChanged(root);
	}

	private DefaultMutableTreeNode createSolutionNode(Solution solution)
	{
		DefaultMutableTreeNode sNode = node(solution.getName(), UserNodeType.SOLUTION, solution);
		sNode.add(typeNode(UserNodeType.GLOBALSCRIPT, solution));
		sNode.add(typeNode(UserNodeType.GLOBAL_VARIABLES, solution));
		sNode.add(typeNode(UserNodeType.GLOBALRELATIONS, solution));
		Map<String, DefaultMutableTreeNode> byTable = new TreeMap<String, DefaultMutableTreeNode>();
		for (Form form : getForms(solution))
		{
			DefaultMutableTreeNode formNode = createFormNode(form);
			// In table view, a form with no table name still goes directly under the solution.
			if (viewMode == VIEW_BY_TABLE && form.getTableName() != null)
			{
				DefaultMutableTreeNode tableNode = byTable.get(form.getTableName());
				if (tableNode == null)
				{
					// Group nodes are keyed by table name alone and carry no object, unlike the
					// table nodes under the tables node.
					tableNode = node(form.getTableName(), UserNodeType.TABLE, null);
					byTable.put(form.getTableName(), tableNode);
					// A group is added the first time its table name is met; since forms come
					// sorted, groups appear in the order of their first form.
					sNode.add(tableNode);
				}
				tableNode.add(formNode);
			}
			else
			{
				sNode.add(formNode);
			}
		}
		return sNode;
	}

	private static List<Form> getForms(Solution solution)
	{
		List<Form> forms = new ArrayList<Form>();
		for (Iterator<IPersist> it = solution.getObjects(IRepository.FORMS); it.hasNext();)
			forms.add((Form)it.next());
		Collections.sort(forms, new Comparator<Form>()
		{
			public int compare(Form f1, Form f2)
			{
				// String.valueOf turns a null name into the text null, so the sort does not fail
				// on it; case is ignored.
				return String.valueOf(f1.getName()).compareToIgnoreCase(String.valueOf(f2.getName()));
			}
		});
		return forms;
	}

	private static void collectTables(Solution solution, Map<String, Table> tables)
	{
		for (Form form : getForms(solution))
		{
			try
			{
				Table table = form.getTable();
				// A later form with the same server and table puts its table under the same key,
				// replacing the earlier entry.
				if (table != null) tables.put(table.getServerName() + '.' + table.getName(), table);
			}
			catch (RepositoryException e)
			{
				// A form whose table cannot be read is logged and left out; the other forms still
				// count.
				Debug.error(e);
			}
		}
	}

	private DefaultMutableTreeNode createFormNode(Form form)
	{
		DefaultMutableTreeNode formNode = node(form.getName(), UserNodeType.FORM, form);
		// a place holder, so the form can be expanded; its scopes are loaded then
		formNode.add(new DefaultMutableTreeNode());
		return formNode;
	}

	private DefaultMutableTreeNode createTableNode(Table table)
	{
		DefaultMutableTreeNode tableNode = node(table.getName(), UserNodeType.TABLE, table);
		// The columns and calculations nodes get no children here; they only carry the table as
		// their object.
		tableNode.add(typeNode(UserNodeType.TABLE_COLUMNS, table));
		tableNode.add(typeNode(UserNodeType.CALCULATIONS, table));
		tableNode.add(createRelationsNode(table));
		return tableNode;
	}

	private DefaultMutableTreeNode createRelationsNode(Table table)
	{
		DefaultMutableTreeNode relationsNode = typeNode(UserNodeType.RELATIONS, table);
		// With no flattened solution, the relations node is left empty.
		if (context.getFlattenedSolution() == null) return relationsNode;
		try
		{
			for (Iterator<Relation> it = context.getFlattenedSolution().getRelations(table, false, true); it.hasNext();)
			{
				Relation relation = it.next();
				DefaultMutableTreeNode relationNode = node(relation.getName(), UserNodeType.RELATION, relation);
				// Each relation node holds the relation and has one CALC_RELATION child for the
				// same relation.
				relationNode.add(node(relation.getName(), UserNodeType.CALC_RELATION, relation));
				relationsNode.add(relationNode);
			}
		}
		catch (RepositoryException e)
		{
			// A repository failure keeps the relation nodes added before it.
			Debug.error(e);
		}
		return relationsNode;
	}

	private void addPlugins(DefaultMutableTreeNode pluginsNode)
	{
		// Plugins come from the developer, so with no developer in the context the plugins node
		// stays empty.
		IPluginManager pluginManager = context.getDeveloper() != null ? context.getDeveloper().getPluginManager() : null;
		if (pluginManager == null) return;
		List plugins = pluginManager.getPlugins(IClientPlugin.class);
		if (plugins == null) return;
		for (Object p : plugins)
		{
			IClientPlugin plugin = (IClientPlugin)p;
			// Plugins without a script object get no node.
			if (plugin.getScriptObject() != null) pluginsNode.add(node(plugin.getName(), UserNodeType.PLUGIN, plugin.getScriptObject()));
		}
	}

	/**
	 * Loads the scopes of a form under its node: its controller, its named elements, its found set, and the columns and
	 * relations of its table.
	 */
	public void loadFormChildren(DefaultMutableTreeNode formNode, Form form)
	{
		// Drops the placeholder or earlier scopes, so repeated loads do not stack up.
		formNode.removeAllChildren();
		formNode.add(formScopeNode(UserNodeType.FORM_CONTROLLER, form, form));
		DefaultMutableTreeNode elementsNode = formScopeNode(UserNodeType.FORM_ELEMENTS, form, form);
		formNode.add(elementsNode);
		for (Iterator<IPersist> it = form.getAllObjects(); it.hasNext();)
		{
			IPersist element = it.next();
			if (!(element instanceof BaseComponent)) continue;
			String name = element instanceof AbstractBase ? (String)((AbstractBase)element).getProperty(
				StaticContentSpecLoader.PROPERTY_NAME.getPropertyName()) : null;
			// Only named base components get a node; an element whose name property is null or
			// empty is skipped.
			if (name == null || name.length() == 0) continue;
			DebuggerNode elementNode;
			if (element instanceof Bean)
			{
				// A bean node carries the bean persist itself as its object.
				elementNode = new DebuggerNode(name, UserNodeType.BEAN, element, (Icon)null);
			}
			else
			{
				// Other elements carry their script methods instead: graphical components expose
				// IScriptDataLabelMethods and all others IScriptBaseMethods, wrapped in
				// InstanceJavaMembers.
				Class< ? > scriptType = element instanceof GraphicalComponent ? IScriptDataLabelMethods.class : IScriptBaseMethods.class;
				elementNode = new DebuggerNode(name, UserNodeType.FORM_ELEMENTS_ITEM, name, name, null, new Object[] { new InstanceJavaMembers(null,
					scriptType), null }, null);
			}
			// Each element node is tagged with its form.
			elementNode.setForm(form);
			elementsNode.add(new DefaultMutableTreeNode(elementNode));
		}
		formNode.add(formScopeNode(UserNodeType.FOUNDSET, form, form));
		try
		{
			// Columns and relations are added only when the form has a table; a failing lookup is
			// logged and leaves the controller, elements and foundset nodes in place.
			Table table = form.getTable();
			if (table != null)
			{
				formNode.add(formScopeNode(UserNodeType.TABLE_COLUMNS, table, form));
				DefaultMutableTreeNode relationsNode = createRelationsNode(table);
				((DebuggerNode)relationsNode.getUserObject()).setForm(form);
				formNode.add(relationsNode);
			}
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
		nodeStructureChanged(formNode);
	}

	private static DefaultMutableTreeNode formScopeNode(UserNodeType type, Object object, Form form)
	{
		// Like typeNode, but tagged with the form the scope belongs to; the object may be the
		// table, as for the columns node.
		DefaultMutableTreeNode n = typeNode(type, object);
		((DebuggerNode)n.getUserObject()).setForm(form);
		return n;
	}

	public DefaultMutableTreeNode getSolutionNode()
	{
		return solutionNode;
	}

	public DefaultMutableTreeNode getModulesNode()
	{
		return modulesNode;
	}

	/**
	 * @return the node of the solution (the open one or a module), or null
	 */
	public DefaultMutableTreeNode findSolutionNode(Solution solution)
	{
		// Before the first rebuild, or after dispose, there is nothing to search.
		if (solutionNode == null) return null;
		// Matched by identity, so only the same Solution instance is found.
		if (((DebuggerNode)solutionNode.getUserObject()).getObject() == solution) return solutionNode;
		for (Enumeration e = modulesNode.children(); e.hasMoreElements();)
		{
			DefaultMutableTreeNode n = (DefaultMutableTreeNode)e.nextElement();
			if (((DebuggerNode)n.getUserObject()).getObject() == solution) return n;
		}
		return null;
	}

	private DefaultMutableTreeNode findFormNode(Form form)
	{
		// Walks the whole tree, so forms under table groups or under modules are found too; the
		// first node in depth-first order that holds the same form instance wins.
		for (Enumeration e = ((DefaultMutableTreeNode)getRoot()).depthFirstEnumeration(); e.hasMoreElements();)
		{
			DefaultMutableTreeNode n = (DefaultMutableTreeNode)e.nextElement();
			Object userObject = n.getUserObject();
			if (userObject instanceof DebuggerNode && ((DebuggerNode)userObject).getType() == UserNodeType.FORM &&
				((DebuggerNode)userObject).getObject() == form) return n;
		}
		return null;
	}

	/**
	 * Shows the table of the calculation first under the tables.
	 */
	public void showCalculation(ScriptCalculation sc)
	{
		Table table = null;
		try
		{
			// A table is looked for only when the calculation has a persist parent and a flattened
			// solution exists.
			table = sc.getParent() instanceof IPersist && context.getFlattenedSolution() != null ? findTable(sc) : null;
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
		if (table == null) return;
		for (int i = 0; i < tablesNode.getChildCount(); i++)
		{
			DefaultMutableTreeNode n = (DefaultMutableTreeNode)tablesNode.getChildAt(i);
			if (((DebuggerNode)n.getUserObject()).getObject() == table)
			{
				// insert removes a node from its current parent first, so an existing table node
				// is moved to the top, not duplicated.
				tablesNode.insert(n, 0);
				nodeStructureChanged(tablesNode);
				return;
			}
		}
		tablesNode.insert(createTableNode(table), 0);
		nodeStructureChanged(tablesNode);
	}

	// the table whose calculations hold the calculation
	private Table findTable(ScriptCalculation sc) throws RepositoryException
	{
		// Only tables already under the tables node are searched, and each table's calculations
		// are matched by identity.
		for (Enumeration e = tablesNode.children(); e.hasMoreElements();)
		{
			Table table = (Table)((DebuggerNode)((DefaultMutableTreeNode)e.nextElement()).getUserObject()).getObject();
			for (Iterator<ScriptCalculation> it = context.getFlattenedSolution().getScriptCalculations(table, false); it.hasNext();)
			{
				if (it.next() == sc) return table;
			}
		}
		return null;
	}

	/**
	 * @param mode VIEW_BY_TABLE lists the forms by their table, else all in one list
	 */
	public void setViewMode(int mode)
	{
		// Setting the current mode again does nothing, which avoids a needless rebuild.
		if (viewMode == mode) return;
		viewMode = mode;
		// The rebuild drops any scopes that were loaded for expanded forms.
		rebuild(null);
	}

	public int getViewMode()
	{
		return viewMode;
	}

	public void treeWillExpand(TreeExpansionEvent event)
	{
		DefaultMutableTreeNode n = (DefaultMutableTreeNode)event.getPath().getLastPathComponent();
		Object userObject = n.getUserObject();
		// A loaded form has at least three children (controller, elements, foundset), so fewer
		// than two means only the placeholder is there and the scopes must be loaded.
		if (userObject instanceof DebuggerNode && ((DebuggerNode)userObject).getType() == UserNodeType.FORM && n.getChildCount() < 2)
		{
			loadFormChildren(n, (Form)((DebuggerNode)userObject).getObject());
		}
	}

	public void treeWillCollapse(TreeExpansionEvent event)
	{
	}

	public void treeExpanded(TreeExpansionEvent event)
	{
	}

	/**
	 * A collapsed form drops its scopes; they are loaded again, as they are then, when it is expanded.
	 */
	public void treeCollapsed(TreeExpansionEvent event)
	{
		DefaultMutableTreeNode n = (DefaultMutableTreeNode)event.getPath().getLastPathComponent();
		Object userObject = n.getUserObject();
		// More than one child means scopes were loaded; they are swapped back for the single
		// placeholder, which keeps the form expandable.
		if (userObject instanceof DebuggerNode && ((DebuggerNode)userObject).getType() == UserNodeType.FORM && n.getChildCount() > 1)
		{
			n.removeAllChildren();
			n.add(new DefaultMutableTreeNode());
			nodeStructureChanged(n);
		}
	}

	public void dispose()
	{
		((DefaultMutableTreeNode)getRoot()).removeAllChildren();
		// After this, findSolutionNode returns null and getSolutionNode and getModulesNode return
		// null.
		solutionNode = null;
		tablesNode = null;
		modulesNode = null;
		context = null;
	}
}
