package org.valtavex.dgobc.dsop.EITyS.BMcripto.signature;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.basic.BasicCryptionBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.DeprecatedHash4SigningException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PublicKeyBMc;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * La clase {@code VerificationBMc} es una extension de la clase @see
 * BasicCryptionBMc, orientada a la verificacion de firmas digitales.
 * 
 * La implementacion se apoya de los metodos de la clase @see BasicCryptionBMc,
 * ocultando el manejo de las instancias de las clases que se emplean y el
 * manejo de los diferentes estados de operacion que se requiere mantener.
 * 
 */
public class VerificationBMc extends BasicCryptionBMc {
	private String myDigestAlgorithm;
	// hash contenido en la firma, para verificacion con algoritmo hash conocido
	private ASN1OctetString sigHash = null;
	// funcion hash que se acepta aunque se considere obsoleta
	private BMidentifier verHash = null;
	private byte[] sigBuffer = null; // firma decodificada
	private Coder myCodedSignature;
	private String HashStr = null; // la ultima funcion de hash usada
									// p la verificacion
	// Registra si la ultima operacion de verificacion utilizo un hash conocido.
	private boolean knownHash = false;
	private boolean deprecatedHash = false;

	/**
	 * Fuerza a aceptar la funcion hash indicada en la verificacion aunque se
	 * considere obsoleta.
	 */
	public void forceUseHash4Verification(BMidentifier hash) {
		verHash = hash;
	}

	/**
	 * Regresa el nombre de la funcion hash utilizada para la firma que acompaña
	 * al parametro recibido.
	 * 
	 * @param key
	 *            se utiliza en la busqueda del identificador de la funcion de
	 *            hash presente.
	 * @param sig
	 *            se utiliza en la busqueda del identificador de la funcion de
	 *            hash presente.
	 * @return {@code String} con el texto que identifica la funcion de hash
	 *         utilizada en la firma digital, o {@code null} si no se conoce.
	 * @exception IOException
	 *                Si se presentan problemas al leer la firma.
	 * @exception B64FormatException
	 *                En caso de que alguna operacion de codificacion/decodificacion
	 *                lance excepcion.
	 * @exception HEXFormatException
	 */
	private String whichHash(PublicKeyBMc key, byte[] sig) throws IOException,
			B64FormatException, HEXFormatException, BMcriptoException {
		return whichHash(key.getKey(), sig);
	}

