/*
 * Tests the three secure containers built on the WS file sequence: signed (xfbm), encrypted
 * (xcbm), and signed-and-encrypted for several recipients (xsbm). Static setup creates three RSA
 * identities and a four-file set of name/content pairs in archivos. mismosArchivos compares any
 * parsed file list against that set, whether contents were kept in memory or written to disk. Each
 * test generates to a file or stream and parses it back, then checks verification, signer
 * mismatch, adding and replacing signatures, tampering, and wrong-key errors.
 */
package org.valtavex.ies.webSec.wsFile.wsSecureFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.TestPKI;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.SignerMismatchException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.ies.webSec.wsFile.BasicWSFile;

class WSSecureFileTest {

	static KeyPair kpA, kpB, kpC;
	static X509CertificateBMc crtA, crtB, crtC;
	static PrivateKeyBMc cveA, cveB, cveC;
	/**
	 * Both arrays are filled in init. Together with an empty file and a four-byte file, the set
	 * spans sizes from zero to 40000 bytes.
	 */
	static byte[] primero = new byte[32749], grande = new byte[40000];
	/**
	 * Alternating file names and contents: even indexes hold names and odd indexes hold byte
	 * arrays, the shape passed to every setFiles call here.
	 */
	static Object[] archivos;

	@TempDir
	File tmp;

	@BeforeAll
	static void init() throws Exception {
		BMcripto.setProvider("BC");
		BMcripto.init();
		kpA = TestPKI.rsa();
		// B con llave mayor que la de A: un bloque de A deshecho con la llave de B siempre falla en el padding
		kpB = TestPKI.rsa(3072);
		kpC = TestPKI.rsa();
		crtA = TestPKI.bmc("CN=A", kpA, BigInteger.valueOf(1001));
		crtB = TestPKI.bmc("CN=B", kpB, BigInteger.valueOf(1002));
		crtC = TestPKI.bmc("CN=C", kpC, BigInteger.valueOf(1003));
		cveA = new PrivateKeyBMc(kpA);
		cveB = new PrivateKeyBMc(kpB);
		cveC = new PrivateKeyBMc(kpC);
		for (int i = 0; i < grande.length; i++)
			grande[i] = (byte) (i % 253);
		Arrays.fill(primero, (byte) 'p');
		archivos = new Object[] { "primero.txt", primero, "vacio.txt", new byte[0], "hola.txt",
				"hola".getBytes(StandardCharsets.UTF_8), "grande.bin", grande };
	}


