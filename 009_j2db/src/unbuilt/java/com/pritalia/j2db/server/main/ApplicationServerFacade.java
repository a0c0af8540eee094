/*
 * Answers client-facing application server requests by delegating to the ApplicationServer and
 * RepositoryAccess held in two fields. Solution lookups read root object metadata from the
 * repository and filter it by name and solution-type bits, while the login-solution methods
 * resolve a main solution's login solution and the modules it references. getClientID and login
 * check credentials through the server's user manager or default authorisation, or hand them to a
 * SolutionLoginTask, and record the user on the client's registered ClientProxy. Log messages and
 * property keys come from the strings array, which a static initializer fills once when the class
 * loads.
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
import com.pritalia.j2db.server.dataprocessing.ClientProxyRegistry;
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

/**
 * This class is a facade class wrapper around ApplicationServer.
 */
abstract class ApplicationServerFacade implements IApplicationServer
{
	/**
	 * Source of the repository, the client host and the client registry that the lookups and login
	 * read from.
	 */
	protected final RepositoryAccess context;
	/**
	 * Shared server used for settings, user management, authorisation checks and the service
	 * registry.
	 */
	final ApplicationServer server;


	private ApplicationServerFacade(ApplicationServer server, RepositoryAccess context)
	{
		this.server = server;
		this.context = context;
	}

	/**
	 * Passes straight through to the repository access, so every facade sharing that context
	 * returns the same host.
	 */
	public IClientHost getClientHost() throws RemoteException
	{
		return context.getClientHost();
	}

	public long[] getActiveRootObjectsLastModified(int[] rootObjectIDs) throws RemoteException, RepositoryException
	{
		return context.getRepository().getActiveRootObjectsLastModified(rootObjectIDs);
	}

	/**
	 * Find all SolutioMetaDatas for the specified name and solution type.
	 * @param name the name of root object, or null for any name
	 * @param solution_type the solution type(s) of root objects you are interested in
	 * @return the matching SolutionMetaData objects, empty if none match
	 */
	private SolutionMetaData[] findSolutionDefinitions(String name, int solution_type) throws RemoteException, RepositoryException
	{
		List<SolutionMetaData> result = new ArrayList<SolutionMetaData>();
		// Each element is cast to SolutionMetaData below, so the metadata returned for type 43
		// must all be of that class.
		RootObjectMetaData[] all_solutions = context.getRepository().getRootObjectMetaDatasForType(43);
		for (RootObjectMetaData element : all_solutions)
		{
			SolutionMetaData sol_def = (SolutionMetaData)element;
			// Matching needs any shared bit rather than equality: a solution of type 4 passes a
			// mask of 6 (4 & 6 = 4), but type 1 fails it (1 & 6 = 0). A mask of 0 therefore
			// matches nothing.
			if ((name == null || name.equals(element.getName())) && ((sol_def.getSolutionType() & solution_type) != 0))
			{
				result.add(sol_def);
			}
		}
		return result.toArray(new SolutionMetaData[result.size()]);
	}

