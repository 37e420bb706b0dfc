package org.valtavex.dgobc.dsop.EITyS.BMcripto.keys;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.TestPKI;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;

class KeysTest {

	static KeyPair kp;
	static X509Certificate cert;
	static final char[] PW = "secreto".toCharArray();

	@TempDir
	File tmp;

	@BeforeAll
	static void init() throws Exception {
		BMcripto.setProvider("BC");
		BMcripto.init();
		kp = TestPKI.rsa();
		cert = TestPKI.ca("CN=Prueba", kp);
	}

	@Test
	void llavePrivadaCifradaEnLosFormatosAdmitidos() throws Exception {
		File pemTradicional = TestPKI.pem(new File(tmp, "k.pem"), kp.getPrivate(), PW.clone());
		JcaPKCS8Generator gen = new JcaPKCS8Generator(kp.getPrivate(),
				new JceOpenSSLPKCS8EncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
						.setPassword(PW.clone()).build());
		File pkcs8Pem = TestPKI.pem(new File(tmp, "k8.pem"), gen.generate(), null);
		File pkcs8Der = new File(tmp, "k8.der");
		Files.write(pkcs8Der.toPath(), gen.generate().getContent());
		File plano = new File(tmp, "plano.der");
		Files.write(plano.toPath(), kp.getPrivate().getEncoded());
		File planoPem = TestPKI.pem(new File(tmp, "plano.pem"), new JcaPKCS8Generator(kp.getPrivate(), null).generate(), null);

		PrivateKeyBMc[] llaves = {
				new PrivateKeyBMc(pemTradicional, PW.clone()),
				new PrivateKeyBMc(pkcs8Pem.getPath(), PW.clone()),
				new PrivateKeyBMc(new ByteArrayInputStream(Files.readAllBytes(pkcs8Der.toPath())), PW.clone()),
				new PrivateKeyBMc(plano),
				new PrivateKeyBMc(planoPem),
				new PrivateKeyBMc(new ByteArrayInputStream(kp.getPrivate().getEncoded())) };
		X509CertificateBMc crt = TestPKI.bmc(cert);
		for (PrivateKeyBMc k : llaves) {
			assertArrayEquals(kp.getPrivate().getEncoded(), k.getBinaryKey());
			assertTrue(k.checkKeys(crt));
		}
		PrivateKeyBMc k = llaves[0];
		assertEquals(2048, k.bitSize());
		assertEquals(256, k.byteSize());
		assertTrue(k.getPEMKey().startsWith("-----BEGIN RSA PRIVATE KEY-----"));
		assertFalse(k.checkKeys(TestPKI.rsa().getPublic()));

		assertThrows(IOException.class, () -> new PrivateKeyBMc(pemTradicional, "otra".toCharArray()));
	}

	@Test
	void llavePublicaDeBytesCertificadoYPar() throws Exception {
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		File crt = TestPKI.pem(new File(tmp, "c.pem"), cert, null);
		PublicKeyBMc[] llaves = { new PublicKeyBMc(pub.getEncoded()), new PublicKeyBMc(crt),
				new PublicKeyBMc(crt.getPath()), new PublicKeyBMc(cert), new PublicKeyBMc(kp) };
		for (PublicKeyBMc k : llaves) {
			assertEquals(pub.getModulus(), k.getModulus());
			assertEquals(pub.getPublicExponent(), k.getPublicExponent());
		}
		assertNull(new PublicKeyBMc(new byte[] { 1, 2, 3 }).getKey());
		assertEquals(BigInteger.valueOf(65537), llaves[0].getPublicExponent());
	}

}
