/*
 * Wraps a named file in a CMS signed-data structure and reads such structures back, using Bouncy
 * Castle with the provider from BMcripto.getProvider(). Signing paths take the ArchivoWS encoding
 * and nest it as the single element of an outer sequence. They sign it with RSA under the digest
 * the caller names (SHA1 by default) and write or return the result with the payload encapsulated.
 * Reading constructors parse that structure, take element 0 back out as an ArchivoWS, and keep the
 * signer store plus a unosFirmantes view of it. Those two fields are set only when reading, so
 * verificaFirma, verificaFirmas, obtenFirmantes and the agregaFirmante overloads need an object
 * built from signed data, while firma and the file accessors work with either kind.
 */
package org.valtavex.ies.webSec.formatos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.SignerMismatchException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Objects from the signing constructors have already written their output file when construction
 * returns. Objects built from signed data hold the parsed structure for inspection, verification
 * and re-signing. mySign is the one piece of state that every later signing call reads.
 */
public class Xfbm {
	/**
	 * Signer view over almacenFirmantes; verificaFirma and verificaFirmas pair its serial-number
	 * array and its signer array by index, so both must come back in the same order. Null on
	 * objects from the signing constructors.
	 */
	private unosFirmantes auxFirmantes;
	/**
	 * Name and content being signed or recovered; every constructor assigns it, and each signing
	 * path re-encodes it to form the signed payload.
	 */
	private ArchivoWS unArchivo;
	/**
	 * Provider for the content signers, digest calculators and most verifiers, fetched once per
	 * instance when it is constructed.
	 */
	private Provider myProvider = BMcripto.getProvider();
	/**
	 * Signer infos of the parsed structure; agregaFirmante hands them to the generator so the
	 * existing signatures are carried into the new output.
	 */
	private SignerInformationStore almacenFirmantes;
	/**
	 * Parsed CMS structure, assigned only by the reading constructors.
	 */
	private CMSSignedData infoFirmada;
	/**
	 * Digest name used when the caller gives none; defaultSign appends the RSA suffix to it,
	 * giving SHA1WithRSAEncryption.
	 */
	private static String defaultHash = "SHA1";
	private static String defaultSign = String.format("%sWithRSAEncryption", defaultHash);
	/**
	 * Signature algorithm used by firma and agregaFirmante. Every constructor and
	 * asignaAlgoritmoHash overwrite it as the hash name plus WithRSAEncryption, so SHA256 gives
	 * SHA256WithRSAEncryption.
	 */
	private String mySign = defaultSign;

	/**
	 * Signs a file with the default SHA1 digest; the work is done by the five-argument File
	 * constructor.
	 */
	public Xfbm(File archivoOriginal, File archivoDestino, PrivateKeyBMc firmanteActualCve, X509CertificateBMc firmanteActualCrt)
			throws FileNotFoundException, IOException, ParsingException, BMcriptoException {
		this(archivoOriginal, archivoDestino, firmanteActualCve, firmanteActualCrt, defaultHash);
	}

	/**
	 * String-path form of the default-digest signing constructor.
	 */
	public Xfbm(String archivoOriginal, String archivoDestino, PrivateKeyBMc firmanteActualCve, X509CertificateBMc firmanteActualCrt)
			throws FileNotFoundException, IOException, ParsingException, BMcriptoException {
		this(archivoOriginal, archivoDestino, firmanteActualCve, firmanteActualCrt, defaultHash);
	}

