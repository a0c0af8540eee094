package com.pritalia.j2db;

import com.pritalia.j2db.cmd.CommandManager;
import com.pritalia.j2db.cmd.ICmdManager;
import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.DataStatus;
import com.pritalia.j2db.dataprocessing.FoundSetManager;
import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRemoteRepository;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.plugins.IClientPluginAccess;
import com.pritalia.j2db.plugins.IPluginManager;
import com.pritalia.j2db.plugins.PluginManager;
import com.pritalia.j2db.preference.LocalePanel;
import com.pritalia.j2db.preference.PreferenceDialog;
import com.pritalia.j2db.preference.ThemePanel;
import com.pritalia.j2db.scripting.IExecutingEnviroment;
import com.pritalia.j2db.scripting.ScriptEngine;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServer;
import com.pritalia.j2db.server.shared.IApplicationServerAccess;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.SortedList;
import com.pritalia.j2db.util.toolbar.Toolbar;
import com.pritalia.j2db.util.toolbar.ToolbarButton;
import com.pritalia.j2db.util.toolbar.ToolbarInfo;
import com.pritalia.j2db.util.toolbar.ToolbarPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * The smart client application: holds the settings, the connection to the application server and its client host,
 * the form manager, the command manager and the thread pool, and opens and closes the solution.
 */
public class J2DBClient extends RuntimeFlags implements IUserClient
{
	public static Font smallFont = new Font("Dialog", Font.PLAIN, 10);
	public static int menuShortcutKeyMask = GraphicsEnvironment.isHeadless() ? java.awt.Event.CTRL_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

	protected Properties settings;
	protected JFrame mainFrame;
	protected JPanel mainPanel;
	protected IBasicFormManager formManager;
	protected IBeanManager beanManager;
	protected ILAFManager lafManager;
	protected ICmdManager cmdManager;
	protected IPluginManager pluginManager;
	protected Solution solution;
	protected boolean closingSolution;
	protected IExecutingEnviroment scriptEngine;
	protected FoundSetManager foundSetManager;
	protected final ModeManager modeManager = new ModeManager();
	// the dialog shown over the main window (the solution selection) and whether it still waits to be shown
	JDialog dialog;
	boolean dialogPending;
	private final CoalescingInvoker methodInvoker = new CoalescingInvoker(this);
	// the callback the server holds (exported in place of the client)
	final RemoteClient remoteClient = new RemoteClient(this);
	// the steps of the start, shown by the progress indicator while the client starts
	static final int START_STEPS = 5;

	// the status bar: messages pushed while busy, the default one shown when the stack is empty
	protected JLabel statusLabel = new JLabel(" ");
	JProgressBar progressBar;
	JPanel contentPane;
	final Stack<Pair<Color, String>> statusStack = new Stack<Pair<Color, String>>();
	final Stack<Pair<Color, String>> statusMessages = statusStack;
	Pair<Color, String> defaultStatus = new Pair<Color, String>(Color.BLACK, "");
	int busyCount;
	// the status bar's labels of the data state, each showing statusIcon at rest (IconUpdateTask), and the icons of the
	// status text while the data server is called or not (IconUpdater)
	Icon statusIcon = statusDot(Color.LIGHT_GRAY);
	Icon activeIcon = statusDot(Color.GREEN);
	Icon inactiveIcon = statusIcon;
	private final JLabel connectionLabel = new JLabel();
	private final JLabel commitLabel = new JLabel();
	private final JLabel rollbackLabel = new JLabel();
	private final JLabel exceptionLabel = new JLabel();
	private final JLabel transactionLabel = new JLabel();

	private final ClientInfo clientInfo = new ClientInfo();
	private final Map<Object, Object> runtimeProperties = new HashMap<Object, Object>();
	private IApplicationServer applicationServer;
	private IApplicationServerAccess applicationServerAccess;
	private ClientThreadPool threadPool;
	private boolean useLoginSolution = true;
	private boolean userClientBound;
	private volatile boolean isShutDown;
	// the error that stopped the start, null when none did
	private Exception startupException;

	public J2DBClient()
	{
		ScriptStopper.install();
	}

