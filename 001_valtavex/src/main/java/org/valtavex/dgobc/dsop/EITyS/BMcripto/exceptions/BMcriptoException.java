package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;

/***
 * Excepcion usada para cualquier criptografica
 *
 */
public class BMcriptoException extends Exception
{
	// Este Id es usado para serializar/deserializar la clase sin importar cambios
	// que se hagan sobre los metodos accedidos o atributos alterados/adicionados
	private static final long serialVersionUID = -806988812122586107L;
	
	public BMcriptoException()
	{
		super();
		return;
	}
	
	public BMcriptoException(String msg)
	{
		super(msg);
		return;
	}
	
	@Override
	public String toString()
	{
		// The library version is read on every toString call, so formatting this exception depends
		// on the BMcripto class.
		String msg = String.format("Error en algun elemento criptografico de [%s]: <<%s>>",BMcripto.getVersion(),this.getMessage());
		return(msg);
	}

}
