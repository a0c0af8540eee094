// Stand-in for the Terracotta cluster API (com.tcclient.cluster.DsoNode); no registry serves it, the server runs without a cluster.
package com.tcclient.cluster;

public interface DsoNode
{
	String getId();

	String getHostname();

	String getIp();
}
