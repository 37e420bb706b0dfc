/*
 * Checked exception whose toString puts its message after a fixed Spanish text about an obsolete
 * signing hash.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

public class DeprecatedHash4SigningException extends Exception 
{
	private static final long serialVersionUID = -5969726739945623944L;

	public DeprecatedHash4SigningException()
	{
		super();
		return;
	}
	
	public DeprecatedHash4SigningException(String msg)
	{
		super(msg);
		return;
	}
	
	/**
	 * A null message from the no-argument constructor prints as <<null>>.
	 */
	@Override
	public String toString()
	{
		String msg = String.format("El algoritmo de hash empleado en la firma se asume obsoleto <<%s>>",this.getMessage());
		return(msg);
	}	
}
