package org.valtavex.ies.timeStamp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.TestPKI;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;

class TimeStampTest {

	static X509Certificate tsaCert, otroCert;
	static X509CertificateBMc tsa;
	static PrivateKeyBMc tsaKey;
	static final byte[] DATOS = "datos por sellar".getBytes(StandardCharsets.US_ASCII);

	@TempDir
	static File tmp;

	@BeforeAll
	static void init() throws Exception {
		BMcripto.setProvider("BC");
		BMcripto.init();
		KeyPair caKp = TestPKI.rsa(), kp = TestPKI.rsa(), otro = TestPKI.rsa();
		TestPKI.ca("CN=AC", caKp);
		tsaCert = TestPKI.cert("CN=TSA", kp.getPublic(), "CN=AC", caKp.getPrivate(), BigInteger.valueOf(1001), false, true);
		otroCert = TestPKI.cert("CN=Otra", otro.getPublic(), "CN=AC", caKp.getPrivate(), BigInteger.valueOf(1002), false, true);
		tsa = TestPKI.bmc(tsaCert);
		tsaKey = new PrivateKeyBMc(TestPKI.pem(new File(tmp, "tsa.pem"), kp.getPrivate(), "pw".toCharArray()).getPath(), "pw".toCharArray());
	}

	static TimeStampReqBMc peticion(byte[] datos, boolean certReq) throws Exception {
		return new TimeStampReqGeneratorBMc().getTimeStampReq("SHA256", MessageDigest.getInstance("SHA-256").digest(datos), certReq);
	}

	@Test
	void peticionDeArchivoYDeHash() throws Exception {
		byte[] grande = new byte[40000];
		for (int i = 0; i < grande.length; i++)
			grande[i] = (byte) (i % 251);
		File f = Files.write(new File(tmp, "grande.bin").toPath(), grande).toFile();
		File vacio = Files.write(new File(tmp, "vacio.bin").toPath(), new byte[0]).toFile();
		TimeStampReqGeneratorBMc gen = new TimeStampReqGeneratorBMc();

		TimeStampReqBMc req = gen.getTimeStampReq("SHA3-256", f, true);
		assertArrayEquals(MessageDigest.getInstance("SHA3-256").digest(grande), req.getMessageImprintDigest());
		assertEquals(NISTObjectIdentifiers.id_sha3_256.getId(), req.getMessageImprintAlgOID());
		assertEquals(TSAidentifier.Policy.getOID().getId(), req.getReqPolicy());
		assertEquals(TSAidentifier.Policy.getOID(), gen.getPolicy());
		assertTrue(req.getCertReq());
		assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(new byte[0]), gen.buildHash(null, vacio));
		assertNull(gen.buildHash("NoExiste", f));
		assertNull(gen.getTimeStampReq("NoExiste", new byte[32], false));

		byte[] der = req.getEncoded();
		assertEquals(Hex.toHexString(der), gen.encodeTimeStampReq(req, "Hex"));
		assertArrayEquals(der, Base64.decode(gen.encodeTimeStampReq(req, "B64")));
		assertArrayEquals(der, gen.encodeTimeStampReq(req, "Bin").getBytes(StandardCharsets.ISO_8859_1));