	static void mismosArchivos(ArrayList<BasicWSFile> files) throws Exception {
		// The file count must equal the pair count. Entry i is paired with archivos[2i] and
		// archivos[2i+1], so order is checked as well.
		assertEquals(archivos.length / 2, files.size());
		for (int i = 0; i < files.size(); i++) {
			BasicWSFile f = files.get(i);
			// Content comes from memory or from the file on disk, depending on how the container
			// was parsed.
			byte[] contenido = f.isOnMemory() ? f.getContentOnMemory() : Files.readAllBytes(f.getFile().toPath());
			assertArrayEquals((byte[]) archivos[2 * i + 1], contenido, (String) archivos[2 * i]);
			// Names are compared only for in-memory entries; entries on disk are checked by
			// content alone.
			if (f.isOnMemory())
				assertEquals(archivos[2 * i], new String(f.getFileNameOnMemory(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void contenedorFirmadoConVariosFirmantes() throws Exception {
		WSxfbmGenerator gen = new WSxfbmGenerator(cveA, crtA);
		assertTrue(gen.setHashAlgorithm("SHA512"));
		assertTrue(gen.setFiles(archivos));
		File xfbm = new File(tmp, "a.xfbm");
		assertTrue(gen.generate(xfbm));
		// The generator rejects a certificate that does not match the private key.
		assertThrows(BMcriptoException.class, () -> new WSxfbmGenerator(cveA, crtB));

		WSxfbm leido = new WSxfbm(xfbm);
		leido.parse();
		mismosArchivos(leido.getFiles());
		assertTrue(leido.verify(crtA));
		// A certificate that did not sign raises SignerMismatchException instead of returning
		// false.
		assertThrows(SignerMismatchException.class, () -> leido.verify(crtB));

		// se agrega la firma de B, leyendo desde un flujo
		WSxfbm paraAgregar = new WSxfbm(new ByteArrayInputStream(Files.readAllBytes(xfbm.toPath())));
		// Parsed from an in-memory stream. addSignature then writes a copy carrying B's signature,
		// which getAddedSignatureFile returns.
		paraAgregar.parse(true);
		assertTrue(paraAgregar.addSignature(cveB, crtB, false));
		WSxfbm dos = new WSxfbm(paraAgregar.getAddedSignatureFile());
		dos.parse(true);
		mismosArchivos(dos.getFiles());
		assertTrue(dos.verify(crtA));
		assertTrue(dos.verify(crtB));
		// Each array has one entry per certificate plus a final entry that is true only when all
		// of them verified. With C included that final entry is false; with A and B alone it is
		// true.
		assertArrayEquals(new boolean[] { true, true, false, false }, dos.verify(new X509CertificateBMc[] { crtA, crtB, crtC }));
		assertArrayEquals(new boolean[] { true, true, true }, dos.verify(new X509CertificateBMc[] { crtA, crtB }));
		assertEquals(2, dos.getSerialNumbers().size());
		// The signature info string names the added signer B.
		assertTrue(dos.getSignatureInfoStr().contains("B"), dos.getSignatureInfoStr());

		// el reemplazo deja solo la firma nueva
		WSxfbm paraReemplazar = new WSxfbm(new ByteArrayInputStream(Files.readAllBytes(paraAgregar.getAddedSignatureFile().toPath())));
		paraReemplazar.parse(true);
		// replaceSignature keeps only B's signature, so A no longer verifies. This time the result
		// is taken from getAddedSignatureFileOnMemory.
		assertTrue(paraReemplazar.replaceSignature(cveB, crtB, true));
		WSxfbm reemplazado = new WSxfbm(new ByteArrayInputStream(paraReemplazar.getAddedSignatureFileOnMemory()));
		reemplazado.parse(true);
		mismosArchivos(reemplazado.getFiles());
		assertTrue(reemplazado.verify(crtB));
		assertThrows(SignerMismatchException.class, () -> reemplazado.verify(crtA));
	}

	@Test
	void contenedorFirmadoAlterado() throws Exception {
		WSxfbmGenerator gen = new WSxfbmGenerator(cveA, crtA);
		gen.setFiles("hola.txt", "contenido original".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(gen.generate(out));
		byte[] bytes = out.toByteArray();
		// Finding the word by text search depends on the content being readable in the signed
		// bytes. ISO-8859-1 keeps the string index equal to the byte offset.
		int i = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("original");
		bytes[i] = 'O';
		WSxfbm alterado = new WSxfbm(new ByteArrayInputStream(bytes));
		alterado.parse(true);
		// The altered container still parses, but both A's entry and the overall flag are false.
		assertArrayEquals(new boolean[] { false, false }, alterado.verify(new X509CertificateBMc[] { crtA }));

		// contenido firmado que no es una secuencia de archivos
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kpA.getPrivate()), crtA.getX509Certificate()));
		byte[] noWS = g.generate(new CMSProcessableByteArray("no soy WS".getBytes()), true).getEncoded();
		assertThrows(BMcriptoException.class, () -> new WSxfbm(new ByteArrayInputStream(noWS)).parse(true));
	}

	@Test
	void contenedorCifrado() throws Exception {
		WSxcbmGenerator gen = new WSxcbmGenerator(crtA);
		// The generator echoes the name AES256, while the parsed container reports the AES-256-CBC
		// object identifier.
		assertTrue(gen.setEncryptAlgorihtm("AES256"));
		assertEquals("AES256", gen.getEncryptAlgorithm());
		// A smaller set used at the end to show the same generator can be reused with new files.
		Object[] chicos = { "uno.txt", new byte[477], "dos.txt", "dos".getBytes() };
		assertTrue(gen.setFiles(archivos));
		File xcbm = new File(tmp, "a.xcbm");
		assertTrue(gen.generate(xcbm));

		WSxcbm leido = new WSxcbm(xcbm);
		// The recipient serial can be read before parse and without any key.
		assertEquals(crtA.getSerialNumber(), leido.getSN());
		leido.parse(cveA, true);
		mismosArchivos(leido.getFiles());
		assertEquals(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_aes256_CBC.getId(), leido.getEncryptionAlgorithm());

		WSxcbm enDisco = new WSxcbm(new ByteArrayInputStream(Files.readAllBytes(xcbm.toPath())));
		// parse(cveA) without the true flag is the form used together with setTmpPath.
		enDisco.setTmpPath(tmp);
		enDisco.parse(cveA);
		mismosArchivos(enDisco.getFiles());

		// B's key cannot open a container made for A and raises BMcriptoException.
		assertThrows(BMcriptoException.class, () -> new WSxcbm(xcbm).parse(cveB, true));

		gen.setFiles(chicos);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gen.generate(out);
		WSxcbm dos = new WSxcbm(new ByteArrayInputStream(out.toByteArray()));
		dos.parse(cveA, true);
		assertEquals(2, dos.getFiles().size());
	}

	@Test
	void contenedorFirmadoYCifradoParaVariosDestinatarios() throws Exception {
		WSxsbmGenerator gen = new WSxsbmGenerator(cveA, crtA);
		assertTrue(gen.setFiles(archivos));
		File xsbm = new File(tmp, "a.xsbm");
		// Encrypted for B and C only. A signs but is not a recipient, which the last assertion
		// relies on.
		assertTrue(gen.generate(xsbm, new ArrayList<X509CertificateBMc>(Arrays.asList(crtB, crtC))));
		// A private key that does not match the certificate is rejected at construction.
		assertThrows(BMcriptoException.class, () -> new WSxsbmGenerator(cveB, crtA));

		for (Object[] destinatario : new Object[][] { { cveB, crtB }, { cveC, crtC } }) {
			WSxsbm leido = new WSxsbm(xsbm);
			// Both recipient serials are available before parse.
			assertEquals(2, leido.getRecipentSerialNumbers().size());
			leido.setTmpPath(tmp);
			assertTrue(leido.parse((PrivateKeyBMc) destinatario[0], (X509CertificateBMc) destinatario[1]));
			mismosArchivos(leido.getFiles());
			assertTrue(leido.verify(crtA));
		}
		WSxsbm enMemoria = new WSxsbm(new ByteArrayInputStream(Files.readAllBytes(xsbm.toPath())));
		assertTrue(enMemoria.parse(cveB, crtB, true));
		mismosArchivos(enMemoria.getFiles());
		// A is the signer but not a recipient, so parse returns false instead of throwing.
		assertFalse(new WSxsbm(xsbm).parse(cveA, crtA));
	}
}
