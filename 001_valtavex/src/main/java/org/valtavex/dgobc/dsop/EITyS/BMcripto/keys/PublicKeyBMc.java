package org.valtavex.dgobc.dsop.EITyS.BMcripto.keys;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Class for Public RSA, DSA or EC keys and manipulation
 *
 */
public class PublicKeyBMc extends KeyBMc
{
  /**
   * Constructor a partir de un byte array.
   * Se espera que venga una estructura sec con criterio de DERSequence como se presenta a
   * continuación:
   * <ul>
   * <li>PublicKeyInfo::= SEQUENCE { //Identificador del algoritmo usado para cifrado
   *                                 algorithm AlgorithmIdentifier,
   *                                 //Llave pública codificada
   *                                 publicKey BIT STRING
   *                               }
   * </li>
   * </ul>
   * Si no puede decodificarse la llave queda en null.
   * @param encodedShape
   */
  public PublicKeyBMc(byte[] encodedShape)
  {
    try {
      // Identifica que algoritmo para verificar
      ASN1InputStream asn1In = new ASN1InputStream(encodedShape) ;
      // A first object that is not a sequence causes a ClassCastException, which the catch below
      // turns into a null key.
      ASN1Sequence seq = (ASN1Sequence)asn1In.readObject() ;
      asn1In.close() ;
      ASN1Sequence algSeq = (ASN1Sequence)seq.getObjectAt(0) ;
      ASN1ObjectIdentifier oid =
        (ASN1ObjectIdentifier) algSeq.getObjectAt(0) ;
      String identificador = oid.getId() ;
      String tipoClave ;
      // These object identifiers are rsaEncryption, id-dsa and id-ecPublicKey, and they map to JCA
      // algorithm names.
      if (identificador.compareTo("1.2.840.113549.1.1.1") == 0) {
        tipoClave = "RSA" ;
      }
      else if (identificador.compareTo("1.2.840.10040.4.1") == 0) {
        tipoClave = "DSA" ;
      }
      else if (identificador.compareTo("1.2.840.10045.2.1") == 0) {
        tipoClave = "EC" ;
      }
      else {
        // With an unrecognized algorithm, KeyFactory.getInstance("") throws and the key is left
        // null.
        tipoClave = "" ;
      }
      // The whole input, not just the BIT STRING, is passed as SubjectPublicKeyInfo.
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedShape) ;
      myKey = KeyFactory.getInstance(tipoClave, myProvider).generatePublic(keySpec) ;
    }
    catch (Exception ex) {
      // Every failure gives a null key with no exception, so callers must check getKey().
      myKey = null ;
    }
  }
  /**
   * Creación de una llave pública a partir de un objeto X509Certificate.
   * @param cert: Certificate
   */
  public PublicKeyBMc(X509Certificate cert)
  {
    super(cert.getPublicKey()) ;
  }
  /**
   * Creación de una llave pública a partir de un objeto X509CertificateBMc.
   * @param cert: Certificate
   */
  public PublicKeyBMc(X509CertificateBMc cert)
  {
    super(cert.getKey()) ;
  }
  /**
   * Creación de una nueva llave pública desde un archivo con certificado x.509.
   * @param certfilename - Nombre (incluyendo path) del archivo que contiene el certificado
   * @throws BMcriptoException
   * @throws ParsingException
   * @throws IOException
   * @see X509CertificateBMc
   */
  public PublicKeyBMc(String certfilename)
    throws BMcriptoException,
           ParsingException,
           IOException
  {
    X509CertificateBMc cert = new X509CertificateBMc() ;
    cert.load(certfilename) ;
    myKey = cert.getKey() ;
  }
  /**
   * Creación de una nueva llave pública desde un archivo con certificado x.509.
   * @param certfile - Archivo que contiene el certificado
   * @throws BMcriptoException
   * @throws ParsingException
   * @throws IOException
   * @see X509CertificateBMc
   */
  public PublicKeyBMc(File certfile)
    throws BMcriptoException,
           ParsingException,
           IOException
  {
    X509CertificateBMc cert = new X509CertificateBMc() ;
    cert.load(certfile) ;
    myKey = cert.getKey() ;
  }
  /**
   * Constructor para una nueva llave desde una clave existente
   * @param pk - clave pública existente
   */
  public PublicKeyBMc(PublicKeyBMc pk)
  {
    super(pk.getKey()) ;
  }
  /**
   * Constructor a partir de una llave pública de java security
   * @param pk - llave pública estándar
   */
  public PublicKeyBMc(PublicKey pk)
  {
    super(pk) ;
  }
  /**
   * Constructor a partir de un par de llaves public-private
   * @param key - par de llaves public-private
   */
  public PublicKeyBMc(KeyPair key)
  {
    super(key.getPublic()) ;
  }
  /**
   * @return exponente público de la llave RSA (si aplica), null de otro tipo.
   */
  public BigInteger getPublicExponent()
  {
    // Throws NullPointerException when no key was loaded, such as after a failed byte-array
    // constructor.
    if(myKey.getAlgorithm().compareTo("RSA") == 0) {
      // The name check alone decides the cast; a provider reporting "RSA" for a key that is not an
      // RSAPublicKey would throw ClassCastException.
      RSAPublicKey xpub = (RSAPublicKey) myKey ;
      return xpub.getPublicExponent() ;
    }
    else
      return null ;
  }
  /**
   * @return modulus de la llave pública RSA (si aplica), null de otro tipo.
   */
  public BigInteger getModulus()
  {
    if(myKey.getAlgorithm().compareTo("RSA") == 0) {
      RSAPublicKey xpub = (RSAPublicKey) myKey ;
      return xpub.getModulus() ;
    }
    else
      return null ;
  }
}
