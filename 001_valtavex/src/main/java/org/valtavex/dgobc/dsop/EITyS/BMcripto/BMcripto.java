package org.valtavex.dgobc.dsop.EITyS.BMcripto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Scanner;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.UnknownProviderException;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Clase base en donde se anotan los datos validos
 *
 */
public class BMcripto {

	/**
	 * Repositorio de los algoritmos de hash aprobados para<br>
	 * <ul>
	 * <li>hash criptografico para firma</li>
	 * <li>checksum de la infromacion</li>
	 * <li>hash segun NIP</li>
	 * </ul>
	 */
	public final static String[] digestAlg = { "SHA1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SHA3-224",
			"SHA3-256", "SHA3-384", "SHA3-512", "RIPEMD160", "MD5" };

	/** Version de esta clase */
	private static String Version = "BMcripto version 2.3.5a para jdk 1.8";

	/** Provedor criptografico por utilizar en este API */
	private static String MyProviderStr = "BC";

	/** Instancia del provider en cadena con el nombre */
	private static Provider myProvider = null;

	/** Algoritmo de hash elegido para la firma */
	private static String DigestAlgorithm = digestAlg[2];

	/** Algoritmo asimetrico elegido */
	private static String AsymmetricAlg = "RSA";

	/** Esquema de padding para el algoritmo asimetrico elegido */
	private static String AsymmetricAlgPadding = "PKCS1Padding";

	/** Modo para el algoritmo assimetrico elegido */
	private static String AsymmetricAlgMode = "NONE";

	/** Algoritmo elegido para la firma */
	private static String SignatureAlg = "RSA";

	/** Esquema de padding para el algoritmo de firma elegido */
	private static String SignatureAlgPadding = "PKCS1Padding";

	/** Modo para el algoritmo de firma elegido */
	private static String SignatureAlgMode = "NONE";

	/** Algoritmo simetrico elegido */
	private static String SymmetricAlg = "AES";

	/** Esquema de padding para el algoritmo simetrico elegido */
	private static String SymmetricAlgPadding = "PKCS5Padding";

	/** Modo para el algoritmo simetrico elegido */
	private static String SymmetricAlgMode = "CBC";

	/** Longitud de la clave */
	private static int SymmetricKeyLength = 192;

	/** repositorio de los algoritmo de hash considerados como obsoletos para firma */
	private static HashMap<AlgorithmIdentifier, BMidentifier> deprecated4SigningByAId = new HashMap<AlgorithmIdentifier, BMidentifier>();

	/** repositorio de los algoritmo de hash considerados como obsoletos para firma */
	private static HashMap<ASN1ObjectIdentifier, BMidentifier> deprecated4SigningByOId = new HashMap<ASN1ObjectIdentifier, BMidentifier>();

	/** Repositorio de todos los algoritmos por su AlgorithmIdentifier */
	private static HashMap<AlgorithmIdentifier, BMidentifier> algorithmByAId = new HashMap<AlgorithmIdentifier, BMidentifier>();

	/** Repositorio de todos los algoritmos por su ASN1ObjectIdentifier */
	private static HashMap<ASN1ObjectIdentifier, BMidentifier> algorithmByOId = new HashMap<ASN1ObjectIdentifier, BMidentifier>();

	/**
	 * Inicialización necesaria para trabajar con identificadores y sus algoritmos asociados de forma<br>
	 * genérica. <b>No se considera ningún algoritmo deprecado para firma<b/>.
	 */
	public static void init() {
		// Fills both lookup maps from every enum constant, so later lookups by AlgorithmIdentifier
		// or by ASN1ObjectIdentifier see the same set. This overload leaves the
		// deprecated-for-signing maps as they already are.
		for (BMidentifier uno : BMidentifier.values()) {
			algorithmByAId.put(uno.getAid(), uno);
			algorithmByOId.put(uno.getOID(), uno);
		}
	}

	/**
	 * Inicializar con información de identificadores y algoritmos aprobados y deprecados para firma para<br>
	 * poder trabajar de forma genérica
	 * 
	 * @param hashDeprecated4Signing
	 *            hash deprecado para firma.
	 */
	public static void init(BMidentifier... hashDeprecated4Signing) {
		// The full set is registered first, so the lookup getters work the same way as after
		// init().
		for (BMidentifier uno : BMidentifier.values()) {
			algorithmByAId.put(uno.getAid(), uno);
			algorithmByOId.put(uno.getOID(), uno);
		}
		// Each listed hash goes into both deprecated maps, so isHashDeprecated4Signing gives the
		// same answer whether it is asked by AlgorithmIdentifier or by OID. An empty argument list
		// marks nothing new, and repeated entries overwrite their own key.
		for (BMidentifier hash : hashDeprecated4Signing) {
			deprecated4SigningByAId.put(hash.getAid(), hash);
			deprecated4SigningByOId.put(hash.getOID(), hash);
		}
	}

