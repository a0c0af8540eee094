package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.ISessionClient;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.plugins.IClientPluginAccess;
import com.pritalia.j2db.plugins.IPluginManager;
import com.pritalia.j2db.scripting.IExecutingEnviroment;
import com.pritalia.j2db.server.main.HeadlessUserClient;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ITaskExecuter;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.servlet.ServletRequest;

import org.mozilla.javascript.Function;

/**
 * A client without a window that the server runs a solution in (batch processors, login authenticators). It registers at the client host
 * of the server it runs in, with its user client as callback, reaches the repository and the data server through the server, opens the
 * solution and runs its global methods through the script engine: the named method with the method arguments, else the solution's open
 * method with them. The return of a named method is kept in the runtime properties under AUTHENTICATOR_RETURN.
 */
public class SessionClient implements ISessionClient
{
	public static final String AUTHENTICATOR_RETURN = "authenticatorReturn"; //$NON-NLS-1$

	protected HeadlessUserClient userClient;
	private final String method;
	private final Object[] methodArgs;
	private final ServerProcessClient client;

	/**
	 * Registers the client at the server's client host and logs the user in, when one is named.
	 *
	 * @param method the global method loadSolution runs, null for the solution's open method
	 * @param methodArgs the arguments of that method
	 */
	public SessionClient(ServletRequest request, String userName, String password, String method, Object[] methodArgs, String solutionName)
		throws Exception
	{
		this.method = method;
		this.methodArgs = methodArgs;
		createUserClient();
		client = new ServerProcessClient();
		client.startupApplication(new String[0]);
		if (client.getApplicationServerAccess() == null)
		{
			shutDown(true);
			if (client.getStartupException() != null) throw client.getStartupException();
			throw new RepositoryException("Client for solution " + solutionName + " not registered at the client host"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ApplicationServerRegistry.get().setServerProcess(client.getClientID());
		if (userName != null)
		{
			String userUid = ApplicationServerRegistry.get().checkDefaultPritaliaAuthorisation(userName, password);
			if (userUid == null)
			{
				shutDown(true);
				throw new RepositoryException("User " + userName + " could not log in for solution " + solutionName); //$NON-NLS-1$ //$NON-NLS-2$
			}
			client.getClientInfo().setUserUid(userUid);
			client.getClientInfo().setUserName(userName);
		}
	}

	protected void createUserClient()
	{
		userClient = new HeadlessUserClient(this);
	}

	/**
	 * The solution types this client opens (a mask of SolutionMetaData types): all but modules and import hooks.
	 */
	protected int getSolutionTypeFilter()
	{
		return ~(SolutionMetaData.MODULE | SolutionMetaData.PRE_IMPORT_HOOK | SolutionMetaData.POST_IMPORT_HOOK);
	}

	public void setUseLoginSolution(boolean useLoginSolution)
	{
		client.setUseLoginSolution(useLoginSolution);
	}

	/**
	 * Opens the solution and runs its global method: the named one, whose return is kept in the runtime properties, else the open method.
	 */
	public void loadSolution(String solutionName) throws Exception
	{
		IRootObject rootObject = client.getRepository().getActiveRootObject(solutionName, IRepository.SOLUTIONS);
		if (!(rootObject instanceof Solution) || (((Solution)rootObject).getSolutionType() & getSolutionTypeFilter()) == 0)
		{
			throw new RepositoryException("No solution " + solutionName + " that this client can open"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Solution solution = (Solution)rootObject;
		client.openSolution(solution.getSolutionMetaData());
		if (method != null)
		{
			client.getRuntimeProperties().put(AUTHENTICATOR_RETURN, runGlobalMethod(method, methodArgs));
		}
		else
		{
			for (Iterator<IPersist> it = solution.getObjects(IRepository.METHODS); it.hasNext();)
			{
				ScriptMethod sm = (ScriptMethod)it.next();
				if (sm.getID() == solution.getOnOpenMethodID()) runGlobalMethod(sm.getName(), methodArgs);
			}
		}
	}

	/**
	 * Runs the solution's global method with the arguments, hands back its return.
	 */
	public Object runGlobalMethod(String name, Object[] args)
	{
		IExecutingEnviroment scriptEngine = client.getScriptEngine();
		Function f = scriptEngine == null ? null : scriptEngine.getGlobalScope().getFunction(name);
		if (f == null) throw new IllegalArgumentException("No global method " + name); //$NON-NLS-1$
		try
		{
			return scriptEngine.executeFunction(f, scriptEngine.getGlobalScope(), scriptEngine.getGlobalScope(), args);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public Map<Object, Object> getRuntimeProperties()
	{
		return client.getRuntimeProperties();
	}

	/**
	 * This client runs no forms, so it has no foundsets.
	 */
	public Object getFoundSetManager()
	{
		return null;
	}

	public ClientInfo getClientInfo()
	{
		return client.getClientInfo();
	}

	/**
	 * The form the opened solution shows (its controller, for the web client's page), null when it shows none. The form manager shows the
	 * solution's first form on the client's event thread, so this asks there.
	 */
	public Object getCurrentForm()
	{
		Object[] form = new Object[1];
		client.invokeAndWait(() -> form[0] = client.getFormManager() == null ? null : client.getFormManager().getCurrentForm());
		return form[0];
	}

	public String getClientStatusLine()
	{
		return client.getClientStatusLine();
	}

	public void output(String message)
	{
		client.output(message, 1);
	}

	public boolean closeSolution(boolean force)
	{
		return client.closeSolution(force, null);
	}

	/**
	 * Closes the solution, unregisters from the client host; the client id is gone after.
	 */
	public boolean shutDown(boolean force)
	{
		if (client == null || client.isShutDown()) return true;
		if (!closeSolution(force) && !force) return false;
		client.shutDown(force);
		client.getClientInfo().setClientId(null);
		return client.isShutDown();
	}

	/**
	 * The value of a global variable (contextName null); this client shows no forms, so there is none of a form.
	 */
	public Object getDataProviderValue(String contextName, String dataprovider)
	{
		IExecutingEnviroment scriptEngine = client.getScriptEngine();
		if (contextName != null || scriptEngine == null) return null;
		return scriptEngine.getSolutionScope().getScriptVariables().get(dataprovider);
	}

	/**
	 * Sets a global variable (contextName null), hands back the value it had.
	 */
	public Object setDataProviderValue(String contextName, String dataprovider, Object value)
	{
		IExecutingEnviroment scriptEngine = client.getScriptEngine();
		if (contextName != null || scriptEngine == null) return null;
		return scriptEngine.getSolutionScope().getScriptVariables().put(dataprovider, value);
	}

	public IClientPluginAccess getPluginAccess()
	{
		return new IClientPluginAccess()
		{
			public String getClientID()
			{
				return client.getClientID();
			}

			public String getVersion()
			{
				return ClientVersion.getVersion();
			}

			public int getReleaseNumber()
			{
				return ClientVersion.getReleaseNumber();
			}

			public Properties getSettings()
			{
				return client.getSettings();
			}

			public ITaskExecuter getThreadPool()
			{
				final Executor executor = getExecutor();
				return new ITaskExecuter()
				{
					public void addTask(Runnable task)
					{
						executor.execute(task);
					}

					public void execute(Runnable task)
					{
						executor.execute(task);
					}
				};
			}

			public Executor getExecutor()
			{
				return client.getThreadPool();
			}

			public IPluginManager getPluginManager()
			{
				return client.getPluginManager();
			}

			public void reportError(String message, Object e)
			{
				client.logError(message, e);
			}
		};
	}

	/**
	 * The client application in the server process: no window, the server's own application server object, the user client registered as
	 * callback, no solution selection (the session client opens its solution), and no exit of the process.
	 */
	private class ServerProcessClient extends J2DBClient
	{
		@Override
		protected boolean isHeadless()
		{
			return true;
		}

		@Override
		public void selectAndOpenSolution()
		{
			// the session client opens its solution
		}

		@Override
		protected IApplicationServer connectApplicationServer()
		{
			return ApplicationServerRegistry.getService(IApplicationServer.class);
		}

		@Override
		protected void bindUserClient()
		{
			// the client host calls the user client in this process
		}

		@Override
		protected boolean registerClient(IUserClient c) throws Exception
		{
			super.registerClient(userClient);
			return getClientID() != null;
		}

		@Override
		protected void saveSettings()
		{
			// the settings are the server's
		}

		@Override
		protected void exitHard(int status)
		{
			// the server process goes on
		}
	}
}
