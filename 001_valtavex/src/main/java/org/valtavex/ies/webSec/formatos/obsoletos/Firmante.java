/*
 * Decodes one signer entry shaped as SEQUENCE { SEQUENCE {name, serial}, email, signature }. Each
 * field is kept as raw bytes for FBM's signature verification and, apart from the signature, as a
 * String for display.
 */
package org.valtavex.ies.webSec.formatos.obsoletos;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;

class Firmante
{
  private String nombreFirmante;
  private String numeroSerieFirmante;
  private String emailFirmante;

  private byte[] nombreFirmanteBytes;
  private byte[] numeroSerieFirmanteBytes;
  private byte[] emailFirmanteBytes;
  private byte[] firma;

  /**
   * Each element is cast by position, so an entry of another shape throws ClassCastException or an
   * index error.
   */
  public Firmante(DLSequence derFirmante)
  {
    DLSequence derInfoFirmante;

    //nombre y numero serie firmante
    derInfoFirmante=(DLSequence)derFirmante.getObjectAt(0).toASN1Primitive();

    //nombre Firmante
    nombreFirmanteBytes=((DEROctetString)(derInfoFirmante.getObjectAt(0).toASN1Primitive())).getOctets();
    // new String uses the platform default charset. Verification therefore relies on the byte
    // arrays, not on these strings.
    nombreFirmante=new String(nombreFirmanteBytes);

    //numero de Serie de su Certificado
    numeroSerieFirmanteBytes=((DEROctetString)(derInfoFirmante.getObjectAt(1).toASN1Primitive())).getOctets();
    // For files from CreaFBM these bytes are the serial's binary BigInteger form, so this String
    // holds them as characters rather than as the decimal number.
    numeroSerieFirmante=new String(numeroSerieFirmanteBytes);

    //email del Firmante
    emailFirmanteBytes=((DEROctetString)(derFirmante.getObjectAt(1).toASN1Primitive())).getOctets();
    emailFirmante=new String(emailFirmanteBytes);

    //firma
    firma=((DEROctetString)(derFirmante.getObjectAt(2).toASN1Primitive())).getOctets();
  }

  public String obtenNombreFirmante()
  {
    return nombreFirmante;
  }

  public byte[] obtenNombreFirmanteBytes()
  {
    return nombreFirmanteBytes;
  }

  public String obtenNumeroSerieFirmante()
  {
    return numeroSerieFirmante;
  }

  public byte[] obtenNumeroSerieFirmanteBytes()
  {
    return numeroSerieFirmanteBytes;
  }

  public String obtenEmailFirmante()
  {
    return emailFirmante;
  }

  public byte[] obtenEmailFirmanteBytes()
  {
    return emailFirmanteBytes;
  }

  public byte[] obtenFirma()
  {
    return firma;
  }
}
