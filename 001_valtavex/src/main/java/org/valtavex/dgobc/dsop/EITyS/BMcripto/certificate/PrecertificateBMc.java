/*
 * Loads one X.509 certificate, handled here as a precertificate, from a path, a File, a stream,
 * another instance or an existing X509Certificate. It keeps both the JCA object and a Bouncy
 * Castle holder built from it. Every load ends by calling pre2str, which renders a multi-line
 * Spanish text dump into prestr and may set the challenge password. toString and
 * getChallengepassword therefore reflect only the most recent successful load. The provider, taken
 * from BMcripto at construction or replaced through setProvider, is used only when parsing from
 * files or streams. The other methods read the stored certificate to expose its key, names, PEM
 * and TBS encodings, and signature check.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.UnknownProviderException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.Strings;

import sun.security.x509.NetscapeCertTypeExtension;

@SuppressWarnings({ "restriction", "deprecation" })
public class PrecertificateBMc {
	// Bouncy Castle view of cert, rebuilt on every load; getIssuerDN and getSubjectDN read names
	// from it, so their text follows the X500Name style set in the constructor.
	private JcaX509CertificateHolder certHolder = null;
	// Null until a load succeeds; almost every accessor dereferences it, so loading first is a
	// precondition.
	private X509Certificate cert;
	// Used only by the file and stream load overloads to obtain the X.509 CertificateFactory; the
	// other overloads and verify ignore it.
	private Provider myProvider = null;
	// Text built by pre2str and returned by toString; stays empty until the first load.
	private String prestr = "";
	// Null until pre2str meets a challengePassword extension; pre2str never clears it.
	private String challengePwdFromPre = null;
	// Shared by all instances; the static block pins it to a zero-offset GMT zone, so validity
	// dates print the same whatever the JVM default zone is.
	private static DateFormat df;
	static {
		df = DateFormat.getDateTimeInstance(DateFormat.DEFAULT,
				DateFormat.DEFAULT);
		df.setTimeZone(new SimpleTimeZone(0, "GMT"));
	}

	// Besides taking the BMcripto provider, changes Bouncy Castle's global X500Name default style,
	// which affects X500Name string output everywhere in the JVM, not only in this class.
	public PrecertificateBMc() {
		myProvider = BMcripto.getProvider();
		X500Name.setDefaultStyle(LabelBMc.getStyle());
	}

	// Reads one certificate from the named file, in whatever format the provider's
	// CertificateFactory accepts, then builds the holder and the text dump.
	public void load(String filename) throws BMcriptoException,
			ParsingException, IOException {
		FileInputStream fis = new FileInputStream(filename);
		BufferedInputStream bis = new BufferedInputStream(fis);
		CertificateFactory cf;
		try {
			// Failure here means the provider has no X.509 factory; both streams are closed before
			// the BMcriptoException carrying the cause message is thrown.
			cf = CertificateFactory.getInstance("X.509", this.myProvider);
		} catch (CertificateException e) {
			bis.close();
			fis.close();
			throw new BMcriptoException("El proveedor <<" + this.myProvider
					+ ">> no implementa X.509" + " <<" + e.getMessage() + ">>");
		}
		try {
			// generateCertificate reads only the first certificate in the stream; a parse failure
			// becomes a ParsingException without the cause text.
			this.cert = (X509Certificate) cf.generateCertificate(bis);
		} catch (CertificateException e) {
			throw new ParsingException(
					"Codificacion del certificado no corresponde con lo esperado");
		}
		bis.close();
		fis.close();
		try {
			// The holder needs the certificate's encoding, so an encoding failure is also reported
			// as a ParsingException.
			this.certHolder = new JcaX509CertificateHolder(this.cert);
		} catch (CertificateEncodingException e) {
			throw new ParsingException(
					"Codificacion del certificado no corresponde con lo esperado"
							+ " <<" + e.getMessage() + ">>");
		}
		// Runs last, because the dump reads both cert and certHolder.
		pre2str();
	}

	// Same steps as the path overload, but the BMcriptoException message leaves out the cause
	// text.
	public void load(File myFile) throws BMcriptoException, ParsingException,
			IOException {
		FileInputStream fis = new FileInputStream(myFile);
		BufferedInputStream bis = new BufferedInputStream(fis);
		CertificateFactory cf;

		try {
			cf = CertificateFactory.getInstance("X.509", myProvider);
		} catch (CertificateException e) {
			bis.close();
			fis.close();
			throw new BMcriptoException("El proveedor <<" + myProvider
					+ ">> no implementa X.509");
		}
		try {
			cert = (X509Certificate) cf.generateCertificate(bis);
		} catch (CertificateException e) {
			throw new ParsingException(
					"Codificacion del certificado no corresponde con lo esperado");
		}
		bis.close();
		fis.close();
		try {
			this.certHolder = new JcaX509CertificateHolder(this.cert);
		} catch (CertificateEncodingException e) {
			throw new ParsingException(
					"Codificacion del certificado no corresponde con lo esperado"
							+ " <<" + e.getMessage() + ">>");
		}
		pre2str();
	}

	// The caller owns the stream: it is never closed here, and reading starts at its current
	// position.
	public void load(BufferedInputStream bis) throws BMcriptoException,
			ParsingException, IOException {

		CertificateFactory cf;

		try {
			cf = CertificateFactory.getInstance("X.509", myProvider);
		} catch (CertificateException e) {
			throw new BMcriptoException("El proveedor <<" + myProvider
					+ ">> no implementa X.509");
		}
		try {
			cert = (X509Certificate) cf.generateCertificate(bis);
		} catch (CertificateException e) {
			throw new ParsingException(
					"Codificacion del certificado no corresponde con lo esperado"
							+ " <<" + e.getMessage() + ">>");
		}
		try {
			this.certHolder = new JcaX509CertificateHolder(this.cert);
		} catch (CertificateEncodingException e) {
			throw new ParsingException(
					"Codificacion del certificado no corresponde con lo esperado"
							+ " <<" + e.getMessage() + ">>");
		}
		pre2str();
	}

	// Shares the other instance's X509Certificate object rather than parsing again, then rebuilds
	// the holder and text; no provider is involved.
	public void load(PrecertificateBMc X) throws IOException, ParsingException {
		cert = X.getPrecertificate();
		try {
			certHolder = new JcaX509CertificateHolder(cert);
		} catch (CertificateEncodingException e) {
			throw new ParsingException(
					"Codificacion del certificado no corresponde con lo esperado"
							+ " <<" + e.getMessage() + ">>");
		}
		pre2str();
	}

	// Wraps an already parsed certificate; only the holder construction can fail.
	public void load(X509Certificate X) throws IOException, ParsingException {
		cert = X;
		try {
			certHolder = new JcaX509CertificateHolder(cert);
		} catch (CertificateEncodingException e) {
			throw new ParsingException(
					"Codificacion del certificado no corresponde con lo esperado"
							+ " <<" + e.getMessage() + ">>");
		}
		pre2str();
	}

	// Returns the stored object itself, the same reference that load(PrecertificateBMc) copies.
	public X509Certificate getPrecertificate() {
		return cert;
	}

	public PublicKey getKey() {
		return cert.getPublicKey();
	}

	// Writes the public key as a PEM block. Closing the writer flushes the OutputStreamWriter into
	// bOut; without it the byte array could still be empty. The bytes become a String in the
	// platform charset, which is harmless for ASCII PEM.
	public String getPEMKey() throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		JcaPEMWriter pemWrt = new JcaPEMWriter(new OutputStreamWriter(bOut));

		pemWrt.writeObject(cert.getPublicKey());
		pemWrt.close();
		bOut.close();
		return new String(bOut.toByteArray());
	}

	@Override
	public String toString() {
		return prestr;
	}

	// Returns the X.509 version as 1, 2 or 3, not the zero-based encoded value.
	public int getVersion() {
		return cert.getVersion();
	}

	// Uses the holder's X500Name rather than the JCA principal, so attribute labels follow the
	// style chosen in the constructor.
	public String getIssuerDN() {
		return certHolder.getIssuer().toString();
	}

	public String getSubjectDN() {
		return certHolder.getSubject().toString();
	}

	// Turns a DER-encoded Name into one row per RDN, each holding a label and a value. Only the
	// first attribute of a multi-valued RDN is kept. The label is the LabelBMc.DefaultSymbols
	// entry for the OID when one exists, and the dotted OID otherwise. For example, a Name with
	// three RDNs yields a 3x2 array.
	private String[][] splitDistinguishedName(byte[] encoded)
			throws IOException {
		String[][] ret = null;
		ASN1InputStream asn1In = new ASN1InputStream(encoded);
		// The casts here and below assume the parser returns a SEQUENCE of SETs, each holding
		// SEQUENCEs of an OID and a value; any other shape raises ClassCastException.
		ASN1Sequence _RDNSequence = (ASN1Sequence) asn1In.readObject();

		ret = new String[_RDNSequence.size()][2];
		for (int i = 0; i < ret.length; i++) {
			DLSet _RelativeDistinguishedName = (DLSet) _RDNSequence
					.getObjectAt(i);
			DLSequence AttrTandV = (DLSequence) _RelativeDistinguishedName
					.getObjectAt(0);
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) AttrTandV
					.getObjectAt(0);
			ASN1Encodable de = AttrTandV.getObjectAt(1);
			if (LabelBMc.DefaultSymbols.containsKey(oid)) {
				ret[i][0] = LabelBMc.DefaultSymbols.get(oid);
			} else {
				ret[i][0] = oid.getId();
			}
			ASN1String ds;
			// For T61 strings the value is rebuilt from the raw content octets, each byte mapped
			// to one char, instead of using the library's own decoding.
			if ((de instanceof DERT61String)) {
				byte[] tmpba = null;
				try {
					byte[] tmpbb = de.toASN1Primitive().getEncoded();
					// The DER header (tag and length) is the encoding less the string's octets.
					int shift = tmpbb.length - ((DERT61String) de).getOctets().length;
					// Example: a 7-byte encoding whose string has 5 octets gives shift 2, so tmpba
					// holds the 5 bytes that start at index 2.
					tmpba = new byte[tmpbb.length - shift];
					System.arraycopy(tmpbb, shift, tmpba, 0, tmpba.length);
				} catch (IOException e) {
					// The detail goes to the debug stream only when debugging is on; either way
					// the ASN.1 stream is closed and a plain IOException is thrown.
					if (BMdepccg.debccg()) {
						BMdepccg
								.errformat(
										this,
										"splitDistinguishedName, Error en la decodificacion de un elemento del nombre distinguido")
								.println();
						e.printStackTrace(BMdepccg.err);
					}
					asn1In.close();
					throw new IOException(
							"Error en la decodificacion de un elemento del nombre distinguido");
				}
				String valor = Strings.fromByteArray(tmpba);
				ds = new DERT61String(valor);
			} else {
				// Every other value must already be an ASN1String type.
				ds = (ASN1String) de;
			}
			ret[i][1] = ds.getString();
		}

		asn1In.close();
		return ret;
	}

	// Works from the JCA principal's DER encoding, not the holder, so labels come from
	// LabelBMc.DefaultSymbols rather than the X500Name style.
	public String[][] splitSubjectDN() throws IOException {
		return splitDistinguishedName(cert.getSubjectX500Principal()
				.getEncoded());
	}

	public String[][] splitIssuerDN() throws IOException {
		return splitDistinguishedName(cert.getIssuerX500Principal()
				.getEncoded());
	}

	// Returns only the DER of the to-be-signed part, without the signature algorithm and signature
	// value.
	public byte[] getBinaryPrecertificate() throws ParsingException {
		try {
			return cert.getTBSCertificate();
		} catch (CertificateEncodingException e) {
			throw new ParsingException("No se puede codificar el certificado"
					+ " <<" + e.getMessage() + ">>");
		}
	}

	// Same writer and close sequence as getPEMKey, but writes the whole certificate.
	public String getPEMPrecertificate() throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		JcaPEMWriter pemWrt = new JcaPEMWriter(new OutputStreamWriter(bOut));

		pemWrt.writeObject(cert);
		pemWrt.close();
		bOut.close();
		return new String(bOut.toByteArray());
	}

	// Looks the name up among the registered JCA providers. An unknown name throws and keeps the
	// previous provider. A new provider affects only later file or stream loads; the current
	// certificate and text stay as they are.
	public void setProvider(String provider) throws UnknownProviderException {
		if (BMdepccg.debccg()) {
			BMdepccg.outformat(this,
					"por fijar un provedor criptografico en esta clase <<%s>>",
					provider).println();
		}
		if (Security.getProvider(provider) != null) {
			myProvider = Security.getProvider(provider);
		} else {
			throw new UnknownProviderException("proveedor <<" + provider
					+ ">> desconocido");
		}
		return;
	}

	public Provider getProvider() {
		return myProvider;
	}

	public String getChallengepassword() {
		return challengePwdFromPre;
	}

	// Returns true only when the certificate's signature verifies under AgC's public key. Each
	// checked exception from verify, whether bad key, bad encoding, missing algorithm or provider,
	// or wrong signature, maps to false. The provider stored here is not passed to verify.
	public boolean verify(X509CertificateBMc AgC) {
		try {
			cert.verify(AgC.getKey());
		} catch (InvalidKeyException e) {
			return false;
		} catch (CertificateException e) {
			return false;
		} catch (NoSuchAlgorithmException e) {
			return false;
		} catch (NoSuchProviderException e) {
			return false;
		} catch (SignatureException e) {
			return false;
		}
		return true;
	}

	// Appends, in order, the header, serial, signature algorithm, issuer, validity, subject, key
	// details, extensions (critical set first), signature algorithm again and signature bytes. The
	// result replaces prestr only at the very end, so an exception part way leaves the previous
	// text in place.
	private void pre2str() throws IOException, ParsingException {
		boolean extensiones = false;
		String ret = String
				.format("Precertificado:\n  Datos:\n    Versi\ufffdn: %d\n    N\ufffdmero de Serie:",
						cert.getVersion());
		// toByteArray gives two's complement, so a serial with the high bit set gains a leading
		// zero byte: serial 0x80 prints as 00:80. The array always has at least one byte, so
		// preSN[0] exists.
		byte[] preSN = cert.getSerialNumber().toByteArray();
		String auxAlgFirma = cert.getSigAlgOID();
		// A fixed set of RSA signature OIDs get hard-coded names; any other OID falls back to the
		// name the provider reports.
		if (auxAlgFirma.compareToIgnoreCase("1.2.840.113549.1.1.5") == 0) {
			auxAlgFirma = "SHA1WithRSAEncryption";
		} else if (auxAlgFirma.compareToIgnoreCase("1.2.840.113549.1.1.14") == 0) {
			auxAlgFirma = "SHA224WithRSAEncryption";
		} else if (auxAlgFirma.compareToIgnoreCase("1.2.840.113549.1.1.11") == 0) {
			auxAlgFirma = "SHA256WithRSAEncryption";
		} else if (auxAlgFirma.compareToIgnoreCase("1.2.840.113549.1.1.12") == 0) {
			auxAlgFirma = "SHA384WithRSAEncryption";
		} else if (auxAlgFirma.compareToIgnoreCase("1.2.840.113549.1.1.13") == 0) {
			auxAlgFirma = "SHA512WithRSAEncryption";
		} else if (auxAlgFirma.compareToIgnoreCase("1.2.840.113549.1.1.4") == 0) {
			auxAlgFirma = "MD5WithRSAEncryption";
		} else {
			auxAlgFirma = cert.getSigAlgName();
		}
		// The first byte goes on its own indented line with no colon, and each later byte is
		// prefixed by one.
		ret = ret + String.format("\n        %02x", preSN[0] & 0xFF);
		for (int i = 1; i < preSN.length; i++) {
			ret = ret + String.format(":%02x", preSN[i] & 0xFF);
		}
		ret = ret
				+ String.format(
						"\n    Algoritmo de Firma: %s"
								+ "\n    Emisor: %s"
								+ "\n    Vigencia"
								+ "\n        No antes de  : %s"
								+ "\n        No despu\ufffds de: %s"
								+ "\n    Titular: %s"
								+ "\n    Informaci\ufffdn de la Clave P\ufffdblica del Titular:"
								+ "\n        Algoritmo de Clave P\ufffdblica: %s",
						auxAlgFirma, getIssuerDN(),
								df.format(cert.getNotBefore()),
								df.format(cert.getNotAfter()), getSubjectDN(),
								cert.getPublicKey().getAlgorithm());

		// The RSA branch is chosen by an algorithm name that starts with rsa, ignoring case; the
		// cast assumes that key then implements RSAPublicKey.
		if (cert.getPublicKey().getAlgorithm().toLowerCase()
				.startsWith("rsa")) {
			RSAPublicKey RSAkey = (RSAPublicKey) cert.getPublicKey();
			// The modulus bytes may include a leading sign byte. A 2048-bit modulus with its top
			// bit set gives 257 bytes while the label shows 2048.
			byte[] certMOD = RSAkey.getModulus().toByteArray();
			int modBITLEN = RSAkey.getModulus().bitLength();
			ret = ret
					+ String.format(
							"\n        Clave P\ufffdblica RSA: (%d bits)"
									+ "\n            M\ufffddulo (%d):",
							modBITLEN,
									modBITLEN);

			for (int i = 0; i < certMOD.length; i++) {
				// Prints 15 bytes per line, starting a new line at every index that is a multiple
				// of 15. For 257 bytes that makes 17 full lines and a last line of 2 bytes.
				if (i % 15 == 0) {
					ret = ret + String.format("\n                %02x",
							certMOD[i] & 0xFF);
				} else {
					ret = ret + String.format(":%02x",
							certMOD[i] & 0xFF);
				}
			}
			// Shows the exponent in decimal and hex, for example 65537 (0x10001).
			ret = ret
					+ String.format("\n            Exponente: %s (0x%s):",
							RSAkey.getPublicExponent().toString(),
									RSAkey.getPublicExponent().toString(16));
		} else {
			ret = ret
					+ String.format("\n        Sin informaci\ufffdn de Clave P\ufffdblica:");
		}

		// The critical and non-critical OID sets are walked in that order; either can be null when
		// the certificate has no extensions, which the check below handles.
		@SuppressWarnings("unchecked")
		Set<String>[] oidXx = new Set[] { cert.getCriticalExtensionOIDs(),
				cert.getNonCriticalExtensionOIDs() };

		Collection<List<?>> miLista = null;
		for (Set<String> oidXs : oidXx) {

			if ((oidXs != null) && (!oidXs.isEmpty())) {
				Iterator<String> itOid = oidXs.iterator();

				while (itOid.hasNext()) {
					String idOidStr = itOid.next();

					// Each OID is matched without regard to case. The extensiones flag makes the
					// "Extensiones X509v3" heading appear once, before the first extension
					// printed.
					if (idOidStr
							.compareToIgnoreCase(PKCSObjectIdentifiers.pkcs_9_at_challengePassword
									.getId()) == 0) {
						// getExtensionValue returns extnValue wrapped in an OCTET STRING, so two
						// layers are decoded: the outer octet string, then the inner string value.
						ASN1OctetString aux = (ASN1OctetString) ASN1Primitive
								.fromByteArray(cert
										.getExtensionValue(PKCSObjectIdentifiers.pkcs_9_at_challengePassword
												.getId()));
						try {
							ASN1String valorExt = (ASN1String) ASN1Primitive
									.fromByteArray(aux.getOctets());
							challengePwdFromPre = valorExt.getString();
						} catch (IOException e) {
							BMdepccg.errformat(this,"en la lectura del challenge password dentro de un precertificado")
									.println();
							e.printStackTrace(BMdepccg.err);
							// If the inner value cannot be decoded, its raw octets are used as the
							// password instead, converted with the platform charset.
							challengePwdFromPre = new String(aux.getOctets());
						}
						if (!extensiones) {
							ret = ret + String.format("\n    Extensiones X509v3:");
							extensiones = true;
						}
						ret = ret
								+ String.format("\n      challengePassword: %s",
										challengePwdFromPre);
					} else if (idOidStr
							.compareToIgnoreCase(Extension.subjectAlternativeName
									.getId()) == 0) {
						try {
							// The JCA returns one [type, value] list per name; altName prints only
							// the value. A parse failure aborts the whole dump with a
							// ParsingException.
							miLista = cert.getSubjectAlternativeNames();
						} catch (CertificateParsingException e) {
							throw new ParsingException(
									"Codificacion del titular"
											+ " (nombre alternativo) en el certificado no corresponde con lo esperado");
						}
						if (!extensiones) {
							ret = ret + String.format("\n    Extensiones X509v3:");
							extensiones = true;
						}
						ret = ret
								+ String.format("\n        Nombre alterno del Titular:");
						extensiones = true;
						ret = ret + altName(miLista.iterator());
					} else if (idOidStr
							.compareToIgnoreCase(Extension.issuerAlternativeName
									.getId()) == 0) {
						try {
							// Same handling as the subject alternative names, applied to the
							// issuer's names.
							miLista = cert.getIssuerAlternativeNames();
						} catch (CertificateParsingException e) {
							throw new ParsingException(
									"Codificacion del emisor"
											+ " (nombre alternativo) en el certificado no corresponde con lo esperado");
						}
						if (!extensiones) {
							ret = ret + String.format("\n    Extensiones X509v3:");
							extensiones = true;
						}
						ret = ret
								+ String.format("\n        Nombre alterno de la Autoridad:");
						ret = ret + altName(miLista.iterator());
					} else if (idOidStr
							.compareToIgnoreCase(Extension.subjectKeyIdentifier
									.getId()) == 0) {
						byte[] extBytes = cert
								.getExtensionValue(Extension.subjectKeyIdentifier
										.getId());
						if (!extensiones) {
							ret = ret + String.format("\n    Extensiones X509v3:");
							extensiones = true;
						}
						// parseExtensionValue strips the outer OCTET STRING, leaving the
						// SubjectKeyIdentifier structure; its key id then prints as
						// colon-separated hex, like the serial.
						SubjectKeyIdentifier idTitular = SubjectKeyIdentifier
								.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extBytes));
						ret = ret + String.format("\n        X509v3 Subject Key Identifier:");
						byte[] subjKeyId = idTitular.getKeyIdentifier();
						ret = ret	+ String.format("\n            keyid:%02x",
										subjKeyId[0] & 0xFF);
						for (int i = 1; i < subjKeyId.length; i++) {
							ret = ret	+ String.format(":%02x",
											subjKeyId[i] & 0xFF);
						}
					} else if (idOidStr
							.compareToIgnoreCase(Extension.authorityKeyIdentifier
									.getId()) == 0) {
						byte[] extBytes = cert
								.getExtensionValue(Extension.authorityKeyIdentifier
										.getId());
						if (!extensiones) {
							ret = ret + String.format("\n    Extensiones X509v3:");
							extensiones = true;
						}
						// The key id prints the same way as the subject key identifier.
						AuthorityKeyIdentifier idAutoridad = AuthorityKeyIdentifier
								.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extBytes));
						ret = ret + String
										.format("\n        X509v3 Authority Key Identifier:");
						byte[] authKeyId = idAutoridad.getKeyIdentifier();
						ret = ret	+ String.format("\n            keyid:%02x",
										authKeyId[0] & 0xFF);
						for (int i = 1; i < authKeyId.length; i++) {
							ret = ret	+ String.format(":%02x",
											authKeyId[i] & 0xFF);
						}
						// Issuer names and serial are printed only when the identifier has them.
						GeneralNames gnidaut = idAutoridad
								.getAuthorityCertIssuer();
						if (gnidaut != null) {
						ret = ret + String.format("\n            DirName:");
						// Each GeneralName's inner value is re-encoded and passed to
						// generalname2str, which expects a directory name, that is a SEQUENCE of
						// RDNs. The serial then prints in the same format as the certificate's own
						// serial.
						for (GeneralName uno : gnidaut.getNames()) {
							ret = ret	+ String.format("%s",
											generalname2str(uno
															.getName()
															.toASN1Primitive()
															.getEncoded()));
						}
						byte[] authSerial = idAutoridad
								.getAuthorityCertSerialNumber().toByteArray();
						ret = ret	+ String.format("\n            serial:%02x",
										authSerial[0] & 0xFF);
						for (int i = 1; i < authSerial.length; i++) {
							ret = ret	+ String.format(":%02x",
											authSerial[i] & 0xFF);
						}
						}
					} else if (idOidStr
							.compareToIgnoreCase(Extension.basicConstraints
									.getId()) == 0) {
						if (!extensiones) {
							ret = ret + String.format("\n    Extensiones X509v3:");
							extensiones = true;
						}
						int auxint;
						// getBasicConstraints returns -1 for a non-CA and otherwise the path
						// length, which is Integer.MAX_VALUE when the CA has no limit; that case
						// prints pathlen:2147483647.
						if ((auxint = cert.getBasicConstraints()) >= 0) {
							ret = ret
									+ String.format(
											"\n        X509v3 Basic Constraints:"
													+ "\n            CA:TRUE, pathlen:%d",
											auxint);
						} else {
							ret = ret	+ String.format("\n        X509v3 Basic Constraints:"
											+ "\n            CA:FALSE");
						}
					} else if (idOidStr.compareToIgnoreCase(Extension.keyUsage
							.getId()) == 0) {
						if (!extensiones) {
							ret = ret + String.format("\n    Extensiones X509v3:");
							extensiones = true;
						}
						boolean[] auxBoolArr;
						// getKeyUsage returns null when the extension is absent; otherwise indexes
						// 0 to 8 follow the KeyUsage bit order. The yaKU flag puts ", " only
						// between labels: bits 0 and 2 give "Digital Signature, Key Encipherment".
						if ((auxBoolArr = cert.getKeyUsage()) != null) {
							boolean yaKU = false;
							ret = ret + String.format("\n        X509v3 Key Usage:\n            ");
							if (auxBoolArr[0]) {
								ret = ret + "Digital Signature";
								yaKU = true;
							}
							if (auxBoolArr[1]) {
								if (yaKU) {
									ret = ret + ", ";
								} else {
									yaKU = true;
								}
								ret = ret + "Non Repudiation";
							}
							if (auxBoolArr[2]) {
								if (yaKU) {
									ret = ret + ", ";
								} else {
									yaKU = true;
								}
								ret = ret + "Key Encipherment";
							}
							if (auxBoolArr[3]) {
								if (yaKU) {
									ret = ret + ", ";
								} else {
									yaKU = true;
								}
								ret = ret + "Data Encipherment";
							}
							if (auxBoolArr[4]) {
								if (yaKU) {
									ret = ret + ", ";
								} else {
									yaKU = true;
								}
								ret = ret + "Key Agreement";
							}
							if (auxBoolArr[5]) {
								if (yaKU) {
									ret = ret + ", ";
								} else {
									yaKU = true;
								}
								ret = ret + "Key Cert Sign";
							}
							if (auxBoolArr[6]) {
								if (yaKU) {
									ret = ret + ", ";
								} else {
									yaKU = true;
								}
								ret = ret + "CRL Sign";
							}
							if (auxBoolArr[7]) {
								if (yaKU) {
									ret = ret + ", ";
								} else {
									yaKU = true;
								}
								ret = ret + "Encipher Only";
							}
							if (auxBoolArr[8]) {
								if (yaKU) {
									ret = ret + ", ";
								} else {
									yaKU = true;
								}
								ret = ret + "Decipher Only";
							}
						}
					} else if (idOidStr
							.compareToIgnoreCase(Extension.certificatePolicies
									.getId()) == 0) {
						if (!extensiones) {
							ret = ret + String.format("\n    Extensiones X509v3:");
							extensiones = true;
						}
						ASN1Primitive valorExt = JcaX509ExtensionUtils
								.parseExtensionValue(cert
										.getExtensionValue(Extension.certificatePolicies
												.getId()));
						// Only the first PolicyInformation is read from the extension and its
						// qualifiers printed with their toString.
						PolicyInformation politica = PolicyInformation
								.getInstance(((ASN1Sequence) valorExt).getObjectAt(0));
						// The qualifiers are appended through the collection's toString, so their
						// format comes from Bouncy Castle.
						ret = ret
								+ String.format(
										"\n        Pol\ufffdticas de Certificaci\ufffdn:"
												+ "\n        ");
						if (politica.getPolicyQualifiers() != null)
							ret = ret + politica.getPolicyQualifiers();
					} else if (idOidStr
							.compareToIgnoreCase(NetscapeCertTypeExtension.NetscapeCertType_Id
									.toString()) == 0) {
						if (!extensiones) {
							ret = ret + String.format("\n    Extensiones X509v3:");
							extensiones = true;
						}
						ret = ret
								+ String.format("\n        Tipo de Certificado Netscape:\n            ");
						// The bit string's bytes are handed to the JDK-internal Netscape extension
						// class, and its flags are queried by name. They are joined with ", "
						// under the same first-label rule as key usage. An IOException from a
						// lookup is rethrown as a new IOException without the cause.
						NetscapeCertTypeExtension ncte = new NetscapeCertTypeExtension(
								((DERBitString) JcaX509ExtensionUtils.parseExtensionValue(
										cert.getExtensionValue(idOidStr))).getBytes());

						try {
							boolean ncteYa = false;
							if (ncte.get("ssl_client")) {
								ret = ret + "SSL client";
								ncteYa = true;
							}
							if (ncte.get("ssl_server")) {
								if (ncteYa) {
									ret = ret + ", ";
								} else {
									ncteYa = true;
								}
								ret = ret + "SSL server";
							}
							if (ncte.get("s_mime")) {
								if (ncteYa) {
									ret = ret + ", ";
								} else {
									ncteYa = true;
								}
								ret = ret + "S/MIME";
							}
							if (ncte.get("object_signing")) {
								if (ncteYa) {
									ret = ret + ", ";
								} else {
									ncteYa = true;
								}
								ret = ret + "Object Signing";
							}
							if (ncte.get("ssl_ca")) {
								if (ncteYa) {
									ret = ret + ", ";
								} else {
									ncteYa = true;
								}
								ret = ret + "SSL CA";
							}
							if (ncte.get("s_mime_ca")) {
								if (ncteYa) {
									ret = ret + ", ";
								} else {
									ncteYa = true;
								}
								ret = ret + "S/MIME CA";
							}
							if (ncte.get("object_signing_ca")) {
								if (ncteYa) {
									ret = ret + ", ";
								} else {
									ncteYa = true;
								}
								ret = ret + "Object Signing CA";
							}
						} catch (IOException e) {
							if (BMdepccg.debccg()) {
								BMdepccg.errformat(this,
										"pre2str, Error al obtener extensiones de Netscape.")
										.println();
							}
							throw new IOException(
									"Error al obtener extensiones de Netscape.");
						}
					} else {
						if (!extensiones) {
							ret = ret + String.format("\n    Extensiones X509v3:");
							extensiones = true;
						}
						// Any other extension is shown as its OID followed by the hex of the whole
						// outer OCTET STRING, tag and length included, each byte followed by ": ".
						// The bytes 04 02 aa bb would print "04: 02: aa: bb: ".
						ASN1Primitive valorExt = ASN1Primitive
								.fromByteArray(cert.getExtensionValue(idOidStr));

						ret = ret
								+ String.format("\n        %s:\n        ",
										idOidStr);
						for (byte unByte : valorExt.getEncoded()) {
							ret = ret
									+ String.format("%02x: ",
											unByte & 0xFF);
						}
					}
				}
			}
		}
		ret = ret + String.format("\n  Algoritmo de la firma: %s", auxAlgFirma);

		// Prints 18 signature bytes per line, each followed by a colon, so the text ends with a
		// colon. A 256-byte signature fills 14 full lines and a last line of 4 bytes.
		byte[] firmaCrt = cert.getSignature();
		for (int i = 0; i < firmaCrt.length; i++) {
			if (i % 18 == 0) {
				ret = ret + String.format("\n      ");
			}
			ret = ret + String.format("%02x:", firmaCrt[i] & 0xFF);
		}
		prestr = ret;
	}

	@SuppressWarnings("rawtypes")
	private String altName(Iterator miItem) {
		String ret = "";

		while (miItem.hasNext()) {
			List<?> entrada = (List<?>) miItem.next();
			Object nombre = entrada.get(1);
			byte[] nombreBytes = null;

			// names without a string form come as DER-encoded byte arrays
			if ((nombre instanceof byte[])) {
				nombreBytes = (byte[]) nombre;
			}
			if (nombreBytes != null) {
				ret = ret + String.format("\n          %s", new String(nombreBytes));
			} else {
				ret = ret + String.format("\n          %s", nombre);
			}
		}
		return ret;
	}

	// Flattens a directory name into "/label=value" pairs, one per RDN and first attribute only,
	// with labels taken as in splitDistinguishedName; two RDNs give "/label=value/label=value".
	// There is no T61 special case here: each value must be an ASN1String type.
	private String generalname2str(byte[] encoded) throws IOException {
		String ret = "";
		ASN1InputStream asn1In = new ASN1InputStream(encoded);
		ASN1Sequence _RDNSequence = (ASN1Sequence) asn1In.readObject();
		int top = _RDNSequence.size();
		for (int i = 0; i < top; i++) {
			DLSet _RelativeDistinguishedName = (DLSet) _RDNSequence.getObjectAt(i);
			DLSequence AttrTandV = (DLSequence) _RelativeDistinguishedName.getObjectAt(0);
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) AttrTandV.getObjectAt(0);
			ASN1String ds = (ASN1String) AttrTandV.getObjectAt(1);

			if (LabelBMc.DefaultSymbols.containsKey(oid)) {
				ret = ret + "/" + LabelBMc.DefaultSymbols.get(oid);
			} else {
				ret = ret + "/" + oid.getId();
			}
			ret = ret + "=" + ds.getString();
		}
		asn1In.close();
		return ret;
	}
}
