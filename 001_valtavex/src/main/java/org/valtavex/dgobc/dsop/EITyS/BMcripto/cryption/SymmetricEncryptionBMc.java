/*
 * Selects encryption; it is set after the superclass constructor, so the next Init builds the
 * cipher for encrypting.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption;

import javax.crypto.Cipher;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;

public class SymmetricEncryptionBMc extends SymmetricCryptionBMc {

	public SymmetricEncryptionBMc(){
		super();
		myCipherMode = Cipher.ENCRYPT_MODE;
	}

	public SymmetricEncryptionBMc( Coder.CODES input, Coder.CODES output){
		super( input, output);
		myCipherMode = Cipher.ENCRYPT_MODE;
	}

}// class SymmetricEncryptionBMc
