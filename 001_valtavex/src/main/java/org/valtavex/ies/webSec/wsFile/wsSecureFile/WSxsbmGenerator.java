/*
 * Builds a secure WS file. The files given to setFiles are written into a CMS signed message made
 * with the signer's key, and that signed message is then wrapped in a CMS enveloped message that
 * each given recipient certificate can open. setFiles must be called before setTmpPath or
 * generate, because both use the WSFiles it creates. The signed intermediate is held in memory for
 * stream output, or spooled to a temp file once generate(File) has been used, and is then copied
 * into the encrypting stream.
 */
package org.valtavex.ies.webSec.wsFile.wsSecureFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.ies.webSec.formatos.AlgoritmosWS;
import org.valtavex.ies.webSec.wsFile.WSFiles;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Genera un archivo seguro con tecnologia de servicios web
 * 
 */
public class WSxsbmGenerator{
  
  /**
   * Created by setFiles; it stays null until then.
   */
  private WSFiles aux;
  private PrivateKeyBMc cve;
  private X509CertificateBMc crt;
  /**
   * JCA signature algorithm name, made of the hash plus the key's algorithm; for example, SHA256
   * with a key whose algorithm is RSA gives SHA256WithRSA.
   */
  private String mySign;
  /**
   * Content encryption OID: AES128 by default, or the value chosen through setEncryptAlgorithm.
   */
  private ASN1ObjectIdentifier oidEncryption;
  private File addedSignatureFile;
  /**
   * Starts true. generate(File) switches it to false and nothing sets it back, so later stream
   * generate calls on the same object also spool to a temp file.
   */
  private boolean onMemory;
  private byte []tmpBuf;
  private Provider myProvider=BMcripto.getProvider();

  /**
   * Rejects a private key that does not match the certificate, since that certificate goes into
   * the signer info built in generate.
   */
  public WSxsbmGenerator(PrivateKeyBMc cve,X509CertificateBMc crt)
                                                 throws BMcriptoException{
    this.cve=cve;
    this.crt=crt;
    if(!cve.checkKeys(crt))
      throw new BMcriptoException("La clave privada no corresponde con el certificado");
    tmpBuf=new byte[1024*32];
    mySign=String.format("%sWith%s",
                        "SHA256",
                        cve.getAlgorithm());
    oidEncryption=BMidentifier.AES128.getOID();
    onMemory=true;
  }

  public boolean setEncryptAlgorithm(String encrypt){
    // The name is uppercased before lookup, and unknown names fall back to AES128 instead of
    // failing.
    oidEncryption=AlgoritmosWS.wsBMId.get(encrypt.toUpperCase());
    if(oidEncryption==null)
      oidEncryption=BMidentifier.AES128.getOID();
    return oidEncryption!=null;
  }

  public String getEncryptAlgorithm(){
	return AlgoritmosWS.wsBMstr.get(this.oidEncryption);
  }

  public boolean setHashAlgorithm(String hash){
    // Validity is checked against the uppercased name, but the signature name is built from hash
    // as given; when accepted, "sha512" yields "sha512With" plus the key algorithm.
    boolean ret=AlgoritmosWS.wsBMId.containsKey(hash.toUpperCase());
    if(ret)
      mySign=String.format("%sWith%s",hash,cve.getAlgorithm());
    return ret;
  }

  public String getSignAlgorithm(){
    return mySign;
  }

