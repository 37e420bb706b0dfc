package org.valtavex.dgobc.dsop.EITyS.BMcripto.keys;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.basic.MyPasswordFinder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.UnknownFormatException;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * Instanciaci&oacute;n de claves privadas.
 * <ul>
 * <li>La manera de instanciar un nuevo objeto será a partir de una llave privada en un archivo en
 *  formato
 *  <ul>
 *  <li><a href="https://tools.ietf.org/html/rfc5958" target="_blank">PKCS#8</a> o</li>
 *  <li><a href="https://tools.ietf.org/html/rfc1421" target="_blank">PEM</a></li>
 *  </ul>
 *  <li>Otra opción para instanciarlas nuevas será suministrarle como parámetro un objeto existente de
 * tipo
 * java.security.PrivateKey o un par de claves java.security.KeyPair.</li>
 * <li>Al instanciarse una nueva clave privada desde un archivo cifrado se requiere un password
 *  para descifrarla. Alternativamente se puede indicar expresamente que se solicite el password
 *  a través de la consola.</li>
 * </ul>
 *
 */
public class PrivateKeyBMc extends KeyBMc
{

  /**
   * Shared by every instance; its provider is changed by setProvider on each PEM and
   * encrypted-PKCS#8 read, so a read may start with whatever provider the previous read left set.
   */
  private static JcaPEMKeyConverter converter ;
  private static String unknownFormatMsg = "Formato de clave privada desconocido" ;
  private static String unable2decodeMsg = "No se pudo decodificar la clave privada" ;
  /**
   * Static, not per instance: readFromPEM and readFromPKCS8der store the reason for a null key
   * here, and the constructor throws it right after; instances built at the same time on other
   * threads can overwrite each other's message.
   */
  private static String msg ;
  /**
   * If construction fails, only the error is written and converter stays null, so every later PEM
   * or encrypted PKCS#8 read fails with a NullPointerException.
   */
  static
  {
    try {
      converter = new JcaPEMKeyConverter() ;
    }
    catch(Exception e) {
      BMdepccg.errformat(PrivateKeyBMc.class,
                         "Error al instanciar el convertidor est\u00E1tico <<%s>>",
                         e.getMessage()) ;
      e.printStackTrace(BMdepccg.err) ;
    }
  }
  /**
   * Only the first bytes of the input are compared with this prefix; anything else, including PEM
   * text that starts with whitespace or a byte order mark, goes down the DER path.
   */
  private static byte[] pemHeader =
    "-----BEGIN".getBytes() ;
  /**
   * Creación de una nueva clave privada a partir de un par de claves
   * @param keyPair - Par de claves
   */
  public PrivateKeyBMc(KeyPair keyPair)
  {
    super(keyPair.getPrivate()) ;
  }
  /**
   * Creación de una nueva clave privada a partir de un objeto PrivateKey.
   * @param pk - Clave privada
   */
  public PrivateKeyBMc(PrivateKey pk)
  {
    super(pk) ;
  }
  /**
   * Creación de una nueva llave a partir de un objeto PrivateKeyBMc existente
   * @param pk - objeto PrivateKeyBMc existente
   */
  public PrivateKeyBMc(PrivateKeyBMc pk)
  {
    super(pk.getKey()) ;
  }
  /**
   * Creación de una nueva llave desde un archivo.
   * @param keyfile - archivo en formato PEM o PKCS#8 (PKCS#12 != PKCS#8)
   * @throws IOException
   * @throws UnknownFormatException
   * @throws BMcriptoException
   * @throws ParsingException
   */
  public PrivateKeyBMc(String keyfile)
    throws IOException,
           UnknownFormatException,
           BMcriptoException,
           ParsingException
  {
    // carga el file para determinar el tipo
    File f = new File(keyfile) ;
    DataInputStream dis =
      new DataInputStream(new FileInputStream(f)) ;
    // The cast limits files to Integer.MAX_VALUE bytes; a larger length wraps and the allocation
    // or readFully fails. An empty file gives a zero-length buffer, which compare treats as a PEM
    // match.
    byte[] buf = new byte[(int)f.length()] ;
    dis.readFully(buf) ;
    dis.close() ;

    // compare looks at no more than the shorter length, so a buffer shorter than the prefix, or
    // empty, counts as PEM when its bytes agree; PEMParser then finds no object and the key ends
    // up null.
    if (compare(pemHeader, buf, pemHeader.length) == 0) {
      InputStreamReader br =
        new InputStreamReader(new ByteArrayInputStream(buf)) ;
      readFromPEM(br, new MyPasswordFinder()) ;
    }
    else
      readFromPKCS8der(buf, new MyPasswordFinder()) ;

    // Reached when a read found no key without throwing; msg holds the reason recorded by that
    // read.
    if(myKey == null)
      throw new UnknownFormatException(msg) ;
  }
  /**
   * Constructor de objeto a partir de un ByteArrayInputStream.
   * @param bais its stream to read.
   * @throws IOException
   * @throws UnknownFormatException
   * @throws BMcriptoException
   * @throws ParsingException
   */
  public PrivateKeyBMc(ByteArrayInputStream bais)
    throws IOException,
           UnknownFormatException,
           BMcriptoException,
           ParsingException
  {
    // carga el stream para determinar el tipo
    byte[] buf = new byte[bais.available()] ;
    // available() on a ByteArrayInputStream is the count from the current position to the end, so
    // only the unread part is examined.
    bais.read(buf) ;
    // Goes back to the mark, which is the position at creation unless mark() was called, so the
    // PEM reader sees the bytes again; a mark later than the original position leaves the stream
    // out of step with buf.
    bais.reset() ;

    // For PEM the reader uses the stream itself, not buf, so it depends on the reset above having
    // gone back to the start.
    if (compare(pemHeader, buf, pemHeader.length) == 0) {
      InputStreamReader br =
        new InputStreamReader(bais) ;
      readFromPEM(br, new MyPasswordFinder()) ;
    }
    else
      readFromPKCS8der(buf, new MyPasswordFinder()) ;

    if(myKey == null)
      throw new UnknownFormatException(msg) ;
  }
  /**
   * Creación de una nueva llave desde un archivo protegido con un password.
   * @param keyfile - Nombre del arhivo que contiene la clave privada que se requiere.
   * @param password - password para acceder a la clave privada protegida contenida en el archivo.
   * @throws IOException
   * @throws BMcriptoException
   * @throws ParsingException
   * @throws UnknownFormatException
   */
  public PrivateKeyBMc(String keyfile, char[] password)
    throws IOException,
           BMcriptoException,
           ParsingException,
           UnknownFormatException
  {
    // carga el file para determinar el tipo
    File f = new File(keyfile) ;
    DataInputStream dis =
      new DataInputStream(new FileInputStream(f)) ;
    byte[] buf = new byte[(int)f.length()] ;
    dis.readFully(buf) ;
    dis.close() ;

    if (compare(pemHeader, buf, pemHeader.length) == 0) {
      InputStreamReader br =
        new InputStreamReader(new ByteArrayInputStream(buf)) ;
      readFromPEM(br, new MyPasswordFinder(password)) ;
    }
    else
      readFromPKCS8der(buf, new MyPasswordFinder(password)) ;
    if(myKey == null)
      throw new UnknownFormatException(msg) ;
  }
  /**
   * Creación de una nueva llave desde un ByteArrayInputStream, protegido con
   * password.
   * @param bais - its stream to read.
   * @param password - password para acceder al key material protegido.
   * @throws IOException
   * @throws UnknownFormatException
   * @throws BMcriptoException
   * @throws ParsingException
   */
  public PrivateKeyBMc(ByteArrayInputStream bais, char[] password)
    throws IOException,
           UnknownFormatException,
           BMcriptoException,
           ParsingException
  {
    // carga el stream para determinar el tipo
    byte[] buf = new byte[bais.available()] ;
    bais.read(buf) ;
    bais.reset() ;

    if (compare(pemHeader, buf, pemHeader.length) == 0) {
      InputStreamReader br =
        new InputStreamReader(bais) ;
      readFromPEM(br, new MyPasswordFinder(password)) ;
    }
    else
      readFromPKCS8der(buf, new MyPasswordFinder(password)) ;

    if(myKey == null)
      throw new UnknownFormatException(msg) ;
  }
  /**
   * Instancia una nueva clave privada a partir de un archivo.
   * <ul>
   * <li>Si el paràmetro <i>wConsole</i> está en <b><i>true</i></b> se solicitará el password
   * a través de la consola.</li>
   * </ul>
   * @param keyfile - Archivo que contiene la clave privada.
   * @param wConsole - <b><i>true</i></b> si el password va a solicitarse a través de la consola.
   * @throws IOException
   * @throws UnknownFormatException
   * @throws BMcriptoException
   * @throws ParsingException
   */
  public PrivateKeyBMc(String keyfile, boolean wConsole)
    throws IOException,
           BMcriptoException,
           ParsingException,
           UnknownFormatException
  {

    // carga el file para determinar el tipo
    File f = new File(keyfile) ;
    DataInputStream dis =
      new DataInputStream(new FileInputStream(f)) ;
    byte[] buf = new byte[(int)f.length()] ;
    dis.readFully(buf) ;
    dis.close() ;

    if (compare(pemHeader, buf, pemHeader.length) == 0) {
      InputStreamReader br =
        new InputStreamReader(new ByteArrayInputStream(buf)) ;
      readFromPEM(br, new MyPasswordFinder(wConsole)) ;
    }
    else
      readFromPKCS8der(buf, new MyPasswordFinder(wConsole)) ;

    if(myKey == null)
      throw new UnknownFormatException(msg) ;
  }
  /**
   * Constructor de objeto a partir de un ByteArrayInputStream.
   * @param bais its stream to read.
   * @param wConsole - <i>true</i> if the password must be requested via console.
   * @throws IOException
   * @throws UnknownFormatException
   * @throws BMcriptoException
   * @throws ParsingException
   */
  public PrivateKeyBMc(ByteArrayInputStream bais, boolean wConsole)
    throws IOException,
           UnknownFormatException,
           BMcriptoException,
           ParsingException
  {
    // carga el stream para determinar el tipo
    byte[] buf = new byte[bais.available()] ;
    bais.read(buf) ;
    bais.reset() ;

    if (compare(pemHeader, buf, pemHeader.length) == 0) {
      InputStreamReader br =
        new InputStreamReader(bais) ;
      readFromPEM(br, new MyPasswordFinder(wConsole)) ;
    }
    else
      readFromPKCS8der(buf, new MyPasswordFinder(wConsole)) ;

    if(myKey == null)
      throw new UnknownFormatException(msg) ;
  }
  /**
   * Lectura de un PrivateKeyBMc protegido por password
   * @param file Archivo con la clave privada requerida
   * @param password Password con que se encuentra protegida
   * @throws IOException
   * @throws BMcriptoException
   * @throws ParsingException
   * @throws UnknownFormatException
   */
  public PrivateKeyBMc(File file, char[] password)
    throws IOException,
           BMcriptoException,
           ParsingException,
           UnknownFormatException
  {
    // carga el file para determinar el tipo
    DataInputStream dis =
      new DataInputStream(new FileInputStream(file)) ;
    byte[] buf = new byte[(int)file.length()] ;
    dis.readFully(buf) ;
    dis.close() ;

    if (compare(pemHeader, buf, pemHeader.length) == 0) {
      InputStreamReader br =
        new InputStreamReader(new ByteArrayInputStream(buf)) ;
      readFromPEM(br, new MyPasswordFinder(password)) ;
    }
    else
      readFromPKCS8der(buf, new MyPasswordFinder(password)) ;

    if(myKey == null)
      throw new UnknownFormatException(msg) ;
  }
  /**
   * Lectura de un PrivateKeyBMc desde un archivo
   * @param file Archivo con la clave privada requerida
   * @param wConsole true si el password debe solicitarse a través de la consola
   * @throws IOException
   * @throws BMcriptoException
   * @throws ParsingException
   * @throws UnknownFormatException
   */
  public PrivateKeyBMc(File file, boolean wConsole)
    throws IOException,
           BMcriptoException,
           ParsingException,
           UnknownFormatException
  {
    // carga el file para determinar el tipo
    DataInputStream dis =
      new DataInputStream(new FileInputStream(file)) ;
    byte[] buf = new byte[(int)file.length()] ;
    dis.readFully(buf) ;
    dis.close() ;

    if (compare(pemHeader, buf, pemHeader.length) == 0) {
      InputStreamReader br =
        new InputStreamReader(new ByteArrayInputStream(buf)) ;
      readFromPEM(br, new MyPasswordFinder(wConsole)) ;
    }
    else
      readFromPKCS8der(buf, new MyPasswordFinder(wConsole)) ;

    if(myKey == null)
      throw new UnknownFormatException(msg) ;
  }
  /**
   * Lectura de un PrivateKeyBMc desde un archivo
   * @param file Archivo con la clave privada requerida
   * @throws IOException
   * @throws BMcriptoException
   * @throws ParsingException
   * @throws UnknownFormatException
   */
  public PrivateKeyBMc(File file)
    throws IOException,
           BMcriptoException,
           ParsingException,
           UnknownFormatException
  {
    // carga el file para determinar el tipo
    DataInputStream dis =
      new DataInputStream(new FileInputStream(file)) ;
    byte[] buf = new byte[(int)file.length()] ;
    dis.readFully(buf) ;
    dis.close() ;

    if (compare(pemHeader, buf, pemHeader.length) == 0) {
      InputStreamReader br =
        new InputStreamReader(new ByteArrayInputStream(buf)) ;
      readFromPEM(br, new MyPasswordFinder()) ;
    }
    else
      readFromPKCS8der(buf, new MyPasswordFinder()) ;
    if(myKey == null)
      throw new UnknownFormatException(msg) ;
  }
  /**
   * Retorna el objeto java.security.PrivateKey
   * @return PrivateKey privada del objeto
   */
  public PrivateKey getPrivateKey()
  {
      // Only a cast: it does not check the key type, and it returns null when no key was loaded.
      return (PrivateKey)myKey ;
  }
  //
  // Privado
  // readFromPEM
  // desde un reader, que pudiera estar encriptado o no, lee el objeto
  // PEM. Si está encriptado lo desencripta con el password indicado
  // y obtiene la clave privada
  private void readFromPEM(Reader rd, MyPasswordFinder passwdFdr)
    throws IOException
  {
    // Only the first PEM object is read; any objects after it in the same input are ignored.
    PEMParser pemParser = new PEMParser(rd) ;
    Object myObject = pemParser.readObject() ;
    pemParser.close() ;
    // Four PEM forms are handled: a PKCS#8 "ENCRYPTED PRIVATE KEY", a traditional OpenSSL
    // encrypted key pair, an unencrypted key pair and an unencrypted PKCS#8 "PRIVATE KEY"
    // (PrivateKeyInfo). Any other object, or no object at all, takes the last branch.
    if (myObject instanceof PKCS8EncryptedPrivateKeyInfo) {
      // clave privada PKCS#8 cifrada
      InputDecryptorProvider decProv ;
      try {
        decProv =
          new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(myProvider).build(passwdFdr.getPassword()) ;
        PrivateKeyInfo privateKeyInfo =
          ((PKCS8EncryptedPrivateKeyInfo)myObject).decryptPrivateKeyInfo(decProv) ;
        // A wrong password normally appears as a PKCSException from decryptPrivateKeyInfo, and
        // that is turned into an IOException.
        myKey = converter.setProvider(myProvider).getPrivateKey(privateKeyInfo) ;
        if(myKey == null)
          msg = unable2decodeMsg ;
      }
      catch (OperatorCreationException e) {
        BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al decodificar una clave privada <<%s>>",
                            e.getMessage()) ;
        e.printStackTrace(BMdepccg.err) ;
        IOException ioe =
          new IOException("Error al decodificar una clave privada") ;
        // Only the stack trace is copied, not the cause, so the BouncyCastle exception type and
        // message survive only in the log written above.
        ioe.setStackTrace(e.getStackTrace()) ;
        throw ioe ;
      }
      catch (PKCSException e) {
        BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al decodificar una clave privada <<%s>>",
                            e.getMessage()) ;
        e.printStackTrace(BMdepccg.err) ;
        IOException ioe =
          new IOException("Error al decodificar una clave privada") ;
        ioe.setStackTrace(e.getStackTrace()) ;
        throw ioe ;
      }
    }
    else if (myObject instanceof PEMEncryptedKeyPair) {
      // Encrypted key pair
      PEMDecryptorProvider decProv =
        new JcePEMDecryptorProviderBuilder().setProvider(myProvider).build(passwdFdr.getPassword()) ;
      // Errors from the decryptor, including a wrong password, are not caught here and propagate
      // out of readFromPEM as IOException.
      KeyPair kp = converter.setProvider(myProvider).getKeyPair(
                     ((PEMEncryptedKeyPair) myObject).decryptKeyPair(decProv)) ;
      myKey = kp.getPrivate() ;
      if(myKey == null)
        msg = unable2decodeMsg ;
    }
    else if (myObject instanceof PEMKeyPair) {
      // Unencrypted key - no password needed
      myKey = converter.setProvider("BC").getPrivateKey(
                ((PEMKeyPair) myObject).getPrivateKeyInfo()) ;
      if(myKey == null)
        msg = unable2decodeMsg ;
    }
    else if (myObject instanceof PrivateKeyInfo) {
      // clave privada PKCS#8 sin cifrar
      myKey = converter.setProvider(myProvider).getPrivateKey((PrivateKeyInfo) myObject) ;
      if(myKey == null)
        msg = unable2decodeMsg ;
    }
    else {
      // This null is what makes the constructor throw UnknownFormatException with the
      // unknown-format message.
      myKey = null ;
      msg = unknownFormatMsg ;
    }
  }
  //
  // readFromPKCS8der
  // Lee el contenido de un byte array para determinar si es PKCS#8
  // encriptado según RFC 5958. Si está encriptado lo desencripta.
  private void
  readFromPKCS8der(byte[] encodedKeyInfo, MyPasswordFinder passwdFdr)
    throws BMcriptoException,
           ParsingException
  {
    boolean isUnencrypted = false ;
    EncryptedPrivateKeyInfo bcEPKInfo = null ;
    try {
      // The input is first tried as an EncryptedPrivateKeyInfo; any failure, whether bad DER or a
      // structure that does not match, is taken to mean the key is not encrypted.
      bcEPKInfo =
        EncryptedPrivateKeyInfo.getInstance(
          ASN1Primitive.fromByteArray(encodedKeyInfo)) ;
      if(BMdepccg.debccg() && BMdepccg.getLevel() >= BMdepccg.EXTRA) {
        BMdepccg.out.format("la clave est\u00e1 cifrada: %s",
          bcEPKInfo.getEncryptionAlgorithm().getAlgorithm().toString()).println() ;
      }
    }
    catch (Exception ex) {
      if (BMdepccg.debccg() && BMdepccg.getLevel() >= BMdepccg.EXTRA) {
        BMdepccg.outformat(this, "Al parecer no est\u00e1 descifrada la clave") ;
        ex.printStackTrace(BMdepccg.out) ;
      }
      isUnencrypted = true ;
    }
    if(isUnencrypted) {
      // clave sin cifrar: se interpreta como PKCS#8 RSA
      try {
        // Unencrypted DER is always read as RSA; a PKCS#8 DSA or EC key fails with
        // InvalidKeySpecException and becomes a ParsingException.
        KeyFactory kf = KeyFactory.getInstance("RSA") ;
        PKCS8EncodedKeySpec ekspec =
          new PKCS8EncodedKeySpec(encodedKeyInfo) ;
        myKey = kf.generatePrivate(ekspec) ;
        if(myKey == null)
          msg = unable2decodeMsg ;
      }
      catch (InvalidKeySpecException e) {
        BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al decodificar una clave privada <<%s>>",
            e.getMessage()) ;
        e.printStackTrace(BMdepccg.err) ;
        ParsingException pe =
          new ParsingException("Error al decodificar una clave privada") ;
        pe.setStackTrace(e.getStackTrace()) ;
        throw pe ;
      }
      catch (NoSuchAlgorithmException e) {
        BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al decodificar una clave privada <<%s>>",
            e.getMessage()) ;
        e.printStackTrace(BMdepccg.err) ;
        ParsingException pe =
          new ParsingException("Error al decodificar una clave privada") ;
        pe.setStackTrace(e.getStackTrace()) ;
        throw pe ;
      }
    }
    else {
      InputDecryptorProvider decProv ;
      try {
        // No provider is set here, unlike the PEM path, so the JCE default provider lookup is used
        // for decryption.
        decProv =
          new JceOpenSSLPKCS8DecryptorProviderBuilder().build(passwdFdr.getPassword()) ;
        if(BMdepccg.debccg() && BMdepccg.getLevel() >= BMdepccg.EXTRA) {
          BMdepccg.out.println() ;
          BMdepccg.out.format("El algoritmo a emplear en el PKCS8 es:") ;
          // The decryptor is created only to log its algorithm identifier; this line runs only at
          // debug level 4 or higher.
          BMdepccg.out.format(" <<%s>>", decProv.get(bcEPKInfo.getEncryptionAlgorithm()).getAlgorithmIdentifier().getAlgorithm().toString()) ;

        }
        PrivateKeyInfo privateKeyInfo =
          new PKCS8EncryptedPrivateKeyInfo(bcEPKInfo).decryptPrivateKeyInfo(decProv) ;
        // converter is static and keeps whatever provider an earlier PEM read set on it.
        myKey = converter.getPrivateKey(privateKeyInfo) ;
        if(myKey == null)
          msg = unable2decodeMsg ;
      }
      catch (OperatorCreationException e) {
        BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al decodificar una clave privada <<%s>>",
            e.getMessage()) ;
        e.printStackTrace(BMdepccg.err) ;
        ParsingException pe =
          new ParsingException("Error al decodificar una clave privada") ;
        pe.setStackTrace(e.getStackTrace()) ;
        throw pe ;
      }
      catch (IOException e) {
        BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al decodificar una clave privada <<%s>>",
            e.getMessage()) ;
        e.printStackTrace(BMdepccg.err) ;
        ParsingException pe =
          new ParsingException("Error al decodificar una clave privada") ;
        pe.setStackTrace(e.getStackTrace()) ;
        throw pe ;
      }
      catch (PKCSException e) {
        BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al decodificar una clave privada <<%s>>",
            e.getMessage()) ;
        e.printStackTrace(BMdepccg.err) ;
        ParsingException pe =
          new ParsingException("Error al decodificar una clave privada") ;
        pe.setStackTrace(e.getStackTrace()) ;
        throw pe ;
      }
    }
  }
  // para determninar el tipo de archivo
  private static int compare(byte[] a, byte[] b, int n) {
    // The comparison covers at most n bytes and no more than either array holds; 0 means the
    // compared prefix matches, not that the arrays are the same length.
    int len = a.length < b.length ? a.length : b.length ;
    len = n < len ? n : len ;
    for(int i = 0 ; i < len ; i++) {
      // Bytes are compared as signed Java bytes, which only affects the ordering; equality tests
      // are unaffected.
      if (a[i] < b[i])
        return -1 ;
      else if (b[i] < a[i])
        return 1 ;
    }
    return 0 ;
  }
}
