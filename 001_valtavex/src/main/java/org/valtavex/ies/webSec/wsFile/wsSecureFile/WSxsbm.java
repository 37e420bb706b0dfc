/*
 * Opens a CMS enveloped message whose plaintext is itself a CMS signed message that wraps a WS
 * file bundle, the reverse of what WSxsbmGenerator writes. The constructor reads only the envelope
 * header and indexes recipients by serial-number key. parse then decrypts with one recipient's
 * private key, spools the plaintext to memory or to a temp file, reads the signed content into a
 * WSFiles, and indexes the signers and their signing times. verify, getFiles and getSigningTime
 * rely on state that parse fills, so parse must succeed first.
 */
package org.valtavex.ies.webSec.wsFile.wsSecureFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.DeprecatedHash4SigningException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.SignerMismatchException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.ies.webSec.wsFile.BasicWSFile;
import org.valtavex.ies.webSec.wsFile.WSFiles;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class WSxsbm {

	/**
	 * Holds the extracted files. It starts empty in the constructor and is filled by parse through
	 * readWSFiles or readWSFilesOnMemory, and its temp path decides where the decrypted spool file
	 * goes.
	 */
	private WSFiles myFiles;
	/**
	 * Set only at the end of a fully successful parse; once it is set, later parse calls return
	 * true at once and ignore the key and certificate given.
	 */
	private boolean isParsed;
	/**
	 * Holds recipient serial keys after construction and is replaced by signer serial keys when
	 * parse reaches the signer step, so getRecipentSerialNumbers and getSignersSerialNumbers
	 * return this same list.
	 */
	private ArrayList<String>serialNumbers;
	private Hashtable<String,RecipientInformation>myRecipients;
	/**
	 * Copy buffer of 32768 bytes (1024*32), reused for spooling the decrypted content.
	 */
	private byte []tmpBuf;
	/**
	 * Temporary spool file for the decrypted signed message, used only when parse runs with
	 * onMemory false and deleted once parsing completes.
	 */
	private File signedFile;
	private SignerInformationStore signers;
	private Hashtable<String,SignerInformation>mySigners;
	/**
	 * Maps each signer serial key to the UTC times found in that signer's signing-time attribute.
	 */
	private Hashtable<String,ArrayList<Date>>mySigningTime;
	/**
	 * encryptionAlgorithm is set by the constructor from the envelope, and hashAlgorithm is set
	 * only by verify from the checked signer's digest; hashAlgorithm stays null until verify runs.
	 */
	private String hashAlgorithm, encryptionAlgorithm;
	private Provider myProvider=BMcripto.getProvider();

	/**
	 * Delegates to the stream constructor, which reads only as far as the recipient infos.
	 */
	public WSxsbm(File xsbmFile) throws BMcriptoException,IOException,ParsingException{
		this(new FileInputStream(xsbmFile));
	}

	/**
	 * Reads the envelope header only. The encrypted body is read later from this same stream, when
	 * parse asks a stored recipient for its content stream.
	 */
	public WSxsbm(InputStream xsbmFile) throws BMcriptoException,IOException,ParsingException{
		encryptionAlgorithm=null;
		hashAlgorithm=null;
		try{
			tmpBuf=new byte[1024*32];
			mySigningTime=new Hashtable<String, ArrayList<Date>>();
			isParsed=false;
			serialNumbers=new ArrayList<String>();
			myRecipients=new Hashtable<String,RecipientInformation>();
			// SE LEE EL CONTENIDO CIFRADO COMO CMS Y SE RECUPERAN LOS DESTINATARIOS
			CMSEnvelopedDataParser ep=new CMSEnvelopedDataParser(new BufferedInputStream(xsbmFile));
			RecipientInformationStore destinatarios=ep.getRecipientInfos();
			// Content encryption algorithm OID, exposed through getEncryptionAlgorithm.
			encryptionAlgorithm=ep.getEncryptionAlgOID();
			Collection<?>cDest=destinatarios.getRecipients();
			Iterator<?>itDest=cDest.iterator();
			// SE RECORREN LOS DESTINATARIOS EN EL CANDADO
			while(itDest.hasNext()){
				RecipientInformation destinatario=(RecipientInformation)itDest.next();
				// SOLO SE UBICAN LOS DESTINATARIOS POR SU NUMERO DE SERIE Y SE ALMACENAN
				KeyTransRecipientId destinatarioJ=(KeyTransRecipientId)destinatario.getRID();
				// Recipients are keyed by the raw bytes of the BigInteger serial number read as a
				// String in the ISO-8859-1 charset, so lookups in parse must present a key built the
				// same way.
				String SN=new String(destinatarioJ.getSerialNumber().toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
				serialNumbers.add(SN);
				myRecipients.put(SN,destinatario);
			}
		}catch(CMSException e){
			// Every CMS decoding failure is logged and rethrown as BMcriptoException, carrying the
			// original message and stack trace; the same pattern repeats in parse and verify.
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de decodificar el archivo seguro WS");
			e.printStackTrace(BMdepccg.err);
			BMcriptoException bme=
					new BMcriptoException(String.format("Error al tratar de " +
							"decodificar el archivo seguro WS <<%s>>",
							e.getMessage()));
			bme.setStackTrace(e.getStackTrace());
			throw bme;
		}
		// Created only after the envelope header is read, with no files, so it serves as the
		// holder that parse fills and as the owner of the temp path.
		myFiles=new WSFiles(new File[0]);
	}

	/**
	 * Affects only parse with onMemory false, which creates its spool file in this directory.
	 */
	public void setTmpPath(String tmpPathStr){
		myFiles.setTmpPath(new File(tmpPathStr));
	}

	public void setTmpPath(File tmpPath){
		myFiles.setTmpPath(tmpPath);
	}

	public String getTmpPath(){
		return myFiles.getTmpPath().getAbsolutePath();
	}

	/**
	 * Returns the live list rather than a copy: before parse it holds recipient keys, after parse
	 * it holds signer keys.
	 */
	public ArrayList<String> getRecipentSerialNumbers(){
		return serialNumbers;
	}

	/**
	 * Same as parse with onMemory false, so the decrypted content goes through a temporary file.
	 */
	public boolean parse(PrivateKeyBMc cve,X509CertificateBMc crt)
			throws BMcriptoException,IOException{
		return parse(cve,crt,false);
	}

	/**
	 * Returns false only when crt is not among the recipients; decryption and format failures
	 * throw instead. The order is fixed: decrypt and spool the signed message, parse it as CMS
	 * signed data, read the WS files from its content, drain it, then read the signer infos.
	 */
	public boolean parse(PrivateKeyBMc cve,X509CertificateBMc crt,boolean onMemory)
			throws BMcriptoException,IOException{

		if(!isParsed){
			CMSTypedStream contenidoCMS=null;
			// The lookup works only if crt.getSerialNumber() yields the same key string the
			// constructor built.
			RecipientInformation destinatario=myRecipients.get(crt.getSerialNumber());

			// SI EL CERTIFICADO NO DE UN DESTINATARIO NO SE PUEDEN VER LOS CONTENIDOS
			if(destinatario==null)
				return false;

			try{
				// SE LEE EL STREAM DE BYTES MEDIANTE LA LLAVE DE SESION CIFRADA
				// CON LA LLAVE PUBLICA DEL CERTIFICADO RECEPTOR
				contenidoCMS=destinatario
						.getContentStream(new JceKeyTransEnvelopedRecipient(
								cve.getPrivateKey()).setProvider(myProvider));
			}catch (CMSException e) {
				BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de decodificar el archivo seguro WS");
				e.printStackTrace(BMdepccg.err);
				BMcriptoException bme=
						new BMcriptoException(String.format("Error al tratar de " +
								"decodificar el archivo seguro WS <<%s>>",
								e.getMessage()));
				bme.setStackTrace(e.getStackTrace());
				throw bme;
			}catch(IOException e){
				BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de decodificar el archivo seguro WS");
				e.printStackTrace(BMdepccg.err);
				BMcriptoException bme=
						new BMcriptoException(String.format("Error al tratar de " +
								"decodificar el archivo seguro WS <<%s>>",
								e.getMessage()));
				bme.setStackTrace(e.getStackTrace());
				throw bme;
			}

			InputStream contenido=contenidoCMS.getContentStream();
			
			OutputStream output;

			if (onMemory){
				output=new ByteArrayOutputStream();
			}
			else{
				// The spool file lives under the WSFiles temp path; with onMemory true the whole
				// decrypted message is held in a byte array instead.
				signedFile=File.createTempFile("wstmp_sbm",".xfbm",myFiles.getTmpPath());
				output=new FileOutputStream(signedFile);
			}

			// SE VACIA EL CONTENIDO DESCIFRADO A MEMORIA O A TEMPORAL
			int l;
			// read returns -1 at end of stream, which ends the loop; each chunk is at most 32768
			// bytes.
			while((l=contenido.read(tmpBuf))>0){
				output.write(tmpBuf,0,l);
			}

			// Draining consumes whatever the envelope stream still holds, so decryption reaches
			// its end before the stream is closed.
			contenidoCMS.drain();
			contenido.close();
			output.close();

			InputStream inputaux;
			// Reopens the spooled bytes as input for the signed-data parser, because the decrypted
			// stream can be read only once.
			if (onMemory) inputaux=
					new ByteArrayInputStream(((ByteArrayOutputStream)output).toByteArray());
			else inputaux= new FileInputStream(signedFile);

			CMSSignedDataParser sp=null;

			try{
				sp =new CMSSignedDataParser(
						new JcaDigestCalculatorProviderBuilder()
								.setProvider(myProvider).build(),
						new BufferedInputStream(inputaux));
			}catch(OperatorCreationException e){
				BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de decodificar el archivo seguro WS");
				e.printStackTrace(BMdepccg.err);
				BMcriptoException bme=
						new BMcriptoException(String.format("Error al tratar de " +
								"decodificar el archivo seguro WS <<%s>>",
								e.getMessage()));
				bme.setStackTrace(e.getStackTrace());
				throw bme;
			}catch(CMSException e){
				BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de decodificar el archivo seguro WS");
				e.printStackTrace(BMdepccg.err);
				BMcriptoException bme=
						new BMcriptoException(String.format("Error al tratar de " +
								"decodificar el archivo seguro WS <<%s>>",
								e.getMessage()));
				bme.setStackTrace(e.getStackTrace());
				throw bme;
			}

			contenidoCMS=sp.getSignedContent();
			contenido=contenidoCMS.getContentStream();

			boolean res;
			if (onMemory){
				// The WSFiles readers return true on success, so res is true when the content does
				// not follow the WS layout.
				res=!myFiles.readWSFilesOnMemory(contenido);
			}
			else{
				res=!myFiles.readWSFiles(contenido);
			}

			// The drain must come before getSignerInfos. The streaming parser computes digests
			// while the content is read and exposes the signer infos only after that.
			contenidoCMS.drain();
			if(res){
				BMdepccg.outformat(BMdepccg.MEDIANO,this,"El contenido no tiene la especificación del WS");
				throw new BMcriptoException("El contenido no tiene la especificación del WS");
			}
			try{
				signers=sp.getSignerInfos();
				// Both collections are sized by the signer count; serialNumbers is replaced here,
				// which drops the recipient keys.
				mySigners=new Hashtable<String, SignerInformation>(sp.getSignerInfos().size());
				serialNumbers=new ArrayList<String>(sp.getSignerInfos().size());
				Iterator<?>it=signers.getSigners().iterator();
				while(it.hasNext()){
					SignerInformation signer=(SignerInformation)it.next();
					// Signer keys use the same ISO-8859-1 byte-string encoding as recipient keys,
					// so verify can look them up with crt.getSerialNumber().
					String sN=new String(signer.getSID().getSerialNumber().toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
					serialNumbers.add(sN);
					mySigners.put(sN,signer);

					Attribute signingTime=signer.getSignedAttributes().get(CMSAttributes.signingTime);
					// A signer without a signing-time attribute gets no entry: Hashtable takes no
					// null values.
					if(signingTime!=null){
						Enumeration<?> en=signingTime.getAttrValues().getObjects();
						ArrayList<Date> auxD=new ArrayList<Date>();
						while(en.hasMoreElements()){
							Object obj=en.nextElement();
							// ASN1UTCTime.getDate can throw ParseException, which is handled
							// below. Values of any other type are skipped, so the list may be
							// empty.
							if(obj instanceof ASN1UTCTime)
								auxD.add(((ASN1UTCTime)obj).getDate());
							else if(obj instanceof DERUTCTime)
								auxD.add(((DERUTCTime)obj).getDate());
						}
						mySigningTime.put(sN, auxD);
					}
				}
			}catch(CMSException e){
				BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de decodificar el archivo seguro WS");
				e.printStackTrace(BMdepccg.err);
				BMcriptoException bme=
						new BMcriptoException(String.format("Error al tratar de " +
								"decodificar el archivo seguro WS <<%s>>",
								e.getMessage()));
				bme.setStackTrace(e.getStackTrace());
				throw bme;
			}catch (ParseException e){
				BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de decodificar el archivo seguro WS");
				e.printStackTrace(BMdepccg.err);
				BMcriptoException bme=
						new BMcriptoException(String.format("Error al tratar de " +
								"decodificar el archivo seguro WS <<%s>>",
								e.getMessage()));
				bme.setStackTrace(e.getStackTrace());
				throw bme;
			}

			// Set only after every step has succeeded; a thrown exception leaves isParsed false,
			// so a later call starts over.
			isParsed=true;
			if (!onMemory){
				// The spool file is deleted only here, after the signed-data parser has finished
				// with it.
				inputaux.close();
				signedFile.delete();
			}
		}

		return true;
	}

	/**
	 * Returns null until parse succeeds; signers without a signing-time attribute have no key in
	 * the table.
	 */
	public Hashtable<String,ArrayList<Date>>getSigningTime(){
		if(isParsed)
			return mySigningTime;
		return null;
	}

	public ArrayList<BasicWSFile> getFiles(){
		return isParsed?myFiles.getFiles():null;
	}

	/**
	 * Meaningful only after parse, since before it the list holds recipient keys.
	 */
	public ArrayList<String>getSignersSerialNumbers()
			throws BMcriptoException{
		return serialNumbers;
	}

	/**
	 * Needs a prior successful parse, which builds mySigners. It throws SignerMismatchException
	 * when crt's serial key matches no signer, and DeprecatedHash4SigningException when the
	 * signer's digest is on the deprecated list. Otherwise it returns the result of checking the
	 * signature with crt's public key.
	 */
	public boolean verify(X509CertificateBMc crt)
			throws BMcriptoException,
			SignerMismatchException,
			DeprecatedHash4SigningException{
		SignerInformation signer=mySigners.get(crt.getSerialNumber());

		if(signer==null)
			throw new SignerMismatchException(
					"Certificado "+crt.getSerialNumber()+" no "+
							"perteneciente a los firmantes");

		try{
			// Recorded before the deprecation check, so getHashAlgorithm reports the digest even
			// when verify throws.
			hashAlgorithm = signer.getDigestAlgorithmID().getAlgorithm().getId();
			if(BMcripto.isHashDeprecated4Signing(signer.getDigestAlgorithmID().getAlgorithm())) {
				String HashStr=signer.getDigestAlgorithmID().getAlgorithm().getId();
				if (BMdepccg.debccg() && BMdepccg.getLevel()>=BMdepccg.PESADO)
					BMdepccg.outformat(this, "WSxsbm.verify: La funcion hash <<%s>> se considera obsoleta",
							HashStr==null?"no encontrada":HashStr).println();
				throw new DeprecatedHash4SigningException(String.format("La funcion hash <<%s>> se considera obsoleta",
						HashStr==null?"no encontrada":HashStr));
			}
			return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(myProvider).build(crt.getKey()));
		}catch(OperatorCreationException e){
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de verificar el archivo firmado WS");
			e.printStackTrace(BMdepccg.err);
			BMcriptoException bme=new BMcriptoException(String.format("Error al tratar de " +
					"verificar el archivo firmado WS <<%s>>",
					e.getMessage()));
			bme.setStackTrace(e.getStackTrace());
			throw bme;
		}catch(CMSException e){
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de verificar el archivo firmado WS");
			e.printStackTrace(BMdepccg.err);
			BMcriptoException bme=new BMcriptoException(String.format("Error al tratar de " +
					"verificar el archivo firmado WS <<%s>>",
					e.getMessage()));
			bme.setStackTrace(e.getStackTrace());
			throw bme;
		}
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}
}
