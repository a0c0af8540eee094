package com.pritalia.j2db.datasource.jmx;

/**
 * JMX view of a connection pool: its limits and how many connections are in use.
 */
public interface ManagedBasicPoolingDataSourceMBean
{
	int getNumActive();

	int getNumIdle();

	int getMaxActive();

	void setMaxActive(int maxActive);

	int getMaxIdle();

	void setMaxIdle(int maxIdle);

	long getMaxWait();

	int getIdleTimeout();

	int getMaxIdlePreparedStatements();

	String getUrl();

	String getUsername();

	String getValidationQuery();
}
