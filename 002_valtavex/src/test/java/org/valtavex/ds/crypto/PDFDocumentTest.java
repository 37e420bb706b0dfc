/*
 * Tests PDFDocument signing with PDFBox and Bouncy Castle. A blank one-page PDF is signed by A,
 * the result is signed again by B, and every embedded CMS signature is checked independently. The
 * tests also read back signer certificates and signing times, and check the previous-version flag
 * for a document signed with version string 2.0 and for an unsigned one. They confirm that a SHA1
 * request fails without leaving an output file, and that ImageBuilder draws a non-empty Office
 * signature-line image.
 */
package org.valtavex.ds.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFDocumentTest {

	static KeyPair kpA, kpB;
	static X509Certificate certA, certB;

	@TempDir
	File tmp;

	@BeforeAll
	static void init() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		kpA = g.generateKeyPair();
		kpB = g.generateKeyPair();
		certA = cert("CN=Ana Perez,O=Banco", kpA, "00001000000500000001");
		certB = cert("CN=Beto Diaz,O=Banco", kpB, "00001000000500000002");
	}

	/** Certificado autofirmado con un número de serie de 20 dígitos ASCII */
	static X509Certificate cert(String dn, KeyPair kp, String serie) throws Exception {
		// Valid from one minute before now to one day after, so it is current while the tests run.
		// Issuer and subject are the same DN.
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(dn),
				new BigInteger(1, serie.getBytes("US-ASCII")), new Date(now - 60000), new Date(now + 86400000L), new X500Name(dn),
				kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	/** Un PDF de una página hecho con PDFBox */
	static File pdf(File dir) throws Exception {
		File f = new File(dir, "doc.pdf");
		try (PDDocument d = new PDDocument()) {
			d.addPage(new PDPage());
			d.save(f);
		}
		return f;
	}

	/**
	 * Checks that the file has exactly n signatures and that each verifies. getSignedContent
	 * extracts the signed byte ranges, getContents gives the CMS blob, and the signer certificate
	 * is found in the CMS store by signer id.
	 */
	static void firmasValidas(File f, int n) throws Exception {
		byte[] bytes = java.nio.file.Files.readAllBytes(f.toPath());
		try (PDDocument d = PDDocument.load(f)) {
			assertEquals(n, d.getSignatureDictionaries().size());
			for (PDSignature sig : d.getSignatureDictionaries()) {
				CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(bytes)), sig.getContents(bytes));
				// Only the first signer of each CMS structure is checked.
				SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
				X509Certificate c = new JcaX509CertificateConverter().getCertificate(
						(org.bouncycastle.cert.X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next());
				assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c)));
			}
		}
	}

	@Test
	void firmaVisibleYSegundaFirma() throws Exception {
		File una = new File(tmp, "una.pdf");
		// t1 is five seconds earlier, so the two signing times differ and their order can be
		// checked.
		Date t1 = new Date(System.currentTimeMillis() - 5000), t2 = new Date();
		new PDFDocument(pdf(tmp)).addSignature(una, "2.1", "SHA256WithRSA", t1, kpA.getPrivate(), certA);
		firmasValidas(una, 1);
		try (PDDocument d = PDDocument.load(una)) {
			// Signing adds a page: the blank PDF has one page and the signed one has two, with the
			// signature information text on the added page.
			assertEquals(2, d.getNumberOfPages());
			String texto = new PDFTextStripper().getText(d);
			assertTrue(texto.contains("Información de las firmas:"), texto);
		}

		File dos = new File(tmp, "dos.pdf");
		try (FileInputStream in = new FileInputStream(una)) {
			// The second signature starts from an InputStream over the first signed file and uses
			// SHA512.
			new PDFDocument(in).addSignature(dos, "2.1", "SHA512WithRSA", t2, kpB.getPrivate(), certB);
		}
		firmasValidas(dos, 2);

		PDFDocument leido = new PDFDocument(dos.getPath());
		// Certificates and times come back in signing order, A then B.
		assertArrayEquals(new X509Certificate[] { certA, certB }, leido.getSignatureCertificates());
		Date[] tiempos = leido.getSignatureTimes();
		// Times are compared at whole-second precision.
		assertEquals(t1.getTime() / 1000, tiempos[0].getTime() / 1000);
		assertEquals(t2.getTime() / 1000, tiempos[1].getTime() / 1000);
		assertFalse(leido.isSignedWithPreviousVersion());
		leido.releaseResources();

		File mala = new File(tmp, "mala.pdf");
		// A SHA1WithRSA request throws a RuntimeException and leaves no partial output file
		// behind.
		assertThrows(RuntimeException.class,
				() -> new PDFDocument(dos).addSignature(mala, "2.1", "SHA1WithRSA", t2, kpB.getPrivate(), certB));
		assertFalse(mala.exists());
	}

	@Test
	void versionAnteriorOSinFirmar() throws Exception {
		File vieja = new File(tmp, "vieja.pdf");
		PrivateKey k = kpA.getPrivate();
		// Signing with version string 2.0 produces a document that isSignedWithPreviousVersion
		// reports as true.
		new PDFDocument(pdf(tmp)).addSignature(vieja, "2.0", "SHA256WithRSA", new Date(), k, certA);
		assertTrue(new PDFDocument(vieja).isSignedWithPreviousVersion());
		// An unsigned PDF is reported as true as well.
		assertTrue(new PDFDocument(pdf(tmp)).isSignedWithPreviousVersion());
	}

	@Test
	void imagenParaLineaDeFirmaDeOffice() {
		// Width and height follow the arguments. The loops then look for any pixel with non-zero
		// alpha to show that something was drawn.
		BufferedImage img = ImageBuilder.build4Office(certA, new Date(), 300, 120, true);
		assertEquals(300, img.getWidth());
		assertEquals(120, img.getHeight());
		boolean pintado = false;
		for (int x = 0; x < 300 && !pintado; x++)
			for (int y = 0; y < 120 && !pintado; y++)
				pintado = (img.getRGB(x, y) >>> 24) != 0;
		assertTrue(pintado);
	}
}
