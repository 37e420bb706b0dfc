package org.valtavex.ies.timeStamp;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;

/**
 * Repositorio de identificadores de la TSA (sellos de tiempo RFC 3161)
 */
public enum TSAidentifier {

	/**
	 * Política de sellado de tiempo que llevan las peticiones y que la TSA acepta y pone en sus sellos. El OID real no
	 * está en el código; se usa una rama de BMidentifier.BMOID
	 */
	Policy("TSAPolicy", BMidentifier.BMOID.getOID().branch("3161.1"));

	/** Nombre del TSAidentifier */
	private final String name;

	/** ASN1ObjectIdentifier del TSAidentifier */
	private final ASN1ObjectIdentifier oid;

	/** AlgorithmIdentifier del TSAidentifier */
	private final AlgorithmIdentifier aid;

	/**
	 * Constructor del TSAidentifier
	 * 
	 * @param name
	 *            nombre del TSAidentifier
	 * @param oid
	 *            ASN1ObjectIdentifier del TSAidentifier
	 */
	TSAidentifier(String name, ASN1ObjectIdentifier oid) {
		this.name = name;
		this.oid = oid;
		// Built once with no parameters, so getAid() always returns this same object and getOID()
		// always equals its algorithm.
		this.aid = new AlgorithmIdentifier(oid);
	}

	/**
	 * @return el nombre del TSAidentifier
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return el ASN1ObjectIdentifier del TSAidentifier
	 */
	public ASN1ObjectIdentifier getOID() {
		return oid;
	}

	/**
	 * @return el AlgorithmIdentifier del TSAidentifier
	 */
	public AlgorithmIdentifier getAid() {
		return aid;
	}
}
