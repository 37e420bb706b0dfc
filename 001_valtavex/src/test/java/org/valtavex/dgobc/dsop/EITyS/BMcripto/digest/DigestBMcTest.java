package org.valtavex.dgobc.dsop.EITyS.BMcripto.digest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;

class DigestBMcTest {

	@BeforeAll
	static void init() throws Exception {
		BMcripto.setProvider("BC");
		BMcripto.init();
	}

	@Test
	void digestionEnUnaLlamadaYPorPartes() throws Exception {
		byte[] datos = "abcdefghij".getBytes(StandardCharsets.US_ASCII);
		byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(datos);

		DigestBMc d = new DigestBMc();
		assertEquals("SHA-256", d.getAlgorithm());
		assertArrayEquals(Hex.toHexString(sha256).toUpperCase().getBytes(StandardCharsets.US_ASCII), d.doIt(datos));

		DigestBMc raw = new DigestBMc(Coder.CODES.RAW, Coder.CODES.RAW);
		raw.Init(datos, 0, 3);
		raw.Update(datos, 3, 4);
		raw.Update("hij".getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals(sha256, raw.End());

		DigestBMc b64 = new DigestBMc(Coder.CODES.RAW, Coder.CODES.B64);
		byte[] sha3 = MessageDigest.getInstance("SHA3-256", "BC").digest(datos);
		assertArrayEquals(Base64.encode(sha3), b64.doIt("SHA3-256", datos));
		b64.setAlgorithm("SHA-512");
		assertEquals(64, b64.getDigestLength());
		assertThrows(BMcriptoException.class, () -> b64.setAlgorithm("SHA-999"));
	}
}
