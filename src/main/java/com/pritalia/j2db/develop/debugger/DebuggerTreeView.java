/*
 * Builds a Swing panel with a tree of debugger nodes in one half of a split pane and a member list
 * in the other. Selecting a tree node runs valueChanged(TreeSelectionEvent), which gets a list
 * model from createListModel and shows it. Those models are cached in listModelCache under a key
 * made from the node type plus data that identifies the node's object. Selecting list entries
 * fills selectedNodes, and updateActionStates then enables the actions that getNodeActions returns
 * for the selected tree node and the first selected list node. Listeners on the solution, on
 * forms, and on the form and mode managers refresh or reselect nodes, and dispose removes them and
 * clears the fields.
 */
package com.pritalia.j2db.develop.debugger;

import com.pritalia.j2db.FormController;
import com.pritalia.j2db.FormManager;
import com.pritalia.j2db.J2DBGlobals;
import com.pritalia.j2db.ModeManager;
import com.pritalia.j2db.dataprocessing.DataException;
import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.dataprocessing.JSDatabaseManager;
import com.pritalia.j2db.dataprocessing.RelatedFoundSet;
import com.pritalia.j2db.develop.debugger.cmd.CalcRelationAction;
import com.pritalia.j2db.develop.debugger.cmd.CmdOpenMode;
import com.pritalia.j2db.develop.debugger.cmd.CopyAction;
import com.pritalia.j2db.develop.debugger.cmd.DebugAction;
import com.pritalia.j2db.develop.debugger.cmd.DeleteAction;
import com.pritalia.j2db.develop.debugger.cmd.EditAction;
import com.pritalia.j2db.develop.debugger.cmd.EventsAction;
import com.pritalia.j2db.develop.debugger.cmd.FormNodeAction;
import com.pritalia.j2db.develop.debugger.cmd.FormOpenAction;
import com.pritalia.j2db.develop.debugger.cmd.GlobalScriptAction;
import com.pritalia.j2db.develop.debugger.cmd.GlobalVariablesAction;
import com.pritalia.j2db.develop.debugger.cmd.ListOpenAction;
import com.pritalia.j2db.develop.debugger.cmd.MethodAction;
import com.pritalia.j2db.develop.debugger.cmd.OrientationAction;
import com.pritalia.j2db.develop.debugger.cmd.PasteAction;
import com.pritalia.j2db.develop.debugger.cmd.PersistentAction;
import com.pritalia.j2db.develop.debugger.cmd.RefreshAction;
import com.pritalia.j2db.develop.debugger.cmd.RelationAction;
import com.pritalia.j2db.develop.debugger.cmd.RunAction;
import com.pritalia.j2db.develop.debugger.cmd.ScriptsAction;
import com.pritalia.j2db.develop.debugger.cmd.StyleAction;
import com.pritalia.j2db.develop.debugger.cmd.StyleEditAction;
import com.pritalia.j2db.develop.debugger.cmd.StyleRemoveAction;
import com.pritalia.j2db.develop.debugger.cmd.TreeToggleAction;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.DebuggerNodeCellRenderer;
import com.pritalia.j2db.develop.node.DebuggerNodeFactory;
import com.pritalia.j2db.develop.node.DebuggerTreeCellRenderer;
import com.pritalia.j2db.develop.node.DebuggerViewProvider;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.AggregateVariable;
import com.pritalia.j2db.persistence.Bean;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistListener;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.Repository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ScriptCalculation;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.ScriptVariable;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.runtime.RuntimeBeanManager;
import org.mozilla.javascript.DeclaringClassJavaMembers;
import com.pritalia.j2db.scripting.IScriptObject;
import org.mozilla.javascript.InstanceJavaMembers;
import com.pritalia.j2db.scripting.JSApplication;
import com.pritalia.j2db.scripting.JSI18N;
import com.pritalia.j2db.scripting.JSSecurity;
import com.pritalia.j2db.scripting.JSUtils;
import com.pritalia.j2db.scripting.ScriptObjectRegistry;
import com.pritalia.j2db.util.ActionCheckBoxMenuItem;
import com.pritalia.j2db.util.ActionMenuItem;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.Text;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.toolbar.Toolbar;
import com.pritalia.j2db.util.toolbar.ToolbarButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaMethod;
import org.mozilla.javascript.Scriptable;

/**
 * Debugger tree.
 */

public class DebuggerTreeView extends JPanel implements TreeSelectionListener, ListSelectionListener, PropertyChangeListener, DebuggerViewProvider
{
	/**
	 * Icons are static and are loaded in the constructor only while still null, so the first
	 * view's context supplies them and later views reuse them.
	 */
	public static ImageIcon methodIcon;

	public static ImageIcon functionIcon;

	public static ImageIcon propertiesIcon;

	public static Icon columnIcon;

	public static Icon columncalcIcon;

	public static Icon columnaggrIcon;

	/**
	 * Static and shared by every view; initIgnoredMethods clears and refills it, so the last view
	 * to call it decides the content. createMembersModel skips any method whose name is in this
	 * set.
	 */
	public static TreeSet ignoreMethods;

	/**
	 * Java to JS type.
	 */
	public static HashMap TYPES;

	/**
	 * Passed to createLengthAndArrayModel when a PLUGINS node is selected.
	 */
	public static final String PLUGIN_PREFIX;

	/**
	 * Sorts the public fields collected in createBeanModel before they are listed.
	 */
	public static final FieldComparator fieldComparator;

	/**
	 * Sorts the public methods collected in createBeanModel before they are listed.
	 */
	public static final MethodComparator methodComparator;

	/**
	 * Shared empty model shown when nothing is selected in the tree or no model could be built;
	 * createScriptObjectModel also returns it for a null instance.
	 */
	private static DefaultListModel EMPTY_LIST;

	private JList listView;

	private JTree tree;

	private DebuggerTreeViewModel treeModel;

	private OrientationAction orientationAction;

	private DebuggerContext debuggerContext;

	/**
	 * Set on every tree selection and read by updateActionStates, so the tree node's actions stay
	 * enabled while list entries change.
	 */
	private DefaultMutableTreeNode selectedTreeNode = null;

	/**
	 * Holds the list entries in selection order; index 0 drives the status text, openSelectedCode
	 * and the list half of updateActionStates.
	 */
	private DebuggerNode selectedNodes[] = null;

	/**
	 * Taken from the selected tree node; it becomes null when that node has no form, and it keeps
	 * its old value when the tree selection is cleared.
	 */
	private Form selectedForm = null;

	/**
	 * Key is the node type's string, extended for object-specific types, for example type, server
	 * name and table name for TABLE_COLUMNS. refreshTableModels and clearStylesCache rely on these
	 * exact key formats.
	 */
	private Map<String, ListModel> listModelCache = new HashMap();

	private final DebuggerTreeCellRenderer treeCellRenderer;

	private final ScriptsAction scriptsAction;

	private final StyleEditAction styleEditAction;

	private final StyleRemoveAction styleRemoveAction;

	private EventsAction eventsAction;

	private RefreshAction refreshAction;

	private FormOpenAction formOpenAction;

	private final ListOpenAction listOpenAction;

	private GlobalScriptAction globalScriptAction;

	private GlobalVariablesAction globalVariablesAction;

	private MethodAction methodAction;

	private DeleteAction deleteAction;

	private RunAction runAction;

	private CopyAction copyAction;

	private EditAction editAction;

	private PasteAction pasteAction;

	private StyleAction styleAction;

	private RelationAction relationAction;

	private CalcRelationAction calcRelationAction;

	private final ToolbarButton treeToolbarButton;

	private final JPopupMenu treePopupMenu;

	private final ToolbarButton listToolbarButton;

	private final JPopupMenu listPopupMenu;

	/**
	 * Only these nine actions are reset to disabled at the start of updateActionStates. The style,
	 * relation and global actions outside the array keep whatever state they were last given.
	 */
	private Action[] actions;

	private JSplitPane splitPane;

	private DebugAction debugAction;

	/**
	 * One listener per form, added the first time createFormModel runs for that form, so
	 * rebuilding the model does not register it twice.
	 */
	private HashMap/* <Form,FormChangeListener> */formListeners = new HashMap();

	private SolutionChangeListener solutionListener;

	/**
	 * load(table) is called before a column or calculation model is built from that table.
	 */
	private CalculationsLoader tableLoader = new CalculationsLoader(this, null);

	/**
	 * Entries are fetched by fixed index everywhere in the class; the static block fills 135 of
	 * them.
	 */
	private static final String[] STRINGS;

	static
	{
		// The array length must cover the highest index read anywhere, which is 134.
		String[] strings = new String[135];
		PLUGIN_PREFIX = decode(toChars(""));
		strings[0] = decode(toChars(""));
		strings[1] = decode(toChars(""));
		strings[2] = decode(toChars(""));
		strings[3] = decode(toChars(""));
		strings[4] = decode(toChars(""));
		strings[5] = decode(toChars(""));
		strings[6] = decode(toChars(""));
		strings[7] = decode(toChars(""));
		strings[8] = decode(toChars(""));
		strings[9] = decode(toChars(""));
		strings[10] = decode(toChars(""));
		strings[11] = decode(toChars(""));
		strings[12] = decode(toChars(""));
		strings[13] = decode(toChars(""));
		strings[14] = decode(toChars(""));
		strings[15] = decode(toChars(""));
		strings[16] = decode(toChars(""));
		strings[17] = decode(toChars(""));
		strings[18] = decode(toChars(""));
		strings[19] = decode(toChars(""));
		strings[20] = decode(toChars(""));
		strings[21] = decode(toChars(""));
		strings[22] = decode(toChars(""));
		strings[23] = decode(toChars(""));
		strings[24] = decode(toChars(""));
		strings[25] = decode(toChars(""));
		strings[26] = decode(toChars(""));
		strings[27] = decode(toChars(""));
		strings[28] = decode(toChars(""));
		strings[29] = decode(toChars(""));
		strings[30] = decode(toChars(""));
		strings[31] = decode(toChars(""));
		strings[32] = decode(toChars(""));
		strings[33] = decode(toChars(""));
		strings[34] = decode(toChars(""));
		strings[35] = decode(toChars(""));
		strings[36] = decode(toChars(""));
		strings[37] = decode(toChars(""));
		strings[38] = decode(toChars(""));
		strings[39] = decode(toChars(""));
		strings[40] = decode(toChars(""));
		strings[41] = decode(toChars(""));
		strings[42] = decode(toChars(""));
		strings[43] = decode(toChars(""));
		strings[44] = decode(toChars(""));
		strings[45] = decode(toChars(""));
		strings[46] = decode(toChars(""));
		strings[47] = decode(toChars(""));
		strings[48] = decode(toChars(""));
		strings[49] = decode(toChars(""));
		strings[50] = decode(toChars(""));
		strings[51] = decode(toChars(""));
		strings[52] = decode(toChars(""));
		strings[53] = decode(toChars(""));
		strings[54] = decode(toChars(""));
		strings[55] = decode(toChars(""));
		strings[56] = decode(toChars(""));
		strings[57] = decode(toChars(""));
		strings[58] = decode(toChars(""));
		strings[59] = decode(toChars(""));
		strings[60] = decode(toChars(""));
		strings[61] = decode(toChars(""));
		strings[62] = decode(toChars(""));
		strings[63] = decode(toChars(""));
		strings[64] = decode(toChars(""));
		strings[65] = decode(toChars(""));
		strings[66] = decode(toChars(""));
		strings[67] = decode(toChars(""));
		strings[68] = decode(toChars(""));
		strings[69] = decode(toChars(""));
		strings[70] = decode(toChars(""));
		strings[71] = decode(toChars(""));
		strings[72] = decode(toChars(""));
		strings[73] = decode(toChars(""));
		strings[74] = decode(toChars(""));
		strings[75] = decode(toChars(""));
		strings[76] = decode(toChars(""));
		strings[77] = decode(toChars(""));
		strings[78] = decode(toChars(""));
		strings[79] = decode(toChars(""));
		strings[80] = decode(toChars(""));
		strings[81] = decode(toChars(""));
		strings[82] = decode(toChars(""));
		strings[83] = decode(toChars(""));
		strings[84] = decode(toChars(""));
		strings[85] = decode(toChars(""));
		strings[86] = decode(toChars(""));
		strings[87] = decode(toChars(""));
		strings[88] = decode(toChars(""));
		strings[89] = decode(toChars(""));
		strings[90] = decode(toChars(""));
		strings[91] = decode(toChars(""));
		strings[92] = decode(toChars(""));
		strings[93] = decode(toChars(""));
		strings[94] = decode(toChars(""));
		strings[95] = decode(toChars(""));
		strings[96] = decode(toChars(""));
		strings[97] = decode(toChars(""));
		strings[98] = decode(toChars(""));
		strings[99] = decode(toChars(""));
		strings[100] = decode(toChars(""));
		strings[101] = decode(toChars(""));
		strings[102] = decode(toChars(""));
		strings[103] = decode(toChars(""));
		strings[104] = decode(toChars(""));
		strings[105] = decode(toChars(""));
		strings[106] = decode(toChars(""));
		strings[107] = decode(toChars(""));
		strings[108] = decode(toChars(""));
		strings[109] = decode(toChars(""));
		strings[110] = decode(toChars(""));
		strings[111] = decode(toChars(""));
		strings[112] = decode(toChars(""));
		strings[113] = decode(toChars(""));
		strings[114] = decode(toChars(""));
		strings[115] = decode(toChars(""));
		strings[116] = decode(toChars(""));
		strings[117] = decode(toChars(""));
		strings[118] = decode(toChars(""));
		strings[119] = decode(toChars(""));
		strings[120] = decode(toChars(""));
		strings[121] = decode(toChars(""));
		strings[122] = decode(toChars(""));
		strings[123] = decode(toChars(""));
		strings[124] = decode(toChars(""));
		strings[125] = decode(toChars(""));
		strings[126] = decode(toChars(""));
		strings[127] = decode(toChars(""));
		strings[128] = decode(toChars(""));
		strings[129] = decode(toChars(""));
		strings[130] = decode(toChars(""));
		strings[131] = decode(toChars(""));
		strings[132] = decode(toChars(""));
		strings[133] = decode(toChars(""));
		strings[134] = decode(toChars(""));
		// STRINGS is assigned before any instance exists, so initIgnoredMethods in the constructor
		// can read entries 91 to 124.
		STRINGS = strings;
		// Starts empty; entries are added per view by initIgnoredMethods.
		ignoreMethods = new TreeSet();
		// Four Java-name to display-name pairs are stored. Field, parameter and return types in
		// member text are looked up here by Class.getName().
		TYPES = new TypeNameMap();
		TYPES.put(decode(toChars("")), decode(toChars("")));
		TYPES.put(decode(toChars("")), decode(toChars("")));
		TYPES.put(decode(toChars("")), decode(toChars("")));
		TYPES.put(decode(toChars("")), decode(toChars("")));
		fieldComparator = new FieldComparator();
		methodComparator = new MethodComparator();
		// Created once and handed to the list whenever there is nothing to show.
		EMPTY_LIST = new DefaultListModel();
	}

