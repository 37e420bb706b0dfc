package org.valtavex.ies.webSec.formatos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.TestPKI;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.SignerMismatchException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;

class FormatosTest {

	static X509CertificateBMc crtA, crtB, crtC;
	static PrivateKeyBMc cveA, cveB, cveC;
	static final byte[] CONTENIDO = "contenido del archivo".getBytes(StandardCharsets.UTF_8);

	@TempDir
	File tmp;

	@BeforeAll
	static void init() throws Exception {
		BMcripto.setProvider("BC");
		BMcripto.init();
		KeyPair a = TestPKI.rsa(), b = TestPKI.rsa(), c = TestPKI.rsa();
		crtA = TestPKI.bmc("CN=A", a, BigInteger.valueOf(1001));
		crtB = TestPKI.bmc("CN=B", b, BigInteger.valueOf(1002));
		crtC = TestPKI.bmc("CN=C", c, BigInteger.valueOf(1003));
		cveA = new PrivateKeyBMc(a);
		cveB = new PrivateKeyBMc(b);
		cveC = new PrivateKeyBMc(c);
	}


	File original() throws Exception {
		return Files.write(new File(tmp, "datos.txt").toPath(), CONTENIDO).toFile();
	}

	@Test
	void archivoFirmadoConVariosFirmantes() throws Exception {
		File xfbm = new File(tmp, "datos.xfbm");
		new Xfbm(original(), xfbm, cveA, crtA, "SHA256");
		Xfbm leido = new Xfbm(xfbm);
		assertEquals("datos.txt", leido.obtenNombreArchivo());
		assertArrayEquals(CONTENIDO, leido.obtenContenidoArchivo());
		assertTrue(leido.verificaFirma(crtA));
		assertFalse(leido.verificaFirma(crtB));

		File dos = new File(tmp, "dos.xfbm");
		leido.agregaFirmante(dos, cveB, crtB);
		Xfbm conDos = new Xfbm(dos);
		assertEquals(2, conDos.obtenFirmantes().length);
		assertTrue(conDos.verificaFirma(crtA));
		assertTrue(conDos.verificaFirma(crtB));
		assertTrue(conDos.verificaFirmas(new X509CertificateBMc[] { crtB, crtA }));
		assertThrows(SignerMismatchException.class, () -> conDos.verificaFirmas(new X509CertificateBMc[] { crtC }));
		conDos.almacenaArchivo(new File(tmp, "recuperado.txt"));
		assertArrayEquals(CONTENIDO, Files.readAllBytes(new File(tmp, "recuperado.txt").toPath()));

		// cada objeto conserva su hash aunque otro objeto elija otra
		Xfbm con256 = new Xfbm(xfbm, "SHA256");
		new Xfbm(xfbm, "SHA512");
		for (SignerInformation s : new CMSSignedData(con256.agregaFirmante(cveB, crtB)).getSignerInfos().getSigners())
			assertEquals(NISTObjectIdentifiers.id_sha256.getId(), s.getDigestAlgOID());

		byte[] enMemoria = Xfbm.signFileBytes(CONTENIDO, "m.txt", cveA, crtA);
		Xfbm deBytes = new Xfbm(new ByteArrayInputStream(enMemoria));
		assertEquals("m.txt", deBytes.obtenNombreArchivo());
		assertTrue(deBytes.verificaFirma(crtA));
		// un flujo en dos partes: available() solo cuenta la primera
		assertTrue(new Xfbm(new SequenceInputStream(new ByteArrayInputStream(enMemoria, 0, 100),
				new ByteArrayInputStream(enMemoria, 100, enMemoria.length - 100))).verificaFirma(crtA));

		int i = new String(enMemoria, StandardCharsets.ISO_8859_1).indexOf("contenido");
		enMemoria[i] = 'C';
		assertFalse(new Xfbm(new ByteArrayInputStream(enMemoria)).verificaFirma(crtA));
	}

	@Test
	void archivoCifradoConElAlgoritmoElegido() throws Exception {
		Xcbm gen = new Xcbm(original(), crtA);
		gen.usaAlgoritmoCifrado("AES256");
		File xcbm = new File(tmp, "datos.xcbm");
		gen.generaXcbm(xcbm.getPath());

		Xcbm leido = new Xcbm(xcbm);
		assertEquals(NISTObjectIdentifiers.id_aes256_CBC.getId(), leido.obtenAlgoritmoCifrado());
		leido.procesaXcbm();
		assertEquals(crtA.getSerialNumber(), leido.obtenNumeroCert());
		leido.extraeXcbm(cveA);
		assertEquals("datos.txt", leido.obtenNombreArchivo());
		assertArrayEquals(CONTENIDO, leido.obtenContenidoArchivo());
	}

	@Test
	void sobreFirmadoYCifradoParaVariosDestinatarios() throws Exception {
		for (int vuelta = 0; vuelta < 2; vuelta++) {
			Xsbm gen = new Xsbm(original(), cveA, crtA, new X509CertificateBMc[] { crtB, crtC });
			gen.usaAlgoritmoCifrado("AES192");
			// la hash que elige otro objeto no cambia la de este
			new Xsbm(original(), cveA, crtA, new X509CertificateBMc[] { crtB }).usaAlgoritmoHash("SHA512");
			File xsbm = new File(tmp, "datos" + vuelta + ".xsbm");
			try (FileOutputStream fos = new FileOutputStream(xsbm)) {
				gen.generaXsbm(fos);
			}
			for (Object[] d : new Object[][] { { cveB, crtB }, { cveC, crtC } }) {
				Xsbm leido = new Xsbm(xsbm);
				assertEquals(NISTObjectIdentifiers.id_aes192_CBC.getId(), leido.obtenAlgoritmoCifrado());
				leido.procesaXsbm();
				assertEquals(2, leido.obtenNumCrt().length);
				assertTrue(leido.soyDestinatario((X509CertificateBMc) d[1]));
				assertEquals(crtA.getSerialNumber(), leido.obtenFirmante((PrivateKeyBMc) d[0]));
				assertEquals(NISTObjectIdentifiers.id_sha256.getId(), leido.obtenAlgoritmoHash());
				assertTrue(leido.verificaFirma(crtA));
				assertEquals("datos.txt", leido.obtenNombreArchivo());
				assertArrayEquals(CONTENIDO, leido.obtenContenidoArchivo());
			}
			Xsbm ajeno = new Xsbm(xsbm);
			ajeno.procesaXsbm();
			assertFalse(ajeno.soyDestinatario(crtA));
		}
	}
}
