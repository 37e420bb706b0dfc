/*
 * Sets up the shared cipher base for decryption with the asymmetric algorithm, mode and padding
 * read from BMcripto.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption;

import javax.crypto.Cipher;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.basic.BasicCryptionBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;

public class AsymmetricDecryptionBMc extends BasicCryptionBMc {

	public AsymmetricDecryptionBMc() {
		super();
		myCipherMode = Cipher.DECRYPT_MODE;
		myAlgorithm = BMcripto.getAsymmetricAlg();
		myMode      = BMcripto.getAsymmetricAlgMode() ;
		myPadding   = BMcripto.getAsymmetricAlgPadding() ;
	}

	/**
	 * Runs the no-argument constructor first so the cipher settings exist before the codings are
	 * chosen.
	 */
	public AsymmetricDecryptionBMc( Coder.CODES input, Coder.CODES output){
		this();
		myCoder.setIOCoder(input,output);
	}

}//class AsymmetricDecryptionBMc
