package org.valtavex.dgobc.dsop.EITyS.BMcripto.basic;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.UnknownProviderException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.KeyBMc;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 
 * Clase adaptada a proyecto
 *    EI y TS.
 *    
 *    Se implementa el uso de Bouncy Castle como proveedor criptográfico
 */
public class BasicCryptionBMc {

  /**
   * atributos necesarios para realizar una tarea escencial de la criptografía
   */
  protected int myCipherMode;
  protected String myAlgorithm;
  protected String myMode;
  protected String myPadding;
  protected Provider myProvider;
  protected SecureRandom myRandom;
  protected Coder myCoder;
  
  /**
   * variable que contendra lo instanciado segun corresponda (Cifrador/Des-Cifrador, Firmador/Verificador...)
   */
  protected Object myDuty=null;
  
  /**
   * Instancia del proceso criptografico tipo BasicCryptionBMc
   */
  public BasicCryptionBMc() {
    if(BMdepccg.debccg())
      BMdepccg.outformat(BasicCryptionBMc.class,"instanciando un objeto de esta clase",new Object[0]).println();
    
     // The default provider comes from BMcripto, and every instance gets its own SecureRandom.
     myProvider = BMcripto.getProvider();
     myRandom = new SecureRandom();
     myCoder = new Coder(Coder.CODES.RAW,Coder.CODES.RAW);
  }

  /**
   * 
   * Instancia del proceso criptografico tipo BasicCryptionBMc con los insumos coder de entrada y salida 
   * para la instancia de Coder
   * 
   * @param input codificación de entrada
   * @param output codificación de salida
   */
  public BasicCryptionBMc(Coder.CODES input, Coder.CODES output) {
	  this();
  	  // this() runs first, so the Coder exists and only its input and output encodings are
  	  // replaced here.
  	  myCoder.setIOCoder(input, output);
  }  
  
  
  /**
   * 
   * Consolida el método encargado de hacer el pocesamiento segun el periodo de vida 
   * de la instancia (cifrar, decifrar, firmar o verificar)
   * 
   * @param myKey llave con la que se ha instanciado el proceso
   * @param buffer buffer que contiene la entrada a procesar
   * @return un buffer con el la salida del procesamiento solicitado.
   * 
   * @see #doIt(Key, byte[])
   * 
   * @throws BMcriptoException 
   * @throws IOException
   * @throws B64FormatException
   * @throws HEXFormatException
   */
  public byte[] doIt(KeyBMc myKey,byte[] buffer) throws BMcriptoException, IOException, B64FormatException, HEXFormatException {
    return doIt(myKey.getKey(), buffer);
  }