	/**
	 * Inicializar con información de identificadores y algoritmos aprobados y deprecados para firma para<br>
	 * poder trabajar de forma genérica
	 * 
	 * @param hashDeprecated4SigningNameFile
	 *            nombre del archivo con el nombre (<b>no el OID</b>) de los algoritmos considerados como deprecados para
	 *            firma, uno por linea.
	 * @throws IOException
	 *             errores al procesar el contenido del archivo
	 */
	public static void init(String hashDeprecated4SigningNameFile) throws IOException {
		// Only wraps the name in a File; a missing file surfaces as the IOException from the File
		// overload.
		init(new File(hashDeprecated4SigningNameFile));
	}

	/**
	 * Inicializar con información de identificadores y algoritmos aprobados y deprecados para firma para<br>
	 * poder trabajar de forma genérica
	 * 
	 * @param hashDeprecated4SigningFile
	 *            archivo con el nombre (<b>no el OID</b>) de los algoritmos considerados como deprecados para firma, uno
	 *            por linea.
	 * @throws IOException
	 *             errores al procesar el contenido del archivo
	 */
	public static void init(File hashDeprecated4SigningFile) throws IOException {
		// Maps each enum name (getName) to its constant, so the file is matched by name and never
		// by OID. Matching is exact and case-sensitive.
		HashMap<String, BMidentifier> lista = new HashMap<String, BMidentifier>();
		for (BMidentifier uno : BMidentifier.values()) {
			algorithmByAId.put(uno.getAid(), uno);
			algorithmByOId.put(uno.getOID(), uno);
			lista.put(uno.getName(), uno);
		}
		// The file is opened only after the lookup maps are filled, so they are populated even
		// when opening the file throws.
		FileInputStream fis = new FileInputStream(hashDeprecated4SigningFile);
		Scanner xLeer = new Scanner(fis);
		// Reads one trimmed line per name. A line with no matching name, including a blank line,
		// is skipped without an error.
		while (xLeer.hasNext()) {
			String cad = xLeer.nextLine().trim();
			BMidentifier hash = lista.get(cad);
			if (hash == null)
				hash = lista.get(cad.replaceAll("-", ""));
			if (hash != null) {
				deprecated4SigningByAId.put(hash.getAid(), hash);
				deprecated4SigningByOId.put(hash.getOID(), hash);
			}
		}
		// The scanner is closed before the underlying stream, which is the order they were opened
		// in reverse.
		xLeer.close();
		fis.close();
	}

	/**
	 * Regresa el nombre dependiendo del OID
	 * 
	 * @param oid
	 *            cadena con el OID que se desea convertir
	 * @return nombre que utiliza el provedor utilizado
	 */
	public static String oid2name(String oid) {
		// A linear scan over the enum that compares dotted OID strings ignoring case. It does not
		// depend on init having been called.
		for (BMidentifier uno : BMidentifier.values()) {
			if (uno.getOID().getId().compareToIgnoreCase(oid) == 0) {
				return uno.getName();
			}
		}
		// An unknown OID is returned unchanged instead of null, so callers always get a printable
		// string.
		return oid;
	}

	/**
	 * obtener el BMidentifier asociado a un AlgorithmIdentifier
	 * 
	 * @param id
	 *            AlgorithmIdentifier
	 * @return valor del BMidentifier asociado o nulo
	 */
	public static BMidentifier getBMidentifier(AlgorithmIdentifier id) {
		// Returns null until one of the init overloads has filled the maps.
		if (algorithmByOId.containsKey(id.getAlgorithm())) {
			return algorithmByOId.get(id.getAlgorithm());
		}
		return null;
	}

	/**
	 * obtener el BMidentifier asociado a un ASN1ObjectIdentifier
	 * 
	 * @param id
	 *            ASN1ObjectIdentifier
	 * @return valor del BMidentifier asociado o nulo
	 */
	public static BMidentifier getBMidentifier(ASN1ObjectIdentifier id) {
		if (algorithmByOId.containsKey(id)) {
			return algorithmByOId.get(id);
		}
		return null;
	}

