/*
 * Demonstrates a full round trip with one fresh RSA key pair and a self-signed certificate. The
 * key is saved as a password-encrypted PEM and the certificate as PEM, and both are reloaded
 * through the library's wrappers. The pair is then used three times: a file is signed into a
 * container and verified, the file is encrypted into a container for the certificate and decrypted
 * with the key, and a blank one-page PDF is signed and its signatures validated. Every file except
 * the signed PDF is written to a new temporary directory.
 */
package org.valtavex.ejemplo;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.ies.auxiliar.ds.PDFDocument_aux;
import org.valtavex.ies.webSec.wsFile.BasicWSFile;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxcbm;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxcbmGenerator;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbm;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbmGenerator;

/**
 * Ejemplo de uso de la biblioteca: firma y cifra un archivo en los contenedores webSec
 * y firma visiblemente un PDF de una página.
 * <p>Uso: {@code Ejemplo [archivo]}; sin archivo, protege un texto que escribe en el directorio temporal.
 */
public class Ejemplo {

	public static void main(String[] args) throws Exception {
		BMcripto.setProvider("BC");
		BMcripto.init();
		File tmp = Files.createTempDirectory("ejemplo").toFile();
		// An empty first argument counts as no argument. A given path that does not exist is
		// created with the sample text, outside the temporary directory.
		File entrada = args.length > 0 && !args[0].isEmpty() ? new File(args[0]) : new File(tmp, "ejemplo.txt");
		if (!entrada.exists())
			Files.write(entrada.toPath(), "Texto de ejemplo a proteger.\n".getBytes(StandardCharsets.UTF_8));
		System.out.println("Archivo: " + entrada.getAbsolutePath());
		System.out.println("Directorio temporal: " + tmp);

		// la biblioteca no crea llaves ni certificados: se hacen con BouncyCastle
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		// One millisecond timestamp serves as both serial number and validity anchor, so the
		// certificate is valid from one minute earlier (60000 ms) to 24 hours later (86400000 ms).
		// Issuer and subject are the same name, which makes it self-signed.
		long ahora = System.currentTimeMillis();
		X500Name dn = new X500Name("CN=Firmante de ejemplo,O=Ejemplo");
		X509Certificate x509 = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
				BigInteger.valueOf(ahora), new Date(ahora - 60000), new Date(ahora + 86400000L), dn, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		char[] password = "ejemplo".toCharArray();
		File llave = new File(tmp, "llave.pem"), certificado = new File(tmp, "certificado.pem");
		try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(llave))) {
			// The private key is encrypted with AES-128-CBC under the same password that
			// PrivateKeyBMc receives below to read it back.
			w.writeObject(kp.getPrivate(), new JcePEMEncryptorBuilder("AES-128-CBC").build(password));
		}
		try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(certificado))) {
			w.writeObject(x509);
		}

		// carga de la llave y el certificado, como lo hace quien llama
		PrivateKeyBMc cve = new PrivateKeyBMc(llave, password);
		X509CertificateBMc crt = new X509CertificateBMc();
		crt.load(certificado);

		// 1. contenedor firmado
		File xfbm = new File(tmp, entrada.getName() + ".xfbm");
		WSxfbmGenerator firma = new WSxfbmGenerator(cve, crt);
		firma.setFiles(entrada);
		firma.generate(xfbm);
		// The container is read back from disk and checked against the same certificate that
		// signed it, so a working round trip should print true.
		WSxfbm firmado = new WSxfbm(xfbm);
		firmado.parse(true);
		System.out.println("Contenedor firmado " + xfbm.getName() + ", firmante " + crt.getSubjectDN()
				+ ", verificación: " + firmado.verify(crt));

		// 2. contenedor cifrado
		File xcbm = new File(tmp, entrada.getName() + ".xcbm");
		// The content is encrypted for the certificate alone, so only the matching private key,
		// cve, can open it.
		WSxcbmGenerator cifrado = new WSxcbmGenerator(crt);
		cifrado.setFiles(entrada);
		cifrado.generate(xcbm);
		WSxcbm descifrado = new WSxcbm(xcbm);
		descifrado.parse(cve, true);
		// Only one file was added, so the first entry is the input, compared byte for byte with
		// the original.
		BasicWSFile contenido = descifrado.getFiles().get(0);
		System.out.println("Contenedor cifrado " + xcbm.getName() + ", contenido igual al original: "
				+ Arrays.equals(Files.readAllBytes(entrada.toPath()), contenido.getContentOnMemory()));

		// 3. firma visible de un PDF de una página
		File pdf = new File(tmp, "ejemplo.pdf");
		try (PDDocument d = new PDDocument()) {
			d.addPage(new PDPage());
			d.save(pdf);
		}
		// The signed PDF goes next to the input file rather than into the temporary directory.
		File pdfFirmado = new File(entrada.getAbsoluteFile().getParentFile(), entrada.getName() + ".firmado.pdf");
		new PDFDocument_aux(pdf).addSignature(pdfFirmado, "2.1", "SHA256WithRSA", "SHA256", new Date(),
				cve.getPrivateKey(), crt.getX509Certificate());
		PDFDocument_aux leido = new PDFDocument_aux(pdfFirmado);
		Map<String, Object> firmas = leido.getSignedContentAndSNs();
		// The signer array comes out of the map by key and is cast. Index 0 expects the signature
		// just added, and its issuer equals the subject because the certificate is self-signed.
		SignerInformation[] firmantes = (SignerInformation[]) firmas.get("signerInformation");
		System.out.println("PDF firmado " + pdfFirmado.getAbsolutePath() + ", firmante " + firmantes[0].getSID().getIssuer()
				+ ", validación: " + Arrays.toString(leido.validateSignatures(firmantes, new X509Certificate[] { x509 })));
	}
}