	/**
	 * Starts the client: settings, server connection, registration at the client host, managers.
	 */
	public void startupApplication(String[] args)
	{
		J2DBGlobals.setServiceProvider(this);
		try
		{
			initSettings();
			initRMISocketFactory();
			cmdManager = createCommandManager();
			initSplitPane();
			initMainFrame();
			progressBar.setMaximum(START_STEPS);
			applicationInit();
			invokeLater(new IncrementValueTask(this, 0));
			applicationServer = connectApplicationServer();
			invokeLater(new IncrementValueTask(this, 1));
			bindUserClient();
			invokeLater(new IncrementValueTask(this, 2));
			if (!registerClient(remoteClient))
			{
				output(Messages.getString(""), 3);
				return;
			}
			invokeLater(new IncrementValueTask(this, 3));
			applicationServerAccess = applicationServer.getApplicationServerAccess(clientInfo.getClientId());
			invokeLater(new IncrementValueTask(this, 4));
			beanManager = createBeanManager();
			lafManager = createLAFManager();
			// started: the progress indicator is emptied again, the status labels show their icons and the solution
			// selection opens
			invokeLater(new IncrementValueTask(this, -1));
			invokeLater(new IconUpdateTask(this));
		}
		catch (Exception ex)
		{
			startupException = ex;
			Debug.error(ex);
			logError(Messages.getString(""), ex);
			if (ex instanceof ApplicationException) invokeLater(new FatalErrorTask(this, (ApplicationException)ex));
		}
	}

	/**
	 * The error that stopped the start, null when none did.
	 */
	public Exception getStartupException()
	{
		return startupException;
	}

	/**
	 * Whether this client makes no window: in a JVM without a display. Its form panel, tool bars and status bar are made all the same.
	 */
	protected boolean isHeadless()
	{
		return GraphicsEnvironment.isHeadless();
	}