	/**
	 * Retrieve a solution meta data object having the supplied name and matching any of the given solution type bits.
	 * @param name the specified solution name.
	 * @param solution_type the specified solution types.
	 * @return A SolutionMetaData if exactly one is found or <code>null</code> otherwise.
	 */
	@Override
	public SolutionMetaData getSolutionDefinition(String name, int solution_type) throws RemoteException, RepositoryException
	{
		SolutionMetaData[] sols = findSolutionDefinitions(name, solution_type);
		// Both no match and an ambiguous name with several matches give null, so callers cannot
		// tell the two cases apart.
		if (sols.length == 1) return sols[0];
		return null;
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IApplicationServer#getSolutionDefinitions(int)
	 */
	public SolutionMetaData[] getSolutionDefinitions(int solution_type) throws RemoteException, RepositoryException
	{
		// Listing is gated by a boolean setting whose default is also read from strings; when it
		// is off, callers get an empty array rather than null or an exception.
		boolean allowSolutionStartUpClients = Utils.getAsBoolean(server.getService(Settings.class).getProperty(strings[13], strings[14]));
		if (allowSolutionStartUpClients)
		{
			return findSolutionDefinitions(null, solution_type);
		}
		else
		{
			return new SolutionMetaData[0];
		}
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IApplicationServer#getLoginSolutionDefinitions(com.pritalia.j2db.persistence.SolutionMetaData)
	 */
	@SuppressWarnings("nls")
	public SolutionMetaData[] getLoginSolutionDefinitions(SolutionMetaData solution_def) throws RemoteException, RepositoryException
	{
		Solution s = (Solution)context.getRepository().getActiveRootObject(solution_def.getRootObjectId());
		// A missing main solution is an error, whereas a solution without a login solution name
		// just yields an empty array below.
		if (s == null) throw new RepositoryException(strings[15] + solution_def.getName() + "");
		String login_solution = s.getLoginSolutionName();
		if (login_solution == null)
		{
			return new SolutionMetaData[0];
		}

		Solution login_sol = (Solution)context.getRepository().getActiveRootObject(login_solution, 43);
		if (login_sol == null)
		{
			throw new RepositoryException(strings[16] + login_solution + strings[17] + solution_def.getName() + "");
		}
		// The login solution is inserted before its modules are collected, so it stays first in
		// the returned array; re-putting an existing name does not change its position, and each
		// name appears once.
		LinkedHashMap<String, Solution> modules = new LinkedHashMap<java.lang.String, Solution>();
		modules.put(login_sol.getName(), login_sol);
		// Fills the map with the referenced modules at every depth, keyed by solution name.
		login_sol.getReferencedModulesRecursive(modules);
		SolutionMetaData[] sols = new SolutionMetaData[modules.size()];
		int i = 0;
		for (Solution moduleSol : modules.values())
		{
			sols[i++] = moduleSol.getSolutionMetaData();
		}

		return sols;
	}

	public Solution getLoginSolution(SolutionMetaData solution_def, SolutionMetaData login_solution_def) throws RemoteException, RepositoryException
	{
		Solution s = (Solution)context.getRepository().getActiveRootObject(solution_def.getRootObjectId());
		if (s == null) throw new RepositoryException(strings[15] + solution_def.getName() + '\'');
		String login_solution = s.getLoginSolutionName();
		if (login_solution == null)
		{
			return null;
		}

		Solution login_sol = (Solution)context.getRepository().getActiveRootObject(login_solution, 43);
		if (login_sol == null)
		{
			throw new RepositoryException(strings[16] + login_solution + strings[17] + solution_def.getName() + "");
		}

		Solution fl;
		// The requested definition is either the login solution itself or one of its modules,
		// which is looked up in the module map below and may be absent, giving null.
		if (login_solution.equals(login_solution_def.getName()))
		{
			//check if title for login solution is set in the main solution
			//if yes then overwrite titletext
			if (login_sol.getTitleText() == null && s.getTitleText() != null)
			{
				// The title is set on the result of clonePersist rather than on the object the
				// repository returned, and only when the login solution has no title of its own.
				login_sol = (Solution)login_sol.clonePersist();
				login_sol.setTitleText(s.getTitleText());
			}
			fl = login_sol;
		}
		else
		{
			// get modules of login solution
			Map<String, Solution> children = new HashMap<String, Solution>();
			children.put(login_sol.getName(), login_sol);
			login_sol.getReferencedModulesRecursive(children);

			fl = children.get(login_solution_def.getName());
		}
		// Only a found solution is prepared; a null result is returned unprepared.
		if(fl != null) ApplicationServer.prepareSolution(fl);
		return fl;
	}

	public String getClientID(String name, String passw) throws RemoteException
	{
		// Defaults to false, so unless the setting is present and true this method returns null
		// without checking the password.
		boolean provideClientIDforNamePassw = Utils.getAsBoolean(server.getService(Settings.class).getProperty(strings[19], String.valueOf(false)));
		if (provideClientIDforNamePassw)
		{
			try
			{
				String user_uid = server.getUserManager().checkPasswordForUserName(server.getBackendClientUserID(), name, passw);
				if (user_uid != null)
				{
					// A correct password is enough when client repository access is allowed;
					// otherwise the user must also belong to the group named by strings[18].
					if (server.isClientRepositoryAccessAllowed())
					{
						return ClientProxyRegistry.LOCALSERVER_CLIENT_ID;
					}
					else
					{
						String[] groups = server.getUserManager().getUserGroups(server.getBackendClientUserID(), user_uid);
						if (groups != null && Arrays.asList(groups).contains(strings[18]))
						{
							return ClientProxyRegistry.LOCALSERVER_CLIENT_ID;
						}
					}
				}
			}
			catch (PritaliaException e)
			{
				// Errors from the user manager are logged and end in the same null result as a
				// wrong password.
				Debug.error(e);
			}
		}
		return null;
	}

	public ClientLogin login(Credentials credentials) throws RemoteException, RepositoryException
	{
		// A null credentials object, or a client id with no registered proxy, returns null.
		if (credentials != null)
		{
			ClientProxy clientRegistration = context.getClientRegistry().getClientProxy(credentials.getClientId());

			if (clientRegistration != null)
			{
				// One-element holder for the JSON authentication response; it is handed to
				// SolutionLoginTask and read when the ClientLogin is built, staying null if
				// nothing sets it.
				final String[] isAuthenticatedResponse = new String[1];
				// only the first login on a client sets the user uid
				if (clientRegistration.getClientInfo().getUserUid() == null)
				{
					Object json_or_parameters = null;
					try
					{
						json_or_parameters = new JSONConverter().convertFromJSON(credentials.getJscredentials());
					}
					catch (Exception e1)
					{
						Debug.error(strings[3], e1);
						// Unparseable credential JSON ends the login with null and leaves the
						// client without a user.
						return null;
					}

					if (credentials.getAuthenticatorType() == null)
					{
						// no authenticator: check name and password with the default authorisation
						if (json_or_parameters instanceof Object[] && ((Object[])json_or_parameters).length >= 2)
						{
							Object name = ((Object[])json_or_parameters)[0];
							Object passw = ((Object[])json_or_parameters)[1];
							String user_uid = server.checkDefaultPritaliaAuthorisation(name, passw);
							if (user_uid != null)
							{
								try
								{
									clientRegistration.getClientInfo().setUserUid(user_uid);
									clientRegistration.getClientInfo().setUserName(name.toString());
									// A failure while loading groups is logged, but the uid and
									// name set just before remain on the client info.
									clientRegistration.getClientInfo().setUserGroups(server.getUserManager().getUserGroups(server.getBackendClientUserID(), user_uid));
								}
								catch (PritaliaException e)
								{
									Debug.error(e);
								}
							}
							try
							{
								// The response is the JSON form of whether the check passed, so a
								// failed check still returns a ClientLogin with a null user uid.
								isAuthenticatedResponse[0] = new JSONConverter().convertToJSON(Boolean.valueOf(user_uid != null));
							}
							catch (Exception e)
							{
								Debug.error(e);
							}
							return new ClientLogin(clientRegistration.getClientInfo().getClientId(), clientRegistration.getClientInfo().getUserUid(),
								clientRegistration.getClientInfo().getUserName(), clientRegistration.getClientInfo().getUserGroups(), isAuthenticatedResponse[0]);
						}
					}
					else
					{
						IRootObject authenticationSolution = server.getSolutionRepositoryAccess().getRepository().getActiveRootObject(credentials.getAuthenticatorType(),
							43);
						// Only a root object that is a Solution of type 32 is run as an
						// authenticator; any other result, including null, is only warned about.
						if (authenticationSolution instanceof Solution && ((Solution)authenticationSolution).getSolutionType() == 32)
						{
							Runnable r = new SolutionLoginTask(this, credentials, json_or_parameters, isAuthenticatedResponse, clientRegistration);
							if (Context.getCurrentContext() == null)
							{
								// if no js context use the given thread
								r.run();
							}
							else
							{
								// if we are already in a js context, run the login in a separate thread
								Thread thread = new Thread(r, strings[4]);
								thread.start();
								try
								{
									// Blocks until the task ends, so the holder and client info
									// are read only after the separate thread has finished.
									thread.join();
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
							Debug.warn(strings[2] + credentials.getAuthenticatorType() + strings[0]);
						}
					}
				}
				else
				{
					// A repeat login leaves the stored user unchanged and returns it with a null
					// authentication response.
					Debug.log(strings[6] + credentials.getClientId() + strings[5]);
				}

				return new ClientLogin(clientRegistration.getClientInfo().getClientId(), clientRegistration.getClientInfo().getUserUid(),
					clientRegistration.getClientInfo().getUserName(), clientRegistration.getClientInfo().getUserGroups(), isAuthenticatedResponse[0]);
			}
			else
			{
				Debug.error(strings[7] + credentials.getClientId() + strings[1]);
			}
		}

		return null;
	}

	public Remote getRemoteService(String client_id, String serviceInterfaceName)
	{

		// Access is granted when the interface name is among the pieces of a settings property,
		// when the client is a server process, or when it is authenticated.
		boolean allowed = (Arrays.asList(server.getService(Settings.class).getProperty(strings[12], "").split(""))).contains(serviceInterfaceName) ||
			server.isServerProcess(client_id) ||
			server.isAuthenticated(client_id);
		if (!allowed)
		{
			Debug.error(strings[9] + serviceInterfaceName + strings[10] + client_id + strings[8] + strings[12]);
			// Callers get an unchecked exception with a shorter message than the logged one, which
			// also names the client id.
			throw new RuntimeException(strings[9] + serviceInterfaceName + strings[11]);
		}
		// The registry result is cast to Remote, so a registered service that is not a Remote
		// raises ClassCastException here.
		return (Remote)server.getServiceRegistry().getService(serviceInterfaceName);
	}

	/**
	 * Indexed by position from the methods above, so the order of entries in the initializer must
	 * stay fixed.
	 */
	private final static String[] strings;
	static
	{
		// the strings are stored XOR-encoded and decoded once when the class is loaded
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] x = new String[20];
		for (int n = 0; n < encoded.length; n++)
		{
			final char[] ch = encoded[n].toCharArray();
			int b = 0;
			do
			{
				// Each character is XORed with a key chosen by its position modulo 5, so the key
				// sequence repeats every five characters.
				ch[b] = (char)(ch[b] ^ (b % 5 != 0 ? b % 5 != 1 ? b % 5 != 2 ? b % 5 != 3 ? 36 : 112 : 116 : 6 : 81));
				++b;
			}
			while (b < ch.length);
			// Interning lets equal decoded strings share one instance.
			x[n] = new String(ch).intern();
		}
		strings = x;
	}
}
