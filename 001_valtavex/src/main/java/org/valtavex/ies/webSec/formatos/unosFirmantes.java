/*
 * Copies the signers of a CMS signer store into three parallel arrays, so index i of each refers
 * to the same signer; an empty store gives zero-length arrays, and the getters return the arrays
 * themselves.
 */
package org.valtavex.ies.webSec.formatos;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

class unosFirmantes {
	private String[] nCrtsStr;
	private BigInteger[] nCrtsBI;
	private SignerInformation[] signers;
	
	public unosFirmantes(SignerInformationStore almacenFirmantes) {
		Collection<?> c = almacenFirmantes.getSigners();
		Iterator<?> it = c.iterator();
		int n = c.size();
		nCrtsStr = new String[n];
		nCrtsBI  = new BigInteger[n];
		signers = new SignerInformation[n];
		
		if(BMdepccg.debccg()) BMdepccg.outformat(this, "unosFirmantes, numero de elementos : %d", n).println();
		
		for(int i = 0; it.hasNext(); i++) {
			if(BMdepccg.debccg()) BMdepccg.outformat(this, "\t%2d) it.hasNext: %b",i, it.hasNext()).println();
			SignerInformation signer = (SignerInformation) it.next();
			signers[i] = signer;
			nCrtsBI[i] = signer.getSID().getSerialNumber();
			// The serial's two's-complement bytes become a String through ISO-8859-1, the form
			// Xsbm compares serials in; for example, serial 255 gives bytes 0x00 0xFF, a
			// two-character string.
			nCrtsStr[i] = new String(signer.getSID().getSerialNumber().toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
		}
	}

	public String[] obtenNumerosSerieStr() { return nCrtsStr; }
	public BigInteger[] obtenNumerosSerieBI() { return nCrtsBI; }
	public SignerInformation[] obtenFirmantes() { return signers; }
}
