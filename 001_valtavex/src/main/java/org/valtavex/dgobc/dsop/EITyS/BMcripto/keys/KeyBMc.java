package org.valtavex.dgobc.dsop.EITyS.BMcripto.keys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.security.Provider;
import java.security.interfaces.RSAKey;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * Esta clase acepta objetos de tipo Java Key, y se encarga de las
 * operaciones mas fundamentales. (legacy!!! por la mas importancia de las
 * clases <B>P</B>rivate<B>K</B>ey y <B>P</B>ublic<B>K</B>ey
 * 
 */
public class KeyBMc 
{
	/**
	 * clave en particular, por el momento Java Key
	 */
	protected Key myKey = null;
	/**
	 * crypto-provider (interno) a ser usado
	 */
	protected Provider myProvider = null;
	
	/***
	 * constructor en caso que se tenga la clave
	 * @param aKey
	 */
	public KeyBMc(Key aKey)
	{
		// The provider is fixed when the object is built, from BMcripto's current provider.
		myKey = aKey;
		myProvider = BMcripto.getProvider();
		return;
	}
	
	/***
	 * constructor en caso que aun no se tenga la clave
	 */
	public KeyBMc()
	{
		// myKey stays null here, so every method that reads the key fails until a key is set.
		myKey = null;
		myProvider = BMcripto.getProvider();
		return;
	}

	/***
	 * obtiene la clave en formato usual en PEM
	 * @throws IOException 
	 */
	public String getPEMKey() throws IOException
	{
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		JcaPEMWriter pemWrt = new JcaPEMWriter(new OutputStreamWriter(bOut));
		pemWrt.writeObject(myKey);
		// Closing the writer flushes it; without this bOut could still be empty.
		pemWrt.close();
		bOut.close();
		// The bytes are decoded with the platform default charset; PEM output is ASCII, so this
		// has no effect.
		return(new String(bOut.toByteArray()));
	}
	
	/***
	 * obtiene la clave en formato binario
	 */
	public byte[] getBinaryKey()
	{
		return(myKey.getEncoded());
	}
	
	public Key getKey()
	{
		return(myKey);
	}
	
	/***
	 * Obtiene el algoritmo usado en la clave
	 */
	public String getAlgorithm()
	{
		return(myKey.getAlgorithm());
	}
	
	/***
	 * Obtiene el tamaño de la clave <big>empleado</big>, esto es, se toma el tamaño sin considerar signo
	 */
	public int bitSize() throws BMcriptoException
	{
		if (myKey.getAlgorithm().compareTo("RSA")==0)
		{
			RSAKey myRSAKey = (RSAKey) myKey;
			// The modulus bit length is used, so a 2048-bit modulus gives 2048 no matter how it is
			// encoded with a sign.
			return(myRSAKey.getModulus().bitLength());
		}
		else throw(new BMcriptoException("Por el momento solo se permite el uso de claves RSA."));
	}

	public int byteSize() throws BMcriptoException
	{
		// Rounds up to whole bytes: 2047 bits gives (2047+7)/8 = 256.
		return((this.bitSize()+8-1)/8);
	}
	
	/***
	 * Obtiene el tamaño de la clave <b>en caso de signatura</b>, en el caso de RSA no hay cambios respecto de los datos basicos, sin considerar signo
	 */
	public int signatureBitSize() throws BMcriptoException
	{
		if (myKey.getAlgorithm().compareTo("RSA")==0)
		{
			return(this.bitSize());
		}
		else throw(new BMcriptoException("Por el momento solo se permite el uso de claves RSA."));
	}
	
	public int signatureByteSize() throws BMcriptoException
	{
		return((this.signatureBitSize()+8-1)/8);
	}
	
	/***
	 * Compara las entidades de una misma clave, en este caso el modulo
	 * @param anotherKey
	 * @throws BMcriptoException
	 */
	public boolean checkKeys(Key anotherKey) throws BMcriptoException
	{
		boolean ret = true;
		
		// Keys with different algorithms return false before the RSA check, so a non-RSA pair that
		// doesn't match never throws.
		if (myKey.getAlgorithm().compareTo(anotherKey.getAlgorithm())!=0)
			return(false);
		
		if (myKey.getAlgorithm().compareTo("RSA")==0)
		{
			RSAKey myRSAKey = (RSAKey) myKey;
			RSAKey anotherRSAKey = (RSAKey) anotherKey;
			// Only the moduli are compared, so a public key and its private key give true.
			ret = myRSAKey.getModulus().compareTo(anotherRSAKey.getModulus())==0;
			return(ret);
		}
		else throw(new BMcriptoException("Por el momento solo se permite el uso de claves RSA."));
		
	}
	
	/***
	 * comparacion con algun KeyBMc
	 * @param anotherKey
	 * @throws BMcriptoException
	 */
	public boolean checkKeys(KeyBMc anotherKey) throws BMcriptoException
	{
		return(this.checkKeys(anotherKey.getKey()));
	}
	
	/***
	 * comparacion con la clave de algun certificado
	 * @param aCrt
	 * @throws BMcriptoException
	 */
	public boolean checkKeys(X509CertificateBMc aCrt) throws BMcriptoException
	{
		return(this.checkKeys(aCrt.getKey()));
	}
}
