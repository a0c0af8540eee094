/*
 * Implements Hibernate's SessionFactoryImplementor with only two working answers: getDialect
 * returns the Dialect given to the constructor, and getTypeResolver returns a TypeResolver built
 * with the factory. Every other method returns null or false, or has an empty body, so no
 * sessions, persisters, metadata, caches or statistics come from it. Because
 * SessionFactoryImplementor extends Hibernate's Mapping, an instance can be passed where a Mapping
 * or factory argument is required. It serves only code that, like PritaliaColumnType, needs
 * nothing beyond the dialect and type resolution.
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

class StubSessionFactory implements SessionFactoryImplementor
{
	/**
	 * Stored as passed, with no null check; it is the only state supplied from outside, and
	 * getDialect hands back this exact object.
	 */
	private final Dialect dialect;

	/**
	 * Built once per factory at construction, so repeated getTypeResolver calls share one
	 * resolver, and whatever types it holds, for the factory's lifetime.
	 */
	private final TypeResolver typeResolver = new TypeResolver();

	/**
	 * Takes only a dialect; nothing else is configured, which is why the rest of the interface has
	 * no data to return.
	 */
	StubSessionFactory(Dialect dialect)
	{
		this.dialect = dialect;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getAllSecondLevelCacheRegions()
	 */
	@SuppressWarnings("rawtypes")
	public Map getAllSecondLevelCacheRegions()
	{
		// No second-level cache regions exist here, and the result is null rather than an empty
		// map, so a caller iterating it must check for null first.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getCollectionPersister(java.lang.String)
	 */
	public CollectionPersister getCollectionPersister(String role) throws MappingException
	{
		// Null for every role, since no collection mappings are registered; resolving a collection
		// persister through this factory yields nothing.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getCollectionRolesByEntityParticipant(java.lang.String)
	 */
	@SuppressWarnings("rawtypes")
	public Set getCollectionRolesByEntityParticipant(String entityName)
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getConnectionProvider()
	 */
	public ConnectionProvider getConnectionProvider()
	{
		// No connection provider is held, so JDBC connections cannot be obtained through this
		// factory.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getDialect()
	 */
	public Dialect getDialect()
	{
		// Returns the constructor's dialect unchanged, which is null if null was passed.
		return dialect;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getEntityNotFoundDelegate()
	 */
	public EntityNotFoundDelegate getEntityNotFoundDelegate()
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getEntityPersister(java.lang.String)
	 */
	public EntityPersister getEntityPersister(String entityName) throws MappingException
	{
		// Null for every entity name; with no entity persisters, entity lookups such as
		// getClassMetadata also return null.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getIdentifierGenerator(java.lang.String)
	 */
	public IdentifierGenerator getIdentifierGenerator(String rootEntityName)
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getImplementors(java.lang.String)
	 */
	public String[] getImplementors(String className) throws MappingException
	{
		// Null, not an empty array, so callers must not assume a zero-length result when asking
		// for implementors.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getImportedClassName(java.lang.String)
	 */
	public String getImportedClassName(String name)
	{
		// Null rather than echoing the name back, so an import lookup yields nothing for any name.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getInterceptor()
	 */
	public Interceptor getInterceptor()
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getNamedQuery(java.lang.String)
	 */
	public NamedQueryDefinition getNamedQuery(String queryName)
	{
		// Named HQL and named SQL queries are not registered, so both lookups return null for any
		// name.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getNamedSQLQuery(java.lang.String)
	 */
	public NamedSQLQueryDefinition getNamedSQLQuery(String queryName)
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getQueryCache()
	 */
	public QueryCache getQueryCache()
	{
		// Both getQueryCache overloads return null, for the default region and for a named one
		// alike.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getQueryCache(java.lang.String)
	 */
	public QueryCache getQueryCache(String regionName) throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getQueryPlanCache()
	 */
	public QueryPlanCache getQueryPlanCache()
	{
		// No query plan cache is kept, so query strings cannot be compiled through this factory.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getResultSetMapping(java.lang.String)
	 */
	public ResultSetMappingDefinition getResultSetMapping(String name)
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getReturnAliases(java.lang.String)
	 */
	public String[] getReturnAliases(String queryString) throws HibernateException
	{
		// Query string analysis is unavailable: return aliases here and return types below are
		// both null for any query string.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getReturnTypes(java.lang.String)
	 */
	public Type[] getReturnTypes(String queryString) throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getSQLExceptionConverter()
	 */
	public SQLExceptionConverter getSQLExceptionConverter()
	{
		// No SQL exception converter, so SQLExceptions are not translated through this factory.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getSecondLevelCacheRegion(java.lang.String)
	 */
	public Region getSecondLevelCacheRegion(String regionName)
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getSettings()
	 */
	public Settings getSettings()
	{
		// Settings are null, so a caller reading configuration settings from this factory gets
		// null rather than defaults.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getSqlFunctionRegistry()
	 */
	public SQLFunctionRegistry getSqlFunctionRegistry()
	{
		// No SQL function registry is provided; the dialect's registered functions remain
		// reachable through getDialect.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getStatisticsImplementor()
	 */
	public StatisticsImplementor getStatisticsImplementor()
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getTransactionManager()
	 */
	public TransactionManager getTransactionManager()
	{
		// No JTA transaction manager is associated with this factory.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getUpdateTimestampsCache()
	 */
	public UpdateTimestampsCache getUpdateTimestampsCache()
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#openSession(java.sql.Connection, boolean, boolean, org.hibernate.ConnectionReleaseMode)
	 */
	public Session openSession(Connection connection, boolean flushBeforeCompletionEnabled, boolean autoCloseSessionEnabled,
		ConnectionReleaseMode connectionReleaseMode) throws HibernateException
	{
		// This and every other openSession variant return null, as do openTemporarySession, both
		// openStatelessSession variants and getCurrentSession, so no session can be created from
		// this factory.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#openTemporarySession()
	 */
	public Session openTemporarySession() throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.Mapping#getIdentifierPropertyName(java.lang.String)
	 */
	public String getIdentifierPropertyName(String className) throws MappingException
	{
		// The three Mapping methods return null for any class; a Type that consults the Mapping
		// for identifier or referenced property types receives null, while PritaliaColumnType
		// never consults it.
		return null;
	}

	/**
	 * @see org.hibernate.engine.Mapping#getIdentifierType(java.lang.String)
	 */
	public Type getIdentifierType(String className) throws MappingException
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.Mapping#getReferencedPropertyType(java.lang.String, java.lang.String)
	 */
	public Type getReferencedPropertyType(String className, String propertyName) throws MappingException
	{
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#close()
	 */
	public void close() throws HibernateException
	{
	}

	/**
	 * @see org.hibernate.SessionFactory#evict(java.lang.Class)
	 */
	@SuppressWarnings("rawtypes")
	public void evict(Class persistentClass) throws HibernateException
	{

	}

	/**
	 * @see org.hibernate.SessionFactory#evict(java.lang.Class, java.io.Serializable)
	 */
	@SuppressWarnings("rawtypes")
	public void evict(Class persistentClass, Serializable id) throws HibernateException
	{

	}

	/**
	 * @see org.hibernate.SessionFactory#evictCollection(java.lang.String)
	 */
	public void evictCollection(String roleName) throws HibernateException
	{

	}

	/**
	 * @see org.hibernate.SessionFactory#evictCollection(java.lang.String, java.io.Serializable)
	 */
	public void evictCollection(String roleName, Serializable id) throws HibernateException
	{

	}

	/**
	 * @see org.hibernate.SessionFactory#evictEntity(java.lang.String)
	 */
	public void evictEntity(String entityName) throws HibernateException
	{

	}

	/**
	 * @see org.hibernate.SessionFactory#evictEntity(java.lang.String, java.io.Serializable)
	 */
	public void evictEntity(String entityName, Serializable id) throws HibernateException
	{

	}

	/**
	 * @see org.hibernate.SessionFactory#evictQueries()
	 */
	public void evictQueries() throws HibernateException
	{

	}

	/**
	 * @see org.hibernate.SessionFactory#evictQueries(java.lang.String)
	 */
	public void evictQueries(String cacheRegion) throws HibernateException
	{

	}

	/**
	 * @see org.hibernate.SessionFactory#getAllClassMetadata()
	 */
	@SuppressWarnings("rawtypes")
	public Map getAllClassMetadata() throws HibernateException
	{
		// Null rather than an empty map; class and collection metadata, whether listed or looked
		// up by name or class, are all unavailable.
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#getAllCollectionMetadata()
	 */
	@SuppressWarnings("rawtypes")
	public Map getAllCollectionMetadata() throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#getClassMetadata(java.lang.Class)
	 */
	@SuppressWarnings("rawtypes")
	public ClassMetadata getClassMetadata(Class persistentClass) throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#getClassMetadata(java.lang.String)
	 */
	public ClassMetadata getClassMetadata(String entityName) throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#getCollectionMetadata(java.lang.String)
	 */
	public CollectionMetadata getCollectionMetadata(String roleName) throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#getCurrentSession()
	 */
	public Session getCurrentSession() throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#getDefinedFilterNames()
	 */
	@SuppressWarnings("rawtypes")
	public Set getDefinedFilterNames()
	{
		// Null, not an empty set, for filter names; getFilterDefinition below also returns null
		// for any name.
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#getFilterDefinition(java.lang.String)
	 */
	public FilterDefinition getFilterDefinition(String filterName) throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#getStatistics()
	 */
	public Statistics getStatistics()
	{
		// Neither statistics object is available: getStatistics and getStatisticsImplementor both
		// return null.
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#isClosed()
	 */
	public boolean isClosed()
	{
		// Always reports open, even after close, because close changes nothing.
		return false;
	}

	/**
	 * @see org.hibernate.SessionFactory#openSession()
	 */
	public Session openSession() throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#openSession(java.sql.Connection)
	 */
	public Session openSession(Connection connection)
	{
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#openSession(org.hibernate.Interceptor)
	 */
	public Session openSession(Interceptor interceptor) throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#openSession(java.sql.Connection, org.hibernate.Interceptor)
	 */
	public Session openSession(Connection connection, Interceptor interceptor)
	{
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#openStatelessSession()
	 */
	public StatelessSession openStatelessSession()
	{
		return null;
	}

	/**
	 * @see org.hibernate.SessionFactory#openStatelessSession(java.sql.Connection)
	 */
	public StatelessSession openStatelessSession(Connection connection)
	{
		return null;
	}

	/**
	 * @see javax.naming.Referenceable#getReference()
	 */
	public Reference getReference() throws NamingException
	{
		// No JNDI Reference is produced for this factory.
		return null;
	}

	/**
	 * @see org.hibernate.engine.SessionFactoryImplementor#getIdentifierGeneratorFactory()
	 */
	public IdentifierGeneratorFactory getIdentifierGeneratorFactory()
	{
		// No identifier generator factory, in line with getIdentifierGenerator returning null for
		// every entity.
		return null;
	}

	public Cache getCache()
	{
		// No Cache facade; the eviction methods above likewise have empty bodies.
		return null;
	}

	public boolean containsFetchProfileDefinition(String name)
	{
		// Reports no fetch profile for any name, in line with getFetchProfile returning null.
		return false;
	}

	public Properties getProperties()
	{
		// Null rather than an empty Properties object, so callers must check for null before
		// reading configuration keys.
		return null;
	}

	public TypeHelper getTypeHelper()
	{
		// Null, so types are reachable only through getTypeResolver.
		return null;
	}

	public FetchProfile getFetchProfile(String name)
	{
		return null;
	}

	public TypeResolver getTypeResolver()
	{
		// Returns the same resolver on every call, the one created with this factory.
		return typeResolver;
	}

	public SessionFactoryObserver getFactoryObserver()
	{
		// No observer is attached, so nothing is told of factory creation or closing.
		return null;
	}

}
