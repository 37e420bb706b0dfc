package org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Estilo de nombres X.500 que escribe cada RDN con las etiquetas de LabelBMc.DefaultSymbols, leídas en cada llamada,
 * de modo que LabelBMc.relabelSymbols se refleja en todos los DN que se imprimen
 */
public class BMcStyle extends BCStyle {

	/** Instancia única del estilo */
	public static final X500NameStyle INSTANCE = new BMcStyle();

	/**
	 * No lee las tablas de LabelBMc al crearse: LabelBMc crea INSTANCE antes de llenarlas
	 */
	protected BMcStyle() {
		super();
	}

	@Override
	public String toString(X500Name name) {
		// IETFUtils.appendRDN takes a StringBuffer.
		StringBuffer buf = new StringBuffer();
		RDN[] rdns = name.getRDNs();

		for (int i = 0; i < rdns.length; i++) {
			if (i > 0)
				buf.append(',');
			// Reads LabelBMc.DefaultSymbols on each call, so a relabel made after INSTANCE exists
			// still shows here. RDNs are joined by a bare ',' with no space.
			IETFUtils.appendRDN(buf, rdns[i], LabelBMc.DefaultSymbols);
		}
		return buf.toString();
	}
}