	public DebuggerTreeView(DebuggerContext debuggerContext)
	{
		super();
		// Must be set before initIgnoredMethods, which reads the filter from the context.
		this.debuggerContext = debuggerContext;

		initIgnoredMethods();

		// Registered on the solution's change handler; dispose removes it from the same handler.
		solutionListener = new SolutionChangeListener(this, null);
		debuggerContext.getSolution().getChangeHandler().addIPersistListener(solutionListener);

		debugAction = new DebugAction(debuggerContext, this);

		refreshAction = new RefreshAction(debuggerContext, this);
		formOpenAction = new FormOpenAction(debuggerContext, this);
		globalScriptAction = new GlobalScriptAction(debuggerContext);
		// Takes the global script and form open actions, so those two must be created first.
		listOpenAction = new ListOpenAction(debuggerContext, this, globalScriptAction, formOpenAction);
		globalVariablesAction = new GlobalVariablesAction(debuggerContext);
		methodAction = new MethodAction(debuggerContext, this);
		deleteAction = new DeleteAction(debuggerContext, this);
		runAction = new RunAction(debuggerContext, this);
		copyAction = new CopyAction(debuggerContext, this);
		editAction = new EditAction(debuggerContext, this);
		pasteAction = new PasteAction(debuggerContext, this);
		eventsAction = new EventsAction(debuggerContext, this);
		scriptsAction = new ScriptsAction(debuggerContext, this);

		styleEditAction = new StyleEditAction(debuggerContext, this);
		styleRemoveAction = new StyleRemoveAction(debuggerContext);
		// Style, relation and calculated relation actions start enabled only in design mode;
		// propertyChange updates them later when the mode changes.
		boolean designMode = debuggerContext.getModeManager().getMode() == ModeManager.DESIGN_MODE;
		styleAction = new StyleAction(debuggerContext);
		styleAction.setEnabled(designMode);

		relationAction = new RelationAction(debuggerContext, this);
		relationAction.setEnabled(designMode);
		calcRelationAction = new CalcRelationAction(debuggerContext, this);
		calcRelationAction.setEnabled(designMode);

		// Everything the view may disable in bulk; see updateActionStates.
		actions = new Action[] { formOpenAction, methodAction, deleteAction, runAction, copyAction, refreshAction, editAction, pasteAction, eventsAction };
		//initIcons
		if (functionIcon == null) functionIcon = debuggerContext.loadImage(STRINGS[31]);
		if (propertiesIcon == null) propertiesIcon = debuggerContext.loadImage(STRINGS[44]);
		if (methodIcon == null) methodIcon = debuggerContext.loadImage(STRINGS[40]);
		if (columnIcon == null) columnIcon = debuggerContext.loadImage(STRINGS[46]);
		if (columncalcIcon == null) columncalcIcon = debuggerContext.loadImage(STRINGS[39]);
		if (columnaggrIcon == null) columnaggrIcon = debuggerContext.loadImage(STRINGS[33]);

		// One listener instance serves both the JList and the JTree.
		TreeMouseListener mouseListener = new TreeMouseListener(this, null);
		// Create the tree components...
		treeModel = new DebuggerTreeViewModel(debuggerContext, this);
		tree = new JTree(treeModel);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// The tree model gets will-expand and expansion events directly from the JTree.
		tree.addTreeWillExpandListener(treeModel);
		tree.addTreeExpansionListener(treeModel);

		listView = new JList();
		listView.addMouseListener(mouseListener);
		listView.setCellRenderer(new DebuggerNodeCellRenderer());
		listView.addListSelectionListener(this);

		// The root is hidden, so the solution node is expanded explicitly to make its children
		// visible at start.
		TreeNode sln = treeModel.getSolutionNode();
		TreePath solutions = new TreePath(new Object[] { treeModel.getRoot(), sln });
		tree.expandPath(solutions);

		ToolTipManager.sharedInstance().registerComponent(tree);
		ToolTipManager.sharedInstance().registerComponent(listView);

		treeCellRenderer = new DebuggerTreeCellRenderer();
		tree.setCellRenderer(treeCellRenderer);
		tree.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		// Single selection lets valueChanged(TreeSelectionEvent) work from getSelectionPath alone.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		tree.addMouseListener(mouseListener);

		JScrollPane scrollTree = new JScrollPane(tree);
		scrollTree.setPreferredSize(new Dimension(200, 200));
		scrollTree.setSize(new Dimension(200, 200));

		// This local panel hides the tree field. From here to the end of the constructor, tree
		// means the panel, including the minimum size set at the end.
		JPanel tree = new JPanel();
		tree.setLayout(new BorderLayout());
		addAt(tree, scrollTree, STRINGS[42]);

		Toolbar treeToolbar = new Toolbar(STRINGS[34], STRINGS[27], false);
		treeToolbar.setLayout(new BoxLayout(treeToolbar, BoxLayout.X_AXIS));
		treeToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
		treeToolbar.add(new JLabel(STRINGS[27], debuggerContext.loadImage(STRINGS[47]), SwingConstants.RIGHT));
		treeToolbar.add(Box.createHorizontalGlue());
		treeToolbarButton = new ToolbarButton(debuggerContext.loadImage(STRINGS[30]));
		treeToolbarButton.setToolTipText(STRINGS[29]);
		treeToolbarButton.addActionListener(new TreeMenuListener(this));
		treeToolbar.add(treeToolbarButton);

		// The tree menu button reaches this popup through accessTreePopupMenu, because the field
		// is private.
		treePopupMenu = new JPopupMenu();
		ActionCheckBoxMenuItem treeToggle = new ActionCheckBoxMenuItem(new TreeToggleAction(debuggerContext, this));
		treePopupMenu.add(treeToggle);

		ToolbarButton collapseButton = new ToolbarButton(debuggerContext.loadImage(STRINGS[26]));
		collapseButton.setToolTipText(STRINGS[35]);
		collapseButton.addActionListener(new CollapseListener(this));
		treeToolbar.add(collapseButton);
		treeToolbar.add(new ToolbarButton(debugAction));

		addAt(tree, treeToolbar, STRINGS[36]);

		JScrollPane scrollList = new JScrollPane(listView);
		scrollList.setPreferredSize(new Dimension(70, 70));

		JPanel table = new JPanel();
		table.setLayout(new BorderLayout());
		addAt(table, scrollList, STRINGS[42]);

		Toolbar tableToolbar = new Toolbar(STRINGS[43], STRINGS[38], false);
		tableToolbar.setLayout(new BoxLayout(tableToolbar, BoxLayout.X_AXIS));
		tableToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
		tableToolbar.add(new JLabel(STRINGS[38], debuggerContext.loadImage(STRINGS[48]), SwingConstants.RIGHT));
		tableToolbar.add(Box.createHorizontalGlue());
		listToolbarButton = new ToolbarButton(debuggerContext.loadImage(STRINGS[30]));
		listToolbarButton.setToolTipText(STRINGS[29]);
		listToolbarButton.addActionListener(new ListMenuListener(this));
		tableToolbar.add(listToolbarButton);

		// The list menu button reaches this popup through accessListPopupMenu.
		listPopupMenu = new JPopupMenu();
		ActionMenuItem listToggle = new ActionMenuItem(new CmdOpenMode(debuggerContext));
		listPopupMenu.add(listToggle);

		tableToolbar.add(new ToolbarButton(listOpenAction));
		tableToolbar.add(new ToolbarButton(refreshAction));

		tableToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
		tableToolbar.add(new ToolbarButton(pasteAction));
		tableToolbar.add(new ToolbarButton(editAction));
		tableToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
		addAt(table, tableToolbar, STRINGS[36]);

		splitPane = new JSplitPane();
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		// The orientation action is given the split pane itself so it can turn it.
		orientationAction = new OrientationAction(debuggerContext, splitPane);
		treeToolbar.add(new ToolbarButton(orientationAction));
		treeToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
		splitPane.setTopComponent(tree);
		splitPane.setBottomComponent(table);
		splitPane.setDividerSize(6);
		splitPane.setOneTouchExpandable(true);
		splitPane.setResizeWeight(0.5D);
		int divider = 140;
		int defaultSplit = 1;
		// The orientation defaults to 0, which equals JSplitPane.VERTICAL_SPLIT, so a fresh
		// setting gives a vertical split and reads its location from STRINGS[45]. A horizontal
		// split reads STRINGS[28]. saveSplitSettings writes the same two keys.
		int orientationStored = Utils.getAsInteger(debuggerContext.getSettings().getProperty(STRINGS[41], Integer.toString(0)));
		int splitLocation;
		if (orientationStored == JSplitPane.VERTICAL_SPLIT)
		{
			splitLocation = Utils.getAsInteger(debuggerContext.getSettings().getProperty(STRINGS[45], STRINGS[49]));
		}
		else
		{
			splitLocation = Utils.getAsInteger(debuggerContext.getSettings().getProperty(STRINGS[28], STRINGS[49]));
		}

		splitPane.setOrientation(orientationStored);
		// the hidden default location is empty, read as 0 (the tree hidden): taken as absent
		if (splitLocation == 0 && STRINGS[49].length() == 0) splitLocation = -1;
		// A stored pixel location wins; otherwise the divider is placed proportionally at the
		// middle.
		if (splitLocation != -1) splitPane.setDividerLocation(splitLocation);
		else splitPane.setDividerLocation(0.5D);
		setLayout(new BorderLayout());
		addAt(this, splitPane, STRINGS[42]);

		// The same property names are removed in dispose and matched in propertyChange.
		J2DBGlobals.addPropertyChangeListener(debuggerContext.getFormManager(), STRINGS[32], this);
		J2DBGlobals.addPropertyChangeListener(debuggerContext.getModeManager(), STRINGS[37], this);
		// Runs after the tree is built, so selecting the current form also fills the list through
		// valueChanged.
		selectCurrentForm();

		// A 50-pixel minimum on both halves keeps each side from being dragged fully shut by the
		// divider.
		table.setMinimumSize(new Dimension(50, 0));
		tree.setMinimumSize(new Dimension(50, 0));
	}

