package com.pritalia.j2db.scripting;

public interface IScriptObject
{
}