	/**
	 * With an RSA key and RSA configured, this recovers the hash algorithm and the signed hash
	 * from the signature itself. Other key types return null, so callers fall back to the
	 * configured digest algorithm. It also sets sigBuffer, sigHash, deprecatedHash and knownHash,
	 * which the caller reads right after, so it must run before the deprecation check and before
	 * choosing the engine.
	 */
	private String whichHash(Key key, byte[] sig) throws IOException,
			B64FormatException, HEXFormatException, BMcriptoException {
		String ret = null;
		deprecatedHash = false;
		// The decoded signature is kept in sigBuffer because the Signature path later verifies
		// these same raw bytes, not the encoded input.
		sigBuffer = myCodedSignature.decode2bin(sig);
		if (key.getAlgorithm().compareTo("RSA") == 0
				&& myAlgorithm.compareTo("RSA") == 0) {
			/*
			 * Con RSA se descifra la firma con la clave publica para extraer
			 * del asn.1 el identificador de la funcion hash empleada y el hash
			 * firmado.
			 */
			Cipher cipher = null;
			try {
				if (BMdepccg.debccg()
						&& BMdepccg.getLevel() >= BMdepccg.GRANDE) {
					BMdepccg.outformat(this, "por emplear <<%s>>",
							"RSA" + "/" + myMode + "/" + myPadding).println();
				}
				cipher = Cipher.getInstance("RSA" + "/" + myMode + "/"
						+ myPadding, myProvider);
			} catch (NoSuchAlgorithmException e) {
				BMdepccg.outformat(BMdepccg.MEDIANO, this,
						"error al instanciar el cifrado ...<<%s>>",
						e.getMessage()).println();
				e.printStackTrace(BMdepccg.out);
				BMcriptoException be = new BMcriptoException(
						"Algoritmo <<" + myAlgorithm + ">> desconocido: "
								+ e.getMessage());
				be.setStackTrace(e.getStackTrace());
				throw be;
			} catch (NoSuchPaddingException e) {
				BMdepccg.outformat(BMdepccg.MEDIANO, this,
						"error al instanciar el cifrado ...<<%s>>",
						e.getMessage()).println();
				e.printStackTrace(BMdepccg.out);
				BMcriptoException be = new BMcriptoException(
						"Padding no corresponde con" + " instancia de RSA"
								+ e.getMessage());
				be.setStackTrace(e.getStackTrace());
				throw be;
			}

			byte[] decSig = null;
			try {
				if (BMdepccg.debccg()
						&& BMdepccg.getLevel() >= BMdepccg.GRANDE) {
					BMdepccg.outformat(this,
							"Por inicializar el descifrado"
									+ " en busca del algorimto hash empleado"
									+ " en el firmado").println();
				}
				// Decrypt mode with the public key undoes the RSA signing operation, which exposes
				// the padded DigestInfo structure.
				cipher.init(Cipher.DECRYPT_MODE, key);
			} catch (InvalidKeyException e) {
				BMdepccg
						.outformat(
								BMdepccg.MEDIANO,
								this,
								"error al instanciar la clave de descifrado ...<<%s>>",
								e.getMessage()).println();
				e.printStackTrace(BMdepccg.out);
				BMcriptoException be = new BMcriptoException(
						"Clave <<"
								+ key.getAlgorithm()
								+ ">> invalida [" + myCipherMode + "]"
								+ e.getMessage());
				be.setStackTrace(e.getStackTrace());
				throw be;
			}
			try {
				if (BMdepccg.debccg()
						&& BMdepccg.getLevel() >= BMdepccg.GRANDE) {
					BMdepccg.outformat(this,
							"Por descifrar" + " en busca del algorimto hash"
									+ " empleado en el firmado").println();
				}
				decSig = cipher.doFinal(sigBuffer);
				if (BMdepccg.debccg()
						&& BMdepccg.getLevel() >= BMdepccg.GRANDE) {
					BMdepccg.outformat(this, "Descifrado aparentemente exitoso").println();
				}
			} catch (IllegalBlockSizeException e) {
				BMdepccg
						.outformat(BMdepccg.MEDIANO, this,
								"error al descifrar ...<<%s>>", e.getMessage())
						.println();
				e.printStackTrace(BMdepccg.out);
				BMcriptoException be = new BMcriptoException("Bloque ["
						+ cipher.getBlockSize() + "] no corresponde con"
						+ " instancia de <<" + cipher.getAlgorithm() + ">>"
						+ e.getMessage());
				be.setStackTrace(e.getStackTrace());
				throw be;
			} catch (BadPaddingException e) {
				BMdepccg
						.outformat(BMdepccg.MEDIANO, this,
								"error al descifrar ...<<%s>>", e.getMessage())
						.println();
				e.printStackTrace(BMdepccg.out);
				BMcriptoException be = new BMcriptoException(
						"Padding no corresponde con instancia de <<"
								+ cipher.getAlgorithm() + ">>" + e.getMessage());
				be.setStackTrace(e.getStackTrace());
				throw be;
			}

			// The decrypted block must be a DigestInfo: a sequence of an AlgorithmIdentifier and
			// an OCTET STRING holding the hash. A different type here makes the cast throw
			// ClassCastException.
			ASN1InputStream asn1isaux = new ASN1InputStream(decSig);
			ASN1Sequence seq = (ASN1Sequence) asn1isaux.readObject();
			asn1isaux.close();
			ASN1Sequence seqAlgId = (ASN1Sequence) seq.getObjectAt(0);
			// The algorithm identifier may hold only the OID, or the OID plus an ASN.1 NULL.
			// Re-encoding the sequence as DER and requiring the exact input bytes rejects trailing
			// data and any non-canonical encoding, so only one byte form of a given DigestInfo is
			// accepted.
			if (seq.size() != 2
					|| seqAlgId.size() < 1
					|| seqAlgId.size() > 2
					|| (seqAlgId.size() == 2 && !(seqAlgId.getObjectAt(1) instanceof ASN1Null))
					|| !Arrays.equals(seq.getEncoded(ASN1Encoding.DER), decSig)) {
				throw new BMcriptoException(
						"Estructura DigestInfo de la firma no valida");
			}
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seqAlgId
					.getObjectAt(0);
			sigHash = (ASN1OctetString) seq.getObjectAt(1);
			// This is decided from the OID found in the signature, not from the configured digest
			// algorithm.
			deprecatedHash = BMcripto.isHashDeprecated4Signing(oid);
			// el hash forzado se acepta aunque se considere obsoleto
			if ((verHash != null)
					&& verHash.equals(BMcripto.getBMidentifier(oid)))
				deprecatedHash = false;
			// If the OID has no known name this is null, which later makes knownHash false and
			// moves verification onto the Signature engine.
			ret = BMcripto.getNameIdentifier(oid);

			if (BMdepccg.debccg()
					&& BMdepccg.getLevel() >= BMdepccg.ENORME) {
				BMdepccg
						.outformat(this,
								"La funcion hash encontrada es <<%s:%s>>",
								oid.getId(),
										(ret == null) ? ("no conocida")
												: (ret)).println();
			}
		}
		// A non-null name means the DigestInfo was parsed and sigHash holds the expected hash.
		// Verification then only needs a plain digest compared against sigHash.
		knownHash = ret != null;
		return ret;
	}

