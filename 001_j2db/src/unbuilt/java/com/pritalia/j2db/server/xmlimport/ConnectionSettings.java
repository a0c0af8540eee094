package com.pritalia.j2db.server.xmlimport;

class ConnectionSettings
{
	final JarDescriptorParser owner;
	String host;
	String user;
	String password;
	String url;
	String driver;

	private ConnectionSettings(JarDescriptorParser owner)
	{
		this.owner = owner;
		this.host = null;
		this.user = null;
		this.password = null;
		this.url = null;
		this.driver = null;
	}

	// package access to the private constructor, the second argument is not used
	ConnectionSettings(JarDescriptorParser owner, ConnectionSettings unused)
	{
		this(owner);
	}
}
