package org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.KeyBMc;

/**
 * Keeps the key length in bytes next to the key. Only the Key-based constructors derive that
 * length from the key's encoding.
 */
public class SymmetricKeyBMc extends KeyBMc {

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
     * No key is created here; the length comes from the global default.
     */
    public SymmetricKeyBMc(){
    	myKeyLength = BMcripto.getSymmetricKeyLength();
    }

    public SymmetricKeyBMc(byte [] keyBytes, String Alg ){
    	myKey = new SecretKeySpec(keyBytes , Alg );
    	myKeyLength = keyBytes.length;
    }//SymmetricKeyBMc

    /**
     * Only the bytes from ini to ini+len go into the key, so the stored length is len.
     */
    public SymmetricKeyBMc(byte [] keyBytes, int ini, int len, String Alg ){
    	myKey = new SecretKeySpec(keyBytes , ini, len, Alg );
    	myKeyLength = len;
    }//SymmetricKeyBMc

    public  void generateKey( String passwd ){
    	generateKey( passwd.toCharArray() );
    }//generateKey

    /**
     * Empty body: this call leaves the key unchanged.
     */
    public  void generateKey( char [] passwd ){
    }//generateKey


    public void setSymmetricKeyLength( int length){
    	myKeyLength=length;
    }

    public int getSymmetricKeyLength(){
    	return myKeyLength;
    }
}//class SymmetricKeyBMc
