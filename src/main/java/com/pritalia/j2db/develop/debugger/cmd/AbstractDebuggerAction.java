package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.FormController;
import com.pritalia.j2db.FormManager;
import com.pritalia.j2db.IBasicFormManager;
import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.develop.debugger.CodeEditor;
import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerPanel;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.AbstractRootObject;
import com.pritalia.j2db.persistence.BaseComponent;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.ScriptVariable;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.scripting.ScriptScope;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.gui.InputDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;

/**
 * Base of the debugger view's actions: an action acts on the nodes selected in the view's list, else on the node
 * selected in its tree, through the debugger's context (the developer, its open solution, its scripts and designer).
 */
public abstract class AbstractDebuggerAction extends AbstractAction
{
	protected final DebuggerContext context;
	private final DebuggerTreeView view;

	/**
	 * @param view the view, null when the action takes the context's view when it runs
	 */
	protected AbstractDebuggerAction(DebuggerContext context, DebuggerTreeView view, String name)
	{
		super(name);
		this.context = context;
		this.view = view;
		putValue(SHORT_DESCRIPTION, name);
	}

	protected DebuggerTreeView getView()
	{
		return view != null ? view : context.getTreeView();
	}

	/**
	 * @return the nodes of those types (of any type when none is given) selected in the list, else the tree's selected
	 *         node when it has one of them
	 */
	protected List<DebuggerNode> getSelectedNodes(UserNodeType... types)
	{
		List<DebuggerNode> nodes = new ArrayList<DebuggerNode>();
		DebuggerTreeView v = getView();
		if (v == null) return nodes;
		DebuggerNode[] listNodes = v.getSelectedNodes();
		if (listNodes != null)
		{
			for (DebuggerNode node : listNodes)
				if (node != null && isOf(node, types)) nodes.add(node);
		}
		if (nodes.isEmpty())
		{
			DebuggerNode treeNode = getSelectedTreeNode();
			if (treeNode != null && isOf(treeNode, types)) nodes.add(treeNode);
		}
		return nodes;
	}

	private static boolean isOf(DebuggerNode node, UserNodeType[] types)
	{
		return types.length == 0 || Arrays.asList(types).contains(node.getType());
	}

