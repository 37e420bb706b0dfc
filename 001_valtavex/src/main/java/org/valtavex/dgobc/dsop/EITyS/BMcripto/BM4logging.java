package org.valtavex.dgobc.dsop.EITyS.BMcripto;

/**
 * Interfaz que una clase para logging debe implementar
 *
 */
public interface BM4logging {

	/**
	 * Método para escribir una linea en la bitacora
	 * 
	 * @param mensaje
	 *            a escribir
	 */
	void toLog(String mensaje);

	/**
	 * Establecer el objeto que hace logging
	 * 
	 * @param logger
	 *            objeto que se recibe
	 */
	void setLogger(Object logger);
}