	/**
	 * Instancia el objeto incorporando a la herencia los valores de algoritmo y
	 * modo de cifrado basicos y ademas hace lo conducente al manejo de las
	 * diferentes estructuras de cifrado/firmado propias del objeto para poder
	 * verificar contenidos firmados digitalmente
	 */
	public VerificationBMc() {
		super();
		if (BMdepccg.debccg()
				&& BMdepccg.getLevel() >= BMdepccg.ENORME) {
			BMdepccg.outformat(VerificationBMc.class,
					"instanciando un objeto de esta clase").println();
		}
		// The algorithm, mode, padding and digest start from the global BMcripto defaults. The
		// cipher transformation is built from them as algorithm/mode/padding.
		myAlgorithm = BMcripto.getAsymmetricAlg();
		myMode = BMcripto.getAsymmetricAlgMode();
		myPadding = BMcripto.getAsymmetricAlgPadding();
		myDigestAlgorithm = BMcripto.getDigestAlgorithm();
		// By default the signature is read as Base64 and decoded to raw bytes.
		myCodedSignature = new Coder(Coder.CODES.B64,
				Coder.CODES.RAW);
		deprecatedHash = false;
	}

	/**
	 * Instancia un objeto de la presente clase y le indica el tipo de
	 * codificacion del material (fuente) a manejar (verificar) y de la firma
	 * 
	 * @param inputData
	 *            Tipo de codificacion del material (a verificar)
	 * @param inputSig
	 *            Tipo de codificacion de la firma
	 */
	public VerificationBMc(Coder.CODES inputData,
			Coder.CODES inputSig) {
		this();
		// Both coders only change their input side. Their output stays RAW, because the crypto
		// engines always work on raw bytes.
		myCoder.setIOCoder(inputData, Coder.CODES.RAW);
		myCodedSignature.setIOCoder(inputSig, Coder.CODES.RAW);
	}

	public String getDigestAlgorithm() {
		return myDigestAlgorithm;
	}

	public void setDigestAlgorithm(String digest) {
		// When the name matches an entry in BMcripto.digestAlg, that table instance is stored. An
		// unlisted name is still accepted as a copy, and if it is unknown the error only shows up
		// when the engine is created.
		for (int i = 0; i < BMcripto.digestAlg.length; i++)
			if (BMcripto.digestAlg[i].compareTo(digest) == 0) {
				myDigestAlgorithm = BMcripto.digestAlg[i];
				return;
			}
		myDigestAlgorithm = digest;
	}