  /**
   * Logs the error and returns false when WSFiles rejects the files with an IOException; aux then
   * keeps its previous value.
   */
  public boolean setFiles(File ... myFiles){
    try{
      aux=new WSFiles(myFiles);
      return true; 
    }catch(IOException e){
      BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al intentar considerar los %d archivos en setFiles <<%s>>",
                          myFiles!=null?myFiles.length:-1,
                          e.getMessage())
              .println();
      e.printStackTrace(BMdepccg.err);
    }
    return false;
  }

  /**
   * Same as above, for the mixed argument list passed on to WSFiles.
   */
  public boolean setFiles(Object ... myNameAndContentFiles){
    try{
      aux=new WSFiles(myNameAndContentFiles);
      return true;
	}catch(IOException e){
	  BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al intentar considerar los %d elementos en setFiles(myNameAndContentFiles) <<%s>>",
	                      myNameAndContentFiles!=null?myNameAndContentFiles.length:-1,
	                      e.getMessage())
	          .println();
	  e.printStackTrace(BMdepccg.err);
	}
    return false;
  }

  public void setTmpPath(String tmpPathStr){
    aux.setTmpPath(new File(tmpPathStr));
  }

  public void setTmpPath(File tmpPath){
    aux.setTmpPath(tmpPath);
  }

  /**
   * Forces temp-file spooling for the signed intermediate, writes the envelope into output, and
   * returns whatever the stream version returns.
   */
  public boolean generate(File output,ArrayList<X509CertificateBMc>crts)
                          throws IOException{
    boolean ret=false;
    FileOutputStream auxOutput=new FileOutputStream(output);
    try{
      onMemory=false;
      ret=generate(auxOutput,crts);
      auxOutput.close();
    }catch(FileNotFoundException e){
      BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al intentar generar el archivo de salida %s <<%s>>",
                          output.getAbsolutePath(),
                          e.getMessage())
              .println();
      e.printStackTrace(BMdepccg.err);
    }
    return ret;
  }

  public boolean generate(OutputStream output,
		  	  ArrayList<X509CertificateBMc>crts)
	                  throws IOException{

    // Without recipients nothing is written and false is returned.
    if(crts.size()<=0){
      return false;
    }

    //  CMS IS THE TECHNOLOGY USED TO ENCRYPT THE SIGNED FILE
    OutputStream outputaux=null;
    //  THE SIGNED CONTENT IS KEPT ON MEMORY
    if(onMemory){
      outputaux=new ByteArrayOutputStream();
    }else{
      //  WHEN A FILE IS GENERATED THE SIGNED CONTENT IS STORED
      //  ON A TEMPORARY FILE
      addedSignatureFile=File.createTempFile("wstmp_sbm",".xfbm",aux.getTmpPath());
      outputaux=new FileOutputStream(addedSignatureFile);
    }
    
    //  ADDING SIGNATURE GENERATOR 
    CMSSignedDataStreamGenerator signGen=new CMSSignedDataStreamGenerator();    
    ContentSigner oneSigner=null;
    
    try{
      oneSigner=new JcaContentSignerBuilder(mySign)
                      .setProvider(myProvider)
                      .build(cve.getPrivateKey());

      signGen
        .addSignerInfoGenerator(
           new JcaSignerInfoGeneratorBuilder
              (new JcaDigestCalculatorProviderBuilder()
                      .setProvider(myProvider)
                      .build())
                       .build(oneSigner,crt.getX509Certificate()) );

    }catch(OperatorCreationException e){
      BMdepccg.errformat(BMdepccg.MEDIANO,this,"en Xsbm <<%s>>",
                         e.getMessage())
              .println();
      e.printStackTrace(BMdepccg.err);
      outputaux.close();
      return false;
    }catch(CertificateEncodingException e){
      BMdepccg.errformat(BMdepccg.MEDIANO,this,"en Xsbm <<%s>>",
                         e.getMessage())
              .println();
      e.printStackTrace(BMdepccg.err);
      outputaux.close();
      return false;
    }
    	  
    // The second argument encapsulates the content, so the signed message carries the WS files
    // themselves rather than a detached signature.
    OutputStream salidaFirmada=signGen.open(outputaux,true);
    aux.writeWSFiles(salidaFirmada);	  

    // Closing the signer stream writes the signer infos; this must happen before outputaux is read
    // back below.
    salidaFirmada.close();
    outputaux.close();
    InputStream inputaux=null;

    if(onMemory){
      inputaux= new ByteArrayInputStream(((ByteArrayOutputStream)outputaux).toByteArray());
    }else{
      inputaux= new FileInputStream(addedSignatureFile);
    }
    
    CMSEnvelopedDataStreamGenerator encGen=new CMSEnvelopedDataStreamGenerator();
    RecipientInfoGenerator oneRecipient=null;
    OutputStream salidaCifrada=null;
    
    try{
      // Inside this loop crt is the recipient certificate, which shadows the signer field. Each
      // recipient gets the content key wrapped with its own public key.
      for(X509CertificateBMc crt:crts.toArray(new X509CertificateBMc[0])){
        oneRecipient=new JceKeyTransRecipientInfoGenerator
                            (crt.getX509Certificate())
                                 .setProvider(myProvider);
  
        encGen.addRecipientInfoGenerator(oneRecipient);  
      }
      
      // Opening the envelope writes its header to output before any content; the encryptor is
      // built for oidEncryption.
      salidaCifrada=encGen.open(output, new JceCMSContentEncryptorBuilder(oidEncryption)
                                                 .setProvider(myProvider)
                                                 .build());
    }catch(CertificateEncodingException e){
      BMdepccg.errformat(BMdepccg.MEDIANO,this,"en Xsbm <<%s>>",
                         e.getMessage())
              .println();
      e.printStackTrace(BMdepccg.err);
      outputaux.close();
      return false;
    }catch(CMSException e){
      BMdepccg.errformat(BMdepccg.MEDIANO,this,"en Xsbm <<%s>>",
                         e.getMessage())
              .println();
      e.printStackTrace(BMdepccg.err);
      outputaux.close();
      return false;
    }

    int l;
    // Copies the whole signed message into the encrypting stream, at most 32768 bytes at a time.
    while((l=inputaux.read(tmpBuf))>0)
      salidaCifrada.write(tmpBuf,0,l);
    // Closing salidaCifrada finishes the encryption. output is closed as well, so callers cannot
    // append to it afterwards.
    salidaCifrada.close();
    output.close();
    inputaux.close();
    if(!onMemory)
      addedSignatureFile.delete();

    return true;
  }
}
