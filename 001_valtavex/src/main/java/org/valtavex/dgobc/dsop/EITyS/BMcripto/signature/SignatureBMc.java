/*
 * Computes plain signatures over bytes or streams with java.security.Signature, not CMS
 * structures. Algorithm, mode, padding and digest defaults come from BMcripto, and the result goes
 * through myCoder, which by default takes raw input and returns Base64. Sign does everything in
 * one call: it builds the Signature, initialises it with the private key through the inherited
 * initAfterInstance, feeds data with Update, signs and encodes. For incremental use, an Init
 * overload prepares the Signature and feeds the first data, and End signs the data held in the
 * inherited myDuty and clears it.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.signature;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.basic.BasicCryptionBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.KeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;

public class SignatureBMc extends BasicCryptionBMc
{
	private String myDigestAlgorithm=null;
	private byte[] sig=null;

	public SignatureBMc()
	{
		myAlgorithm=BMcripto.getSignatureAlg();
		myMode=BMcripto.getSignatureAlgMode();
		myPadding=BMcripto.getSignatureAlgPadding();
		myDigestAlgorithm=BMcripto.getDigestAlgorithm();
		myCoder=new Coder(Coder.CODES.RAW,Coder.CODES.B64);
	}
	/**
	 * this() runs first so that myCoder exists before setIOCoder changes its input and output
	 * encodings.
	 */
	public SignatureBMc(Coder.CODES input,Coder.CODES output)
	{
		this();
		myCoder.setIOCoder(input,output);
	}

	public String getDigestAlgorithm(){ return myDigestAlgorithm;}
	/**
	 * Both branches store a string equal to digest, because a match requires compareTo to return
	 * 0. A null digest throws NullPointerException if the table has entries.
	 */
	public void setDigestAlgorithm(String digest)
	{
		for(int i=0;i<BMcripto.digestAlg.length;i++)
			if(BMcripto.digestAlg[i].compareTo(digest)==0)
			{
				myDigestAlgorithm=BMcripto.digestAlg[i];
				return;
			}
		myDigestAlgorithm=digest;
	}
	@Override
	public byte [] doIt(KeyBMc myKey,byte[] buffer) throws BMcriptoException,IOException,B64FormatException,HEXFormatException
	{
		// Any KeyBMc that is not a PrivateKeyBMc throws ClassCastException here.
		PrivateKeyBMc key=(PrivateKeyBMc) myKey;
		return Sign(key,buffer);
	}

	public byte [] Sign(PrivateKeyBMc key,byte []buffer) throws BMcriptoException,IOException,B64FormatException,HEXFormatException
	{
		// Signs the whole array; a null buffer throws NullPointerException before any signing.
		return Sign(key,buffer,0,buffer.length);
	}

	public byte [] Sign(PrivateKeyBMc key,byte [] buffer, int offset, int len) throws BMcriptoException,IOException,B64FormatException,HEXFormatException
	{
		Signature tmp=null;
		BMcriptoException be;

		// The JCA name joins the digest without its hyphen to "with" and the algorithm. For
		// example, digest "SHA-256" and algorithm "RSA" give "SHA256withRSA".
		try { tmp=Signature.getInstance( myDigestAlgorithm.replace("SHA-","SHA")+"with"+myAlgorithm,myProvider); }
		catch ( NoSuchAlgorithmException e)
		{
			if(BMdepccg.debccg())
			{
				BMdepccg.errformat(this,"en Sign <<%s>>\n",e.getMessage());
				e.printStackTrace(BMdepccg.err);
			}
			be=new BMcriptoException("Algoritmo <<"+myAlgorithm+">> desconocido");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		this.initAfterInstance(tmp,key,true);
		// offset and len select the slice of buffer that is signed.
		this.Update(buffer,offset,len);

		try
		{
			sig=tmp.sign();
		}
		catch(SignatureException e)
		{
			if(BMdepccg.debccg()) {BMdepccg.errformat(this,"en Sign <<%s>>\n",e==null?"NULL":e.getMessage()).println(); e.printStackTrace(BMdepccg.err);}
			be=new BMcriptoException("Al firmar <<"+e.getMessage()+">>");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}

		// The raw signature is also kept in sig; the caller gets the form chosen by myCoder.
		return myCoder.bin2encode(sig);
	}
	/**
	 * Unlike Sign, this does not produce a signature; End must follow to get one.
	 */
	public void Init(PrivateKeyBMc key,BufferedInputStream bis) throws BMcriptoException,IOException,B64FormatException,HEXFormatException
	{
		Signature tmp=null;
		BMcriptoException be;

		try { tmp=Signature.getInstance( myDigestAlgorithm.replace("SHA-","SHA")+"with"+myAlgorithm,myProvider); }
		catch ( NoSuchAlgorithmException e)
		{
			be=new BMcriptoException("Algoritmo <<"+myAlgorithm+">> desconocido");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}

		this.initAfterInstance(tmp,key,true);
		this.Update(bis);
	}
	public void Init(PrivateKeyBMc key, byte [] buffer,int offset, int len) throws BMcriptoException,IOException,B64FormatException,HEXFormatException
	{
		Signature tmp=null;
		BMcriptoException be;

		try { tmp=Signature.getInstance( myDigestAlgorithm.replace("SHA-","SHA")+"with"+myAlgorithm,myProvider); }
		catch ( NoSuchAlgorithmException e)
		{
			be=new BMcriptoException("Algoritmo <<"+myAlgorithm+">> desconocido");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}

		this.initAfterInstance(tmp,key,true);
		this.Update(buffer,offset,len);
	}

	public void Init(PrivateKeyBMc key, byte [] buffer) throws BMcriptoException,IOException,B64FormatException,HEXFormatException
	{
		this.Init(key,buffer,0,buffer.length);
	}

	/**
	 * Requires an earlier Init. Because myDuty is set to null afterwards, a second End without a
	 * new Init fails with NullPointerException.
	 */
	public byte [] End() throws IOException,BMcriptoException
	{
		BMcriptoException be;

		try
		{
			sig=((Signature)myDuty).sign();
		}
		catch(SignatureException e)
		{
			be=new BMcriptoException("Al firmar <<"+e.getMessage()+">>");
			be.setStackTrace(e.getStackTrace());
			throw be;
		}
		myDuty=null;

		return myCoder.bin2encode(sig);
	}
};
