package com.sap.dbmtk.demo;

/**
 * A decoded SQLException or SQLWarning text, as a print statement in the server would show it.
 */
public class DbMessageAsePrint
extends DbMessage
{
	private String _text = null;

	public DbMessageAsePrint(String text)
	{
		_text = text;
	}

	@Override
	public String toHtml()
	{
		// Each newline becomes a <br>; all other text goes through unchanged.
		return _text.replace("\n", "<br>");
	}
}
