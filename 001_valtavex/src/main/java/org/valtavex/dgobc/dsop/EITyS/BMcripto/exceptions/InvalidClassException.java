package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

/***
 * Excepcion usada cuando se desconoce la clase criptografica que se pretende usar
 *
 */
public class InvalidClassException extends Exception 
{
	// Este Id es usado para serializar/deserializar la clase sin importar cambios
	// que se hagan sobre los metodos accedidos o atributos alterados/adicionados
	private static final long serialVersionUID = 6762339056293463593L;

	public InvalidClassException()
	{
		super();
		return;
	}
	
	public InvalidClassException(String msg)
	{
		super(msg);
		return;
	}
	
	@Override
	public String toString()
	{
		// The fixed prefix is added only in toString. Code that reads getMessage sees just the
		// given detail.
		String msg = String.format("se desconoce la clase criptografica que se pretende usar <<%s>>",this.getMessage());
		return(msg);
	}
}
