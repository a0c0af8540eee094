/*
 * Holds the sequences that one database connection reports through Hibernate's dialect extractor.
 * They sit in a single process-wide slot keyed by that connection's hash code.
 * getDatabaseSequences reuses the slot while the same hash is asked for and rebuilds it otherwise,
 * so switching back and forth between two connections re-reads metadata each time. flush empties
 * the slot to force a reload.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.hibernate.internal.util.StringHelper;
import org.hibernate.tool.schema.extract.internal.ExtractionContextImpl;
import org.hibernate.tool.schema.extract.spi.SequenceInformation;
import org.hibernate.tool.schema.internal.exec.JdbcConnectionAccessProvidedConnectionImpl;

/**
 * Cache of the sequences defined in a database, retrieved via Hibernate.
 *
 */
class SequenceCache
{
	/**
	 * Cached sequences together with the hash code of the connection they were read from.
	 */
	private static final AtomicReference<Pair<SequenceCache, Integer>> cache = new AtomicReference<>();

	/**
	 * Materialized as a list so it can be streamed again on every lookup.
	 */
	private final Collection<SequenceInformation> sequences;

	private SequenceCache(Connection connection, JdbcEnvironment env) throws SQLException
	{
		sequences = initSequences(connection, env);
	}

	static SequenceCache getDatabaseSequences(Connection connection, JdbcEnvironment environment) throws SQLException
	{
		Pair<SequenceCache, Integer> entry = cache.get();
		// Only hash codes are compared, so two distinct connections with equal hash codes share
		// one cache.
		if (entry == null || entry.getRight().intValue() != connection.hashCode())
		{
			// no cache yet, or the cache was read from another connection
			entry = new Pair<>(new SequenceCache(connection, environment), Integer.valueOf(connection.hashCode()));
			cache.set(entry);
		}
		return entry.getLeft();
	}

	boolean containsSequence(String sequenceName)
	{
		// Schema or catalog prefixes are dropped, so "app.seq_orders" is checked as "seq_orders".
		String[] split = StringHelper.split(".", sequenceName);
		String pureName = split[split.length - 1];

		// The match ignores case and ignores the schema of the stored sequence, so a sequence with
		// the same name in another schema also counts.
		return sequences.stream().anyMatch((seq) -> seq.getSequenceName().getSequenceName().getText().equalsIgnoreCase(pureName));
	}

	static void flush()
	{
		cache.set(null);
	}

	private static Collection<SequenceInformation> initSequences(Connection connection, JdbcEnvironment env) throws SQLException
	{
		// Dialects without sequences give an empty list, so containsSequence answers false for
		// every name.
		if (!env.getDialect().supportsSequences())
		{
			return Collections.emptyList();
		}

		Iterable<SequenceInformation> iterable = env.getDialect()
			.getSequenceInformationExtractor()
			.extractMetadata(new ExtractionContextImpl(null, env, new JdbcConnectionAccessProvidedConnectionImpl(connection), null, null, null));
		// The extractor's Iterable is copied once, while the connection is still at hand.
		return Utils.stream(iterable).collect(Collectors.toList());
	}
}
