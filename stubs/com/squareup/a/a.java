/*
 * Holds nothing but a static instance of itself.
 */
package com.squareup.a;

/**
 * Stand-in for an obfuscated library class that no registry serves under this name. The app only
 * reads its static instance at start-up.
 */
public class a {
	public static a a = new a();
}
