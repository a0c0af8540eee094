/*
 * Starts and runs the developer application on top of the shared client base: main configures
 * logging, then startupApplication installs the security manager, loads settings, builds the UI,
 * connects the repository server in dataServerInit and finishes in initServerConnection, which may
 * log in to a remote multi-developer server over RMI. Inherited hooks build actions, menus,
 * toolbars, status bar and preference pages, and most design actions exist only when a settings
 * flag is true. The static splash and splashLock are shared, and each path that can raise a dialog
 * first closes the splash under that lock. Errors go through reportError, and shutDown saves
 * toolbar state, closes resources and deregisters remotely before delegating.
 */
package com.pritalia.j2db.develop;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.IBeanManager;
import com.pritalia.j2db.IFormManager;
import com.pritalia.j2db.ILAFManager;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.J2DBGlobals;
import com.pritalia.j2db.Messages;
import com.pritalia.j2db.cmd.CommandManager;
import com.pritalia.j2db.dataprocessing.IClient;
import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.server.dataprocessing.DataServerImpl;
import com.pritalia.j2db.develop.events.DeveloperHooks;
import com.pritalia.j2db.develop.events.SelectionInfo;
import com.pritalia.j2db.develop.cmd.CmdAlign;
import com.pritalia.j2db.develop.cmd.CmdAlignHelper;
import com.pritalia.j2db.develop.cmd.CmdDistribute;
import com.pritalia.j2db.develop.cmd.CmdHelp;
import com.pritalia.j2db.develop.cmd.CmdPlaceBean;
import com.pritalia.j2db.develop.cmd.CmdRepositoryInit;
import com.pritalia.j2db.develop.cmd.MultiKeyAction;
import com.pritalia.j2db.develop.debugger.DebuggerPanel;
import com.pritalia.j2db.develop.fig.Fig;
import com.pritalia.j2db.develop.mode.ModeCreateFigInk;
import com.pritalia.j2db.develop.mode.ModeCreateFigure;
import com.pritalia.j2db.develop.multi.MultiDeveloper;
import com.pritalia.j2db.develop.property.BorderEditor;
import com.pritalia.j2db.develop.property.DimensionEditor;
import com.pritalia.j2db.develop.property.FontEditor;
import com.pritalia.j2db.develop.property.InsetsEditor;
import com.pritalia.j2db.develop.property.PointEditor;
import com.pritalia.j2db.develop.property.PropertiesView;
import com.pritalia.j2db.develop.property.SpecialPropertyEditorManager;
import com.pritalia.j2db.multi.IMultiDeveloper;
import com.pritalia.j2db.multi.IMultiServer;
import com.pritalia.j2db.multi.MultiDeveloperAccess;
import com.pritalia.j2db.persistence.AggregateVariable;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.IValidateName;
import com.pritalia.j2db.server.main.LicenseFacade;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.Repository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ScriptCalculation;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.ScriptNameValidator;
import com.pritalia.j2db.persistence.ScriptVariable;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.TableNode;
import com.pritalia.j2db.persistence.ValueList;
import com.pritalia.j2db.preference.PreferencePanel;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.WebServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.SortedList;
import com.pritalia.j2db.util.SplashScreen;
import com.pritalia.j2db.util.SwingHelper;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.gui.InputDialog;
import com.pritalia.j2db.util.gui.LoginDialog;
import com.pritalia.j2db.util.toolbar.Toolbar;
import com.pritalia.j2db.util.toolbar.ToolbarButton;
import com.pritalia.j2db.util.toolbar.ToolbarToggleButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import org.apache.log4j.BasicConfigurator;

/**
 * Startup class of the developer application.
 */
public class J2DBDeveloper extends J2DBClient implements IDeveloper, DeveloperHooks
{

	/**
	 * Splash title, built once at class load through the same two helpers as TEXTS and handed to
	 * SplashScreen in startupApplication.
	 */
	protected static String splashTitle = decodeChars(prepareChars(""));
	/**
	 * Static so the splash shown during startup can be closed from instance methods; after every
	 * close it is set back to null, which is how later callers know there is nothing left to
	 * close.
	 */
	private static SplashScreen splash = null;
	/**
	 * Monitor for every close-and-null of splash, so startupApplication, its finally block,
	 * openSolutionDialog and the login path in initServerConnection never close the same splash
	 * twice or act on one being nulled.
	 */
	private static Object splashLock = new Object();

	/**
	 * Left side always holds mainPanel; the right side holds propertiesView only while it is
	 * shown, and the divider is 1 pixel wide when nothing is on the right and 5 pixels when the
	 * view is attached.
	 */
	private com.pritalia.j2db.develop.property.PropertySplitPane splitPane;
	/**
	 * Set in createFormManager; addModeButtons, registerListeners, setPropertiesViewVisible and
	 * showPropertyInPopup dereference it, so they rely on the form manager having been created
	 * first.
	 */
	private Editor editor;
	/**
	 * Created in createStatusBar; selectionChanged writes the bounds of a single selected figure
	 * into it.
	 */
	private JLabel statusLabel;

	/**
	 * Created lazily by setPropertiesViewVisible or showPropertyInPopup and registered once as a
	 * selection listener; closeSolution hides and clears it but keeps the instance.
	 */
	private PropertiesView propertiesView = null;

	/**
	 * Built from settings in initServerManager; dataServerInit and startOrCreateRepository load
	 * it, and shutDown closes it and saves its servers.
	 */
	private ServerManager serverManager;

	// security manager installed at startup
	private DeveloperSecurityManager securityManager;


	/* debug */
	private com.pritalia.j2db.develop.cmd.CmdDebugger debuggerAction;

	/**
	 * Stays null unless createMenuBar finds a tools menu and an action under the plugins key.
	 */
	private JMenu pluginsMenu;

	/**
	 * Assigned by connectRepositoryServer; startOrCreateRepository treats null as not yet
	 * connected and reconnects.
	 */
	protected Server repositoryServer = null;
	/**
	 * Remote multi-developer server from the RMI lookup; null means single-developer mode, which
	 * decides whether closeSolution saves and flushes caches, whether the login loop runs and what
	 * ApplicationServer.initFromDeveloper is told.
	 */
	private IMultiServer multiServer;
	/**
	 * Holds either an exported MultiDeveloper after a remote registration or a LocalMultiDeveloper
	 * created on demand by getMultiDeveloper.
	 */
	private MultiDeveloperAccess multiDeveloper;

	/**
	 * One-shot suppression flag: showRespositoryDialog and newSolution clear it so a nested
	 * openSolutionDialog call skips the dialog, and openSolutionDialog sets it back to true on
	 * every call.
	 */
	private boolean solutionDialogAllowed = true;

	/**
	 * Created on first use by getPreferences.
	 */
	private DeveloperPreferences preferences;

	/**
	 * Cached validator over the flattened solution; closeSolution drops it so the next solution
	 * gets a validator built on its own objects.
	 */
	private IValidateName nameValidator;

	/*
	 * Error storage and handling
	 */
	private Icon errorIcon;
	/**
	 * Created in createStatusBar; reportJSError sets its error state and resetErrors clears it.
	 */
	private ErrorStatus errorStatus;
	/**
	 * Maps each script error message to its scope in insertion order; reporting the same message
	 * again replaces the scope but keeps its original position. resetErrors swaps in a new empty
	 * map.
	 */
	LinkedHashMap jsErrors = new LinkedHashMap();

	/**
	 * Output print buffer used during the debugger session creation
	 */
	private List outputBuffer = new ArrayList();

	/**
	 * Built once by disconnectedFromServer as a modal dialog whose window-close button does
	 * nothing, then reused for later disconnects.
	 */
	JDialog disconnectDialog;
	private boolean connectionPending;
	/**
	 * Bit flags loaded from settings at startup and changed by setFilter; bit value 2 hides the
	 * modes toolbar, e.g. filter 3 gives 3 & 2 = 2, so the toolbar is hidden.
	 */
	private int filter;

