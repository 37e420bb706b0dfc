package org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valtavex.TestPKI;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PublicKeyBMc;

class CryptionTest {

	static final byte[] KEY = new byte[24];
	static final byte[] IV = new byte[16];
	static final byte[] DATOS = new byte[1000];

	@BeforeAll
	static void init() throws Exception {
		BMcripto.setProvider("BC");
		BMcripto.init();
		for (int i = 0; i < DATOS.length; i++)
			DATOS[i] = (byte) (i * 7);
		for (int i = 0; i < KEY.length; i++)
			KEY[i] = (byte) i;
	}

	@Test
	void asimetricoIdaYVuelta() throws Exception {
		KeyPair kp = TestPKI.rsa();
		byte[] secreto = "un secreto corto".getBytes();
		byte[] cifrado = new AsymmetricEncryptionBMc().doIt(new PublicKeyBMc(kp), secreto);
		assertArrayEquals(secreto, new AsymmetricDecryptionBMc().doIt(new PrivateKeyBMc(kp), cifrado));

		byte[] b64 = new AsymmetricEncryptionBMc(Coder.CODES.RAW, Coder.CODES.B64).doIt(kp.getPublic(), secreto);
		assertArrayEquals(secreto, new AsymmetricDecryptionBMc(Coder.CODES.B64, Coder.CODES.RAW).doIt(new PrivateKeyBMc(kp), b64));
		// una entrada que no es Base64 llega al llamador como error, no como null
		assertThrows(B64FormatException.class, () -> new AsymmetricDecryptionBMc(Coder.CODES.B64, Coder.CODES.RAW)
				.doIt(new PrivateKeyBMc(kp), "no es base64".getBytes()));
	}

	@Test
	void simetricoEnUnaLlamadaCbcYGcm() throws Exception {
		SymmetricKeyBMc key = new SymmetricKeyBMc(KEY, "AES");
		byte[] cbc = new SymmetricEncryptionBMc().doIt(key, IV, DATOS);
		assertArrayEquals(DATOS, new SymmetricDecryptionBMc().doIt(key, IV, cbc));

		SymmetricEncryptionBMc enc = new SymmetricEncryptionBMc();
		enc.setMode("GCM");
		enc.setPadding("NoPadding");
		byte[] gcm = enc.doIt(key, new byte[12], DATOS);
		SymmetricDecryptionBMc dec = new SymmetricDecryptionBMc();
		dec.setMode("GCM");
		dec.setPadding("NoPadding");
		assertArrayEquals(DATOS, dec.doIt(key, new byte[12], gcm));
		gcm[5] ^= 1;
		assertThrows(BMcriptoException.class, () -> dec.doIt(key, new byte[12], gcm));
	}

	@Test
	void simetricoPorPartes() throws Exception {
		SymmetricKeyBMc key = new SymmetricKeyBMc(KEY, "AES");
		for (Coder.CODES salida : new Coder.CODES[] { Coder.CODES.RAW, Coder.CODES.B64 }) {
			SymmetricEncryptionBMc enc = new SymmetricEncryptionBMc(Coder.CODES.RAW, salida);
			enc.Init(key.getKey(), new IvParameterSpec(IV));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// trozos de 10 bytes: el primero no llena un bloque
			for (int i = 0; i < 990; i += 10)
				out.write(bin(salida, enc.Update(java.util.Arrays.copyOfRange(DATOS, i, i + 10), 10)));
			out.write(bin(salida, enc.End(java.util.Arrays.copyOfRange(DATOS, 990, 1000), 10)));
			assertArrayEquals(DATOS, new SymmetricDecryptionBMc().doIt(key, IV, out.toByteArray()), salida.name());
		}

		// Init con los primeros datos y End() sin datos
		SymmetricEncryptionBMc enc = new SymmetricEncryptionBMc(Coder.CODES.RAW, Coder.CODES.B64);
		enc.setMode("ECB");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Base64.decode(enc.Init(key, java.util.Arrays.copyOf(DATOS, 480))));
		out.write(Base64.decode(enc.End()));
		assertNull(enc.End());
		SymmetricDecryptionBMc dec = new SymmetricDecryptionBMc();
		dec.setMode("ECB");
		byte[] claro = dec.Init(key, new BufferedInputStream(new ByteArrayInputStream(out.toByteArray())));
		ByteArrayOutputStream todo = new ByteArrayOutputStream();
		todo.write(claro);
		todo.write(dec.End());
		assertArrayEquals(java.util.Arrays.copyOf(DATOS, 480), todo.toByteArray());

		SymmetricEncryptionBMc otro = new SymmetricEncryptionBMc();
		otro.setMode("ECB");
		byte[] parte = otro.Init(key, DATOS, 0, 20);
		assertEquals(16, parte.length);
		assertEquals(16, otro.End().length);

		// Init solo con la llave y los Update heredados: de un arreglo, de una parte y de un flujo
		SymmetricEncryptionBMc base = new SymmetricEncryptionBMc();
		base.setMode("ECB");
		base.Init(key);
		ByteArrayOutputStream porBase = new ByteArrayOutputStream();
		porBase.write(base.Update(java.util.Arrays.copyOf(DATOS, 100)));
		porBase.write(base.Update(DATOS, 100, 200));
		porBase.write(base.Update(new BufferedInputStream(new ByteArrayInputStream(DATOS, 300, 180))));
		porBase.write(base.End());
		SymmetricDecryptionBMc decBase = new SymmetricDecryptionBMc();
		decBase.setMode("ECB");
		assertArrayEquals(java.util.Arrays.copyOf(DATOS, 480), decBase.doIt(key, porBase.toByteArray()));
	}

	private static byte[] bin(Coder.CODES salida, byte[] b) {
		return salida == Coder.CODES.B64 && b.length > 0 ? Base64.decode(b) : b;
	}

	@Test
	void llaveSimetricaDeContrasena() throws Exception {
		SymmetricKeyBMc k1 = new SymmetricKeyBMc();
		k1.generateKey("secreto");
		SymmetricKeyBMc k2 = new SymmetricKeyBMc();
		k2.generateKey("secreto".toCharArray());
		SymmetricKeyBMc k3 = new SymmetricKeyBMc();
		k3.generateKey("otro");
		assertEquals(BMcripto.getSymmetricKeyLength() / 8, k1.getKey().getEncoded().length);
		assertEquals("AES", k1.getAlgorithm());
		assertArrayEquals(k1.getKey().getEncoded(), k2.getKey().getEncoded());
		assertFalse(java.util.Arrays.equals(k1.getKey().getEncoded(), k3.getKey().getEncoded()));

		byte[] c = new SymmetricEncryptionBMc().doIt(k1, IV, DATOS);
		assertArrayEquals(DATOS, new SymmetricDecryptionBMc().doIt(k2, IV, c));
	}
}