  /**
   * 
   * Consolida el método encargado de hacer el procesamiento segun el periodo de vida de la 
   * instancia (cifrar, decifrar, firmar o verificar)
   * 
   * 
   * @param myKey llave con la que se ha instanciado el proceso
   * @param buffer buffer que contiene la entrada a procesar
   * @return un buffer con el la salida del procesamiento solicitado.
   * 
   * @throws BMcriptoException
   * @throws IOException
   * @throws B64FormatException
   * @throws HEXFormatException
   *  
   */
  public byte[] doIt(Key myKey, byte[] buffer) throws BMcriptoException, IOException, B64FormatException, HEXFormatException {
    Cipher instance = null;
    byte[] ret = null;

    // The key is checked before the Cipher is created so that a null key is reported in the
    // class's own exception type.
    if(myKey==null){
      throw new BMcriptoException("La clave que se pretende usar para el "+myMode+" es nula.");
    }
    
    /**
     * tratando de instanciar el proceso criptografico (Cipher) 
     * con el proveedor, algoritmo, padding y modo de la accion criptografica
     */
    try{
      // The transformation string is built from the three fields, for example "AES" + "/" + "CBC"
      // + "/" + "PKCS5Padding". All three must be set before calling, or the name contains "null"
      // and lookup fails.
      instance = Cipher.getInstance(myAlgorithm + "/"+myMode+"/"+myPadding,myProvider);
    }
    catch(NoSuchAlgorithmException e){
      
      BMdepccg.errformat(BMdepccg.MEDIANO,this,"al obtener una instancia de cifrado <<%s>>",e.getMessage()).println();
      e.printStackTrace(BMdepccg.err);
      BMcriptoException auxExc = new BMcriptoException("Algoritmo <<"+ myAlgorithm +">> desconocido");
      // The provider's stack trace is copied onto the wrapper so the log points at the original
      // failure point.
      auxExc.setStackTrace(e.getStackTrace());
      throw auxExc;
      
    }
    catch(NoSuchPaddingException e){
      
      BMdepccg.errformat(BMdepccg.MEDIANO,this,"al obtener una instancia de cifrado <<%s>>",e.getMessage()).println();
      e.printStackTrace(BMdepccg.err);
      BMcriptoException auxExc = new BMcriptoException("Padding <<"+ myPadding +">> desconocido");
      auxExc.setStackTrace(e.getStackTrace());
      throw auxExc;
      
    }

    // This uses the overload without parameters, so modes that need an IV or nonce (CBC, GCM) are
    // left to the provider. Use the iv overload when the other side must reproduce the same IV.
    initAfterInstance(instance,myKey,true);

    /**
     * Activando el proceso criptografico con el buffer 
     * 
     * la entrada se decodifica a binario y la salida se codifica segun el Coder
     */
    try {
      byte buffertmp[];
      
      if(BMdepccg.debccg()) BMdepccg.outformat(BMdepccg.ENORME,this,"buffer nulo %b",buffer==null).println();
      
      // The input is first turned into raw bytes according to the input Coder. It must be in that
      // encoding (for example Base64 or hex) or decoding throws before the cipher runs.
      byte[] bufferbin = myCoder.decode2bin(buffer);
      
      if(bufferbin!=null && BMdepccg.debccg()) {
        BMdepccg.outformat(BMdepccg.EXTRA,this,"tamano de la decodificacion %d",bufferbin.length).println();
        BMdepccg.outformat(BMdepccg.EXTRA,this,"el provedor criptografico a usar es <<%s>> y el algoritmo es <<%s>>",instance.getProvider(),instance.getAlgorithm()).println();
      }
      
      BMdepccg.outformat(this,"con respcto a la clave antes de usarla (es nula:%b):",myKey==null).println();
      if(myKey != null) BMdepccg.outformat(BMdepccg.EXTRA,this,"algoritmo <<%s>>",myKey.getAlgorithm()).println();
      
      /**
       * esto es el procesamiento real
       */
      buffertmp=instance.doFinal(bufferbin);

      // The output is re-encoded with the output Coder. With RAW/RAW, the constructor default, the
      // bytes pass through unchanged.
      ret = myCoder.bin2encode(buffertmp);
     
    } catch (IllegalBlockSizeException e) {
      BMdepccg.errformat(BMdepccg.MEDIANO,this,"al codificar <<%s>>",e.getMessage()).println();
      e.printStackTrace(BMdepccg.err);
      BMcriptoException auxExc = new BMcriptoException("Bloque ["+instance.getBlockSize()+"] no corresponde con instancia de <<"+instance.getAlgorithm()+">>");
      auxExc.setStackTrace(e.getStackTrace());
      throw auxExc;
    }
    catch (BadPaddingException e){
      BMdepccg.errformat(BMdepccg.MEDIANO,this,"al codificar <<%s>>",e.getMessage()).println();
      e.printStackTrace(BMdepccg.err);
      BMcriptoException auxExc = new BMcriptoException("Padding no corresponde con instancia de <<"+instance.getAlgorithm()+">>");
      auxExc.setStackTrace(e.getStackTrace());
      throw auxExc;
    
    }catch(Exception e){
      BMdepccg.errformat(BMdepccg.MEDIANO,this,"Excepcion nula? %b",e==null).println();
      if(e != null){
        BMdepccg.errformat(BMdepccg.MEDIANO,this,"Excepcion <<%s:%s>>",e.toString(),e.getMessage()).println();
        e.printStackTrace(BMdepccg.out);
      }
      BMdepccg.outformat(BMdepccg.MEDIANO,this,"con respcto a la clave empleada (%b):",myKey==null).println();
      if(myKey != null) BMdepccg.outformat(BMdepccg.MEDIANO,this,"algoritmo <<%s>>",myKey.getAlgorithm());
      throw e;
    }

    return ret;
  }
  

