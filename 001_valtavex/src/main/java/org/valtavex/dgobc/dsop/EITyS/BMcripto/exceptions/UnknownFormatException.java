package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

/***
 * Excepcion usada cuando la entrada no se encuentra en formato B64, Hex, Bin ...
 *
 */
public class UnknownFormatException extends Exception 
{
	// Este Id es usado para serializar/deserializar la clase sin importar cambios
	// que se hagan sobre los metodos accedidos o atributos alterados/adicionados
	private static final long serialVersionUID = -3609237940520262714L;

	public UnknownFormatException()
	{
		super();
		return;
	}
	
	public UnknownFormatException(String msg)
	{
		super(msg);
		return;
	}
	
	@Override
	public String toString()
	{
		// Only toString adds the prefix; getMessage returns the detail as given.
		String msg = String.format("la entrada no se encuentra en un formato desconocido <<%s>>",this.getMessage());
		return(msg);
	}
}