	/**
	 * This gives the algorithm found in the last signature, or the configured digest algorithm
	 * when none was recognised. It is null before the first Init or Verify.
	 */
	public String getLastHashAlgorithmEmployed() {
		return HashStr;
	}

	@SuppressWarnings("unused")
	/**
	 * Regresa el resultado de verificar la firma utilizada para el conjunto
	 * especificado de datos, utilizando la llave recibida como externa para la
	 * verificacion.
	 * 
	 * @param key
	 *            El objeto con capacidad de llave con el que se opera la
	 *            clase.
	 */
	public boolean Verify(PublicKeyBMc key, byte[] buffer, int offset, int len,
			byte[] sig) throws IOException, B64FormatException,
			HEXFormatException, BMcriptoException,
			DeprecatedHash4SigningException {
		// For a null key this throws NullPointerException before any signature work starts.
		return Verify(key.getKey(), buffer, offset, len, sig);
	}

	/**
	 * Regresa el resultado de verificar la firma utilizada para el conjunto
	 * especificado de datos, utilizando la llave recibida como externa para la
	 * verificacion.
	 * 
	 * @param key
	 *            El objeto con capacidad de llave con el que se opera la
	 *            clase.
	 */
	@SuppressWarnings("deprecation")
	public boolean Verify(Key key, byte[] buffer, int offset, int len,
			byte[] sig) throws IOException, B64FormatException,
			HEXFormatException, BMcriptoException,
			DeprecatedHash4SigningException {
		boolean ret = false;
		Object tmp = null;

		if (BMdepccg.debccg()
				&& BMdepccg.getLevel() >= BMdepccg.GRANDE) {
			BMdepccg.outformat(this,
					"Verify: antes de buscar la funcion hash").println();
		}
		// Signatures with an obsolete hash are rejected with DeprecatedHash4SigningException
		// before any data is hashed, unless that hash was forced.
		HashStr = whichHash(key, sig);
		if (deprecatedHash) {
			if (BMdepccg.debccg()
					&& BMdepccg.getLevel() >= BMdepccg.PESADO) {
				BMdepccg.outformat(this,
						"Verify: La funcion hash <<%s>> se considera obsoleta",
						(HashStr == null) ? ("no encontrada") : (HashStr))
						.println();

			}
			throw new DeprecatedHash4SigningException(
					String.format("La funcion hash <<%s>>"
							+ " se considera obsoleta",
							(HashStr == null) ? ("no encontrada") : (HashStr)));
		}
		if (BMdepccg.debccg()
				&& BMdepccg.getLevel() >= BMdepccg.GRANDE) {
			BMdepccg.outformat(this, "Verify: la funcion hash encontrada es <<%s>>",
					(HashStr == null) ? "No encontrada" : HashStr).println();
		}

		// Con hash conocido basta comparar el digesto con el hash contenido
		// en la firma (sigHash); si no, se usa el algoritmo configurado
		if (HashStr == null)
			HashStr = myDigestAlgorithm;
		if (knownHash) {
			try {
				tmp = MessageDigest.getInstance(HashStr, myProvider);
			} catch (NoSuchAlgorithmException e) {
				BMcriptoException be = new BMcriptoException("Algoritmo <<"
						+ HashStr + ">> desconocido");
				be.setStackTrace(e.getStackTrace());
				throw be;
			}
		} else {
			try {
				tmp = Signature.getInstance(HashStr.replace("SHA-", "SHA") + "with" + myAlgorithm,
						myProvider);
			} catch (NoSuchAlgorithmException e) {
				BMcriptoException be = new BMcriptoException("Algoritmo <<"
						+ HashStr + "with" + myAlgorithm + ">> desconocido");
				be.setStackTrace(e.getStackTrace());
				throw be;
			}
		}
		// knownHash tells initAfterInstance whether tmp is a MessageDigest or a Signature that
		// needs the key. The casts to myDuty further down depend on that same flag.
		initAfterInstance(tmp, key, knownHash);
		Update(buffer, offset, len);
		if (knownHash) {
			// MessageDigest.isEqual compares both arrays in full. If the lengths differ the result
			// is false, so a hash of the wrong size never matches.
			ret = MessageDigest.isEqual(((MessageDigest) myDuty).digest(),
					sigHash.getOctets());
		} else {
			try {
				// The whole raw signature goes back to the provider, which does its own padding
				// and DigestInfo checks.
				ret = ((Signature) myDuty).verify(sigBuffer);
			} catch (SignatureException e) {
				BMcriptoException be = new BMcriptoException(
						"Al verificar firma <<" + e.getMessage() + ">>");
				be.setStackTrace(e.getStackTrace());
				throw be;
			}
		}
		// Resetting the flag and the engine keeps one call's state from leaking into the next.
		// Another Verify or End needs a new Init first.
		knownHash = false;
		myDuty = null;
		return ret;
	}

