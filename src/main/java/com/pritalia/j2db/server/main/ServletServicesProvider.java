/*
 * Publishes the web layer's servlets and upload filter as OSGi services. For each of eight classes
 * it registers a ClassServiceFactory for that class under the class name, with no service
 * properties. It needs the bundle context held by Activator, so it only works once that context is
 * set.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.servlets.ConfigServlet;
import com.pritalia.j2db.server.servlets.JarServlet;
import com.pritalia.j2db.server.servlets.JspUploadFilter;
import com.pritalia.j2db.server.servlets.MessagesServlet;
import com.pritalia.j2db.server.servlets.WebClientServlet;
import com.pritalia.j2db.server.servlets.WebServicesServlet;
import com.pritalia.j2db.server.servlets.WebStartClientPropertiesServlet;
import com.pritalia.j2db.server.servlets.WebStartClientServlet;

import org.apache.tomcat.starter.ClassServiceFactory;
import org.apache.tomcat.starter.IServicesProvider;
import org.osgi.framework.BundleContext;

public class ServletServicesProvider implements IServicesProvider
{
	public void registerServices()
	{
		// A null context makes the first registration throw, so none of the eight services is
		// registered.
		BundleContext ctx = Activator.getContext();
		// Each registration is independent; adding another servlet means one more line of the same
		// form, keyed by its class name.
		ctx.registerService(JspUploadFilter.class.getName(), new ClassServiceFactory(JspUploadFilter.class), null);
		ctx.registerService(JarServlet.class.getName(), new ClassServiceFactory(JarServlet.class), null);
		ctx.registerService(ConfigServlet.class.getName(), new ClassServiceFactory(ConfigServlet.class), null);
		ctx.registerService(WebServicesServlet.class.getName(), new ClassServiceFactory(WebServicesServlet.class), null);
		ctx.registerService(WebStartClientPropertiesServlet.class.getName(), new ClassServiceFactory(WebStartClientPropertiesServlet.class), null);
		ctx.registerService(MessagesServlet.class.getName(), new ClassServiceFactory(MessagesServlet.class), null);
		ctx.registerService(WebStartClientServlet.class.getName(), new ClassServiceFactory(WebStartClientServlet.class), null);
		ctx.registerService(WebClientServlet.class.getName(), new ClassServiceFactory(WebClientServlet.class), null);
	}
}
