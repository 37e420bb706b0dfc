/*
 * Encrypts one file for one certificate holder as CMS EnvelopedData and decrypts such a message
 * back into a file. In encrypt mode, a constructor given a certificate loads the plain file into
 * an ArchivoWS, picks AES128 and takes the certificate serial. generaXcbm then writes the
 * envelope, optionally after a call to usaAlgoritmoCifrado. In decrypt mode, a constructor given
 * only a file parses the envelope. The calls must then follow the order procesaXcbm, extraeXcbm
 * with the private key, then almacena or the getters, since each step fills the field the next one
 * reads.
 */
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
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

public class Xcbm{
	private ArchivoWS unArchivo;
	private X509CertificateBMc destinoCrt;
	/**
	 * Set only by the decrypt constructors; generaXcbm works with a local generator of the same
	 * name instead.
	 */
	private CMSEnvelopedData cifrado;
	private String algoritmoCifrado;
	private ASN1ObjectIdentifier algoritmoCifradooid;
	/**
	 * Filled by procesaXcbm; extraeXcbm reads it and throws NullPointerException if called before
	 * that.
	 */
	private RecipientInformation destinatario;
	private Provider miProvider = null;
	/**
	 * Certificate serial, taken from the certificate in encrypt mode and from the recipient
	 * identifier by procesaXcbm in decrypt mode; it stays null in decrypt mode until procesaXcbm
	 * runs.
	 */
	private String numeroCrt;
	
	public Xcbm(File archivo, X509CertificateBMc destinoCrt)throws FileNotFoundException, IOException, ParsingException{
		miProvider = BMcripto.getProvider();
		this.destinoCrt = destinoCrt;
		unArchivo = new ArchivoWS(archivo);
		algoritmoCifradooid = BMidentifier.AES128.getOID();
		algoritmoCifrado = BMidentifier.AES128.getName();
		numeroCrt = destinoCrt.getSerialNumber();
	}
	
	public Xcbm(String archivo, X509CertificateBMc destinoCrt)throws FileNotFoundException, IOException, ParsingException{
		this.destinoCrt = destinoCrt;
		miProvider = BMcripto.getProvider();
		unArchivo = new ArchivoWS(archivo);
		algoritmoCifradooid = BMidentifier.AES128.getOID();
		algoritmoCifrado = BMidentifier.AES128.getName();
		numeroCrt = destinoCrt.getSerialNumber();
	}
	
	public Xcbm(File archivo)throws FileNotFoundException, ParsingException{
		destinoCrt = null;
		miProvider = BMcripto.getProvider();
		try{
			cifrado = new CMSEnvelopedData(new FileInputStream(archivo));
		}catch(CMSException e){
			ParsingException pe = new ParsingException("error decodificar el contenido del archivo");
			pe.setStackTrace(e.getStackTrace());
			throw pe;
		}
		// Holds the dotted OID text read from the message, not a short name; wsBMstr can turn
		// algoritmoCifradooid back into one.
		algoritmoCifrado = cifrado.getEncryptionAlgOID();
		algoritmoCifradooid = new ASN1ObjectIdentifier(algoritmoCifrado);
		unArchivo = null;
	}
	
	public Xcbm(String archivo)throws FileNotFoundException, ParsingException{
		destinoCrt = null;
		miProvider = BMcripto.getProvider();
		try{
			cifrado = new CMSEnvelopedData(new FileInputStream(archivo));
		}catch(CMSException e){
			ParsingException pe = new ParsingException("error decodificar el contenido del archivo");
			pe.setStackTrace(e.getStackTrace());
			throw pe;
		}
		algoritmoCifrado = cifrado.getEncryptionAlgOID();
		algoritmoCifradooid = new ASN1ObjectIdentifier(algoritmoCifrado);
		unArchivo = null;
	}
	
	public String obtenAlgoritmoCifrado(){
		return algoritmoCifrado;
	}
	
	/**
	 * Changes the reported name and the algoritmoCifradooid that generaXcbm encrypts with; an
	 * unknown name keeps the current OID.
	 */
	public void usaAlgoritmoCifrado(String algoritmo){
		algoritmoCifrado = algoritmo;
		if (AlgoritmosWS.wsBMId.containsKey(algoritmo))
			algoritmoCifradooid = AlgoritmosWS.wsBMId.get(algoritmo);
	}
	
