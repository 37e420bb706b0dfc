package org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.util.Collections;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;
import org.valtavex.TestPKI;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;

class LabelBMcTest {

	@Test
	void etiquetasNuevasEnLosNombres() throws Exception {
		BMcripto.setProvider("BC");
		BMcripto.init();
		KeyPair kp = TestPKI.rsa();
		X509CertificateBMc x = new X509CertificateBMc();
		x.load(TestPKI.ca("CN=Ana,O=Banco", kp));
		PrecertificateBMc p = new PrecertificateBMc();
		p.load(x.getX509Certificate());
		PKCS10CertificationRequestBMc r = new PKCS10CertificationRequestBMc();
		r.load(new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Ana,O=Banco"), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded());

		// CN is relabeled by name and O by numeric OID, so both ways of naming an attribute are
		// covered.
		LabelBMc.relabelSymbols(Collections.singletonMap("CN", "Titular"));
		LabelBMc.relabelSymbols(Collections.singletonMap("2.5.4.10", "Organizacion"));
		assertEquals("Titular=Ana,Organizacion=Banco", x.getSubjectDN());
		assertEquals("Titular=Ana,Organizacion=Banco", x.getIssuerDN());
		assertEquals("Ana", x.getSubjectName());
		assertEquals("Ana", x.getIssuerName());
		assertEquals("Titular=Ana,Organizacion=Banco", p.getSubjectDN());
		assertEquals("Titular", p.splitSubjectDN()[0][0]);
		assertEquals("Titular=Ana,Organizacion=Banco", r.getSubjectStr());
		assertEquals("Titular", r.splitSubjectDN()[0][0]);
	}
}
