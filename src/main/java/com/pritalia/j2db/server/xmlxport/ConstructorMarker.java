package com.pritalia.j2db.server.xmlxport;

/**
 * helper to dispatch between the constructors
 */
class ConstructorMarker {};
