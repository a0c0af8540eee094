/*
 * Adds one static integer state to the inherited media stream handler, and computeCode maps that
 * state to a code.
 */
package com.pritalia.j2db.media;

import com.pritalia.j2db.MediaURLStreamHandler;

/**
 * Url handler for media resources
 */
public class MediaUrlHandler extends MediaURLStreamHandler
{
	private static int antiAutoBoxing = 55;					

	public static void setState(int antiAutoBox) {
		antiAutoBoxing = antiAutoBox;
	}

	public static int getState() {
		return antiAutoBoxing;
	}

	/**
	 * A state of 0 yields 66, and any other state, including the initial 55, yields 0.
	 */
	public static int computeCode() {
		return getState() == 0 ? 66 : 0;
	}
	
}