  /**
   * 
   * Consolida el método handicap, permite hacer operaciones de perÍodos de vida largos con un método
   * que corresponda al esperado, pudiera existeir combustión en una operación de firma o de verificación
   * si el método con parámetros para los demás tipos no corresponde.
   * 
   * @see #doIt(Key, byte[], byte[])
   * 
   * @param myKey llave con la que se ha instancia el proceso
   * @param iv inititalization vector
   * @param buffer el buffer con la información a procesar
   * 
   * @return un buffer con el la salida del procesamiento solicitado.
   * 
   * @throws BMcriptoException 
   * @throws IOException
   * @throws B64FormatException
   * @throws HEXFormatException
   * 
   */
  public byte[] doIt(KeyBMc myKey, byte[] iv, byte[] buffer) throws BMcriptoException, IOException, B64FormatException, HEXFormatException {
    return doIt(myKey.getKey(), iv, buffer);
  }

  /**
   * 
   * Consolida el método handicap, permite hacer operaciones de perÍodos de vida con un método
   * que corresponda al esperado, pudiera existeir combustión en una operación de firma o de verificación
   * si el método con parámetros para los demás tipos no corresponde.
   * @param myKey llave con la que se ha instancia el proceso
   * @param iv inititalization vector
   * @param buffer el buffer con la información a procesar
   * 
   * @return un buffer con el la salida del procesamiento solicitado.
   * @throws BMcriptoException 
   * @throws IOException
   * @throws B64FormatException
   * @throws HEXFormatException
   */
  public byte[] doIt(Key myKey, byte[] iv, byte[] buffer) throws BMcriptoException, IOException, B64FormatException, HEXFormatException {
    Cipher instance = null;
    byte[] ret = null;
    AlgorithmParameterSpec ap=null;
    
    try {
      instance = Cipher.getInstance(myAlgorithm + "/"+myMode+"/"+myPadding,myProvider);

      // In GCM the first argument is the authentication tag length in bits: 96 bits gives a
      // 12-byte tag appended on encryption and checked on decryption. The whole iv array is the
      // nonce. Any other mode wraps the iv as a plain IvParameterSpec, so iv must not be null
      // here.
      ap=(myMode.compareToIgnoreCase("GCM")==0)?new GCMParameterSpec(96, iv, 0, iv.length):new IvParameterSpec(iv);

    }
    catch(NoSuchAlgorithmException e){
      BMdepccg.errformat(this,"al obtener una instancia de cifrado <<%s>>",e.getMessage()).println();
      e.printStackTrace(BMdepccg.err);
      throw new BMcriptoException("Algoritmo <<"+ myAlgorithm +">> desconocido");
    }
    catch(NoSuchPaddingException e){
      BMdepccg.errformat(this,"al obtener una instancia de cifrado <<%s>>",e.getMessage()).println();
      e.printStackTrace(BMdepccg.err);
      throw new BMcriptoException("Padding <<"+ myPadding +">> desconocido");
    }
    
    // initAfterInstance stores the Cipher in myDuty as a side effect, so a later Update acts on
    // this same instance.
    initAfterInstance(instance,myKey,true,ap);

    try {
      // Decode, process and encode happen in one chain. A decoding error surfaces as IOException
      // or a format exception, not as BMcriptoException.
      ret = myCoder.bin2encode(instance.doFinal(myCoder.decode2bin(buffer)));
    } catch (IllegalBlockSizeException e) {
      BMdepccg.errformat(this,"al codificar <<%s>>",e.getMessage()).println();
      e.printStackTrace(BMdepccg.err);
      throw new BMcriptoException("Bloque ["+instance.getBlockSize()+"] no corresponde con instancia de <<"+instance.getAlgorithm()+">>");
    }
    catch (BadPaddingException e){
      BMdepccg.errformat(this,"al codificar <<%s>>",e.getMessage()).println();
      e.printStackTrace(BMdepccg.err);
      throw new BMcriptoException("Padding no corresponde con instancia de <<"+instance.getAlgorithm()+">>");
    }

    return ret;
  }    
  
  
  /**
   * 
   * Permite definir el método handicap que permiten un procesamiento de la llave en una clase BMcriptoKey,
   * y genera la clase concreta Cipher, MessageDigest o Signature según corresponda
   * @param duty objeto a definir según el periodo de utilizacion
   * @param key llave de BMcriptoKey
   * @param knownHash en una Signature, verdadero inicializa para firmar y falso para verificar
   * @param algPS parametros que requiere el algoritmo
   * 
   * @see #initAfterInstance(Object, Key, boolean, AlgorithmParameterSpec)
   * 
   * @throws BMcriptoException 
   * 
   */
  public void initAfterInstance(Object duty, KeyBMc key, boolean knownHash,AlgorithmParameterSpec algPS) throws BMcriptoException {
    initAfterInstance(duty,key.getKey(),knownHash,algPS);
  }  
  
