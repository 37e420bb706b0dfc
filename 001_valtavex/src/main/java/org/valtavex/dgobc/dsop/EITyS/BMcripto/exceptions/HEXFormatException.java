package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

/***
 * Excepcion usada cuando la entrada no se encuentra en formato HEX
 *
 */
public class HEXFormatException extends Exception 
{
	// Este Id es usado para serializar/deserializar la clase sin importar cambios
	// que se hagan sobre los metodos accedidos o atributos alterados/adicionados
	private static final long serialVersionUID = -1278711141522082485L;

	public HEXFormatException()
	{
		super();
		return;
	}
	
	public HEXFormatException(String msg)
	{
		super(msg);
		return;
	}
	
	@Override
	public String toString()
	{
		// Same pattern as B64FormatException; getMessage still returns the raw text without the
		// prefix.
		String msg = String.format("la entrada no se encuentra en formato HEX <<%s>>",this.getMessage());
		return(msg);
	}
}
