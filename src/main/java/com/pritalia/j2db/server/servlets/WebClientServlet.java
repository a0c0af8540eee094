package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.FormController;
import com.pritalia.j2db.server.headlessclient.MainPage;
import com.pritalia.j2db.server.headlessclient.PritaliaWebSession;
import com.pritalia.j2db.server.headlessclient.SessionClient;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.Application;
import org.apache.wicket.PageParameters;
import org.apache.wicket.Request;
import org.apache.wicket.Response;
import org.apache.wicket.RestartResponseException;
import org.apache.wicket.Session;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.protocol.http.IWebApplicationFactory;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.WebRequest;
import org.apache.wicket.protocol.http.WicketFilter;
import org.apache.wicket.protocol.http.WicketServlet;
import org.apache.wicket.protocol.http.servlet.AbortWithWebErrorCodeException;

/**
 * The web client: the pages of a solution in the browser. A request names the solution (parameter "solution"); the servlet opens it in a
 * client of the server process (SessionClient) and answers with the page of the form it shows (MainPage). The sessions are the web client
 * sessions of the server's session factory.
 */
public class WebClientServlet extends WicketServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected WicketFilter newWicketFilter()
	{
		return new WicketFilter()
		{
			@Override
			protected IWebApplicationFactory getApplicationFactory()
			{
				return new IWebApplicationFactory()
				{
					public WebApplication createApplication(WicketFilter filter)
					{
						return new WebClientApplication();
					}
				};
			}
		};
	}

	/**
	 * The web client application: its home page opens the solution of the request. It keeps the client of each session and shuts it down
	 * when the session ends.
	 */
	static class WebClientApplication extends WebApplication
	{
		private final Map<String, SessionClient> clients = new ConcurrentHashMap<String, SessionClient>();

		void setClient(String sessionId, SessionClient client)
		{
			SessionClient previous = clients.put(sessionId, client);
			if (previous != null) previous.shutDown(true);
		}

		@Override
		public void sessionDestroyed(String sessionId)
		{
			SessionClient client = clients.remove(sessionId);
			if (client != null) client.shutDown(true);
			super.sessionDestroyed(sessionId);
		}

		@Override
		public Class<SolutionPage> getHomePage()
		{
			return SolutionPage.class;
		}

		@Override
		public Session newSession(Request request, Response response)
		{
			return ApplicationServerRegistry.get().getWebClientSessionFactory().newSession(request, response);
		}

		@Override
		public String getConfigurationType()
		{
			return Application.DEPLOYMENT;
		}
	}

	/**
	 * Opens the solution that the request names and hands on to the page of the form it shows; answers 404 when no solution is named, 503
	 * when the solution cannot be opened (the message says why).
	 */
	public static class SolutionPage extends WebPage
	{
		public SolutionPage(PageParameters parameters)
		{
			String solutionName = parameters.getString("solution"); //$NON-NLS-1$
			if (solutionName == null) throw new AbortWithWebErrorCodeException(HttpServletResponse.SC_NOT_FOUND);
			SessionClient client = null;
			Object form;
			try
			{
				client = new SessionClient(((WebRequest)getRequest()).getHttpServletRequest(), null, null, null, null, solutionName);
				client.loadSolution(solutionName);
				form = client.getCurrentForm();
			}
			catch (Exception e)
			{
				if (client != null) client.shutDown(true);
				((PritaliaWebSession)getSession()).getExceptionHandler().handleException(e.getMessage(), e);
				throw new AbortWithWebErrorCodeException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
			}
			if (!(form instanceof FormController))
			{
				client.shutDown(true);
				throw new AbortWithWebErrorCodeException(HttpServletResponse.SC_NOT_FOUND, solutionName);
			}
			getSession().bind();
			((WebClientApplication)getApplication()).setClient(getSession().getId(), client);
			throw new RestartResponseException(new MainPage((FormController)form));
		}
	}
}
