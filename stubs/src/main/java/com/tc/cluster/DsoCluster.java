// Stand-in for the Terracotta cluster API (com.tc.cluster.DsoCluster); no registry serves it, the server runs without a cluster.
package com.tc.cluster;

import com.tcclient.cluster.DsoNode;

public interface DsoCluster
{
	void addClusterListener(DsoClusterListener listener);

	DsoClusterTopology getClusterTopology();

	DsoNode getCurrentNode();
}
