/*
 * Checked exception whose toString puts its message after a fixed Spanish text saying the signer
 * certificate is not in an internal list.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

public class SignerMismatchException extends Exception 
{
	private static final long serialVersionUID = 6936147561260870883L;

	public SignerMismatchException()
	{
		super();
		return;
	}
	
	public SignerMismatchException(String msg)
	{
		super(msg);
		return;
	}
	
	/**
	 * A null message prints as <<null>>.
	 */
	@Override
	public String toString()
	{
		String msg = String.format("El certificado dado del presunto firmante no se encuentra en la lista interna <<%s>>",this.getMessage());
		return(msg);
	}	
}
