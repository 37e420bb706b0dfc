/*
 * Tests the readers for three legacy container formats against files made in the test. FBM signed
 * files come from CreaFBM. CBM encrypted files and SBM sealed files are assembled byte by byte
 * with DataOutputStream, Triple DES and RSA PKCS#1. The shared setup registers BC, makes two RSA
 * identities with certificates and fills the 24-byte symmetric key; every test relies on that
 * static state. Each test writes to the JUnit temporary directory, reads the result back, checks
 * header fields and signatures, and compares the recovered bytes with CONTENIDO.
 */
package org.valtavex.ies.webSec.formatos.obsoletos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.TestPKI;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;

class ObsoletosTest {

	static KeyPair kpA, kpB;
	static X509CertificateBMc crtA, crtB;
	static PrivateKeyBMc cveA, cveB;
	/**
	 * The content is longer than one 8-byte Triple DES block, so cifra produces several CBC blocks
	 * plus padding.
	 */
	static final byte[] CONTENIDO = "contenido heredado, algo mas largo que un bloque".getBytes(StandardCharsets.UTF_8);
	/**
	 * CLAVE has the 24-byte three-key DESede length and is filled in init, so any use of it
	 * depends on init having run. IV is one 8-byte DES block and is written raw after the wrapped
	 * keys in the hand-built files.
	 */
	static final byte[] CLAVE = new byte[24], IV = { 1, 2, 3, 4, 5, 6, 7, 8 };

	@TempDir
	File tmp;

	@BeforeAll
	static void init() throws Exception {
		BMcripto.setProvider("BC");
		BMcripto.init();
		kpA = TestPKI.rsa();
		// B con llave mayor que la de A: un bloque de A deshecho con la llave de B siempre falla en el padding
		kpB = TestPKI.rsa(3072);
		// The serial is the big-endian value of the ASCII bytes of a 20-digit string.
		// obtenNumeroSerieFirmante and obtenEmisorStr are checked against that same string, and
		// the sealed file writes those 20 characters as the sender field.
		crtA = TestPKI.bmc("CN=Ana,E=ana@banco.mx", kpA, new BigInteger(1, "00000100000200000001".getBytes(StandardCharsets.US_ASCII)));
		crtB = TestPKI.bmc("CN=Beto", kpB, new BigInteger(1, "00000100000200000002".getBytes(StandardCharsets.US_ASCII)));
		cveA = new PrivateKeyBMc(kpA);
		cveB = new PrivateKeyBMc(kpB);
		// Key bytes become 1, 2, ..., 24. Any fixed value works as long as cifra and claveCifrada
		// see the same one.
		for (int i = 0; i < CLAVE.length; i++)
			CLAVE[i] = (byte) (i + 1);
	}


	@Test
	void archivoFirmadoHeredado() throws Exception {
		Files.write(new File(tmp, "datos.txt").toPath(), CONTENIDO);
		// MD5 ya no vale para firmar: la firma del archivo nuevo no puede usarla
		BMcripto.addHashDeprecated4Signing(BMidentifier.MD5);
		// CreaFBM writes datos.txt.fbm beside the input in tmp, and that is the name read back
		// below.
		CreaFBM.ahora(crtA, cveA, tmp.getPath(), "datos.txt");
		File fbm = new File(tmp, "datos.txt.fbm");
		FBM leido = new FBM(fbm.getPath());
		assertEquals(1, leido.obtenNumFirmantes());
		assertEquals("datos.txt", leido.obtenNombreArchivo());
		assertEquals("Ana", leido.obtenNombreFirmante(0));
		assertEquals("00000100000200000001", leido.obtenNumeroSerieFirmante(0));
		assertTrue(leido.verificaFirma(crtA, 0));
		assertTrue(leido.verificaFirmas(new X509CertificateBMc[] { crtA }));
		// A certificate that did not sign index 0 makes verificaFirma throw instead of returning
		// false.
		assertThrows(BMcriptoException.class, () -> leido.verificaFirma(crtB, 0));
		leido.recuperaInfo(tmp + "/salida.txt");
		assertArrayEquals(CONTENIDO, Files.readAllBytes(new File(tmp, "salida.txt").toPath()));

		byte[] bytes = Files.readAllBytes(fbm.toPath());
		// The test depends on the content being stored in clear inside the FBM. ISO-8859-1 maps
		// each byte to one char, so the string index equals the byte offset.
		int i = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("heredado");
		// Turning 'h' into 'H' changes one content byte and leaves the structure intact, so the
		// file still parses but verification returns false.
		bytes[i] = 'H';
		Files.write(fbm.toPath(), bytes);
		assertFalse(new FBM(fbm.getPath()).verificaFirma(crtA, 0));
	}