		gen.setPolicy("1.2.3.4");
		TimeStampReqBMc otra = gen.getTimeStampReq("SHA512", new byte[64], false);
		assertEquals("1.2.3.4", otra.getReqPolicy());
		assertEquals(NISTObjectIdentifiers.id_sha512.getId(), otra.getMessageImprintAlgOID());
	}

	@Test
	void laTsaRevisaLaPeticion() throws Exception {
		TimeStampReqBMc buena = new TimeStampReqBMc(new ByteArrayInputStream(peticion(DATOS, true).getEncoded()));
		assertEquals(0, buena.requestValidation());
		assertEquals(0, buena.requestValidationExtensions());
		assertFalse(buena.hasExtensions());

		TimeStampRequestGenerator g = new TimeStampRequestGenerator();
		g.setReqPolicy(TSAidentifier.Policy.getOID());
		assertEquals(PKIFailureInfo.badAlg, req(g.generate(new ASN1ObjectIdentifier("1.2.3.4"), new byte[32])).requestValidation());
		assertEquals(PKIFailureInfo.badDataFormat, req(g.generate(NISTObjectIdentifiers.id_sha256, new byte[20])).requestValidation());
		g.setReqPolicy(new ASN1ObjectIdentifier("1.2.3"));
		assertEquals(PKIFailureInfo.unacceptedPolicy, req(g.generate(NISTObjectIdentifiers.id_sha256, new byte[32])).requestValidation());
		g.setReqPolicy(TSAidentifier.Policy.getOID());
		g.addExtension(new ASN1ObjectIdentifier("1.2.3.5"), false, new DEROctetString(new byte[] { 7 }));
		TimeStampReqBMc conExt = req(g.generate(NISTObjectIdentifiers.id_sha256, new byte[32]));
		assertEquals(PKIFailureInfo.unacceptedExtension, conExt.requestValidationExtensions());
		assertArrayEquals(new DEROctetString(new DEROctetString(new byte[] { 7 }).getEncoded()).getEncoded(), conExt.getExtensionValue("1.2.3.5"));
		assertNull(buena.getExtensionValue("1.2.3.5"));
		conExt.validate(TimeStampReqBMc.algorithmAllowed(), TimeStampReqBMc.policyAllowed(),
				Collections.singleton(new ASN1ObjectIdentifier("1.2.3.5")));
	}

	/** Petición con nonce, hecha con BouncyCastle como la haría otro cliente */
	private static TimeStampReqBMc conNonce(byte[] datos, long nonce) throws Exception {
		TimeStampRequestGenerator g = new TimeStampRequestGenerator();
		g.setReqPolicy(TSAidentifier.Policy.getOID());
		g.setCertReq(true);
		return req(g.generate(NISTObjectIdentifiers.id_sha256, MessageDigest.getInstance("SHA-256").digest(datos), BigInteger.valueOf(nonce)));
	}

	private static TimeStampReqBMc req(TimeStampRequest r) throws Exception {
		return new TimeStampReqBMc(r.getEncoded());
	}

	@Test
	void laTsaRespondeConSelloORechazo() throws Exception {
		TimeStampReqBMc req = conNonce(DATOS, 77);
		TimeStampRespBMc resp = new TimeStampRespGeneratorBMc().generatortimeStampResponse(req, "SHA256", tsaKey, tsa, "MX", 1);
		assertEquals(0, resp.getStatus());
		TimeStampToken token = resp.getTimeStampResponse().getTimeStampToken();
		assertEquals(TSAidentifier.Policy.getOID(), token.getTimeStampInfo().getPolicy());
		assertEquals(req.getNonce(), token.getTimeStampInfo().getNonce());
		assertEquals(1, token.getCertificates().getMatches(null).size());
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
		assertEquals(15, resp.getTokenSerialNumber().toByteArray().length);

		TimeStampRespBMc sinCert = new TimeStampRespGeneratorBMc().generatortimeStampResponse(peticion(DATOS, false), "SHA256", tsaKey, tsa, "MX", 1);
		assertEquals(0, sinCert.getTimeStampResponse().getTimeStampToken().getCertificates().getMatches(null).size());

		TimeStampRespBMc rechazo = new TimeStampRespGeneratorBMc().generatortimeStampResponseFail(PKIFailureInfo.unacceptedExtension);
		assertEquals(2, rechazo.getStatus());
		assertEquals(PKIFailureInfo.unacceptedExtension, rechazo.getFailInfo());
		assertFalse(rechazo.validarTimeStampResp());
	}

	@Test
	void validacionDeLaRespuesta() throws Exception {
		TimeStampReqBMc req = conNonce(DATOS, 5);
		TimeStampRespBMc resp = new TimeStampRespBMc(
				new TimeStampRespGeneratorBMc().generatortimeStampResponse(req, "SHA256", tsaKey, tsa, "MX", 1).getEncoded());
		assertTrue(resp.validarTimeStampResp());
		assertTrue(resp.validarPeticionRespuesta(req));
		assertTrue(resp.validarTiempo(new Date()));
		assertFalse(resp.validarTiempo(new Date(System.currentTimeMillis() - 3600000L)));
		assertEquals(new String(BigInteger.valueOf(1001).toByteArray(), StandardCharsets.ISO_8859_1), resp.obtenerNumSerieCert());

		ValidationResultBMc ok = resp.validarTimeStampToken(req, consulta(tsa));
		assertTrue(ok.isValidacion());
		assertFalse(resp.validarPeticionRespuesta(conNonce(DATOS, 6)));
		assertFalse(resp.validarPeticionRespuesta(conNonce("otros".getBytes(), 5)));
		ValidationResultBMc otraPeticion = resp.validarTimeStampToken(conNonce(DATOS, 6), consulta(tsa));
		assertEquals(-2, otraPeticion.getTipoRespuesta());
		ValidationResultBMc otraFirma = resp.validarTimeStampToken(req, consulta(TestPKI.bmc(otroCert)));
		assertFalse(otraFirma.isValidacion());
		assertEquals(-1, otraFirma.getTipoRespuesta());
		assertTrue(resp.validarTimeStampToken(consulta(tsa)).isValidacion());
		assertEquals("NO_CONEXION_IES", resp.validarTimeStampToken(req, new ArrayList<String>()).getEstadoError());
	}

	/** Respuesta del servicio de consulta de certificados del llamador: código 0 y el certificado en la posición 6 */
	private static ArrayList<String> consulta(X509CertificateBMc c) throws Exception {
		return new ArrayList<String>(Arrays.asList("0", "", "", "", "", "", c.getPEMCertificate()));
	}
}