  /**
   * 
   * Método definitivo para definir el objeto a usar los valores quedan guardados en las instancia de la clase
   * @param duty objeto a definir según el periodo de utilizacion
   * @param key llave a usar
   * @param knownHash en una Signature, verdadero inicializa para firmar y falso para verificar
   * @param algPS parametros que requiere el algoritmo
   * @throws BMcriptoException
   */
  public void initAfterInstance(Object duty, Key key, boolean knownHash,AlgorithmParameterSpec algPS) throws BMcriptoException {

    // myDuty is replaced before the type check. Even when this method throws for an unsupported
    // class, the rejected object stays stored and Update ignores it.
    myDuty = duty;

    // The Cipher direction comes from myCipherMode, so it must be set (encrypt or decrypt) before
    // any doIt call.
    if(myDuty instanceof Cipher){
      try{
        ((Cipher)myDuty).init(myCipherMode, key,algPS);
      }
      catch(InvalidKeyException e){
        BMdepccg.errformat(this,"al obtener una instancia de cifrado <<%s>>",e.getMessage()).println();
        e.printStackTrace(BMdepccg.err);        
        throw new BMcriptoException("Clave <<"+ key.getAlgorithm() +">> invalida ["+ myCipherMode +"]");
      }
      catch(InvalidAlgorithmParameterException e){
        BMdepccg.errformat(this,"al obtener una instancia de cifrado <<%s>>",e.getMessage()).println();
        e.printStackTrace(BMdepccg.err);        
        throw new BMcriptoException("Parametros <<"+ algPS.toString() +">> invalidos ["+ myCipherMode +"]");
      }
    }
    else if(myDuty instanceof Signature){
      // knownHash decides the direction: true signs with a PrivateKey and false verifies with a
      // PublicKey. A key of the other type fails with ClassCastException, not BMcriptoException.
      if(!knownHash){
        try{
          ((Signature)myDuty).initVerify((PublicKey)key);
        }
        catch(InvalidKeyException e){
          BMdepccg.errformat(this,"al obtener una instancia para verificación de firmas <<%s>>",e.getMessage()).println();
          e.printStackTrace(BMdepccg.err);        
          throw new BMcriptoException("Clave <<"+ key.getAlgorithm() +">> invalida [verifica firma]");
        }
      }
      else{
        try{
          ((Signature)myDuty).initSign((PrivateKey)key);
        }
        catch(InvalidKeyException e){
          BMdepccg.errformat(this,"al obtener una instancia para firmar <<%s>>",e.getMessage()).println();
          e.printStackTrace(BMdepccg.err);        
          throw new BMcriptoException("Clave <<"+ key.getAlgorithm() +">> invalida [genera firma]");
        }
      }
      
      // Signature parameters are set after initSign or initVerify, and algPS is passed even when
      // null.
      try{
        ((Signature)myDuty).setParameter(algPS);
      }
      catch(InvalidAlgorithmParameterException e){
        BMdepccg.errformat(this,"al fijar parámetros de firma <<%s>>",e.getMessage()).println();
        e.printStackTrace(BMdepccg.err);        
        throw new BMcriptoException("Parametros <<"+ algPS.toString() +">> invalidos [firma]");
      }
    }
    else if(!(myDuty instanceof MessageDigest)){
      BMdepccg.errformat(this,"por enviar una excepción al no pertenecer el objeto a una de las clases permitidas").println();
      throw new BMcriptoException("solo se permiten las clases Cipher, MessageDigest y Signature, mas no "+ myDuty.getClass().toString());
    }
  }
  
