/*
 * Maps the short names of the algorithms accepted for WS files to their object identifiers: three
 * AES-CBC key sizes and ten digests. Each identifier is kept both as dotted-decimal text and as a
 * BouncyCastle ASN1ObjectIdentifier. The static block fills two tables, one from name to
 * identifier and one the other way round. A name given by a caller can thus become an OID, and an
 * OID read from a message can become a name again. Xcbm.usaAlgoritmoCifrado looks names up in the
 * name-to-identifier table.
 */
package org.valtavex.ies.webSec.formatos;

import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;

public class AlgoritmosWS{
	
	//Identificadores textuales de algoritmos de aceptados para WS
	public static final String AES128 = NISTObjectIdentifiers.id_aes128_CBC.getId();
	/**
	 * getId() yields the dotted-decimal text of each identifier, the same form
	 * CMSEnvelopedData.getEncryptionAlgOID returns, so these constants compare directly with OID
	 * text read from a message.
	 */
	public static final String AES192 = NISTObjectIdentifiers.id_aes192_CBC.getId();
	public static final String AES256 = NISTObjectIdentifiers.id_aes256_CBC.getId();
	public static final String SHA1 = OIWObjectIdentifiers.idSHA1.getId();
	public static final String SHA224 = NISTObjectIdentifiers.id_sha224.getId();
	public static final String SHA256 = NISTObjectIdentifiers.id_sha256.getId();
	public static final String SHA384 = NISTObjectIdentifiers.id_sha384.getId();
	public static final String SHA512 = NISTObjectIdentifiers.id_sha512.getId();
	public static final String MD5 = PKCSObjectIdentifiers.md5.getId();
	public static final String GOST3411 = CryptoProObjectIdentifiers.gostR3411.getId();
	public static final String RIPEMD128 = TeleTrusTObjectIdentifiers.ripemd128.getId();
	public static final String RIPEMD160 = TeleTrusTObjectIdentifiers.ripemd160.getId();
	public static final String RIPEMD256 = TeleTrusTObjectIdentifiers.ripemd256.getId();
	
	//Identificadores en formato BOuncyCastle de algoritmos de aceptados para WS
	public static final ASN1ObjectIdentifier AES128oid = NISTObjectIdentifiers.id_aes128_CBC;
	public static final ASN1ObjectIdentifier AES192oid = NISTObjectIdentifiers.id_aes192_CBC;
	public static final ASN1ObjectIdentifier AES256oid = NISTObjectIdentifiers.id_aes256_CBC;
	public static final ASN1ObjectIdentifier SHA1oid = OIWObjectIdentifiers.idSHA1;
	public static final ASN1ObjectIdentifier SHA224oid = NISTObjectIdentifiers.id_sha224;
	public static final ASN1ObjectIdentifier SHA256oid = NISTObjectIdentifiers.id_sha256;
	public static final ASN1ObjectIdentifier SHA384oid = NISTObjectIdentifiers.id_sha384;
	public static final ASN1ObjectIdentifier SHA512oid = NISTObjectIdentifiers.id_sha512;
	public static final ASN1ObjectIdentifier MD5oid = PKCSObjectIdentifiers.md5;
	public static final ASN1ObjectIdentifier GOST3411oid = CryptoProObjectIdentifiers.gostR3411;
	public static final ASN1ObjectIdentifier RIPEMD128oid = TeleTrusTObjectIdentifiers.ripemd128;
	public static final ASN1ObjectIdentifier RIPEMD160oid = TeleTrusTObjectIdentifiers.ripemd160;
	public static final ASN1ObjectIdentifier RIPEMD256oid = TeleTrusTObjectIdentifiers.ripemd256;
	
	/**
	 * Keys are the exact upper-case names put below, and Hashtable lookup is case-sensitive, so
	 * "aes128" finds nothing; a null key or value makes put or get throw NullPointerException.
	 */
	public static final Hashtable<String, ASN1ObjectIdentifier> wsBMId = new Hashtable<String, ASN1ObjectIdentifier>();
	/**
	 * Inverse of wsBMId; ASN1ObjectIdentifier compares by identifier value, so an OID parsed from
	 * a message finds its name here without being the same instance as the constant.
	 */
	public static final Hashtable<ASN1ObjectIdentifier, String> wsBMstr = new Hashtable<ASN1ObjectIdentifier, String>();
	
	static{
		// Runs after the constants above because static initializers execute in textual order; if
		// this block were moved above them, every value would still be null and Hashtable.put
		// would throw.
		wsBMId.put("AES128", AES128oid);
		wsBMId.put("AES192", AES192oid);
		wsBMId.put("AES256", AES256oid);
		wsBMId.put("SHA1", SHA1oid);
		wsBMId.put("SHA224", SHA224oid);
		wsBMId.put("SHA256", SHA256oid);
		wsBMId.put("SHA384", SHA384oid);
		wsBMId.put("SHA512", SHA512oid);
		wsBMId.put("MD5", MD5oid);
		wsBMId.put("GOST3411", GOST3411oid);
		wsBMId.put("RIPEMD128", RIPEMD128oid);
		wsBMId.put("RIPEMD160", RIPEMD160oid);
		wsBMId.put("RIPEMD256", RIPEMD256oid);

		// Each entry mirrors one in wsBMId, so a new algorithm needs a constant pair and a put in
		// both tables to keep them inverse of each other.
		wsBMstr.put(AES128oid, "AES128");
		wsBMstr.put(AES192oid, "AES192");
		wsBMstr.put(AES256oid, "AES256");
		wsBMstr.put(SHA1oid, "SHA1");
		wsBMstr.put(SHA224oid, "SHA224");
		wsBMstr.put(SHA256oid, "SHA256");
		wsBMstr.put(SHA384oid, "SHA384");
		wsBMstr.put(SHA512oid, "SHA512");
		wsBMstr.put(MD5oid, "MD5");
		wsBMstr.put(GOST3411oid, "GOST3411");
		wsBMstr.put(RIPEMD128oid, "RIPEMD128");
		wsBMstr.put(RIPEMD160oid, "RIPEMD160");
		wsBMstr.put(RIPEMD256oid, "RIPEMD256");
	}
	
}
