package org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption;

import java.io.BufferedInputStream;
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
import org.bouncycastle.util.encoders.Base64;

/**
 * Streaming symmetric cipher. Init sets it up, Update processes chunks, and End finishes. After
 * End, myDuty is null, so Init must be called again before further use.
 */
public class SymmetricCryptionBMc extends BasicCryptionBMc {

	//indicador de que hay algo para hacer doFinal
	private boolean    notFinish = false;
	//buffer de salida del cifrado
	private byte []    cB = null;

	//indicador de salida codificada en Base64
	private static boolean inB64 = false;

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
	 * notFinish stays false here, so End skips doFinal. Only the Init that takes an
	 * AlgorithmParameterSpec sets it to true.
	 */
	public void Init( SymmetricKeyBMc myKey  )
	throws BMcriptoException{
		Object tmp=null;
		try {
			tmp = Cipher.getInstance(myAlgorithm+"/"+myMode+"/"+myPadding , myProvider);
		} catch (NoSuchAlgorithmException e) {
			// The cause is dropped; only its stack trace is copied onto the new exception.
			BMcriptoException be = new BMcriptoException("Algoritmo <<"+myAlgorithm+">> desconocido") ;
			be.setStackTrace(e.getStackTrace());
			throw be;
		} catch (NoSuchPaddingException e) {
			BMcriptoException be = new BMcriptoException("Padding <<"+myPadding+">> desconocido") ;
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		initAfterInstance(tmp, myKey, true  );
	}//Init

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
	 * update can return null or empty while input is being buffered inside a block.
	 */
	public byte [] Update ( byte [] input , int nBytes )
	throws IOException, B64FormatException, HEXFormatException	{
		byte [] tmp = null;
		tmp = myCoder.decode2bin(input, 0, nBytes) ;
		tmp = ((Cipher)myDuty).update(tmp);
		return myCoder.bin2encode(tmp);
	}//Update

	public void Init(SymmetricKeyBMc myKey, AlgorithmParameterSpec algPS ) throws BMcriptoException {
		Init(myKey.getKey(), algPS);
	}//Init

	/**
	 * The key is set and the whole stream is processed right away. The output of that processing
	 * is not returned from here.
	 */
	public void Init( SymmetricKeyBMc myKey, BufferedInputStream bis  )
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
		Update(bis);
	}//Init

	public void  Init( SymmetricKeyBMc  myKey ,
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
		Update(buffer,offset,len);
	}//Init

	public void Init(SymmetricKeyBMc myKey, byte [] buffer )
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
		Update(buffer);
	}//Init

	/**
	 * Calls doFinal only once. If nothing is pending, this returns the result of the previous
	 * doFinal, or null.
	 */
	public byte [] End() throws BMcriptoException{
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
		myDuty=null;
		return  inB64?Base64.encode(cB):cB;
	}//End

	/**
	 * Handles the final chunk. It returns null when no Init left the cipher pending.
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
