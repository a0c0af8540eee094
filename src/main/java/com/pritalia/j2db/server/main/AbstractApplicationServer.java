/*
 * Answers client requests for solution metadata, login solutions, client IDs, logins and remote
 * services. It delegates to the repository and client host held in the RepositorySet, and to the
 * ApplicationServer's settings, user manager and plugin manager. Message fragments and setting
 * keys come from a static table that is built once when the class loads. During login, the client
 * ID in the credentials is resolved to a ClientProxy, and its ClientInfo receives the user uid,
 * name and groups. returnLogin then packs that ClientInfo and a JSON result into a ClientLogin.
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
import com.pritalia.j2db.server.dataprocessing.ClientDataServer;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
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

/**
 * Server-side methods implementation of IApplicationServer.
 */
abstract class AbstractApplicationServer implements IApplicationServer
{
	protected final RepositorySet context;
	final ApplicationServer server;
	/**
	 * Entries are read by fixed index as message fragments or setting keys, so reordering the
	 * table changes what every use below refers to.
	 */
	private static final String[] strings;

	// strings are stored XOR-encoded and decoded once when the class is loaded
	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++)
		{
			decoded[index] = decode(encoded[index]);
		}
		strings = decoded;
	}

	/**
	 * XORs each character with a key picked by its position modulo 5, so the key pattern repeats
	 * every five characters; because XOR undoes itself, applying the same routine again restores
	 * the input, and the result is interned.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 43;
					break;
				case 1 :
					key = 112;
					break;
				case 2 :
					key = 19;
					break;
				case 3 :
					key = 19;
					break;
				default :
					key = 80;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	AbstractApplicationServer(ApplicationServer server, RepositorySet context)
	{
		this.server = server;
		this.context = context;
	}

	public IClientHost getClientHost() throws RemoteException
	{
		return context.getClientHost();
	}

	public long[] getActiveRootObjectsLastModified(int[] rootObjectTypes) throws RemoteException, RepositoryException
	{
		return context.getRepository().getActiveRootObjectsLastModified(rootObjectTypes);
	}

	/**
	 * Keeps entries of root object type 43 whose name matches (a null name matches all) and whose
	 * solution type shares at least one bit with the mask; for example, mask 3 accepts types 1, 2
	 * and 3 but not 4. The result may be empty but is never null.
	 */
	private SolutionMetaData[] findSolutionMetaData(String name, int solutionType) throws RemoteException, RepositoryException
	{
		RootObjectMetaData[] allSolutionMetaData = context.getRepository().getRootObjectMetaDatasForType(43);
		List<SolutionMetaData> solutions = new ArrayList<SolutionMetaData>();
		for (RootObjectMetaData sol : allSolutionMetaData)
		{
			SolutionMetaData smd = (SolutionMetaData)sol;
			if ((name == null || name.equals(sol.getName())) && (smd.getSolutionType() & solutionType) != 0)
			{
				solutions.add(smd);
			}
		}
		return solutions.toArray(new SolutionMetaData[solutions.size()]);
	}

	@Override
	public SolutionMetaData getSolutionDefinition(String name, int solutionType) throws RemoteException, RepositoryException
	{
		SolutionMetaData ar[] = findSolutionMetaData(name, solutionType);
		// Only a unique match is returned; zero matches and several matches both give null.
		if (ar.length == 1) return ar[0];
		return null;
	}

	/**
	 * 
	 * @see com.pritalia.j2db.server.shared.IApplicationServer#getSolutionDefinitions(int)
	 */
	public SolutionMetaData[] getSolutionDefinitions(int solutionType) throws RemoteException, RepositoryException
	{
		// Listing depends on a boolean setting; when it is off, callers get an empty array rather
		// than null.
		if (Utils.getAsBoolean(server.getService(Settings.class).getProperty(strings[0], strings[1])))
		{
			return findSolutionMetaData(null, solutionType);
		}
		return new SolutionMetaData[] { };
	}

	/**
	 * 
	 * @see com.pritalia.j2db.server.shared.IApplicationServer#getLoginSolutionDefinitions(SolutionMetaData)
	 */
	public SolutionMetaData[] getLoginSolutionDefinitions(SolutionMetaData solution) throws RemoteException, RepositoryException
	{
		// A solution that is not active here is reported as a RepositoryException, not as an empty
		// result.
		Solution sol = (Solution)context.getRepository().getActiveRootObject(solution.getRootObjectId());
		if (sol == null)
		{
			throw new RepositoryException(strings[4] + solution.getName() + "");
		}
		String loginSolutionName = sol.getLoginSolutionName();
		if (loginSolutionName == null)
		{
			// With no login solution configured, an empty array is returned, not null.
			return new SolutionMetaData[] { };
		}
		Solution loginSolution = (Solution)context.getRepository().getActiveRootObject(loginSolutionName, 43);
		if (loginSolution == null)
		{
			throw new RepositoryException(strings[3] + loginSolutionName + strings[2] + solution.getName() +
				"");
		}
		// Keyed by name, so a module reached through several references appears once; insertion
		// order keeps the login solution first, followed by modules in the order they were added.
		Map<String, Solution> all = new LinkedHashMap<String, Solution>();
		all.put(loginSolution.getName(), loginSolution);
		loginSolution.getReferencedModulesRecursive(all);
		SolutionMetaData loginSolutions[] = new SolutionMetaData[all.size()];
		int i = 0;
		Iterator<Solution> it = all.values().iterator();
		while (it.hasNext())
		{
			Solution sol1 = it.next();
			loginSolutions[i++] = sol1.getSolutionMetaData();
		}

		return loginSolutions;
	}

	/**
	 * Get the real loginSolution, the link to all needed included modules is restored here.
	 */
	public Solution getLoginSolution(SolutionMetaData source, SolutionMetaData loginSolutionDefinition) throws RemoteException, RepositoryException
	{
		// Repeats the validation of getLoginSolutionDefinitions, so both methods fail in the same
		// cases, except that no login solution gives null here.
		Solution sol = (Solution)context.getRepository().getActiveRootObject(source.getRootObjectId());
		if (sol == null)
		{
			throw new RepositoryException(strings[4] + source.getName() + '\'');
		}
		String loginSolutionName = sol.getLoginSolutionName();
		if (loginSolutionName == null)
		{
			return null;
		}
		Solution loginSolution = (Solution)context.getRepository().getActiveRootObject(loginSolutionName, 43);
		if (loginSolution == null)
		{
			throw new RepositoryException(strings[3] + loginSolutionName + strings[2] + source.getName() +
				"");
		}
		// When the definition names the login solution itself, the source's title is copied onto
		// the result of clonePersist, and only if the login solution has no title and the source
		// has one.
		if (loginSolutionName.equals(loginSolutionDefinition.getName()))
		{
			if (loginSolution.getTitleText() == null && sol.getTitleText() != null)
			{
				loginSolution = (Solution)loginSolution.clonePersist();
				loginSolution.setTitleText(sol.getTitleText());
			}
		}
		else
		{
			// Otherwise the definition names a module, which is looked up among the login
			// solution's recursive module references; an unknown name yields null.
			Map<String, Solution> all = new HashMap<String, Solution>();
			all.put(loginSolution.getName(), loginSolution);
			loginSolution.getReferencedModulesRecursive(all);
			loginSolution = all.get(loginSolutionDefinition.getName());
		}
		if (loginSolution != null)
		{
			// JSON elements are filled only for a solution that was found.
			ApplicationServer.fillJSONElements(loginSolution);
		}
		return loginSolution;
	}

	public String getClientID(String userName, String password) throws RemoteException
	{
		// The setting defaults to false, so without it every caller gets null.
		if (!Utils.getAsBoolean(server.getService(Settings.class).getProperty(strings[19], String.valueOf(false))))
		{
			return null;
		}

		try
		{
			// be sure that this is a valid realm user
			String uid = server.getUserManager().checkPasswordForUserName(ApplicationServer.getUserRealm(server), userName, password);
			// A null uid means the name and password failed the realm check.
			if (uid == null)
			{
				return null;
			}
			// When client repository access is not generally allowed, the user must belong to one
			// specific group; null group data also denies access.
			if (!server.isClientRepositoryAccessAllowed())
			{
				String[] groupNames = server.getUserManager().getUserGroups(ApplicationServer.getUserRealm(server), uid);
				if (groupNames == null || !Arrays.asList(groupNames).contains(strings[18]))
				{
					return null;
				}
			}
		}
		catch (PritaliaException e)
		{
			Debug.error(e);
			// Any user manager failure is logged and treated as a denial.
			return null;
		}

		// Every accepted caller receives the same fixed local-server client ID.
		return ClientDataServer.LOCALSERVER_CLIENT_ID;
	}

	/**
	 * Log in with the default authorisation or by using an authentication solution. Returns null if there are no credentials, the client is unknown
	 * or the credentials could not be read.
	 * 
	 * @throws RemoteException
	 */
	public ClientLogin login(Credentials credentials) throws RemoteException, RepositoryException
	{
		if (credentials == null) return null;
		// The one-element array lets LoginRunnable hand back the JSON result that returnLogin
		// reads; it stays null when no step sets it.
		final String[] retObj = new String[1];
		final ClientProxy cp = context.server().getClientProxy(credentials.getClientId());
		if (cp == null)
		{
			Debug.error(strings[7] + credentials.getClientId() + strings[9]);
			return null;
		}
		// A client that already has a user uid skips all checks and gets its current info back.
		if (cp.getClientInfo().getUserUid() == null) // do not relog
		{
			Object jslist = null;
			try
			{
				jslist = new JSONConverter().convertFromJSON(credentials.getJscredentials());
			}
			catch (Exception e)
			{
				Debug.error(strings[11], e);
				// Unparsable credentials give null rather than a ClientLogin.
				return null;
			}
			if (credentials.getAuthenticatorType() == null) // no auth. solution, default behavior
			{
				// Default login needs an array whose first two elements are the user name and
				// password; extra elements are ignored, and other shapes leave the result null but
				// still return a ClientLogin.
				if (jslist instanceof Object[] && ((Object[])jslist).length >= 2)
				{
					Object userName = ((Object[])jslist)[0];
					Object password = ((Object[])jslist)[1];

					String userUid = server.checkDefaultPritaliaAuthorisation(userName, password);

					if (userUid != null)
					{
						try
						{
							cp.getClientInfo().setUserUid(userUid);
							cp.getClientInfo().setUserName(userName.toString());
							// If fetching groups fails, the uid and name set just above stay in
							// place.
							cp.getClientInfo().setUserGroups(server.getUserManager().getUserGroups(ApplicationServer.getUserRealm(server), userUid));
						}
						catch (PritaliaException e)
						{
							Debug.error(e);
						}
					}

					try
					{
						// The JSON result records only whether the default check returned a uid.
						retObj[0] = new JSONConverter().convertToJSON(userUid != null);
					}
					catch (Exception e)
					{
						Debug.error(e);
					}
				}
				return returnLogin(retObj, cp);
			}
			IRootObject solution = ApplicationServer.getContext(server).getRepository().getActiveRootObject(credentials.getAuthenticatorType(), 43);

			// Only an active solution of type AUTHENTICATOR runs the login; any other name is
			// logged as a warning, and the client's unchanged info is returned.
			if (solution instanceof Solution && ((Solution)solution).getSolutionType() == SolutionMetaData.AUTHENTICATOR)
			{
				Runnable login = new LoginRunnable(this, credentials, jslist, retObj, cp);

				// The runnable is run inline when this thread has no current Rhino Context;
				// otherwise it runs on a new thread without one, and the caller blocks in join
				// until it ends. An interruption is rethrown as RepositoryException.
				if (Context.getCurrentContext() == null)
				{
					login.run();
				}
				else
				{
					Thread thread = new Thread(login, strings[10]);
					thread.start();
					try
					{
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
				Debug.warn(strings[6] + credentials.getAuthenticatorType() + strings[8]);
			}
		}
		else
		{
			Debug.log(strings[12] + credentials.getClientId() + strings[5]);
		}

		return returnLogin(retObj, cp);
	}

	private static ClientLogin returnLogin(final String[] retObj, final ClientProxy cp)
	{
		// The ClientLogin is built from the proxy's current ClientInfo, so it reflects whatever
		// the login steps above stored there.
		return new ClientLogin(cp.getClientInfo().getClientId(), cp.getClientInfo().getUserUid(), cp.getClientInfo().getUserName(), cp.getClientInfo()
			.getUserGroups(), retObj[0]);
	}

	/**
	 * Returns the service with the given name if the client is allowed to get it.
	 */
	public Remote getRemoteService(String clientId, String serviceName)
	{
		// Access is granted if the service is listed in the setting, the client is a server
		// process or the client is authenticated. Otherwise the attempt is logged and a
		// RuntimeException is thrown rather than returning null.
		if (Arrays.asList(server.getService(Settings.class).getProperty(strings[17], "").split("")).contains(serviceName) ||
			server.isServerProcess(clientId) || server.isAuthenticated(clientId))
		{
			return (Remote)ApplicationServer.getPluginManager(server).getService(serviceName);
		}
		else
		{
			Debug.error(strings[14] + serviceName + strings[16] + clientId +
				strings[13] + strings[17]);
			throw new RuntimeException(strings[14] + serviceName + strings[15]);
		}
	}
}