	public Action[] getNodeActions(DebuggerNode node)
	{
		// A node without a type gets no actions at all.
		UserNodeType type = node.getType();
		if (type == null) return null;

		boolean globalSolution = false;
		Object userObject = node.getObject();
		if (userObject instanceof IPersist)
		{
			// The node counts as another solution's when its persist root, or failing that its
			// form's solution, is not the debugged solution. Editing actions such as relation,
			// style, delete and copy are then withheld.
			globalSolution = debuggerContext.getSolution() != ((IPersist)userObject).getRootObject();
		}
		else
		{
			Form form = node.getForm();
			if (form != null) globalSolution = debuggerContext.getSolution() != form.getSolution();
		}

		//bijna gelijk zijn
		Action n[] = { refreshAction, editAction, pasteAction, formOpenAction, methodAction, runAction, eventsAction };
		Action n1[] = { refreshAction, editAction, pasteAction, globalScriptAction, methodAction, runAction, eventsAction };
		// FORM_METHOD gets n and GLOBAL_METHOD_ITEM gets n1. The two lists differ only in the
		// fourth entry, form open versus global script.
		Action f1[] = n;
		Action gf[] = n1;
		// Edit and paste only, used by the many read-only item types below.
		Action r1[] = { editAction, pasteAction };
		if (type == UserNodeType.RELATIONS || type == UserNodeType.GLOBALRELATIONS)
		{
			// For example, a RELATIONS node of the debugged solution yields the relation action,
			// while a module's yields null, so nothing gets enabled.
			return globalSolution ? (Action[])null : (new Action[] { relationAction });
		}
		else if (type == UserNodeType.RELATION)
		{
			return globalSolution ? (new Action[] { editAction }) : (new Action[] { editAction, calcRelationAction });
		}
		else if (type == UserNodeType.RELATION_COLUMN)
		{
			return (new Action[] { editAction });
		}
		else if (type == UserNodeType.RELATION_METHODS)
		{
			return r1;
		}
		else if (type == UserNodeType.TABLE_COLUMNS)
		{
			return globalSolution ? (Action[])null : (new Action[] { styleAction });
		}
		else if (type == UserNodeType.TABLE_COLUMNS_ITEM)
		{
			return globalSolution ? (new Action[] { editAction }) : (new Action[] { editAction, styleAction });
		}
		else if (type == UserNodeType.STRING)
		{
			return (new Action[] { editAction });
		}
		else if (type == UserNodeType.DATE)
		{
			return r1;
		}
		else if (type == UserNodeType.ARRAY)
		{
			return r1;
		}
		else if (type == UserNodeType.FOUNDSET_MANAGER_ITEM)
		{
			return r1;
		}
		else if (type == UserNodeType.RETURNTYPE_ELEMENT)
		{
			return r1;
		}
		else if (type == UserNodeType.FOUNDSET_ITEM)
		{
			return r1;
		}
		else if (type == UserNodeType.STYLES)
		{
			return new Action[] { styleEditAction, styleRemoveAction };
		}
		else if (type == UserNodeType.STYLE_ITEM)
		{
			return new Action[] { scriptsAction, styleEditAction, styleRemoveAction };
		}
		else if (type == UserNodeType.I18N_ITEM)
		{
			return r1;
		}
		else if (type == UserNodeType.FORM)
		{
			// A new FormNodeAction is created on each call, so callers never share one instance.
			return new Action[] { formOpenAction, new FormNodeAction(debuggerContext, this) };
		}
		else if (type == UserNodeType.FORM_FOUNDSET)
		{
			return globalSolution ? (new Action[] { editAction }) : (new Action[] { formOpenAction, editAction });
		}
		else if (type == UserNodeType.FORM_METHOD)
		{
			return f1;
		}
		else if (type == UserNodeType.GLOBALSCRIPT)
		{
			return globalSolution ? (Action[])null : (new Action[] { globalScriptAction });
		}
		else if (type == UserNodeType.GLOBAL_METHOD_ITEM)
		{
			return gf;
		}
		else if (type == UserNodeType.GLOBAL_VARIABLES)
		{
			return globalSolution ? (Action[])null : (new Action[] { globalVariablesAction });
		}
		else if (type == UserNodeType.GLOBAL_VARIABLE_ITEM)
		{
			// For example, a global variable of the debugged solution offers edit, delete and
			// copy, while one from another solution offers only edit.
			return globalSolution ? (new Action[] { editAction }) : (new Action[] { editAction, deleteAction, copyAction });
		}
		else if (type == UserNodeType.FLOW_ITEM)
		{
			return (new Action[] { editAction });
		}
		else if (type == UserNodeType.HISTORY_ITEM)
		{
			return r1;
		}
		else if (type == UserNodeType.FUNCTIONS_ITEM)
		{
			return r1;
		}
		else if (type == UserNodeType.PLUGINS_ITEM)
		{
			return r1;
		}
		else if (type == UserNodeType.APPLICATION_ITEM)
		{
			return r1;
		}
		else if (type == UserNodeType.UTIL_ITEM)
		{
			return r1;
		}
		else if (type == UserNodeType.SECURITY_ITEM)
		{
			return r1;
		}
		else if (type == UserNodeType.EXCEPTIONS_ITEM)
		{
			return r1;
		}
		else if (type == UserNodeType.FORM_CONTROLLER_FUNCTION_ITEM)
		{
			return r1;
		}
		else if (type == UserNodeType.FORM_ELEMENTS_ITEM_METHOD)
		{
			return r1;
		}
		else if (type == UserNodeType.CURRENT_FORM_ITEM)
		{
			return r1;
		}
		// Types not listed above, such as FORMS or PLUGIN, get no actions.
		return null;
	}

	public void openSelectedCode()
	{
		// Does nothing without a list selection; only the first selected entry is opened.
		if (selectedNodes == null || selectedNodes.length == 0) return;
		String activeScript = selectedNodes[0].getKey();
		EditorBase editor = debuggerContext.getActiveEditor();

		// The script is shown only when the active editor is a CodeEditor and the node's key is
		// non-empty; it is opened in the context of selectedForm.
		if ((editor instanceof CodeEditor) && activeScript != null && !"".equals(activeScript) && editor != null)
		{
			((CodeEditor)editor).showScript(activeScript, selectedForm, false);
		}
	}

