package com.pritalia.j2db.server.dataprocessing;

/**
 * Called for each registered client, see ClientManager.forEachClient.
 */
public interface ClientVisitor
{
	void visit(ClientProxy client);
}