	/**
	 * Creates the main window (when there is none yet, and the client is not headless) and its form panel, and puts the panel in the
	 * window (a headless client's in a panel of its own).
	 */
	protected void initSplitPane()
	{
		if (mainFrame == null && !isHeadless()) mainFrame = new JFrame();
		if (mainPanel == null) mainPanel = new FormWindow(this);
		contentPane = mainFrame == null ? new JPanel(new BorderLayout()) : (JPanel)mainFrame.getContentPane();
		contentPane.add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * Sets up the main window: its menu bar, its status bar and what closing it does (a headless client's tool bars and status bar only).
	 */
	protected void initMainFrame()
	{
		if (cmdManager == null) cmdManager = createCommandManager();
		if (formManager == null) formManager = createFormManager();
		Map actions = createActionMap();
		for (Object key : actions.keySet())
			cmdManager.registerAction((String)key, (Action)actions.get(key));
		if (mainFrame != null) mainFrame.setJMenuBar(createMenuBar(actions));
		toolbarPanel = new ToolbarPanel();
		SortedList<ToolbarInfo> toolbars = new SortedList<ToolbarInfo>();
		addToolbars(toolbars, actions);
		toolbarPanel.addToolbars(toolbars);
		contentPane.add(toolbarPanel, BorderLayout.NORTH);
		contentPane.add(createStatusBar(), BorderLayout.SOUTH);
		if (mainFrame == null) return;
		mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new java.awt.event.WindowAdapter()
		{
			@Override
			public void windowClosing(java.awt.event.WindowEvent e)
			{
				onExit();
			}
		});
		mainFrame.setSize(800, 600);
		registerListeners();
		if (formDesigner != null)
		{
			// in the developer application the menu shortcut + L shows the current form in the designer
			javax.swing.Action showInDesigner = new ShowFormInDesignerAction(this, formDesigner);
			mainFrame.getRootPane().getActionMap().put(showInDesigner, showInDesigner);
			mainFrame.getRootPane().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L, menuShortcutKeyMask), showInDesigner);
		}
	}

	protected Map createActionMap()
	{
		return new HashMap();
	}

	/**
	 * The menu bar of the main window: its item exits the client.
	 */
	protected JMenuBar createMenuBar(Map actions)
	{
		JMenuBar menuBar = new JMenuBar();
		JMenuItem exit = new JMenuItem(UIManager.getString("InternalFrameTitlePane.closeButtonText"));
		exit.addActionListener(new ClientActionListener(this));
		menuBar.add(exit);
		// the tools menu (the developer adds its plugins menu there); its item stops the script that runs (one of
		// another thread: the menu waits while one runs on the Swing thread)
		toolsMenu = new JMenu();
		JMenuItem stopScript = new JMenuItem(UIManager.getString("OptionPane.cancelButtonText"));
		stopScript.addActionListener(new StopScriptListener(this));
		toolsMenu.add(stopScript);
		menuBar.add(toolsMenu);
		return menuBar;
	}

	/**
	 * The status bar: the status text, the error icon (set by the developer) and the progress indicator that runs while the client is busy.
	 */
	protected JPanel createStatusBar()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		progressBar = new JProgressBar();
		progressBar.setMaximumSize(new Dimension(120, 18));
		panel.add(statusLabel);
		panel.add(javax.swing.Box.createHorizontalGlue());
		panel.add(errorLabel);
		for (JLabel label : new JLabel[] { connectionLabel, commitLabel, rollbackLabel, exceptionLabel, transactionLabel })
			panel.add(label);
		panel.add(progressBar);
		return panel;
	}

	private static Icon statusDot(Color color)
	{
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(10, 10, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillOval(1, 1, 8, 8);
		g.dispose();
		return new ImageIcon(image);
	}

	static JLabel getConnectionLabel(J2DBClient client)
	{
		return client.connectionLabel;
	}

	static JLabel getCommitLabel(J2DBClient client)
	{
		return client.commitLabel;
	}

	static JLabel getRollbackLabel(J2DBClient client)
	{
		return client.rollbackLabel;
	}

	static JLabel getExceptionLabel(J2DBClient client)
	{
		return client.exceptionLabel;
	}

	static JLabel getTransactionLabel(J2DBClient client)
	{
		return client.transactionLabel;
	}

	static JProgressBar getProgressBar(J2DBClient client)
	{
		return client.progressBar;
	}

	/**
	 * Creates the form manager of the main window (the bean and look and feel managers come from the server, once the
	 * client is registered).
	 */
	public boolean applicationInit()
	{
		if (formManager == null) formManager = createFormManager();
		if (formManager instanceof BaseFormManager && mainFrame != null && mainFrame.getJMenuBar() != null)
		{
			mainFrame.getJMenuBar().add(((BaseFormManager)formManager).getFormsMenu());
			mainFrame.getJMenuBar().add(((BaseFormManager)formManager).getScriptMenu());
		}
		if (mainFrame != null) invokeLater(new ShowMainFrameRunnable(this, null));
		return formManager != null;
	}

	/**
	 * Shows the reason in the status bar, blocks the input of the main window and runs the progress indicator until
	 * releaseGUI is called as often.
	 */
	public void blockGUI(String reason)
	{
		busyCount++;
		invokeLater(new StatusPushTask(this, reason));
	}

	public void releaseGUI()
	{
		busyCount--;
		invokeLater(new StatusPopTask(this));
	}

	public void reportWarningInStatus(String message)
	{
		invokeLater(() -> {
			statusLabel.setForeground(Color.RED);
			statusLabel.setText(message);
		});
	}

	public String getI18NMessage(String key)
	{
		return Messages.getString(key);
	}

	public String getCurrentWindowName()
	{
		return formManager instanceof FormManager ? ((FormManager)formManager).getCurrentWindowName() : null;
	}

	/**
	 * The script engine of the open solution, null while none is open.
	 */
	public IExecutingEnviroment getScriptEngine()
	{
		return scriptEngine;
	}

	/**
	 * The client's found sets and edited records, made once the client reaches the data server.
	 */
	public synchronized FoundSetManager getFoundSetManager()
	{
		if (foundSetManager == null)
		{
			try
			{
				IDataServer dataServer = getDataServer();
				if (dataServer != null) foundSetManager = new FoundSetManager(trackDataStatus(dataServer), getClientID());
			}
			catch (RemoteException e)
			{
				Debug.error(e);
			}
		}
		return foundSetManager;
	}

	final DataStatus dataStatus = new DataStatus();

	/**
	 * The data server as the found sets call it: while a call runs, the status text shows the active icon (IconUpdater).
	 */
	IDataServer trackDataStatus(IDataServer dataServer)
	{
		return (IDataServer)java.lang.reflect.Proxy.newProxyInstance(IDataServer.class.getClassLoader(), new Class[] { IDataServer.class },
			(proxy, method, args) -> {
				dataStatus.callStarted();
				invokeLater(new IconUpdater(this, dataStatus));
				try
				{
					return method.invoke(dataServer, args);
				}
				catch (java.lang.reflect.InvocationTargetException e)
				{
					throw e.getCause();
				}
				finally
				{
					dataStatus.callEnded();
					invokeLater(new IconUpdater(this, dataStatus));
				}
			});
	}

	public ModeManager getModeManager()
	{
		return modeManager;
	}

	public void openSolutionDialog()
	{
		selectAndOpenSolution();
	}

	/**
	 * Starts the client, logging to the console; its arguments of the form key=value (host, port) override the settings, as handleArguments
	 * applies them.
	 */
	public static void main(String[] args) throws Exception
	{
		org.apache.log4j.BasicConfigurator.configure();
		J2DBClient client = new J2DBClient();
		client.initSettings();
		client.handleArguments(args);
		client.startupApplication(args);
	}

	/**
	 * Starts the client with no arguments (ClientRunTask).
	 */
	void startClient()
	{
		startupApplication(new String[0]);
	}

	/**
	 * Reads the settings file of the working directory when no settings were handed in.
	 */
	protected void initSettings() throws Exception
	{
		if (settings == null)
		{
			Settings s = Settings.getInstance();
			File file = new File(Settings.FILE_NAME);
			if (file.exists()) s.loadFromFile(file);
			settings = s;
		}
	}

	protected void saveSettings()
	{
		if (settings instanceof Settings && ((Settings)settings).getFile() != null)
		{
			try
			{
				((Settings)settings).save();
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
		}
	}

	protected void initRMISocketFactory()
	{
		// the default socket factory of java.rmi is used
	}

	protected ICmdManager createCommandManager()
	{
		return new CommandManager();
	}

	/**
	 * Looks up the application server in the RMI registry of the host and port of the settings.
	 */
	protected IApplicationServer connectApplicationServer() throws Exception
	{
		String host = settings.getProperty("host", "127.0.0.1");
		int port = Integer.parseInt(settings.getProperty("port", "1099"));
		return (IApplicationServer)LocateRegistry.getRegistry(host, port).lookup(IApplicationServer.class.getName());
	}

	/**
	 * Exports this client so that the server can call it back.
	 */
	protected void bindUserClient() throws Exception
	{
		UnicastRemoteObject.exportObject(remoteClient, 0);
		userClientBound = true;
	}

	protected void unBindUserClient() throws Exception
	{
		if (userClientBound) UnicastRemoteObject.unexportObject(remoteClient, true);
		userClientBound = false;
	}

	/**
	 * Registers the client at the client host; true when the host accepted it.
	 */
	protected boolean registerClient(IUserClient client) throws Exception
	{
		Object[] ret = getClientHost().register(client, clientInfo);
		if (ret == null) return false;
		clientInfo.setClientId((String)ret[0]);
		return ((Integer)ret[1]).intValue() == 0;
	}

	/**
	 * The form manager: it shows the forms of the solution in the main window's form panel.
	 */
	protected IBasicFormManager createFormManager()
	{
		return new ClientFormManager(this, this, (FormWindow)mainPanel);
	}

	/**
	 * The client's beans; an applet among them gets a stub whose context is the client's (its documents shown through
	 * showURL, its status in the status bar).
	 */
	protected IBeanManager createBeanManager()
	{
		return new ClientBeanManager()
		{
			@Override
			public Object createInstance(String className) throws Exception
			{
				Object bean = super.createInstance(className);
				if (bean instanceof java.applet.Applet)
				{
					((java.applet.Applet)bean).setStub(new AppletStubImpl((java.applet.Applet)bean, getAppletContext(), null, null));
				}
				return bean;
			}
		};
	}

	private AppletContextImpl appletContext;

	synchronized java.applet.AppletContext getAppletContext()
	{
		if (appletContext == null) appletContext = new AppletContextImpl(this);
		return appletContext;
	}

	/**
	 * Shows the page of the url: for the timeout (in milliseconds, when above 0) in a panel over the main window
	 * (UrlPopupPanel), else in the system's browser.
	 *
	 * @param target, features the browser window's name and options, which the system's browser takes none of
	 * @return false when the url is wrong or nothing can show it
	 */
	public boolean showURL(String url, String target, String features, int timeout)
	{
		try
		{
			if (timeout > 0 && mainFrame != null)
			{
				UrlPopupPanel panel = new UrlPopupPanel(this, new URL(url), timeout);
				javax.swing.JLayeredPane layers = mainFrame.getLayeredPane();
				int width = Math.min(300, layers.getWidth()), height = Math.min(200, layers.getHeight());
				panel.setBounds(layers.getWidth() - width, layers.getHeight() - height - statusLabel.getHeight(), width, height);
				layers.add(panel, javax.swing.JLayeredPane.POPUP_LAYER);
				return true;
			}
			if (!java.awt.Desktop.isDesktopSupported() || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) return false;
			java.awt.Desktop.getDesktop().browse(new URL(url).toURI());
			return true;
		}
		catch (Exception e)
		{
			Debug.error(e);
			return false;
		}
	}

	/**
	 * A message of the server (ReportInfoTask): logged, and shown in a dialog over the main window while that shows.
	 */
	public void reportInfo(String message)
	{
		output(message, 1);
		if (mainFrame != null && mainFrame.isShowing())
		{
			JOptionPane.showMessageDialog(mainFrame, message, mainFrame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Stops the script that runs now: it ends at its next instructions (the client's script contexts count them).
	 */
	public void stopCurrentScript()
	{
		ScriptStopper.stopRunning();
	}

	protected ILAFManager createLAFManager()
	{
		return null;
	}

	public IApplicationServer getApplicationServer()
	{
		return applicationServer;
	}

	public IApplicationServerAccess getApplicationServerAccess()
	{
		return applicationServerAccess;
	}

	public IClientHost getClientHost() throws RemoteException
	{
		return applicationServer.getClientHost();
	}

	public IDataServer getDataServer() throws RemoteException
	{
		IApplicationServerAccess access = getApplicationServerAccess();
		return access == null ? null : access.getDataServer();
	}

	public IRemoteRepository getRepository() throws RemoteException
	{
		IApplicationServerAccess access = getApplicationServerAccess();
		return access == null ? null : access.getRepository();
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	public String getClientID()
	{
		return clientInfo.getClientId();
	}

	public IPluginManager getPluginManager()
	{
		if (pluginManager == null && ApplicationServerRegistry.exists()) pluginManager = ApplicationServerRegistry.get().getPluginManager();
		return pluginManager;
	}

	public Properties getSettings()
	{
		return settings;
	}

	public ICmdManager getCmdManager()
	{
		return cmdManager;
	}

	public IBasicFormManager getFormManager()
	{
		return formManager;
	}

	public IBeanManager getBeanManager()
	{
		return beanManager;
	}

	public ILAFManager getLAFManager()
	{
		return lafManager;
	}

	public Map<Object, Object> getRuntimeProperties()
	{
		return runtimeProperties;
	}

	public JFrame getMainApplicationFrame()
	{
		return mainFrame;
	}

	public synchronized ClientThreadPool getThreadPool()
	{
		if (threadPool == null) threadPool = new ClientThreadPool(this, 1, 8, 64);
		return threadPool;
	}

	public void invokeLater(Runnable r)
	{
		SwingUtilities.invokeLater(r);
	}

	public ImageIcon loadImage(String name)
	{
		URL url = J2DBClient.class.getResource("images/" + name);
		return url == null ? null : new ImageIcon(url);
	}

	public void setUseLoginSolution(boolean useLoginSolution)
	{
		this.useLoginSolution = useLoginSolution;
	}

	public boolean getUseLoginSolution()
	{
		return useLoginSolution;
	}

	public Solution getSolution()
	{
		return solution;
	}

	/**
	 * Lets the user choose from the solutions the server offers, then opens the chosen one.
	 */
	public void selectAndOpenSolution()
	{
		// a client the server did not let in (no access to its repository) has nothing to open; a selection showing
		// already (the main window's first showing and the end of the start both ask for one) is not opened twice
		if (applicationServerAccess == null || (dialog != null && dialog.isShowing())) return;
		try
		{
			SolutionMetaData[] solutions = applicationServer.getSolutionDefinitions(IRepository.SOLUTIONS);
			SolutionMetaData selected = showSolutionSelection(solutions);
			if (selected != null) openSolution(selected);
		}
		catch (Exception ex)
		{
			logError(Messages.getString(""), ex);
		}
	}

	protected SolutionMetaData showSolutionSelection(SolutionMetaData[] solutions)
	{
		if (solutions == null || solutions.length == 0) return null;
		if (solutions.length == 1 || GraphicsEnvironment.isHeadless()) return solutions[0];
		SelectSolutionDialog selectDialog = new SelectSolutionDialog(mainFrame, solutions);
		dialog = selectDialog;
		dialogPending = true;
		Runnable show = new ShowMainFrameTask(this);
		try
		{
			if (SwingUtilities.isEventDispatchThread()) show.run();
			else SwingUtilities.invokeAndWait(show);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return selectDialog.getSelectedSolution();
	}

	/**
	 * Loads the active release of the solution from the repository and hands it to the form manager.
	 */
	public void openSolution(SolutionMetaData metaData) throws Exception
	{
		if (solution != null && !closeSolution(false, null)) return;
		solution = (Solution)getRepository().getActiveRootObject(metaData.getRootObjectId());
		// a solution that came over RMI has no repository (its field is transient): its forms reach their tables through the client's
		if (solution.getRepository() == null) solution.setRepository(new ClientRepository(getRepository()));
		scriptEngine = new ScriptEngine(solution);
		clientInfo.setOpenSolutionId(metaData.getRootObjectId());
		getClientHost().pushClientInfo(clientInfo.getClientId(), clientInfo);
		if (formManager instanceof IFormManagerInternal) ((IFormManagerInternal)formManager).solutionLoaded(solution);
	}

	/**
	 * Logs the user out on the Swing thread: closes a solution that needs a login, forgets the user.
	 */
	public void logout(Object[] args)
	{
		invokeLater(new LogoutRunnable(this, args));
	}

	public boolean closeSolution(boolean force, Object[] args)
	{
		if (solution == null || closingSolution) return true;
		closingSolution = true;
		try
		{
			if (!saveSolution() && !force) return false;
			if (formManager instanceof IFormManagerInternal) ((IFormManagerInternal)formManager).solutionClosed();
			solution = null;
			if (scriptEngine != null) scriptEngine.destroy();
			scriptEngine = null;
			clientInfo.setOpenSolutionId(-1);
			if (applicationServer != null && clientInfo.getClientId() != null) getClientHost().pushClientInfo(clientInfo.getClientId(), clientInfo);
			return true;
		}
		catch (Exception ex)
		{
			Debug.error(ex);
			return true;
		}
		finally
		{
			closingSolution = false;
		}
	}

	/**
	 * A client has nothing of its own to save; true when the solution may be closed.
	 */
	public boolean saveSolution()
	{
		return true;
	}

	public void output(Object message, int type)
	{
		if (type >= 3) System.err.println(message);
		else System.out.println(message);
	}

	/**
	 * Logs the error and shows its message in an error dialog over the component (the main window when none).
	 */
	public void reportError(java.awt.Component parent, String message, Object detail)
	{
		logError(message, detail);
		if (parent != null || mainFrame != null) invokeLater(new ShowErrorDialogRunnable(this, parent != null ? parent : mainFrame, message));
	}

	public void logError(String message, Object detail)
	{
		if (detail instanceof Throwable) Debug.error(message, (Throwable)detail);
		else Debug.error(message + ' ' + detail);
	}

	public boolean isShutDown()
	{
		return isShutDown;
	}

	/**
	 * Closes the solution (unless it refuses and force is off), unregisters from the client host and stops.
	 */
	public void shutDown(boolean force)
	{
		if (isShutDown) return;
		if (!closeSolution(force, null) && !force) return;
		saveSettings();
		try
		{
			if (applicationServer != null && clientInfo.getClientId() != null) getClientHost().unregister(clientInfo.getClientId());
			unBindUserClient();
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
		if (threadPool != null) threadPool.shutdown();
		if (mainFrame != null) mainFrame.dispose();
		isShutDown = true;
		J2DBGlobals.setServiceProvider(null);
		exitHard(0);
	}

	/**
	 * The exit command: shuts the client down unless the solution refuses to close.
	 */
	public void onExit()
	{
		shutDown(false);
	}

	protected void exitHard(int status)
	{
		System.exit(status);
	}

	// IUserClient: the calls the server makes on this client

	public void alert(String message)
	{
		output(message, 2);
	}

	public void closeSolution()
	{
		closeSolution(true, null);
	}

	public void notifyDataChange(String server_name, String table_name, IDataSet data, int action, Object[] pks)
	{
		FoundSetManager fsm = foundSetManager;
		if (fsm != null) fsm.notifyDataChange(server_name, table_name, data, action);
	}

	public void flushCachedDatabaseData(String dataSource)
	{
		FoundSetManager fsm = foundSetManager;
		if (fsm != null) fsm.flushCachedDatabaseData(dataSource);
	}

	/**
	 * The server asks to run a global method of the open solution: it runs on the Swing thread after the ones asked for
	 * before (and not while a script is suspended), with the arguments as its argument.
	 */
	public void activateSolutionMethod(String methodName, StartupArguments arguments)
	{
		methodInvoker.schedule(() -> {
			IExecutingEnviroment engine = getScriptEngine();
			org.mozilla.javascript.Function f = engine == null ? null : engine.getGlobalScope().getFunction(methodName);
			if (f == null) return;
			try
			{
				engine.executeFunction(f, engine.getGlobalScope(), engine.getGlobalScope(), new Object[] { arguments });
			}
			catch (Exception e)
			{
				logError(methodName, e);
			}
		});
	}

	public boolean isAlive()
	{
		return !isShutDown;
	}

	public void shutDown()
	{
		shutDown(true);
	}

	public String getClientStatusLine()
	{
		return solution == null ? "" : solution.getName();
	}

	// members the developer application (develop.J2DBDeveloper) uses

	protected ToolbarPanel toolbarPanel;
	protected JMenu toolsMenu;
	protected JLabel errorLabel = new JLabel();
	protected JLabel multiModeLabel = new JLabel();
	protected Icon multiOffIcon;
	protected AbstractButton debuggerButton;
	protected final Object eventSource = new Object();
	protected FlattenedSolution flattenedSolution = new FlattenedSolution();
	protected volatile boolean tableSyncPending;
	protected final Object syncNotifier = new Object();
	protected final Object scriptEngineLock = new Object();
	protected IDataServer sqlEngine;
	protected IClientPluginAccess pluginAccess;
	protected IRepository repository;
	private final Map<String, Window> windows = new HashMap<String, Window>();

	/**
	 * Makes this client the service provider of the starting thread; with no server in this process, the client loads
	 * the plugins itself (from the plugins folder of the working directory).
	 */
	protected void preInit()
	{
		J2DBGlobals.setServiceProvider(this);
		if (getPluginManager() == null) pluginManager = new PluginManager(J2DBClient.class.getClassLoader());
	}

	/**
	 * Start arguments of the form key=value override the settings of that key.
	 */
	protected void handleArguments(String[] args)
	{
		if (args == null) return;
		for (String arg : args)
		{
			int eq = arg.indexOf('=');
			if (eq > 0) settings.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
		}
	}

	/**
	 * Sets the cross-platform look and feel, the same on every system.
	 */
	protected void initLookAndFeel()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	/**
	 * The data setup once the data servers are known: the messages are taken anew.
	 *
	 * @return false when the client is shut down meanwhile
	 */
	public boolean dataServerInit() throws Exception
	{
		Messages.load(this);
		return !isShutDown();
	}

	/**
	 * Looks up the application server, exports this client for its call backs and registers at its client host.
	 */
	protected boolean initServerConnection()
	{
		try
		{
			applicationServer = connectApplicationServer();
			bindUserClient();
			if (!registerClient(remoteClient)) return false;
			applicationServerAccess = applicationServer.getApplicationServerAccess(clientInfo.getClientId());
			return true;
		}
		catch (Exception e)
		{
			Debug.error(e);
			return false;
		}
	}

	/**
	 * Connects to the application server at the host and port (they become the settings host and port).
	 *
	 * @param twoWay whether the server may call this client back (the client is exported for it)
	 * @param secure, compress socket options this build's plain RMI sockets do not have
	 */
	protected void connectToServer(String host, int port, boolean secure, boolean twoWay, boolean compress) throws Exception
	{
		settings.setProperty("host", host);
		settings.setProperty("port", String.valueOf(port));
		applicationServer = connectApplicationServer();
		if (twoWay && !userClientBound) bindUserClient();
	}

	/**
	 * Adds the client's tool bar: each action of the map once.
	 */
	protected void addToolbars(SortedList toolbars, Map actions)
	{
		Toolbar toolbar = new Toolbar("client", "", true);
		for (Object action : new LinkedHashSet<Object>(actions.values()))
		{
			if (action instanceof Action) toolbar.add(new ToolbarButton((Action)action));
		}
		if (toolbar.getComponentCount() > 0) toolbars.add(new ToolbarInfo(0, 0, true, toolbar));
	}

	/**
	 * The main window's title follows the solution this client announces as opened or closed.
	 */
	protected void registerListeners()
	{
		J2DBGlobals.addPropertyChangeListener(this, new java.beans.PropertyChangeListener()
		{
			public void propertyChange(java.beans.PropertyChangeEvent evt)
			{
				if (evt.getNewValue() instanceof Solution && mainFrame != null) mainFrame.setTitle(((Solution)evt.getNewValue()).getName());
			}
		});
	}

	public Window getWindow(String name)
	{
		return windows.get(name);
	}

	public void registerWindow(String name, Window window)
	{
		windows.put(name, window);
	}

	/**
	 * Runs on the event thread and waits for it.
	 */
	public void invokeAndWait(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(r);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	public boolean isEventDispatchThread()
	{
		return SwingUtilities.isEventDispatchThread();
	}

	public void setStatusText(final String text, final String tooltip)
	{
		invokeLater(new Runnable()
		{
			public void run()
			{
				statusLabel.setText(text == null || text.length() == 0 ? " " : text);
				statusLabel.setToolTipText(tooltip);
			}
		});
	}

	public FlattenedSolution getFlattenedSolution()
	{
		return flattenedSolution;
	}

	/**
	 * The solution was loaded: the tables of its forms are read from their servers (their columns are known then).
	 */
	protected void checkDuplicateNames(Solution solution)
	{
		tableSyncPending = true;
		for (IPersist p : solution.getAllObjectsAsList())
		{
			try
			{
				if (p instanceof Form) ((Form)p).getTable();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
	}

	public boolean setUIProperty(Object key, Object value)
	{
		getRuntimeProperties().put(key, value);
		return true;
	}

	/**
	 * A script error: logged and shown in the status bar (the scope as its tool tip).
	 */
	public void reportJSError(String message, Object scope)
	{
		Debug.error(message);
		setStatusText(message, scope == null ? null : scope.toString());
	}

	/**
	 * The client's preference pages.
	 */
	protected void addPreferencePages(PreferenceDialog dialog)
	{
		dialog.addPreferencePage(new LocalePanel());
		dialog.addPreferencePage(new ThemePanel(this));
	}
}
