/*
 * Wraps a BMidentifier or TSAidentifier constant as an Identifier by copying its name, OID and
 * algorithm identifier, so constants from both enums can sit in one lookup table.
 */
package org.valtavex.ies.timeStamp;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.Identifier;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

class MyIdentifier implements Identifier {
	private String              name;
	private ASN1ObjectIdentifier oid;
	private AlgorithmIdentifier  aid;
	
	/**
	 * Neither constructor keeps the source constant; the getters return only the references copied
	 * here.
	 */
	public MyIdentifier(BMidentifier id) {
		this.name = id.getName();
		this.oid  = id.getOID();
		this.aid  = id.getAid();
	}
	
	public MyIdentifier(TSAidentifier id) {
		this.name = id.getName();
		this.oid  = id.getOID();
		this.aid  = id.getAid();
	}

	public String getName() {
		return name;
	}

	public ASN1ObjectIdentifier getOID() {
		return oid;
	}

	public AlgorithmIdentifier getAid() {
		return aid;
	}

}
