package org.valtavex.ies.webSec.formatos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.util.Collection;
import java.util.Iterator;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Clase que almacena la informacion sobre un archivo ensobretado
 */

public class Xsbm {
	/**
	 * Only set for envelopes being created. Reading instances fill it in obtenFirmante, and until
	 * then it stays null.
	 */
	private ArchivoWS unArchivo;					// Informacion del archivo
	private X509CertificateBMc[] destinoCrts;	// Certificados de los destinatarios del sobre
	private X509CertificateBMc origenCrt;		// Certificado del remitente del sobre
	private PrivateKeyBMc origenCve;			// Llave privada del remitente
	private CMSEnvelopedData sobre;				// Instancia del sobre leido
	private ASN1ObjectIdentifier algoritmoCifradooid;	// Algoritmo utilizado para cifrar el sobre
	private String algoritmoCifrado;
	private String algoritmoHash;		// identificador de algoritmo de HASH
	private RecipientInformation[] destinatarios;	// arreglo con informacion de los destinatarios
	private RecipientInformation paraMi;		// informacion para el destinatario del sobre
	private Provider miProvider = null;		// Proveedor criptografico
	private String numeroCrts[];			// Numeros de serie de los certificados de los destinatrios del sobre
	private SignerInformation firmante;		// Informacion del firmante
	
	/**
	 * The signature name of this instance; obtenFirmante and usaAlgoritmoHash overwrite it, and
	 * that changes what a later generaXsbm call on this instance signs with.
	 */
	private static String defaultSign = "SHA256WithRSAEncryption";
	private String mySign = defaultSign;

	/**
	 * Este constructor es el que se utiliza cuando se desea crearse un sobre, se debe especificar la informacion de la persona
	 * que esta creando el sobre y la de quien lo va a recibir
	 * @param archivo File que se va almacenar en el sobre
	 * @param origenCve Llave Privada de la persona que crea el sobre
	 * @param origenCrt Certificado asociado a la llave privada
	 * @param destinoCrts Lista de los certificados que podran extraer el archivo
	 * @throws FileNotFoundException Si no puede abrir el archivo 
	 * @throws IOException Cuando ocurre un error al leer el archivo
	 * @throws ParsingException
	 */
	
