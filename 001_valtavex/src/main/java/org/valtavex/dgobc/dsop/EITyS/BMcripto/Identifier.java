package org.valtavex.dgobc.dsop.EITyS.BMcripto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Interfaz que las clases de identificador de algún algoritmo debe implementar
 *
 */
public interface Identifier {
	
	/**
	 * @return el nombre de algoritmo
	 */
	String getName();

	/**
	 * @return el OID del algoritmo
	 */
	ASN1ObjectIdentifier getOID();

	/**
	 * @return el AlgoritmIdentifier del alroritmo
	 */
	AlgorithmIdentifier getAid();
}
