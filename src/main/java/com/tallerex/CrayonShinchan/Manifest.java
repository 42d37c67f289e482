/*
 * Holds the package's C2D_MESSAGE permission name as a constant string.
 */
package com.tallerex.CrayonShinchan;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "com.tallerex.CrayonShinchan.permission.C2D_MESSAGE";
	}
}
