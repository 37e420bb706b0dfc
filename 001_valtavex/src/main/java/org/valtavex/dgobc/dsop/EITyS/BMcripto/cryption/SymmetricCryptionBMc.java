/*
 * Wraps a javax.crypto Cipher for symmetric work, with the direction set by subclasses and the
 * algorithm, mode and padding read from BMcripto. A session is one Init, any number of Update
 * calls, then one End. Each Init creates a fresh Cipher from the provider, hands it to
 * initAfterInstance and marks a doFinal as pending; Update and End cast myDuty to Cipher, and End
 * clears it. Input is decoded from the input coding before the cipher, and output is encoded to
 * the output coding after it.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.basic.BasicCryptionBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;

public class SymmetricCryptionBMc extends BasicCryptionBMc {

	//indicador de que hay algo para hacer doFinal
	private boolean    notFinish = false;
	//buffer de salida del cifrado
	private byte []    cB = null;

	public SymmetricCryptionBMc() {
		super();
		myAlgorithm = BMcripto.getSymmetricAlg();
		myMode      = BMcripto.getSymmetricAlgMode() ;
		myPadding   = BMcripto.getSymmetricAlgPadding() ;
	}

	public SymmetricCryptionBMc( Coder.CODES input, Coder.CODES output){
		this();
		myCoder.setIOCoder(input, output) ;
	}//Symmetric...

	/**
	 * Joins the settings as "algorithm/mode/padding", e.g. "AES/CBC/PKCS5Padding" if those were
	 * the configured values. An unknown algorithm or padding becomes BMcriptoException carrying
	 * the original stack trace.
	 */
	public void Init( SymmetricKeyBMc myKey  )
	throws BMcriptoException{
		Object tmp=null;
		try {
			tmp = Cipher.getInstance(myAlgorithm+"/"+myMode+"/"+myPadding , myProvider);
		} catch (NoSuchAlgorithmException e) {
			BMcriptoException be = new BMcriptoException("Algoritmo <<"+myAlgorithm+">> desconocido") ;
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (NoSuchPaddingException e) {
			BMcriptoException be = new BMcriptoException("Padding <<"+myPadding+">> desconocido") ;
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		initAfterInstance(tmp, myKey, true  );
		notFinish=true;
	}//Init

	/**
	 * Like the key-only Init, but passes algPS, such as an IV for a chaining mode, on to
	 * initAfterInstance.
	 */
	public void Init( Key myKey, AlgorithmParameterSpec algPS ) throws BMcriptoException{
		Object tmp=null;
		try {
			tmp = Cipher.getInstance(myAlgorithm+"/"+myMode+"/"+myPadding , myProvider);
		} catch (NoSuchAlgorithmException e) {
			BMcriptoException be = new BMcriptoException("Algoritmo <<"+myAlgorithm+">> desconocido") ;
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (NoSuchPaddingException e) {
			BMcriptoException be = new BMcriptoException("Padding <<"+myPadding+">> desconocido") ;
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		initAfterInstance(tmp, myKey, true  , algPS );
		notFinish=true;
	}//Init

	/**
	 * The input is decoded to binary, the cipher processes it, and the output is re-encoded.
	 * update returns null while input is being buffered inside a block; then the result is empty.
	 */
	public byte [] Update ( byte [] input , int nBytes )
	throws IOException, B64FormatException, HEXFormatException	{
		byte [] tmp = null;
		// Decoding starts at index 0, so nBytes counts encoded input bytes, not decoded ones.
		tmp = myCoder.decode2bin(input, 0, nBytes) ;
		tmp = ((Cipher)myDuty).update(tmp);
		return tmp == null ? new byte[0] : myCoder.bin2encode(tmp);
	}//Update

	/**
	 * Unwraps the key and delegates, so the parameter spec reaches the cipher.
	 */
	public void Init(SymmetricKeyBMc myKey, AlgorithmParameterSpec algPS ) throws BMcriptoException {
		Init(myKey.getKey(), algPS);
	}//Init

	/**
	 * The key is set and the whole stream is processed right away; the output of that processing
	 * is returned.
	 */
	public byte [] Init( SymmetricKeyBMc myKey, BufferedInputStream bis  )
		throws BMcriptoException, IOException, B64FormatException, HEXFormatException{

		Object tmp=null;
		try {
			tmp = Cipher.getInstance(myAlgorithm+"/"+myMode+"/"+myPadding , myProvider);
		} catch (NoSuchAlgorithmException e) {
			BMcriptoException be = new BMcriptoException("Algoritmo <<"+myAlgorithm+">> desconocido") ;
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (NoSuchPaddingException e) {
			BMcriptoException be = new BMcriptoException("Padding <<"+myPadding+">> desconocido") ;
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		initAfterInstance(tmp, myKey, true  );
		notFinish=true;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte [] buffer = new byte[1024];
		int count;
		// Reads 1024-byte chunks until read returns -1 and appends each Update result. End is not
		// called here, so the last block and the padding come only from a later End.
		while ((count = bis.read(buffer)) > 0)
			out.write(Update(buffer, count));
		return out.toByteArray();
	}//Init

	public byte []  Init( SymmetricKeyBMc  myKey ,
			            byte []           buffer,
			            int               offset,
			            int               len  )
	throws BMcriptoException, IOException, B64FormatException, HEXFormatException	{

		Object tmp=null;
		try {
			tmp = Cipher.getInstance(myAlgorithm+"/"+myMode+"/"+myPadding , myProvider);
		} catch (NoSuchAlgorithmException e) {
			BMcriptoException be = new BMcriptoException("Algoritmo <<"+myAlgorithm+">> desconocido") ;
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (NoSuchPaddingException e) {
			BMcriptoException be = new BMcriptoException("Padding <<"+myPadding+">> desconocido") ;
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		initAfterInstance(tmp, myKey, true  );
		notFinish=true;
		// Copies the slice first because Update always decodes from index 0, e.g. offset 4 and len
		// 8 pass bytes 4 to 11.
		return Update(java.util.Arrays.copyOfRange(buffer, offset, offset+len), len);
	}//Init

	public byte [] Init(SymmetricKeyBMc myKey, byte [] buffer )
	throws BMcriptoException, IOException, B64FormatException, HEXFormatException{

		Object tmp=null;
		try {
			tmp = Cipher.getInstance(myAlgorithm+"/"+myMode+"/"+myPadding , myProvider);
		} catch (NoSuchAlgorithmException e) {
			BMcriptoException be = new BMcriptoException("Algoritmo <<"+myAlgorithm+">> desconocido") ;
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (NoSuchPaddingException e) {
			BMcriptoException be = new BMcriptoException("Padding <<"+myPadding+">> desconocido") ;
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		initAfterInstance(tmp, myKey, true  );
		notFinish=true;
		// Passes the whole array as one update; the final block still needs End.
		return Update(buffer, buffer.length);
	}//Init

	/**
	 * Calls doFinal only once, encoded as the output coder says. If nothing is pending, this
	 * returns null.
	 */
	public byte [] End() throws BMcriptoException{
		cB = null;
		if ( notFinish ){
			try {
				cB = ((Cipher) myDuty).doFinal();
			} catch (IllegalBlockSizeException e) {
				BMcriptoException be = new BMcriptoException("Bloque ["  +
						                                      ((Cipher)myDuty).getBlockSize() +
						                                      "] no corresponde con instancia de <<" +
						                                      ((Cipher)myDuty).getAlgorithm()+">>");
				be.setStackTrace(e.getStackTrace());
				throw be ;
			} catch (BadPaddingException e) {
				BMcriptoException be = new BMcriptoException("Padding no corresponde con instancia de <<"+((Cipher)myDuty).getAlgorithm()+">>");
				be.setStackTrace(e.getStackTrace());
				throw be  ;
			}//catches
			notFinish =false;
		}//if
		// Dropped even when nothing was pending, so another Init is needed before any further
		// Update.
		myDuty=null;
		try {
			return cB == null ? null : myCoder.bin2encode(cB);
		} catch (IOException e) {
			throw new BMcriptoException("Al codificar <<"+e.getMessage()+">>");
		}
	}//End

	/**
	 * Hands the last chunk straight to doFinal instead of update. It ignores the input and returns
	 * null when no Init is pending, and unlike End() it lets coder IOExceptions through unwrapped.
	 */
	public byte [] End(byte [] input, int nBytes ) throws IOException, B64FormatException, HEXFormatException, BMcriptoException{
		byte [] cb = null;
		if( notFinish ){
			byte [] tmp = myCoder.decode2bin(input, 0, nBytes)     ;
			try {
				tmp = ((Cipher) myDuty).doFinal(tmp);
			} catch (IllegalBlockSizeException e) {
				BMcriptoException be = new BMcriptoException("Bloque ["  +
						                                     ((Cipher)myDuty).getBlockSize() +
						                                     "] no corresponde con instancia de <<" +
						                                     ((Cipher)myDuty).getAlgorithm()+">>");
				be.setStackTrace(e.getStackTrace());
				throw be ;
			} catch (BadPaddingException e) {
				BMcriptoException be = new BMcriptoException("Padding no corresponde con instancia de <<"+((Cipher)myDuty).getAlgorithm()+">>");
				be.setStackTrace(e.getStackTrace());
				throw be  ;
			}//catch
			notFinish =false;
			cb = myCoder.bin2encode(tmp) ;
		}//if
		myDuty=null;
		return cb;
	}//End

}//class SymmetricCryptionBMc
