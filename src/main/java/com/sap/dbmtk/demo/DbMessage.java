package com.sap.dbmtk.demo;

/**
 * A message from the database, that is shown to the user as HTML.
 */
public abstract class DbMessage
{
	/** The message as HTML text, without the html tags */
	public abstract String toHtml();
}
