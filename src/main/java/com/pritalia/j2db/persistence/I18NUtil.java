package com.pritalia.j2db.persistence;

/**
 * Static helpers for i18n messages.
 */
public class I18NUtil
{
}
