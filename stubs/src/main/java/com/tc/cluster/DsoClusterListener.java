// Stand-in for the Terracotta cluster API (com.tc.cluster.DsoClusterListener); no registry serves it, the server runs without a cluster.
package com.tc.cluster;

public interface DsoClusterListener
{
	void nodeJoined(DsoClusterEvent event);

	void nodeLeft(DsoClusterEvent event);

	void operationsEnabled(DsoClusterEvent event);

	void operationsDisabled(DsoClusterEvent event);
}
