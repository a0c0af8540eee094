/*
 * Implements Hibernate's SessionFactoryImplementor around just two pieces of real state: the
 * dialect passed in and a TypeResolver created at construction. getDialect and getTypeResolver
 * return those. Every other method that returns an object returns null, the boolean queries return
 * false, and close and the evict methods do nothing. No session, persister, cache or connection is
 * ever produced, so the object can only serve where Hibernate code needs a factory for dialect or
 * type lookups. Both fields are final and set once, and nothing changes after construction.
 */
package com.pritalia.j2db.dblayer;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.transaction.TransactionManager;

import org.hibernate.Cache;
import org.hibernate.ConnectionReleaseMode;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.MappingException;
import org.hibernate.SessionFactoryObserver;
import org.hibernate.StatelessSession;
import org.hibernate.TypeHelper;
import org.hibernate.cache.QueryCache;
import org.hibernate.cache.Region;
import org.hibernate.cache.UpdateTimestampsCache;
import org.hibernate.cfg.Settings;
import org.hibernate.classic.Session;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.function.SQLFunctionRegistry;
import org.hibernate.engine.FilterDefinition;
import org.hibernate.engine.NamedQueryDefinition;
import org.hibernate.engine.NamedSQLQueryDefinition;
import org.hibernate.engine.ResultSetMappingDefinition;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.profile.FetchProfile;
import org.hibernate.engine.query.QueryPlanCache;
import org.hibernate.exception.SQLExceptionConverter;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.factory.IdentifierGeneratorFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metadata.CollectionMetadata;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.EntityNotFoundDelegate;
import org.hibernate.stat.Statistics;
import org.hibernate.stat.StatisticsImplementor;
import org.hibernate.type.Type;
import org.hibernate.type.TypeResolver;

class NullSessionFactory implements SessionFactoryImplementor
{
	/**
	 * Handed back unchanged by getDialect; no null check is made, so a null argument comes back as
	 * null.
	 */
	private final Dialect dialect;
	/**
	 * Built here rather than taken from the dialect, so each instance has its own resolver object.
	 */
	private final TypeResolver typeResolver;

	/**
	 * Takes only the dialect; everything else the interface exposes stays absent.
	 */
	NullSessionFactory(Dialect dialect)
	{
		this.dialect = dialect;
		this.typeResolver = new TypeResolver();
	}

	/**
	 * Null rather than an empty map, so a caller must check before iterating the regions.
	 */
	@SuppressWarnings("rawtypes")
	public Map getAllSecondLevelCacheRegions()
	{
		return null;
	}

	/**
	 * Null for every role, since no collection persisters are ever built.
	 */
	public CollectionPersister getCollectionPersister(String paramString) throws MappingException
	{
		return null;
	}

	@SuppressWarnings("rawtypes")
	public Set getCollectionRolesByEntityParticipant(String paramString)
	{
		return null;
	}

	/**
	 * No connection provider, so nothing reached through this factory can hand out JDBC
	 * connections.
	 */
	public ConnectionProvider getConnectionProvider()
	{
		return null;

	}

	/**
	 * One of the two methods backed by real state.
	 */
	public Dialect getDialect()
	{
		return dialect;
	}

	public EntityNotFoundDelegate getEntityNotFoundDelegate()
	{
		return null;
	}

	/**
	 * Null for every entity name, since no entity persisters exist.
	 */
	public EntityPersister getEntityPersister(String paramString) throws MappingException
	{
		return null;
	}

	/**
	 * No identifier generators are registered, whatever entity name is passed.
	 */
	public IdentifierGenerator getIdentifierGenerator(String paramString)
	{
		return null;
	}

	public String[] getImplementors(String paramString) throws MappingException
	{
		return null;
	}

	public String getImportedClassName(String paramString)
	{
		return null;
	}

	public Interceptor getInterceptor()
	{
		return null;
	}

	public NamedQueryDefinition getNamedQuery(String paramString)
	{
		return null;
	}

	public NamedSQLQueryDefinition getNamedSQLQuery(String paramString)
	{
		return null;
	}

	/**
	 * Both query cache lookups return null, with or without a region name.
	 */
	public QueryCache getQueryCache()
	{
		return null;
	}

	public QueryCache getQueryCache(String paramString) throws HibernateException
	{
		return null;
	}

	/**
	 * Null, so no query plans are cached or looked up here.
	 */
	public QueryPlanCache getQueryPlanCache()
	{
		return null;
	}

	public ResultSetMappingDefinition getResultSetMapping(String name)
	{
		return null;
	}

	@SuppressWarnings("deprecation")
	public String[] getReturnAliases(String paramString) throws HibernateException
	{
		return null;
	}

	public Type[] getReturnTypes(String paramString) throws HibernateException
	{
		return null;
	}

	public SQLExceptionConverter getSQLExceptionConverter()
	{
		return null;
	}

	public Region getSecondLevelCacheRegion(String paramString)
	{
		return null;
	}

	/**
	 * Code that reads Settings from this factory gets null, not defaults.
	 */
	public Settings getSettings()
	{
		return null;
	}

