/*
 * Serves the remote application-server calls that clients make against the repository and login
 * system, drawing on the shared ServerContext for repository and client-registry access and on the
 * ApplicationServer for settings, user management and authentication checks. Solution lookups go
 * through findSolutionMetaDatas, which filters solution metadata by name and by a solution-type
 * bit mask. The login-solution methods resolve a solution's login solution and its referenced
 * modules. Login attaches a user to a registered ClientProxy, either through the default user
 * check or by running an authenticator solution in ClientLoginTask. Remote services are handed out
 * only to listed names, server processes or authenticated clients.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ClientLogin;
import com.pritalia.j2db.Credentials;
import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.dataprocessing.DataServerImpl;
import com.pritalia.j2db.server.shared.IApplicationServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.serialize.JSONConverter;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;

abstract class ApplicationServerBase implements IApplicationServer
{
	/**
	 * Shared server state that supplies the repository, the client host and the client registry
	 * used by every lookup below.
	 */
	protected final ServerContext context;

	/**
	 * Source of settings, the user manager and the authentication checks; it is passed to
	 * ClientLoginTask through this object.
	 */
	final ApplicationServer server;

	/**
	 * Twenty text slots filled at class load, used by index as setting keys and as fragments of
	 * log and exception messages.
	 */
	private static final String[] MESSAGES = new String[20];

	static
	{
		// the message texts are stored xor-encoded and decoded once at class load
		for (int index = 0; index < MESSAGES.length; index++)
		{
			MESSAGES[index] = decode("");
		}
	}

	/**
	 * XORs each character with a mask picked by its position modulo 5 from a cycle of five values,
	 * so index 7 uses the same mask as index 2; applying the same XOR twice restores the input,
	 * and the result is interned.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			int mask;
			switch (index % 5)
			{
				case 0 :
					mask = 49;
					break;
				case 1 :
					mask = 64;
					break;
				case 2 :
					mask = 105;
					break;
				case 3 :
					mask = 96;
					break;
				default :
					mask = 65;
					break;
			}
			chars[index] = (char)(chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Private so that instances are made through the three-argument constructor below.
	 */
	private ApplicationServerBase(ApplicationServer server, ServerContext serverContext)
	{
		this.server = server;
		this.context = serverContext;
	}

	// package-visible entry to the private constructor
	ApplicationServerBase(ApplicationServer server, ServerContext serverContext, ApplicationServerBase ignored)
	{
		this(server, serverContext);
	}


	public IClientHost getClientHost() throws RemoteException
	{
		return context.getClientHost();
	}

	/**
	 * Forwards the element ids to the repository unchanged, so the returned timestamps follow the
	 * repository's handling of the ids.
	 */
	public long[] getActiveRootObjectsLastModified(int[] elementIds) throws RemoteException, RepositoryException
	{
		return context.getRepository().getActiveRootObjectsLastModified(elementIds);
	}

	/**
	 * Passing a null name matches every solution; type is a bit mask, so a solution of type 4 is
	 * kept for type 5 (4 & 5 = 4) but dropped for type 3 (4 & 3 = 0).
	 */
	private SolutionMetaData[] findSolutionMetaDatas(String name, int type) throws RemoteException, RepositoryException
	{
		// 43 is the solutions root object type
		RootObjectMetaData[] rootObjectMetaDatas = context.getRepository().getRootObjectMetaDatasForType(43);

		List<SolutionMetaData> list = new ArrayList<SolutionMetaData>();
		for (RootObjectMetaData rom : rootObjectMetaDatas)
		{
			// The cast relies on root objects of type 43 being SolutionMetaData.
			SolutionMetaData smd = (SolutionMetaData)rom;
			if (name == null || name.equals(smd.getName()))
			{
				int st = smd.getSolutionType();
				if ((st & type) != 0)
				{
					list.add(smd);
				}
			}
		}
		return list.toArray(new SolutionMetaData[list.size()]);
	}

	@Override
	public SolutionMetaData getSolutionDefinition(String solutionName, int solutionType) throws RemoteException, RepositoryException
	{
		SolutionMetaData[] metaDataArray = findSolutionMetaDatas(solutionName, solutionType);
		// Zero matches and several matches both yield null, so a name shared by solutions of
		// different matching types gives no result.
		if (metaDataArray.length == 1)
		{
			return metaDataArray[0];
		}
		return null;
	}

	public SolutionMetaData[] getSolutionDefinitions(int type) throws RemoteException, RepositoryException
	{
		// Listing is controlled by a setting that defaults to MESSAGES[0]; when it does not read
		// as true, callers get an empty array rather than null.
		String carg = server.getService(Settings.class).getProperty(MESSAGES[1], MESSAGES[0]);
		if (Utils.getAsBoolean(carg))
		{
			return findSolutionMetaDatas(null, type);
		}
		else
		{
			return new SolutionMetaData[0];
		}
	}

	/**
	 * Returns the login solution first and then its referenced modules, or an empty array when the
	 * solution names no login solution; a missing solution or missing login solution raises
	 * RepositoryException.
	 */
	public SolutionMetaData[] getLoginSolutionDefinitions(SolutionMetaData solutionMetaData) throws RemoteException, RepositoryException
	{
		Solution s = (Solution)context.getRepository().getActiveRootObject(solutionMetaData.getRootObjectId());
		if (s == null)
		{
			throw new RepositoryException(MESSAGES[15] + solutionMetaData.getName() + "");
		}
		String loginSolutionName = s.getLoginSolutionName();
		if (loginSolutionName == null)
		{
			return new SolutionMetaData[0];
		}

		Solution ret = (Solution)context.getRepository().getActiveRootObject(loginSolutionName, 43);
		if (ret == null)
		{
			throw new RepositoryException(MESSAGES[17] + loginSolutionName + MESSAGES[16] + solutionMetaData.getName() + "");
		}

		// LinkedHashMap keeps the login solution first and the rest in insertion order, and keying
		// by name means a module reached twice appears once.
		Map<String, Solution> modules = new LinkedHashMap<String, Solution>();
		modules.put(ret.getName(), ret);
		ret.getReferencedModulesRecursive(modules);

		SolutionMetaData[] retObjs = new SolutionMetaData[modules.size()];
		int index = 0;
		for (Solution sol : modules.values())
		{
			retObjs[index++] = sol.getSolutionMetaData();
		}
		return retObjs;
	}


	/**
	 * Returns the active solution as seen from the login solution's module tree: the login
	 * solution itself when the active name equals it, otherwise the module of that name, or null
	 * when the solution has no login solution or the active name is not among the modules.
	 */
	public Solution getLoginSolution(SolutionMetaData solutionMetaData, SolutionMetaData activeSolutionMetaData) throws RemoteException, RepositoryException
	{
		Solution s = (Solution)context.getRepository().getActiveRootObject(solutionMetaData.getRootObjectId());
		if (s == null)
		{
			throw new RepositoryException(MESSAGES[15] + solutionMetaData.getName() + '\'');
		}
		String loginSolutionName = s.getLoginSolutionName();
		if (loginSolutionName == null)
		{
			return null;
		}

		Solution loginSolution = (Solution)context.getRepository().getActiveRootObject(loginSolutionName, 43);
		if (loginSolution == null)
		{
			throw new RepositoryException(MESSAGES[17] + loginSolutionName + MESSAGES[16] + solutionMetaData.getName() + "");
		}

		Solution ret = null;
		if (loginSolutionName.equals(activeSolutionMetaData.getName()))
		{
			ret = loginSolution;
			// The parent's title is carried over only when the login solution has none and the
			// parent has one, and it is set on the object returned by clonePersist.
			if (ret.getTitleText() == null && s.getTitleText() != null)
			{
				// if it does not have the title get it from the parent
				ret = (Solution)ret.clonePersist();
				ret.setTitleText(s.getTitleText());
			}
		}
		else
		{
			Map<String, Solution> modules = new HashMap<String, Solution>();
			modules.put(loginSolution.getName(), loginSolution);
			loginSolution.getReferencedModulesRecursive(modules);

			ret = modules.get(activeSolutionMetaData.getName());
		}
		if (ret != null)
		{
			ApplicationServer.intercept(ret);
		}
		return ret;
	}

	/**
	 * Checks the credentials only when the setting read with MESSAGES[18] is true (default false);
	 * a valid user without client repository access rights must also belong to the group
	 * MESSAGES[19]. Any failed check or PritaliaException gives null.
	 */
	public String getClientID(String username, String password) throws RemoteException
	{
		String carg = server.getService(Settings.class).getProperty(MESSAGES[18], String.valueOf(false));
		if (Utils.getAsBoolean(carg))
		{
			try
			{
				String user_id = server.getUserManager().checkPasswordForUserName(ApplicationServer.getServerClientId(server), username, password);
				if (user_id == null)
				{
					return null;
				}
				if (!server.isClientRepositoryAccessAllowed())
				{
					String[] groups = server.getUserManager().getUserGroups(ApplicationServer.getServerClientId(server), user_id);
					if (groups == null || !Arrays.asList(groups).contains(MESSAGES[19]))
					{
						return null;
					}
				}
				return DataServerImpl.LOCALSERVER_CLIENT_ID;
			}
			catch (PritaliaException e)
			{
				Debug.error(e);
			}
		}
		return null;
	}

	/**
	 * Returns null for null credentials, an unknown client id or unparsable JSON credentials; a
	 * client that already has a user uid gets its existing info back with a null result string.
	 */
	public ClientLogin login(Credentials crendentilas) throws RemoteException, RepositoryException
	{
		if (crendentilas != null)
		{
			ClientProxy clientProxy = context.getClientRegistry().getClientProxy(crendentilas.getClientId());
			if (clientProxy != null)
			{
				// One-element array so that ClientLoginTask, run on this or another thread, can
				// hand its JSON result back.
				final String[] result = new String[] { null };
				if (clientProxy.getClientInfo().getUserUid() == null)
				{
					Object arguments = null;
					try
					{
						arguments = new JSONConverter().convertFromJSON(crendentilas.getJscredentials());
					}
					catch (Exception e)
					{
						Debug.error(MESSAGES[8], e);
						return null;
					}

					//No authentication implementation has been provided, use the standard Pritalia implementation
					if (crendentilas.getAuthenticatorType() == null)
					{
						// Fewer than two arguments, or a non-array value, leaves the result null
						// while the ClientLogin is still returned.
						if (arguments instanceof Object[] && ((Object[])arguments).length >= 2)
						{
							Object username = ((Object[])arguments)[0];
							Object password = ((Object[])arguments)[1];
							String user_id = server.checkDefaultPritaliaAuthorisation(username, password);

							if (user_id != null)
							{
								try
								{
									clientProxy.getClientInfo().setUserUid(user_id);
									clientProxy.getClientInfo().setUserName(username.toString());
									// A failure fetching groups is only logged; the uid and name
									// set above stay on the client info.
									clientProxy.getClientInfo().setUserGroups(server.getUserManager().getUserGroups(ApplicationServer.getServerClientId(server), user_id));
								}
								catch (PritaliaException e)
								{
									Debug.error(e);
								}
							}

							try
							{
								// The JSON boolean reports whether the default check found a user
								// id.
								result[0] = new JSONConverter().convertToJSON(Boolean.valueOf(user_id != null));
							}
							catch (Exception e)
							{
								Debug.error(e);
							}
						}
					}
					else
					{
						IRootObject rootObject = ApplicationServer.getContext(server).getRepository().getActiveRootObject(crendentilas.getAuthenticatorType(),
							43);
						if (rootObject instanceof Solution && ((Solution)rootObject).getSolutionType() == SolutionMetaData.AUTHENTICATOR)
						{
							final Object solutionArguments = arguments;
							Runnable runnable = new ClientLoginTask(this, crendentilas, solutionArguments, result, clientProxy);
							// A Rhino Context is bound to its thread, so when one is active here
							// the task runs on a new thread without one, and join makes this call
							// wait for its result.
							if (Context.getCurrentContext() == null)
							{
								runnable.run();
							}
							else
							{
								Thread owner = new Thread(runnable, MESSAGES[3]);
								owner.start();
								try
								{
									owner.join();
								}
								catch (InterruptedException e)
								{
									Debug.error(e);
									throw new RepositoryException(e.getMessage());
								}
							}
						}
						else
						{
							Debug.warn(MESSAGES[9] + crendentilas.getAuthenticatorType() + MESSAGES[7]);
						}
					}
				}
				else
				{
					Debug.log(MESSAGES[5] + crendentilas.getClientId() + MESSAGES[6]);
				}
				return new ClientLogin(clientProxy.getClientInfo().getClientId(), clientProxy.getClientInfo().getUserUid(),
					clientProxy.getClientInfo().getUserName(), clientProxy.getClientInfo().getUserGroups(), result[0]);
			}
			Debug.error(MESSAGES[4] + crendentilas.getClientId() + MESSAGES[2]);
		}
		return null;
	}

	public Remote getRemoteService(String clientID, String serviceName)
	{
		// Access is refused only when the service name is absent from the split setting list, the
		// client is not a server process and the client is not authenticated; any one of these
		// lets the lookup through.
		if (!Arrays.asList(server.getService(Settings.class).getProperty(MESSAGES[14], "").split("")).contains(serviceName) && !server.isServerProcess(clientID) &&
			!server.isAuthenticated(clientID))
		{
			Debug.error(MESSAGES[11] + serviceName + MESSAGES[10] + clientID + MESSAGES[13] + MESSAGES[14]);
			throw new RuntimeException(MESSAGES[11] + serviceName + MESSAGES[12]);
		}
		return (Remote)ApplicationServer.getServiceRegistry(server).getService(serviceName);
	}
}
