/*
 * Builds a signed container for one file and writes it next to the input as name plus .fbm. It
 * reads the whole file and takes the signer's common name and optional email from the certificate
 * subject. It then signs the file name, path, content and signer fields with SHA-256 and encodes
 * everything as SEQUENCE { SEQUENCE {name, path}, content, SET { SEQUENCE { SEQUENCE {signer name,
 * serial}, email, signature } } }. FBM and Firmante read the fields back by position in this same
 * order.
 */
package org.valtavex.ies.webSec.formatos.obsoletos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.SignatureBMc;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;

public class CreaFBM
{
  private CreaFBM()
  {
  }

  public static void ahora(X509CertificateBMc crtFirmante,PrivateKeyBMc cveFirmante,String rutaArchivo,String nombreArchivo)
  throws IOException,BMcriptoException,B64FormatException,HEXFormatException
  {
    File archivo;
    long lArchivo;
    byte[] contenidoArchivo;
    FileInputStream porLeer;

    byte[] nombreFirmanteBytes;
    String auxDN,auxCN;
    byte[] numeroSerieFirmanteBytes;
    String auxE;
    byte[] emailFirmanteBytes;
    SignatureBMc tmpFirma;
    byte[] firma;

    DEROctetString derNombreArchivo;
    DEROctetString derRutaArchivo;
    DEROctetString derContenidoArchivo;

    DEROctetString derNombreFirmante;
    DEROctetString derNumeroSerieFirmante;
    DEROctetString derEmailFirmante;
    DEROctetString derFirma;

    ASN1EncodableVector asn1NombreArchivo;
    ASN1EncodableVector asn1DatosUnFirmante;
    ASN1EncodableVector asn1UnFirmante;

    DERSequence derSeqNombreArchivo;
    DERSequence derSeqDatosUnFirmante;
    DERSequence derSeqUnFirmante;

    DERSet derSetFirmantes;

    ASN1EncodableVector formatoFBM;
    DERSequence derCreaFBM;
    FileOutputStream creaFBM;
    int laux;


    archivo=new File(rutaArchivo+File.separator+nombreArchivo);
    lArchivo=archivo.length();


    // The int cast caps the file at Integer.MAX_VALUE bytes. The whole content is kept in memory
    // and later embedded in the output.
    contenidoArchivo=new byte[(int)lArchivo];
    porLeer=new FileInputStream(archivo);
    porLeer.read(contenidoArchivo);
    porLeer.close();

    

    auxDN=crtFirmante.getX509Certificate().getSubjectDN().getName();
    // The subject must contain CN=, otherwise indexOf returns -1 and substring throws.
    // substring(3) drops the prefix and the first comma ends the value, so "CN=Svc, O=Org" yields
    // "Svc".
    auxCN=auxDN.substring(auxDN.indexOf("CN="));
    laux=auxCN.indexOf(',');
    if(laux>0)auxCN=auxCN.substring(3,laux);
    else auxCN=auxCN.substring(3);

    // Email is optional. Without E= it becomes the empty string, which is still signed and stored
    // as an empty octet string. Otherwise substring(2) strips "E=" and the value ends at the next
    // comma.
    laux=auxDN.indexOf("E=");
    if(laux<0)auxE="";
    else
    {
      auxE=auxDN.substring(laux);
      laux=auxE.indexOf(',');
      if(laux>0)auxE=auxE.substring(2,laux);
      else auxE=auxE.substring(2);
    }

    nombreFirmanteBytes=auxCN.getBytes();

    
    // The serial is kept as the BigInteger's two's-complement bytes, not as decimal text.
    numeroSerieFirmanteBytes=crtFirmante.getX509Certificate().getSerialNumber().toByteArray();

    emailFirmanteBytes=auxE.getBytes();

    // Init makes the file name the first signed chunk, and the Update calls append path, content,
    // signer name, serial and email. FBM.verificaFirma feeds the same chunks in the same order, so
    // changing the order here breaks verification.
    tmpFirma=new SignatureBMc(Coder.CODES.RAW,Coder.CODES.RAW);
    tmpFirma.setDigestAlgorithm("SHA-256");
    tmpFirma.Init(cveFirmante,nombreArchivo.getBytes());

    //aniade rutaArchivo
    tmpFirma.Update(rutaArchivo.getBytes());
    //aniade contenidoArchivo
    tmpFirma.Update(contenidoArchivo);
    //aniade nombreFirmanteBytes
    tmpFirma.Update(nombreFirmanteBytes);
    //aniade numeroSerieFirmanteBytes
    tmpFirma.Update(numeroSerieFirmanteBytes);
    //aniade emailFirmanteBytes
    tmpFirma.Update(emailFirmanteBytes);

    firma=tmpFirma.End();

    derNombreArchivo=new DEROctetString(nombreArchivo.getBytes());

    derRutaArchivo=new DEROctetString(rutaArchivo.getBytes());

    derContenidoArchivo=new DEROctetString(contenidoArchivo);

    derNombreFirmante=new DEROctetString(nombreFirmanteBytes);

    derNumeroSerieFirmante=new DEROctetString(numeroSerieFirmanteBytes);

    derEmailFirmante=new DEROctetString(emailFirmanteBytes);

    derFirma=new DEROctetString(firma);

    asn1NombreArchivo=new ASN1EncodableVector();
    asn1NombreArchivo.add(derNombreArchivo);asn1NombreArchivo.add(derRutaArchivo);//Nombre de Archivo

    asn1DatosUnFirmante=new ASN1EncodableVector();
    asn1DatosUnFirmante.add(derNombreFirmante);asn1DatosUnFirmante.add(derNumeroSerieFirmante);//Datos de un Firmante

    derSeqNombreArchivo=new DERSequence(asn1NombreArchivo);

    derSeqDatosUnFirmante=new DERSequence(asn1DatosUnFirmante);

    asn1UnFirmante=new ASN1EncodableVector();
    // Holds the signer's data, email and signature. The set below contains only this one signer,
    // although FBM reads any number of entries.
    asn1UnFirmante.add(derSeqDatosUnFirmante);asn1UnFirmante.add(derEmailFirmante);asn1UnFirmante.add(derFirma);//Un Firmante

    derSeqUnFirmante=new DERSequence(asn1UnFirmante);

    derSetFirmantes=new DERSet(derSeqUnFirmante);//Firmantes

    formatoFBM=new ASN1EncodableVector();
    formatoFBM.add(derSeqNombreArchivo);formatoFBM.add(derContenidoArchivo);formatoFBM.add(derSetFirmantes);//Un FBM

    derCreaFBM=new DERSequence(formatoFBM);

    // FileOutputStream replaces any existing .fbm file of the same name.
    creaFBM=new FileOutputStream(rutaArchivo+File.separator+nombreArchivo+".fbm");
    creaFBM.write(derCreaFBM.getEncoded());
    creaFBM.close();

  }
}
