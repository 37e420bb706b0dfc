package org.valtavex.ies.webSec.wsFile.wsSecureFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SimpleTimeZone;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.DeprecatedHash4SigningException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.SignerMismatchException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.ies.webSec.formatos.AlgoritmosWS;
import org.valtavex.ies.webSec.wsFile.BasicWSFile;
import org.valtavex.ies.webSec.wsFile.WSFiles;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class WSxfbm {
	private static DateFormat df;
	private final String fmt=
		"Firmante %d de %d.\n"+
		"\tSerie del certificado: %s.\n"+
		"\tTitular: %s.\n"+
		"\tFecha y hora de firma del documento: %s\n"+
		"\tFirma:%s\n";
	static {
		// A FULL date and time format fixed to GMT, shared by every instance as the default for
		// getSignatureInfoStr().
		df=DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
		df.setTimeZone(new SimpleTimeZone(0,"GMT"));
	}
	private Coder myCoder;
	private CMSSignedDataParser sp; //parser del documento
	private SignerInformationStore signers; //los firmantes del documento
	private WSFiles myFiles;
	private boolean isParsed;
	private ArrayList<String> serialNumbers;
	private Hashtable<String,String> mySubjectName;
	private Hashtable<String,Boolean> myVerificationStatus;
	private Hashtable<String,Date> myCertificateValidityEndDate;
	private Hashtable<String,SignerInformation> mySigners;
	private Hashtable<String,ArrayList<Date>> mySigningTime;
	private ArrayList<SignerInfoGenerator> addOneByOneSigners;
	private boolean noAddedSigner;
	private String mySign;
	private String myHash;
	private File addedSignatureFile;
	private byte[] addedSignatureFileOnMemory;
	private boolean originalFile;
	private File xfbmOF;
	private FileInputStream xfbmOFIS;
	private InputStream xfbmOIS;
	private byte[] tmpBuf;
	private String hashAlgorithm,hashAlgorithms[];
	private Provider myProvider;
	/*
	 * Flujo abierto sobre el archivo original cuando la instancia se construye a partir de un File;
	 * se mantiene abierto hasta que se invoca closeOriginalFile().
	 */
	private FileInputStream auxFileInputStream;
	/**
	 * Builds the instance from a file on disk. The stream stays open until closeOriginalFile() or
	 * a signing call closes it.
	 */
	public WSxfbm(File xfbmFile) throws BMcriptoException, IOException {
		auxFileInputStream=new FileInputStream(xfbmFile);
		initWSxfbm(auxFileInputStream);
		// This is set after initWSxfbm because initWSxfbm always sets originalFile to false.
		originalFile=true;
		xfbmOF=xfbmFile;
		// initWSxfbm put this FileInputStream in xfbmOIS. It is moved to xfbmOFIS and xfbmOIS is
		// cleared, so signing takes the reopen-the-file branch instead of reset().
		xfbmOFIS=(FileInputStream) xfbmOIS;
		xfbmOIS=null;
	}
	public WSxfbm(InputStream xfbmFile) throws BMcriptoException, IOException {
		auxFileInputStream=null;
		initWSxfbm(xfbmFile);
	}
	/**
	 * Closes the stream opened by the File constructor. Calling it again, or on an instance built
	 * from an InputStream, does nothing.
	 */
	public void closeOriginalFile() {
		try {
			if(null!=auxFileInputStream) {
				auxFileInputStream.close();
				auxFileInputStream=null;
			}
		} catch(Exception e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de cerrar el archivo seguro WS <<%s>>.",e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
		}
	}
	public void initWSxfbm(InputStream xfbmFile) throws BMcriptoException, IOException {
		myProvider=BMcripto.getProvider();
		hashAlgorithm=null; //se inicializan los valores para la obtención de algoritmos
		hashAlgorithms=null;
		try {			
			//Por lo pronto usamos constantes para la codificacion
			tmpBuf=new byte[32768];
			myCoder=new Coder(Coder.CODES.RAW,Coder.CODES.B64);			
			serialNumbers=new ArrayList<String>();
			mySubjectName=new Hashtable<String,String>();
			myVerificationStatus=new Hashtable<String,Boolean>(); 
			myCertificateValidityEndDate=new Hashtable<String,Date>();
			mySigners=new Hashtable<String,SignerInformation>();
			mySigningTime=new Hashtable<String,ArrayList<Date>>();
			originalFile=false;
			xfbmOF=null;
			xfbmOIS=xfbmFile;
			
			// The mark lets addSignature and replaceSignature call reset() and read this stream
			// again from the start. The limit of Integer.MAX_VALUE means the whole document can be
			// read before the mark expires. The stream must support mark and reset, or the later
			// reset() throws.
			xfbmOIS.mark(Integer.MAX_VALUE);
			noAddedSigner=true;
			myHash="SHA256"; //el default
			isParsed=false;
			addOneByOneSigners=null;
			addedSignatureFile=null;
			addedSignatureFileOnMemory=null;
			// The parser reads the content lazily. Nothing is consumed until parse() or a signing
			// method asks for the signed content.
			sp = new CMSSignedDataParser( new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build(),new BufferedInputStream(xfbmFile));
		} catch (OperatorCreationException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de decodificar el archivo seguro WS");
			e.printStackTrace(BMdepccg.err);
			BMcriptoException bme=new BMcriptoException(String.format("Error al tratar de decodificar el archivo seguro WS <<%s>>",e.getMessage()));
			bme.setStackTrace(e.getStackTrace());
			throw bme;
		} catch(CMSException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de decodificar el archivo seguro WS");
			e.printStackTrace(BMdepccg.err);
			BMcriptoException bme=new BMcriptoException(String.format("Error al tratar de decodificar el archivo seguro WS <<%s>>",e.getMessage()));
			bme.setStackTrace(e.getStackTrace());
			throw bme;
		} catch (Exception e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"en Xfbm <<%s>>",e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
			BMcriptoException bme=new BMcriptoException(String.format("Error al agregar un firmante <<%s>>",e.getMessage()));
			bme.setStackTrace(e.getStackTrace());
			throw bme;
		}
		// Starts with no files; parse() fills this from the signed content.
		myFiles=new WSFiles(new File[0]);
	}
	/*
	 * Se usa el método que proporciona java para renombrar
	 *  @param newFile Nuevo nombre del archivo
	 *  @return se retorna el mismo resultado que java.io.File.rename que regresa un booleano
	 *  @see java.io.File.renameTo
	 */
	public boolean renameOriginalFileTo(File newFile) {
		// The open input stream is closed before renaming so the file is not held open during
		// renameTo.
		if(null==xfbmOF)
			return false;
		else
			try {
				xfbmOFIS.close();
			} catch (IOException e) {
				BMdepccg.outformat(BMdepccg.MEDIANO,this,"No se pudo cerrar el archivo original para ser renombrado");
				e.printStackTrace(BMdepccg.out);
				return false;
			}
		return xfbmOF.renameTo(newFile);
	}
	/*
	 * Se usa el método que proporciona java para renombrar
	 *  @param newFile Nuevo nombre del archivo
	 *  @return se retorna el mismo resultado que java.io.File.rename que regresa un booleano
	 *  @see java.io.File.renameTo
	 */
	public boolean renameAddedSignatureFileTo(File newFile) {
		if(null==addedSignatureFile)
			return false;
		return addedSignatureFile.renameTo(newFile);
	}
	/**
	 * Cambia la función hash usada para firmar.
	 * @param hash El nombre de la función hash a considerar, no debe estar en la lista de funciones depreccadas 
	 * @return true si se cambió el algoritmo, false en otro caso.
	 */
	public boolean setHashAlgoritm(String hash) {
		// The check uses the upper-cased name, but myHash keeps the name exactly as the caller
		// passed it.
		boolean ret=AlgoritmosWS.wsBMId.containsKey(hash.toUpperCase());
		if(ret) {
			myHash=hash;
		}
		return ret;
	}
	/**
	 * agregar información de un firmante, para ser incluida al momento de generar la firma ...
	 * @param cve
	 * @param crt
	 * @throws BMcriptoException 
	 */
	public void addSigner(PrivateKeyBMc cve, X509CertificateBMc crt) throws BMcriptoException {
		BMdepccg.outformat(BMdepccg.ENORME,this,"[en addSigner] por agragar a un firmante: <<%s>>, <<%s>>\n",crt.getSerialNumber(),crt.getSubjectName());
		// The list is created on the first signer only. Later calls append to it, and
		// addSignature(boolean) returns false until at least one signer exists.
		if(noAddedSigner) {
			noAddedSigner=false;
			addOneByOneSigners=new ArrayList<SignerInfoGenerator>();
		}
		// Builds a JCA signature name from the configured hash and the key algorithm, for example
		// "SHA256" and "RSA" give "SHA256WithRSA". A later setHashAlgoritm only affects signers
		// added after it.
		mySign=String.format("%sWith%s",myHash,cve.getAlgorithm());
		try {
			addOneByOneSigners.add(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build()).build(new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(cve.getPrivateKey()), crt.getX509Certificate()));
		} catch (CertificateEncodingException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al agregar un firmante");
			e.printStackTrace(BMdepccg.err);
			BMcriptoException bme=new BMcriptoException(String.format("Error al agregar un firmante <<%s>>",e.getMessage()));
			bme.setStackTrace(e.getStackTrace());
			throw bme;
		} catch(OperatorCreationException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al agregar un firmante");
			e.printStackTrace(BMdepccg.err);
			BMcriptoException bme=new BMcriptoException(String.format("Error al agregar un firmante <<%s>>",e.getMessage()));
			bme.setStackTrace(e.getStackTrace());
			throw bme;
		} catch (Exception e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"en Xfbm <<%s>>",e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
			BMcriptoException bme=new BMcriptoException(String.format("Error al agregar un firmante <<%s>>",e.getMessage()));
			bme.setStackTrace(e.getStackTrace());
			throw bme;
		}
		String sN=crt.getSerialNumber();
		BMdepccg.outformat(BMdepccg.ENORME,this,"[en addSigner] por agragar los valores correspondientes a las tablas para <<%s>>...\n",sN);
		serialNumbers.add(sN);
		mySubjectName.put(sN,crt.getSubjectName());
		myCertificateValidityEndDate.put(sN, crt.getNotAfter());
		// The status recorded here is the result of the key and certificate check, not a
		// verification of the document's signature.
		myVerificationStatus.put(sN, cve.checkKeys(crt));
	}
	/**
	 * agregar una firma a la lista de quienes firman el archivo.
	 *  hasta este momento se mantiene el archivo original y se arroja una
	 *  versión fxfbm en un archivo aparte.
	 *  @param cve de tipo PrivateKeyBMc que contiene la llave privada del firmante
	 *  @param crt de tipo X509CertificateBMc que contiene el certificado del firmante 
	 *  @param addedSignatureOnMemory define si esta firma se debe quedar en memoria (true), o en disco (false).
	 *  @return true si se pudo agregar la firma correctamente
	 *  @throws BMcriptoException
	 */
	public boolean addSignature(PrivateKeyBMc cve, X509CertificateBMc crt, boolean addedSignatureOnMemory) throws BMcriptoException, IOException {
		addSigner(cve,crt); //primero se agrega el firmante ...
		return addSignature(addedSignatureOnMemory);
	}
	/**
	 * agregar una firma a la lista de quienes firman el archivo.
	 *  hasta este momento se mantiene el archivo original y se arroja una
	 *  versión fxfbm en un archivo aparte.
	 *  se asume que la genereación de la firma trabaja en disco, y no en memoria.
	 *  @param cve de tipo PrivateKeyBMc que contiene la llave privada del firmante
	 *  @param crt de tipo X509CertificateBMc que contiene el certificado del firmante 
	 *  @return true si se pudo agregar la firma correctamente
	 *  @throws BMcriptoException
	 */
	public boolean addSignature(PrivateKeyBMc cve, X509CertificateBMc crt) throws BMcriptoException, IOException {
		addSigner(cve,crt); //primero se agrega el firmante ...
		return addSignature(false);
	}
	/**
	 * Agrega una firma (llave privada y certificado) que se habia agregado previamente.
	 * @return true si se pudo agregar correctamente
	 */
	public boolean addSignature() throws IOException {
		return addSignature(false);
	}
	/**
	 * Agrega una firma (llave privada y certificado) que se habia agregado previamente.
	 * @param addedSignatureOnMemory define si se desea guardar el archivo resultante en memoria, 
	 * o en disco
	 * @return true si se pudo agregar correctamente
	 * @see WSxfbm.addSignature
	 */
	public boolean addSignature(boolean addedSignatureOnMemory) throws IOException {
		if(noAddedSigner)
			return false;
		//preparar la salida que se debe regresar ...
		OutputStream output;
		if(addedSignatureOnMemory) {
			output=new ByteArrayOutputStream();
			addedSignatureFile=null;
		} else {
			// Each call creates a new temporary file and replaces the reference to the one before.
			// Earlier files are not deleted here.
			addedSignatureFile=File.createTempFile("wstmp_", ".xfbm");
			output=new FileOutputStream(addedSignatureFile);
			addedSignatureFileOnMemory=null;
		}
		CMSSignedDataStreamGenerator signGen=new CMSSignedDataStreamGenerator();
		// signers is only filled by parse(), so parse() must run before this call. The existing
		// signer infos are copied, so the output keeps every earlier signature.
		signGen.addSigners(signers); //los firmantes ya existentes
		BMdepccg.outformat(BMdepccg.ENORME,this,"Numero de firmantes antes de añadir una firma: %d y el supuesto numero de firmantes a añadir: %d\n",signers.size(),addOneByOneSigners.size());
		// Every signer queued through addSigner since this instance was built is added here.
		// Calling this again signs with all of them again, not just the newest one.
		for(SignerInfoGenerator oneSigner:addOneByOneSigners.toArray(new SignerInfoGenerator[0])) {
			signGen.addSignerInfoGenerator(oneSigner); //agregar al nuevo firmante que se acaba de agregar ...
			BMdepccg.outformat(BMdepccg.ENORME,this,"Numero de certificado: %s\n",new String(oneSigner.getAssociatedCertificate().getSerialNumber().toByteArray()));
		}
		//abriendo el source
		OutputStream salidaFirmada=signGen.open(output,true);
		InputStream xfbmFile;
		// A FileInputStream cannot be reset, so the file is reopened to read the signed content
		// from its first byte.
		if(originalFile) {
			xfbmOFIS.close();
			xfbmOFIS=new FileInputStream(xfbmOF);
			xfbmFile=xfbmOFIS;
		} else {
			xfbmOIS.reset();
			xfbmFile=xfbmOIS;
		}
		try {
			// A new parser is needed because the one built at construction or used by parse() has
			// already consumed its stream.
			sp = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build(), new BufferedInputStream(xfbmFile));
		} catch (OperatorCreationException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error en la decodificación del documento firmado <<%s>>",e.getMessage());
			e.printStackTrace(BMdepccg.err);
			xfbmFile.close();
			return false;
		} catch(CMSException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error en la decodificación del documento firmado <<%s>>",e.getMessage());
			e.printStackTrace(BMdepccg.err);
			return false;
		} catch (Exception e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"en Xfbm <<%s>>",e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
			return false;
		}
		CMSTypedStream contenidoCMS=sp.getSignedContent();
		InputStream contenido=contenidoCMS.getContentStream();
		int l;
		// read returns -1 at the end of the stream. With a 32768-byte buffer it never returns 0
		// before the end, so the loop copies every byte.
		while((l = contenido.read(tmpBuf)) > 0) {
			salidaFirmada.write(tmpBuf, 0, l);
		}
		// Draining consumes any content left over, so the parser can move on to the signer infos
		// that follow the content.
		contenidoCMS.drain();
		// Closing the signed stream first writes the signer infos. output must still be open at
		// that point, and the bytes are only complete once both are closed.
		salidaFirmada.close();
		output.close();
		if(addedSignatureOnMemory) {
			// The result in memory is taken only after output is closed. The result file is
			// deleted from the previous mode by the earlier null assignment.
			addedSignatureFileOnMemory=((ByteArrayOutputStream) output).toByteArray();
		} else if(originalFile) {
			xfbmOFIS.close();
		}
		return true;		
	}
	/**
	 * reemplazar la firma que sea valida con cve, crt. La idea es que este método sea invocado
	 * despues de haber llamado a parse()
	 * El nuevo firmante queda en disco, y no en memoria
	 * @param cve
	 * @param crt
	 * @return true si todo salió adecuadamente
	 * @throws BMcriptoException
	 * @throws IOException 
	 */
	public boolean replaceSignature(PrivateKeyBMc cve,X509CertificateBMc crt) throws BMcriptoException, IOException {
		return replaceSignature(cve,crt,false);
	}
	/**
	 * reemplazar la firma que sea valida con cve, crt. La idea es que este método sea invocado
	 * despues de haber llamado a parse()
	 * @param cve
	 * @param crt
	 * @param replaceSignatureOnMemory define si se desea arrojar el resultado del reemplazo en memoria, o disco
	 * @return true si todo salió adecuadamente
	 * @throws BMcriptoException
	 * @throws IOException 
	 */
	public boolean replaceSignature(PrivateKeyBMc cve,X509CertificateBMc crt, boolean replaceSignatureOnMemory) throws BMcriptoException, IOException {
		//preparar la salida que se debe regresar ...
		OutputStream output;
		if(replaceSignatureOnMemory) {
			output=new ByteArrayOutputStream();
			addedSignatureFile=null;
		} else {
			addedSignatureFile=File.createTempFile("wstmp_", ".xfbm");
			output=new FileOutputStream(addedSignatureFile);
			addedSignatureFileOnMemory=null;
		}
		//preparar a la nueva firma
		mySign=String.format("%sWith%s",myHash,cve.getAlgorithm());
		ContentSigner oneSigner=null;
		// Unlike addSignature, the earlier signer infos are not added here. The output carries
		// only the new signer over the same content.
		CMSSignedDataStreamGenerator signGen=new CMSSignedDataStreamGenerator();
		try {
			oneSigner=new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(cve.getPrivateKey());
			signGen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build()).build(oneSigner, crt.getX509Certificate())); //los firmantes nuevos
		} catch (OperatorCreationException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"en Xfbm <<%s>>",e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
			output.close();
			return false;
		} catch (CertificateEncodingException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"en Xfbm <<%s>>",e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
			return false;
		} catch (Exception e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"en Xfbm <<%s>>",e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
			return false;
		}
		//ahora hay que firmar con ello
		//abriendo el source
		OutputStream salidaFirmada=signGen.open(output,true);
		InputStream xfbmFile;
		if(originalFile) {
			xfbmOFIS.close();
			//el reset no funciona con este tipo de streams ...
			xfbmOFIS=new FileInputStream(xfbmOF);
			xfbmFile=xfbmOFIS;
		} else {
			xfbmOIS.reset();
			xfbmFile=xfbmOIS;
		}
		try {
			sp = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider(myProvider).build(), new BufferedInputStream(xfbmFile));
		} catch (OperatorCreationException e) {
			xfbmFile.close();
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error en la decodificación del documento firmado <<%s>>",e.getMessage());
			e.printStackTrace(BMdepccg.err);
			return false;
		} catch(CMSException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error en la decodificación del documento firmado <<%s>>",e.getMessage());
			e.printStackTrace(BMdepccg.err);
			return false;
		} catch (Exception e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"en Xfbm <<%s>>",e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
			return false;
		}
		CMSTypedStream contenidoCMS=sp.getSignedContent();
		InputStream contenido=contenidoCMS.getContentStream();
		int l;
		while((l = contenido.read(tmpBuf)) > 0) {
			salidaFirmada.write(tmpBuf, 0, l);
		}		
		contenidoCMS.drain();
		salidaFirmada.close();
		output.close();
		if(replaceSignatureOnMemory) {
			addedSignatureFileOnMemory=((ByteArrayOutputStream) output).toByteArray();
		} else if(originalFile) {
			xfbmOFIS.close();
		}
		//y al final borramos todas las estructuras que hayamos usado
		String sN=crt.getSerialNumber();
		// After a replacement the tables describe only the new certificate, keyed by its serial
		// number. serialNumbers and mySigners stay empty until the result is parsed again.
		serialNumbers.clear();
		mySubjectName.clear();
		myVerificationStatus.clear();
		myCertificateValidityEndDate.clear();
		mySigners.clear();
		mySigningTime.clear();
		mySubjectName.put(sN, crt.getSubjectName());
		myVerificationStatus.put(sN, cve.checkKeys(crt));
		myCertificateValidityEndDate.put(sN, crt.getNotAfter());
		return true;
	}
	/**
	 * Arrojar la dirección del archivo que se generó al agregar una firma,
	 * esto es de mucha utilidad cuando no hay parse(), y por lo tanto
	 *  no se puede acceder a los archivos que contiene de esa manera
	 *  @return null si no hay archivo de entrada, o no se ha generado el archivo
	 *  con la firma agregada
	 */
	public File getAddedSignatureFile() {
		return addedSignatureFile;
	}
	/**
	 * Arrojar la dirección del archivo original
	 *  @return null si no hay archivo de entrada
	 */
	public File getOriginalFile() {
		return xfbmOF;
	}
	/**
	 * arrojar el archivo con la firma agregada, pero que residia en memoria
	 * @return null si no se agregó la firma
	 */
	public byte[] getAddedSignatureFileOnMemory() {
		return addedSignatureFileOnMemory;
	}
	/**
	 * Para al proceso de parse(), donde se graban los
	 * archivos para ser consultados posteriormente,
	 * esto es útil cuando queremos independizar e lciclo
	 * de vida de la instancia del archivo firmado
	 * @param tmpPathStr
	 */
	public void setTmpPath(String tmpPathStr) {
		myFiles.setTmpPath(new File(tmpPathStr));
	}
	/**
	 * Para al proceso de parse(), donde se graban los
	 * archivos para ser consultados posteriormente,
	 * esto es útil cuando queremos independizar e lciclo
	 * de vida de la instancia del archivo firmado
	 * @param tmpPath
	 */
	public void setTmpPath(File tmpPath) {
		myFiles.setTmpPath(tmpPath);
	}
	public boolean isParsed() {
		return isParsed;
	}
	public void parse() throws IOException, BMcriptoException {
		parse(false);
	}
	/**
	 * Desglosar el archivo firmado 
	 * @param leaveOnMemory si estas se quedarán en memoria, o en disco, antes de limpiar el directorio temporal
	 * @throws IOException
	 * @throws BMcriptoException 
	 */
	public void parse(boolean leaveOnMemory) throws IOException, BMcriptoException {
		// parse() runs only once per instance. Later calls keep the files and signer tables from
		// the first run.
		if(!isParsed) {
			CMSTypedStream contenidoCMS=sp.getSignedContent();
			InputStream contenido=contenidoCMS.getContentStream();
			boolean res;
			if(leaveOnMemory) {
				res=!myFiles.readWSFilesOnMemory(contenido);
			} else {
				res=!myFiles.readWSFiles(contenido);
			}
			// The content has to be fully consumed before getSignerInfos can read the signer infos
			// that follow it in the stream.
			contenidoCMS.drain();
			if(res) {
				BMdepccg.outformat(BMdepccg.MEDIANO, this, "El contenido no tiene la especificación del WS");
				throw new BMcriptoException("El contenido no tiene la especificación del WS");
			}
			//buscamos ahora al firmante ... hay que ponerlo ...
			try {
				signers=sp.getSignerInfos();
				Iterator<?> it=signers.getSigners().iterator();
				while(it.hasNext()) {
					SignerInformation signer=(SignerInformation) it.next();
					// The key is the serial number's two's-complement bytes turned into a String.
					// verify looks signers up with crt.getSerialNumber(), so both must give the
					// same text for a match.
					String sN=new String(signer.getSID().getSerialNumber().toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
					serialNumbers.add(sN);
					mySigners.put(sN, signer);
					/*Hay que extraer los tiempos de firma de cada firmante ...*/
					Attribute signingTime=signer.getSignedAttributes().get(CMSAttributes.signingTime);
					//bien, si viene la firma --y deberia--, ponerla ...
					//sin tiempo de firma no se registra entrada: Hashtable no admite valores null
					if(null!=signingTime) {
						Enumeration<?> en=signingTime.getAttrValues().getObjects();
						ArrayList<Date> auxD=new ArrayList<Date>();
						while(en.hasMoreElements()) {
							Object obj=en.nextElement();
							// Only UTCTime values are collected. Any other time encoding is
							// skipped, which can leave the list empty.
							if(obj instanceof ASN1UTCTime) {
								auxD.add(((ASN1UTCTime) obj).getDate());
							} else if(obj instanceof DERUTCTime) {
								auxD.add(((DERUTCTime) obj).getDate());
							}
						} 
						mySigningTime.put(sN, auxD);
					}
				}
			} catch (CMSException e) {
				BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de decodificar el archivo seguro WS");
				e.printStackTrace(BMdepccg.err);
				BMcriptoException bme=new BMcriptoException(String.format("Error al tratar de decodificar el archivo seguro WS <<%s>>",e.getMessage()));
				bme.setStackTrace(e.getStackTrace());
				throw bme;
			} catch (ParseException e) {
				BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de decodificar el archivo seguro WS");
				e.printStackTrace(BMdepccg.err);
				BMcriptoException bme=new BMcriptoException(String.format("Error al tratar de decodificar el archivo seguro WS <<%s>>",e.getMessage()));
				bme.setStackTrace(e.getStackTrace());
				throw bme;
			}
			isParsed=true;
		}
	}
	/**
	 * Los tiempos de firmado 
	 * @return null si el archivo no ha sido desglosado; en caso de no haber tiempos de firma para algún firmante, su elemento en la tabla será null
	 */	
	public Hashtable<String,ArrayList<Date>> getSigningTime() {
		// The table holds only signers that had a signing-time attribute, so get() returns null
		// for the others.
		return (isParsed)?mySigningTime:null;
	}
	public ArrayList<BasicWSFile> getFiles() {
		return (isParsed)?myFiles.getFiles():null;
	}
	/**
	 * Ver los números de serie identificadores de quienes han firmado.
	 * @return
	 * @throws BMcriptoException
	 */
	public ArrayList<String> getSerialNumbers() throws BMcriptoException {
		// Holds serial numbers from addSigner and from parse() in the order they were added. It is
		// not guarded by isParsed.
		return serialNumbers;
	}
	/**
	 * Se verifica la validez de la firma de uno de los signantes, se debe tomar en cuenta
	 * 1. que el firmante exista realmente (verificar el número de serie).
	 * 2. si se verifica adecuadamente el mensaje firmado.
	 * @param crt Objeto tipo X509CertificateBMc que contiene las llaves del posible firmante
	 * @return <i>true</i> si la firma es válida, y <i>false</i> en cualquier otro caso.
	 * @throws BMcriptoException si ocurre algún error
	 */
	public boolean verify (X509CertificateBMc crt) throws BMcriptoException, SignerMismatchException, DeprecatedHash4SigningException {
		boolean ret;
		//se busca por numero de serie porque los firmantes se identifican con getSID
		String sN = crt.getSerialNumber();
		SignerInformation signer=mySigners.get(sN);
		if(null==signer) 
			throw new SignerMismatchException("Certificado "+crt.getSerialNumber()+" no perteneciente a los firmantes");
		// The old entries are removed before verifying. If an exception is thrown, this signer has
		// no entries left in the three tables.
		myCertificateValidityEndDate.remove(sN);
		mySubjectName.remove(sN);
		myVerificationStatus.remove(sN);
		try {
			/*
			 * Un hash en desuso no debería ser recibido
			 */
			hashAlgorithm=signer.getDigestAlgorithmID().getAlgorithm().getId();
			// A deprecated hash makes verification fail with an exception before any signature
			// check, while hashAlgorithm still records the OID.
			if(BMcripto.isHashDeprecated4Signing(signer.getDigestAlgorithmID())) {
				String HashStr=signer.getDigestAlgorithmID().getAlgorithm().getId();
				if(BMdepccg.debccg() && BMdepccg.getLevel()>=BMdepccg.PESADO) {
					BMdepccg.outformat(this,"WSxfbm.verify: La funcion hash <<%s>> se considera obsoleta",HashStr==null?"no encontrada":HashStr).println();
				}
				throw new DeprecatedHash4SigningException(String.format("La funcion hash <<%s>> se considera obsoleta",HashStr==null?"no encontrada":HashStr));
			}		
			ret=signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(myProvider).build(crt.getKey()));
		} catch (OperatorCreationException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de verificar el archivo firmado WS");
			e.printStackTrace(BMdepccg.err);
			BMcriptoException bme=new BMcriptoException(String.format("Error al tratar de verificar el archivo firmado WS <<%s>>",e.getMessage()));
			bme.setStackTrace(e.getStackTrace());
			throw bme;
		} catch(CMSException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de verificar el archivo firmado WS");
			e.printStackTrace(BMdepccg.err);
			BMcriptoException bme=new BMcriptoException(String.format("Error al tratar de verificar el archivo firmado WS <<%s>>",e.getMessage()));
			bme.setStackTrace(e.getStackTrace());
			throw bme;
		}
		myCertificateValidityEndDate.put(sN, crt.getNotAfter());
		mySubjectName.put(sN, crt.getSubjectName());
		myVerificationStatus.put(sN, ret);
		return ret;
	}
	/**
	 * Se verifica la validez de la firma de uno de los signantes, se debe tomar en cuenta
	 * 1. que los firmantes existan realmente (verificar el número de serie).
	 * 2. si se verifica adecuadamente el mensaje firmado.
	 * @param crts Objetos tipo X509CertificateBMc que contienen las llaves de los posibles firmantes
	 * @return <i>true</i> si cada una de las firmas es válida, y <i>false</i> en cualquier otro caso.
	 * El último lugar indica el estado de la verificación de todo el conjunto ...
	 * @throws BMcriptoException si ocurre algún error
	 */
	public boolean[] verify (X509CertificateBMc[] crts) throws BMcriptoException, SignerMismatchException {
		// The array has one extra slot for the overall result. For example, with 2 certificates
		// ret has length 3, and ret[2] is true only if ret[0] and ret[1] are both true.
		boolean ret[]=new boolean[crts.length+1];
		boolean aux=true;
		hashAlgorithms=new String[crts.length];
		for(int i=0,l=crts.length;i<l;i++) {
			String sN=crts[i].getSerialNumber();
			hashAlgorithms[i]=null;
			SignerInformation signer=mySigners.get(sN);
			// A certificate that matches no signer counts as a failure here instead of throwing.
			// Its hashAlgorithms entry stays null.
			if(null==signer) {
				ret[i]=false;
				aux=false;
			} else {
				myCertificateValidityEndDate.remove(sN);
				mySubjectName.remove(sN);
				myVerificationStatus.remove(sN);
				try {
					hashAlgorithms[i]=signer.getDigestAlgorithmID().getAlgorithm().getId();
					if(BMcripto.isHashDeprecated4Signing(signer.getDigestAlgorithmID())) {
						String HashStr=signer.getDigestAlgorithmID().getAlgorithm().getId();
						if(BMdepccg.debccg() && BMdepccg.getLevel()>=BMdepccg.PESADO) {
							BMdepccg.outformat(this,"WSxfbm.verify: La funcion hash <<%s>> se considera obsoleta",HashStr==null?"no encontrada":HashStr).println();
						}
						// In this overload a deprecated hash only marks this certificate false.
						// The loop goes on with the rest.
						ret[i]=false;
					} else {
						ret[i]=signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(myProvider).build(crts[i].getKey()));
					}
				} catch (OperatorCreationException e) {
					BMdepccg.outformat(BMdepccg.MEDIANO,this,"Error al tratar de verificar el archivo firmado WS con el crt <<%s>>:<<%s>>",crts[i].getSerialNumber(),e.getMessage()).println();
					e.printStackTrace(BMdepccg.out);
					ret[i]=false;
				} catch(CMSException e) {
					BMdepccg.outformat(BMdepccg.MEDIANO,this,"Error al tratar de verificar el archivo firmado WS con el crt <<%s>>:<<%s>>",crts[i].getSerialNumber(),e.getMessage()).println();
					e.printStackTrace(BMdepccg.out);
					ret[i]=false;
				}
				// aux starts as true, so an empty crts array gives a one-element result of {true}.
				aux=aux&&ret[i];
				myCertificateValidityEndDate.put(sN, crts[i].getNotAfter());
				mySubjectName.put(sN, crts[i].getSubjectName());
				myVerificationStatus.put(sN, ret[i]);
			}
		}
		ret[ret.length-1]=aux;
		return ret;
	}
	
	public String getSignatureInfoStr() {
		return getSignatureInfoStr(df);
	}
	/**
	 * obtiene una presentación respecto a la información asociada a la signatureInfo
	 * @return
	 */
	public String getSignatureInfoStr(DateFormat df) {
		// Before parse() there are no signer tables, so a fixed message is returned instead of
		// signer details.
		if(!isParsed)
			return "fbmx no desglosado.";
		String ret="";
		try {
			String sN;
			// The signer infos are read again from the current parser, which after a signing call
			// is the one built over the source document.
			signers=sp.getSignerInfos();
			Iterator<?> it=signers.getSigners().iterator();
			int contador=1,total=signers.size();
			ret+="DATOS DE LA FIRMA ELECTRÓNICA:\n";
			while(it.hasNext()) {
				SignerInformation signer=(SignerInformation) it.next();
				sN=new String(signer.getSID().getSerialNumber().toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
				// Name and time show "No verificado" when the table has no entry (or no date) for
				// the serial number. The signature bytes are encoded with myCoder, which is set up for
				// raw-to-Base64.
				ret+=String.format(fmt,contador++,total,sN,mySubjectName.containsKey(sN)?mySubjectName.get(sN):"No verificado",mySigningTime.containsKey(sN)&&!mySigningTime.get(sN).isEmpty()?df.format(mySigningTime.get(sN).get(0)):"No verificado",new String(myCoder.bin2encode(signer.getSignature())));				
			}
		} catch (CMSException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de obtener la representacion en texto de las firmas del archivo firmado WS <<%s>>",e.getMessage());
			e.printStackTrace(BMdepccg.err);
		} catch (IOException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al tratar de obtener la representacion en texto de las firmas del archivo firmado WS <<%s>>",e.getMessage());
			e.printStackTrace(BMdepccg.err);			
		}
		ret+="Esta es la representación visual de la firma electrónica del documento digital correspondiente.\n\n"+
				"La verificación de la firma electrónica respectiva se debe realizar mediante los mecanismos establecidos.\n"+
				"";
		return ret;
	}
	/**
	 * Obtiene el algoritmo user para generar el hash
	 * @return el nombre del algoritmo utilizado, o null, si no hay un algoritmo único
	 * @see verify(X509CertificateBMc)
	 */
	public String getHashAlgorithm() {
		return hashAlgorithm;
	}
	/**
	 * obtiene los algoritmos seguidos por la función hash, cuando se está verificando a más de un firmante
	 * @return null si no aplica para el caso cuando se verifica a un firmante, o un arreglo
	 * con los nombres de los algoritmos hash obtenidos, o null, según lo usado por algún firmante
	 */
	public String[] getHashAlgorithms() {
		return hashAlgorithms;
	}
}