	/**
	 * Similar al anterior pero se verifica el arreglo de datos completo
	 */
	public boolean Verify(Key key, byte[] buffer, byte[] sig)
			throws IOException, B64FormatException, HEXFormatException,
			BMcriptoException, DeprecatedHash4SigningException {
		// The data is the whole buffer; a null buffer throws NullPointerException here.
		return Verify(key, buffer, 0, buffer.length, sig);
	}

	/**
	 * Similar al anterior, pero recibe la llave como {@code PublicKeyBMc}
	 */
	public boolean Verify(PublicKeyBMc key, byte[] buffer, byte[] sig)
			throws IOException, B64FormatException, HEXFormatException,
			BMcriptoException, DeprecatedHash4SigningException {
		return Verify(key, buffer, 0, buffer.length, sig);
	}

	/**
	 * Abre el objeto para poder verificar los datos y/o la firma.
	 * 
	 * @param key
	 *            la llave publica para verificacion de la firma.
	 * @param bis
	 *            stream de fuente de datos protegidos para inicializacion
	 *            de la verificacion.
	 * @param sig
	 *            la firma del paqueste de datos.
	 * 
	 * @exception IOException
	 *                Si hay problemas al intentar manipular los flujos.
	 * @exception B64FormatException
	 *                En caso de que alguna operacion de codificacion/decodificacion
	 *                lance excepcion.
	 * @exception HEXFormatException
	 */
	@SuppressWarnings("deprecation")
	public void Init(Key key, BufferedInputStream bis, byte[] sig)
			throws IOException, B64FormatException, HEXFormatException,
			BMcriptoException, DeprecatedHash4SigningException {
		Object tmp = null;
		// This does the same preparation as Verify, but leaves the engine open so that End can
		// produce the result. The stream is consumed by Update right away.
		HashStr = whichHash(key, sig);
		if (deprecatedHash) {
			if (BMdepccg.debccg()
					&& BMdepccg.getLevel() >= BMdepccg.PESADO) {
				BMdepccg.outformat(this,
						"Verify: La funcion hash <<%s>> se considera obsoleta",
						(HashStr == null) ? ("no encontrada") : (HashStr))
						.println();

			}
			throw new DeprecatedHash4SigningException(
					String.format("La funcion hash <<%s>>"
							+ " se considera obsoleta",
							(HashStr == null) ? ("no encontrada") : (HashStr)));
		}

		if (HashStr == null)
			HashStr = myDigestAlgorithm;
		if (knownHash) {
			try {
				tmp = MessageDigest.getInstance(HashStr, myProvider);
			} catch (NoSuchAlgorithmException e) {
				BMcriptoException be = new BMcriptoException("Algoritmo <<"
						+ HashStr + ">> desconocido");
				be.setStackTrace(e.getStackTrace());
				throw be;
			}
		} else {
			try {
				tmp = Signature.getInstance(HashStr.replace("SHA-", "SHA") + "with" + myAlgorithm,
						myProvider);
			} catch (NoSuchAlgorithmException e) {
				BMcriptoException be = new BMcriptoException("Algoritmo <<"
						+ HashStr + "with" + myAlgorithm + ">> desconocido");
				be.setStackTrace(e.getStackTrace());
				throw be;
			}
		}
		initAfterInstance(tmp, key, knownHash);
		// Reading the stream here means End only has to finish the digest or the verification.
		Update(bis);
	}

