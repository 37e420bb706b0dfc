/*
 * Checked exception whose toString puts a fixed generic-exception text before its message.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

public class GenericException extends Exception 
{
	private static final long serialVersionUID = -3031941272743203973L;

	public GenericException()
	{
		super();
		return;
	}
	
	public GenericException(String msg)
	{
		super(msg);
		return;
	}
	
	/**
	 * The no-argument constructor leaves the message null, so it prints as <<null>>.
	 */
	@Override
	public String toString()
	{
		String msg = String.format("Excepcion generica <<%s>>",this.getMessage());
		return(msg);
	}	
}