	/**
	 * Reads archivoOriginal into an ArchivoWS, signs its encoding with one RSA signer and writes
	 * the encoded CMS structure to archivoDestino. A failure to build the signer, encode the
	 * certificate or generate the structure becomes a BMcriptoException.
	 */
	public Xfbm(File archivoOriginal, File archivoDestino, PrivateKeyBMc firmanteActualCve, X509CertificateBMc firmanteActualCrt, String algoritmoHash)
			throws FileNotFoundException, IOException, ParsingException, BMcriptoException {
		FileOutputStream FOS;
		unArchivo = new ArchivoWS(archivoOriginal);
		mySign = String.format("%sWithRSAEncryption", algoritmoHash);
		// Each call uses a fresh generator that holds only the signer added below, so the output
		// carries exactly one signature.
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		ContentSigner oneSigner = null;
		CMSSignedData signedData = null;
		// Building the signer first turns a bad algorithm name or an unusable key into a
		// BMcriptoException before the generator is configured.
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(firmanteActualCve.getPrivateKey());
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			// The wrapper copies the cause's stack trace instead of chaining the cause. The
			// cause's type and message therefore appear only in the debug output above, and only
			// when debccg() is on.
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(firmanteActualCve.getPrivateKey());
			// Pairs the signer with the certificate. The digest calculators come from the same
			// provider, so that provider must support the digest named in mySign, otherwise an
			// OperatorCreationException is raised here.
			signGen.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build())
							.build(oneSigner, firmanteActualCrt.getX509Certificate()));
			// The payload is the ArchivoWS encoding parsed back to an ASN.1 object and nested as
			// the only element of an outer DLSequence; the reading constructors undo this with
			// getObjectAt(0).
			CMSTypedData content = new CMSProcessableByteArray(
					new DLSequence(ASN1Primitive.fromByteArray(unArchivo.obtenCodificacion()).toASN1Primitive()).getEncoded());
			// Passing true encapsulates the payload inside the structure. The reading constructors
			// depend on this because they take the content from getSignedContent().
			signedData = signGen.generate(content, true);
		} catch (CertificateEncodingException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (CMSException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		// The destination is opened only after generation has succeeded, so a signing failure
		// leaves any existing file at that path untouched.
		FOS = new FileOutputStream(archivoDestino);
		FOS.write(signedData.getEncoded());
		FOS.close();
	}

	/**
	 * Same steps as the File variant, with the source and destination given as path strings.
	 */
	public Xfbm(String archivoOriginal, String archivoDestino, PrivateKeyBMc firmanteActualCve, X509CertificateBMc firmanteActualCrt, String algoritmoHash)
			throws FileNotFoundException, IOException, ParsingException, BMcriptoException {
		FileOutputStream FOS;
		unArchivo = new ArchivoWS(archivoOriginal);
		mySign = String.format("%sWithRSAEncryption", algoritmoHash);
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		ContentSigner oneSigner = null;
		CMSSignedData signedData = null;
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(firmanteActualCve.getPrivateKey());
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(firmanteActualCve.getPrivateKey());
			signGen.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build())
							.build(oneSigner, firmanteActualCrt.getX509Certificate()));
			CMSTypedData content = new CMSProcessableByteArray(
					new DLSequence(ASN1Primitive.fromByteArray(unArchivo.obtenCodificacion()).toASN1Primitive()).getEncoded());
			signedData = signGen.generate(content, true);
		} catch (CertificateEncodingException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (CMSException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		FOS = new FileOutputStream(archivoDestino);
		FOS.write(signedData.getEncoded());
		FOS.close();
	}

	/**
	 * Parses a CMS structure from a stream, reading it to the end and closing it here, so the
	 * caller must not reuse the stream. algoritmoHash plays no part in parsing; it only sets
	 * mySign for later firma or agregaFirmante calls.
	 */
	public Xfbm(InputStream flujoArchivoFirmado, String algoritmoHash) throws IOException, ParsingException {
		// readAllBytes loads the whole structure into memory before any parsing starts.
		byte[] contenido = flujoArchivoFirmado.readAllBytes();
		flujoArchivoFirmado.close();
		// A malformed structure raises CMSException, which becomes a ParsingException whose
		// message embeds the cause's message.
		try {
			infoFirmada = new CMSSignedData(contenido);
		} catch (CMSException e) {
			ParsingException pe = new ParsingException("Al generar Xfbm <<" + e.getMessage() + ">>");
			pe.setStackTrace(e.getStackTrace());
			throw pe;
		}
		mySign = String.format("%sWithRSAEncryption", algoritmoHash);
		// Takes the encapsulated bytes, parses them as the outer sequence written by the signing
		// paths and rebuilds the ArchivoWS from its first element. The casts assume the content is
		// present and has that two-level shape; a structure without encapsulated content fails
		// here with a runtime exception rather than a ParsingException.
		unArchivo = new ArchivoWS((DLSequence) ((DLSequence) ASN1Primitive.fromByteArray((byte[]) infoFirmada.getSignedContent().getContent())).getObjectAt(0).toASN1Primitive());
		// The store is kept for agregaFirmante and wrapped by unosFirmantes for the lookup and
		// verification methods.
		almacenFirmantes = infoFirmada.getSignerInfos();
		auxFirmantes = new unosFirmantes(almacenFirmantes);
	}

	/**
	 * Reads with the default hash, which matters only for later signing calls.
	 */
	public Xfbm(InputStream flujoArchivoFirmado) throws IOException, ParsingException {
		this(flujoArchivoFirmado, defaultHash);
	}

	/**
	 * File form of the reading constructor; a missing file raises FileNotFoundException when the
	 * stream is opened.
	 */
	public Xfbm(File archivoFirmado, String algoritmoHash) throws IOException, ParsingException {
		FileInputStream FIS = new FileInputStream(archivoFirmado);
		// The buffer is sized from File.length() cast to int and handed to a single read call, so
		// the whole structure must fit in one array.
		byte[] contenido = new byte[(int) archivoFirmado.length()];
		FIS.read(contenido);
		FIS.close();
		try {
			infoFirmada = new CMSSignedData(contenido);
		} catch (CMSException e) {
			ParsingException pe = new ParsingException("Al generar Xfbm <<" + e.getMessage() + ">>");
			pe.setStackTrace(e.getStackTrace());
			throw pe;
		}
		mySign = String.format("%sWithRSAEncryption", algoritmoHash);
		// Same extraction as in the stream constructor: the outer sequence is parsed and its
		// element 0 becomes the ArchivoWS.
		unArchivo = new ArchivoWS((DLSequence) ((DLSequence) ASN1Primitive.fromByteArray((byte[]) infoFirmada.getSignedContent().getContent())).getObjectAt(0).toASN1Primitive());
		almacenFirmantes = infoFirmada.getSignerInfos();
		auxFirmantes = new unosFirmantes(almacenFirmantes);

	}

	/**
	 * Reads a file with the default hash kept for later signing.
	 */
	public Xfbm(File archivoFirmado) throws IOException, ParsingException {
		this(archivoFirmado, defaultHash);
	}

	/**
	 * Path-string form of the reading constructor; the buffer is sized the same way as in the File
	 * variant.
	 */
	public Xfbm(String archivoFirmado, String algoritmoHash) throws IOException, ParsingException {
		File F = new File(archivoFirmado);
		FileInputStream FIS = new FileInputStream(F);
		byte[] contenido = new byte[(int) F.length()];
		FIS.read(contenido);
		FIS.close();
		try {
			infoFirmada = new CMSSignedData(contenido);
		} catch (CMSException e) {
			ParsingException pe = new ParsingException("Al generar Xfbm <<" + e.getMessage() + ">>");
			pe.setStackTrace(e.getStackTrace());
			throw pe;
		}
		mySign = String.format("%sWithRSAEncryption", algoritmoHash);
		unArchivo = new ArchivoWS((DLSequence) ((DLSequence) ASN1Primitive.fromByteArray((byte[]) infoFirmada.getSignedContent().getContent())).getObjectAt(0).toASN1Primitive());
		almacenFirmantes = infoFirmada.getSignerInfos();
		auxFirmantes = new unosFirmantes(almacenFirmantes);

	}

	/**
	 * Reads a path with the default hash kept for later signing.
	 */
	public Xfbm(String archivoFirmado) throws IOException, ParsingException {
		this(archivoFirmado, defaultHash);
	}

	/**
	 * Signs content held in memory instead of reading a source file: ArchivoWS takes the given
	 * name and bytes directly, and the structure is written to archivoDestino.
	 */
	public Xfbm(File archivoDestino, String nombreArchivo, byte[] contenidoArchivo, PrivateKeyBMc firmanteActualCve,
			X509CertificateBMc firmanteActualCrt, String algoritmoHash) throws IOException, BMcriptoException, ParsingException {
		FileOutputStream FOS;
		mySign = String.format("%sWithRSAEncryption", algoritmoHash);
		unArchivo = new ArchivoWS(nombreArchivo, contenidoArchivo);
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		ContentSigner oneSigner = null;
		CMSSignedData signedData = null;
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(firmanteActualCve.getPrivateKey());
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(firmanteActualCve.getPrivateKey());
			signGen.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build())
							.build(oneSigner, firmanteActualCrt.getX509Certificate()));
			CMSTypedData content = new CMSProcessableByteArray(
					new DLSequence(ASN1Primitive.fromByteArray(unArchivo.obtenCodificacion()).toASN1Primitive())
							.getEncoded());
			signedData = signGen.generate(content, true);
		} catch (CertificateEncodingException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (CMSException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		FOS = new FileOutputStream(archivoDestino);
		FOS.write(signedData.getEncoded());
		FOS.close();
	}

	/**
	 * Path-string form of the in-memory signing constructor.
	 */
	public Xfbm(String archivoDestino, String nombreArchivo, byte[] contenidoArchivo, PrivateKeyBMc firmanteActualCve,
			X509CertificateBMc firmanteActualCrt, String algoritmoHash) throws IOException, BMcriptoException, ParsingException {
		FileOutputStream FOS;
		mySign = String.format("%sWithRSAEncryption", algoritmoHash);
		unArchivo = new ArchivoWS(nombreArchivo, contenidoArchivo);
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		ContentSigner oneSigner = null;
		CMSSignedData signedData = null;
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(firmanteActualCve.getPrivateKey());
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		try {
			// This rebuild and the digest calculator provider below are created without
			// setProvider, so they resolve through the default JCA provider lookup rather than
			// through myProvider.
			oneSigner = new JcaContentSignerBuilder(mySign).build(firmanteActualCve.getPrivateKey());
			signGen.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
							.build(oneSigner, firmanteActualCrt.getX509Certificate()));
			CMSTypedData content = new CMSProcessableByteArray(
					new DLSequence(ASN1Primitive.fromByteArray(unArchivo.obtenCodificacion()).toASN1Primitive())
							.getEncoded());
			signedData = signGen.generate(content, true);
		} catch (CertificateEncodingException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (CMSException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en Xfbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		FOS = new FileOutputStream(archivoDestino);
		FOS.write(signedData.getEncoded());
		FOS.close();
	}

	/**
	 * Static form of the in-memory signing path. It fetches its own provider and returns the
	 * encoded structure instead of writing a file, so no instance state is created or read. Errors
	 * become BMcriptoException as in the constructors and are logged under signFileBytes when
	 * debccg() is on.
	 */
	public static byte[] signFileBytes(byte[] bytesToSign, String fileName, PrivateKeyBMc privateKey, X509CertificateBMc certificate, String algoritmoHash)
			throws IOException, BMcriptoException {
		Provider myProvider = BMcripto.getProvider();
		String mySign = String.format("%sWithRSAEncryption", algoritmoHash);
		// The ArchivoWS is built from the name and bytes the same way the in-memory constructors
		// build it, so the reading constructors can parse the result.
		ArchivoWS unArchivo = new ArchivoWS(fileName, bytesToSign);
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		ContentSigner oneSigner = null;
		CMSSignedData signedData = null;
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(privateKey.getPrivateKey());
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(Xfbm.class, "en signFileBytes <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(privateKey.getPrivateKey());
			signGen.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build())
							.build(oneSigner, certificate.getX509Certificate()));
			CMSTypedData content = new CMSProcessableByteArray(
					new DLSequence(ASN1Primitive.fromByteArray(unArchivo.obtenCodificacion()).toASN1Primitive()).getEncoded());
			signedData = signGen.generate(content, true);
		} catch (CertificateEncodingException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(Xfbm.class, "en signFileBytes <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(Xfbm.class, "en signFileBytes <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (CMSException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(Xfbm.class, "en signFileBytes <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo instanciar un objeto de la clase Xfbm");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		return signedData.getEncoded();
	}

	/**
	 * Uses the default SHA1 digest.
	 */
	public static byte[] signFileBytes(byte[] bytesToSign, String fileName, PrivateKeyBMc privateKey, X509CertificateBMc certificate)
			throws IOException, BMcriptoException {
		return signFileBytes(bytesToSign, fileName, privateKey, certificate, defaultHash);
	}

	/**
	 * Re-signs the recovered content with one more signer and returns the encoded structure
	 * without changing this object. It requires an object built from signed data, because
	 * almacenFirmantes is set only there.
	 */
	public byte[] agregaFirmante(PrivateKeyBMc firmanteActualCve, X509CertificateBMc firmanteActualCrt)
			throws IOException, BMcriptoException, ParsingException {
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		ContentSigner oneSigner = null;
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(firmanteActualCve.getPrivateKey());
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en agregaFirmante <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo agregar un Firmante");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		try {
			signGen.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build())
							.build(oneSigner, firmanteActualCrt.getX509Certificate()));
		} catch (CertificateEncodingException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en agregaFirmante <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo agregar un Firmante");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en agregaFirmante <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo agregar un Firmante");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		// Existing signer infos are copied into the output unchanged. They still verify only if
		// the re-encoded payload below matches the bytes they originally signed, which depends on
		// ArchivoWS encoding its content the same way it was read.
		signGen.addSigners(almacenFirmantes);
		CMSTypedData content = new CMSProcessableByteArray(
				new DLSequence(ASN1Primitive.fromByteArray(unArchivo.obtenCodificacion()).toASN1Primitive()).getEncoded());
		CMSSignedData signedData = null;
		try {
			// Only the new signer computes a signature here; the carried signer infos are included
			// without being recomputed.
			signedData = signGen.generate(content, true);
		} catch (CMSException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en agregaFirmante <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo agregar un Firmante");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		return signedData.getEncoded();
	}

	/**
	 * Serial numbers of the signers as strings, in the form produced by unosFirmantes.
	 */
	public String[] obtenFirmantes() {
		return auxFirmantes.obtenNumerosSerieStr();
	}

	/**
	 * Checks the signature of whichever signer has the same serial number as crtFirmante, using
	 * the key from crtFirmante.getKey(). Returns false when no serial matches or when verification
	 * raises an exception. Matching compares serial numbers only, not issuers.
	 */
	public boolean verificaFirma(X509CertificateBMc crtFirmante) {
		boolean ret = false;
		SignerInformation[] signer = auxFirmantes.obtenFirmantes();
		BigInteger[] nCrts = auxFirmantes.obtenNumerosSerieBI();
		// Every index is tested and ret is overwritten on each match, so if serials repeat, the
		// result is that of the last matching signer.
		for (int i = 0; i < nCrts.length; ++i) {
			if (nCrts[i].compareTo(crtFirmante.getX509Certificate().getSerialNumber()) == 0) {
				try {
					ret = signer[i].verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(myProvider).build(crtFirmante.getKey()));
				} catch (OperatorCreationException e) {
					if (BMdepccg.debccg()) {
						BMdepccg.errformat(this, "en verificaFirma <<%s>>", e.getMessage()).println();
						e.printStackTrace(BMdepccg.err);
					}
					// An exception ends the check as a failure instead of propagating to the
					// caller.
					return false;
				} catch (CMSException e) {
					if (BMdepccg.debccg()) {
						BMdepccg.errformat(this, "en verificaFirma <<%s>>", e.getMessage()).println();
						e.printStackTrace(BMdepccg.err);
					}
					return false;
				}
			}
		}
		return ret;
	}

	/**
	 * Verifies one signature per given certificate and returns true only if all of them succeed;
	 * an empty array returns true. Each certificate must match a distinct signer by serial number,
	 * or SignerMismatchException is thrown. An exception during verification returns false. Trace
	 * lines go through outformat at every step, without the debccg() check that guards the error
	 * output.
	 */
	public boolean verificaFirmas(X509CertificateBMc[] crtFirmantes) throws SignerMismatchException {
		int i, j;
		boolean ret = true;
		SignerInformation[] signer = auxFirmantes.obtenFirmantes();
		BigInteger[] nCrts = auxFirmantes.obtenNumerosSerieBI();
		String[] nCrtsStr = auxFirmantes.obtenNumerosSerieStr();
		// Example with signer serials [A, B, C] and certificates [C, A]. For i=0, C is found at
		// j=2 and swapped into slot 0, giving [C, B, A]. For i=1 the search starts at 1, finds A
		// at j=2 and swaps it, giving [C, A, B]. Slots before i always hold signers already
		// matched.
		for (i = 0; i < crtFirmantes.length; ++i) {
			BigInteger SN = crtFirmantes[i].getX509Certificate().getSerialNumber();
			BMdepccg.outformat(this, "en verificaFirmas <<%s>>", crtFirmantes[i].getSerialNumber()).println();
			// Starting at i stops one signer from satisfying two certificates. With certificates
			// [A, A] and signers [A, B], the second A sees only B and the method throws. Passing
			// more certificates than there are signers also throws, because j then starts at or
			// past the end.
			for (j = i; j < nCrts.length; ++j) {
				BMdepccg.outformat(this, "en verificaFirmas commparando con<<%s>>", nCrts[j].toString(16)).println();
				if (nCrts[j].compareTo(SN) == 0) {
					try {
						boolean tmpb;
						BMdepccg.outformat(this, "en verificaFirmas: encontrado").println();
						tmpb = signer[j].verify(new JcaSimpleSignerInfoVerifierBuilder().build(crtFirmantes[i].getKey()));
						// A false result is accumulated rather than returned at once, so the loop
						// goes on and a later unmatched certificate still throws.
						ret = ret && tmpb;
						BMdepccg.outformat(this, "en verificaFirmas: tmpb=%b, ret=%b", tmpb, ret).println();
					} catch (OperatorCreationException e) {
						if (BMdepccg.debccg()) {
							BMdepccg.errformat(this, "en verificaFirmas <<%s>>", e.getMessage()).println();
							e.printStackTrace(BMdepccg.err);
						}
						return false;
					} catch (CMSException e) {
						if (BMdepccg.debccg()) {
							BMdepccg.errformat(this, "en verificaFirmas <<%s>>", e.getMessage()).println();
							e.printStackTrace(BMdepccg.err);
						}
						return false;
					}
					// Swapping all three arrays together keeps them aligned and moves the matched
					// signer into slot i, out of the range later searches scan.
					Object tmp;
					tmp = signer[i];
					signer[i] = signer[j];
					signer[j] = (SignerInformation)tmp;
					tmp = nCrts[i];
					nCrts[i] = nCrts[j];
					nCrts[j] = (BigInteger)tmp;
					tmp = nCrtsStr[i];
					nCrtsStr[i] = nCrtsStr[j];
					nCrtsStr[j] = (String)tmp;
					break;
				}
			}
			// A match exits through break with j below the length, so j reaching the length means
			// no serial matched this certificate.
			if (j >= nCrts.length)
				throw new SignerMismatchException("Certificado " + SN.toString(16) + " no perteneciente a los firmantes");
		}
		return ret;
	}

	/**
	 * Writes the re-signed structure to a file, using the current mySign as set by the reading
	 * constructor or by asignaAlgoritmoHash.
	 */
	public void agregaFirmante(File archivoDestino, PrivateKeyBMc firmanteActualCve, X509CertificateBMc firmanteActualCrt)
			throws IOException, BMcriptoException, ParsingException {
		FileOutputStream FOS;
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		ContentSigner oneSigner = null;
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(firmanteActualCve.getPrivateKey());
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en agregaFirmante <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo agregar un Firmante");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		try {
			signGen.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build())
							.build(oneSigner, firmanteActualCrt.getX509Certificate()));
		} catch (CertificateEncodingException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en agregaFirmante <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo agregar un Firmante");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en agregaFirmante <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			throw new BMcriptoException("No se pudo agregar un Firmante");
		}
		// Existing signers are carried over exactly as in the byte-returning overload.
		signGen.addSigners(almacenFirmantes);
		CMSTypedData content = new CMSProcessableByteArray(
				new DLSequence(ASN1Primitive.fromByteArray(unArchivo.obtenCodificacion()).toASN1Primitive()).getEncoded());
		CMSSignedData signedData = null;
		try {
			signedData = signGen.generate(content, true);
		} catch (CMSException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en agregaFirmante <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			throw new BMcriptoException("No se pudo agregar un Firmante");
		}
		FOS = new FileOutputStream(archivoDestino);
		FOS.write(signedData.getEncoded());
		FOS.close();
	}

	/**
	 * Sets mySign from algoritmoHash before signing, and the change persists, so later firma and
	 * agregaFirmante calls that take no hash also use it.
	 */
	public void agregaFirmante(String archivoDestino, PrivateKeyBMc firmanteActualCve, X509CertificateBMc firmanteActualCrt, String algoritmoHash)
			throws IOException, BMcriptoException, ParsingException {
		FileOutputStream FOS;
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		// Assigned before the signer is built so this call already uses the new algorithm.
		mySign = String.format("%sWithRSAEncryption", algoritmoHash);
		ContentSigner oneSigner = null;
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(firmanteActualCve.getPrivateKey());
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en agregaFirmante <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo agregar un Firmante");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		try {
			signGen.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build())
							.build(oneSigner, firmanteActualCrt.getX509Certificate()));
		} catch (CertificateEncodingException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en agregaFirmante <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo agregar un Firmante");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en agregaFirmante <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo agregar un Firmante");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		signGen.addSigners(almacenFirmantes);
		CMSTypedData content = new CMSProcessableByteArray(
				new DLSequence(ASN1Primitive.fromByteArray(unArchivo.obtenCodificacion()).toASN1Primitive()).getEncoded());
		CMSSignedData signedData = null;
		try {
			signedData = signGen.generate(content, true);
		} catch (CMSException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en agregaFirmante <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo agregar un Firmante");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		FOS = new FileOutputStream(archivoDestino);
		FOS.write(signedData.getEncoded());
		FOS.close();
	}

	/**
	 * Passes defaultHash, so it also resets mySign to SHA1WithRSAEncryption for every later call.
	 */
	public void agregaFirmante(String archivoDestino, PrivateKeyBMc firmanteActualCve, X509CertificateBMc firmanteActualCrt)
			throws IOException, BMcriptoException, ParsingException {
		this.agregaFirmante(archivoDestino, firmanteActualCve, firmanteActualCrt, defaultHash);
	}

	/**
	 * Signs the held content with the given signer alone. Unlike agregaFirmante, it adds no
	 * existing signer infos, so the written structure carries only this new signature. It works on
	 * objects from either kind of constructor.
	 */
	public void firma(File archivoDestino, PrivateKeyBMc firmanteActualCve, X509CertificateBMc firmanteActualCrt)
			throws IOException, BMcriptoException, ParsingException {
		FileOutputStream FOS;
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		ContentSigner oneSigner = null;
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(firmanteActualCve.getPrivateKey());
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en afirma <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo firmar");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		try {
			signGen.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build())
							.build(oneSigner, firmanteActualCrt.getX509Certificate()));
		} catch (CertificateEncodingException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en afirma <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo firmar");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en afirma <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo firmar");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		// The payload is built the same way as in the constructors, so the reading constructors
		// can parse the output.
		CMSTypedData content = new CMSProcessableByteArray(
				new DLSequence(ASN1Primitive.fromByteArray(unArchivo.obtenCodificacion()).toASN1Primitive()).getEncoded());
		CMSSignedData signedData = null;
		try {
			signedData = signGen.generate(content, true);
		} catch (CMSException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en afirma <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo firmar");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		FOS = new FileOutputStream(archivoDestino);
		FOS.write(signedData.getEncoded());
		FOS.close();
	}

	/**
	 * Path-string form of firma, with the same single-signer result.
	 */
	public void firma(String archivoDestino, PrivateKeyBMc firmanteActualCve, X509CertificateBMc firmanteActualCrt)
			throws IOException, BMcriptoException, ParsingException {
		FileOutputStream FOS;
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		ContentSigner oneSigner = null;
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(firmanteActualCve.getPrivateKey());
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en afirma <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo firmar");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		try {
			signGen.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build())
							.build(oneSigner, firmanteActualCrt.getX509Certificate()));
		} catch (CertificateEncodingException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en afirma <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo firmar");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (OperatorCreationException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en afirma <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo firmar");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		CMSTypedData content = new CMSProcessableByteArray(
				new DLSequence(ASN1Primitive.fromByteArray(unArchivo.obtenCodificacion()).toASN1Primitive()).getEncoded());
		CMSSignedData signedData = null;
		try {
			signedData = signGen.generate(content, true);
		} catch (CMSException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(this, "en afirma <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("No se pudo firmar");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		FOS = new FileOutputStream(archivoDestino);
		FOS.write(signedData.getEncoded());
		FOS.close();
	}

	/**
	 * Name of the held file, or the empty string when unArchivo is null.
	 */
	public String obtenNombreArchivo() {
		return unArchivo != null ? unArchivo.obtenNombreArchivo() : "";
	}

	/**
	 * Raw content as returned by ArchivoWS, or null when unArchivo is null.
	 */
	public byte[] obtenContenidoArchivo() {
		return unArchivo != null ? unArchivo.obtenContenidoArchivo() : null;
	}

	/**
	 * Writes the recovered content itself, not the signed structure, replacing any file already at
	 * that path.
	 */
	public void almacenaArchivo(File archivoDestino) throws IOException {
		FileOutputStream FOS = new FileOutputStream(archivoDestino);
		FOS.write(unArchivo.obtenContenidoArchivo());
		FOS.close();
	}

	/**
	 * Path-string form of the content export.
	 */
	public void almacenaArchivo(String archivoDestino) throws IOException {
		FileOutputStream FOS = new FileOutputStream(archivoDestino);
		FOS.write(unArchivo.obtenContenidoArchivo());
		FOS.close();
	}

	/**
	 * Changes only the algorithm used by later firma and agregaFirmante calls. The name is not
	 * checked here, so an unsupported one shows up as a BMcriptoException when the next signer is
	 * built.
	 */
	public void asignaAlgoritmoHash(String algoritmoHash) {
		mySign = String.format("%sWithRSAEncryption", algoritmoHash);
	}
}
