package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

/***
 * Excepcion usada cuando el proveedor criptografico es desconocido o desconcoido para este elemento
 *
 */
public class UnknownProviderException extends Exception 
{
	// Este Id es usado para serializar/deserializar la clase sin importar cambios
	// que se hagan sobre los metodos accedidos o atributos alterados/adicionados
	private static final long serialVersionUID = -8371396804701758073L;
	
	public UnknownProviderException()
	{
		super();
		return;
	}
	
	public UnknownProviderException(String msg)
	{
		super(msg);
		return;
	}
	
	@Override
	public String toString()
	{
		// The accented letter is written as an HTML entity, so plain-text logs show it literally.
		String msg = String.format("se desconoce el proveedor criptogr&aacute;fico que se pretende usar <<%s>>",this.getMessage());
		return(msg);
	}
}