	/**
	 * obtener el ASN1ObjectIdentifier asociado al AlgorithmIdentifier
	 * 
	 * @param id
	 *            AlgorithmIdentifier
	 * @return valor del ASN1ObjectIdentifier asociado o nulo
	 */
	public static ASN1ObjectIdentifier getOIdIdentifier(AlgorithmIdentifier id) {
		// Converts an AlgorithmIdentifier to its OID through the enum entry, so it only works for
		// algorithms listed in BMidentifier.
		if (algorithmByOId.containsKey(id.getAlgorithm())) {
			return algorithmByOId.get(id.getAlgorithm()).getOID();
		}
		return null;
	}

	/**
	 * obtener la cadena que identifica al algoritmo por su AlgorithmIdentifier
	 * 
	 * @param id
	 *            AlgorithmIdentifier
	 * @return valor de la cadena asociada o nulo
	 */
	public static String getNameIdentifier(AlgorithmIdentifier id) {
		if (algorithmByOId.containsKey(id.getAlgorithm())) {
			return algorithmByOId.get(id.getAlgorithm()).getName();
		}
		return null;
	}

	/**
	 * obtener la cadena que identifica al algoritmo por su ASN1ObjectIdentifier
	 * 
	 * @param id
	 *            ASN1ObjectIdentifier
	 * @return valor de la cadena asociada o nulo
	 */
	public static String getNameIdentifier(ASN1ObjectIdentifier id) {
		if (algorithmByOId.containsKey(id)) {
			return algorithmByOId.get(id).getName();
		}
		return null;
	}

	/**
	 * obtener el AlgorithmIdentifier asociado al ASN1ObjectIdentifier
	 * 
	 * @param id
	 *            ASN1ObjectIdentifier
	 * @return AlgorithmIdentifier asociado o nulo
	 */
	public static AlgorithmIdentifier getOIdIdentifier(ASN1ObjectIdentifier id) {
		// Gives the AlgorithmIdentifier that the enum built itself, which has no parameters.
		if (algorithmByOId.containsKey(id)) {
			return algorithmByOId.get(id).getAid();
		}
		return null;
	}

	/**
	 * Agregar al repositorio algún algorito identificado y el fin de ser el obsoleto para firma
	 * 
	 * @param hash
	 *            algoritmo de hash identificado
	 */
	public static void addHashDeprecated4Signing(BMidentifier hash) {
		// Adds to both deprecated maps together, keeping the lookup by AlgorithmIdentifier and the
		// lookup by OID consistent. Entries are never removed.
		deprecated4SigningByAId.put(hash.getAid(), hash);
		deprecated4SigningByOId.put(hash.getOID(), hash);
	}

	/**
	 * ¿Identificador de algún algoritmo de hash considerado obsoleto para usar en firmas?
	 * 
	 * @param hash
	 *            identificado del algiritmo en cuestión como AlgorithmIdentifier
	 * @return verdadero o falso si esta definido como obsoleto
	 */
	public static boolean isHashDeprecated4Signing(AlgorithmIdentifier hash) {
		// Lookup is by the OID, so an AlgorithmIdentifier that carries parameters matches too.
		return deprecated4SigningByOId.containsKey(hash.getAlgorithm());
	}

	/**
	 * nombre del algoritmo de hash considerado obsoleto para usar en firmas
	 * 
	 * @param hash
	 *            identificador del algiritmo en cuestión como AlgorithmIdentifier
	 * @return nombre del algoritmo como cadena
	 */
	public static String getNameHashDeprecated4Signing(AlgorithmIdentifier hash) {
		if (deprecated4SigningByOId.containsKey(hash.getAlgorithm())) {
			return deprecated4SigningByOId.get(hash.getAlgorithm()).getName();
		} else {
			// A fixed text is returned instead of null when the hash is not deprecated, so callers
			// cannot tell the two cases apart by a null check.
			return "No encontrado como obsoleto";
		}
	}

	/**
	 * OID del algoritmo de hash considerado obsoleto para usar en firmas
	 * 
	 * @param hash
	 *            identificador del algiritmo en cuestión como AlgorithmIdentifier
	 * @return OID del algoritmo como ASN1ObjectIdentifier
	 */
	public static ASN1ObjectIdentifier getOIdHashDeprecated4Signing(AlgorithmIdentifier hash) {
		if (deprecated4SigningByOId.containsKey(hash.getAlgorithm())) {
			return deprecated4SigningByOId.get(hash.getAlgorithm()).getOID();
		}
		return null;
	}