	public void generaXcbm(FileOutputStream archivo)throws IOException, BMcriptoException, ParsingException{
		CMSEnvelopedDataStreamGenerator cifrado = new CMSEnvelopedDataStreamGenerator();
		OutputStream auxOut;
		
		try {
			// Key transport to the certificate's public key makes this certificate the single
			// recipient; a certificate encoding failure is rethrown as ParsingException.
			cifrado.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(destinoCrt.getX509Certificate()).setProvider(miProvider));
			auxOut = null;
		} catch (CertificateEncodingException e) {
			if(BMdepccg.debccg()){
				BMdepccg.errformat(this, "en generaXcbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			ParsingException pe =  new ParsingException("error decodificar el contenido del archivo <<"+ e.getMessage() +">>");
			pe.setStackTrace(e.getStackTrace());
			throw pe;
		}
		
		try{
			// Bytes written to auxOut are encrypted under a fresh content key with
			// algoritmoCifradooid and streamed into archivo; a CMSException from building the
			// encryptor is rethrown as BMcriptoException.
			auxOut = cifrado.open(
					archivo, 
					new JceCMSContentEncryptorBuilder(algoritmoCifradooid).setProvider(miProvider).build()
			);
		}catch(CMSException e){
			if(BMdepccg.debccg()){
				BMdepccg.errformat(this, "en generaXcbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("error al cifrar el archivo cifrado <<"+ e.getMessage() +">>");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		// The plaintext is a one-element SEQUENCE wrapping the ArchivoWS encoding, which is the
		// layout extraeXcbm unwraps; close() finishes the envelope, so the output is incomplete
		// without it.
		auxOut.write((new DERSequence((ASN1Primitive.fromByteArray(unArchivo.obtenCodificacion())).toASN1Primitive())).getEncoded());
		auxOut.close();
	}
	
	public void almacena(FileOutputStream archivo)throws IOException{
		// Writes only the content bytes, not the stored name, and closes the caller's stream; in
		// decrypt mode unArchivo is null until extraeXcbm succeeds.
		archivo.write(unArchivo.obtenContenidoArchivo());
		archivo.close();
	}

	public void almacena(String archivo)throws FileNotFoundException, IOException{
		almacena(new FileOutputStream(archivo));
	}

	public void extraeXcbm(PrivateKeyBMc destinoCve)throws BMcriptoException, IOException{
		byte auxtmp[] = null;
		try{
			auxtmp = destinatario.getContent((new JceKeyTransEnvelopedRecipient(destinoCve.getPrivateKey())).setProvider(miProvider));
		}catch(CMSException e){
			if(BMdepccg.debccg()){
				BMdepccg.errformat(this, "en extraeXcbm <<%s>>", e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			BMcriptoException be = new BMcriptoException("error al extraer informaci\u00f3n del archivo cifrado <<"+ e.getMessage() +">>");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		// Takes element 0 of the outer sequence written by generaXcbm and decodes it as the
		// name-and-content sequence.
		unArchivo = new ArchivoWS((DLSequence)((DLSequence)ASN1Primitive.fromByteArray(auxtmp)).getObjectAt(0).toASN1Primitive());
	}

	public void procesaXcbm()throws ParsingException{
		RecipientInformationStore destinatarios = cifrado.getRecipientInfos();
		Collection<?> cDest = destinatarios.getRecipients();
		
		// Zero or several recipients are rejected, which matches the single recipient generaXcbm
		// adds.
		if(cDest.size() != 1)
			throw new ParsingException("No es archivo Xcbm");
		Iterator<?> itDest = cDest.iterator();
		destinatario = (RecipientInformation) itDest.next();
		// Only key-transport recipients are expected; any other recipient kind makes this cast
		// throw ClassCastException.
		KeyTransRecipientId destinatarioJ = (KeyTransRecipientId)destinatario.getRID();

		// Each byte of the two's-complement serial becomes one character, so serial 258 gives
		// bytes 01 02 and the two characters U+0001 U+0002, not decimal or hex text.
		numeroCrt = new String((destinatarioJ.getSerialNumber()).toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}
	
	public void generaXcbm(String archivo)throws IOException, BMcriptoException, ParsingException{
		generaXcbm(new FileOutputStream(archivo));
	}
	
	public String obtenNombreArchivo(){
		// In decrypt mode there is no file before extraeXcbm, so the name is empty here and the
		// content below is null.
		return (unArchivo != null)?unArchivo.obtenNombreArchivo():"";
	}
	
	public byte[] obtenContenidoArchivo(){
		return (unArchivo != null)?unArchivo.obtenContenidoArchivo():null;
	}
	
	public String obtenNumeroCert(){
		return numeroCrt;
	}
}