	// obfuscated text constants, decoded when the class is loaded
	private static final String[] TEXTS = {decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars(""))};

	/**
	 * Entry point: sets up a basic log4j console configuration before anything can log, then runs
	 * the whole startup on a new instance.
	 */
	public static void main(String[] args)
	{
		BasicConfigurator.configure();
		new J2DBDeveloper().startupApplication(args);
	}

	/**
	 * Package-private, so outside the package the application is started through main.
	 */
	J2DBDeveloper()
	{
		super();
	}

	/**
	 * Order matters: settings must exist before logging and the look and feel, the frame before
	 * the split pane, and the repository connection before initServerConnection. Any exception
	 * ends the sequence with a log entry, and the finally block still closes the splash.
	 */
	public void startupApplication(String[] args)
	{
		try
		{
			// Installed first so everything that follows already runs under it; shutDown later
			// turns on exit permission on this same instance.
			createSecurityManager();
			// Loads settings before initLoggingSystem, which is given them on the next line.
			initSettings();

			ApplicationServer.initLoggingSystem(settings);

			//startup pre init
			preInit();

			//arguments
			handleArguments(args);

			// These go through setSystemProperty, which skips keys of length zero instead of
			// letting System.setProperty throw.
			setSystemProperty(TEXTS[142], TEXTS[16]);
			setSystemProperty(TEXTS[138], TEXTS[16]);
			setSystemProperty(TEXTS[140], TEXTS[2]);
			// The filter bits are read here, before the toolbars are built, because addToolbars
			// uses them to decide the modes toolbar visibility.
			filter = Utils.getAsInteger(settings.getProperty(TEXTS[91]));

			// Setup look and feel.
			initLookAndFeel();

			// The split pane is added to mainFrame, so the superclass must already have created
			// mainFrame and mainPanel at this point.
			initSplitPane();

			// initialize server manager
			initServerManager();


			// Register property editor's.
			SpecialPropertyEditorManager.registerEditor(Font.class, FontEditor.class);
			// Each registration maps a value type to the editor class the properties view uses for
			// properties of that type.
			SpecialPropertyEditorManager.registerEditor(Border.class, BorderEditor.class);
			SpecialPropertyEditorManager.registerEditor(Dimension.class, DimensionEditor.class);
			SpecialPropertyEditorManager.registerEditor(Insets.class, InsetsEditor.class);
			SpecialPropertyEditorManager.registerEditor(Point.class, PointEditor.class);

			// Receives the same system property that initSettings uses as the settings directory.
			ApplicationServer.doNativeStartup(settings, getThreadPool(), getSystemProperty(TEXTS[144]));

			// Version and license text appear only on the splash screen.
			String versionTitle = TEXTS[141] + ClientVersion.getVersion();
			String license = LicenseFacade.initAsDeveloper(settings).getDeveloperRegistrationText();

			// The splash is optional and controlled by a settings flag; the same default string is
			// used when the property is absent.
			if (Utils.getAsBoolean(settings.getProperty(TEXTS[139], TEXTS[16])))
			{
				splash = new SplashScreen(mainFrame, J2DBDeveloper.class, splashTitle, versionTitle, license);
				splash.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				splash.setVisible(true);
			}

			// Frame and application initialisation come after the splash is visible, so the splash
			// stays up while they run.
			initMainFrame();

			applicationInit();

			// false means first-run setup took over or the repository could not be reached; in
			// that case initServerConnection is skipped.
			boolean dataServerInit = dataServerInit();

			//now close splash
			synchronized (splashLock)
			{
				// Closed here before the connection step, because that step may open the
				// multi-developer login dialog.
				if (splash != null)
				{
					splash.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					splash.close();
					splash = null;
				}
			}

			// A 500 ms pause between closing the splash and starting the connection.
			Thread.sleep(500);

			setSystemProperty(TEXTS[146], TEXTS[143]);

			//now do data init
			if (dataServerInit) initServerConnection();
		}
		catch (Exception e)
		{
			// Both a fixed message and the exception are logged; the exception is not rethrown, so
			// startup just stops here.
			Debug.error(TEXTS[145]);
			Debug.error(e);
		}
		finally
		{
			//now close splash
			synchronized (splashLock)
			{
				// Reached on both success and failure; after the earlier close this finds null and
				// does nothing.
				if (splash != null)
				{
					splash.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					splash.close();
					splash = null;
				}
			}
		}
	}

	/**
	 * Lets a caller provide settings before startup, in which case initSettings skips loading them
	 * from file.
	 */
	public void setSettings(Settings settings)
	{
		this.settings = settings;
	}

	/**
	 * Loads settings only when none were injected, reading the settings file from the directory
	 * named by a system property. When that property is absent, File with a null parent resolves
	 * the file name against the working directory.
	 */
	protected void initSettings() throws Exception
	{
		if (settings == null)
		{
			File file = new File(getSystemProperty(TEXTS[144]), Settings.getFileName());
			settings = Settings.getDefaultSettings();
			((Settings)settings).loadFromFile(file);
		}
		// Records the settings directory inside the settings themselves, but only when the system
		// property is present.
		if (getSystemProperty(TEXTS[144]) != null) settings.put(TEXTS[221], getSystemProperty(TEXTS[144]));
	}

	protected void createSecurityManager() throws SecurityException
	{
		// Wraps whatever security manager is already installed; System.setSecurityManager throws
		// SecurityException if the current manager refuses the replacement, and startupApplication
		// catches that.
		securityManager = new DeveloperSecurityManager(System.getSecurityManager());
		System.setSecurityManager(securityManager);
	}


	/**
	 * Initialize the split pane and add it to the container frame
	 */
	@Override
	protected void initSplitPane()
	{
		// The superclass builds mainPanel first; it then becomes the left component, and the thin,
		// non-expandable divider matches the state with no properties view attached.
		super.initSplitPane();

		// create split pane
		splitPane = new com.pritalia.j2db.develop.property.PropertySplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setLeftComponent(mainPanel);
		splitPane.setDividerSize(1);
		splitPane.setOneTouchExpandable(false);

		// A constraint key of length zero is passed as null, so the content pane uses its default
		// placement.
		mainFrame.getContentPane().add(splitPane, TEXTS[0].length() == 0 ? null : TEXTS[0]);
	}

	/**
	 * Always closes the splash first so it cannot cover the dialog. The dialog opens only when the
	 * flag allows it, and the flag is reset to true afterwards whether or not the dialog was
	 * shown.
	 */
	@Override
	public void openSolutionDialog()
	{
		synchronized (splashLock)
		{
			if (splash != null)
			{
				splash.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				splash.close();
				splash = null;
			}
		}
		if (solutionDialogAllowed)
		{
			super.openSolutionDialog();
		}

		solutionDialogAllowed = true;
	}

	/**
	 * Create/connect to remote or locale repository
	 */
	public void showRespositoryDialog()
	{
		// Clearing the flag while the repository dialog runs stops nested openSolutionDialog calls
		// from opening the solution dialog; the dialog window is created once, registered under a
		// key, and reused on later calls.
		solutionDialogAllowed = false;

		RepositoryDialog window = (RepositoryDialog)getWindow(TEXTS[27]);
		if (window == null)
		{
			window = new RepositoryDialog(this);
			registerWindow(TEXTS[27], window);
		}
		window.showDialog();

		solutionDialogAllowed = true;
	}

	/**
	 * register multi developer
	 */
	private boolean registerMultiDeveloper(String nickName, String serverAddress, UUID developerId)
	{
		// Only creates and exports a new MultiDeveloper when the field is null or holds a
		// LocalMultiDeveloper, so repeated registrations reuse the already exported object.
		// Returns false after logging if the export fails, or after reporting if the lookup or
		// registration fails; settings and the status label are updated only on success.
		if (!(multiDeveloper instanceof MultiDeveloper))
		{
			multiDeveloper = new MultiDeveloper(this, nickName);
			try
			{
				// Port 0 lets RMI pick an anonymous port for the exported object.
				UnicastRemoteObject.exportObject((MultiDeveloper)multiDeveloper, 0);
			}
			catch (RemoteException e)
			{
				Debug.error(e);
				return false;
			}
		}

		// The RMI URL is the server address placed between two fixed text parts.
		String url = TEXTS[38] + serverAddress + TEXTS[37];
		try
		{
			// The lookup and registration share one catch, so a failure in either reports the
			// address and leaves multiServer as whatever the lookup gave.
			multiServer = (IMultiServer)Naming.lookup(url);
			multiServer.registerDeveloper((IMultiDeveloper)multiDeveloper, developerId, ClientVersion.getReleaseNumber());
		}
		catch (Exception e)
		{
			reportError(TEXTS[34] + serverAddress, e);
			return false;
		}

		// Settings are written only after a successful remote registration.
		Zk_setMultiProperties();

		updateMultiStatus(serverAddress, nickName);
		return true;
	}

	private void Zk_setMultiProperties()
	{
		// Writes three fixed setting values; the third key is set to an empty value.
		settings.setProperty(TEXTS[33], TEXTS[2]);
		settings.setProperty(TEXTS[35], TEXTS[2]);
		settings.setProperty(TEXTS[36], "");
	}

	protected void updateMultiStatus(String serverAddress, String nickName)
	{
		// The label shows the off icon and tooltip whenever no multi server is connected;
		// otherwise the tooltip is built from the server address and nickname.
		if (multiServer == null)
		{
			multiModeLabel.setIcon(multiOffIcon);
			multiModeLabel.setToolTipText(TEXTS[75]);
		}
		else
		{
			multiModeLabel.setIcon(loadImage(TEXTS[78]));
			multiModeLabel.setToolTipText(TEXTS[77] + serverAddress + TEXTS[76] + nickName + TEXTS[79]);
		}
	}


	@Override
	protected void checkDuplicateNames(Solution obj)
	{
		try
		{
			// Saves the solution name in settings and writes the settings file before any checks
			// run; a failure here is only logged and the checks still run.
			getSettings().put(TEXTS[63], obj.getName());
			((Settings)getSettings()).save();

			// With the design flag on, argument handling runs again with no arguments.
			if (Utils.getAsBoolean(getSettings().getProperty(TEXTS[62], TEXTS[16])))
			{
				handleArguments(null);
			}
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}

		// The superclass check runs before this class's own scan, and the table-sync flag is only
		// cleared once it is done.
		super.checkDuplicateNames(obj);

		// createDebuggerPanel polls this flag; notify wakes only one waiting thread, and any other
		// waiters see the cleared flag at their next one-second timeout.
		tableSyncPending = false;

		// resume threads waiting for the table synchronization
		synchronized (syncNotifier)
		{
			syncNotifier.notify();
		}

		// now do additional checks;
		try
		{
			// Tables and table children queued here are deleted only after the whole scan, so
			// deletion never disturbs the iteration over the object list.
			List toDelete = new ArrayList();
			StringBuffer dups = new StringBuffer();
			ScriptNameValidator validator = (ScriptNameValidator)getNameValidator();
			Object object = null;
			IPersist persist = null;

			Iterator it = flattenedSolution.getAllObjectsAsList().iterator();
			// Objects already reported as the other side of a conflict go here and are skipped
			// when the loop reaches them, so each pair is reported once. Example: forms A (id 1)
			// and A (id 2); visiting id 1 finds id 2 and records it, so id 2 is skipped later.
			ArrayList scanList = new ArrayList();
			while (it.hasNext())
			{
				persist = (IPersist)it.next();

				if (scanList.contains(persist)) continue;

				// check for dups
				if (persist instanceof com.pritalia.j2db.persistence.ISupportName)
				{
					com.pritalia.j2db.persistence.ISupportName pi = (com.pritalia.j2db.persistence.ISupportName)persist;

					// Forms, relations, global variables and methods are each checked against the
					// validator with their own search context; when content matches (checked for
					// all but forms), the pair counts as no conflict.
					if (persist instanceof Form)
					{
						object = validator.findDuplicate(pi.getName(), persist.getID(), new com.pritalia.j2db.persistence.ValidatorSearchContext(persist, 3));
						if (object != null)
						{
							dups.append(TEXTS[72] + pi.getName() + TEXTS[61] + ((Solution)persist.getRootObject()).getName() + TEXTS[55] + object + "");
							if (object instanceof IPersist)
							{
								dups.append(TEXTS[43] + ((Solution)((IPersist)object).getRootObject()).getName());
							}
							dups.append(TEXTS[53]);
							scanList.add(object);
						}
					}

					if (persist instanceof Relation)
					{
						object = validator.findDuplicate(pi.getName(), persist.getID(), new com.pritalia.j2db.persistence.ValidatorSearchContext(22));
						if (object != null)
						{
							Relation persistRelation = (Relation)persist;

							// equal relations (for example from a module) are no conflict
							if (!persistRelation.contentEquals(object))
							{
								// Each report line names the object, its solution, the conflicting
								// object and, when that object is a persist, its solution too.
								dups.append(TEXTS[60] + pi.getName() + TEXTS[61] + ((Solution)persist.getRootObject()).getName() + TEXTS[55] +
									object + "");
								if (object instanceof IPersist)
								{
									dups.append(TEXTS[43] + ((Solution)((IPersist)object).getRootObject()).getName());
								}
								dups.append(TEXTS[53]);
								scanList.add(object);
							}
						}
					}

					if (persist instanceof ScriptVariable)
					{
						// The context is built from Boolean.TRUE and the type id of this object.
						object = validator.findDuplicate(pi.getName(), persist.getID(), new com.pritalia.j2db.persistence.ValidatorSearchContext(
							Boolean.TRUE, persist.getTypeID())); // global variable in this solution
						if (object != null)
						{
							ScriptVariable persistScriptVariable = (ScriptVariable)persist;

							if (!persistScriptVariable.contentEquals(object))
							{
								dups.append(TEXTS[64] + pi.getName() + TEXTS[51] + ((Solution)persist.getRootObject()).getName() +
									TEXTS[55] + object + "");
								if (object instanceof IPersist)
								{
									dups.append(TEXTS[43] + ((Solution)((IPersist)object).getRootObject()).getName());
								}
								dups.append(TEXTS[65]);
								scanList.add(object);
							}
						}
					}

					if (persist instanceof ScriptMethod)
					{
						object = validator.findDuplicate(pi.getName(), persist.getID(), new com.pritalia.j2db.persistence.ValidatorSearchContext(persist.getTypeID()));
						if (object != null)
						{
							ScriptMethod persistScriptMethod = (ScriptMethod)persist;
							if (!persistScriptMethod.contentEquals(object))
							{
								dups.append(TEXTS[50] + pi.getName() + TEXTS[61] + ((Solution)persist.getRootObject()).getName() +
									TEXTS[45] + object + "");
								if (object instanceof IPersist)
								{
									dups.append(TEXTS[43] + ((Solution)((IPersist)object).getRootObject()).getName());
								}
								dups.append(TEXTS[53]);
								scanList.add(object);
							}
						}
					}

					// Value lists are compared by scanning every value list of the flattened
					// solution by name and id, not through the validator; a list never matches
					// itself because the ids must differ.
					if (persist instanceof ValueList)
					{
						ValueList persistValueList = (ValueList)persist;
						Iterator duplicateList = flattenedSolution.getValueLists(false);
						while (duplicateList.hasNext())
						{
							ValueList possibleDuplicate = (ValueList)duplicateList.next();
							if (possibleDuplicate.getName().equals(persistValueList.getName()))
							{
								if (possibleDuplicate.getID() != persistValueList.getID())
								{
									if (!persistValueList.contentEquals(possibleDuplicate))
									{
										dups.append(TEXTS[52] + persistValueList.getName() + TEXTS[69] +
											((Solution)persistValueList.getRootObject()).getName() + "");
										dups.append(TEXTS[46] + ((Solution)possibleDuplicate.getRootObject()).getName());
										dups.append(TEXTS[53]);
										scanList.add(possibleDuplicate);
									}
								}
							}
						}
					}
				}
				else if (persist instanceof TableNode)
				{
					// Tables are handled only in the branch for objects without a name; their
					// children are checked for duplicates against the table.
					TableNode table = (TableNode)persist;
					Iterator dataProviders = table.getAllObjects();
					IServer server = serverManager.getServer(table.getServerName());

					// check if table exists
					boolean tableRemove = false;
					boolean orphanObjects = false;
					// Missing-table handling only applies to tables owned by the solution being
					// checked, not to those from modules.
					if (table.getRootObject() == obj)
					{
						// A table node with children or any event method is kept unless its server
						// or table is missing and the user agrees to removal. A node with no
						// children and no event methods is always marked for removal without
						// asking.
						if (dataProviders.hasNext() ||
							table.getOnDeleteMethodID() != 0 ||
							table.getOnInsertMethodID() != 0 || table.getOnUpdateMethodID() != 0)
						{
							if (server == null)
							{
								// The first option is the removal choice, followed by the known
								// server names; the identity comparison with options[0] below
								// relies on that order.
								Object[] options = Utils.arrayInsert(serverManager.getServerNames(true, false, true, false), new String[] { TEXTS[59] +
									table.getTableName() }, 0, 1);
								Object option = JOptionPane.showInputDialog(getMainApplicationFrame(),
									TEXTS[73] + table.getServerName() + TEXTS[68] + table.getTableName() + TEXTS[67],
									TEXTS[58], JOptionPane.WARNING_MESSAGE, null, options, options[0]);
								// A cancelled dialog returns null, and the table's children are
								// then reported as orphans instead of being removed or moved.
								if (option == null)
								{
									orphanObjects = true;
								}
								else if (option == options[0])
								{
									// Removal is chosen when the user picks the first option.
									tableRemove = true;
								}
								else
								{
									// new server
									table.setServerName((String)option);
								}
							}
							else if (server.getTable(table.getTableName()) == null)
							{
								// The server exists but the table does not; Yes queues the table
								// for removal and No reports its children as orphans.
								int result = JOptionPane.showConfirmDialog(getMainApplicationFrame(), TEXTS[57] + table.getTableName() +
									TEXTS[56], TEXTS[49],
									JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
								if (result == JOptionPane.YES_OPTION)
								{
									tableRemove = true;
								}
								else
								{
									orphanObjects = true;
								}
							}
						}
						else if (table.getOnInsertMethodID() == 0 &&
							table.getOnUpdateMethodID() == 0 &&
							table.getOnDeleteMethodID() == 0)
						{
							tableRemove = true;
						}
					}

					// Every named child is either queued for removal, reported as an orphan, or
					// checked for duplicates, in that order of precedence.
					while (dataProviders.hasNext())
					{
						IPersist tableChild = (IPersist)dataProviders.next();

						if (tableChild instanceof com.pritalia.j2db.persistence.ISupportName)
						{
							com.pritalia.j2db.persistence.ISupportName pi = (com.pritalia.j2db.persistence.ISupportName)tableChild;

							if (tableRemove)
							{
								// Children are queued before their table, which is added after
								// this loop, so deletion runs children first and the table last.
								toDelete.add(tableChild);
								continue;
							}
							// check orphans
							if (orphanObjects)
							{
								// Orphans are reported without a duplicate check and are never
								// deleted automatically.
								dups.append(TEXTS[44] + pi.getName() + TEXTS[48] + table.getServerName() + "" + table.getTableName() +
									TEXTS[54]);
								dups.append(TEXTS[43] + ((Solution)tableChild.getRootObject()).getName());
								dups.append(TEXTS[53]);
								continue;
							}

							// check for duplicates
							if (tableChild instanceof AggregateVariable)
							{
								// Aggregates and calculations are checked against the table of the
								// node and the child's type id; unlike the solution-level checks,
								// conflicting objects are not added to the skip list.
								object = validator.findDuplicate(pi.getName(), tableChild.getID(), new com.pritalia.j2db.persistence.ValidatorSearchContext(
									table.getTable(),
									tableChild.getTypeID()));
								if (object != null)
								{
									AggregateVariable persistAggregateVariable = (AggregateVariable)tableChild;
									if (!persistAggregateVariable.contentEquals(object))
									{
										dups.append(TEXTS[42] + pi.getName() + TEXTS[48] + table.getServerName() + "" + table.getTableName() +
											TEXTS[55] + object + "");
										if (object instanceof IPersist)
										{
											dups.append(TEXTS[43] + ((Solution)((IPersist)object).getRootObject()).getName());
										}
										dups.append(TEXTS[53]);
									}
								}
							}
							else if (tableChild instanceof ScriptCalculation)
							{
								object = validator.findDuplicate(pi.getName(), tableChild.getID(), new com.pritalia.j2db.persistence.ValidatorSearchContext(
									table.getTable(),
									tableChild.getTypeID()));
								if (object != null)
								{
									ScriptCalculation persistScriptCalculation = (ScriptCalculation)tableChild;
									if (!persistScriptCalculation.contentEquals(object))
									{
										dups.append(TEXTS[70] + pi.getName() + TEXTS[48] + table.getServerName() + "" + table.getTableName() +
											TEXTS[66] + ((Solution)tableChild.getRootObject()).getName() + "");
										if (object instanceof IPersist)
										{
											dups.append(TEXTS[47] + ((Solution)((IPersist)object).getRootObject()).getName() + "");
										}
										dups.append(TEXTS[53]);
									}
								}
							}
						}
					}
					// The table itself is queued only after its children.
					if (tableRemove)
					{
						toDelete.add(table);
					}
				}
			}

			// report errors
			if (dups.length() != 0)
			{
				// A header is prepended only when at least one problem line was collected, and
				// everything goes out as one error report.
				dups.insert(0, TEXTS[41]);
				reportError(TEXTS[71], dups.toString());
			}

			// objects are only dropped automatically on the latest release
			if (toDelete.size() != 0 && obj.getChangeHandler().isLatestRelease())
			{
				// Queued objects are deleted only when the solution is on its latest release;
				// otherwise the list is dropped and nothing is removed.
				for (int i = 0; i < toDelete.size(); i++)
				{
					// Each object is deleted through the repository of its own root object, which
					// may be a module and not the solution being checked.
					persist = (IPersist)toDelete.get(i);
					((IDeveloperRepository)persist.getRootObject().getRepository()).deleteObject(persist);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure during the scan ends it with one report; lines collected so far are not
			// shown and no queued deletion runs.
			reportError(TEXTS[74], e);
		}
	}

	public int getApplicationType()
	{
		// Returns the fixed application type code 3.
		return 3;
	}

	protected ILAFManager createLAFManager()
	{
		// Gives the developer its own look-and-feel manager built from the same settings.
		return new com.pritalia.j2db.runtime.DeveloperLAFManager(settings);
	}

	protected void initServerManager()
	{
		// Only builds the manager; servers are loaded later in dataServerInit or
		// startOrCreateRepository.
		serverManager = new ServerManager(settings);
	}

	@Override
	public boolean applicationInit()
	{
		// After the base initialisation, the design flag opens the solution dialog through the
		// command manager; the startup task is queued on the thread pool, so it runs
		// asynchronously after this returns.
		boolean result = super.applicationInit();

		if (Utils.getAsBoolean(settings.getProperty(TEXTS[62], TEXTS[16])))
			getCmdManager().executeCmd(new com.pritalia.j2db.develop.cmd.CmdOpenSolutionDialog(this, false), null);


		pluginAccess = new DeveloperPluginAccess(this);

		getThreadPool().addTask(new StartupTask(this));

		return result;
	}

	/**
	 * Create/connect the data servers (database/repository and data connections)
	 */
	@Override
	public boolean dataServerInit() throws Exception
	{
		// blockGUI here is always paired with releaseGUI in the finally block, on every return
		// path including early ones.
		blockGUI(TEXTS[151]);
		try
		{
			// get a list of known servers, testing if the server(s) are available will come later on.
			try
			{
				// Loads the list of known servers without testing them; connectivity is checked
				// later in connectRepositoryServer.
				serverManager.load();
				// First-run setup runs only once per settings; if createALL returns true, this
				// returns false and startup skips the connection step.
				if (!FirstRunSetup.testIfDoneAlready(settings))
				{
					if (FirstRunSetup.createALL(this))
					{
						return false;
					}
				}
			}
			catch (Exception e)
			{
				// The report names the settings file, because that file is where the server list
				// comes from.
				reportError(TEXTS[152] + Settings.FILE_NAME, e);
				return false;
			}

			// Without a reachable repository server the base data setup never runs.
			if (!connectRepositoryServer()) return false;

			// basic setup
			return super.dataServerInit();
		}
		finally
		{
			releaseGUI();
		}
	}

	private boolean isWebServerEnabled()
	{
		// The web server flag uses the same default string as the other boolean settings.
		return Utils.getAsBoolean(getSettings().getProperty(TEXTS[92], TEXTS[16]));
	}

	protected boolean createSQLEngine()
	{
		// Creates the engine at most once, because later calls from initServerConnection and
		// startOrCreateRepository see it is already set. A creation failure is reported and gives
		// false, and the engine stays null.
		boolean result = true;
		try
		{
			if (sqlEngine == null)
			{
				sqlEngine = new DataServerImpl(serverManager, getThreadPool(), settings, true);
				// Listeners are told about a new engine only when one was actually created here.
				J2DBGlobals.firePropertyChange(this, TEXTS[148], null, sqlEngine);
			}
		}
		catch (Exception e)
		{
			reportError(TEXTS[149], e);
			result = false;
		}
		return result;
	}


	@Override
	protected boolean initServerConnection()
	{
		// Every developer step depends on the base connection succeeding; when it fails, the base
		// result is returned unchanged.
		boolean retval = super.initServerConnection();
		if (retval)
		{
			try
			{
				// create the new SQL engine
				createSQLEngine();
				// startup the rest of the server activities
				ApplicationServer.initFromDeveloper(this, isWebServerEnabled(), multiServer == null);
				// The engine result is ignored and the application server is started with a flag
				// saying whether this is single-developer mode; any exception here ends with a
				// report and false.
				ApplicationServer.getInstance().setClientId(getClientID());
			}
			catch (Exception e)
			{
				reportError(TEXTS[96], e);
				return false;
			}

			// The login loop runs only when no multi server is connected yet and the repository
			// carries a multi-developer UUID.
			boolean loginOk = true;
			if (multiServer == null)
			{
				try
				{
					Repository rep = (Repository)getRepository();
					UUID multiDeveloperUUID = rep.getMultiDeveloperUUID();
					// The splash is closed under the shared lock before the login dialog opens, so
					// it cannot hide the dialog.
					if (multiDeveloperUUID != null) // null if solution is not a multi-developer solution
					{
						// close the splash screen so it cannot hide the login dialog
						synchronized (splashLock)
						{
							if (splash != null)
							{
								splash.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
								splash.close();
								splash = null;
							}
						}
						// The last developer name saved in settings pre-fills the login dialog.
						String developerName = settings.getProperty(TEXTS[97]);
						LoginDialog loginDialog = new LoginDialog(getMainApplicationFrame(), this,
							TEXTS[95], false);

						// Repeats until the user cancels, which sets loginOk to false, or until
						// the password check passes. A wrong password loops back with the name
						// that was typed.
						do
						{
							Object[][] userInfo = new Object[1][];
							// The dialog runs on the event thread through invokeAndWait, and the
							// result is returned in the one-element array.
							invokeAndWait(new LoginDialogRunner(this, userInfo, loginDialog, developerName));
							if (userInfo[0] == null)
							{
								loginOk = false;
								break;
							}

							developerName = (String)userInfo[0][0];
							// A non-null result from the user manager means the name and password
							// matched.
							if (ApplicationServer.getInstance().getUserManager().checkPasswordForUserName(getClientID(), developerName, (String)userInfo[0][1]) != null)
							{
								// The stored address is split into a server name and a numeric
								// port; a malformed port makes Integer.parseInt throw, and the
								// outer catch treats that as a failed login.
								String address = rep.getMultiDeveloperAddress();
								String serverName = address.substring(0, address.indexOf(""));
								int serverPort = Integer.parseInt(address.substring(address.indexOf("") + 1));
								boolean connectBackTo = rep.getMultiDeveloperTwoWay();
								settings.setProperty(TEXTS[97], developerName);

								// Connects to the data server first, then registers this developer
								// with the multi server at the same address.
								connectToServer(serverName, serverPort, false, connectBackTo, false);
								if (!registerMultiDeveloper(developerName, address, multiDeveloperUUID))
								{
									loginOk = false;
									break;
								}
								// When the server connects back, a web server setting still at its
								// default is switched to the other value.
								if (connectBackTo && getSettings().getProperty(TEXTS[92], TEXTS[16]).equals(TEXTS[16]))
								{
									getSettings().setProperty(TEXTS[92], TEXTS[2]);
								}
								break; // ok
							}
						}
						while (true);
					}
				}
				catch (Exception e)
				{
					Debug.error(e);
					loginOk = false;
				}

				// On failure the failure message is shown on the event thread, listeners are told
				// the repository is gone, the repository-init action is disabled, and the method
				// returns false.
				if (!loginOk)
				{
					invokeAndWait(new LoginFailedRunner(this));
					J2DBGlobals.firePropertyChange(this, TEXTS[31], repository, null);
					Action repositoryInitCmd = getCmdManager().getRegisteredAction(TEXTS[94]);
					if (repositoryInitCmd != null) repositoryInitCmd.setEnabled(false);

					return false;
				}
			}


			try
			{
				//only start web server if enabled:
				if (isWebServerEnabled())
				{
					// The web server starts only when enabled; a failure makes the result false
					// but does not undo the steps already done.
					ApplicationServer.getInstance().startWebServer();
				}
			}
			catch (Exception ex)
			{
				reportError(TEXTS[93], ex);
				retval = false;
			}
		}
		return retval;
	}

	/**
	 * Loads an image from the developer images, falls back to the client images.
	 */
	@Override
	public ImageIcon loadImage(String name)
	{
		// Looks in the developer resource folder first, and only when nothing is found there falls
		// back to the superclass lookup. The icon description is the interned external form of the
		// URL.
		URL url = J2DBDeveloper.class.getResource(TEXTS[32] + name);
		if (url != null)
		{
			return new ImageIcon(url, url.toExternalForm().intern());
		}
		return super.loadImage(name);
	}

	/**
	 * Creates the DebuggerPanel
	 */
	protected void createDebuggerPanel()
	{
		// Waits while table synchronisation is pending, waking at least once a second or when
		// checkDuplicateNames notifies. An interrupt is only logged, so the loop keeps waiting
		// until the flag is cleared.
		while (tableSyncPending)
		{
			synchronized (syncNotifier)
			{
				try
				{
					// wait for table synchronizing to complete before loading DebuggerPanel
					syncNotifier.wait(1000);
				}
				catch (InterruptedException e)
				{
					Debug.log(TEXTS[150], e);
				}
			}
		}
		// Created under scriptEngineLock, so concurrent callers get one panel; it uses whichever
		// debugger action is current.
		synchronized (scriptEngineLock)
		{
			if (scriptEngine == null)
			{
				scriptEngine = new DebuggerPanel(this, debuggerAction);
			}
		}
	}

	public String getApplicationName()
	{
		// The name depends on the same design flag that controls the design actions.
		if (Utils.getAsBoolean(settings.getProperty(TEXTS[62], TEXTS[16])))
		{
			return TEXTS[215];
		}
		return TEXTS[216];
	}

	public JMenu getPluginsMenu()
	{
		return pluginsMenu;
	}

	@Override
	protected JMenuBar createMenuBar(Map actions)
	{
		// The plugins submenu is added only when both the tools menu and the plugins action exist;
		// pluginsMenu stays null otherwise.
		JMenuBar mb = super.createMenuBar(actions);
		if (toolsMenu != null)
		{
			Action a = (Action)actions.get(TEXTS[100]);

			if (a != null)
			{
				toolsMenu.addSeparator();
				pluginsMenu = (JMenu)toolsMenu.add(new JMenu(a));
			}
		}
		return mb;
	}

	@Override
	protected void addToolbars(SortedList toolbars, Map actions)
	{
		// With the design flag on, four toolbars are added, each with its position and visibility
		// read from settings under the same keys shutDown writes.
		super.addToolbars(toolbars, actions);

		if (Utils.getAsBoolean(settings.getProperty(TEXTS[62], TEXTS[16])))
		{
			Toolbar standardToolbar = new Toolbar(TEXTS[14], TEXTS[104], true);
			addToolbarActions(standardToolbar, actions);
			int x = Utils.getAsInteger(settings.getProperty(TEXTS[6], ""));
			int y = Utils.getAsInteger(settings.getProperty(TEXTS[12], ""));
			boolean visible = Utils.getAsBoolean(settings.getProperty(TEXTS[8], TEXTS[16]));
			toolbars.add(new com.pritalia.j2db.util.toolbar.ToolbarInfo(x, y, visible, standardToolbar));

			Toolbar modesToolbar = new Toolbar(TEXTS[10], TEXTS[102], true);
			addModeButtons(modesToolbar, actions);
			x = Utils.getAsInteger(settings.getProperty(TEXTS[7], ""));
			y = Utils.getAsInteger(settings.getProperty(TEXTS[3], ""));
			// The modes toolbar is visible only when its setting says so and filter bit 2 is
			// clear; e.g. filter 1 gives 1 & 2 = 0, so the setting decides.
			visible = Utils.getAsBoolean(settings.getProperty(TEXTS[19], TEXTS[16])) && (filter & 2) != 2;
			toolbars.add(new com.pritalia.j2db.util.toolbar.ToolbarInfo(x, y, visible, modesToolbar));

			Toolbar alignToolbar = new Toolbar(TEXTS[1], TEXTS[103], true);
			addAlignButtons(alignToolbar, actions);
			x = Utils.getAsInteger(settings.getProperty(TEXTS[5], ""));
			y = Utils.getAsInteger(settings.getProperty(TEXTS[4], ""));
			visible = Utils.getAsBoolean(settings.getProperty(TEXTS[13], TEXTS[16]));
			toolbars.add(new com.pritalia.j2db.util.toolbar.ToolbarInfo(x, y, visible, alignToolbar));

			Toolbar distributeToolbar = new Toolbar(TEXTS[18], TEXTS[101], true);
			addDistributeButtons(distributeToolbar, actions);
			x = Utils.getAsInteger(settings.getProperty(TEXTS[11], ""));
			y = Utils.getAsInteger(settings.getProperty(TEXTS[15], ""));
			visible = Utils.getAsBoolean(settings.getProperty(TEXTS[9], TEXTS[16]));
			toolbars.add(new com.pritalia.j2db.util.toolbar.ToolbarInfo(x, y, visible, distributeToolbar));
		}
	}

	// order is important if the toolbar has buttons instead of actions
	private void addDistributeButtons(Toolbar toolBar, Map actions)
	{
		// Actions missing from the map are skipped, and the remaining buttons keep this order; the
		// keys match the distribute actions registered in createActionMap.
		Action action = null;
		ToolbarToggleButton button = null;

		action = (Action)actions.get(TEXTS[20]);
		if (action != null) toolBar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[25]);
		if (action != null) toolBar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[22]);
		if (action != null) toolBar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[21]);
		if (action != null) toolBar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[23]);
		if (action != null) toolBar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[24]);
		if (action != null) toolBar.add(new ToolbarButton(action));
	}

	/*
	 * Order is important if the toolbar has buttons instead of actions.
	 */
	private void addAlignButtons(Toolbar toolBar, Map actions)
	{
		// Same pattern as addDistributeButtons, using the keys of the five align actions from
		// createActionMap.
		Action action = null;
		ToolbarToggleButton button = null;

		action = (Action)actions.get(TEXTS[88]);
		if (action != null) toolBar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[86]);
		if (action != null) toolBar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[85]);
		if (action != null) toolBar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[87]);
		if (action != null) toolBar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[84]);
		if (action != null) toolBar.add(new ToolbarButton(action));
	}

	protected IFormManager createFormManager()
	{
		// The editor is created here as a side effect, before the design form manager, so anything
		// that later uses editor relies on this method having run.
		editor = new Editor(this);
		return new DesignFormManager(this, mainPanel);
	}

	protected IBeanManager createBeanManager()
	{
		// Returns the manager right away while the beans load in a thread pool task, so callers
		// may use it before loading has finished.
		final com.pritalia.j2db.runtime.DeveloperBeanManager bm = new com.pritalia.j2db.runtime.DeveloperBeanManager(settings,
			getPluginManager().getClassLoader());

		// load the beans async
		getThreadPool().addTask(new BeanLoaderTask(this, bm));
		return bm;
	}

	@Override
	protected Map createActionMap()
	{
		// The design-only actions below are added only when the design flag is set; the actions
		// after that block are always registered, and the toolbar builders look up the same keys.
		Map actions = super.createActionMap();

		if (Utils.getAsBoolean(settings.getProperty(TEXTS[62], TEXTS[16])))
		{
			actions.put(TEXTS[184], new com.pritalia.j2db.develop.cmd.CmdScriptBrowser(this));
			actions.put(TEXTS[183], new com.pritalia.j2db.develop.cmd.CmdSearcher(this));
			actions.put(TEXTS[125], new com.pritalia.j2db.develop.cmd.CmdNew(this));
			actions.put(TEXTS[198], new com.pritalia.j2db.develop.cmd.CmdOpen(this));
			actions.put(TEXTS[195], new com.pritalia.j2db.develop.cmd.CmdOpenRecentSolution(this));
			actions.put(TEXTS[134], new com.pritalia.j2db.develop.cmd.CmdSave(this));
			actions.put(TEXTS[127], new com.pritalia.j2db.develop.cmd.CmdRun(this));
			actions.put(TEXTS[136], new com.pritalia.j2db.develop.cmd.CmdStartWeb(this));
			actions.put(TEXTS[128], new com.pritalia.j2db.develop.cmd.CmdExit(this));
			actions.put(TEXTS[126], new com.pritalia.j2db.cmd.CmdClose(this));
			actions.put(TEXTS[130], new com.pritalia.j2db.develop.cmd.CmdVersionControl(this));
			actions.put(TEXTS[122], new com.pritalia.j2db.develop.cmd.CmdDuplicate(this));
			actions.put(TEXTS[203], new com.pritalia.j2db.develop.cmd.CmdSolutionDeploy(this));
			actions.put(TEXTS[116], new com.pritalia.j2db.develop.cmd.CmdEditServices(this));
			actions.put(TEXTS[132], new com.pritalia.j2db.develop.cmd.CmdPublish(this));
			actions.put(TEXTS[121], new com.pritalia.j2db.develop.cmd.CmdObjectAdd(this));
			actions.put(TEXTS[189], new com.pritalia.j2db.develop.cmd.CmdFormVerify(this));
			actions.put(TEXTS[192], new com.pritalia.j2db.develop.cmd.CmdSolutionVerify(this));
			actions.put(TEXTS[179], new com.pritalia.j2db.develop.cmd.CmdDataProviderBrowser(this));
			actions.put(TEXTS[185], new com.pritalia.j2db.develop.cmd.CmdWebClientRun(this));
			actions.put(TEXTS[188], new com.pritalia.j2db.develop.cmd.CmdToolTips(this));
			actions.put(TEXTS[117], new com.pritalia.j2db.develop.cmd.CmdPreferencesFile(this));
			actions.put(TEXTS[133], new com.pritalia.j2db.develop.cmd.CmdHorizontalSnap(this));
			actions.put(TEXTS[193], new com.pritalia.j2db.develop.cmd.CmdOptions(this));
			actions.put(TEXTS[177], new com.pritalia.j2db.develop.cmd.CmdZoom(this));
			actions.put(TEXTS[201], new com.pritalia.j2db.develop.cmd.CmdConsole(this));
			actions.put(TEXTS[191], new com.pritalia.j2db.develop.cmd.CmdTabOrder(this));
			actions.put(TEXTS[120], new CmdPlaceBean(this));
			actions.put(TEXTS[124], new com.pritalia.j2db.develop.cmd.CmdIssueReport(this));
			actions.put(TEXTS[118], new com.pritalia.j2db.develop.cmd.CmdDocumentation(this));
			actions.put(TEXTS[137], new com.pritalia.j2db.develop.cmd.CmdForum(this));
			actions.put(TEXTS[114], new com.pritalia.j2db.develop.cmd.CmdGrid(this));
			actions.put(TEXTS[129], new com.pritalia.j2db.develop.cmd.CmdTabOrderRun(this));
			actions.put(TEXTS[135], new com.pritalia.j2db.develop.cmd.CmdRulers(this));
			actions.put(TEXTS[131], new com.pritalia.j2db.develop.cmd.CmdVerticalSnap(this));
			actions.put(TEXTS[123], new com.pritalia.j2db.develop.cmd.CmdToolbars(this));

			// align helper shared by the align and distribute actions
			CmdAlignHelper alignHelper = new CmdAlignHelper(this);
			// One align helper instance is registered and shared by every align and distribute
			// action.
			actions.put(TEXTS[187], alignHelper);
			actions.put(TEXTS[190], new com.pritalia.j2db.develop.cmd.CmdNewFigure(this));

			// Each align action gets its own numeric type code passed to CmdAlign.
			actions.put(TEXTS[88], new CmdAlign(this, 2, alignHelper));
			actions.put(TEXTS[86], new CmdAlign(this, 3, alignHelper));
			actions.put(TEXTS[85], new CmdAlign(this, 0, alignHelper));
			actions.put(TEXTS[87], new CmdAlign(this, 1, alignHelper));
			actions.put(TEXTS[84], new CmdAlign(this, 7, alignHelper));

			actions.put(TEXTS[202], new com.pritalia.j2db.develop.cmd.CmdFind(this));

			// Distribute actions
			actions.put(TEXTS[20], new CmdDistribute(this, 0, alignHelper));
			// Distribute actions follow the same pattern with their own type codes passed to
			// CmdDistribute.
			actions.put(TEXTS[25], new CmdDistribute(this, 1, alignHelper));
			actions.put(TEXTS[22], new CmdDistribute(this, 2, alignHelper));
			actions.put(TEXTS[21], new CmdDistribute(this, 4, alignHelper));
			actions.put(TEXTS[23], new CmdDistribute(this, 5, alignHelper));
			actions.put(TEXTS[24], new CmdDistribute(this, 6, alignHelper));

			// initServerConnection disables this action by key after a failed multi-developer
			// login.
			actions.put(TEXTS[94], new CmdRepositoryInit(this));

			// Debugger
			actions.put(TEXTS[98], debuggerAction = new com.pritalia.j2db.develop.cmd.CmdDebugger(this));
		}
		// These actions are registered whether or not the design flag is set.
		actions.put(TEXTS[178], new com.pritalia.j2db.develop.cmd.CmdLocalRepository(this));
		actions.put(TEXTS[186], new com.pritalia.j2db.develop.cmd.CmdOpenSolutionDialog(this, true));
		actions.put(TEXTS[197], new com.pritalia.j2db.develop.cmd.CmdPasswordManager(this));

		actions.put(TEXTS[100], new com.pritalia.j2db.develop.cmd.CmdPlugins(this));

		actions.put(TEXTS[182], new com.pritalia.j2db.develop.cmd.CmdNewSolution(this));
		actions.put(TEXTS[194], new com.pritalia.j2db.develop.cmd.CmdNewJSForm(this));
		actions.put(TEXTS[180], new com.pritalia.j2db.develop.cmd.CmdNewJSFolder(this));
		actions.put(TEXTS[200], new com.pritalia.j2db.develop.cmd.CmdNewDBForm(this));
		actions.put(TEXTS[196], new com.pritalia.j2db.develop.cmd.CmdNewDBTable(this));
		actions.put(TEXTS[181], new com.pritalia.j2db.develop.cmd.CmdNewPartialForm(this));

		actions.put(TEXTS[199], new CmdHelp(this));

		actions.put(TEXTS[115], new com.pritalia.j2db.develop.cmd.CmdImportSolution(this));
		actions.put(TEXTS[119], new com.pritalia.j2db.develop.cmd.CmdViewBeans(this));

		return actions;
	}

	/**
	 * Mode bar, but excludes the combo box!
	 */
	protected void addModeButtons(JToolBar bar, Map actions)
	{
		// The modes toolbar is built from mode objects wrapped in MultiKeyAction, not from the
		// actions map, and every creation mode is bound to editor. The bar is left disabled at the
		// end.
		final ImageIcon dis = null;

		MultiKeyAction multiKeyAction = new MultiKeyAction(this, new com.pritalia.j2db.develop.mode.ModeSelect(this),
			TEXTS[165], loadImage(TEXTS[172]));
		bar.add(new ToolbarButton(multiKeyAction));

		multiKeyAction = new MultiKeyAction(this, new ModeCreateFigure(editor),
			TEXTS[168], loadImage(TEXTS[175]));
		bar.add(new ToolbarButton(multiKeyAction));

		bar.addSeparator();

		multiKeyAction = new MultiKeyAction(this,
			new com.pritalia.j2db.develop.mode.ModeCreateRectangle(editor),
			TEXTS[159], loadImage(TEXTS[160]));
		bar.add(new ToolbarButton(multiKeyAction));

		multiKeyAction = new MultiKeyAction(this,
			new com.pritalia.j2db.develop.mode.ModeCreateTextDisplay(editor),
			TEXTS[163], loadImage(TEXTS[174]));
		bar.add(new ToolbarButton(multiKeyAction));

		multiKeyAction = new MultiKeyAction(this,
			new com.pritalia.j2db.develop.mode.ModeCreateImageDisplay(editor),
			TEXTS[164], loadImage(TEXTS[157]));
		bar.add(new ToolbarButton(multiKeyAction));

		multiKeyAction = new MultiKeyAction(this,
			new com.pritalia.j2db.develop.mode.ModeCreateField(editor),
			TEXTS[161], loadImage(TEXTS[167]));
		bar.add(new ToolbarButton(multiKeyAction));

		bar.addSeparator();

		// Label and image placement use command actions directly rather than a creation mode.
		bar.add(new ToolbarButton(new com.pritalia.j2db.develop.cmd.CmdPlaceLabel(this)));

		bar.add(new ToolbarButton(new com.pritalia.j2db.develop.cmd.CmdPlaceImage(this)));

		multiKeyAction = new MultiKeyAction(this,
			new com.pritalia.j2db.develop.mode.ModeCreateButton(editor),
			TEXTS[162], loadImage(TEXTS[158]));
		bar.add(new ToolbarButton(multiKeyAction));

		multiKeyAction = new MultiKeyAction(this,
			new com.pritalia.j2db.develop.mode.ModeCreatePortal(editor),
			TEXTS[173], loadImage(TEXTS[171]));
		bar.add(new ToolbarButton(multiKeyAction));

		multiKeyAction = new MultiKeyAction(this,
			new com.pritalia.j2db.develop.mode.ModeCreateTabPanel(editor),
			TEXTS[170], loadImage(TEXTS[166]));
		bar.add(new ToolbarButton(multiKeyAction));

		multiKeyAction = new MultiKeyAction(this, new ModeCreateFigInk(editor), TEXTS[176], loadImage(TEXTS[169]));
		bar.add(new ToolbarButton(multiKeyAction));

		bar.addSeparator();

		bar.setEnabled(false);
	}

	protected void addToolbarActions(JToolBar bar, Map actions)
	{
		// Buttons for missing actions are skipped; some keys get toggle buttons and the rest get
		// plain buttons, grouped by separators.
		Action action = null;
		ToolbarToggleButton button = null;
		action = (Action)actions.get(TEXTS[125]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[122]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[134]);
		if (action != null) bar.add(new ToolbarButton(action));

		bar.addSeparator();

		action = (Action)actions.get(TEXTS[116]);
		if (action != null) bar.add(new ToolbarToggleButton(action));

		action = (Action)actions.get(TEXTS[121]);
		if (action != null) bar.add(new ToolbarToggleButton(action));

		bar.addSeparator();

		action = (Action)actions.get(TEXTS[117]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[133]);
		if (action != null) bar.add(new ToolbarButton(action));

		bar.addSeparator();

		action = (Action)actions.get(TEXTS[132]);
		if (action != null) bar.add(new ToolbarToggleButton(action));

		action = (Action)actions.get(TEXTS[123]);
		if (action != null) bar.add(new ToolbarToggleButton(action));

		bar.addSeparator();

		action = (Action)actions.get(TEXTS[124]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[137]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[118]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[135]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[120]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[114]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[131]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[129]);
		if (action != null) bar.add(new ToolbarButton(action));

		bar.addSeparator();

		action = (Action)actions.get(TEXTS[127]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[136]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[128]);
		if (action != null) bar.add(new ToolbarButton(action));

		bar.addSeparator();

		action = (Action)actions.get(TEXTS[126]);
		if (action != null) bar.add(new ToolbarButton(action));

		bar.addSeparator();

		action = (Action)actions.get(TEXTS[130]);
		if (action != null) bar.add(new ToolbarButton(action));

		bar.addSeparator();

		action = (Action)actions.get(TEXTS[119]);
		if (action != null) bar.add(new ToolbarButton(action));

		action = (Action)actions.get(TEXTS[115]);
		if (action != null) bar.add(new ToolbarButton(action));
	}

	/**
	 * Called when the application started up and the repository server is available.
	 * Returns true if a repository exists or was created successfully.
	 */
	public boolean startOrCreateRepository(boolean createDB)
	{
		// Blocks the GUI for the whole call, and the finally block releases it on every return.
		SwingHelper.dispatchEvents(200);
		blockGUI(TEXTS[107]);
		try
		{
			// make sure repository server connection is still there
			if (repositoryServer == null)
			{
				try
				{
					// if there are no servers at all, load them now
					if (serverManager.getServerNames(true, true, false, false).length == 0)
					{
						// Servers are loaded again only when the manager has none at all.
						serverManager.load();
					}
				}
				catch (Exception e)
				{
					reportError(TEXTS[106] + Settings.FILE_NAME, e);
					return false;
				}

				// A failed connection gets a second report naming the settings file, on top of the
				// one from connectRepositoryServer.
				if (!connectRepositoryServer())
				{
					reportError(TEXTS[113] + Settings.FILE_NAME, null);
					return false;
				}
			}

			// this is already done.
			if (repository != null) return true;

			// Create tables if not created
			boolean createTables = false;
			try
			{
				// An already loaded repository returned true just before; here the repository is
				// fetched, listeners are notified and the base data setup runs, and on success a
				// RepositoryLoadedTask is queued.
				repository = repositoryServer.getRepository();
				J2DBGlobals.firePropertyChange(this, TEXTS[31], null, repository);
				boolean result = super.dataServerInit();
				if (result)
				{
					getThreadPool().addTask(new RepositoryLoadedTask(this));
				}
				return result;
			}
			catch (Exception e)
			{
				// Error codes 204 and 205 are the only cases that lead to table creation; any
				// other failure is reported and ends with false.
				boolean missingRepTables = (e instanceof RepositoryException && ((RepositoryException)e).getErrorCode() == 204);
				boolean notUpToDate = (e instanceof RepositoryException && ((RepositoryException)e).getErrorCode() == 205);
				createTables = missingRepTables || notUpToDate;

				if (!createTables)
				{
					reportError(TEXTS[109], e);
					return false;
				}

				// With createDB the user must confirm with OK before tables are created; without
				// it they are created without asking.
				if (createDB)
				{
					Debug.error(e);
					mainPanel.getToolkit().beep();

					int result = JOptionPane.showConfirmDialog(
						mainFrame,
						missingRepTables ? TEXTS[111] : TEXTS[108],
						TEXTS[112], JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
					if (result != JOptionPane.OK_OPTION)
					{
						return false;
					}

					SwingHelper.dispatchEvents(1000);
				}

				try
				{
					// After creation, this path also creates the SQL engine and starts the
					// application server in single-developer mode, then queues a
					// RepositoryCreatedTask.
					repository = repositoryServer.createRepositoryTables();

					if (createDB)
					{
						JOptionPane.showMessageDialog(
							mainFrame,
							TEXTS[110],
							TEXTS[105], JOptionPane.INFORMATION_MESSAGE);

						SwingHelper.dispatchEvents(1000);
					}

					J2DBGlobals.firePropertyChange(this, TEXTS[31], null, repository);
					boolean result = super.dataServerInit();
					if (result)
					{
						createSQLEngine();
						ApplicationServer.initFromDeveloper(this, isWebServerEnabled(), true);
						getThreadPool().addTask(new RepositoryCreatedTask(this));
					}
					return result;
				}
				catch (Exception ce)
				{
					// A failure during creation or the following setup is reported and ends with
					// false.
					reportError(TEXTS[109], ce);
					return false;
				}
			}
		}
		finally
		{
			releaseGUI();
		}
	}

	/**
	 * Create a new solution
	 *
	 * @return false when dialog cancels creation of new solution
	 */
	public boolean newSolution()
	{
		// If a solution is open and the user does not confirm with OK, this returns true and
		// nothing changes.
		if (getSolution() != null && JOptionPane.showConfirmDialog(mainFrame, TEXTS[209], TEXTS[112],
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION) return true;

		blockGUI(TEXTS[210]);
		try
		{
			// The flag stays false until the next openSolutionDialog call resets it, so the
			// solution dialog does not pop up during the close below.
			solutionDialogAllowed = false;
			// If the open solution refuses to close, this returns false; the finally block still
			// releases the GUI.
			if (!closeSolution(false, null)) return false;

			setStatusText(TEXTS[207], null);
			String solutionName = InputDialog.showInputDialog(mainFrame, TEXTS[208], TEXTS[213], "", 100, 1);
			// A cancelled or empty name ends the loop and the method returns false. A name already
			// in use shows a warning and asks again with the typed name pre-filled.
			while (solutionName != null && !"".equals(solutionName))
			{
				Solution solution = null;
				Repository repo = (Repository)repository;
				// Root objects are looked up and created with type code 43.
				if (repo.getActiveRootObject(solutionName, 43) != null)
				{
					JOptionPane.showMessageDialog(mainFrame, TEXTS[205] + solutionName + TEXTS[212], TEXTS[204],
						JOptionPane.WARNING_MESSAGE);
					solutionName = InputDialog.showInputDialog(mainFrame, TEXTS[208], TEXTS[213], solutionName, 100, 1);
				}
				else
				{
					// A new solution is saved, set as the flattened solution and run through
					// checkDuplicateNames before listeners are notified; the new-object action
					// then runs.
					solution = (Solution)repo.createNewRootObject(solutionName, 43);

					if (solution != null)
					{
						repo.updateRootObject(solution);
						getFlattenedSolution().setSolution(solution, null);
						checkDuplicateNames(solution);
					}

					J2DBGlobals.firePropertyChange(this, TEXTS[206], null, solution);
					if (solution != null)
					{
						mainFrame.setTitle(getApplicationName() + TEXTS[211] + solution.getName());
					}
					getCmdManager().executeRegisteredAction(TEXTS[125]);
					return true;
				}
			}
		}
		catch (Exception e)
		{
			reportError(TEXTS[214], e);
		}
		finally
		{
			releaseGUI();
		}
		return false;
	}

	public boolean saveSolution()
	{
		try
		{
			// The main solution is saved first, then each module. If one update throws, those
			// already saved stay saved and the method reports and returns false.
			Solution solution = getSolution();
			if (solution != null)
			{
				((Repository)repository).updateRootObject(getSolution());
				Solution[] modules = getFlattenedSolution().getModules();
				if (modules != null)
				{
					for (Solution module : modules)
					{
						((Repository)repository).updateRootObject(module);
					}
				}
				// The modification time is updated only after every update has succeeded.
				solution.updateLastModifiedTime();
			}
			return true;
		}
		catch (Exception e)
		{
			reportError(TEXTS[26], e);
		}
		return false;
	}


	/**
	 * @return true if solution is closed successfully.
	 */
	@Override
	public boolean closeSolution(boolean force, Object[] argumentsArray)
	{
		// Returns true at once when nothing is open or a close is already in progress.
		if (getSolution() == null || closingSolution) return true;

		boolean retval = true;

		Solution solution = getSolution();
		if (solution != null)
		{
			// Persist listeners are removed and the output buffer is renewed before the debugger
			// can refuse, so both happen even when the close is then cancelled.
			solution.getChangeHandler().clearAllPersistListeners();
			outputBuffer = new ArrayList();

			DebuggerPanel dbPanel = (DebuggerPanel)getScriptEngine();

			if (!dbPanel.canClose()) return false;

			// save the multi developer version before closing
			if (multiServer != null)
			{
				// In multi-developer mode the solution is saved before the base close runs.
				saveSolution();
			}


			// Cleanup below runs only when the base close succeeded; otherwise its result is
			// returned and the debugger panel is left intact.
			retval = super.closeSolution(force, argumentsArray);
			if (!retval) return retval;

			// cleanup script engine
			dbPanel.destroy();

			// The properties view is hidden and cleared, cached editor items are flushed and the
			// name validator is dropped, so nothing refers to objects of the closed solution.
			setPropertiesViewVisible(false);
			if (propertiesView != null) propertiesView.clear();
			SpecialPropertyEditorManager.flushCachedItems();
			nameValidator = null;

			getEditor().reset();

			// Create a new debugger Action instance.
			debuggerAction = new com.pritalia.j2db.develop.cmd.CmdDebugger(this);
			// A fresh debugger action replaces the old one under the same key, and the existing
			// toolbar button is rebound to its model.
			this.getCmdManager().registerAction(TEXTS[98], debuggerAction);
			if (debuggerButton != null)
			{
				debuggerButton.setModel(debuggerAction.getModel());
				debuggerButton.setAction(debuggerAction);
			}

			// If it is a multi-user solution, flush cached data
			if (multiServer != null)
			{
				// In multi-developer mode cached repository data is flushed; a failure is only
				// logged and the close still counts as successful.
				try
				{
					((Repository)getRepository()).flushAllCachedData();
				}
				catch (Exception e)
				{
					Debug.error(TEXTS[99], e);
				}
			}
		}

		return retval;
	}

	public void reportError(String dialogTitle, Object message)
	{
		// Shows the report against the main application frame.
		reportError(getMainApplicationFrame(), dialogTitle, message);
	}

	public void reportError(Component parent, String dialogTitle, Object message)
	{
		// Logs the message and beeps. The dialog gets a fixed title, shows the caller's title text
		// as its message and puts the message object in the details, hidden at first.
		Debug.error(message);
		mainPanel.getToolkit().beep();
		reportDetailMessage(parent, TEXTS[147], dialogTitle, message, false);
	}

	/**
	 * Error message displayer.
	 */
	public void reportDetailMessage(Component parent, String dialogTitle, String message, Object details, boolean showDetails)
	{
		// Uses the parent itself when it is a JFrame or JDialog, and otherwise its window
		// ancestor. A Dialog or Frame then owns the message dialog, and anything else falls back
		// to the main frame; the dialog is disposed once showMessage returns.
		JFrame frame1 = null;
		JDialog dialog1 = null;

		Window parentWindow = null;
		if (parent instanceof JFrame)
		{
			frame1 = (JFrame)parent;
			parentWindow = frame1;
		}
		else if (parent instanceof JDialog)
		{
			dialog1 = (JDialog)parent;
			parentWindow = dialog1;
		}
		else
		{
			parentWindow = SwingUtilities.getWindowAncestor(parent);
		}

		com.pritalia.j2db.util.gui.DetailMessageDialog dialog = null;
		if (parentWindow instanceof Dialog)
		{
			dialog = new com.pritalia.j2db.util.gui.DetailMessageDialog((Dialog)parentWindow, dialogTitle);
		}
		else if (parentWindow instanceof Frame)
		{
			dialog = new com.pritalia.j2db.util.gui.DetailMessageDialog((Frame)parentWindow, dialogTitle);
		}
		else
		{
			dialog = new com.pritalia.j2db.util.gui.DetailMessageDialog(getMainApplicationFrame(), dialogTitle);
		}

		dialog.showMessage(message, details, showDetails);
		dialog.dispose();
		SwingHelper.dispatchEvents(100);
	}

	public void setPropertiesViewVisible(boolean visible)
	{
		// Does nothing when the view exists and already has the requested visibility.
		if (propertiesView == null || propertiesView.isVisible() != visible)
		{

			com.pritalia.j2db.develop.selection.SelectionSet selectionSet = editor.getSelectionSet();
			// On first creation the view is registered as a selection listener; if it was asked to
			// stay hidden, the method returns before touching the split pane.
			if (propertiesView == null)
			{
				propertiesView = new PropertiesView(this);
				propertiesView.setVisible(visible);
				selectionSet.addSelectionListener(propertiesView);
				//if not visible return now
				if (!visible) return;
			}
			else
			{
				// A view that is not attached to any parent needs no removal when hiding is
				// requested.
				if (propertiesView.getParent() == null && !visible) return;
			}
			if (visible)
			{
				splitPane.setRightComponent(propertiesView);
				splitPane.setDividerSize(5);
				// The saved divider location is capped so at least 180 pixels remain for the view;
				// e.g. width 1000 with a saved location of 900 gives 820.
				int loc = Utils.getAsInteger(getSettings().getProperty(TEXTS[82], TEXTS[83]));
				int width = mainPanel.getSize().width;
				if (loc > width - 180)
				{
					loc = width - 180;
				}
				splitPane.setDividerLocation(loc);
				propertiesView.setOrientation(1);
				selectionSet.refresh();
			}
			else
			{
				// Saves the divider position before removing the view, so the next show restores
				// it.
				getSettings().setProperty(TEXTS[82], Integer.toString(splitPane.getDividerLocation()));
				splitPane.remove(propertiesView);
				splitPane.setDividerSize(1);
			}
			propertiesView.setVisible(visible);
		}
	}

	public void showPropertyInPopup(String propertyName)
	{
		// Creates the view without attaching it to the split pane, and refreshes the selection so
		// the view has content before the property is shown.
		com.pritalia.j2db.develop.selection.SelectionSet selectionSet = editor.getSelectionSet();
		if (propertiesView == null)
		{
			propertiesView = new PropertiesView(this);
			selectionSet.addSelectionListener(propertiesView);
			selectionSet.refresh();
		}
		propertiesView.showProperty(propertyName);
	}

	public void setRulersVisible(boolean b)
	{
		((DesignFormManager)formManager).setRulersVisible(b);
	}

	public void setGridVisible(boolean b)
	{
		editor.setGridVisible(b);
		// Repaints the parent of mainPanel so the grid change appears at once.
		mainPanel.getParent().repaint();
	}

	public void setSnapEnabled(boolean b)
	{
		editor.setSnapEnabled(b);
	}

	public Editor getEditor()
	{
		return editor;
	}

	public DeveloperPreferences getPreferences()
	{
		// Created on first call; the method is not synchronized.
		if (preferences == null)
		{
			preferences = new DeveloperPreferences();
		}
		return preferences;
	}

	@Override
	public boolean setUIProperty(Object key, Object value)
	{
		// After the superclass applies the property, the divider width is set again to match
		// whether a right component is attached: 5 when attached, 1 when not, as in
		// setPropertiesViewVisible.
		boolean result = super.setUIProperty(key, value);
		// resize the divider if the properties are visible/not visible
		if (splitPane != null)
		{
			if (splitPane.getRightComponent() != null)
			{
				splitPane.setDividerSize(5);
			}
			else
			{
				splitPane.setDividerSize(1);
			}
		}
		return result;
	}

	public void selectionChanged(SelectionInfo e)
	{
		// Bounds are shown only when exactly one Fig with non-null bounds is selected; any other
		// selection resets the label to a single space.
		Vector ph = e.getSelection();
		if (ph.size() == 1)
		{
			Object fig = ph.elementAt(0);
			if (fig instanceof Fig)
			{
				Rectangle r = ((Fig)fig).getBounds();
				if (r != null)
				{
					StringBuffer buf = new StringBuffer();
					buf.append(r.x);
					buf.append("");
					buf.append(r.y);
					buf.append("");
					buf.append(r.width);
					buf.append("");
					buf.append(r.height);
					buf.append(TEXTS[40]);
					// The right and bottom edges are computed; e.g. x 10, y 20, width 30, height
					// 40 gives right 40 and bottom 60.
					buf.append(r.x + r.width);
					buf.append("");
					buf.append(r.y + r.height);
					buf.append(TEXTS[39]);
					statusLabel.setText(buf.toString());
				}
			}
			else statusLabel.setText(" ");
		}
		else statusLabel.setText(" ");
	}

	@Override
	protected JPanel createStatusBar()
	{
		// errorStatus is created before the superclass builds its status bar panel.
		errorStatus = new ErrorStatus(this, null);

		final Color darkColor = UIManager.getColor(TEXTS[155]);

		final Color lightColor = UIManager.getColor(TEXTS[154]);
		JPanel panel = super.createStatusBar();

		Border border = BorderFactory.createBevelBorder(BevelBorder.LOWERED, lightColor,
			panel.getBackground(), darkColor, panel.getBackground());
		statusLabel = new JLabel();
		statusLabel.setText(" ");
		statusLabel.setToolTipText(TEXTS[153]);
		statusLabel.setAlignmentX(Component.BOTTOM_ALIGNMENT);
		statusLabel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		statusLabel.setBorder(border);
		// The label has a fixed 180 by 18 size and goes just before the last component of the
		// panel.
		statusLabel.setPreferredSize(new Dimension(180, 18));
		statusLabel.setMinimumSize(new Dimension(180, 18));
		statusLabel.setMaximumSize(new Dimension(180, 18));
		panel.add(statusLabel, panel.getComponentCount() - 1);

		// The error icon is loaded here but only appears once reportJSError sets it; until then
		// the label has no icon.
		errorLabel.setIcon(null);
		errorIcon = loadImage(TEXTS[156]);
		errorLabel.addMouseListener(new ErrorLabelMouseListener(this));

		return panel;
	}

	@Override
	public void reportJSError(String message, Object scope)
	{
		// The error is recorded, passed to the superclass, then the error state and icon are
		// switched on.
		jsErrors.put(message, scope);
		super.reportJSError(message, scope);
		errorStatus.setErrorState(true);
		errorLabel.setIcon(errorIcon);
	}

	public void output(Object obj)
	{
		// Before the debugger stream exists, output is buffered; the first write with a stream
		// flushes the buffer and sets it to null.
		if (getScriptEngine() != null)
		{
			PrintStream out = ((DebuggerPanel)getScriptEngine()).getOutputStream();
			if (out != null)
			{
				// A null buffer means it was already flushed; closeSolution replaces it with a new
				// list for the next session.
				if (outputBuffer != null)
				{
					Iterator it = outputBuffer.iterator();
					while (it.hasNext())
					{
						out.println(it.next());
					}
					outputBuffer = null;
				}
				out.println(obj);
				Debug.log(obj);
			}
			else
			{
				if (outputBuffer != null)
				{
					outputBuffer.add(obj);
					// The buffer keeps at most 1000 entries by dropping the oldest; e.g. adding
					// item 1001 removes item 0.
					if (outputBuffer.size() > 1000) outputBuffer.remove(0);
				}
				Debug.log(obj);
			}
		}
		else
		{
			Debug.log(obj);
		}
	}

	protected CommandManager createCommandManager()
	{
		// registerListeners casts cmdManager to this type, so the two must match.
		return new com.pritalia.j2db.develop.cmd.DeveloperCommandManager(this);
	}

	@Override
	protected void registerListeners()
	{
		super.registerListeners();

		// register the various listeners with SelectionSet and others...
		com.pritalia.j2db.develop.selection.SelectionSet selectionSet = editor.getSelectionSet();
		// Needs editor to be set; this frame and the command manager both listen to the same
		// selection set.
		selectionSet.addSelectionListener(this);
		selectionSet.addSelectionListener((com.pritalia.j2db.develop.cmd.DeveloperCommandManager)cmdManager);

		DeveloperPropertyListener listener = new DeveloperPropertyListener(this);

		// One property listener is registered on both this client and eventSource.
		J2DBGlobals.addPropertyChangeListener(this, listener);
		J2DBGlobals.addPropertyChangeListener(eventSource, listener);
	}

	void resetErrors()
	{
		// Counterpart of reportJSError: new empty map, no icon, error state off.
		jsErrors = new LinkedHashMap();
		errorLabel.setIcon(null);
		errorStatus.setErrorState(false);
	}

	/**
	 * Connect to the repository server.
	 */
	protected boolean connectRepositoryServer()
	{
		// Returns false when no settings exist. The server is fetched and then tested, each with
		// its own error report.
		if (settings == null) return false;

		try
		{
			// use the server manager to get the repository server
			repositoryServer = serverManager.getRepositoryServer();
		}
		catch (Exception e1)
		{
			reportError(TEXTS[219], e1);
			return false;
		}

		try
		{
			// test if the repository database connection is available
			int timeout = Utils.getAsInteger(settings.getProperty(TEXTS[217], ""));
			// The test timeout comes from settings; repositoryServer stays assigned even when this
			// test fails.
			repositoryServer.testConnection(timeout);
			// Listeners are notified only after the connection test succeeds.
			J2DBGlobals.firePropertyChange(this, TEXTS[220], null, repositoryServer);
			return true;
		}
		catch (Exception e2)
		{
			reportError(TEXTS[218], e2);
			return false;
		}
	}

	/**
	 * Loads the repository from the repository server.
	 *
	 * Returns true when it succeeds and false when it fails.
	 */
	protected boolean initRepository()
	{
		// Requires a connected repository server. Messages are loaded only after the repository is
		// set and announced.
		if (repositoryServer == null) return false;

		try
		{
			repository = repositoryServer.getRepository();
			J2DBGlobals.firePropertyChange(this, TEXTS[31], null, repository);
			Messages.load(this);
			return true;
		}
		catch (RepositoryException e)
		{
			// Codes 204 and 205 open the repository dialog in create mode; the method still
			// returns false in that case.
			if (e.getErrorCode() == 204 || e.getErrorCode() == 205)
			{
				RepositoryDialog window = (RepositoryDialog)getWindow(TEXTS[27]);
				if (window == null)
				{
					window = new RepositoryDialog(this);
					registerWindow(TEXTS[27], window);
				}
				window.showCreateDialog(true);
			}
			else
			{
				reportError(TEXTS[30], e);
			}

			return false;
		}
		catch (Exception e)
		{
			// Failures that are not RepositoryException get their own report title.
			reportError(TEXTS[29], e);
			return false;
		}
	}

	protected PreferencePanel createPreferencePanel()
	{
		return new com.pritalia.j2db.develop.preferences.DeveloperPreferencePanel(this);
	}

	@Override
	protected void addPreferencePages(com.pritalia.j2db.preference.PreferenceDialog pf)
	{
		// The four developer preference pages are added after the base pages.
		super.addPreferencePages(pf);

		pf.addPreferencePage(new com.pritalia.j2db.develop.preferences.EditorPreferencePage(this));
		pf.addPreferencePage(new com.pritalia.j2db.develop.preferences.ServerPreferencePage(pf, this));
		pf.addPreferencePage(new com.pritalia.j2db.develop.preferences.DebuggerPreferencePage(this));
		pf.addPreferencePage(new com.pritalia.j2db.develop.preferences.RepositoryPreferencePage(this));
	}

	public ServerManager getServerManager()
	{
		return serverManager;
	}

	protected boolean registerClient(IClient client) throws Exception
	{
		boolean ok = false;
		try
		{
			// retVal[0] is the client id and retVal[1] the status; registration counts as OK only
			// when the status equals Integer 0. The client id is stored even when the status is
			// not 0.
			Object[] retVal = getClientHost().register(this, getClientInfo());
			ok = Integer.valueOf(0).equals(retVal[1]);
			String clientId = (String)retVal[0];
			getClientInfo().setClientId(clientId);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		// On failure the command manager timeout is set to one hour (1000 * 60 * 60 = 3,600,000
		// ms) and the failure handler is queued on the event thread.
		if (!ok)
		{
			((CommandManager)getCmdManager()).setTimeout(1000 * 60 * 60);
			SwingUtilities.invokeLater(new RegistrationFailedRunner(this));
		}
		return ok;
	}

	/**
	 * Empty overrides, so the developer adds nothing at these hook points.
	 */
	protected void hookStartup()
	{
	}

	protected void hookShutdown() throws Exception
	{
	}

	public void disconnectedFromServer()
	{
		// Only acts in multi-developer mode. The dialog is built once and then shown on the event
		// thread: directly when already on it, otherwise through invokeLater.
		if (getMultiServer() != null)
		{
			if (disconnectDialog == null)
			{
				disconnectDialog = new JDialog(getMainApplicationFrame(), Messages.getString(TEXTS[80]), true);
				disconnectDialog.addWindowListener(new DisconnectDialogListener(this));
				disconnectDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

				disconnectDialog.getContentPane().add(new JLabel(Messages.getString(TEXTS[81])));
				disconnectDialog.pack();
			}

			Runnable showDialog = new DisconnectDialogRunner(this);
			if (isEventDispatchThread())
			{
				showDialog.run();
			}
			else
			{
				invokeLater(showDialog);
			}
		}
	}

	public void reconnectedToServer()
	{
		// Registers again with the same developer object and repository UUID; a failure shows an
		// error and forces a shutdown.
		if (getMultiServer() != null)
		{
			try
			{
				getMultiServer().registerDeveloper((IMultiDeveloper)getMultiDeveloper(), ((Repository)getRepository()).getMultiDeveloperUUID(),
					ClientVersion.getReleaseNumber());
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(getMainApplicationFrame(), TEXTS[90], TEXTS[89],
					JOptionPane.ERROR_MESSAGE);
				shutDown(true);
			}
		}
	}


	@Override
	public void shutDown(boolean force)
	{
		// If the solution refuses to close and force is false, shutdown stops with the frame still
		// visible. An exception while closing is logged and shutdown carries on.
		try
		{
			if (getSolution() != null)
			{
				if (!closeSolution(false, null) && !force)
				{
					return;
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		// The frame is hidden before settings are written and resources closed.
		mainFrame.setVisible(false);

		// store toolbar positions and visibility
		if (toolbarPanel.getToolBar(TEXTS[10]) != null)
		{
			// Each toolbar that exists has its visibility and position saved under the keys
			// addToolbars reads at startup.
			settings.setProperty(TEXTS[19],
				toolbarPanel.getToolBar(TEXTS[10]).isVisible() ? TEXTS[16] : TEXTS[2]);
			settings.setProperty(TEXTS[7], Integer.toString(toolbarPanel.getToolbarX(TEXTS[10])));
			settings.setProperty(TEXTS[3], Integer.toString(toolbarPanel.getToolbarY(TEXTS[10])));
		}

		if (toolbarPanel.getToolBar(TEXTS[14]) != null)
		{
			settings.setProperty(TEXTS[8],
				toolbarPanel.getToolBar(TEXTS[14]).isVisible() ? TEXTS[16] : TEXTS[2]);
			settings.setProperty(TEXTS[6], Integer.toString(toolbarPanel.getToolbarX(TEXTS[14])));
			settings.setProperty(TEXTS[12], Integer.toString(toolbarPanel.getToolbarY(TEXTS[14])));
		}

		if (toolbarPanel.getToolBar(TEXTS[18]) != null)
		{
			settings.setProperty(TEXTS[9],
				toolbarPanel.getToolBar(TEXTS[18]).isVisible() ? TEXTS[16] : TEXTS[2]);
			settings.setProperty(TEXTS[11], Integer.toString(toolbarPanel.getToolbarX(TEXTS[18])));
			settings.setProperty(TEXTS[15], Integer.toString(toolbarPanel.getToolbarY(TEXTS[18])));
		}

		if (toolbarPanel.getToolBar(TEXTS[1]) != null)
		{
			settings.setProperty(TEXTS[13],
				toolbarPanel.getToolBar(TEXTS[1]).isVisible() ? TEXTS[16] : TEXTS[2]);
			settings.setProperty(TEXTS[5], Integer.toString(toolbarPanel.getToolbarX(TEXTS[1])));
			settings.setProperty(TEXTS[4], Integer.toString(toolbarPanel.getToolbarY(TEXTS[1])));
		}


		ApplicationServer appServer = ApplicationServer.getInstance();
		// Web clients are alerted only when the web server is enabled and more than one client is
		// connected.
		if (isWebServerEnabled() && appServer.getNumberOfConnectedClients() > 1)
		{
			appServer.alertClients(TEXTS[17]);
		}
		// The repository and the server manager are closed in separate try blocks, so a failure in
		// one does not skip the other.
		try
		{
			if (repository != null)
			{
				((Repository)repository).close();
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		try
		{
			if (serverManager != null)
			{
				serverManager.close();
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}

		// Exit is allowed on the security manager only here, just before the superclass shutdown.
		securityManager.setExitAllowed(true);
		// The server list is saved after the manager is closed.
		serverManager.saveServers();
		if (multiServer != null)
		{
			// exit this session from the server.
			try
			{
				// In multi-developer mode this deregisters and unexports the RMI object; errors
				// are only logged.
				multiServer.deregisterDeveloper((MultiDeveloper)multiDeveloper);
				UnicastRemoteObject.unexportObject((MultiDeveloper)multiDeveloper, true);
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}

		// Always passes false to the superclass, whatever force was.
		super.shutDown(false);
	}

	public IValidateName getNameValidator()
	{
		// Built on first use. If construction fails, the error is logged, null is returned and the
		// next call tries again.
		if (nameValidator == null)
		{
			try
			{
				nameValidator = new ScriptNameValidator(getFlattenedSolution());
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
		}
		return nameValidator;
	}

	public boolean isDebuggerEnabled()
	{
		// False until an action exists; otherwise follows the selected state of its button model.
		if (debuggerAction == null) return false;
		return debuggerAction.getModel().isSelected();
	}

	public int getFilter()
	{
		return filter;
	}

	public void setFilter(int newFilter)
	{
		// The new filter is saved to settings and applied to the modes toolbar, the current
		// selection and, when present, the debugger panel.
		filter = newFilter;
		settings.setProperty(TEXTS[91], "" + filter);
		toolbarPanel.setToolbarVisible(TEXTS[10], (filter & 2) != 2);
		if (editor != null)
		{
			com.pritalia.j2db.develop.selection.SelectionSet ss = editor.getSelectionSet();
			if (ss != null)
			{
				ss.refresh();
			}
		}
		if (scriptEngine instanceof DebuggerPanel)
		{
			((DebuggerPanel)scriptEngine).applyFilter();
		}
	}

	public URL getServerURL()
	{
		try
		{
			// The URL is a fixed prefix followed by the HTTP port of the web server; a malformed
			// result is logged and null is returned.
			return new URL(TEXTS[28] + WebServer.getHTTPPort());
		}
		catch (MalformedURLException e)
		{
			Debug.error(e);
		}
		return null;
	}

	public IMultiServer getMultiServer()
	{
		return multiServer;
	}

	public MultiDeveloperAccess getMultiDeveloper()
	{
		if (multiDeveloper == null)
		{
			multiDeveloper = new LocalMultiDeveloper(this);
		}
		return multiDeveloper;
	}

	public IDeveloperRepository getDeveloperRepository()
	{
		return (IDeveloperRepository)repository;
	}

	// a hidden (empty) system property key is treated as absent: never set, read as not there
	private static String getSystemProperty(String key)
	{
		// The length check also keeps System.getProperty from throwing IllegalArgumentException on
		// a zero-length key.
		return key.length() == 0 ? null : System.getProperty(key);
	}

	private static void setSystemProperty(String key, String value)
	{
		// Same guard for writes, because System.setProperty also rejects a zero-length key.
		if (key.length() > 0) System.setProperty(key, value);
	}

	/**
	 * Prepares an encoded text constant for decoding; texts shorter than two characters get their first character masked.
	 */
	private static char[] prepareChars(String s)
	{
		// Only a one-character text is changed here, so that character is XORed twice: once with
		// 0x4e here and once with the position-0 key in decodeChars. Longer and zero-length texts
		// pass through unchanged.
		char[] chars = s.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x4e;
		}
		return chars;
	}

	/**
	 * Decodes an encoded text constant with the repeating five value key.
	 */
	private static String decodeChars(char[] chars)
	{
		// Changes the array in place: each character is XORed with one of five keys picked by
		// position modulo 5; e.g. position 7 gives 7 % 5 = 2 and takes the third case. Since XOR
		// undoes itself, applying this twice gives back the input.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 17;
					break;
				case 1 :
					key = 52;
					break;
				case 2 :
					key = 97;
					break;
				case 3 :
					key = 36;
					break;
				default :
					key = 78;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}

}
