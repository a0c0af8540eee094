/*
 * Runnable that hands its message to the remote client's core reportInfo when run.
 */
package com.pritalia.j2db;

class ReportInfoTask implements Runnable
{
	final String message;
	final RemoteClient client;

	ReportInfoTask(RemoteClient remoteClient, String text)
	{
		super();
		client = remoteClient;
		message = text;
	}

	public void run()
	{
		RemoteClient.getCore(client).reportInfo(message);
	}
}
