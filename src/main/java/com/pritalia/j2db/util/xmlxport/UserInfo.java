package com.pritalia.j2db.util.xmlxport;

import java.util.HashSet;
import java.util.Set;

/**
 * A user in an export: uid, name, password (hash) and the names of its groups.
 */
public class UserInfo
{
	public String uid;
	public String name;
	public String password;
	public Set<String> groupSet = new HashSet<String>();
}
