/*
 * Hibernate SessionFactoryImplementor that holds only two working objects: the dialect given at
 * construction and its own TypeResolver. All other methods give back null or false, or do nothing,
 * and no session, persister, cache or metadata exists behind them. Code that receives this factory
 * can only ask for the dialect and the type resolver. Any call that follows another returned
 * object, such as getSettings() or openSession(), dereferences null.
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

/**
 * Stub session factory that only provides a dialect and a type resolver;
 * all other methods return null or do nothing.
 */
class StubSessionFactory implements SessionFactoryImplementor
{
	/**
	 * Returned as given, with no null check, so a null here makes getDialect return null.
	 */
	private final Dialect dialect;
	/**
	 * Built together with this factory and never replaced, so each factory has its own resolver.
	 */
	private final TypeResolver typeResolver = new TypeResolver();

	StubSessionFactory(Dialect rawDialect)
	{
		// The dialect is the only state set from outside.
		dialect = rawDialect;
	}

	public Map getAllSecondLevelCacheRegions()
	{
		// No cache regions exist, so callers get null here, not an empty map.
		return null;
	}

	public CollectionPersister getCollectionPersister(String role) throws MappingException
	{
		// No persisters are registered for any role.
		return null;
	}

	public Set getCollectionRolesByEntityParticipant(String entityName)
	{
		return null;
	}

	public ConnectionProvider getConnectionProvider()
	{
		return null;
	}

	public Dialect getDialect()
	{
		// The only getter besides getTypeResolver that returns a real object.
		return dialect;
	}

	public EntityNotFoundDelegate getEntityNotFoundDelegate()
	{
		return null;
	}

	public EntityPersister getEntityPersister(String entityName) throws MappingException
	{
		// Returns null for every entity name, so code that needs entity persisters cannot work
		// with this factory.
		return null;
	}

	public IdentifierGenerator getIdentifierGenerator(String rootEntityName)
	{
		return null;
	}

	public String[] getImplementors(String className) throws MappingException
	{
		return null;
	}

	public String getImportedClassName(String name)
	{
		return null;
	}

	public Interceptor getInterceptor()
	{
		return null;
	}

	public NamedQueryDefinition getNamedQuery(String queryName)
	{
		return null;
	}

	public NamedSQLQueryDefinition getNamedSQLQuery(String queryName)
	{
		return null;
	}

	public QueryCache getQueryCache()
	{
		return null;
	}

	public QueryCache getQueryCache(String regionName) throws HibernateException
	{
		return null;
	}

	public QueryPlanCache getQueryPlanCache()
	{
		return null;
	}

	public ResultSetMappingDefinition getResultSetMapping(String name)
	{
		return null;
	}

	public String[] getReturnAliases(String s) throws HibernateException
	{
		return null;
	}

	public Type[] getReturnTypes(String s) throws HibernateException
	{
		return null;
	}

	public SQLExceptionConverter getSQLExceptionConverter()
	{
		return null;
	}

	public Region getSecondLevelCacheRegion(String regionName)
	{
		return null;
	}

	public Settings getSettings()
	{
		// Settings are null, so calling anything on the result fails.
		return null;
	}

	public SQLFunctionRegistry getSqlFunctionRegistry()
	{
		// No SQL function registry, even though a dialect is present.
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

	public Session openSession(Connection connection, boolean flushBeforeCompletionEnabled, boolean autoCloseSessionEnabled, ConnectionReleaseMode releaseMode) throws HibernateException
	{
		// No session is ever opened, and every openSession variant returns null.
		return null;
	}

	public Session openTemporarySession() throws HibernateException
	{
		return null;
	}

	/**
	 * @see org.hibernate.engine.Mapping#getIdentifierPropertyName(java.lang.String)
	 */
	public String getIdentifierPropertyName(String className) throws MappingException
	{
		// The Mapping methods answer null for any class or property name.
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
	 * Closing changes nothing, so isClosed stays false afterwards.
	 */
	public void close() throws HibernateException
	{
		// no-op
	}

	/**
	 * No cache exists, so every evict variant does nothing.
	 */
	public void evict(Class persistentClass) throws HibernateException
	{
		// no-op
	}

	public void evict(Class persistentClass, Serializable id) throws HibernateException
	{
		// no-op
	}

	public void evictCollection(String roleName) throws HibernateException
	{
		// no-op
	}

	public void evictCollection(String roleName, Serializable id) throws HibernateException
	{
		// no-op
	}

	public void evictEntity(String entityName) throws HibernateException
	{
		// no-op
	}

	public void evictEntity(String entityName, Serializable id) throws HibernateException
	{
		// no-op
	}

	public void evictQueries() throws HibernateException
	{
		// no-op
	}

	public void evictQueries(String cacheRegion) throws HibernateException
	{
		// no-op
	}

	public Map getAllClassMetadata() throws HibernateException
	{
		// No class metadata is kept, so this is null rather than an empty map.
		return null;
	}

	public Map getAllCollectionMetadata() throws HibernateException
	{
		return null;
	}

	public ClassMetadata getClassMetadata(Class persistentClass) throws HibernateException
	{
		return null;
	}

	public ClassMetadata getClassMetadata(String entityName) throws HibernateException
	{
		return null;
	}

	public CollectionMetadata getCollectionMetadata(String roleName) throws HibernateException
	{
		return null;
	}

	public Session getCurrentSession() throws HibernateException
	{
		return null;
	}

	public Set getDefinedFilterNames()
	{
		return null;
	}

	public FilterDefinition getFilterDefinition(String filterName) throws HibernateException
	{
		return null;
	}

	public Statistics getStatistics()
	{
		return null;
	}

	public boolean isClosed()
	{
		// Always false, even after close().
		return false;
	}

	public Session openSession() throws HibernateException
	{
		return null;
	}

	public Session openSession(Connection connection)
	{
		return null;
	}

	public Session openSession(Interceptor interceptor) throws HibernateException
	{
		return null;
	}

	public Session openSession(Connection connection, Interceptor interceptor)
	{
		return null;
	}

	public StatelessSession openStatelessSession()
	{
		return null;
	}

	public StatelessSession openStatelessSession(Connection connection)
	{
		return null;
	}

	public Reference getReference() throws NamingException
	{
		return null;
	}

	public IdentifierGeneratorFactory getIdentifierGeneratorFactory()
	{
		// Null here, unlike IdentifierMapping, which gives a default generator factory.
		return null;
	}

	public Cache getCache()
	{
		return null;
	}

	public boolean containsFetchProfileDefinition(String name)
	{
		// No fetch profiles exist under any name.
		return false;
	}

	public TypeHelper getTypeHelper()
	{
		// The type helper is null, even though getTypeResolver gives a working resolver.
		return null;
	}

	public TypeResolver getTypeResolver()
	{
		// Gives the same resolver instance on every call.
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

	public SessionFactoryObserver getFactoryObserver()
	{
		return null;
	}
}