  /**
   * 
   * determina el método handicap y se lo asigna a la clase correspondiente según los
   * parametros iniciales (sin parámetros de algoritmo)
   * 
   * @param duty el objeto para el cual se define el protocolo de la llave
   * @param key la llave para usar en el proceso
   * @param knownHash en una Signature, verdadero inicializa para firmar y falso para verificar
   * @throws BMcriptoException
   * 
   * @see #initAfterInstance(Object, Key, boolean, AlgorithmParameterSpec)
   * 
   */
  public void initAfterInstance(Object duty, Key key, boolean knownHash) throws BMcriptoException {

    myDuty = duty;

    // Same rules as the four-argument version, but no parameter spec is passed to init.
    if(myDuty instanceof Cipher){
      try{
        ((Cipher)myDuty).init(myCipherMode, key);
      }
      catch(InvalidKeyException e){
        throw new BMcriptoException("Clave <<"+ key.getAlgorithm() +">> invalida ["+ myCipherMode +"]");
      }
    }
    else if(myDuty instanceof Signature){
      if(!knownHash){
        try{
          ((Signature)myDuty).initVerify((PublicKey)key);
        }
        catch(InvalidKeyException e){
          BMdepccg.errformat(this,"Clave <<"+ key.getAlgorithm() +">> invalida [verifica firma] : <<%s>>",e.getMessage()).println();
          throw new BMcriptoException("Clave <<"+ key.getAlgorithm() +">> invalida [verifica firma]");
        }
      }
      else{
        try{
          ((Signature)myDuty).initSign((PrivateKey)key);
        }
        catch(InvalidKeyException e){
          BMdepccg.errformat(this,"Clave <<"+ key.getAlgorithm() +">> invalida [genera firma] : <<%s>>",e.getMessage()).println();
          throw new BMcriptoException("Clave <<"+ key.getAlgorithm() +">> invalida [genera firma]");
        }
      }
    }
    else if(!(myDuty instanceof MessageDigest)){
      throw new BMcriptoException("solo se permiten las clases Cipher, MessageDigest y Signature, mas no "+ myDuty.getClass().toString());
    }
  }
    
 
  /**
   * 
   * consolida el método que permite fijar la llave en BMcriptoKey según clase
   * @param duty
   * @param key
   * @param knownHash
   * @throws BMcriptoException
   */
  public void initAfterInstance(Object duty, KeyBMc key, boolean knownHash) throws BMcriptoException {
	  initAfterInstance(duty,key.getKey(),knownHash);
  }
  
  /**
   * 
   *  Método Update handicap para poder procesar con método especializado cada una de la clase para 
   *  la cual fue solicitado cifrado, des-cifrado, firmado o verificación de firma
   * 
   *  @see #Update(byte[], int,int)
   *  
   * @param buffer
   * @throws BMcriptoException
   * @throws IOException
   * @throws B64FormatException
   * @throws HEXFormatException
   */
  public byte[] Update(byte[] buffer) throws BMcriptoException, IOException, B64FormatException, HEXFormatException{
    
    // Each Update goes to whichever engine was last stored by initAfterInstance. If none is
    // stored, or it is of another type, the input is silently dropped. Only a Cipher gives
    // output: the bytes it processed, encoded with the output Coder; the others give null.
    if(myDuty instanceof Cipher) {
      byte[] salida=((Cipher)myDuty).update(myCoder.decode2bin(buffer));
      return salida==null ? new byte[0] : myCoder.bin2encode(salida);
    }
    else if(myDuty instanceof Signature){
      try {
        ((Signature)myDuty).update(myCoder.decode2bin(buffer));
      } catch (SignatureException e) {
        throw new BMcriptoException("Al actualizar firma <<"+e.getMessage()+">>");
      }
    }
    else if(myDuty instanceof MessageDigest){
      ((MessageDigest)myDuty).update(myCoder.decode2bin(buffer));
    }
    return null;
  }
  
  /**
   * 
   * Método encargado de el método Update que permite definir el punto de inicio 
   * en un buffer para permitir el procesamiento de forma pausada.
   * @param buffer
   * @param offset
   * @param len
   * @throws IOException
   * @throws B64FormatException
   * @throws HEXFormatException
   * @throws BMcriptoException
   */
  public byte[] Update(byte[] buffer,int offset,int len) throws IOException, B64FormatException, HEXFormatException, BMcriptoException{
	    
	    // Decoding uses only the offset..offset+len slice of the buffer, then feeds the engine
	    // just like the whole-buffer Update does.
	    if(myDuty instanceof Cipher) {
		  byte[] salida=((Cipher)myDuty).update(myCoder.decode2bin(buffer,offset,len));
		  return salida==null ? new byte[0] : myCoder.bin2encode(salida);
	    }
	    else if(myDuty instanceof Signature){
	      try {
		    ((Signature)myDuty).update(myCoder.decode2bin(buffer,offset,len));
	      } catch (SignatureException e) {
		    throw new BMcriptoException("Al actualizar firma <<"+e.getMessage()+">>");
 	      }
	    }
	    else if(myDuty instanceof MessageDigest){
	      ((MessageDigest)myDuty).update(myCoder.decode2bin(buffer,offset,len));
	    }
	    return null;
	  }

