package org.valtavex.dgobc.dsop.EITyS.BMcripto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Repositorio de identificadores utilizados en el Banco de Mexico unificando los identificadores del proveedor y con los que se
 * visualizan<br>
 * <ul>
 * <li>2.37.1117 (0x45D) - MEXoid</li>
 * <li>2.37.1117.1931 (0x78B) - BANXICOoid</li>
 * </ul>
 * 
 */
public enum BMidentifier {

	/*
	 * ------------------------------- Algoritmos de cifrado ------------------,
	 */

	/** OID base alterno 2.37.1117 */
	MEXOID("MEXoid", new ASN1ObjectIdentifier("2.37.1117")),

	/** OID base del banco, rama 1931 de MEXOID */
	BMOID("BANXICOoid", MEXOID.getOID().branch("1931")),

	/** AES-128-CBC */
	AES128("AES128", NISTObjectIdentifiers.id_aes128_CBC),

	/** AES-192-CBC */
	AES192("AES192", NISTObjectIdentifiers.id_aes192_CBC),

	/** AES-256-CBC */
	AES256("AES256", NISTObjectIdentifiers.id_aes256_CBC),

	/*
	 * ------------------------------- Algoritmos de hash ------------------------,
	 */

	/*
	 * Para SHA-1 se usa OIWObjectIdentifiers.idSHA1 (1.3.14.3.2.26); los SHA-2 y SHA-3 se toman de
	 * org.bouncycastle.asn1.nist.NISTObjectIdentifiers
	 */

	/** SHA-1 */
	SHA1("SHA1", OIWObjectIdentifiers.idSHA1),

	/** SHA-2 224 */
	SHA224("SHA224", NISTObjectIdentifiers.id_sha224),

	/** SHA-2 256 */
	SHA256("SHA256", NISTObjectIdentifiers.id_sha256),

	/** SHA-2 384 */
	SHA384("SHA384", NISTObjectIdentifiers.id_sha384),

	/** SHA-2 512 */
	SHA512("SHA512", NISTObjectIdentifiers.id_sha512),

	/** SHA-3 224 */
	SHA3_224("SHA3-224", NISTObjectIdentifiers.id_sha3_224),

	/** SHA-3 256 */
	SHA3_256("SHA3-256", NISTObjectIdentifiers.id_sha3_256),

	/** SHA-3 384 */
	SHA3_384("SHA3-384", NISTObjectIdentifiers.id_sha3_384),

	/** SHA-3 512 */
	SHA3_512("SHA3-512", NISTObjectIdentifiers.id_sha3_512),

	/** MD5 */
	MD5("MD5", PKCSObjectIdentifiers.md5),

	/** GOST R 34.11-94 */
	GOST3411("GOST3411", CryptoProObjectIdentifiers.gostR3411),

	/** RIPEMD-128 */
	RIPEMD128("RIPEMD128", TeleTrusTObjectIdentifiers.ripemd128),

	/** RIPEMD-160 */
	RIPEMD160("RIPEMD160", TeleTrusTObjectIdentifiers.ripemd160),

	/** RIPEMD-256 */
	RIPEMD256("RIPEMD256", TeleTrusTObjectIdentifiers.ripemd256);

	/** Nombre del BMidentifier */
	private final String name;

	/** ASN1ObjectIdentifier del BMidentifier */
	private final ASN1ObjectIdentifier oid;

	/** AlgorithmIdentifier del BMidentifier */
	private final AlgorithmIdentifier aid;

	/**
	 * Constructor del BMidentifier
	 * 
	 * @param name
	 *            nombre del BMidentifier
	 * @param oid
	 *            ASN1ObjectIdentifier del BMidentifier
	 */
	BMidentifier(String name, ASN1ObjectIdentifier oid) {
		this.name = name;
		this.oid = oid;
		// Every AlgorithmIdentifier is built with the OID alone and no parameters. Map lookups by
		// AlgorithmIdentifier depend on that form.
		this.aid = new AlgorithmIdentifier(oid);
	}

	/**
	 * @return el nombre del BMidentifier
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return el ASN1ObjectIdentifier del BMidentifier
	 */
	public ASN1ObjectIdentifier getOID() {
		return oid;
	}

	/**
	 * @return el AlgorithmIdentifier del BMidentifier
	 */
	public AlgorithmIdentifier getAid() {
		return aid;
	}
}