	/**
	 * ¿Identificador de algún algoritmo de hash considerado obsoleto para usar en firmas?
	 * 
	 * @param hash
	 *            identificado del algiritmo en cuestión como ASN1ObjectIdentifier
	 * @return verdadero o falso si esta definido como obsoleto
	 */
	public static boolean isHashDeprecated4Signing(ASN1ObjectIdentifier hash) {
		return deprecated4SigningByOId.containsKey(hash);
	}

	/**
	 * nombre del algoritmo de hash considerado obsoleto para usar en firmas
	 * 
	 * @param hash
	 *            identificador del algiritmo en cuestión como ASN1ObjectIdentifier
	 * @return nombre del algoritmo como cadena
	 */
	public static String getNameHashDeprecated4Signing(ASN1ObjectIdentifier hash) {
		if (deprecated4SigningByOId.containsKey(hash)) {
			return deprecated4SigningByOId.get(hash).getName();
		} else {
			return "No encontrado como obsoleto";
		}
	}

	/**
	 * OID del algoritmo de hash considerado obsoleto para usar en firmas
	 * 
	 * @param hash
	 *            identificador del algiritmo en cuestión como ASN1ObjectIdentifier
	 * @return OID del algoritmo como AlgorithmIdentifier
	 */
	public static AlgorithmIdentifier getOIdHashDeprecated4Signing(ASN1ObjectIdentifier hash) {
		if (deprecated4SigningByOId.containsKey(hash)) {
			return deprecated4SigningByOId.get(hash).getAid();
		}
		return null;
	}

	/*
	 ************************************************************************
	 * Rutinas generales de la clase
	 ************************************************************************
	 */

	/**
	 * @return Regresa la versión de esta clase
	 */
	public static String getVersion() {
		return Version;
	}

