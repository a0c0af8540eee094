/*
 * Declares the server startup steps: setters inject the repository factory, the debug handler, the
 * session and user manager factories, the plugin, bean and look-and-feel managers, the resources
 * and the base class loader. The separate startup methods (native, init, start, RMI and web
 * server) can each throw Exception. The interface itself imposes no order of calls.
 */
package com.pritalia.j2db.server.starter;

import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.ILAFManagerInternal;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.plugins.IPluginManagerInternal;
import com.pritalia.j2db.server.main.ResourceLocator;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;

public interface IServerStarter
{
	void nativeStartup() throws Exception;

	void init() throws Exception;

	/**
	 * The boolean parameter is named createMainScreen, while setAppServerStartup takes a plain
	 * flag.
	 */
	void setDeveloperStartup(boolean createMainScreen);

	void setAppServerStartup(boolean flag);

	void setRepositoryFactory(IRepositoryFactory repositoryFactory);

	void setDebugClientHandler(IDebugClientHandler debugClientHandler);

	void setWebClientSessionFactory(IWebClientSessionFactory webClientSessionFactory);

	void setUserManagerFactory(IUserManagerFactory userManagerFactory);

	void setPluginManager(IPluginManagerInternal pluginManager);

	void setBeanManager(IBeanManagerInternal beanManager);

	void setLAFManager(ILAFManagerInternal lafManager);

	void setResourceContext(ResourceLocator resourceLocator);

	/**
	 * The RMI and web servers each have their own start method here, apart from start.
	 */
	void start() throws Exception;

	void startRMIServer() throws Exception;

	void startWebServer() throws Exception;

	void setBaseClassloader(ClassLoader baseClassLoader);
}
