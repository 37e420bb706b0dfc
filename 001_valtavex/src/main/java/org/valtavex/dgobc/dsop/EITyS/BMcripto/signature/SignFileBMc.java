/*
 * Signs a file with a single RSA signer as CMS signed data through Bouncy Castle. addSigner must
 * run first: it stores the private key, loads the certificate into the shared cert field and sets
 * added only after the key pair checks pass. signIt builds signed data that carries the file
 * inside it and returns the encoded bytes, and signIt2File writes those bytes out.
 * detachedSignature streams the input file through the generator in tmpBuf-sized chunks and writes
 * a signature that does not contain the data. mySign names the JCA signature algorithm that all
 * three signing paths use.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class SignFileBMc
{
	private PrivateKeyBMc pKBM=null;
	/**
	 * One instance, reloaded by every addSigner call, so a later signer replaces the earlier one.
	 */
	private X509CertificateBMc cert=new X509CertificateBMc();
	private boolean added=false;
	/**
	 * Only detachedSignature uses this buffer, as its chunk size; a negative size throws
	 * NegativeArraySizeException at construction.
	 */
	private byte[] tmpBuf;
	private Provider myProvider;

	private static String defaultSign="SHA256WithRSAEncryption";
	private String mySign=defaultSign;

	public SignFileBMc()
	{
		tmpBuf=new byte[1024];
		myProvider=BMcripto.getProvider();
	}

	/**
	 * With bufLen 0, read returns 0, so the copy loop in detachedSignature ends at once and no
	 * data reaches the signature stream.
	 */
	public SignFileBMc(int bufLen)
	{
		tmpBuf=new byte[bufLen];
		myProvider=BMcripto.getProvider();
	}

	public void setHashAlgorithm(String hash)
	{
		// For example, "SHA512" becomes "SHA512WithRSAEncryption". The name is not checked here,
		// so an unknown name only fails when JcaContentSignerBuilder.build runs in a signing
		// method.
		mySign=String.format("%sWithRSAEncryption",hash);
	}

	public void setDefaultHashAlgorithm()
	{
		mySign=defaultSign;
	}

	public String getHashAlgorithm()
	{
		return mySign;
	}

	public void addSigner(PrivateKeyBMc key,X509CertificateBMc crt) throws Exception
	{
		pKBM=key;
		cert.load(crt);

		// The key algorithms must match by name, for example "RSA" on both keys, before the RSA
		// casts below.
		if(pKBM.getPrivateKey().getAlgorithm().compareTo(cert.getKey().getAlgorithm())!=0)
			throw new Exception("Por el momento solo se utiliza RSA");
		RSAPrivateCrtKey RSA_Skey;
		RSAPublicKey RSA_Pkey;
		// Both casts throw ClassCastException unless the private key is an RSA CRT key and the
		// certificate key is an RSA public key.
		RSA_Skey=(RSAPrivateCrtKey)pKBM.getPrivateKey();
		RSA_Pkey=(RSAPublicKey)cert.getKey();

		// Equal moduli show that the private key belongs to the certificate's public key.
		if(RSA_Skey.getModulus().compareTo(RSA_Pkey.getModulus())!=0)
			throw new Exception("Claves privada y pública no corresponden");

		added=true;

	}

	public byte[] signIt(String fileName) throws Exception
	{
		byte[] ret=null;

		// Returns null when no signer was added; signIt2File depends on that null.
		if(added)
		{
			List<Certificate> certList = new ArrayList<Certificate>();
			certList.add(cert.getX509Certificate());
			// The signer's certificate is embedded, so SignedFileBMc.verify can find it by the
			// signer's SID.
			Store<?> crtStr=new JcaCertStore(certList);

			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

			ContentSigner oneSigner=new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(pKBM.getPrivateKey());

			// The signer info is bound to the certificate, which supplies the issuer and serial
			// used as the signer's SID.
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().
				setProvider(myProvider).build()).build(oneSigner, cert.getX509Certificate()));

			generator.addCertificates(crtStr);

			CMSTypedData content = new CMSProcessableFile(new File(fileName));
			// true encapsulates the file content in the output, so the result is self-contained
			// and larger than the file.
			CMSSignedData signedData = generator.generate(content, true);

			ret=signedData.getEncoded();
		}
		return ret;
	}

	public void signIt2File(String inFileName, String outFileName) throws Exception
	{
		byte[] sD;

		if(!added) throw new Exception("No se ha añadido firmante alguno");
		if((sD=signIt(inFileName))!=null)
		{
			FileOutputStream output=new FileOutputStream(outFileName);
			output.write(sD);
			output.close();
		}
		else throw new Exception("No se ha anadido firmante alguno");
	}

	public void detachedSignature(String infoFileName, String sigFileName) throws Exception
	{
		if(added)
		{
			List<Certificate> certList = new ArrayList<Certificate>();
			certList.add(cert.getX509Certificate());
			Store<?> crtStr=new JcaCertStore(certList);

			CMSSignedDataStreamGenerator generator=new CMSSignedDataStreamGenerator();
			ContentSigner oneSigner=new JcaContentSignerBuilder(mySign).setProvider(myProvider).build(pKBM.getPrivateKey());

			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().
				setProvider(myProvider).build()).build(oneSigner, cert.getX509Certificate()));

			generator.addCertificates(crtStr);

			FileOutputStream fos=new FileOutputStream(sigFileName);
			// false leaves the content out, giving a detached signature; the bytes written to
			// sigOut are only digested.
			OutputStream sigOut=generator.open(fos,false);
			FileInputStream input=new FileInputStream(infoFileName);
			int readTmpBuf;

			while((readTmpBuf=input.read(tmpBuf))>0) sigOut.write(tmpBuf,0,readTmpBuf);

			// Closing sigOut writes the signer info, so it must happen before fos is closed.
			sigOut.close();
			fos.close();
			input.close();
		}
		else throw new Exception("No se ha añadido firmante alguno");
	}
};
