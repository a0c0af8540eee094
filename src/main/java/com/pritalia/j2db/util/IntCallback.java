/*
 * Callback that receives a single int value.
 */
package com.pritalia.j2db.util;

interface IntCallback
{
	public void accept(int i);
}
