/*
 * Sets up the shared cipher base for encryption with the asymmetric algorithm, mode and padding
 * that BMcripto reports at construction.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption;

import javax.crypto.Cipher;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.basic.BasicCryptionBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;

public class AsymmetricEncryptionBMc extends BasicCryptionBMc {

    public AsymmetricEncryptionBMc(){
    	super();
    	myCipherMode = Cipher.ENCRYPT_MODE;
    	myAlgorithm = BMcripto.getAsymmetricAlg();
    	myMode      = BMcripto.getAsymmetricAlgMode();
    	myPadding   = BMcripto.getAsymmetricAlgPadding();
    }//AsymmetricEncryptionBMc

    /**
     * Runs the no-argument constructor first, so the cipher settings are in place before the input
     * and output codings are set.
     */
    public AsymmetricEncryptionBMc( Coder.CODES input, Coder.CODES output){
    	this();
    	myCoder.setIOCoder(input,output);
    }//AsymmetricEncryptionBMc
}//class AsymmetricEncryptionBMc
