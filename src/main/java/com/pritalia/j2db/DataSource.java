package com.pritalia.j2db;

/**
 * The source of the data (image bytes) that an {@link EmptyInputStream} stands for.
 */
interface DataSource
{
}