	/**
	 * Coloca al provider en cadena con el valor que tenga el argumento
	 * 
	 * @param provider
	 *            Cadena con el identificador del provider
	 * @throws UnknownProviderException
	 *             En caso de que el nombre del provider sea desconocido
	 */
	public static void setProvider(String provider) throws UnknownProviderException {
		// The message is built only while debugging is switched on.
		if (BMdepccg.debccg()) {
			BMdepccg.outformat(BMdepccg.EXTRA, BMcripto.class, "Por fijar a un provedor criptografico <<%s>>", provider).println();
		}
		// An already registered name is just selected, together with its registered instance.
		if (Security.getProvider(provider) != null) {
			MyProviderStr = provider;
			myProvider = Security.getProvider(provider);
		} else if (provider.compareTo("BC") == 0) {
			myProvider = new BouncyCastleProvider();
			Security.insertProviderAt(myProvider, 3);
			MyProviderStr = provider;
		} else {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(BMdepccg.EXTRA, BMcripto.class, "provedor desconocido <<%s>> por arrojar una excepcion", provider)
						.println();
			}
			// Any other unregistered name leaves the current provider unchanged and throws.
			throw new UnknownProviderException("proveedor desconocido <<" + provider + ">>");
		}
	}

	/**
	 * Coloca al provider que se reciba en el API
	 * 
	 * @param provider
	 *            Provider que se usara
	 */
	public static void setProvider(Provider provider) {
		if (BMdepccg.debccg()) {
			BMdepccg.outformat(BMdepccg.EXTRA, BMcripto.class, "Por fijar a un provedor criptografico <<%s>>", provider == null ? null : provider.getName())
					.println();
		}
		if (provider != null) {
			MyProviderStr = provider.getName();
			myProvider = provider;
			// Inserts at priority 3. The JCA ignores the insert when a provider with the same name
			// is already installed.
			Security.insertProviderAt(provider, 3);
		}
	}

	/**
	 * Coloca al provedor en el API
	 * 
	 * @param provider
	 *            provedor que se agregara
	 * @param nextAvailable
	 *            Si es <b>true</b> añade el provedor en la siguiente posición disponible<br>
	 *            Si es false, se considera como prioridad, por lo que se agregara en la posición 3
	 */
	public static void setProvider(Provider provider, boolean nextAvailable) {
		if (BMdepccg.debccg()) {
			BMdepccg.outformat(BMdepccg.EXTRA, BMcripto.class, "Por fijar a un provedor criptografico <<%s>>", provider == null ? null : provider.getName())
					.println();
		}
		if (provider != null) {
			MyProviderStr = provider.getName();
			// With nextAvailable the provider is appended last. Otherwise the position-3 overload
			// sets both fields.
			if (nextAvailable) {
				myProvider = provider;
				Security.addProvider(provider);
			} else
				setProvider(provider);
		}
	}

	/**
	 * Coloca al provider en la posición que indique el segundo argumento
	 * 
	 * @param provider
	 *            Provider que se usara
	 * @param position
	 *            Posición en donde se ubica el provedor
	 */
	public static void setProvider(Provider provider, int position) {
		if (BMdepccg.debccg()) {
			BMdepccg.outformat(BMdepccg.EXTRA, BMcripto.class, "Por fijar a un provedor criptografico <<%s>>", provider == null ? null : provider.getName())
					.println();
		}
		if (provider != null) {
			MyProviderStr = provider.getName();
			myProvider = provider;
			// position follows Security.insertProviderAt: 1 is the highest priority, and values
			// out of range append the provider.
			Security.insertProviderAt(provider, position);
		}
	}

	/**
	 * Regresa el nombre del proveedor con el cual esta trabajando el API
	 * 
	 * @return nombre del proveedor que se esta utilizando
	 */
	public static String getProviderStr() {
		return MyProviderStr;
	}

	/*
	 ************************************************************************
	 * Rutinas de captura del perfil de la clase
	 ************************************************************************
	 */

	/**
	 * Regresa el proveedor criptográfico con el cual esta trabajando el API
	 * 
	 * @return proveedor seleccionado
	 */
	public static Provider getProvider() {
		// Null until a Provider is set or BC is installed through setProvider(String).
		return myProvider;
	}

	/**
	 * Regresa el nombre del algoritmo de hash que se utiliza como default
	 * 
	 * @return nombre del algoritmo de hash seleccionado
	 */
	public static String getDigestAlgorithm() {
		// Defaults to digestAlg[2], which is "SHA-256".
		return DigestAlgorithm;

	}

	/**
	 * Regresa el nombre del algoritmo de asimetrico seleccionado
	 * 
	 * @return nombre del algoritmo asimetrico
	 */
	public static String getAsymmetricAlg() {
		return AsymmetricAlg;

	}

	/**
	 * Regresa el tipo padding usado por el algoritmo asimétrico
	 * 
	 * @return cadena indicando el tipo padding
	 */
	public static String getAsymmetricAlgPadding() {
		return AsymmetricAlgPadding;

	}

	/**
	 * Regresa el tipo modo usado por el algoritmo asimétrico
	 * 
	 * @return cadena indicando el tipo modo
	 */
	public static String getAsymmetricAlgMode() {
		return AsymmetricAlgMode;

	}

	/**
	 * Regresa el nombre del algoritmo de firma
	 * 
	 * @return cadena indicando el algoritmo de firma
	 */
	public static String getSignatureAlg() {
		return SignatureAlg;

	}

	/**
	 * Regresa el tipo padding usado por el algoritmo de firma seleccionado
	 * 
	 * @return cadena indicando el tipo padding
	 */
	public static String getSignatureAlgPadding() {
		return SignatureAlgPadding;

	}

	/**
	 * Regresa el tipo modo usado por el algoritmo de firma seleccionado
	 * 
	 * @return cadena indicando el tipo modo
	 */
	public static String getSignatureAlgMode() {
		return SignatureAlgMode;

	}

	/**
	 * Regresa el nombre del algoritmo simétrico seleccionado
	 * 
	 * @return cadena indicando el algoritmo simétrico
	 */
	public static String getSymmetricAlg() {
		return SymmetricAlg;

	}

	/**
	 * Regresa el tipo padding usado por el algoritmo simétrico seleccionado
	 * 
	 * @return cadena indicando el tipo padding
	 */
	public static String getSymmetricAlgPadding() {
		return SymmetricAlgPadding;

	}

	/**
	 * Regresa el tipo modo usado por el algoritmo simétrico seleccionado
	 * 
	 * @return cadena indicando el tipo modo
	 */
	public static String getSymmetricAlgMode() {
		return SymmetricAlgMode;

	}

	/**
	 * Regresa la longitud de clave del algoritmo simétrico seleccionado
	 * 
	 * @return longitud en bits de la clave
	 */
	public static int getSymmetricKeyLength() {
		// The value is in bits: 192 is a 24-byte AES key.
		return SymmetricKeyLength;

	}
}