	/**
	 * Inicializa la verificacion sobre el flujo especificado usando la llave
	 * y la firma recibidas
	 * 
	 * @param bis
	 *            objeto que soporta procesos de flujo sobre el d/s de
	 *            operaciones criptograficas
	 * @param key
	 *            El objeto con capacidad de llave con el que se opera la
	 *            clase.
	 * @param sig
	 *            la firma del paqueste de datos.
	 * @exception IOException
	 *                Si hay problemas al intentar manipular los flujos.
	 * @exception B64FormatException
	 *                En caso de que alguna operacion de codificacion/decodificacion
	 *                lance excepcion.
	 * @exception HEXFormatException
	 */
	public void Init(PublicKeyBMc key, BufferedInputStream bis, byte[] sig)
			throws IOException, B64FormatException, HEXFormatException,
			BMcriptoException, DeprecatedHash4SigningException {
		Init(key.getKey(), bis, sig);
	}

	@SuppressWarnings("deprecation")
	/**
	 * Inicializa el equipo para realizar operaciones de verificacion usando
	 * el arreglo de datos y la clave recibidos.
	 * 
	 * @param key
	 *            la llave publica con la cual se verificara la firma de
	 *            datos protegidos.
	 * @param buffer
	 *            el material para inicializacion de la clase.
	 * @param offset
	 *            el inicio donde se consideran procesar los datos.
	 * @param len
	 *            la longitud en que se prolonga el procesamiento.
	 * @param sig
	 *            la firma del paqueste de datos.
	 * 
	 * @exception IOException
	 *                Si hay problemas al intentar manipular los flujos.
	 * @exception B64FormatException
	 *                En caso de que alguna operacion de codificacion/decodificacion
	 *                lance excepcion.
	 * @exception HEXFormatException
	 */
	public void Init(Key key, byte[] buffer, int offset, int len, byte[] sig)
			throws IOException, B64FormatException, HEXFormatException,
			BMcriptoException, DeprecatedHash4SigningException {
		Object tmp = null;
		// This follows the same sequence as the stream-based Init. The result is only available
		// after calling End.
		HashStr = whichHash(key, sig);
		if (deprecatedHash) {
			if (BMdepccg.debccg()
					&& BMdepccg.getLevel() >= BMdepccg.PESADO) {
				BMdepccg.outformat(this,
						"Verify: La funcion hash <<%s>> se considera obsoleta",
						(HashStr == null) ? ("no encontrada") : (HashStr))
						.println();

			}
			throw new DeprecatedHash4SigningException(String.format(
					"La funcion hash <<%s>>" + " se considera obsoleta",
					(HashStr == null) ? ("no encontrada") : (HashStr)));
		}

		if (HashStr == null)
			HashStr = myDigestAlgorithm;
		if (knownHash) {
			try {
				tmp = MessageDigest.getInstance(HashStr, myProvider);
			} catch (NoSuchAlgorithmException e) {
				BMcriptoException be = new BMcriptoException("Algoritmo <<"
						+ HashStr + ">> desconocido");
				be.setStackTrace(e.getStackTrace());
				throw be;
			}
		} else {
			try {
				tmp = Signature.getInstance(HashStr.replace("SHA-", "SHA") + "with" + myAlgorithm);
			} catch (NoSuchAlgorithmException e) {
				BMcriptoException be = new BMcriptoException("Algoritmo <<"
						+ HashStr + "with" + myAlgorithm + ">> desconocido");
				be.setStackTrace(e.getStackTrace());
				throw be;
			}
		}
		initAfterInstance(tmp, key, knownHash);
		// After this point more data could be added before End, as long as myDuty stays
		// initialised.
		Update(buffer, offset, len);
	}

