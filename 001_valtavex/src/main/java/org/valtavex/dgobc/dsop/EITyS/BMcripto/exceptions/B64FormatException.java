package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

/***
 * Excepcion usada cuando la entrada no se encuentra en formato base 64
 *
 */
public class B64FormatException extends Exception 
{
	// Este Id es usado para serializar/deserializar la clase sin importar cambios
	// que se hagan sobre los metodos accedidos o atributos alterados/adicionados
	private static final long serialVersionUID = 2489487883625177091L;

	public B64FormatException()
	{
		super();
		return;
	}
	
	public B64FormatException(String msg)
	{
		super(msg);
		return;
	}
	
	@Override
	public String toString()
	{
		// toString wraps the message, so a missing message shows as "null" inside the angle
		// brackets.
		String msg = String.format("la entrada no se encuentra en formato B64 <<%s>>",this.getMessage());
		return(msg);
	}
}
