package org.valtavex.ies.webSec.formatos.obsoletos;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.DeprecatedHash4SigningException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.VerificationBMc;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;

/**
* Encargada de recuperar la Informacion contenida e informacion del firmante de un archivo con extension FBM.
*
*/
public class FBM
{
  /**
  * Nombre del Archivo incluido en el FBM.
  */
  private String nombreArchivo;
  /**
  * Ruta del Archivo incluido en el FBM.
  */
  private String rutaArchivo;
  /**
  * Numero de Firmantes del FBM.
  */
  private int nFirmantes;
  /**
  * Firmantes del FBM.
  */
  private Firmante[] unFirmante;
  /**
  * Contenido del Archivo incluido en el FBM.
  */
  private byte[] contenidoArchivo;
  //ASN1 primitive
  ASN1Primitive derArchivo;


  /**
  * Metodo constructor de la clase.
  * Inicializa los flujos y los arreglos utilizados.
  *
  * @param archivoFBM El nombre del archivo a recuperar.
  * @exception IOException Es posible que ocurra una excepcion de entrada/salida al leer los datos del FBM.
  */
  public FBM(String archivoFBM) throws IOException
  {
    // Expects exactly the layout CreaFBM writes. Any other structure fails with ClassCastException
    // or an index error, not a checked exception.
    ASN1InputStream AIS;
    ASN1Primitive derFBM;
    ASN1Primitive derO;

    AIS=new ASN1InputStream(new FileInputStream(archivoFBM));
    // Only the first DER object is read, and any trailing bytes are ignored.
    derFBM=AIS.readObject();
    
    //derArchivo
    derArchivo=((DLSequence)derFBM).getObjectAt(0).toASN1Primitive();
    //contenidoArchivo
    contenidoArchivo=((DEROctetString)((DLSequence)derFBM).getObjectAt(1).toASN1Primitive()).getOctets();

    //firmantesDer
    derO=((DLSequence)derFBM).getObjectAt(2).toASN1Primitive();

    // Name and path are decoded with the default charset. verificaFirma re-encodes these Strings,
    // so bytes that do not survive that round trip will not verify.
    nombreArchivo=new String(((DEROctetString)(((DLSequence)derArchivo).getObjectAt(0).toASN1Primitive())).getOctets());
    rutaArchivo=new String(((DEROctetString)(((DLSequence)derArchivo).getObjectAt(1).toASN1Primitive())).getOctets());

    

    // The SET may hold any number of signers, including zero.
    nFirmantes=((DLSet)derO).size();
    unFirmante=new Firmante[nFirmantes];

    for(int i=0;i<nFirmantes;i+=1)
    {
      unFirmante[i]=new Firmante((DLSequence)((DLSet)derO).getObjectAt(i).toASN1Primitive());
    }
    AIS.close();
  }

  /**
  * Obtiene el numero de firmantes del archivo FBM.
  *
  * @return El numero de Firmantes del archivo FBM.
  */
  public int obtenNumFirmantes()
  {
    return nFirmantes;
  }

  /**
  * Obtiene el nombre del archivo original.
  *
  * @return El nombre del archivo original.
  */
  public String obtenNombreArchivo()
  {
    return nombreArchivo;
  }

  /**
  * Obtiene el contenido del archivo FBM.
  *
  * @return el contenido del archivo FBM.
  */
  public byte[] obtenContenidoArchivo()
  {
    return contenidoArchivo;
  }

  /**
  * Obtiene la ruta del archivo original.
  *
  * @return la ruta del archivo.
  */
  public String obtenRutaArchivo()
  {
    return rutaArchivo;
  }

  /**
  * Obtiene el nombre del firmante.
  *
  * @param indice Posicion del firmante en el archivo FBM.
  * @return cadena con el nombre completo del firmante.
  */
  public String obtenNombreFirmante(int indice)
  {
    // indice must be from 0 to obtenNumFirmantes()-1, otherwise an ArrayIndexOutOfBoundsException
    // is thrown.
    return unFirmante[indice].obtenNombreFirmante();
  }

