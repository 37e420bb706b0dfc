package org.valtavex.dgobc.dsop.EITyS.BMcripto.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.TestPKI;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.DeprecatedHash4SigningException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PublicKeyBMc;

class SignatureTest {

	static KeyPair kpA, kpB;
	static X509Certificate certA, certB;
	static final byte[] DATOS = "datos por firmar".getBytes();

	@TempDir
	File tmp;

	@BeforeAll
	static void init() throws Exception {
		BMcripto.setProvider("BC");
		BMcripto.init();
		kpA = TestPKI.rsa();
		kpB = TestPKI.rsa();
		certA = TestPKI.cert("CN=A", kpA.getPublic(), "CN=A", kpA.getPrivate(), BigInteger.valueOf(1002), false, false);
		certB = TestPKI.cert("CN=B", kpB.getPublic(), "CN=B", kpB.getPrivate(), BigInteger.valueOf(1001), false, false);
	}


	@Test
	void firmaCrudaConElDigestoPorOmision() throws Exception {
		byte[] firma = Base64.decode(new SignatureBMc().Sign(new PrivateKeyBMc(kpA), DATOS));
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(kpA.getPublic());
		s.update(DATOS);
		assertTrue(s.verify(firma));

		SignatureBMc porPartes = new SignatureBMc();
		porPartes.setDigestAlgorithm("SHA-1");
		porPartes.Init(new PrivateKeyBMc(kpA), DATOS, 0, 5);
		porPartes.Update(DATOS, 5, DATOS.length - 5);
		s = Signature.getInstance("SHA1withRSA");
		s.initVerify(kpA.getPublic());
		s.update(DATOS);
		assertTrue(s.verify(Base64.decode(porPartes.End())));
	}

	@Test
	void verificacionCruda() throws Exception {
		for (String hash : new String[] { "SHA-256", "SHA3-256", "SHA-512" }) {
			SignatureBMc firmante = new SignatureBMc();
			firmante.setDigestAlgorithm(hash);
			byte[] firma = firmante.Sign(new PrivateKeyBMc(kpA), DATOS);
			assertTrue(new VerificationBMc().Verify(new PublicKeyBMc(kpA), DATOS, firma), hash);
			assertFalse(new VerificationBMc().Verify(kpA.getPublic(), "otros datos".getBytes(), firma), hash);
		}
		byte[] firma = new SignatureBMc().Sign(new PrivateKeyBMc(kpA), DATOS);
		VerificationBMc v = new VerificationBMc();
		v.Init(new PublicKeyBMc(kpA), new BufferedInputStream(new ByteArrayInputStream(DATOS)), firma);
		assertTrue(v.End());
		assertEquals("SHA256", v.getLastHashAlgorithmEmployed());
	}

	@Test
	void hashObsoletaSeRechazaSalvoForzada() throws Exception {
		SignatureBMc firmante = new SignatureBMc();
		firmante.setDigestAlgorithm("SHA1");
		byte[] firma = firmante.Sign(new PrivateKeyBMc(kpA), DATOS);
		BMcripto.addHashDeprecated4Signing(BMidentifier.SHA1);
		assertThrows(DeprecatedHash4SigningException.class, () -> new VerificationBMc().Verify(new PublicKeyBMc(kpA), DATOS, firma));
		VerificationBMc forzada = new VerificationBMc();
		forzada.forceUseHash4Verification(BMidentifier.SHA1);
		assertTrue(forzada.Verify(new PublicKeyBMc(kpA), DATOS, firma));

		// archivo CMS con SHA-1 y la depuración activa
		File in = Files.write(new File(tmp, "in.txt").toPath(), DATOS).toFile();
		SignFileBMc sf = new SignFileBMc();
		sf.setHashAlgorithm("SHA1");
		sf.addSigner(new PrivateKeyBMc(kpA), TestPKI.bmc(certA));
		sf.signIt2File(in.getPath(), tmp + "/in.p7m");
		sf.setDefaultHashAlgorithm();
		SignedFileBMc sd = new SignedFileBMc();
		sd.loadFile(tmp + "/in.p7m");
		BMdepccg.setdebccg(true);
		try {
			assertThrows(DeprecatedHash4SigningException.class, () -> sd.verify(new X509CertificateBMc[] { TestPKI.bmc(certA) }, new boolean[1]));
		} finally {
			BMdepccg.setdebccg(false);
		}
	}