	/**
	 * Uses DESede/CBC/PKCS5Padding with CLAVE and IV, the same parameters the hand-built files
	 * declare with their DESede algorithm byte.
	 */
	static byte[] cifra(byte[] datos) throws Exception {
		Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CLAVE, "DESede"), new IvParameterSpec(IV));
		return c.doFinal(datos);
	}

	/**
	 * Wraps CLAVE with the recipient's RSA public key under PKCS#1 v1.5 padding. The output length
	 * equals the modulus size, for example 384 bytes for the 3072-bit kpB, which is why each
	 * wrapped key is written with its length prefix.
	 */
	static byte[] claveCifrada(KeyPair kp) throws Exception {
		Cipher c = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
		c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
		return c.doFinal(CLAVE);
	}

	@Test
	void archivoCifradoHeredado() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		byte[] clave = claveCifrada(kpA);
		// CBM layout: one algorithm byte, a 4-byte big-endian key length, the wrapped key, the
		// 8-byte IV, then ciphertext to the end of the file.
		out.write(1); // DESede
		out.writeInt(clave.length);
		out.write(clave);
		out.write(IV);
		out.write(cifra(CONTENIDO));
		File cbm = Files.write(new File(tmp, "datos.cbm").toPath(), b.toByteArray()).toFile();

		CBM leido = new CBM(cbm.getPath());
		// The symmetric key is unwrapped with A's private key first, and recuperaInfo then
		// decrypts the body with it.
		leido.recuperaClaveSimetrica(cveA);
		leido.recuperaInfo(tmp + "/salida.txt");
		assertArrayEquals(CONTENIDO, Files.readAllBytes(new File(tmp, "salida.txt").toPath()));
	}

	@Test
	void archivoSelladoHeredado() throws Exception {
		// The sealed payload is CONTENIDO followed by A's SHA256withRSA signature. The signature
		// length is written as a 2-byte header field.
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(kpA.getPrivate());
		s.update(CONTENIDO);
		byte[] firma = s.sign();
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		info.write(CONTENIDO);
		info.write(firma);

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// SBM header: a length byte and the 20-character sender serial, one byte each for digest,
		// cipher and recipient count, then each recipient serial behind its own length byte.
		out.write(20);
		out.write("00000100000200000001".getBytes(StandardCharsets.US_ASCII));
		out.write(1); // digestión
		out.write(1); // DESede
		out.write(2); // destinatarios
		for (String serie : new String[] { "00000100000200000001", "00000100000200000002" }) {
			out.write(20);
			out.write(serie.getBytes(StandardCharsets.US_ASCII));
		}
		// The file name is a length byte, 9, followed by the 9 ASCII bytes of datos.txt.
		out.write(9);
		out.write("datos.txt".getBytes(StandardCharsets.US_ASCII));
		out.writeShort(firma.length);
		// Wrapped keys follow in the same order as the recipient serials, each behind a 4-byte
		// length.
		for (KeyPair kp : new KeyPair[] { kpA, kpB }) {
			byte[] clave = claveCifrada(kp);
			out.writeInt(clave.length);
			out.write(clave);
		}
		out.write(IV);
		out.write(cifra(info.toByteArray()));
		File sbm = Files.write(new File(tmp, "datos.sbm").toPath(), b.toByteArray()).toFile();

		// A and B each open the same file with their own certificate and key and must get the same
		// name, sender and content. Only A's certificate verifies the embedded signature.
		for (Object[] d : new Object[][] { { crtA, cveA }, { crtB, cveB } }) {
			SBM leido = new SBM(sbm.getPath(), (X509CertificateBMc) d[0], (PrivateKeyBMc) d[1]);
			assertTrue(leido.soyDestinatario());
			assertEquals("datos.txt", leido.obtenNombreArchivo());
			assertEquals("00000100000200000001", leido.obtenEmisorStr());
			assertTrue(leido.verificaInfo(crtA));
			assertThrows(BMcriptoException.class, () -> leido.verificaInfo(crtB));
			leido.recuperaInfo(tmp + "/salida.txt");
			assertArrayEquals(CONTENIDO, Files.readAllBytes(new File(tmp, "salida.txt").toPath()));
		}
	}
}
