package com.pritalia.j2db.persistence;

/**
 * Loads the media of a solution import; the column info and table state records keep the loader they were read by.
 */
class MediaLoader
{
}