	/**
	 * Inicializa el equipo para realizar operaciones de verificacion usando
	 * el arreglo de datos y la clave recibidos.
	 * 
	 * @param key
	 *            la llave publica con la cual se verificara la firma de
	 *            datos protegidos.
	 * @param buffer
	 *            el material para inicializacion de la clase.
	 * @param offset
	 *            el inicio donde se consideran procesar los datos.
	 * @param len
	 *            la longitud en que se prolonga el procesamiento.
	 * @param sig
	 *            la firma del paqueste de datos.
	 * 
	 * @exception IOException
	 *                Si hay problemas al intentar manipular los flujos.
	 * @exception B64FormatException
	 *                En caso de que alguna operacion de codificacion/decodificacion
	 *                lance excepcion.
	 * @exception HEXFormatException
	 */
	public void Init(PublicKeyBMc key, byte[] buffer, int offset, int len,
			byte[] sig) throws IOException, B64FormatException,
			HEXFormatException, BMcriptoException,
			DeprecatedHash4SigningException {
		Init(key.getKey(), buffer, offset, len, sig);
	}

	/**
	 * Inicializa el equipo para realizar operaciones de verificacion usando
	 * el arreglo de datos completo y la clave recibidos.
	 * 
	 * @param key
	 *            la llave publica con la cual se verificara la firma de
	 *            datos protegidos.
	 * @param buffer
	 *            el material para inicializacion de la clase.
	 * @param sig
	 *            la firma del paqueste de datos.
	 * 
	 * @exception IOException
	 *                Si hay problemas al intentar manipular los flujos.
	 * @exception B64FormatException
	 *                En caso de que alguna operacion de codificacion/decodificacion
	 *                lance excepcion.
	 * @exception HEXFormatException
	 */
	public void Init(Key key, byte[] buffer, byte[] sig) throws IOException,
			B64FormatException, HEXFormatException, BMcriptoException,
			DeprecatedHash4SigningException {
		// This covers the full buffer, from offset 0 to buffer.length.
		Init(key, buffer, 0, buffer.length, sig);
	}

	/**
	 * Inicializa el equipo para realizar operaciones de verificacion usando
	 * el arreglo de datos completo y la clave recibidos.
	 * 
	 * @param key
	 *            la llave publica con la cual se verificara la firma de
	 *            datos protegidos.
	 * @param buffer
	 *            el material para inicializacion de la clase.
	 * @param sig
	 *            la firma del paqueste de datos.
	 * 
	 * @exception IOException
	 *                Si hay problemas al intentar manipular los flujos.
	 * @exception B64FormatException
	 *                En caso de que alguna operacion de codificacion/decodificacion
	 *                lance excepcion.
	 * @exception HEXFormatException
	 */
	public void Init(PublicKeyBMc key, byte[] buffer, byte[] sig)
			throws IOException, B64FormatException, HEXFormatException,
			BMcriptoException, DeprecatedHash4SigningException {
		Init(key, buffer, 0, buffer.length, sig);
	}

	@SuppressWarnings({ "unused" })
	/**
	 * Concluye la verificacion iniciada con Init y regresa su resultado
	 */
	public boolean End() throws BMcriptoException {
		boolean ret = false;
		// knownHash must still hold the value set by the last Init, because it decides whether
		// myDuty is read as a MessageDigest or as a Signature.
		if (knownHash) {
			ret = MessageDigest.isEqual(((MessageDigest) myDuty).digest(),
					sigHash.getOctets());
		} else {
			try {
				ret = ((Signature) myDuty).verify(sigBuffer);
			} catch (SignatureException e) {
				BMcriptoException be = new BMcriptoException(
						"Al verificar firma <<" + e.getMessage() + ">>");
				be.setStackTrace(e.getStackTrace());
				throw be;
			}
		}
		// Only the flag is reset here, so the next End picks the Signature path unless another
		// Init is called first.
		knownHash = false;
		return ret;
	}
}
