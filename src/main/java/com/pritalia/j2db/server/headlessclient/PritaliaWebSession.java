package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.util.Debug;

import org.apache.wicket.Request;
import org.apache.wicket.protocol.http.WebSession;

/**
 * The session of a web client user (the server's web client session factory makes WebClientSessions, which are these): it reports
 * the errors of the user's actions on the user's next page.
 */
public class PritaliaWebSession extends WebSession
{
	private static final long serialVersionUID = 1L;

	private final ExceptionHandler exceptionHandler = new ExceptionHandler();

	public PritaliaWebSession(Request request)
	{
		super(request);
	}

	public ExceptionHandler getExceptionHandler()
	{
		return exceptionHandler;
	}

	/**
	 * Logs an error and shows its message to the user as a feedback message of the session.
	 */
	public class ExceptionHandler implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;

		public void handleException(String message, Exception e)
		{
			Debug.error(message, e);
			error(message != null ? message : e.getMessage());
		}
	}
}