	/**
	 * Null; the dialect from getDialect is the only place this factory holds function definitions.
	 */
	public SQLFunctionRegistry getSqlFunctionRegistry()
	{
		return null;
	}

	public StatisticsImplementor getStatisticsImplementor()
	{
		return null;
	}

	public TransactionManager getTransactionManager()
	{
		return null;
	}

	public UpdateTimestampsCache getUpdateTimestampsCache()
	{
		return null;
	}

	/**
	 * Null for any combination of connection, flags and release mode; the arguments are ignored.
	 */
	public Session openSession(Connection paramConnection, boolean paramBoolean1, boolean paramBoolean2, ConnectionReleaseMode paramConnectionReleaseMode)
		throws HibernateException
	{
		return null;
	}

	public Session openTemporarySession() throws HibernateException
	{
		return null;
	}

	public String getIdentifierPropertyName(String paramString) throws MappingException
	{
		return null;
	}

	public Type getIdentifierType(String paramString) throws MappingException
	{
		return null;
	}

	public Type getReferencedPropertyType(String paramString1, String paramString2) throws MappingException
	{
		return null;
	}
	/**
	 * Does nothing, so isClosed still reports false afterwards.
	 */
	public void close() throws HibernateException
	{
	}

	/**
	 * The evict methods are no-ops because nothing is ever cached.
	 */
	public void evict(Class paramClass) throws HibernateException
	{
	}

	public void evict(Class paramClass, Serializable paramSerializable) throws HibernateException
	{
	}

	public void evictCollection(String paramString) throws HibernateException
	{
	}

	public void evictCollection(String paramString, Serializable paramSerializable) throws HibernateException
	{
	}

	public void evictEntity(String paramString) throws HibernateException
	{
	}

	public void evictEntity(String paramString, Serializable paramSerializable) throws HibernateException
	{
	}

	/**
	 * No-op, since there is no query cache to clear.
	 */
	public void evictQueries() throws HibernateException
	{
	}

	public void evictQueries(String paramString) throws HibernateException
	{
	}

	/**
	 * Null instead of an empty map, as no class or collection metadata is held.
	 */
	@SuppressWarnings("rawtypes")
	public Map getAllClassMetadata() throws HibernateException
	{
		return null;
	}

	@SuppressWarnings("rawtypes")
	public Map getAllCollectionMetadata() throws HibernateException
	{
		return null;
	}

	public ClassMetadata getClassMetadata(Class paramClass) throws HibernateException
	{
		return null;
	}

	public ClassMetadata getClassMetadata(String paramString) throws HibernateException
	{
		return null;
	}

	public CollectionMetadata getCollectionMetadata(String paramString) throws HibernateException
	{
		return null;
	}

	/**
	 * No current session is bound, so null is returned.
	 */
	public Session getCurrentSession() throws HibernateException
	{
		return null;
	}

	@SuppressWarnings("rawtypes")
	public Set getDefinedFilterNames()
	{
		return null;
	}

	public FilterDefinition getFilterDefinition(String paramString) throws HibernateException
	{
		return null;
	}

	public Statistics getStatistics()
	{
		return null;
	}

	/**
	 * Always false, before and after close, since close releases nothing.
	 */
	public boolean isClosed()
	{
		return false;
	}

	/**
	 * None of the openSession overloads opens a session; each returns null.
	 */
	public Session openSession() throws HibernateException
	{
		return null;
	}

	public Session openSession(Connection paramConnection)
	{
		return null;
	}

	public Session openSession(Interceptor paramInterceptor) throws HibernateException
	{
		return null;
	}

	public Session openSession(Connection paramConnection, Interceptor paramInterceptor)
	{
		return null;
	}

	/**
	 * Stateless sessions are not available either, with or without a connection.
	 */
	public StatelessSession openStatelessSession()
	{
		return null;
	}

	@SuppressWarnings("deprecation")
	public StatelessSession openStatelessSession(Connection paramConnection)
	{
		return null;
	}

	/**
	 * Null reference, so this factory cannot be bound or found through JNDI.
	 */
	public Reference getReference() throws NamingException
	{
		return null;
	}

	public IdentifierGeneratorFactory getIdentifierGeneratorFactory()
	{
		return null;
	}

	public Cache getCache()
	{
		return null;
	}

	/**
	 * False for any name, in line with getFetchProfile returning null.
	 */
	public boolean containsFetchProfileDefinition(String name)
	{
		return false;
	}

	/**
	 * Null even though a resolver exists; type lookups go through getTypeResolver.
	 */
	public TypeHelper getTypeHelper()
	{
		return null;
	}

	/**
	 * The same resolver instance on every call, so anything registered on it stays for this
	 * factory's lifetime.
	 */
	public TypeResolver getTypeResolver()
	{
		return typeResolver;
	}

	public Properties getProperties()
	{
		return null;
	}

	public FetchProfile getFetchProfile(String name)
	{
		return null;
	}

	/**
	 * No observer is attached, so null is returned.
	 */
	public SessionFactoryObserver getFactoryObserver()
	{
		return null;
	}
}