  /**
  * Obtiene el numero de serie del certificado del firmante.
  *
  * @param indice Posicion del firmante en el archivo FBM.
  * @return cadena con el numero de serie del certificado del firmante.
  */
  public String obtenNumeroSerieFirmante(int indice)
  {
    return unFirmante[indice].obtenNumeroSerieFirmante();
  }


  /**
  * Obtiene la dircci\u00f3n email del firmante.
  *
  * @param indice Posicion del firmante en el archivo FBM.
  * @return cadena con la direccion email del firmante.
  */
  public String obtenEmailFirmante(int indice)
  {
    return unFirmante[indice].obtenEmailFirmante();
  }

  /**
  * Valida la firma de un archivo FBM.
  *
  * @param crt el certificado del firmante.
  * @param indice Posicion del firmante en el archivo FBM.
  * @return True si la firma es v\u00e1lida o en caso contrario False.
  * @exception IOException Es posible que ocurra una excepcion de entrada/salida al verificar la firma.
  * @exception B64FormatException Existe un error con el formato de alguna cadena BASE64.
  * @exception BMcriptoException Contiene algun error que impidio verificar la firma.
  * @exception DeprecatedHash4SigningException Existe un error de tipo Deprecated con algun hash que impidio verificar la firma.
  */
  public boolean verificaFirma(X509CertificateBMc crt,int indice) throws IOException, B64FormatException, HEXFormatException, 
  BMcriptoException, DeprecatedHash4SigningException
  {
    VerificationBMc tmpVerifica=new VerificationBMc(Coder.CODES.RAW,Coder.CODES.RAW);

    // Must feed the same fields in the same order as CreaFBM.ahora. The signer fields use the
    // stored bytes, while name and path are re-encoded from Strings.
    tmpVerifica.Init(crt.getKey(),nombreArchivo.getBytes(),unFirmante[indice].obtenFirma());
    //concatena rutaArchivo
    tmpVerifica.Update(rutaArchivo.getBytes());
    //concatena contenidoArchivo
    tmpVerifica.Update(contenidoArchivo);
    //concatena nombreFirmanteBytes
    tmpVerifica.Update(unFirmante[indice].obtenNombreFirmanteBytes());
    //concatena numeroSerieFirmanteBytes
    tmpVerifica.Update(unFirmante[indice].obtenNumeroSerieFirmanteBytes());
    //concatena emailFirmanteBytes
    tmpVerifica.Update(unFirmante[indice].obtenEmailFirmanteBytes());

    return tmpVerifica.End();
  }

  /**
  * Valida las firmas de un archivo FBM.
  *
  * @param crts conjunto de certificados del firmantes del FBM.
  * @return True si todas las firmas son válidas o en caso contrario False.
  * @exception IOException Es posible que ocurra una excepcion de entrada/salida al verificar las firmas.
  * @exception B64FormatException Existe un error con el formato de alguna cadena BASE64.
  * @exception BMcriptoException Contiene algun error que impidio verificar las firmas.
  * @exception DeprecatedHash4SigningException Existe un error de tipo Deprecated con algun hash que impidio verificar las firmas.
  */
  public boolean verificaFirmas(X509CertificateBMc[] crts) throws IOException, B64FormatException, HEXFormatException,
  BMcriptoException, DeprecatedHash4SigningException
  {
    boolean ret=true;
    // crts[i] must be the certificate of signer i, and crts needs at least nFirmantes entries. &&
    // stops verifying after the first failure. With zero signers the result is true.
    for(int i=0;i<nFirmantes;i+=1)ret=ret&&verificaFirma(crts[i],i);
    return ret;
  }

  /**
  * Recupera el contenido del FBM y genera el archivo destino con su contenido.
  *
  * @param archivoDestino archivo utilizado para guardar el contenido recuperado.
  * @exception IOException Es posible que ocurra una excepcion de entrada/salida al escribir las datos.
  */
  public void recuperaInfo(String archivoDestino) throws IOException
  {
    FileOutputStream FOS;

    // Writes the embedded content whether or not any signature has been verified.
    FOS=new FileOutputStream(archivoDestino);
    FOS.write(contenidoArchivo);
    FOS.close();
  }
}