	/**
	 * @return the first node of those types that getSelectedNodes gives, or null
	 */
	protected DebuggerNode getSelectedNode(UserNodeType... types)
	{
		List<DebuggerNode> nodes = getSelectedNodes(types);
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	/**
	 * @return the node selected in the view's tree, or null
	 */
	protected DebuggerNode getSelectedTreeNode()
	{
		DebuggerTreeView v = getView();
		DefaultMutableTreeNode treeNode = v == null ? null : v.getSelectedTreeNode();
		return treeNode != null && treeNode.getUserObject() instanceof DebuggerNode ? (DebuggerNode)treeNode.getUserObject() : null;
	}

	protected J2DBDeveloper getDeveloper()
	{
		return context.getDeveloper();
	}

	/**
	 * @return the developer's designer canvas, null when there is none
	 */
	protected Editor getDesigner()
	{
		return getDeveloper() == null ? null : getDeveloper().getEditor();
	}

	/**
	 * @return the debugger's code editor, null when none shows
	 */
	protected CodeEditor getCodeEditor()
	{
		return context.getActiveEditor() instanceof CodeEditor ? (CodeEditor)context.getActiveEditor() : null;
	}

	/**
	 * @return the component that the action's dialogs belong to
	 */
	protected Component getParent()
	{
		if (getView() != null) return getView();
		return getDeveloper() != null ? getDeveloper().getMainApplicationFrame() : null;
	}

	protected void reportError(Exception e)
	{
		if (getDeveloper() != null) getDeveloper().reportError(getParent(), (String)getValue(NAME), e);
		else Debug.error(e);
	}

	/**
	 * Asks a name, with the value given first.
	 * 
	 * @return the name typed, null when none was or the dialog was cancelled
	 */
	protected String askName(String value)
	{
		String name = InputDialog.showInputDialog(getParent(), (String)getValue(NAME), (String)getValue(NAME), value, 100, JOptionPane.QUESTION_MESSAGE);
		return name == null || name.trim().length() == 0 ? null : name.trim();
	}

	/**
	 * Shows the items in a list to pick one from.
	 * 
	 * @return the item picked, null when none was or the dialog was cancelled
	 */
	protected Object showList(List< ? > items)
	{
		JList<Object> list = new JList<Object>(items.toArray());
		list.setVisibleRowCount(Math.min(Math.max(items.size(), 5), 20));
		if (!items.isEmpty()) list.setSelectedIndex(0);
		int result = JOptionPane.showConfirmDialog(getParent(), new JScrollPane(list), (String)getValue(NAME), JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE);
		return result == JOptionPane.OK_OPTION ? list.getSelectedValue() : null;
	}

	/**
	 * Runs the method in its scope as the scripts see it: a form's method in its form's scope (the form's controller of
	 * the context's form manager), a global one in the global scope; with compile, or when the scope lacks it, the
	 * method is first compiled from its declaration. The result goes to the debugger's console and the status bar.
	 * 
	 * @return the method's result
	 */
	protected Object runMethod(ScriptMethod method, boolean compile) throws Exception
	{
		ScriptScope scope;
		if (method.getParent() instanceof Form)
		{
			IBasicFormManager formManager = context.getFormManager();
			FormController controller = formManager instanceof FormManager ? ((FormManager)formManager).getFormController(
				((Form)method.getParent()).getName()) : null;
			if (controller == null) throw new RepositoryException(((Form)method.getParent()).getName());
			scope = controller.getFormScope();
		}
		else
		{
			scope = context.getScriptEngine().getGlobalScope();
		}
		Function function = compile ? null : scope.getFunction(method.getName());
		if (function == null)
		{
			Context cx = Context.enter();
			try
			{
				function = scope.compileMethod(cx, method);
			}
			finally
			{
				Context.exit();
			}
		}
		Object result = context.getScriptEngine().executeFunction(function, scope, scope, null);
		PrintStream console = context.getScriptEngine() instanceof DebuggerPanel ? ((DebuggerPanel)context.getScriptEngine()).getOutputStream() : null;
		if (console != null) console.println(result);
		else Debug.log(result);
		context.setStatusText(method.getName() + " = " + result, null);
		return result;
	}

	/**
	 * Places a new element on the form open in the designer, below its other elements, with the size and the one
	 * property given.
	 * 
	 * @return the element, null when no form is open
	 */
	protected BaseComponent placeElement(int typeId, Dimension size, String property, Object value) throws RepositoryException
	{
		Editor designer = getDesigner();
		Form form = designer == null ? null : designer.getCurrentForm();
		if (form == null) return null;
		int y = 10;
		for (IPersist p : form.getAllObjectsAsList())
		{
			if (!(p instanceof BaseComponent) || ((BaseComponent)p).getLocation() == null) continue;
			Dimension elementSize = ((BaseComponent)p).getSize();
			y = Math.max(y, ((BaseComponent)p).getLocation().y + (elementSize == null ? 0 : elementSize.height) + 10);
		}
		BaseComponent element = form.createNewElement(typeId, new Point(10, y));
		element.setSize(size);
		element.setProperty(property, value);
		designer.addFig(element);
		return element;
	}

	/**
	 * Creates a named script method or variable as a new child of the parent, with a new element id from the parent's
	 * repository, registered as new with its root object.
	 */
	protected AbstractBase createChild(ISupportChilds parent, int typeId, String name) throws RepositoryException
	{
		IRootObject root = parent.getRootObject();
		IRepository repository = root instanceof AbstractRootObject ? ((AbstractRootObject)root).getRepository() : null;
		UUID uuid = UUID.randomUUID();
		int elementId = AbstractRepository.getNewElementID(repository, uuid);
		AbstractBase child = typeId == IRepository.SCRIPTVARIABLES ? new ScriptVariable(parent, elementId, uuid) : new ScriptMethod(parent, elementId, uuid);
		child.setProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName(), name);
		parent.addChild(child);
		((AbstractRootObject)root).registerNewObject(child);
		return child;
	}

	/**
	 * @return whether a child of the parent has that name
	 */
	protected static boolean hasChildNamed(ISupportChilds parent, String name)
	{
		for (IPersist p : ((AbstractBase)parent).getAllObjectsAsList())
		{
			if (p instanceof AbstractBase && name.equals(((AbstractBase)p).getProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName()))) return true;
		}
		return false;
	}
}
