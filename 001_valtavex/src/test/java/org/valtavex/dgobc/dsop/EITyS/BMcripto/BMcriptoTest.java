/*
 * Checks BMcripto's global provider selection, its OID/name registry and its list of hashes
 * deprecated for signing, then the trace output of BMdepccg and of MultipleDepccg. BMcripto and
 * BMdepccg hold static state shared by every test in the run. The trace tests therefore put back
 * the default streams, debug flag, level and size limit in finally blocks. Files written here go
 * to the per-test temporary directory that JUnit supplies.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.UnknownProviderException;

class BMcriptoTest {

	/**
	 * JUnit creates a new directory for each test; the deprecated-hash list and every trace file
	 * are written under it.
	 */
	@TempDir
	File tmp;

	@Test
	void proveedorYaRegistradoQuedaComoObjeto() throws Exception {
		// Registers BC globally first, so the later lookup by the name "BC" finds a registered
		// instance that is a different object from the one passed at the next step.
		Security.addProvider(new BouncyCastleProvider());
		BouncyCastleProvider otro = new BouncyCastleProvider();
		// Passing a provider object is expected to keep that very instance. The overloads with an
		// int and with a boolean are both checked for this.
		BMcripto.setProvider(otro, 5);
		assertSame(otro, BMcripto.getProvider());
		// otra parte del programa ya registró BC: se usa la instancia registrada
		BMcripto.setProvider("BC");
		assertSame(Security.getProvider("BC"), BMcripto.getProvider());
		assertEquals("BC", BMcripto.getProviderStr());

		BMcripto.setProvider(otro, true);
		assertSame(otro, BMcripto.getProvider());
		BMcripto.setProvider(Security.getProvider("BC"));
		assertSame(Security.getProvider("BC"), BMcripto.getProvider());
		// A name that no registered provider carries must raise UnknownProviderException instead
		// of leaving the old provider selected silently.
		assertThrows(UnknownProviderException.class, () -> BMcripto.setProvider("NoExiste"));
	}

	@Test
	void registroDeAlgoritmosYHashObsoletas() throws Exception {
		BMcripto.init();
		// oid2name maps known OIDs to short names, and an OID it does not know comes back
		// unchanged ("1.2.3").
		assertEquals("SHA3-256", BMcripto.oid2name(NISTObjectIdentifiers.id_sha3_256.getId()));
		assertEquals("SHA256", BMcripto.oid2name(NISTObjectIdentifiers.id_sha256.getId()));
		assertEquals("1.2.3", BMcripto.oid2name("1.2.3"));

		// un identificador con parámetros NULL, como el de un firmante CMS
		AlgorithmIdentifier sha1ConNull = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
		// Lookup must ignore the explicit NULL parameters, so the identifier still resolves to the
		// SHA1 constant, its name and its bare OID.
		assertSame(BMidentifier.SHA1, BMcripto.getBMidentifier(sha1ConNull));
		assertEquals("SHA1", BMcripto.getNameIdentifier(sha1ConNull));
		assertEquals(OIWObjectIdentifiers.idSHA1, BMcripto.getOIdIdentifier(sha1ConNull));
		// Given a bare OID, getOIdIdentifier returns the full AlgorithmIdentifier. This is the
		// reverse of the call just above.
		assertEquals(BMidentifier.SHA256.getAid(), BMcripto.getOIdIdentifier(NISTObjectIdentifiers.id_sha256));

		BMcripto.init(BMidentifier.MD5);
		assertTrue(BMcripto.isHashDeprecated4Signing(BMidentifier.MD5.getOID()));

		File lista = new File(tmp, "obsoletas.txt");
		// The list mixes the "SHA-1" spelling, a blank line and an unknown name. init must accept
		// it without throwing, mark SHA1 and SHA3-224 as deprecated and leave SHA-512 out.
		Files.write(lista.toPath(), "SHA-1\nSHA3-224\n\nNoExiste\n".getBytes(StandardCharsets.UTF_8));
		BMcripto.init(lista.getPath());
		assertTrue(BMcripto.isHashDeprecated4Signing(sha1ConNull));
		assertEquals("SHA1", BMcripto.getNameHashDeprecated4Signing(sha1ConNull));
		assertEquals(OIWObjectIdentifiers.idSHA1, BMcripto.getOIdHashDeprecated4Signing(sha1ConNull));
		assertTrue(BMcripto.isHashDeprecated4Signing(NISTObjectIdentifiers.id_sha3_224));
		assertFalse(BMcripto.isHashDeprecated4Signing(NISTObjectIdentifiers.id_sha512));

		// addHashDeprecated4Signing extends the current list. For an OID that is not on the list,
		// the name lookup returns the fixed text "No encontrado como obsoleto" instead of null.
		BMcripto.addHashDeprecated4Signing(BMidentifier.RIPEMD128);
		assertEquals("RIPEMD128", BMcripto.getNameHashDeprecated4Signing(BMidentifier.RIPEMD128.getOID()));
		assertEquals("No encontrado como obsoleto", BMcripto.getNameHashDeprecated4Signing(NISTObjectIdentifiers.id_sha384));
	}

	@Test
	void trazaAStreamYAlLoggerDelLlamador() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		List<String> log = new ArrayList<String>();
		try {
			// With the level at LIGERO, the EXTRA message must not reach the stream while the
			// LIGERO and error messages must. Output starts with the caller's simple class name,
			// as in "[BMcriptoTest]> visible 1".
			BMdepccg.setdebccg(true);
			BMdepccg.withLevel(BMdepccg.LIGERO);
			BMdepccg.setSTD(new PrintStream(baos, true));
			BMdepccg.outformat(BMdepccg.LIGERO, this, "visible %d", 1).println();
			BMdepccg.outformat(BMdepccg.EXTRA, this, "oculto").println();
			BMdepccg.errformat(this, "error %s", "x").println();
			String texto = baos.toString();
			assertTrue(texto.contains("[BMcriptoTest]> visible 1"));
			assertTrue(texto.contains("error x"));
			assertFalse(texto.contains("oculto"));

			// The anonymous BM4logging gathers messages into a list. After setSTD4logging, one
			// outformat call is expected to produce exactly one entry.
			BMdepccg.setBM4logging(new BM4logging() {
				public void toLog(String mensaje) { log.add(mensaje); }
				public void setLogger(Object alpha) { }
			});
			BMdepccg.setSTD4logging();
			BMdepccg.outformat(this, "al logger").println();
			assertEquals(1, log.size());
			assertTrue(log.get(0).contains("al logger"));
		} finally {
			// Puts back the default stream, debug off and level PESADO, so the traces of later
			// tests are not sent to this test's buffer.
			BMdepccg.setSTD();
			BMdepccg.setdebccg(false);
			BMdepccg.withLevel(BMdepccg.PESADO);
		}
	}

	@Test
	void trazaEnUnSoloArchivoConTamanoMaximo() throws Exception {
		File f = new File(tmp, "traza.log");
		ByteArrayOutputStream propio = new ByteArrayOutputStream();
		try {
			// 40 bytes is less than the first message, so the next out call rotates the file. The
			// error written after that must still land in f, the file now being written.
			BMdepccg.withMaxSize(40);
			BMdepccg.setSTD(f.getPath());
			BMdepccg.outformat(this, "un mensaje que llena el archivo").println();
			// out rota el archivo compartido; err debe escribir en el nuevo flujo
			BMdepccg.outformat(this, "x").println();
			BMdepccg.errformat(this, "error").println();
			assertTrue(read(f, -1).contains("error"));
			// con flujos del llamador ya no se rota el archivo anterior
			PrintStream ps = new PrintStream(propio, true);
			// Once the caller's own streams are set, output goes only to them.
			BMdepccg.setSTD(ps, ps);
			BMdepccg.outformat(this, "propio").println();
			assertTrue(propio.toString().contains("propio"));
		} finally {
			// Undoes the 40-byte limit and the file stream so that other tests keep writing to the
			// default output.
			BMdepccg.withMaxSize(-1);
			BMdepccg.setSTD();
		}
	}

	@Test
	void trazaRotadaConservaLosRespaldos() throws Exception {
		MultipleDepccg md = new MultipleDepccg();
		File a = new File(tmp, "a.log");
		File b = new File(tmp, "b.log");
		// File a gets its rotation settings through add, and b gets them through add followed by
		// set. Both are expected to behave the same.
		md.add(a, false, true, 3, 1L);
		md.add(b);
		md.set(b, true, 3, 1L);
		String c = new File(tmp, "c.log").getPath();
		md.add(c, false);
		assertTrue(md.has(a) && md.has(b) && md.has(c));
		for (int i = 1; i <= 4; i++) {
			md.format(a, "m%d", i);
			md.format(b, this, "m%d", i);
		}
		// After four messages, each file's .000, .001 and .002 must hold m4, m3 and m2
		// respectively, and no .003 may exist.
		for (File f : new File[] { a, b }) {
			assertTrue(read(f, 0).contains("m4"), f.getName());
			assertTrue(read(f, 1).contains("m3"), f.getName());
			assertTrue(read(f, 2).contains("m2"), f.getName());
			assertFalse(new File(f.getPath() + ".003").exists());
		}
		// The flush is needed before removing c. After remove, has(c) is false and the text
		// written earlier is still in the file on disk.
		md.format(c, "uno").flush();
		assertNotNull(md.getPS(c));
		md.remove(c);
		assertFalse(md.has(c));
		assertTrue(read(new File(c), -1).contains("uno"));
	}

	/**
	 * If n is negative, the file is read as it is. Otherwise a three-digit suffix is added: n=2 on
	 * "a.log" reads "a.log.002".
	 */
	private static String read(File f, int n) throws Exception {
		File g = n < 0 ? f : new File(String.format("%s.%03d", f.getPath(), n));
		return new String(Files.readAllBytes(g.toPath()), StandardCharsets.UTF_8);
	}
}
