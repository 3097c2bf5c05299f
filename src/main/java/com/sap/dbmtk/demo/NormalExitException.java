package com.sap.dbmtk.demo;

/**
 * Thrown to leave the program at start-up without it being reported as an error.
 */
public class NormalExitException
extends Exception
{
	/**
	 * It carries no message; the type alone marks the exit as normal.
	 */
	private static final long serialVersionUID = 1L;
}