	public Xsbm(File archivo, PrivateKeyBMc origenCve,
			X509CertificateBMc origenCrt,
			X509CertificateBMc[] destinoCrts)
	throws FileNotFoundException, 
			IOException, ParsingException {
		// Instances built for creation always start with AES128. Both the OID used for encryption
		// and its readable name are set here.
		miProvider = BMcripto.getProvider();
		this.origenCve = origenCve;
		this.origenCrt = origenCrt;
		this.destinoCrts = destinoCrts;
		unArchivo = new ArchivoWS(archivo);
		algoritmoCifradooid = BMidentifier.AES128.getOID();
		algoritmoCifrado = BMidentifier.AES128.getName();
	}
	/**
	 * este constructor es igual al anterior, salvo que se le esta pasando el nombre del archivo
	 * @param archivo Nombre del archivo que se va alamacenar en el sobre 
	 * @param origenCve LLave Privada de la persona que crea el sobre
	 * @param origenCrt Certificado asociado a la llave privada
	 * @param destinoCrts Lista de los certificados que podran extraer el archivo
	 * @throws FileNotFoundException Si no puede abrir el archivo
	 * @throws IOException Cuando ocurre un error al leeer el archivo
	 * @throws ParsingException
	 */
	public Xsbm(String archivo, PrivateKeyBMc origenCve,
			X509CertificateBMc origenCrt,
			X509CertificateBMc[] destinoCrts)
	throws FileNotFoundException, 
	IOException, ParsingException {
		this.origenCve = origenCve;
		miProvider = BMcripto.getProvider();
		this.origenCrt = origenCrt;
		this.destinoCrts = destinoCrts;
		unArchivo = new ArchivoWS(archivo);
		algoritmoCifradooid = BMidentifier.AES128.getOID();
		algoritmoCifrado = BMidentifier.AES128.getName();
	}
	/**
	 * Este constructor es el utilizado para leer el sobre
	 * @param archivo File que se va leer
	 * @throws FileNotFoundException Si el archivo no se puede abrir
	 * @throws ParsingException
	 */
	public Xsbm(File archivo) throws FileNotFoundException, ParsingException {
		// Reading instances have no recipient list, so generaXsbm can't be used on them. It would
		// iterate a null array.
		destinoCrts = null;
		miProvider = BMcripto.getProvider();
		origenCrt = new X509CertificateBMc();
		try {
			sobre = new CMSEnvelopedData(new FileInputStream(archivo));
		} catch (CMSException e) {
			ParsingException pe = new ParsingException("Al generar Xsbm <<" + e.getMessage() + ">>");
			pe.setStackTrace(e.getStackTrace());
			throw pe;
		}
		// Here algoritmoCifrado holds the dotted OID text taken from the envelope, not the
		// readable name the creation constructors store.
		algoritmoCifrado = sobre.getEncryptionAlgOID();
		algoritmoCifradooid = new ASN1ObjectIdentifier(algoritmoCifrado);
		unArchivo = null;
	}
	/**
	 * Igual al anterior salvo que se le pasa el nombre del archivo
	 * @param archivo Archivo que va ser leido
	 * @throws FileNotFoundException Si no se puede abrir el archivo
	 * @throws ParsingException
	 */
	public Xsbm(String archivo) throws FileNotFoundException, ParsingException {
		destinoCrts = null;
		miProvider = BMcripto.getProvider();
		try {
			sobre = new CMSEnvelopedData(new FileInputStream(archivo));
		} catch (CMSException e) {
			ParsingException pe = new ParsingException("Al generar Xsbm <<" + e.getMessage() + ">>");
			pe.setStackTrace(e.getStackTrace());
			throw pe;
		}
		algoritmoCifrado = sobre.getEncryptionAlgOID();
		algoritmoCifradooid = new ASN1ObjectIdentifier(algoritmoCifrado);
		unArchivo = null;
	}	
	/**
	 * Una vez que se crea la instancia para leer el sobre, entonces se debe invocarse procesaXsbm
	 * para que verifique los destinatarios del sobre
	 * @throws ParsingException Si la informacion del sobre no es correcta
	 */
	public void procesaXsbm() throws ParsingException {
		// This must run before soyDestinatario, which reads numeroCrts and destinatarios. It
		// requires at least one recipient entry.
		RecipientInformationStore destinatariosRIS = sobre.getRecipientInfos();
		Collection<?> cDest = destinatariosRIS.getRecipients();
		int n = cDest.size();
		if(n < 1) 
			throw new ParsingException("No es archivo ensobretado");
		Iterator<?> itDest = cDest.iterator();
		destinatarios = new RecipientInformation[n];
		numeroCrts = new String[n];
		// The counter is reused as the write index, so destinatarios[i] and numeroCrts[i] always
		// describe the same recipient.
		n = 0;
		while(itDest.hasNext()) {
			destinatarios[n]  = (RecipientInformation)itDest.next();
			// The cast assumes every recipient is key-transport (certificate issuer and serial).
			// Any other recipient type throws ClassCastException.
			KeyTransRecipientId destinatarioJ = (KeyTransRecipientId )destinatarios[n].getRID();
			// The serial's two's-complement bytes are turned into a String with the ISO-8859-1
			// charset. soyDestinatario and obtenFirmante compare and return serials in this same
			// form.
			numeroCrts[n] = new String(destinatarioJ.getSerialNumber().toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
			n++;
		}
	}
	/**
	 * Recibe un certificado y verifica si este forma parte de los certificados
	 * que se indicaron al crearse el sobre cuando se guardo el archivo.
	 * 
	 * @param miCrt Certificado que se quiere verificar si es valido
	 * @return Si el certificado es valido
	 */
	public boolean soyDestinatario(X509CertificateBMc miCrt) {
		boolean ret = false;
		String miNS = miCrt.getSerialNumber();
		// The first matching serial wins. paraMi is only set on a match, and obtenFirmante depends
		// on it.
		for(int i = 0; i < numeroCrts.length; i++) {
			if(numeroCrts[i].compareTo(miNS) == 0) {
				paraMi = destinatarios[i];
				return true;
			}
		}
		return ret;
	}
	/**
	 * Una vez que soyDestinatario indico que el certificado es destinatario del sobre,
	 * se descifra el sobre, se obtiene el firmante y el archivo
	 *  
	 * @param cve Llave privada de quien extraera la informacion del sobre
	 * @return El numero del certificado de la persona que firmo el sobre
	 * @throws BMcriptoException Al no poder obtenerse el contenido de firma
	 * @throws ParsingException Si la informacion de firma no es correcta
	 * @throws IOException 
	 */
	public String obtenFirmante(PrivateKeyBMc cve) throws BMcriptoException, ParsingException, IOException {
		byte[] auxInfo = null;
		CMSSignedData info;
		try {
			// Requires a prior true result from soyDestinatario so paraMi is set. The key must
			// belong to that recipient's certificate or decryption fails with CMSException.
			auxInfo = paraMi.getContent(new JceKeyTransEnvelopedRecipient(cve.getPrivateKey()).setProvider(miProvider));
			info = null;
		} catch (CMSException e) {
			if(BMdepccg.debccg()) BMdepccg.errformat(this, "en obtenFirmante <<%s>>", e.getMessage()).println();
			if(BMdepccg.debccg()) e.printStackTrace(BMdepccg.err);
			BMcriptoException be = new BMcriptoException("No se pudo obtener el contenido del sobre");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		try {
			info = new CMSSignedData(auxInfo);
		} catch (CMSException e) {
			ParsingException pe = new ParsingException("Al obtener informacion firmada Xsbm <<" + e.getMessage() + ">>");
			pe.setStackTrace(e.getStackTrace());
			throw pe;
		}
		SignerInformationStore firmantes = info.getSignerInfos();
		Collection<?> cAux = firmantes.getSigners();
		// Exactly one signer is accepted. Zero or several signers are rejected the same way as a
		// non-envelope.
		if(cAux.size() != 1) throw new ParsingException("No es archivo ensobretado");
		Iterator<?> itAux = cAux.iterator();
		firmante = (SignerInformation)itAux.next();
		algoritmoHash = firmante.getDigestAlgOID();
		// Side effect: the name of the hash read from the envelope becomes the signature name
		// used by later generaXsbm calls on this instance; an OID without a name leaves it as it is.
		if (AlgoritmosWS.wsBMstr.containsKey(new ASN1ObjectIdentifier(algoritmoHash)))
			mySign = String.format("%sWithRSAEncryption", AlgoritmosWS.wsBMstr.get(new ASN1ObjectIdentifier(algoritmoHash)));
		// The signed content is a SEQUENCE whose element 0 is the ArchivoWS encoding. This mirrors
		// the wrapping done in generaXsbm.
		unArchivo = new ArchivoWS((DLSequence) ((DLSequence) ASN1Primitive.fromByteArray((byte[])info.getSignedContent().getContent())).getObjectAt(0).toASN1Primitive());
		// The returned serial uses the same byte-to-String form as numeroCrts, so callers can
		// compare them directly.
		return new String(firmante.getSID().getSerialNumber().toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}
	/**
	 * Despues de obtener el firmante del sobre, se verifica su firma con el certificado indicado.
	 * @param crt Certificado con el cual se quiere verificar si es valido
	 * @return Si es valida la firma del sobre y por lo tanto tambien su contenido
	 * @throws BMcriptoException
	 * @throws ParsingException 
	 */
	public boolean verificaFirma(X509CertificateBMc crt) throws BMcriptoException, ParsingException {
		boolean ret = false;
		try {
			// Requires obtenFirmante first, since firmante is null until then. A false result
			// means the signature did not verify with this certificate's key.
			ret = firmante.verify(new JcaSimpleSignerInfoVerifierBuilder().
					setProvider(miProvider).build(crt.getKey()));
		} catch (OperatorCreationException e) {
			if(BMdepccg.debccg()) BMdepccg.errformat(this, "en verificaFirma <<%s>>", e.getMessage()).println();
			if(BMdepccg.debccg()) e.printStackTrace(BMdepccg.err);
			BMcriptoException be = new BMcriptoException("No se pudo verificar la firma del sobre");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (CMSException e) {
			if(BMdepccg.debccg()) BMdepccg.errformat(this, "en verificaFirma <<%s>>", e.getMessage()).println();
			if(BMdepccg.debccg()) e.printStackTrace(BMdepccg.err);
			BMcriptoException be = new BMcriptoException("No se pudo verificar la firma del sobre");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		return ret; 
	}
	/**
	 * Cuando se indica en que archivo se quiere alamcenar el contenido.
	 * @param archivo Archivo donde se quiere almacenar.
	 * @throws IOException Cuando ocurre un error al escribir el archivo
	 */
	public void almacena(FileOutputStream archivo) throws IOException {
		// The stream is closed here even though the caller opened it.
		archivo.write(unArchivo.obtenContenidoArchivo());
		archivo.close();
	}
	/**
	 * Cuando se indica el nombre del archivo donde se quiere almacenar la informacion
	 * @param archivo Nombre del archivo donde se almacena
	 * @throws FileNotFoundException Si el archivo no se puede abrir
	 * @throws IOException Si ocurre un error al escribir el archivo
	 */
	public void almacena(String archivo) throws FileNotFoundException, IOException {
		almacena(new FileOutputStream(archivo));
	}
	/**
	 * Obtiene el algoritmo de cifrado
	 * @return Algoritmo utilizado para cifrar el sobre
	 */
	public String obtenAlgoritmoCifrado() {
		return algoritmoCifrado;
	}
	/**
	 * Se usa el algoritmo de cifrado que se indique
	 * @param algoritmo
	 */
	public void usaAlgoritmoCifrado(String algoritmo) {
		// The name and its OID, which generaXsbm encrypts with, change together; an unknown name
		// keeps the current OID.
		algoritmoCifrado = algoritmo;
		if (AlgoritmosWS.wsBMId.containsKey(algoritmo))
			algoritmoCifradooid = AlgoritmosWS.wsBMId.get(algoritmo);
	}
	/**
	 * Obtiene el algoritmo de hash que se usa para firmar el sobre
	 * @return Algoritmo de HASH
	 */
	public String obtenAlgoritmoHash() {
		return algoritmoHash;
	}
	/**
	 * Se usa el algoritmo de HASH que se pasa como parametro 
	 * @param algoritmo
	 */
	public void usaAlgoritmoHash(String algoritmo) {
		algoritmoHash = algoritmo;
		// The signature name is built as hash plus "WithRSAEncryption". For example, "SHA256"
		// gives "SHA256WithRSAEncryption", the same as defaultSign.
		mySign = String.format("%sWithRSAEncryption", algoritmoHash);
	}
	/**
	 * Cuando ya se va a almacenar la informacion firmada y cifrada
	 * @param archivo Donde se va a almacenar la informacion del sobre
	 * @throws IOException Si no se puede almacenar la informacion
	 * @throws BMcriptoException Si hay algun problena al generar el sobre
	 * @throws ParsingException Si hay algun problema al generar el sobre
	 */
	@SuppressWarnings("resource")
	
	public void generaXsbm(FileOutputStream archivo)
	throws IOException, BMcriptoException, ParsingException {
		CMSSignedDataGenerator parteFirma = new CMSSignedDataGenerator();
		ContentSigner oneSigner = null;
		CMSSignedData signedData = null;
		try {
			// If this first build fails, the error is only printed. The build on the next block
			// repeats the attempt and throws.
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(miProvider).build(origenCve.getPrivateKey());
		} catch (OperatorCreationException e) {
			e.printStackTrace();
		}
		try {
			oneSigner = new JcaContentSignerBuilder(mySign).setProvider(miProvider).build(origenCve.getPrivateKey());
			parteFirma.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder(
							new JcaDigestCalculatorProviderBuilder().setProvider(miProvider).build())
					.build(oneSigner, origenCrt.getX509Certificate()));
			// The ArchivoWS encoding is wrapped in an outer DER SEQUENCE so the reader can take
			// element 0 in obtenFirmante.
			CMSTypedData content = new CMSProcessableByteArray(new DERSequence(ASN1Primitive.fromByteArray(unArchivo.obtenCodificacion()).toASN1Primitive()).getEncoded());
			// With true, the content is encapsulated inside the SignedData, so the recipient gets
			// the file and the signature together.
			signedData = parteFirma.generate(content, true);
		} catch (CertificateEncodingException e) {
			if(BMdepccg.debccg()) BMdepccg.errformat(this, "en generaXsbm <<%s>>", e.getMessage()).println();
			if(BMdepccg.debccg()) e.printStackTrace(BMdepccg.err);
			BMcriptoException be = new BMcriptoException("No se pudo generar del sobre");
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (OperatorCreationException e) {
			if(BMdepccg.debccg()) BMdepccg.errformat(this, "en generaXsbm <<%s>>", e.getMessage()).println();
			if(BMdepccg.debccg()) e.printStackTrace(BMdepccg.err);
			BMcriptoException be = new BMcriptoException("No se pudo generar del sobre");
			be.setStackTrace(e.getStackTrace());
			throw be;
		 } catch (CMSException e) {
				if(BMdepccg.debccg()) BMdepccg.errformat(this, "en generaXsbm <<%s>>", e.getMessage()).println();
				if(BMdepccg.debccg()) e.printStackTrace(BMdepccg.err);
				BMcriptoException be = new BMcriptoException("No se pudo generar del sobre");
				be.setStackTrace(e.getStackTrace());
				throw be;
		 }
		CMSEnvelopedDataStreamGenerator cifrado = new CMSEnvelopedDataStreamGenerator();
		// Each certificate becomes a key-transport recipient. Any one of them can open the
		// envelope with its own private key.
		for(X509CertificateBMc unDestino: destinoCrts) {
			try {
				cifrado.addRecipientInfoGenerator(
						new JceKeyTransRecipientInfoGenerator(
								unDestino.getX509Certificate()).setProvider(miProvider));
			} catch (CertificateEncodingException e) {
				if(BMdepccg.debccg()) BMdepccg.errformat(this, "en generaXsbm <<%s>>", e.getMessage()).println();
				if(BMdepccg.debccg()) e.printStackTrace(BMdepccg.err);
				BMcriptoException be = new BMcriptoException("No se pudo generar del sobre");
				be.setStackTrace(e.getStackTrace());
				throw be;
			}
		}
		OutputStream sobre = null;
		try {
			// Opening the stream writes the envelope header into archivo. The content is encrypted
			// with the OID, not the name in algoritmoCifrado.
			sobre = cifrado.open(archivo, 
					new JceCMSContentEncryptorBuilder(algoritmoCifradooid).setProvider(miProvider).build());
		} catch (CMSException e) {
			if(BMdepccg.debccg()) BMdepccg.errformat(this, "en generaXsbm <<%s>>", e.getMessage()).println();
			if(BMdepccg.debccg()) e.printStackTrace(BMdepccg.err);
			BMcriptoException be = new BMcriptoException("No se pudo generar del sobre");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		sobre.write(signedData.getEncoded());
		// Closing finishes the enveloped structure. Without it the output file is left incomplete.
		sobre.close();
		System.gc();
	}
	/**
	 * Cuando se indica el nombre del archivo donde se almacena la informacion del sobre
	 * @param archivo Donde se va almacenar el sobre
	 * @throws FileNotFoundException Si el archivo no se puede abrir
	 * @throws IOException Si ocurre un ERROR al escribir el archivo
	 * @throws BMcriptoException Si ocurre un problema al generarse el sobre
	 * @throws ParsingException
	 */
	public void generaXsbm(String archivo)
	throws FileNotFoundException, IOException, BMcriptoException, ParsingException {
		generaXsbm(new FileOutputStream(archivo));
	}
	/**
	 * Obtiene el nombre del archivo que se indico cuando se creo el sobre
	 * @return Nombre del archivo que se leyó cuando se creo el sobre
	 */
	public String obtenNombreArchivo() {
		// Returns an empty name when there is no file yet, as on a reading instance before
		// obtenFirmante.
		return unArchivo != null ? unArchivo.obtenNombreArchivo() : "";
	}
	/**
	 * Obtiene la informacion del archivo que se indico al crear el sobre 
	 * @return Contenido del archivo que se leyo cuando se creo
	 */
	public byte[] obtenContenidoArchivo() {
		// Returns null under the same condition as obtenNombreArchivo.
		return unArchivo != null ? unArchivo.obtenContenidoArchivo() : null;
	}
	/**
	 * Numero de los certificados de los destinatarios para el sobre
	 * @return Numero de los certificados que pueden leer el sobre
	 */
	public String[] obtenNumCrt() {
		// Null until procesaXsbm has run.
		return numeroCrts;
	}
}
