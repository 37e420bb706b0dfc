/*
 * Holds a symmetric key and a recorded length, built from an existing key, from raw bytes, or from
 * a password through PBKDF2 in generateKey.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.KeyBMc;

public class SymmetricKeyBMc extends KeyBMc {

    /**
     * Byte count of the key in most constructors and in generateKey. The no-argument constructor
     * copies BMcripto.getSymmetricKeyLength() instead, which generateKey passes to PBKDF2 as bits,
     * e.g. 256 yields 32 bytes and a length of 32.
     */
    private int myKeyLength;

    public SymmetricKeyBMc( Key aKey ){
        super(aKey);
        myKeyLength=  myKey.getEncoded().length;
    }

    public SymmetricKeyBMc( SymmetricKeyBMc aKey ){
        super(aKey.getKey());
        myKeyLength=  aKey.getSymmetricKeyLength();
    }

    /**
     * Sets no key here; generateKey supplies one.
     */
    public SymmetricKeyBMc(){
    	myKeyLength = BMcripto.getSymmetricKeyLength();
    }

    public SymmetricKeyBMc(byte [] keyBytes, String Alg ){
    	myKey = new SecretKeySpec(keyBytes , Alg );
    	myKeyLength = keyBytes.length;
    }//SymmetricKeyBMc

    /**
     * Uses len bytes starting at index ini; SecretKeySpec throws IllegalArgumentException when
     * that range does not fit the array.
     */
    public SymmetricKeyBMc(byte [] keyBytes, int ini, int len, String Alg ){
    	myKey = new SecretKeySpec(keyBytes , ini, len, Alg );
    	myKeyLength = len;
    }//SymmetricKeyBMc

    public  void generateKey( String passwd ){
    	generateKey( passwd.toCharArray() );
    }//generateKey

    /**
     * Deriva la clave de la contraseña con PBKDF2 (HMAC-SHA256, sal fija, 10000 iteraciones), de la longitud
     * BMcripto.getSymmetricKeyLength() en bits y para BMcripto.getSymmetricAlg(): la misma contraseña da
     * siempre la misma clave.
     */
    public  void generateKey( char [] passwd ){
    	try {
    		byte [] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
    				new PBEKeySpec(passwd, "BMcripto".getBytes(StandardCharsets.US_ASCII), 10000,
    						BMcripto.getSymmetricKeyLength())).getEncoded();
    		myKey = new SecretKeySpec(keyBytes, BMcripto.getSymmetricAlg());
    		myKeyLength = keyBytes.length;
    	} catch (GeneralSecurityException e) {
    		throw new IllegalStateException("No se pudo derivar la clave <<" + e.getMessage() + ">>", e);
    	}
    }//generateKey


    /**
     * Changes only the recorded length, never the key itself.
     */
    public void setSymmetricKeyLength( int length){
    	myKeyLength=length;
    }

    public int getSymmetricKeyLength(){
    	return myKeyLength;
    }
}//class SymmetricKeyBMc
