/*
 * Checked exception whose toString puts its message after a fixed Spanish text about an unexpected
 * encoding.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

public class ParsingException extends Exception 
{
	private static final long serialVersionUID = 1L;
	
	public ParsingException()
	{
		super();
		return;
	}
	
	public ParsingException(String msg)
	{
		super(msg);
		return;
	}
	
	/**
	 * Without a message, this prints <<null>>.
	 */
	@Override
	public String toString()
	{
		String msg = String.format("La codificacion no corresponde con lo esperado <<%s>>",this.getMessage());
		return(msg);
	}	
}
