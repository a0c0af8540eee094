// Stand-in for the Terracotta cluster API (com.tc.cluster.DsoClusterEvent); no registry serves it, the server runs without a cluster.
package com.tc.cluster;

import com.tcclient.cluster.DsoNode;

public interface DsoClusterEvent
{
	DsoNode getNode();
}