	/**
	 * Called whenever the value of the selection changes.
	 * 
	 * @param e the event that characterizes the change.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// Skips the intermediate events of a drag or shift-selection and reacts once when it
		// settles.
		if (e.getValueIsAdjusting()) return;

		listView.ensureIndexIsVisible(listView.getSelectedIndex());
		// The list holds DebuggerNode items, so each selected value is cast while being copied.
		Object selectedNodesAr[] = listView.getSelectedValues();
		selectedNodes = new DebuggerNode[selectedNodesAr.length];
		for (int i = 0; i < selectedNodesAr.length; i++)
			selectedNodes[i] = (DebuggerNode)selectedNodesAr[i];
		// Actions are recomputed before the status bar is updated; a blank status replaces the old
		// text when the selection empties.
		updateActionStates();
		if (selectedNodes.length > 0)
			debuggerContext.setStatusText(selectedNodes[0].getStatusText(), null);
		else
			debuggerContext.setStatusText(" ", null);
	}

	/**
	 * Called whenever the value of the selection changes.
	 * 
	 * @param e the event that characterizes the change.
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
		// Reads the tree's current selection instead of the event, so clearStylesCache and
		// refreshTree can call it with a null event.
		TreePath selection = tree.getSelectionPath();
		if (selection == null)
		{
			// With no tree selection the list is emptied, but selectedTreeNode and selectedForm
			// keep their previous values.
			listView.setModel(EMPTY_LIST);
			return;
		}

		tree.scrollPathToVisible(selection);
		selectedTreeNode = (DefaultMutableTreeNode)selection.getLastPathComponent();
		DebuggerNode userNode = (DebuggerNode)selectedTreeNode.getUserObject();
		selectedForm = userNode.getForm();

		UserNodeType type = userNode.getType();
		// Global variables, global scripts and forms allow selecting many list entries; every
		// other type allows one.
		if (type == UserNodeType.GLOBAL_VARIABLES || type == UserNodeType.GLOBALSCRIPT || type == UserNodeType.FORM)
		{
			listView.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			// A form from another solution disables list open and refresh. A GLOBALSCRIPT node
			// enables list open only when its object is the debugged solution and leaves refresh
			// unchanged.
			if ((selectedForm != null && selectedForm.getSolution() != debuggerContext.getSolution()))
			{
				listOpenAction.setEnabled(false);
				refreshAction.setEnabled(false);
			}
			else if (type == UserNodeType.GLOBALSCRIPT)
			{
				listOpenAction.setEnabled(userNode.getObject() == debuggerContext.getSolution());
			}
			else
			{
				// Reached for GLOBAL_VARIABLES or FORM: list open is enabled only for FORM, and
				// refresh is turned on.
				listOpenAction.setEnabled(type == UserNodeType.FORM);
				refreshAction.setEnabled(true);
			}
		}
		else
		{
			listView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			listOpenAction.setEnabled(false);
		}

		// A null model from the builder falls back to the shared empty list.
		ListModel model = createListModel(userNode, type, selectedForm);
		if (model != null)
		{
			listView.setModel(model);
		}
		else
		{
			listView.setModel(EMPTY_LIST);
		}
		// Runs after the new model is set, so the tree node's actions reflect the new selection.
		updateActionStates();
	}

	/**
	 * Creates the data model for the list view.
	 * 
	 * @param userNode Node currently selected in the tree.
	 * @param type Type of the current user node.
	 * @param form Form to show methods, variables, etc. from.
	 * 
	 */
	protected ListModel createListModel(DebuggerNode userNode, UserNodeType type, Form form)
	{

		// try to find existing model in model cache
		String key = type.toString();
		// First phase: look up the cache. The plain type key is tried first, and if nothing is
		// found, types whose content depends on one object extend the key with its identity and
		// look again. The second phase builds a missing model and computes the same key, so the
		// put below lands where the next lookup looks.
		ListModel model = listModelCache.get(key);
		if (model == null)
		{

			// handle more complicated types
			if (type == UserNodeType.TABLE_COLUMNS)
			{
				Table table = (Table)userNode.getObject();
				if (table != null)
				{
					// For example, table "orders" on server "crm" gets the key type + "crm" +
					// "orders"; refreshTableModels rebuilds the same key.
					key = type.toString() + table.getServerName() + "" + table.getName();
					model = listModelCache.get(key);
				}
				else
				{
					// A TABLE_COLUMNS node without a table gets an empty model, which is cached
					// under the plain type key.
					model = new DefaultListModel();
				}
			}

			if (type == UserNodeType.FORM_ELEMENTS_ITEM)
			{
				Object usObject = userNode.getObject();
				// The node object is an array holding a member description at index 0 and an
				// instance at index 1. The key uses the node name alone for InstanceJavaMembers
				// and the node key plus name otherwise, matching the key used when building.
				if (((Object[])usObject)[0] instanceof InstanceJavaMembers)
					key = type.toString() + userNode.getName();
				else
					key = type.toString() + userNode.getKey().substring(0, userNode.getKey().length()) + userNode.getName();
				model = listModelCache.get(key);
			}


			if (type == UserNodeType.FORM)
			{
				key = type.toString() + form.getID();
				model = listModelCache.get(key);
			}

			if (type == UserNodeType.PLUGIN)
			{
				key = type.toString() + userNode.getName();
				model = listModelCache.get(key);
			}

			if (type == UserNodeType.CALCULATIONS)
			{
				Table table = (Table)userNode.getObject();
				key = type.toString() + table.getName();
				model = listModelCache.get(key);
			}

			if (type == UserNodeType.RELATIONS)
			{
				// Relation list nodes get a fresh one-entry model here, so the second phase is
				// skipped and it is cached under the plain type key.
				DefaultListModel relationModel = new DefaultListModel();
				model = relationModel;

				Object owner = null;
				if (userNode != null)
				{
					owner = userNode.getObject();
				}
				relationModel.addElement(new DebuggerNode(STRINGS[90], UserNodeType.ARRAY, STRINGS[90], STRINGS[90], STRINGS[85], owner,
					debuggerContext.loadImage(STRINGS[12])));
			}

			if (type == UserNodeType.RELATION)
			{
				Relation relation = (Relation)userNode.getObject();
				key = type.toString() + relation.getID();
				model = listModelCache.get(key);
			}

			if (type == UserNodeType.BEAN)
			{
				Bean bean = (Bean)userNode.getObject();
				key = type.toString() + bean.getBeanClassName();
				model = listModelCache.get(key);
			}

			if (type == UserNodeType.RETURNTYPE)
			{
				Object obj = userNode.getObject();
				Class clazz = null;
				if (obj instanceof Class)
					clazz = (Class)obj;
				else
					clazz = obj.getClass();
				key = type.toString() + clazz.getName();
				model = listModelCache.get(key);
			}

			if (type == UserNodeType.FOUNDSET)
			{
				key = type.toString() + form.getTableName();
				model = listModelCache.get(key);
			}

			if (type == UserNodeType.GLOBALRELATIONS)
			{
				DefaultListModel relationModel = new DefaultListModel();
				model = relationModel;

				Solution solution = null;
				if (userNode != null)
				{
					solution = (Solution)userNode.getObject();
				}
				relationModel.addElement(new DebuggerNode(STRINGS[90], UserNodeType.ARRAY, STRINGS[75], STRINGS[75], STRINGS[86],
					solution, debuggerContext.loadImage(STRINGS[12])));
			}

			if (type == UserNodeType.GLOBAL_VARIABLES || type == UserNodeType.GLOBALSCRIPT)
			{
				if (userNode != null)
				{
					// Global variables and scripts are cached per solution ID; without a node,
					// STRINGS[89] stands in for the ID.
					key = type.toString() + ((Solution)userNode.getObject()).getSolutionID();
				}
				else key = type.toString() + STRINGS[89];
				model = listModelCache.get(key);
			}

		}

		// Second phase: build the model for the type, since the cache had none.
		if (model == null)
		{
			// Types that keep the plain type key, such as APPLICATION, HISTORY or UTILS, are built
			// once and reused until the cache is cleared.
			if (type == UserNodeType.APPLICATION)
			{
				model = createApplicationModel();
			}

			if (type == UserNodeType.HISTORY)
			{
				model = createHistoryModel();
			}

			if (type == UserNodeType.I18N)
			{
				model = createI18nModel();
			}

			if (type == UserNodeType.EXCEPTIONS)
			{
				model = createExceptionsModel();
			}

			if (type == UserNodeType.STYLES)
			{
				model = createStylesModel();
			}

			if (type == UserNodeType.UTILS)
			{
				model = createUtilsModel();
			}

			if (type == UserNodeType.SECURITY)
			{
				model = createSecurityModel();
			}

			if (type == UserNodeType.FUNCTIONS)
			{
				model = createMathModel();
			}

			if (type == UserNodeType.GLOBAL_VARIABLES)
			{
				model = createGlobalVariablesModel(userNode);
				if (userNode != null)
				{
					key = type.toString() + ((Solution)userNode.getObject()).getSolutionID();
				}
				else key = type.toString() + STRINGS[89];
			}

			if (type == UserNodeType.GLOBALSCRIPT)
			{
				model = createGlobalScriptModel(userNode);
				if (userNode != null)
				{
					key = type.toString() + ((Solution)userNode.getObject()).getSolutionID();
				}
				else key = type.toString() + STRINGS[89];
			}

			if (type == UserNodeType.CURRENT_FORM)
			{
				model = createCurrentFormModel();
			}

			if (type == UserNodeType.FORM_CONTROLLER)
			{
				// Without a selected form, the first form from the solution's form iterator is
				// used. The key stays the plain type name.
				if (selectedForm != null)
				{
					model = createFormControllerModel(selectedForm);
				}
				else
				{
					Iterator forms = debuggerContext.getSolution().getForms(null, false);
					model = createFormControllerModel((Form)forms.next());
				}
			}

			if (type == UserNodeType.FORMS)
			{
				// A fixed two-entry model; both entries are ARRAY nodes.
				DefaultListModel formModel = new DefaultListModel();
				model = formModel;
				formModel.addElement(new DebuggerNode(STRINGS[13], UserNodeType.ARRAY, STRINGS[83], STRINGS[83],
					STRINGS[78], null, debuggerContext.loadImage(STRINGS[12])));
				formModel.addElement(new DebuggerNode(STRINGS[79], UserNodeType.ARRAY, STRINGS[77],
					STRINGS[77], STRINGS[87], null, propertiesIcon));
			}

			if (type == UserNodeType.PLUGINS)
			{
				model = createLengthAndArrayModel(PLUGIN_PREFIX);
			}

			if (type == UserNodeType.STRING) model = createStringModel();

			if (type == UserNodeType.DATE) model = createDateModel();

			if (type == UserNodeType.ARRAY) model = createArrayModel();

			if (type == UserNodeType.FLOW) model = createFlowModel();

			if (type == UserNodeType.FOUNDSET_MANAGER) model = createFoundsetManagerModel();

			if (type == UserNodeType.FORM)
			{
				model = createFormModel(form);
				key = type.toString() + form.getID();
			}

			// If building throws, the error is logged, the model stays null and nothing is cached,
			// so the next selection tries again.
			if (type == UserNodeType.TABLE_COLUMNS)
			{
				Table table = (Table)userNode.getObject();
				if (table != null)
				{
					try
					{
						model = createTableColumnsModel(table, form);
					}
					catch (Exception e)
					{
						Debug.error(e);
					}
					key = type.toString() + table.getServerName() + "" + table.getName();
				}
			}

			if (type == UserNodeType.FORM_ELEMENTS)
			{
				model = createLengthAndArrayModel(STRINGS[88]);
			}

			if (type == UserNodeType.FORM_ELEMENTS_ITEM)
			{
				Object usObject[] = (Object[])userNode.getObject();
				// The match prefix is built from the node name here but from the node key, minus
				// its last character, in the class branch below.
				String match = STRINGS[80] + userNode.getName();
				if (usObject[0] instanceof InstanceJavaMembers)
				{
					try
					{
						model = createMembersModel((InstanceJavaMembers)usObject[0], usObject[1], match, null, UserNodeType.FORM_ELEMENTS_ITEM_METHOD, null, null);
					}
					catch (Exception e)
					{
						Debug.error(e);
					}
					key = type.toString() + userNode.getName();
				}
				else
				{
					try
					{
						match = STRINGS[80] + userNode.getKey().substring(0, userNode.getKey().length() - 1);
						model = createClassModel((Class)usObject[0], usObject[1], match, null, UserNodeType.FORM_ELEMENTS_ITEM_METHOD);
					}
					catch (Exception e)
					{
						Debug.error(e);
					}
					key = type.toString() + userNode.getKey().substring(0, userNode.getKey().length()) + userNode.getName();
				}
			}
			if (type == UserNodeType.FOUNDSET)
			{
				key = type.toString() + form.getTableName();
				model = createFoundsetModel(form);
			}

			if (type == UserNodeType.CALCULATIONS)
			{
				Table table = (Table)userNode.getObject();
				key = type.toString() + table.getName();
				model = createCalculationsModel(table);
			}

			if (type == UserNodeType.RELATION)
			{
				Relation relation = (Relation)userNode.getObject();
				key = type.toString() + relation.getID();
				model = createRelationModel(relation, false);
			}

			if (type == UserNodeType.CALC_RELATION)
			{
				Relation relation = (Relation)userNode.getObject();
				key = type.toString() + relation.getID();
				model = createRelationModel(relation, true);
			}

			if (type == UserNodeType.BEAN)
			{
				Bean bean = (Bean)userNode.getObject();
				key = type.toString() + bean.getBeanClassName();
				model = createBeanModel(bean);
			}

			if (type == UserNodeType.PLUGIN)
			{
				try
				{
					// Needs debuggerContext to be a DebuggerPanel; the plugin object's members are
					// listed under the solution scope.
					model = createScriptObjectModel(((DebuggerPanel)debuggerContext).getSolutionScope(), userNode.getObject(), STRINGS[82] + userNode.getName(), null,
						UserNodeType.PLUGINS_ITEM, null, null);
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
				key = type.toString() + userNode.getName();
			}

			if (type == UserNodeType.RETURNTYPE)
			{
				Object obj = userNode.getObject();
				Class clazz = null;
				Object instance = null;
				// A script object instance is inspected as it is. Otherwise the node holds a
				// Class, whose members are read as described below.
				if (obj instanceof IScriptObject)
				{
					clazz = obj.getClass();
					try
					{
						model = createScriptObjectModel(((DebuggerPanel)debuggerContext).getSolutionScope(), userNode.getObject(), "", null, UserNodeType.RETURNTYPE_ELEMENT,
							null, null);
					}
					catch (Exception e)
					{
						Debug.error(e);
					}
				}
				else
				{
					clazz = (Class)obj;
					InstanceJavaMembers jm = null;
					// A Rhino Context is entered only if none is current, and the finally block
					// exits only one entered here, so a caller's context stays open.
					boolean c = Context.getCurrentContext() != null;
					try
					{
						if (!c) Context.enter();
						jm = new InstanceJavaMembers(null, clazz);
					}
					finally
					{
						if (!c) Context.exit();
					}
					// If the first member set lists no ids, a second one is built with the extra
					// false flag.
					if (jm == null || jm.getIds(false).length == 0) jm = new InstanceJavaMembers(null, clazz, false);
					instance = null;
					try
					{
						// A no-argument instance is tried so IScriptObject samples are available;
						// failure is only traced and the members are listed without an instance.
						instance = clazz.newInstance();
					}
					catch (Throwable e)
					{
						Debug.trace(STRINGS[76] + clazz);
					}

					try
					{
						model = createMembersModel(jm, instance, "", null, UserNodeType.RETURNTYPE_ELEMENT, null, null);
					}
					catch (Exception e)
					{
						Debug.error(e);
					}
					// DataException gets an extra entry at index 0 whose sample and tooltip come
					// from the new instance.
					if (clazz == DataException.class && instance != null && model != null)
					{
						((DefaultListModel)model).insertElementAt(new DebuggerNode(STRINGS[81], UserNodeType.EXCEPTIONS_ITEM,
							STRINGS[84],
							((PritaliaException)instance).getSample(STRINGS[81]),
							((PritaliaException)instance).getToolTip(STRINGS[81]), null,
							propertiesIcon), 0);

					}
				}
				key = type.toString() + clazz.getName();
			}

			// Only successful builds are cached, so types that failed or have no builder return
			// null and are tried again each time.
			if (model != null)
			{
				listModelCache.put(key, model);
			}
		}
		return model;
	}

	private ListModel createLengthAndArrayModel(String nodeType)
	{
		DefaultListModel model = new DefaultListModel();
		// The factory's nodes are copied in order; the string, date, array, math and flow builders
		// below work the same way with their own factory calls.
		DebuggerNode[] nodes = DebuggerNodeFactory.createLengthAndArray(this, nodeType);
		for (DebuggerNode np : nodes)
		{
			model.addElement(np);
		}
		return model;
	}


	private ListModel createStringModel()
	{
		DefaultListModel model = new DefaultListModel();
		DebuggerNode[] nodes = DebuggerNodeFactory.createJSString(this);
		for (DebuggerNode np : nodes)
		{
			model.addElement(np);
		}
		return model;
	}


	private ListModel createDateModel()
	{
		DefaultListModel model = new DefaultListModel();
		DebuggerNode[] nodes = DebuggerNodeFactory.createJSDate(this);
		for (DebuggerNode np : nodes)
		{
			model.addElement(np);
		}
		return model;
	}

	private ListModel createArrayModel()
	{
		DefaultListModel model = new DefaultListModel();
		DebuggerNode[] nodes = DebuggerNodeFactory.createJSArray(this);
		for (DebuggerNode np : nodes)
		{
			model.addElement(np);
		}
		return model;
	}

	private ListModel createMathModel()
	{
		DefaultListModel model = new DefaultListModel();
		DebuggerNode[] nodes = DebuggerNodeFactory.createJSMathFunctions(this);
		for (DebuggerNode np : nodes)
		{
			model.addElement(np);
		}
		return model;
	}


	private ListModel createFlowModel()
	{
		DefaultListModel model = new DefaultListModel();
		DebuggerNode[] nodes = DebuggerNodeFactory.createFlows(this);
		for (DebuggerNode np : nodes)
		{
			model.addElement(np);
		}
		return model;
	}


	private ListModel createBeanModel(Bean bean)
	{
		DefaultListModel model = new DefaultListModel();
		try
		{
			RuntimeBeanManager bm = (RuntimeBeanManager)debuggerContext.getBeanManager();

			// Loads the bean class by name; a ClassNotFoundException is logged and the model
			// returns empty.
			Class clazz = bm.loadBeanClass(bean.getBeanClassName());
			Field[] fields;
			ArrayList fieldList = new ArrayList();
			Class currentClass = clazz;
			// Walk up the chain of super superClasses
			while (!currentClass.equals(JComponent.class))
			{
				Field field[] = currentClass.getDeclaredFields();
				for (int i = 0; i < field.length; i++)
				{
					int modifiers = field[i].getModifiers();
					if (Modifier.isPublic(modifiers) && !fieldList.contains(field[i]))
					{
						fieldList.add(field[i]);
					}
				}
				currentClass = currentClass.getSuperclass();
			}

			fields = (Field[])fieldList.toArray(new Field[fieldList.size()]);
			Arrays.sort(fields, fieldComparator);

			for (int i = 0, len = fields.length; i < len; i++)
			{
				Field field = fields[i];
				String fieldName = field.getName();

				// Sample is built from the field's mapped type name and the field name.
				String sample = STRINGS[4] + TYPES.get(field.getType().getName()) + " " + fieldName + STRINGS[74];
				DebuggerNode unp = new DebuggerNode(fieldName, UserNodeType.BEAN_METHOD, bean.getName() + "" + fieldName, sample, null, propertiesIcon);
				model.addElement(unp);
			}
			// The same list is reused to collect the methods.
			fieldList.clear();

			// Add functions
			currentClass = clazz;
			while (!currentClass.equals(JComponent.class))
			{
				Method methods[] = currentClass.getDeclaredMethods();
				for (int i = 0; i < methods.length; i++)
				{
					int modifiers = methods[i].getModifiers();
					if (Modifier.isPublic(modifiers) && !fieldList.contains(methods[i])) fieldList.add(methods[i]);
				}
				currentClass = currentClass.getSuperclass();
			}

			Method[] methods = (Method[])fieldList.toArray(new Method[fieldList.size()]);
			Arrays.sort(methods, methodComparator);

			for (int i = 0, len = methods.length; i < len; i++)
			{
				Method method = methods[i];
				String methodName = method.getName();

				Object returnType = TYPES.get(method.getReturnType().getName());
				Class[] parameters = method.getParameterTypes();
				StringBuffer parameterBuffer = new StringBuffer();
				for (Class clazz1 : parameters)
				{
					parameterBuffer.append(TYPES.get(clazz1.getName()));
					parameterBuffer.append(STRINGS[0]);
				}

				// Each parameter adds its type and then a separator, so the trailing two
				// characters are cut. For example, (int, String) leaves type, separator, type
				// after the cut.
				if (parameterBuffer.length() > 0) parameterBuffer.setLength(parameterBuffer.length() - 2);

				// The key is bean name, method name and parameter text, so overloads with
				// different parameter lists get different keys.
				String key = bean.getName() + "" +
					methodName + "" +
					parameterBuffer + "";

				String sample = STRINGS[4] + returnType + " " + methodName + "" +
					parameterBuffer + STRINGS[73];
				DebuggerNode unp = new DebuggerNode(methodName, UserNodeType.BEAN_METHOD, key, sample, null, functionIcon);
				model.addElement(unp);
			}
		}
		catch (ClassNotFoundException e)
		{
			Debug.error(e);
		}
		return model;
	}

	private ListModel createCurrentFormModel()
	{
		// Uses the current form controller's JS object. Any failure is logged and null is
		// returned, which shows as the empty list.
		FormController currentFC = ((FormManager)debuggerContext.getFormManager()).getCurrentFormController();
		try
		{
			return createScriptObjectModel(debuggerContext.getScriptEngine().getSolutionScope(), currentFC.initForJSUsage(), STRINGS[69], STRINGS[70],
				UserNodeType.CURRENT_FORM_ITEM, null, null);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	private ListModel createRelationModel(Relation relation, boolean calculation)
	{
		DefaultListModel model = null;
		try
		{
			String[] not = null;
			// Calculated relations hide ten names from the related foundset's members; plain
			// relations hide three.
			if (calculation)
			{
				not = new String[] { STRINGS[130], STRINGS[129], STRINGS[133], STRINGS[125],
					STRINGS[126], STRINGS[127], STRINGS[131], STRINGS[134],
					STRINGS[132], STRINGS[128] };
			}
			else
			{
				not = new String[] { STRINGS[130], STRINGS[129], STRINGS[133] };
			}

			// The members come from the RelatedFoundSet script object and are prefixed with the
			// relation name. The cast relies on the builder returning a DefaultListModel, which it
			// does, EMPTY_LIST included.
			model = (DefaultListModel)createScriptObjectModel(((DebuggerPanel)debuggerContext).getSolutionScope(),
				ScriptObjectRegistry.getScriptObjectForClass(RelatedFoundSet.class), relation.getName(), null, UserNodeType.RELATION_METHODS, null, not);

			// A RELATION node for the relation itself goes to index 0, ahead of the members.
			model.insertElementAt(new DebuggerNode(relation.getName(), UserNodeType.RELATION, relation.getName(), relation.getName(), null,
				debuggerContext.loadImage(STRINGS[22])), 0);

			// The foreign table's columns, aggregates and calculations follow, with keys prefixed
			// by the relation name.
			addTableItems(relation.getForeignTable(), model, UserNodeType.RELATION_COLUMN, relation.getName() + "");

		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return model;
	}

	private ListModel createCalculationsModel(Table table)
	{
		// The table is loaded before its calculations are read.
		tableLoader.load(table);

		DefaultListModel model = new DefaultListModel();
		try
		{
			Iterator<ScriptCalculation> sCalcs = debuggerContext.getFlattenedSolution().getScriptCalculations(table, true);
			while (sCalcs.hasNext())
			{
				ScriptCalculation sc = sCalcs.next();
				// Each entry's sample is the calculation's display type followed by its data
				// provider ID.
				String type = Column.getDisplayTypeString(sc.getTypeID());
				DebuggerNode np = new DebuggerNode(sc.getName(), UserNodeType.CALCULATIONS_ITEM, sc.getDataProviderID(), type + " " + sc.getDataProviderID());
				model.addElement(np);
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return model;
	}

	private ListModel createTableColumnsModel(Table table, Form form) throws Exception
	{
		tableLoader.load(table);

		DefaultListModel model = new DefaultListModel();

		// The form argument is not used here; every entry gets the TABLE_COLUMNS_ITEM type and no
		// key prefix.
		addTableItems(table, model, UserNodeType.TABLE_COLUMNS_ITEM, "");
		return model;
	}

	private ListModel createFoundsetModel(Form form)
	{
		DefaultListModel model = null;
		try
		{
			// Foundset members come from the FoundSet script object, each node carrying the form
			// as its object.
			model = (DefaultListModel)createScriptObjectModel(((DebuggerPanel)debuggerContext).getSolutionScope(),
				ScriptObjectRegistry.getScriptObjectForClass(FoundSet.class), STRINGS[20], null, UserNodeType.FOUNDSET_ITEM, form, null);

			// A FOUNDSET_ITEM entry for the foundset itself goes to index 0.
			model.insertElementAt(new DebuggerNode(STRINGS[20], UserNodeType.FOUNDSET_ITEM, STRINGS[20], STRINGS[23], STRINGS[20],
				form, debuggerContext.loadImage(STRINGS[22])), 0);

			addTableItems(form.getTable(), model, UserNodeType.FOUNDSET_ITEM, STRINGS[21]);

		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return model;
	}

	private void addTableItems(Table table, DefaultListModel model, UserNodeType type, String prefix) throws RepositoryException
	{
		// An ARRAY node always comes first, followed in order by columns sorted by name,
		// aggregates, and script calculations. Each key gets the prefix.
		model.addElement(new DebuggerNode(STRINGS[24], UserNodeType.ARRAY, prefix + STRINGS[24], STRINGS[24], STRINGS[25], null,
			debuggerContext.loadImage(STRINGS[12])));

		// Add columns to the table.
		Iterator<Column> allColumns = table.getColumnsSortedByName();
		while (allColumns.hasNext())
		{
			Column column = allColumns.next();
			DebuggerNode np = new DebuggerNode(column.getDataProviderID(), type, prefix + column.getDataProviderID(), column.getTypeAsString() + ' ' +
				column.getDataProviderID(), column, columnIcon);
			model.addElement(np);
		}

		// Add aggregates
		Iterator<AggregateVariable> aitems = debuggerContext.getFlattenedSolution().getAggregateVariables(table, true);
		while (aitems.hasNext())
		{
			AggregateVariable ac = aitems.next();
			DebuggerNode np = new DebuggerNode(ac.getDataProviderID(), type, prefix + ac.getDataProviderID(),
				ac.getTypeAsString() + ' ' + ac.getDataProviderID(), ac, columnaggrIcon);
			model.addElement(np);
		}

		// Add script calculations
		Iterator<ScriptCalculation> aitems1 = debuggerContext.getFlattenedSolution().getScriptCalculations(table, true);
		while (aitems1.hasNext())
		{
			ScriptCalculation ac = aitems1.next();
			DebuggerNode np = new DebuggerNode(ac.getDataProviderID(), type, prefix + ac.getDataProviderID(),
				ac.getDataProviderID(), ac, columncalcIcon);
			model.addElement(np);
		}
	}

	/**
	 * Rebuilds only models already in the cache, so tables never viewed cost nothing. When the
	 * rebuilt model is the one on screen, the list switches to the new model.
	 */
	private void refreshTableModels(Table table)
	{

		String key = UserNodeType.CALCULATIONS.toString() + table.getName();

		ListModel model = listModelCache.get(key);
		if (model != null)
		{
			boolean active = listView.getModel() == model;
			model = createCalculationsModel(table);
			listModelCache.put(key, model);
			if (active) listView.setModel(model);
		}

		// The key must match createListModel's TABLE_COLUMNS format exactly, or the cached model
		// is not found.
		key = UserNodeType.TABLE_COLUMNS.toString() + table.getServerName() + "" + table.getName();
		model = listModelCache.get(key);
		if (model != null)
		{
			boolean active = listView.getModel() == model;
			try
			{
				model = createTableColumnsModel(table, selectedForm);
				listModelCache.put(key, model);
				if (active) listView.setModel(model);
			}
			catch (Exception e)
			{
				Debug.error(e);
				// If the rebuild fails while the model is on screen, the list is emptied; the
				// stale model stays in the cache.
				if (active) listView.setModel(EMPTY_LIST);
			}
		}

		try
		{
			// Each relation of the table gets its plain relation model rebuilt; CALC_RELATION
			// entries are not touched.
			Iterator<Relation> relationsIt = debuggerContext.getFlattenedSolution().getRelations(table, false, true);
			while (relationsIt.hasNext())
			{
				Relation relation = relationsIt.next();
				key = UserNodeType.RELATION.toString() + relation.getID();
				model = listModelCache.get(key);
				if (model != null)
				{
					boolean active = listView.getModel() == model;
					model = createRelationModel(relation, false);
					listModelCache.put(key, model);
					if (active) listView.setModel(model);
				}
			}
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
	}

	/**
	 * Collapse all nodes in tree.
	 */
	private void collapseAll()
	{
		// Works from the last row upward, so collapsing a row does not shift the rows still to be
		// visited.
		for (int i = tree.getRowCount() - 1; i >= 0; i--)
		{
			tree.collapseRow(i);
		}
	}

	private void updateActionStates()
	{
		// Actions that implement PersistentAction are never touched here, in either direction.
		for (int i = 0; i < actions.length; i++)
		{
			if (!(actions[i] instanceof PersistentAction)) actions[i].setEnabled(false);
		}

		if (selectedTreeNode != null)
		{
			// The tree node's actions are enabled first and the first list entry's are added
			// after, so the result is the union.
			Action[] nodes = getNodeActions((DebuggerNode)selectedTreeNode.getUserObject());
			if (nodes != null && nodes.length != 0)
			{
				for (int i = 0; i < nodes.length; i++)
				{
					if (!(nodes[i] instanceof PersistentAction)) nodes[i].setEnabled(true);
				}
			}
		}
		// With no list selection, only the tree node's actions stay enabled.
		if (selectedNodes == null || selectedNodes.length == 0) return;
		Action targetActions[] = getNodeActions(selectedNodes[0]);
		if (targetActions == null) return;

		for (int i = 0; i < targetActions.length; i++)
		{
			if (!(targetActions[i] instanceof PersistentAction)) targetActions[i].setEnabled(true);
		}
	}

	public DebuggerNode[] getSelectedNodes()
	{
		return selectedNodes;
	}

	public Form getSelectedForm()
	{
		return selectedForm;
	}

	public DefaultMutableTreeNode getSelectedTreeNode()
	{
		return selectedTreeNode;
	}

	private ListModel createI18nModel()
	{
		try
		{
			// The shared developer instance is inspected in the parent of the solution scope; the
			// util, security, application, history and foundset manager builders below follow the
			// same pattern with their own objects.
			Object scriptableInstance = JSI18N.DEVELOPER_JS_INSTANCE;
			return createScriptObjectModel(((DebuggerPanel)debuggerContext).getSolutionScope().getParentScope(), scriptableInstance,
				STRINGS[11], null, UserNodeType.I18N_ITEM, null, null);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	private ListModel createExceptionsModel()
	{
		try
		{
			Scriptable scope = ((DebuggerPanel)debuggerContext).getSolutionScope().getParentScope();
			PritaliaException scriptableInstance = new PritaliaException(0);
			// The exception's own members, built first but appended last.
			DefaultListModel model = (DefaultListModel)createScriptObjectModel(scope, scriptableInstance, "", null, UserNodeType.EXCEPTIONS_ITEM, null, null);


			DefaultListModel model2 = new DefaultListModel();
			Field[] fields = PritaliaException.class.getFields();
			// Only public static fields are used, sorted with ExceptionFieldComparator.
			Arrays.sort(fields, new ExceptionFieldComparator(this));
			for (Field field : fields)
			{
				if (Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers()))
				{
					Integer value = (Integer)field.get(null);
					// A code is kept when it lies in 100 to 199 or 300 to 399. For example, 105
					// gives 5 and is kept, while 250 gives 150 and -50 and is dropped. A field
					// whose value is not an Integer fails the cast, and the whole method returns
					// null through the catch.
					if ((value.intValue() - 100 >= 0 && value.intValue() - 100 < 100) || (value.intValue() - 300 >= 0 && value.intValue() - 300 < 100))
						model2.addElement(new DebuggerNode(field.getName(), UserNodeType.EXCEPTIONS_ITEM, STRINGS[53] + field.getName(), STRINGS[52] + field.getName()));
				}
			}
			// After the codes comes one fixed entry built from the exception's sample and tooltip,
			// then the members.
			model2.addElement(new DebuggerNode(STRINGS[51], UserNodeType.EXCEPTIONS_ITEM,
				STRINGS[50],
				scriptableInstance.getSample(STRINGS[51]),
				scriptableInstance.getToolTip(STRINGS[51]), null,
				propertiesIcon));

			for (int i = 0; i < model.getSize(); i++)
			{
				model2.addElement(model.get(i));
			}

			return model2;
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	private ListModel createHistoryModel()
	{
		try
		{
			Scriptable scope = ((DebuggerPanel)debuggerContext).getSolutionScope().getParentScope();
			// The HistoryProvider Class object itself is passed as the instance.
			Object scriptableInstance = FormManager.HistoryProvider.class;
			return createScriptObjectModel(scope, scriptableInstance, STRINGS[56], null, UserNodeType.HISTORY_ITEM, null, null);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	private ListModel createUtilsModel()
	{
		try
		{
			Scriptable scope = ((DebuggerPanel)debuggerContext).getSolutionScope().getParentScope();
			Object scriptableInstance = JSUtils.DEVELOPER_JS_INSTANCE;
			return createScriptObjectModel(scope, scriptableInstance, STRINGS[15], null, UserNodeType.UTIL_ITEM, null, null);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	private ListModel createSecurityModel()
	{
		try
		{
			Scriptable scope = ((DebuggerPanel)debuggerContext).getSolutionScope().getParentScope();
			Object scriptableInstance = JSSecurity.DEVELOPER_JS_INSTANCE;
			return createScriptObjectModel(scope, scriptableInstance, STRINGS[54], null, UserNodeType.SECURITY_ITEM, null, null);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}


	private ListModel createFoundsetManagerModel()
	{
		try
		{
			Scriptable scope = ((DebuggerPanel)debuggerContext).getSolutionScope().getParentScope();
			Object scriptableInstance = ScriptObjectRegistry.getScriptObjectForClass(JSDatabaseManager.class);
			return createScriptObjectModel(scope, scriptableInstance, STRINGS[71], null, UserNodeType.FOUNDSET_MANAGER_ITEM, null, null);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	private ListModel createApplicationModel()
	{
		try
		{
			Scriptable scope = ((DebuggerPanel)debuggerContext).getSolutionScope().getParentScope();
			Object scriptableInstance = JSApplication.DEVELOPER_JS_INSTANCE;
			return createScriptObjectModel(scope, scriptableInstance, STRINGS[55], null, UserNodeType.APPLICATION_ITEM, null, null);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	private ListModel createGlobalScriptModel(DebuggerNode userNode)
	{
		DefaultListModel model = new DefaultListModel();
		Solution solution = null;
		if (userNode != null)
		{
			solution = (Solution)userNode.getObject();
		}
		// An ARRAY node comes first and carries the solution as its object.
		model.addElement(new DebuggerNode(STRINGS[60], UserNodeType.ARRAY, STRINGS[67], STRINGS[67], STRINGS[66], solution,
			debuggerContext.loadImage(STRINGS[12])));
		Iterator<ScriptMethod> methodsIt = null;
		// Without a node, the methods of the flattened solution are listed; otherwise only those
		// of the node's solution.
		if (userNode == null)
		{
			methodsIt = debuggerContext.getFlattenedSolution().getScriptMethods(true);
		}
		else
		{
			methodsIt = ((Solution)userNode.getObject()).getScriptMethods(true);
		}
		while (methodsIt.hasNext())
		{
			ScriptMethod scriptMethod = methodsIt.next();
			String name = scriptMethod.getName();
			// Each method is a GLOBAL_METHOD_ITEM whose key wraps the name in STRINGS[65] and
			// STRINGS[63].
			model.addElement(new DebuggerNode(name, UserNodeType.GLOBAL_METHOD_ITEM, STRINGS[65] + name + STRINGS[63], name + STRINGS[62], scriptMethod,
				debuggerContext.loadImage(STRINGS[64])));
		}
		return model;
	}

	private ListModel createGlobalVariablesModel(DebuggerNode userNode)
	{
		DefaultListModel model = new DefaultListModel();
		Solution solution = null;
		if (userNode != null)
		{
			solution = (Solution)userNode.getObject();
		}
		model.addElement(new DebuggerNode(STRINGS[19], UserNodeType.ARRAY, STRINGS[16], STRINGS[16], STRINGS[17], solution,
			debuggerContext.loadImage(STRINGS[12])));
		Iterator<ScriptVariable> variablesIt = null;
		if (userNode == null)
		{
			// Without a node, the variables of the flattened solution are listed; otherwise only
			// those of the node's solution.
			variablesIt = debuggerContext.getFlattenedSolution().getScriptVariables(true);
		}
		else
		{
			variablesIt = ((Solution)userNode.getObject()).getScriptVariables(true);
		}

		while (variablesIt.hasNext())
		{
			ScriptVariable variable = variablesIt.next();

			String name = variable.getName();
			String dataProviderID = variable.getDataProviderID();

			String type = Column.getDisplayTypeString(variable.getDataProviderType());
			// Each variable's sample is its display type, a space and its data provider ID, which
			// is also the node key.
			model.addElement(new DebuggerNode(name, UserNodeType.GLOBAL_VARIABLE_ITEM, dataProviderID, type + ' ' + dataProviderID, variable,
				debuggerContext.loadImage(STRINGS[18])));
		}
		return model;
	}

	private ListModel createStylesModel()
	{
		DefaultListModel model = new DefaultListModel();
		try
		{
			// Each object returned by the repository is cast to Style. A RepositoryException logs
			// only its message and leaves whatever was added so far.
			Iterator styles = ((Repository)debuggerContext.getRepository()).getActiveRootObjects(10).iterator();
			while (styles.hasNext())
			{
				Style style = (Style)styles.next();
				DebuggerNode styleNode = new DebuggerNode(style.getName(), UserNodeType.STYLE_ITEM, style, null);
				model.addElement(styleNode);
			}
		}
		catch (RepositoryException e)
		{
			Debug.error(STRINGS[68] + e.getMessage());
		}
		return model;
	}

	private ListModel createFormControllerModel(Form form)
	{
		// Runs outside the try, so a missing controller or failing initForJSUsage propagates to
		// the caller.
		FormController.JSForm frmJSInstance = ((FormManager)debuggerContext.getFormManager()).getFormController(form.getName()).initForJSUsage();
		try
		{
			return createScriptObjectModel(((DebuggerPanel)debuggerContext).getSolutionScope(), frmJSInstance, STRINGS[72], null,
				UserNodeType.FORM_CONTROLLER_FUNCTION_ITEM, null, null);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;

	}

	private ListModel createFormModel(Form form)
	{
		// The listener goes on the change handler of the form's root object the first time only.
		if (!formListeners.containsKey(form))
		{
			FormChangeListener formListener = new FormChangeListener(this, form.getID());
			form.getRootObject().getChangeHandler().addIPersistListener(formListener);
			formListeners.put(form, formListener);
		}

		DefaultListModel model = null;
		try
		{
			model = new DefaultListModel();
			// Order: the form's own FORM_FOUNDSET node, a foundset entry, an ARRAY entry, then
			// each form method with the method icon.
			model.insertElementAt(new DebuggerNode(form.getName(), UserNodeType.FORM_FOUNDSET, form.getName(), form.getName(), form,
				debuggerContext.loadImage(STRINGS[61])), 0);
			model.addElement(new DebuggerNode(STRINGS[20], UserNodeType.FOUNDSET_ITEM, STRINGS[20], STRINGS[23],
				STRINGS[57],
				form, debuggerContext.loadImage(STRINGS[22])));

			model.addElement(new DebuggerNode(STRINGS[60], UserNodeType.ARRAY, STRINGS[60], STRINGS[60],
				STRINGS[58], form, debuggerContext.loadImage(STRINGS[12])));
			Iterator<ScriptMethod> methodsIt = form.getScriptMethods(true);
			while (methodsIt.hasNext())
			{
				ScriptMethod scriptMethod = methodsIt.next();
				String name = scriptMethod.getName();
				model.addElement(new DebuggerNode(name, UserNodeType.FORM_METHOD, name + STRINGS[63], STRINGS[59] + name + STRINGS[62], name + STRINGS[62], scriptMethod,
					methodIcon));
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return model;
	}


	private ListModel createScriptObjectModel(Scriptable scriptable, Object scriptableInstance, String objectName, String rootDescription,
		UserNodeType nodeType, Object nodeObject, String notIncludeArray[]) throws Exception
	{
		// A null instance gives the shared empty list without touching Rhino.
		if (scriptableInstance == null)
		{
			return EMPTY_LIST;
		}

		// Enters a Rhino Context only if none is current, and leaves only one entered here.
		boolean c = Context.getCurrentContext() != null;
		if (!c) Context.enter();
		InstanceJavaMembers jm = new InstanceJavaMembers(scriptable, scriptableInstance.getClass());
		if (!c) Context.exit();
		return createMembersModel(jm, scriptableInstance, objectName, rootDescription, nodeType, nodeObject, notIncludeArray);
	}

	private ListModel createMembersModel(InstanceJavaMembers jm, Object scriptableInstance, String objectName, String rootDescription, UserNodeType nodeType,
		Object nodeObject, String notIncludeArray[]) throws Exception
	{
		DefaultListModel model = new DefaultListModel();

		// Field ids minus the excluded names, sorted so the list is alphabetical. Methods are
		// listed after all fields.
		List ids = jm.getFieldIds(false);
		if (notIncludeArray != null)
		{
			ids.removeAll(Arrays.asList(notIncludeArray));
		}
		Object[] names = ids.toArray(new Object[ids.size()]);
		Arrays.sort(names);

		// Tags in samples and tooltips are resolved against the object name; without a root
		// description, STRINGS[9] is used.
		TagResolver tagResolver = new TagResolver(this, objectName, rootDescription == null ? STRINGS[9] : rootDescription, null);
		if (!objectName.endsWith(""))
		{
			objectName += "";
		}

		for (Object fieldId : names)
		{
			String fieldName = (String)fieldId;
			String sample = null;
			String tooltip = null;
			if (scriptableInstance instanceof IScriptObject)
			{
				IScriptObject scriptObject = (IScriptObject)scriptableInstance;
				// For script objects, a member flagged deprecated under its bare name or the
				// prefixed name is skipped.
				if (scriptObject.isDeprecated(fieldName) || scriptObject.isDeprecated(objectName + fieldName))
				{
					continue;
				}
				sample = Text.processTags(scriptObject.getSample(fieldName), tagResolver);
				tooltip = Text.processTags(scriptObject.getToolTip(fieldName), tagResolver);
			}

			if (tooltip == null) tooltip = "";
			Object field = jm.getField(fieldName, false);
			// Ids without a field entry are skipped.
			if (field == null)
			{
				continue;
			}

			String type = "";
			// For a bean property the getter's return type gives the type; an array lists its
			// component type plus STRINGS[1].
			if (field instanceof InstanceJavaMembers.BeanProperty)
			{
				Class returnType = ((InstanceJavaMembers.BeanProperty)field).getGetter().getReturnType();
				boolean array = returnType.isArray();
				if (array)
				{
					returnType = returnType.getComponentType();
				}

				type = (String)TYPES.get(returnType.getName());
				if (array)
				{
					type = type + STRINGS[1];
				}
				type = STRINGS[4] + type + " " + fieldName + STRINGS[6];
			}
			else if (field instanceof Field)
			{
				type = STRINGS[4] + TYPES.get(((Field)field).getType().getName()) + " " + fieldName + STRINGS[6];
			}

			// Without a tooltip, the type line is closed with STRINGS[3]; otherwise the tooltip is
			// wrapped after it.
			if ("".equals(tooltip))
			{
				tooltip = type + STRINGS[3];
			}
			else
			{
				tooltip = type + STRINGS[2] + tooltip + STRINGS[10];
			}
			DebuggerNode unp = new DebuggerNode(fieldName, nodeType, objectName + fieldName, sample, tooltip, nodeObject, propertiesIcon);
			model.addElement(unp);
		}

		ids = jm.getMethodIds(false);
		names = ids.toArray(new Object[ids.size()]);
		Arrays.sort(names);

		for (Object methodId : names)
		{
			String name = (String)methodId;
			// Ignored names are skipped before any lookup.
			if (ignoreMethods.contains(name)) continue;
			InstanceJavaMembers.JavaMethod method = jm.getMethod(name, false);
			if (method == null) continue;

			String sample = null;
			String tooltip = null;
			String paramsArray[] = null;
			if (scriptableInstance instanceof IScriptObject)
			{
				IScriptObject scriptObject = (IScriptObject)scriptableInstance;
				if (scriptObject.isDeprecated(name) || scriptObject.isDeprecated(objectName + name))
				{
					continue;
				}
				sample = Text.processTags(scriptObject.getSample(name), tagResolver);
				tooltip = Text.processTags(scriptObject.getToolTip(name), tagResolver);
				paramsArray = scriptObject.getParameterNames(name);
			}

			StringBuffer paramBuffer = new StringBuffer();
			InstanceJavaMembers.Member[] methods = method.getMethods();
			// Among overloads, the one with the most parameters is shown, and the first of equal
			// length wins. For example, counts 0, 2, 2 select the first two-parameter method.
			InstanceJavaMembers.Member foundMethod = methods[0];
			for (int i = 1; i < methods.length; i++)
			{
				if (foundMethod.getParameterTypes().length < methods[i].getParameterTypes().length)
				{
					foundMethod = methods[i];
				}
			}
			Object returnType;
			if (foundMethod.getReturnType().isArray())
			{
				returnType = TYPES.get(foundMethod.getReturnType().getComponentType().getName()) + STRINGS[1];
			}
			else
			{
				returnType = TYPES.get(foundMethod.getReturnType().getName());
			}
			Class[] paramTypes = foundMethod.getParameterTypes();
			// Script parameter names are kept only if their count matches the types, or if the
			// method takes a single array.
			if (paramsArray != null && paramTypes.length != paramsArray.length && !(paramTypes.length == 1 && paramTypes[0].isArray()))
			{
				paramsArray = null;
			}
			for (int i = 0; i < paramTypes.length; i++)
			{
				// false when the parameter type was left out in favour of its name
				boolean appendedType = true;
				// A single array parameter either prints its component type plus STRINGS[1] or,
				// when names exist, lists every name. The loop then stops.
				if (paramTypes.length == 1 && paramTypes[0].isArray())
				{
					if (paramsArray == null)
					{
						paramBuffer.append(TYPES.get(paramTypes[i].getComponentType().getName()));
						paramBuffer.append(STRINGS[1]);
						break;
					}

					for (int j = 0; j < paramsArray.length; j++)
					{
						paramBuffer.append(" ");
						paramBuffer.append(paramsArray[j]);
						if (j < paramsArray.length - 1) paramBuffer.append(STRINGS[0]);
					}
					break;
				}
				if (paramsArray != null && paramsArray[i].startsWith(""))
				{
					paramBuffer.append("");
					paramsArray[i] = paramsArray[i].substring(1);
				}


				if (paramTypes[i].isArray())
				{
					paramBuffer.append(TYPES.get(paramTypes[i].getComponentType().getName()));
					paramBuffer.append(STRINGS[1]);
				}
				else
				{
					Object theParam = TYPES.get(paramTypes[i].getName());
					// When names are known and the type maps to STRINGS[5] or STRINGS[8], only the
					// name is printed.
					if ((theParam.equals(STRINGS[5]) || theParam.equals(STRINGS[8])) && paramsArray != null)
					{
						appendedType = false;
					}
					else
					{
						paramBuffer.append(theParam);
					}
				}
				if (paramsArray != null)
				{
					if (appendedType) paramBuffer.append(" ");

					paramBuffer.append(paramsArray[i]);
				}
				if (i < paramTypes.length - 1)
				{

					paramBuffer.append(STRINGS[0]);
				}
			}
			// The key holds the parameter text, so overloads with different signatures would not
			// collide.
			String key = objectName + name + ""
				+ paramBuffer + "";
			if (tooltip == null) tooltip = "";


			String type = STRINGS[4] + returnType + " " + name + "" + paramBuffer + STRINGS[7];

			if ("".equals(tooltip))
			{
				tooltip = type + STRINGS[3];
			}
			else
			{
				tooltip = type + STRINGS[2] + tooltip + STRINGS[10];
			}
			// Method nodes carry no object, unlike field nodes, which carry nodeObject.
			DebuggerNode unp = new DebuggerNode(name, nodeType, key, sample, tooltip, null, functionIcon);
			model.addElement(unp);
		}

		return model;
	}

	private ListModel createClassModel(Class clazz, Object instance, String objectName, String rootDescription, UserNodeType nodeType)
		throws Exception
	{
		// Members are read from the instance's runtime class together with the given class, then
		// listed by the shared member builder.
		InstanceJavaMembers jm = new DeclaringClassJavaMembers(null, instance.getClass(), clazz);
		return createMembersModel(jm, instance, objectName, rootDescription, nodeType, null, null);
	}

	public Object loadImage(String name)
	{
		return debuggerContext.loadImage(name);
	}

	public Action getOrientationAction()
	{
		return orientationAction;
	}

	public void selectCalculation(ScriptCalculation sc)
	{
		// After the tree model marks the calculation, the rows are expanded by index.
		treeModel.showCalculation(sc);
		// expand the tree if needed
		tree.expandRow(1);
		tree.expandRow(0);
		// select one if none is
		if (tree.getSelectionModel().getMinSelectionRow() == -1)
		{
			// Selects the root's second child's second child, which also fills the list.
			tree.setSelectionPath(new TreePath(new Object[] { tree.getModel().getRoot(), tree.getModel().getChild(tree.getModel().getRoot(), 1),
				tree.getModel().getChild(tree.getModel().getChild(tree.getModel().getRoot(), 1), 1) }));
		}
	}

	public void clearStylesCache()
	{
		// Dropping the cached styles model and replaying the tree selection rebuilds the list if
		// styles are on screen.
		listModelCache.remove(UserNodeType.STYLES.toString());
		valueChanged((TreeSelectionEvent)null);
	}

	public void initIgnoredMethods()
	{
		// The set is cleared first, so a changed filter also removes entries added earlier.
		ignoreMethods.clear();
		ignoreMethods.add(STRINGS[106]);
		ignoreMethods.add(STRINGS[121]);
		ignoreMethods.add(STRINGS[99]);
		ignoreMethods.add(STRINGS[112]);
		ignoreMethods.add(STRINGS[114]);
		ignoreMethods.add(STRINGS[110]);

		// Bit 2 of the filter adds 28 more names. For example, filter 3 gives 3 & 2 = 2 and adds
		// them, while filter 1 gives 0 and does not.
		if ((debuggerContext.getFilter() & 2) == 2)
		{
			ignoreMethods.add(STRINGS[98]);
			ignoreMethods.add(STRINGS[111]);
			ignoreMethods.add(STRINGS[109]);
			ignoreMethods.add(STRINGS[100]);
			ignoreMethods.add(STRINGS[91]);
			ignoreMethods.add(STRINGS[115]);
			ignoreMethods.add(STRINGS[95]);
			ignoreMethods.add(STRINGS[117]);
			ignoreMethods.add(STRINGS[123]);
			ignoreMethods.add(STRINGS[124]);
			ignoreMethods.add(STRINGS[94]);
			ignoreMethods.add(STRINGS[93]);
			ignoreMethods.add(STRINGS[101]);
			ignoreMethods.add(STRINGS[122]);
			ignoreMethods.add(STRINGS[113]);
			ignoreMethods.add(STRINGS[116]);
			ignoreMethods.add(STRINGS[96]);
			ignoreMethods.add(STRINGS[103]);
			ignoreMethods.add(STRINGS[104]);
			ignoreMethods.add(STRINGS[107]);
			ignoreMethods.add(STRINGS[105]);
			ignoreMethods.add(STRINGS[120]);
			ignoreMethods.add(STRINGS[102]);
			ignoreMethods.add(STRINGS[108]);
			ignoreMethods.add(STRINGS[97]);
			ignoreMethods.add(STRINGS[92]);
			ignoreMethods.add(STRINGS[118]);
			ignoreMethods.add(STRINGS[119]);
		}
	}

	public void refreshTree()
	{
		listModelCache.clear();
		initIgnoredMethods();
		TreePath path = this.tree.getSelectionPath();
		Object nodes[] = null;
		Form form = null;
		if (path != null)
		{
			nodes = path.getPath();
			// Walks from the deepest node toward the root, stopping before index 0, and keeps the
			// first form found for the rebuild.
			for (int i = nodes.length; --i > 0;)
			{
				DebuggerNode debuggerNode = (DebuggerNode)((DefaultMutableTreeNode)nodes[i]).getUserObject();
				form = debuggerNode.getForm();
				if (form != null) break;
			}
		}

		listModelCache.clear();
		// The tree is rebuilt around that form; the old path is then mapped onto the new nodes.
		treeModel.rebuild(form);
		if (nodes != null)
		{
			TreeNode root = (TreeNode)treeModel.getRoot();
			if (root != nodes[0]) nodes[0] = root;
			for (int i = 1; i < nodes.length; i++)
			{
				DefaultMutableTreeNode p = (DefaultMutableTreeNode)nodes[i - 1];
				DefaultMutableTreeNode n = (DefaultMutableTreeNode)nodes[i];
				// Each old node is replaced by the child of the new parent whose user object is
				// equal; if none matches, the old node stays in the path.
				if (p == n.getParent()) continue;
				DebuggerNode debuggerNode = null;
				debuggerNode = (DebuggerNode)n.getUserObject();
				for (int j = 0; j < p.getChildCount(); j++)
				{
					n = (DefaultMutableTreeNode)p.getChildAt(j);
					if (n.getUserObject().equals(debuggerNode))
					{
						nodes[i] = n;
						break;
					}
				}
			}
			path = new TreePath(nodes);
			tree.setSelectionPath(path);
		}
		// The list is rebuilt from the restored selection, since the cache is now empty.
		this.valueChanged((TreeSelectionEvent)null);
	}

	public DebuggerTreeViewModel getTreeModel()
	{
		return treeModel;
	}

	public void onViewModeChanged(int newMode)
	{
		treeModel.setViewMode(newMode);

		// View mode 1 also reselects the current form's node.
		if (newMode == 1)
		{
			selectCurrentForm();
		}
	}

	public void selectCurrentForm()
	{
		// select the current form node
		FormController currentForm = (FormController)((FormManager)debuggerContext.getFormManager()).getCurrentForm();
		if (currentForm != null)
		{
			DefaultMutableTreeNode formNode = findFormNode(currentForm.getForm());
			if (formNode != null)
			{
				// Setting the selection triggers valueChanged, so the form's list appears too.
				tree.setSelectionPath(new TreePath(treeModel.getPathToRoot(formNode)));
			}
		}
	}

	private DefaultMutableTreeNode findFormNode(Form form)
	{
		if (form == null) return null;

		// The solution's own nodes are searched first, then each module node in turn, and the
		// first match wins.
		DefaultMutableTreeNode formNode = findFormNodeIn(form, treeModel.getSolutionNode());
		if (formNode == null)
		{
			for (Enumeration children = treeModel.getModulesNode().children(); children.hasMoreElements();)
			{
				TreeNode child = (TreeNode)children.nextElement();
				formNode = findFormNodeIn(form, child);
				if (formNode != null) return formNode;
			}
		}
		return formNode;
	}

	private DefaultMutableTreeNode findFormNodeIn(Form form, TreeNode parent)
	{
		for (Enumeration formNodes = parent.children(); formNodes.hasMoreElements();)
		{
			DefaultMutableTreeNode formNode = (DefaultMutableTreeNode)formNodes.nextElement();
			DebuggerNode formNodeUserNode = (DebuggerNode)formNode.getUserObject();
			if (formNodeUserNode == null) continue;
			// TABLE nodes group forms one level deeper, so their children are checked instead of
			// the node itself.
			if (formNodeUserNode.getType() == UserNodeType.TABLE)
			{
				for (Enumeration nestedFormNodes = formNode.children(); nestedFormNodes.hasMoreElements();)
				{
					DefaultMutableTreeNode nestedFormNode = (DefaultMutableTreeNode)nestedFormNodes.nextElement();
					DebuggerNode nestedFormNodeUserNode = (DebuggerNode)nestedFormNode.getUserObject();
					if (form.equals(nestedFormNodeUserNode.getForm())) return nestedFormNode;
				}
			}
			else if (form.equals(formNodeUserNode.getForm()))
			{
				return formNode;
			}
		}
		return null;
	}

	/**
	 * @return Returns the debugAction.
	 */
	public DebugAction getDebugAction()
	{
		return debugAction;
	}

	public EventsAction getEventsAction()
	{
		return eventsAction;
	}

	public GlobalVariablesAction getGlobalVariablesAction()
	{
		return globalVariablesAction;
	}

	public FormOpenAction getFormOpenAction()
	{
		return formOpenAction;
	}

	public CopyAction getCopyAction()
	{
		return copyAction;
	}

	public RunAction getRunAction()
	{
		return runAction;
	}

	public EditAction getEditAction()
	{
		return editAction;
	}


	public DeleteAction getDeleteAction()
	{
		return deleteAction;
	}

	public MethodAction getMethodAction()
	{
		return methodAction;
	}

	public RefreshAction getRefreshAction()
	{
		return refreshAction;
	}

	public PasteAction getPasteAction()
	{
		return pasteAction;
	}

	public GlobalScriptAction getGlobalScriptAction()
	{
		return globalScriptAction;
	}

	public void saveSplitSettings(Properties settings)
	{
		// Writes the divider location under the key for the current orientation, the same keys the
		// constructor reads.
		if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT)
		{
			settings.setProperty(STRINGS[28], Integer.toString(splitPane.getDividerLocation()));
		}
		else
		{
			settings.setProperty(STRINGS[45], Integer.toString(splitPane.getDividerLocation()));
		}
	}

	private static int findIndex(ListModel model, IPersist persist)
	{
		for (int i = 0; i < model.getSize(); i++)
		{
			// Matches by identity; -1 means the persist is not in the model.
			if (((DebuggerNode)model.getElementAt(i)).getObject() == persist)
			{
				return i;
			}
		}
		return -1;
	}

	// binary search on node names, starting at the given index
	private static int searchPlace(DefaultListModel model, String name, int start)
	{
		// The model must be sorted by name, ignoring case, from start onward. For names [a, c, e]
		// and "d": mid 1 gives c < d, so low = 2; mid 2 gives e > d, so high = 1; the result is 2.
		int low = start;
		int high = model.size() - 1;
		while (low <= high)
		{
			// + binds tighter than >>, so this halves low + high.
			int mid = low + high >> 1;
			int compare = ((DebuggerNode)model.getElementAt(mid)).getName().compareToIgnoreCase(name);
			if (compare < 0)
			{
				low = mid + 1;
			}
			else if (compare > 0)
			{
				high = mid - 1;
			}
			else
			{
				return mid;
			}
		}
		// With no match, low is the index where the name would be inserted.
		return low;
	}

	public void clearListSelection()
	{
		this.listView.clearSelection();
	}

	public void dispose()
	{
		// Removes the same listeners the constructor added; after dispose every field is null, and
		// the view must not be used again.
		J2DBGlobals.removePropertyChangeListener(debuggerContext.getFormManager(), STRINGS[32], this);
		J2DBGlobals.removePropertyChangeListener(debuggerContext.getModeManager(), STRINGS[37], this);

		Solution sol = debuggerContext.getSolution();
		if (sol != null)
		{
			sol.getChangeHandler().removeIPersistListener(solutionListener);
		}

		treeModel.dispose();
		treeModel = null;

		// Each form listener is removed from its form's solution change handler.
		for (Iterator<Form> formsIt = formListeners.keySet().iterator(); formsIt.hasNext();)
		{
			Form form = formsIt.next();
			form.getSolution().getChangeHandler().removeIPersistListener((IPersistListener)formListeners.get(form));
		}

		tableLoader.dispose();
		tableLoader = null;
		listView = null;
		tree = null;
		orientationAction = null;
		debuggerContext = null;
		selectedTreeNode = null;
		selectedNodes = null;
		selectedForm = null;
		listModelCache = null;

		eventsAction = null;
		refreshAction = null;
		formOpenAction = null;
		globalScriptAction = null;
		globalVariablesAction = null;
		methodAction = null;
		deleteAction = null;
		runAction = null;
		copyAction = null;
		editAction = null;
		pasteAction = null;
		styleAction = null;
		relationAction = null;
		calcRelationAction = null;
		actions = null;
		splitPane = null;
		debugAction = null;

		formListeners.clear();
		formListeners = null;
		solutionListener = null;
		this.removeAll();
	}

	public void propertyChange(PropertyChangeEvent event)
	{
		if (STRINGS[32].equals(event.getPropertyName()))
		{
			selectCurrentForm();
		}
		if (STRINGS[37].equals(event.getPropertyName()))
		{
			// The style, relation and calculated relation actions are enabled only when the new
			// mode value is 4.
			int mode = ((Integer)event.getNewValue()).intValue();
			styleAction.setEnabled(mode == 4);
			calcRelationAction.setEnabled(mode == 4);
			relationAction.setEnabled(mode == 4);
		}
	}

	ListModel getFormChildrenList(Form form)
	{
		DefaultMutableTreeNode frmTN = findFormNode(form);
		// The form must have a node in the tree. Children are loaded when fewer than two exist,
		// because the child at index 1 is read next.
		if (frmTN.getChildCount() < 2)
		{
			treeModel.loadFormChildren(frmTN, form);
		}
		frmTN = (DefaultMutableTreeNode)frmTN.getChildAt(1);

		DefaultListModel allforms = new DefaultListModel();
		// An ARRAY entry comes first, followed by the user objects of that child's children in
		// tree order.
		allforms.addElement(new DebuggerNode(STRINGS[13], UserNodeType.ARRAY, STRINGS[13], STRINGS[13], STRINGS[14], null, debuggerContext.loadImage(STRINGS[12])));
		for (int i = 0; i < frmTN.getChildCount(); i++)
		{
			allforms.addElement(((DefaultMutableTreeNode)frmTN.getChildAt(i)).getUserObject());
		}
		return allforms;
	}

	public void formChanged(Form frm)
	{
		DefaultMutableTreeNode formNode = findFormNode(frm);
		if (formNode != null && formNode.getParent() != null)
		{
			// The renderer may report another node whose image changed, and that node is refreshed
			// as well.
			TreeNode imageChanged = treeCellRenderer.updateNodeImage(formNode);

			TreePath tp = new TreePath(((DefaultMutableTreeNode)formNode.getParent()).getPath());
			tree.expandPath(tp);
			treeModel.nodeChanged(formNode);
			if (imageChanged != null) treeModel.nodeChanged(imageChanged);
		}
		else
		{
			// With no node found, the renderer is still asked to update, which may give a node to
			// refresh.
			TreeNode imageChanged = treeCellRenderer.updateNodeImage(null);
			if (imageChanged != null) treeModel.nodeChanged(imageChanged);
		}
	}

	public void solutionChanged(Solution solution)
	{
		DefaultMutableTreeNode solutionNode = treeModel.findSolutionNode(solution);
		if (solutionNode != null && solutionNode.getParent() != null)
		{
			TreeNode imageChanged = treeCellRenderer.updateNodeImage(solutionNode);

			TreePath tp = new TreePath(((DefaultMutableTreeNode)solutionNode.getParent()).getPath());
			tree.expandPath(tp);
			// The solution node's parent is the one reported changed, not the node itself.
			treeModel.nodeChanged(solutionNode.getParent());
			if (imageChanged != null) treeModel.nodeChanged(imageChanged);
		}
		else
		{
			TreeNode imageChanged = treeCellRenderer.updateNodeImage(null);
			if (imageChanged != null) treeModel.nodeChanged(imageChanged);
		}
	}

	/**
	 * These static accessors let the listener and helper classes in this package reach private
	 * members and methods.
	 */
	static ToolbarButton accessTreeToolbarButton(DebuggerTreeView view)
	{
		return view.treeToolbarButton;
	}

	static JPopupMenu accessTreePopupMenu(DebuggerTreeView view)
	{
		return view.treePopupMenu;
	}

	static void accessCollapseAll(DebuggerTreeView view)
	{
		view.collapseAll();
	}

	static ToolbarButton accessListToolbarButton(DebuggerTreeView view)
	{
		return view.listToolbarButton;
	}

	static JPopupMenu accessListPopupMenu(DebuggerTreeView view)
	{
		return view.listPopupMenu;
	}

	static JList accessListView(DebuggerTreeView view)
	{
		return view.listView;
	}

	static DebuggerNode[] accessSelectedNodes(DebuggerTreeView view)
	{
		return view.selectedNodes;
	}

	static JTree accessTree(DebuggerTreeView view)
	{
		return view.tree;
	}

	static DefaultMutableTreeNode accessSelectedTreeNode(DebuggerTreeView view)
	{
		return view.selectedTreeNode;
	}

	static EditAction accessEditAction(DebuggerTreeView view)
	{
		return view.editAction;
	}

	static DebuggerContext accessDebuggerContext(DebuggerTreeView view)
	{
		return view.debuggerContext;
	}

	static RefreshAction accessRefreshAction(DebuggerTreeView view)
	{
		return view.refreshAction;
	}

	static void accessRefreshTableModels(DebuggerTreeView view, Table table)
	{
		view.refreshTableModels(table);
	}

	static Map accessListModelCache(DebuggerTreeView view)
	{
		return view.listModelCache;
	}

	static int accessSearchPlace(DefaultListModel model, String name, int start)
	{
		return searchPlace(model, name, start);
	}

	static int accessFindIndex(ListModel model, IPersist persist)
	{
		return findIndex(model, persist);
	}

	static ListModel accessCreateRelationModel(DebuggerTreeView view, Relation relation, boolean calculation)
	{
		return view.createRelationModel(relation, calculation);
	}

	// a hidden layout place that is empty is read as absent: the component takes the centre while it is free, else it stays out
	private static void addAt(JComponent parent, JComponent child, String place)
	{
		if (place.length() != 0) parent.add(child, place);
		else if (parent.getComponentCount() == 0) parent.add(child);
	}

	// the string table is stored masked; these two steps unmask an entry
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		// Only a one-character input gets this extra XOR with a fixed value; longer inputs pass
		// through unchanged.
		if (chars.length == 1)
		{
			chars[0] ^= 0x71;
		}
		return chars;
	}

	private static String decode(char[] chars)
	{
		// Each character is XORed in place with one of five values chosen by its index modulo 5.
		// For example, index 7 gives 2 and so the third value. Applying the same XOR twice
		// restores a character, and the result is interned.
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 8;
					break;
				case 1 :
					mask = 80;
					break;
				case 2 :
					mask = 10;
					break;
				case 3 :
					mask = 66;
					break;
				default :
					mask = 113;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
