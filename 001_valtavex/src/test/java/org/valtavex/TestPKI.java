package org.valtavex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;

/**
 * Ayuda de las pruebas: llaves RSA y certificados hechos con BouncyCastle, escritos en PEM
 */
public class TestPKI {

	/** Una llave RSA de 2048 bits */
	public static KeyPair rsa() throws Exception {
		return rsa(2048);
	}

	/** Una llave RSA del tamaño dado */
	public static KeyPair rsa(int bits) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(bits);
		return kpg.generateKeyPair();
	}

	/** Certificado autofirmado de una AC */
	public static X509Certificate ca(String dn, KeyPair kp) throws Exception {
		// Self-signed: subject and issuer are the same dn, signed with its own private key, serial
		// 1, marked as CA.
		return cert(dn, kp.getPublic(), dn, kp.getPrivate(), BigInteger.valueOf(1), true, false);
	}

	/** Certificado de dn con la llave pub, emitido por issuerDn con issuerKey */
	public static X509Certificate cert(String dn, PublicKey pub, String issuerDn, PrivateKey issuerKey,
			BigInteger serial, boolean ca, boolean timeStamping) throws Exception {
		long now = System.currentTimeMillis();
		// notBefore is one minute back, so a certificate checked right after creation is already
		// valid. notAfter is 365 days ahead, at 86400000 ms per day.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuerDn), serial,
				new Date(now - 60000), new Date(now + 86400000L * 365), new X500Name(dn), pub);
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(pub));
		if (ca)
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		if (timeStamping)
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	/** El certificado como lo carga la biblioteca */
	public static X509CertificateBMc bmc(X509Certificate c) throws Exception {
		X509CertificateBMc x = new X509CertificateBMc();
		x.load(c);
		return x;
	}

	/** Certificado autofirmado de dn con el número de serie dado, como lo carga la biblioteca */
	public static X509CertificateBMc bmc(String dn, KeyPair kp, BigInteger serial) throws Exception {
		// Self-signed but without basicConstraints, so it is not a CA.
		return bmc(cert(dn, kp.getPublic(), dn, kp.getPrivate(), serial, false, false));
	}

	/** Escribe un objeto en PEM; con password, la llave privada va cifrada (PEM tradicional) */
	public static File pem(File f, Object o, char[] password) throws IOException {
		// try-with-resources closes the writer, so the file is complete when it is returned.
		try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(f))) {
			// Without a password the object is written as is. With one, it is encrypted with
			// AES-128-CBC in traditional PEM headers.
			if (password == null)
				w.writeObject(o);
			else
				w.writeObject(o, new JcePEMEncryptorBuilder("AES-128-CBC").build(password));
		}
		return f;
	}
}
