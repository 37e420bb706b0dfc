/*
 * Tests PDFDocument_aux signing and reading, and SerialNumberAndTime, a table of serial strings
 * and dates. A blank PDF is signed by A with a 20-digit ASCII serial, then by B with a short
 * numeric serial. The reader lists only A's serial as valid, recovers its time, and validates CMS
 * signers against certificates given in matching order. A second test drives SerialNumberAndTime
 * directly: insert, look up, pop, fixed capacity, and which serials count as valid.
 */
package org.valtavex.ies.auxiliar.ds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFDocument_auxTest {

	@TempDir
	File tmp;

	/**
	 * Self-signed certificate valid from one minute ago to one day ahead, with the serial passed
	 * in directly.
	 */
	static X509Certificate cert(String dn, KeyPair kp, BigInteger serie) throws Exception {
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(dn), serie,
				new Date(now - 60000), new Date(now + 86400000L), new X500Name(dn), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	@Test
	void numerosDeSerieTiemposYValidacion() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kpA = g.generateKeyPair(), kpB = g.generateKeyPair();
		// A's serial is the value of the ASCII bytes of a 20-digit string. B's is plain 1002,
		// which the reader does not list as valid.
		X509Certificate certA = cert("CN=Ana", kpA, new BigInteger(1, "00001000000500000001".getBytes("US-ASCII")));
		X509Certificate certB = cert("CN=Beto", kpB, BigInteger.valueOf(1002));
		File doc = new File(tmp, "doc.pdf");
		try (PDDocument d = new PDDocument()) {
			d.addPage(new PDPage());
			d.save(doc);
		}
		File una = new File(tmp, "una.pdf"), dos = new File(tmp, "dos.pdf");
		Date t1 = new Date(System.currentTimeMillis() - 5000);
		// The first signature names its algorithm by an XML signature URI with a null digest; the
		// second uses a JCA name with SHA512. The test passing shows both forms are accepted.
		new PDFDocument_aux(doc).addSignature(una, "2.1", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null, t1, kpA.getPrivate(), certA);
		new PDFDocument_aux(una.getPath()).addSignature(dos, "2.1", "SHA512WithRSA", "SHA512", new Date(), kpB.getPrivate(), certB);

		PDFDocument_aux leido = new PDFDocument_aux(dos);
		SerialNumberAndTime snt = leido.getSignatureTimeAndSN();
		assertEquals(2, snt.getInUse());
		assertArrayEquals(new String[] { "00001000000500000001" }, snt.getValidSNs());
		// One flag per signature: true for A's serial, false for B's.
		assertArrayEquals(new boolean[] { true, false }, snt.getValidIdx());
		// A's time is looked up by its serial string and matches t1 to the second.
		assertEquals(t1.getTime() / 1000, snt.getTime("00001000000500000001").getTime() / 1000);

		Map<String, Object> m = leido.getSignedContentAndSNs();
		SignerInformation[] si = (SignerInformation[]) m.get("signerInformation");
		assertEquals(2, ((SerialNumberAndTime) m.get("serialNumberAndTime")).getInUse());
		// validateSignatures pairs signers with certificates by position. The right order gives
		// all true; the swapped order gives all false.
		assertArrayEquals(new boolean[] { true, true }, leido.validateSignatures(si, new X509Certificate[] { certA, certB }));
		assertArrayEquals(new boolean[] { false, false }, leido.validateSignatures(si, new X509Certificate[] { certB, certA }));
		assertFalse(leido.isSignedWithPreviousVersion());
	}

	@Test
	void paresDeNumeroDeSerieYTiempo() {
		Date d1 = new Date(1000), d2 = new Date(2000), d3 = new Date(3000);
		SerialNumberAndTime s = new SerialNumberAndTime();
		// Three serials with three dates. "#Eg" is stored and found, although it never appears
		// among the valid serials.
		s.setSerialNumberAndTime(new String[] { "00001000000500000001", "00001000000500000002", "#Eg" }, new Date[] { d1, d2, d3 });
		assertTrue(s.isThere("#Eg"));
		assertEquals(d2, s.getTime("00001000000500000002"));
		// popTime returns the date and removes the entry, so the count drops from 3 to 2 and a
		// second pop of the same serial returns null.
		assertEquals(d1, s.popTime("00001000000500000001"));
		assertEquals(2, s.getInUse());
		assertFalse(s.isThere("00001000000500000001"));
		// Only the remaining 20-digit serial is valid, and getValidIdx()[0] is false after the
		// pop.
		assertArrayEquals(new String[] { "00001000000500000002" }, s.getValidSNs());
		assertFalse(s.getValidIdx()[0]);
		assertNull(s.popTime("00001000000500000001"));

		// With capacity 2 and three inserts, in-use stays 2, getValidIdx has two entries, and only
		// the ...03 serial is valid.
		SerialNumberAndTime c = new SerialNumberAndTime(2);
		c.insert("123", d1);
		c.insert("00001000000500000003", d2);
		c.insert("00001000000500000004", d3);
		assertEquals(2, c.getInUse());
		assertArrayEquals(new boolean[] { false, true }, c.getValidIdx());
		assertArrayEquals(new String[] { "00001000000500000003" }, c.getValidSNs());
	}
}
