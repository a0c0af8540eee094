/*
 * Gives a single access point to the application server's parts and settings. Getters hand out its
 * directory, web port, startup flags, status, the server, user, batch, bean, look-and-feel and
 * plugin managers, the data server, local repository, debug handler and executor. The remaining
 * methods check authorisation, client repository access and solution protection, create bean
 * managers and XML import components, and shut the server down. The interface itself holds no
 * state and fixes no order of calls.
 */
package com.pritalia.j2db.server.shared;

import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.ILAFManagerInternal;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.plugins.IPluginManagerInternal;
import com.pritalia.j2db.util.xmlxport.IXMLImportEngine;
import com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.RootObjectImportInfo;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

import java.io.File;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The application server of this process, as held by {@link ApplicationServerRegistry}.
 */
public interface IApplicationServerSingleton
{
	public String getClientId();

	public String getPritaliaApplicationServerDirectory();

	public int getWebServerPort();

	public boolean isDeveloperStartup();

	public boolean isStarting();

	public IServerManagerInternal getServerManager();

	public IWebClientSessionFactory getWebClientSessionFactory();

	public IBatchManager getBatchManager();

	public IServerStatus getServerStatus();

	public void setServerProcess(String clientID);

	/**
	 * Both credentials are typed Object, so a caller may pass any value, and the result comes back
	 * as a String rather than a boolean.
	 */
	public String checkDefaultPritaliaAuthorisation(Object usernameObject, Object passwordObject);

	/**
	 * Takes a class loader and returns a bean manager, whereas getBeanManager takes no argument.
	 */
	public IBeanManagerInternal createBeanManager(ClassLoader classLoader);

	public IUserManager getUserManager();

	public IRepository getLocalRepository();

	public IDataServer getDataServer();

	public IBeanManagerInternal getBeanManager();

	public ILAFManagerInternal getLafManager();

	public IPluginManagerInternal getPluginManager();

	public IDebugClientHandler getDebugClientHandler();

	public ScheduledExecutorService getExecutor();

	/**
	 * The type parameter ties the result to the class passed, so a caller gets a typed service
	 * without a cast.
	 */
	public <S> S getService(Class<S> clazz);

	/**
	 * This is the throwing form of the access check; the two isClientRepositoryAccessAllowed
	 * overloads answer with a boolean instead, and one of them takes no name.
	 */
	public void checkClientRepositoryAccess(String name) throws RepositoryException;

	public boolean isClientRepositoryAccessAllowed(String name);

	public boolean isClientRepositoryAccessAllowed();

	/**
	 * Both solution checks take the import info and may fail with RepositoryException;
	 * checkSolutionPassword also takes the client's password.
	 */
	public boolean checkSolutionProtection(RootObjectImportInfo ii) throws RepositoryException;

	public boolean checkSolutionPassword(RootObjectImportInfo ii, String clientPassword) throws RepositoryException;

	/**
	 * Both import factories take the target repository, data server, client ID and user channel;
	 * this one reads a File, and the next one takes the importing VersionInfo instead.
	 */
	public IXMLImportEngine createXMLImportEngine(File file, AbstractRepository repository, IDataServer dataServer, String clientID,
		IXMLImportUserChannel userChannel) throws RepositoryException;

	public IXMLImportHandlerVersions11AndHigher createXMLInMemoryImportHandler(VersionInfo importingVersion, IDataServer dataServer, String clientID,
		IXMLImportUserChannel userChannel, AbstractRepository repository) throws RepositoryException;

	/**
	 * Two separate shutdown methods are declared, and the interface sets no order between them.
	 */
	public void doNativeShutdown();

	public void shutDown();
}
