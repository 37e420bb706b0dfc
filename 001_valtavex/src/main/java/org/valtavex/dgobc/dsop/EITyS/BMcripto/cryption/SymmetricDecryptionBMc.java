/*
 * Selects decryption; it is set after the superclass constructor, so the next Init builds the
 * cipher for decrypting.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption;

import javax.crypto.Cipher;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;

public class SymmetricDecryptionBMc extends SymmetricCryptionBMc {

	public SymmetricDecryptionBMc(){
		super();
		myCipherMode = Cipher.DECRYPT_MODE;
	}

	public SymmetricDecryptionBMc( Coder.CODES input, Coder.CODES output){
		super( input, output);
		myCipherMode = Cipher.DECRYPT_MODE;
	}

}// class SymmetricDecryptionBMc
