/*
 * Serves remote application-server requests by delegating to the wrapped ApplicationServer and its
 * ServerRepositories. Solution lookups filter repository metadata by name and by a solution-type
 * bit mask. Login-solution lookups resolve a solution's configured login solution and its
 * recursive module set. Login either checks a user name and password pair read from JSON, or hands
 * the credentials to LoginRunnable when an authenticator solution is named, and then reports the
 * client proxy's user state. Messages and setting keys come from a static string table that is
 * built once when the class is initialised.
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
import com.pritalia.j2db.server.dataprocessing.User;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;

abstract class BaseApplicationServer implements IApplicationServer
{
	/**
	 * Owning server, which supplies settings, the user manager, authentication checks and the
	 * remote service registry.
	 */
	final ApplicationServer server;

	/**
	 * Source of repository, client host and client manager access for the lookups below.
	 */
	protected final ServerRepositories services;

	private BaseApplicationServer(ApplicationServer server, ServerRepositories services)
	{
		this.server = server;
		this.services = services;
	}


	public IClientHost getClientHost() throws RemoteException
	{
		return services.getClientHost();
	}


	public long[] getActiveRootObjectsLastModified(int[] rootObjectIds) throws RemoteException, RepositoryException
	{
		return services.getRepository().getActiveRootObjectsLastModified(rootObjectIds);
	}

	/**
	 * Keeps the solution root objects whose name matches (every name when name is null) and whose
	 * solution type shares at least one bit with type. For example, type 3 keeps solutions of type
	 * 1 or 2, and type 0 keeps none. Each element is cast to SolutionMetaData, so the repository
	 * must return that subtype for this root object type.
	 */
	private SolutionMetaData[] findSolutionDefinitions(String name, int type) throws RemoteException, RepositoryException
	{
		// 43 is the solution root object type
		RootObjectMetaData[] solutions = services.getRepository().getRootObjectMetaDatasForType(43);
		List<SolutionMetaData> sols = new ArrayList<SolutionMetaData>();

		for (RootObjectMetaData solution : solutions)
		{
			SolutionMetaData solutionMeta = (SolutionMetaData)solution;

			if ((name == null || name.equals(solution.getName())) && (solutionMeta.getSolutionType() & type) != 0)
			{
				sols.add(solutionMeta);
			}
		}

		return sols.toArray(new SolutionMetaData[sols.size()]);
	}

	@Override
	public SolutionMetaData getSolutionDefinition(String name, int solutionType) throws RemoteException, RepositoryException
	{
		// Only a single match counts: zero matches and several matches both give null.
		SolutionMetaData[] defs = findSolutionDefinitions(name, solutionType);
		if (defs.length == 1)
		{
			return defs[0];
		}
		return null;
	}

	public SolutionMetaData[] getSolutionDefinitions(int type) throws RemoteException, RepositoryException
	{
		// Listing is allowed only when the setting keyed by strings[3], with strings[2] as its
		// default, reads as true; otherwise an empty array is returned rather than null.
		if (Utils.getAsBoolean(server.getService(Settings.class).getProperty(strings[3], strings[2])))
		{
			return findSolutionDefinitions(null, type);
		}
		return new SolutionMetaData[0];
	}


	public SolutionMetaData[] getLoginSolutionDefinitions(SolutionMetaData solutionMetaData) throws java.rmi.RemoteException, RepositoryException
	{
		// The caller's solution must be active in the repository, or a RepositoryException naming
		// it is thrown.
		Solution solution = (Solution)services.getRepository().getActiveRootObject(solutionMetaData.getRootObjectId());
		if (solution == null)
		{
			throw new RepositoryException(strings[17] + solutionMetaData.getName() + "");
		}
		String loginSolutionName = solution.getLoginSolutionName();
		// A solution with no login solution configured yields an empty array, not null.
		if (loginSolutionName == null) return new SolutionMetaData[0];
		Solution loginSolution = (Solution)services.getRepository().getActiveRootObject(loginSolutionName, 43);
		if (loginSolution == null)
		{
			throw new RepositoryException(strings[18] + loginSolutionName + strings[19] + solutionMetaData.getName() + "");
		}

		// the login solution followed by all of its modules
		LinkedHashMap<String, Solution> modules = new LinkedHashMap<String, Solution>();
		modules.put(loginSolution.getName(), loginSolution);
		loginSolution.getReferencedModulesRecursive(modules);
		// Array order follows the map's insertion order, so the login solution, which is inserted
		// first, stays first.
		SolutionMetaData[] allReplaceSolutions = new SolutionMetaData[modules.size()];
		int x = 0;
		Iterator< ? extends Solution> modulesIterator = modules.values().iterator();
		while (modulesIterator.hasNext())
		{
			Solution solutionModel = modulesIterator.next();
			allReplaceSolutions[x++] = solutionModel.getSolutionMetaData();
		}

		return allReplaceSolutions;
	}

	/**
	 * Returns the login solution, or one of its modules when loginSolutionMetaData names a module.
	 * It returns null when no login solution is configured or the named module is not found among
	 * the modules.
	 */
	public Solution getLoginSolution(SolutionMetaData solutionMetaData, SolutionMetaData loginSolutionMetaData) throws RemoteException, RepositoryException
	{
		Solution solution = (Solution)services.getRepository().getActiveRootObject(solutionMetaData.getRootObjectId());
		if (solution == null)
		{
			throw new RepositoryException(strings[17] + solutionMetaData.getName() + '\'');
		}
		String loginSolutionName = solution.getLoginSolutionName();
		if (loginSolutionName == null) return null;
		Solution loginSolution = (Solution)services.getRepository().getActiveRootObject(loginSolutionName, 43);
		if (loginSolution == null)
		{
			throw new RepositoryException(strings[18] + loginSolutionName + strings[19] + solutionMetaData.getName() + "");
		}
		Solution retval = loginSolution;
		// Comparing names decides whether the caller asked for the login solution itself or for
		// one of its modules.
		if (loginSolutionName.equals(loginSolutionMetaData.getName()))
		{
			// a login solution without title text takes the title of the solution
			if (solution.getTitleText() != null && loginSolution.getTitleText() == null)
			{
				// The title is set on a clone rather than on the object returned by the
				// repository.
				retval = (Solution)loginSolution.clonePersist();
				retval.setTitleText(solution.getTitleText());
			}
		}
		else
		{
			// the requested solution is one of the login solution's modules
			Map<String, Solution> replaceModules = new HashMap<String, Solution>();
			replaceModules.put(loginSolution.getName(), loginSolution);
			loginSolution.getReferencedModulesRecursive(replaceModules);
			retval = replaceModules.get(loginSolutionMetaData.getName());
		}

		if (retval != null)
		{
			// The returned solution is registered with ApplicationServer whether it is the login
			// solution or a module.
			ApplicationServer.addLoginSolutionModule(retval);
		}
		return retval;
	}

	public String getClientID(String p_userName, String p_password) throws RemoteException
	{
		// Unless the setting keyed by strings[0] is true (default false), null is returned without
		// checking the password.
		if (!Utils.getAsBoolean(server.getService(Settings.class).getProperty(strings[0], String.valueOf(false))))
		{
			return null;
		}
		try
		{
			String userUID = server.getUserManager().checkPasswordForUserName(server.getServerClientId(), p_userName, p_password);
			if (userUID != null)
			{
				// A valid password is enough when client repository access is allowed; otherwise
				// the user must also belong to the group named by strings[1].
				if (server.isClientRepositoryAccessAllowed())
				{
					return User.LOCALSERVER_CLIENT_ID;
				}
				String[] userGroups = server.getUserManager().getUserGroups(server.getServerClientId(), userUID);
				if (userGroups != null && Arrays.asList(userGroups).contains(strings[1]))
				{
					return User.LOCALSERVER_CLIENT_ID;
				}
			}
		}
		catch (PritaliaException ex)
		{
			// A user manager failure is logged and treated as a failed check, so null is returned.
			Debug.error(ex);
		}

		return null;
	}

	/**
	 * Binds a user to an existing client proxy and reports the proxy's client id, user uid, name,
	 * groups and a JSON response. Null credentials, an unknown client id or unparsable JSON give
	 * null.
	 */
	public ClientLogin login(Credentials credentials) throws RemoteException, RepositoryException
	{
		if (credentials != null)
		{
			ClientProxy proxy = services.getClientManager().getClientProxy(credentials.getClientId());
			if (proxy != null)
			{
				// One-element array so that LoginRunnable, which receives it as a constructor
				// argument, can fill in the response.
				final String[] jsonResponse = new String[1];
				// A proxy that already has a user uid is not authenticated again; its current
				// state is returned with a null response.
				if ((proxy.getClientInfo().getUserUid() == null))
				{
					Object object;
					try
					{
						object = new JSONConverter().convertFromJSON(credentials.getJscredentials());
					}
					catch (Exception e)
					{
						Debug.error(strings[9],
							e);
						return null;
					}

					if (credentials.getAuthenticatorType() == null)
					{
						// The default check expects an array with the user name at index 0 and the
						// password at index 1. Any other shape falls through to the final return
						// with the proxy's state unchanged and a null response.
						if (object instanceof Object[] && ((Object[])object).length >= 2)
						{
							Object pwd = ((Object[])object)[1];
							Object un = ((Object[])object)[0];
							String userID = server.checkDefaultPritaliaAuthorisation(un, pwd);
							if (userID != null)
							{
								try
								{
									// The uid is set before the name and groups, so if fetching
									// the groups fails, the uid is already set and remains.
									proxy.getClientInfo().setUserUid(userID);
									proxy.getClientInfo().setUserName(un.toString());
									proxy.getClientInfo().setUserGroups(server.getUserManager().getUserGroups(server.getServerClientId(), userID));
								}
								catch (PritaliaException e)
								{
									Debug.error(e);
								}
							}
							try
							{
								// The response is the JSON form of true or false for whether the
								// check succeeded, and it is returned on failure too.
								jsonResponse[0] = new JSONConverter().convertToJSON(Boolean.valueOf(userID != null));
							}
							catch (Exception e)
							{
								Debug.error(e);
							}
							return new ClientLogin(proxy.getClientInfo().getClientId(), proxy.getClientInfo().getUserUid(), proxy.getClientInfo().getUserName(),
								proxy.getClientInfo().getUserGroups(), jsonResponse[0]);
						}
					}
					else
					{
						IRootObject authenticator = server.getRepositoryServices().getRepository().getActiveRootObject(credentials.getAuthenticatorType(),
							43);
						// Only an active solution of type 32 with the given name is run as the
						// authenticator. Anything else is logged as a warning, and login continues
						// with no user set.
						if (authenticator instanceof Solution && ((Solution)authenticator).getSolutionType() == 32)
						{
							Runnable runnable = new LoginRunnable(this, credentials, object, jsonResponse, proxy);
							// With no Rhino context bound to the calling thread, authentication
							// runs directly on that thread.
							if (Context.getCurrentContext() == null)
							{
								runnable.run();
							}
							else
							{
								// a Rhino context is active on this thread, authenticate in a separate thread
								Thread t = new Thread(runnable, strings[14]);
								t.start();
								try
								{
									// Joining keeps the call synchronous, so jsonResponse and the
									// proxy's user fields are read only after the runnable
									// finishes. An interrupt becomes a RepositoryException.
									t.join();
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
							Debug.warn(strings[11] + credentials.getAuthenticatorType() + strings[15]);
						}
					}
				}
				else
				{
					Debug.log(strings[13] + credentials.getClientId() + strings[12]);
				}
				return new ClientLogin(proxy.getClientInfo().getClientId(), proxy.getClientInfo().getUserUid(), proxy.getClientInfo().getUserName(),
					proxy.getClientInfo().getUserGroups(), jsonResponse[0]);
			}
			else
			{
				Debug.error(strings[10] + credentials.getClientId() +
					strings[16]);
			}
		}
		return null;
	}

	public Remote getRemoteService(String clientId, String service_name)
	{
		// The permitted service names come from the setting keyed by strings[8], with an empty
		// default.
		String serviceNames = server.getService(Settings.class).getProperty(strings[8], "");
		List<String> permittedServiceNames = Arrays.asList(serviceNames.split(""));
		// Access is refused only when the name is not permitted, the client is not a server
		// process and the client is not authenticated; any one of these conditions lets the lookup
		// through.
		if (!permittedServiceNames.contains(service_name) && !server.isServerProcess(clientId) && !server.isAuthenticated(clientId))
		{
			Debug.error(strings[6] + service_name + strings[5] +
				clientId + strings[4] + strings[8]);
			throw new RuntimeException(strings[6] + service_name + strings[7]);
		}
		// The registry's result is cast to Remote, so any registered service that is looked up
		// must implement it.
		return (Remote)server.getRemoteServices().getService(service_name);
	}


	/**
	 * Filled once in the static initialiser and read at fixed indexes 0 to 19 throughout the
	 * class.
	 */
	private static final String[] strings;

	static
	{
		// string table, each entry XOR-decoded with a rolling five-character key
		String[] encoded = new String[]{ "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] strs = new String[20];
		for (int strgIdx = 0; strgIdx < strs.length; strgIdx++)
		{
			char[] charry = encoded[strgIdx].toCharArray();
			for (int idx = 0; idx < charry.length; idx++)
			{
				char c = charry[idx];
				// The key character is chosen by idx % 5: positions 0, 5 and 10 use the first
				// value, positions 1, 6 and 11 the second, and so on.
				charry[idx] = (char)(c ^ ((idx % 5 == 0) ? 0x56 : (idx % 5 == 1) ? 0x6E : (idx % 5 == 2) ? 0x6F : (idx % 5 == 3) ? 0x2A : 0x41));
			}
			// Interned so that equal entries share one String instance.
			strs[strgIdx] = new String(charry).intern();
		}
		strings = strs;
	}
}
