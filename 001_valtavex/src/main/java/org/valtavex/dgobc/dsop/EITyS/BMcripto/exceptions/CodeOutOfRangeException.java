/*
 * Checked exception whose toString puts its message after a fixed Spanish text about a signer
 * certificate.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

public class CodeOutOfRangeException extends Exception 
{
	private static final long serialVersionUID = -7893724769764769258L;

	public CodeOutOfRangeException()
	{
		super();
		return;
	}
	
	public CodeOutOfRangeException(String msg)
	{
		super(msg);
		return;
	}
	
	/**
	 * When built without a message, the message is null, so toString prints <<null>>.
	 */
	@Override
	public String toString()
	{
		String msg = String.format("El certificado dado del presunto firmante no se encuentra en la lista interna <<%s>>",this.getMessage());
		return(msg);
	}	
}