	@Test
	void archivoFirmadoAdjuntoYSeparado() throws Exception {
		File in = Files.write(new File(tmp, "in.txt").toPath(), DATOS).toFile();
		SignFileBMc sf = new SignFileBMc();
		sf.setHashAlgorithm("SHA512");
		assertEquals("SHA512WithRSAEncryption", sf.getHashAlgorithm());
		new SignFileBMc().setHashAlgorithm("SHA1");
		assertEquals("SHA512WithRSAEncryption", sf.getHashAlgorithm());
		sf.addSigner(new PrivateKeyBMc(kpA), TestPKI.bmc(certA));
		sf.signIt2File(in.getPath(), tmp + "/in.p7m");
		sf.detachedSignature(in.getPath(), tmp + "/in.p7s");
		sf.setDefaultHashAlgorithm();
		assertThrows(Exception.class, () -> new SignFileBMc().addSigner(new PrivateKeyBMc(kpB), TestPKI.bmc(certA)));

		SignedFileBMc adj = new SignedFileBMc();
		adj.loadFile(tmp + "/in.p7m");
		assertEquals(1, adj.numSigners());
		assertEquals(BigInteger.valueOf(1002), adj.serialNumsBI()[0]);
		assertTrue(adj.verify());
		assertTrue(adj.verify(TestPKI.bmc(certA)));
		assertEquals(certA, adj.getInnerCertificates()[0].getX509Certificate());
		assertArrayEquals(DATOS, adj.recoverInfo());
		adj.recoverInfo2File(tmp + "/out.txt");
		assertArrayEquals(DATOS, Files.readAllBytes(new File(tmp, "out.txt").toPath()));

		SignedFileBMc sep = new SignedFileBMc();
		sep.detachedSignature(in.getPath(), tmp + "/in.p7s");
		assertTrue(sep.verify(TestPKI.bmc(certA)));
		assertArrayEquals(DATOS, sep.recoverInfo());
		Files.write(in.toPath(), "cambiado".getBytes());
		SignedFileBMc cambiado = new SignedFileBMc();
		cambiado.detachedSignature(in.getPath(), tmp + "/in.p7s");
		assertThrows(org.bouncycastle.cms.CMSSignerDigestMismatchException.class, () -> cambiado.verify());
	}

	@Test
	void resultadoPorFirmante() throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		for (KeyPair kp : new KeyPair[] { kpB, kpA })
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()), kp == kpA ? certA : certB));
		gen.addCertificates(new JcaCertStore(java.util.Arrays.asList(certA, certB)));
		File p7m = Files.write(new File(tmp, "dos.p7m").toPath(),
				gen.generate(new CMSProcessableByteArray(DATOS), true).getEncoded()).toFile();
		SignedFileBMc sd = new SignedFileBMc();
		sd.loadFile(p7m.getPath());
		assertEquals(2, sd.numSigners());

		boolean[] res = new boolean[2];
		assertTrue(sd.verify(new X509CertificateBMc[] { TestPKI.bmc(certA), TestPKI.bmc(certB) }, res));
		assertArrayEquals(new boolean[] { true, true }, res);

		// B con otra llave bajo su mismo número de serie: B falla, A sigue valiendo
		X509Certificate falsoB = TestPKI.cert("CN=B", kpA.getPublic(), "CN=B", kpA.getPrivate(), BigInteger.valueOf(1001), false, false);
		assertFalse(sd.verify(new X509CertificateBMc[] { TestPKI.bmc(certA), TestPKI.bmc(falsoB) }, res));
		assertArrayEquals(new boolean[] { true, false }, res);
	}
}
