/*
 * Creates a test CA and a subject key once, then checks loading, signature verification, fields
 * and text descriptions of PKCS#10 requests, precertificates and X.509 certificates. It also
 * covers issuing precertificates and certificates from requests and precertificates with the
 * generators. csr builds the requests and extensiones builds the shared extension set. cargar
 * reads certificates back from PEM files, and hexId formats key identifiers the way the
 * descriptions print them. The static fields filled in @BeforeAll are shared by every test.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.TestPKI;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;

class CertificateTest {

	/**
	 * caKp signs everything the CA issues; kp is the subject key that appears in the requests and
	 * issued certificates.
	 */
	static KeyPair caKp, kp;
	static X509Certificate caCert;
	static X509CertificateBMc ca;
	static PrivateKeyBMc caKey;
	static final String DN = "CN=Ana Perez,OU=Sistemas,O=Banco,C=MX";
	/**
	 * Policy OID placed in the certificatePolicies extension, which the certificate description is
	 * expected to print.
	 */
	static final String OID_POLITICA = "2.16.484.101.10.316.2.1";
	static JcaX509ExtensionUtils util;

	@TempDir
	File tmp;

	@BeforeAll
	static void init() throws Exception {
		// Provider and library registry are set up before any key or certificate is loaded through
		// the library classes.
		BMcripto.setProvider("BC");
		BMcripto.init();
		caKp = TestPKI.rsa();
		kp = TestPKI.rsa();
		caCert = TestPKI.ca("CN=Agencia,O=Banco,C=MX", caKp);
		ca = TestPKI.bmc(caCert);
		// Wraps the CA key pair in the library's private-key type that the generators take along
		// with the CA certificate.
		caKey = new PrivateKeyBMc(caKp);
		util = new JcaX509ExtensionUtils();
	}

	/** Extensiones solicitadas: las de la solicitud y del precertificado */
	static ExtensionsGenerator extensiones() throws Exception {
		// Non-CA basic constraints, two key usages, two extended usages, an email alternative
		// name, SKI from kp, AKI from the CA key, and one policy. SKI and AKI are derived from the
		// keys, so each call gives equal values.
		ExtensionsGenerator ext = new ExtensionsGenerator();
		ext.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		ext.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		ext.addExtension(Extension.extendedKeyUsage, false,
				new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection }));
		ext.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.rfc822Name, "ana@banco.mx")));
		ext.addExtension(Extension.subjectKeyIdentifier, false, util.createSubjectKeyIdentifier(kp.getPublic()));
		ext.addExtension(Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifier(util.createSubjectKeyIdentifier(caKp.getPublic()).getKeyIdentifier()));
		ext.addExtension(Extension.certificatePolicies, false,
				new CertificatePolicies(new PolicyInformation(new org.bouncycastle.asn1.ASN1ObjectIdentifier(OID_POLITICA))));
		return ext;
	}

	/**
	 * Subject is always DN. The challenge password is added as a PrintableString only when not
	 * null, and the extensions only on request. The request is signed with par's private key using
	 * alg.
	 */
	static PKCS10CertificationRequest csr(KeyPair par, String alg, String password, boolean conExtensiones) throws Exception {
		JcaPKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(new X500Name(DN), par.getPublic());
		if (password != null)
			b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(password));
		if (conExtensiones)
			b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensiones().generate());
		return b.build(new JcaContentSignerBuilder(alg).build(par.getPrivate()));
	}

	static String hexId(byte[] id) {
		// The regex puts ':' after each pair of hex digits except the last, so bytes AB 01 FF
		// become "ab01ff" and then "ab:01:ff".
		return Hex.toHexString(id).replaceAll("(..)(?!$)", "$1:");
	}

	@Test
	void solicitudSeCargaYSeVerifica() throws Exception {
		// Loading the same request from a File, a path string and a stream must give a request
		// that verifies in each case.
		byte[] der = csr(kp, "SHA256withRSA", "clave123", false).getEncoded();
		File pem = TestPKI.pem(new File(tmp, "r.pem"), csr(kp, "SHA256withRSA", "clave123", false), null);
		PKCS10CertificationRequestBMc r = new PKCS10CertificationRequestBMc();
		r.load(pem);
		assertTrue(r.verify());
		r.load(pem.getPath());
		assertTrue(r.verify());
		r.load(new ByteArrayInputStream(der));
		assertTrue(r.verify());

		byte[] cambiado = der.clone();
		// The DER ends inside the signature BIT STRING, so flipping the last bit breaks the
		// signature without breaking the parse.
		cambiado[cambiado.length - 1] ^= 1;
		r.load(cambiado);
		assertFalse(r.verify());

		// A P-256 EC request must still verify, and its description is expected to contain "aun no
		// considerado" for that key.
		KeyPairGenerator ecg = KeyPairGenerator.getInstance("EC");
		ecg.initialize(256);
		PKCS10CertificationRequestBMc ec = new PKCS10CertificationRequestBMc();
		ec.load(csr(ecg.generateKeyPair(), "SHA256withECDSA", null, false).getEncoded());
		assertTrue(ec.verify());
		assertTrue(ec.toString().contains("aun no considerado"), ec.toString());
	}

	@Test
	void camposDeLaSolicitud() throws Exception {
		PKCS10CertificationRequestBMc r = new PKCS10CertificationRequestBMc();
		r.load(csr(kp, "SHA256withRSA", "clave123", true).getEncoded());
		// The split subject keeps DN order as [label, value] pairs, with CN at index 0 and C at
		// index 3.
		assertEquals(0, r.getVersion());
		assertEquals(DN, r.getSubjectStr());
		assertEquals("clave123", r.getChallengepassword());
		assertArrayEquals(kp.getPublic().getEncoded(), r.getPublicKey().getEncoded());
		assertTrue(r.getPEMKey().startsWith("-----BEGIN PUBLIC KEY-----"));
		assertTrue(r.getPEMPKCS10CertificationRequest().startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
		String[][] dn = r.splitSubjectDN();
		assertArrayEquals(new String[] { "CN", "Ana Perez" }, dn[0]);
		assertArrayEquals(new String[] { "C", "MX" }, dn[3]);
		// la misma instancia con una solicitud sin atributos ya no tiene contraseña
		r.load(csr(kp, "SHA256withRSA", null, false).getEncoded());
		assertNull(r.getChallengepassword());
	}

	@Test
	void descripcionConExtensionesSolicitadas() throws Exception {
		PKCS10CertificationRequestBMc r = new PKCS10CertificationRequestBMc();
		// Expected layout: the SKI on its own line after eight spaces, and the AKI right after
		// "identificador de clave:" with no space. No field may print as "null".
		r.load(csr(kp, "SHA256withRSA", null, true).getEncoded());
		String txt = r.toString();
		String ski = hexId(util.createSubjectKeyIdentifier(kp.getPublic()).getKeyIdentifier());
		String aki = hexId(util.createSubjectKeyIdentifier(caKp.getPublic()).getKeyIdentifier());
		assertTrue(txt.contains("Identificador de la clave del usuario:\n        " + ski + "\n"), txt);
		assertTrue(txt.contains("identificador de clave:" + aki + "\n"), txt);
		assertTrue(txt.contains("Políticas de Certificación:"), txt);
		assertFalse(txt.contains("null"), txt);
		assertTrue(txt.contains("Digital Signature"), txt);
	}

	@Test
	void precertificadoDesdeSolicitud() throws Exception {
		PKCS10CertificationRequestBMc r = new PKCS10CertificationRequestBMc();
		r.load(csr(kp, "SHA256withRSA", null, false).getEncoded());
		PrecertificateGeneratorBMc gen = new PrecertificateGeneratorBMc(ca, caKey);
		// The unknown name "sha999" does not throw. The later "sha512" decides the signature,
		// which is checked as SHA512WITHRSA.
		gen.setHashAlgoritm("sha999");
		gen.setHashAlgoritm("sha512");
		// The precertificate is expected to carry Base64(SHA-256("clave123")) rather than the
		// plain password, as the check further down computes.
		gen.setChallengePassword("clave123");
		gen.setFromReq(r);
		File pre = new File(tmp, "pre.pem");
		Files.write(pre.toPath(), gen.getPEMPrecertificate().getBytes());
		assertNotNull(gen.getBinaryPrecertificate());

		PrecertificateBMc p = new PrecertificateBMc();
		p.load(pre);
		assertTrue(p.verify(ca));
		// The precertificate is signed by the CA, so checking it against a certificate of its own
		// subject key must fail.
		assertFalse(p.verify(TestPKI.bmc(p.getPrecertificate())));
		assertEquals("CN=Agencia,O=Banco,C=MX", p.getIssuerDN());
		assertEquals(DN, p.getSubjectDN());
		assertEquals("SHA512WITHRSA", p.getPrecertificate().getSigAlgName());
		assertArrayEquals(kp.getPublic().getEncoded(), p.getKey().getEncoded());
		assertEquals(java.util.Base64.getEncoder().encodeToString(
				java.security.MessageDigest.getInstance("SHA-256").digest("clave123".getBytes())), p.getChallengepassword());
		assertEquals("Agencia", p.splitIssuerDN()[0][1]);
		assertEquals("Ana Perez", p.splitSubjectDN()[0][1]);
		assertTrue(p.toString().startsWith("Precertificado:"));
	}


	@Test
	void precertificadoConExtensionesYNombreT61() throws Exception {
		// 130 NUL chars turned into 'x'. More than 127 bytes forces the long-form DER length on
		// the T61String organization value.
		String largo = new String(new char[130]).replace('\0', 'x');
		X500Name sujeto = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "Ana")
				.addRDN(BCStyle.O, new DERT61String(largo)).build();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Agencia,O=Banco,C=MX"), BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), sujeto, kp.getPublic());
		// extensiones() is called again for each OID. The values depend only on the keys, so each
		// lookup finds the extension listed.
		for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : extensiones().generate().getExtensionOIDs())
			b.addExtension(extensiones().generate().getExtension(oid));
		b.addExtension(MiscObjectIdentifiers.netscapeCertType, false,
				new NetscapeCertType(NetscapeCertType.sslClient | NetscapeCertType.smime));
		// The challengePassword OID is placed as a certificate extension in T61String. In this
		// case the precertificate must return it unhashed.
		b.addExtension(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, false, new DERT61String("clave123"));
		X509Certificate c = new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKp.getPrivate())));

		PrecertificateBMc p = new PrecertificateBMc();
		p.load(c);
		assertEquals(largo, p.splitSubjectDN()[1][1]);
		assertEquals("clave123", p.getChallengepassword());
		String txt = p.toString();
		String ski = hexId(util.createSubjectKeyIdentifier(kp.getPublic()).getKeyIdentifier());
		String aki = hexId(util.createSubjectKeyIdentifier(caKp.getPublic()).getKeyIdentifier());
		// The precertificate description uses English X509v3 labels with "keyid:" followed by the
		// colon-separated hex.
		assertTrue(txt.contains("X509v3 Subject Key Identifier:\n            keyid:" + ski), txt);
		assertTrue(txt.contains("X509v3 Authority Key Identifier:\n            keyid:" + aki), txt);
		assertTrue(txt.contains("Tipo de Certificado Netscape:\n            SSL client, S/MIME"), txt);

		// The same certificate loaded as X509CertificateBMc must also split the long T61 value and
		// print the policy OID.
		X509CertificateBMc x = TestPKI.bmc(c);
		assertEquals(largo, x.splitSubjectDN()[1][1]);
		txt = x.toString();
		assertTrue(txt.contains("keyid:" + ski), txt);
		assertTrue(txt.contains("Política: " + OID_POLITICA), txt);
		// A request with the same T61 subject must split it the same way.
		PKCS10CertificationRequestBMc r = new PKCS10CertificationRequestBMc();
		r.load(new JcaPKCS10CertificationRequestBuilder(sujeto, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded());
		assertEquals(largo, r.splitSubjectDN()[1][1]);
	}

	@Test
	void certificadosEmitidosDesdeSolicitudYPrecertificado() throws Exception {
		PKCS10CertificationRequestBMc r = new PKCS10CertificationRequestBMc();
		r.load(csr(kp, "SHA256withRSA", "clave123", false).getEncoded());
		X509CertificateGeneratorBMc gen = new X509CertificateGeneratorBMc(ca, caKey);
		gen.setHashAlgoritm("sha999");
		byte[] serie = X509CertificateGeneratorBMc.genSerialNumber(1, 2, 3);
		// The serial comes back as ASCII digit text, and the certificate reports exactly that
		// string as its serial.
		assertEquals("00000100000200000003", new String(serie));

		// 3 days of validity, checked to within 2000 ms. getBasicConstraints -1 marks a non-CA
		// certificate.
		gen.setFromReq(r, serie, 3, UnitTime.day);
		X509CertificateBMc fin = cargar(gen.getPEMCertificate());
		assertTrue(fin.verify(ca));
		assertEquals(-1, fin.getBasicConstraints());
		assertEquals(3 * 86400000L, fin.getNotAfter().getTime() - fin.getNotBefore().getTime(), 2000);
		assertEquals("00000100000200000003", fin.getSerialNumber());

		// setFromReqA with 1 is expected to give a basicConstraints value of 0.
		gen.setFromReqA(r, X509CertificateGeneratorBMc.genSerialNumber("1", "2", "4"), 1);
		X509CertificateBMc ag = cargar(gen.getPEMCertificate());
		assertTrue(ag.verify(ca));
		assertEquals(0, ag.getBasicConstraints());

		PrecertificateGeneratorBMc pg = new PrecertificateGeneratorBMc(ca, caKey);
		pg.setFromReq(r);
		PrecertificateBMc pre = new PrecertificateBMc();
		// The binary precertificate is loaded through a BufferedInputStream. 2 weeks must give 14
		// days of validity, with the subject taken from the original request.
		pre.load(new BufferedInputStream(new ByteArrayInputStream(pg.getBinaryPrecertificate())));
		gen.setFromPre(pre, X509CertificateGeneratorBMc.genSerialNumber(1, "2", 5), 2, UnitTime.week);
		X509CertificateBMc dePre = cargar(gen.getPEMCertificate());
		assertTrue(dePre.verify(ca));
		assertEquals(DN, dePre.getSubjectDN());
		assertEquals(14 * 86400000L, dePre.getNotAfter().getTime() - dePre.getNotBefore().getTime(), 2000);
	}

	private X509CertificateBMc cargar(String pem) throws Exception {
		// nanoTime makes each file name unique, so several certificates in one test do not
		// overwrite each other.
		File f = new File(tmp, "c" + System.nanoTime() + ".pem");
		Files.write(f.toPath(), pem.getBytes());
		X509CertificateBMc c = new X509CertificateBMc();
		c.load(f);
		return c;
	}

	@Test
	void camposYComprobacionDelCertificado() throws Exception {
		// The issuer name differs from the CA's, but the signature comes from the CA key.
		// verify(ca) therefore succeeds and verify(x) fails. Serial 0x3132 is bytes 31 32, read
		// back as the text "12".
		X509Certificate c = TestPKI.cert(DN, kp.getPublic(), "CN=Otra CA", caKp.getPrivate(), BigInteger.valueOf(0x3132), false, false);
		// The PEM is built by hand with the MIME Base64 encoder, which breaks lines at 76
		// characters.
		X509CertificateBMc x = cargar("-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(c.getEncoded()) + "\n-----END CERTIFICATE-----\n");
		assertEquals(DN, x.getSubjectDN());
		assertEquals("CN=Otra CA", x.getIssuerDN());
		assertEquals("Ana Perez", x.getSubjectName());
		assertEquals("Otra CA", x.getIssuerName());
		// Without a prefix the name is the CN. With "O=" the organization value is picked instead.
		assertEquals("Banco", x.getSubjectName("O="));
		assertEquals("Otra CA", x.getIssuerName("CN="));
		assertEquals("12", x.getSerialNumber());
		assertEquals("Sistemas", x.splitSubjectDN()[1][1]);
		assertEquals("CN", x.splitIssuerDN()[0][0]);
		assertNotNull(x.getValidityStartDate());
		assertNotNull(x.getValidityEndDate());
		assertEquals(-1, x.getBasicConstraints());
		assertTrue(x.toString().contains("X509v3 Subject Key Identifier"));

		assertTrue(x.verify(ca));
		assertFalse(x.verify(x));
		// TestPKI makes the certificate valid from one minute ago until 365 days ahead, so an hour
		// ago and 400 days ahead both fall outside.
		assertTrue(x.checkValidity());
		assertFalse(x.checkValidity(new Date(System.currentTimeMillis() - 3600000L)));
		assertFalse(x.checkValidity(new Date(System.currentTimeMillis() + 400 * 86400000L)));
	}
}
