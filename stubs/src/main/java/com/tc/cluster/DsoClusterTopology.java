// Stand-in for the Terracotta cluster API (com.tc.cluster.DsoClusterTopology); no registry serves it, the server runs without a cluster.
package com.tc.cluster;

import java.util.Collection;

import com.tcclient.cluster.DsoNode;

public interface DsoClusterTopology
{
	Collection<DsoNode> getNodes();
}