  /**
   * 
   * Método encargado de el método Update que permite definir un flujo de entrada en forma de 
   * Input Stream como manera de contrucción de los datos a procesar con pèriodo de vida largo
   * @param bis
   * @throws IOException
   * @throws B64FormatException
   * @throws HEXFormatException
   * @throws BMcriptoException
   */
  public byte[] Update(BufferedInputStream bis) throws IOException, B64FormatException, HEXFormatException, BMcriptoException{
	  // The stream is read in chunks of at most 1024 bytes. For example, 2500 available bytes give
	  // reads of 1024, 1024 and 452. A Cipher's output of every chunk is returned together.
	  byte[] buffer=new byte[1024];
	  ByteArrayOutputStream salida=new ByteArrayOutputStream();
	  // The loop stops as soon as available() reports zero, which need not mean end of stream for
	  // every source.
	  while(bis.available()>0){
		  int count=bis.read(buffer);
		  // Only the bytes actually read (count) are passed on, so stale bytes left in the buffer
		  // from an earlier chunk are not processed.
		  byte[] parte=Update(buffer,0,count);
		  if(parte!=null) salida.write(parte);
	  }
	  return salida.toByteArray();
  }
  
  /**
   * 
   * método básico para fijar el algoritmo de cifrado
   * @param algorithm un String con el algoritmo de cifrado
   * 
   */
  public void setAlgorithm(String algorithm) {
    this.myAlgorithm = algorithm;
  }

  /**
   * 
   * Entrega el algoritmo fijado para el cifrado
   * @return un String con el algoritmo fijado
   */
  public String getAlgorithm() {
	    return myAlgorithm;
  }
  
  /**
   * 
   * Fija el modo de cifrado; con GCM el padding pasa a NoPadding
   * @param mode String con el modo de cifrado
   * 
   * @see #getMode()
   */
  public void setMode(String mode) {
    myMode = mode;
    // GCM forces NoPadding. Calling setPadding afterwards overrides this, so the order of the
    // setters matters.
    if(myMode.compareToIgnoreCase("gcm")==0)
    	myPadding="NoPadding";
  }

  /**
   * 
   * Devuelve el modo de cifrado usado
   * @return un String con el modo de cifrado usado
   * @see #setMode(String)
   */
  public String getMode() {
	    return myMode;
  }
    
  /**
   * 
   * fija el Padding
   * 
   * @param padding un String con el padding a usar en el cifrado
   * 
   * @see #getPadding()
   */  
  public void setPadding(String padding) {
    this.myPadding = padding;
  }

  /**
   * 
   * Devuelve el padding usado
   * @return un String con el padding
   */
  public String getPadding() {
	    return myPadding;
  }
  
  
  /**
   * 
   * Define proveedor criptográfico; si no está registrado y es "BC" se registra Bouncy Castle
   * @param provider nombre del proveedor criptográfico
   * 
   * @see #getProvider()
   */
  public void setProvider(String provider)  throws UnknownProviderException {
	if(BMdepccg.debccg()) BMdepccg.outformat(this,"a~adiendo un provedor criptografico <<%s>>",provider).println();
	// A provider that is already registered is reused by name and is not added again.
	if(Security.getProvider(provider)!=null)
	  this.myProvider = Security.getProvider(provider);
	else if(provider.compareTo("BC")==0){
	  // Bouncy Castle is registered at preference position 3 (1-based), ahead of the providers
	  // that follow. The same instance becomes this object's provider.
	  Security.insertProviderAt((myProvider= new BouncyCastleProvider()), 3);
	}
	else 
	  throw new UnknownProviderException("proveedor <<"+provider+">>desconocido");
  }
 
  /**
   * Fija el proveedor criptográfico y lo registra en la posición 3; un proveedor nulo se ignora
   * 
   * @param provider proveedor Criptográfico
   */
  public void setProvider(Provider provider){
    // Once registered, a provider at position 3 affects lookups across the whole JVM, not just
    // this object. insertProviderAt leaves an already installed provider where it is.
    if(provider!=null)
      Security.insertProviderAt((myProvider =provider), 3);
  }
  
  /**
   * 
   * Devuelve el proveedor criptográfico relacionado al objeto
   * @return un Provider
   */
  public Provider getProvider() {
	    return myProvider;
  }

}
