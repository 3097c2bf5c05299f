package com.sap.dbmtk.demo;

/**
 * A line read from the DBMS_OUTPUT buffer of the server, or from its emulation.
 */
public class DbMessageDbmsOutput
extends DbMessage
{
	private String _msg         = null;
	private String _productName = null;

	public DbMessageDbmsOutput(String msg, String productName)
	{
		_msg         = msg;
		_productName = productName;
	}

	@Override
	public String toHtml()
	{
		// The product name shows which server produced the line; the message is appended as it
		// stands.
		return "<i><font color=\"blue\">DBMS_OUTPUT (" + _productName + "): </font></i>" + _msg;
	}
}
