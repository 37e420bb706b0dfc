/*
 * Loads CMS signed data and checks its signatures through Bouncy Castle. loadFile parses a file
 * that carries its content, and detachedSignature pairs a data file with a separate signature
 * file. Both store the parsed structure in sD and record each signer's certificate serial number
 * in SNcert, in iteration order. Every later query reads sD or SNcert and returns null, 0 or false
 * when nothing has been loaded. The verify overloads check signers against embedded or given
 * certificates and throw DeprecatedHash4SigningException for a digest BMcripto treats as
 * deprecated. recoverInfo returns the signed content.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.signature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.DeprecatedHash4SigningException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;

public class SignedFileBMc
{
	/**
	 * Holds one serial per SignerInfo in sD; null until a load succeeds, and replaced by each
	 * load.
	 */
	private BigInteger[] SNcert;
	/**
	 * Converts Bouncy Castle certificate holders to JCA X509Certificate objects for public-key
	 * extraction.
	 */
	private JcaX509CertificateConverter auxConverter=null;
	/**
	 * Each load replaces it, so all queries refer to the most recent file.
	 */
	private CMSSignedData sD=null;
	private Provider myProvider;

	public SignedFileBMc()
	{
		SNcert=null;
		myProvider=BMcripto.getProvider();
		auxConverter=new JcaX509CertificateConverter();
	}

	public void loadFile(String fileName) throws Exception
	{
		File myFile=new File(fileName);
		if(!myFile.exists()) throw new Exception("archivo "+fileName+" no existe");
		if(!myFile.canRead()) throw new Exception("el archivo "+fileName+" no puede leer");
		FileInputStream input=new FileInputStream(myFile);
		long len=myFile.length();
		// The array is sized from the file length cast to int.
		byte [] SFBA=new byte[(int) len];
		int totLen=input.read(SFBA);
		input.close();
		if(totLen!=-1)
		{
			// Parsing failures propagate as exceptions, and sD keeps its previous value.
			sD=new CMSSignedData(SFBA);
			SignerInformationStore signers = sD.getSignerInfos();
			int Nsigners=signers.getSigners().size();
			SNcert=new BigInteger[Nsigners];

			int icert=0;
			Iterator<?> i=signers.getSigners().iterator();
			while(i.hasNext())
			{
				SignerInformation signer=(SignerInformation)i.next();
				SNcert[icert++]=signer.getSID().getSerialNumber();
			}
		}
		else throw new Exception("Error en la lectura del archivo");
	}
	public void detachedSignature(String infoFileName, String sigFileName) throws Exception
	{
		// Trace output at the GIGANTEZCO debug level.
		BMdepccg.outformat(BMdepccg.GIGANTEZCO,this,"dentro de la firma separada i:<<%s>>, s:<<%s>>",infoFileName,sigFileName).println();
		File myFile=new File(infoFileName);
		if(!myFile.exists()) throw new Exception("archivo "+infoFileName+" no existe");
		if(!myFile.canRead()) throw new Exception("el archivo "+infoFileName+" no puede leer");

		File mySig=new File(sigFileName);
		if(!mySig.exists()) throw new Exception("archivo "+sigFileName+" no existe");
		if(!mySig.canRead()) throw new Exception("el archivo "+sigFileName+" no puede leer");
		BMdepccg.outformat(BMdepccg.GIGANTEZCO,this,"Por procesar archivo firmado").println();
		FileInputStream sigInput=new FileInputStream(mySig);

		// CMSProcessableFile supplies the detached content, so verification digests the data file;
		// the signature file provides only the signer infos and certificates.
		sD=new CMSSignedData(new CMSProcessableFile(myFile),sigInput);
		SignerInformationStore signers = sD.getSignerInfos();
		Collection<?> c=signers.getSigners();
		int Nsigners=c.size();
		BMdepccg.outformat(BMdepccg.GIGANTEZCO,this,"Número de firmantes:%d",Nsigners).println();
		SNcert=new BigInteger[Nsigners];
		int icert=0;
		Iterator<?> i=c.iterator();
		while(i.hasNext())
		{
			BMdepccg.outformat(BMdepccg.GIGANTEZCO,this,"dentro del ciclo (%d)",icert).println();
			SignerInformation signer=(SignerInformation)i.next();
			SNcert[icert++]=signer.getSID().getSerialNumber();
		}
	}
	/**
	 * Returns 0 before any load.
	 */
	public int numSigners(){ return (SNcert==null)?0:SNcert.length;}

	@SuppressWarnings("unchecked")
	public X509CertificateBMc[] getInnerCertificates() throws Exception
	{
		X509CertificateBMc[] ret=null;

		if(sD!=null)
		{
			Store<X509CertificateHolder> certs = sD.getCertificates();
			SignerInformationStore signers = sD.getSignerInfos();
			// aux is sized for every signer, but a signer with no matching embedded certificate is
			// skipped. For example, 3 signers with one certificate missing give a returned array
			// of 2.
			X509CertificateBMc[] aux=new X509CertificateBMc[signers.size()];
			int total=0;

			Iterator<?> i=signers.getSigners().iterator();
			while(i.hasNext())
			{
				SignerInformation signer=(SignerInformation)i.next();
				Collection<?> certCollection=certs.getMatches(signer.getSID());

				if(!certCollection.isEmpty())
				{
					// Only the first certificate matching the SID is used.
					X509CertificateHolder certXholder=(X509CertificateHolder)certCollection.iterator().next();
					aux[total]=new X509CertificateBMc();
					aux[total].load(auxConverter.getCertificate(certXholder));
					total++;
				}
			}

			ret=new X509CertificateBMc[total];
			for(int j=0;j<total;j++)
				ret[j]=aux[j];
		}

		return ret;
	}
	public String[] serialNums()
	{
		String[] ret=null;

		if(SNcert!=null)
		{
			ret=new String[SNcert.length];
			for(int i=0;i<ret.length;i++)
				ret[i]=new String(SNcert[i].toByteArray(),java.nio.charset.StandardCharsets.ISO_8859_1);
		}
		return ret;
	}
	public BigInteger[] serialNumsBI()
	{
		BigInteger[] ret=null;
		if(SNcert!=null)
		{
			// A new array is returned, so callers cannot replace entries in SNcert.
			ret=new BigInteger[SNcert.length];
			for(int i=0;i<ret.length;i++) ret[i]=SNcert[i];
		}
		return ret;
	}
	@SuppressWarnings("unchecked")
	public boolean verify() throws Exception
	{
		// Returns true only when every signer verifies, and stops at the first failure. With
		// nothing loaded or no signers the loop does not run and the result is false.
		boolean ret=false;

		if(sD!=null)
		{
			Store<X509CertificateHolder> certs = sD.getCertificates();
			SignerInformationStore signers = sD.getSignerInfos();
			Iterator<?> i=signers.getSigners().iterator();

			while(i.hasNext())
			{
				SignerInformation signer=(SignerInformation)i.next();
				Collection<?> certCollection=certs.getMatches(signer.getSID());

				// The deprecated-digest check comes before the certificate lookup and throws
				// instead of returning false.
				if(BMcripto.isHashDeprecated4Signing(signer.getDigestAlgorithmID().getAlgorithm()))
				{
					String HashStr=signer.getDigestAlgorithmID().getAlgorithm().getId();
					if(BMdepccg.debccg() && BMdepccg.getLevel()>=BMdepccg.PESADO)
					{
						BMdepccg.outformat(this,"SignedFileBMc.verify: La funcion hash <<%s>> se considera obsoleta",HashStr==null?"no encontrada":HashStr).println();
					}
					throw new DeprecatedHash4SigningException(String.format("La funcion hash <<%s>> se considera obsoleta",HashStr==null?"no encontrada":HashStr));
				}
				// A signer without its certificate in the file throws, naming the serial in hex
				// and the issuer.
				if(certCollection.isEmpty()) throw new BMcriptoException(String.format("El archivo firmado no contiene el certificado correspondiente al SID: <<%s>><<%s>>",signer.getSID().getSerialNumber().toString(16),signer.getSID().getIssuer().toString()));

				X509CertificateHolder certXholder=(X509CertificateHolder)certCollection.iterator().next();
				X509Certificate certX=auxConverter.getCertificate(certXholder);
				// The signer's signature is checked over the signed content, whether it is
				// embedded or the detached data file.
				ret=signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(myProvider).build(certX.getPublicKey()));

				if(!ret) break;
			}
		}
		return ret;
	}
	public boolean verify(X509CertificateBMc aCrt) throws Exception
	{
		boolean ret=false;

		if(sD!=null)
		{
			SignerInformationStore signers = sD.getSignerInfos();
			Iterator<?> i=signers.getSigners().iterator();

			while(i.hasNext())
			{
				SignerInformation signer=(SignerInformation)i.next();

				// Signers are matched by serial number alone; the issuer is not compared. The
				// first match decides the result, and no match throws.
				if(signer.getSID().getSerialNumber().equals(aCrt.getX509Certificate().getSerialNumber()))
				{
					if(BMcripto.isHashDeprecated4Signing(signer.getDigestAlgorithmID().getAlgorithm()))
					{
						String HashStr=signer.getDigestAlgorithmID().getAlgorithm().getId();
						if(BMdepccg.debccg() && BMdepccg.getLevel()>=BMdepccg.PESADO)
						{
							BMdepccg.outformat(this,"SignedFileBMc.verify: La funcion hash <<%s>> se considera obsoleta",HashStr==null?"no encontrada":HashStr).println();
						}
						throw new DeprecatedHash4SigningException(String.format("La funcion hash <<%s>> se considera obsoleta",HashStr==null?"no encontrada":HashStr));
					}

					ret=signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(myProvider).build(aCrt.getX509Certificate().getPublicKey()));
					return ret;
				}
			}

			throw new BMcriptoException(String.format("El número del certificado dado <<%s>> no se encuentra entre los signatarios",aCrt.getX509Certificate().getSerialNumber().toString(16)));
		}
		return ret;
	}
	/**
	 * aRet must be at least as long as aCrt and is reset to false first. Each signer is checked
	 * against the first certificate with the same serial, and its outcome goes to that
	 * certificate's slot. The overall result starts true, so a loaded file with no signers returns
	 * true.
	 */
	public boolean verify(X509CertificateBMc[] aCrt,boolean[] aRet) throws Exception
	{
		boolean ret=false;
		boolean aux=false;
		int l;

		if(sD!=null)
		{
			ret=true;
			for(l=0;l<aCrt.length;l++) aRet[l]=false;

			SignerInformationStore signers = sD.getSignerInfos();
			Iterator<?> i=signers.getSigners().iterator();

			while(i.hasNext())
			{
				SignerInformation signer=(SignerInformation)i.next();

				for(l=0;l<aCrt.length;l++)
					if(signer.getSID().getSerialNumber().equals(aCrt[l].getX509Certificate().getSerialNumber()))
					{
						if(BMcripto.isHashDeprecated4Signing(signer.getDigestAlgorithmID().getAlgorithm()))
						{
							String HashStr=signer.getDigestAlgorithmID().getAlgorithm().getId();
							if(BMdepccg.debccg() && BMdepccg.getLevel()>=BMdepccg.PESADO)
							{
								BMdepccg.outformat(this,"SignedFileBMc.verify: La funcion hash <<%s>> del %d-esimo firmante se considera obsoleta",HashStr==null?"no encontrada":HashStr,l).println();
							}
							throw new DeprecatedHash4SigningException(String.format("La funcion hash <<%s>> se considera obsoleta",HashStr==null?"no encontrada":HashStr));
						}
						aux=signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(myProvider).build(aCrt[l].getX509Certificate().getPublicKey()));
						aRet[l]=aux;
						ret=ret&&aux;
						break;
					}
				// l reaches aCrt.length only if no certificate matched this signer. For example,
				// signers A and B with certificates [A] give false even if A verifies.
				if(l>=aCrt.length) ret=false;
			}
		}
		return ret;
	}
	public byte[] recoverInfo() throws Exception
	{
		byte[] ret=null;
		if(sD!=null)
		{
			// el contenido puede ser un arreglo (firma adjunta) o un archivo (firma separada)
			ByteArrayOutputStream contenido=new ByteArrayOutputStream();
			// For a detached load, this writes the data file's bytes; for loadFile, it writes the
			// content embedded in the signed data.
			sD.getSignedContent().write(contenido);
			ret=contenido.toByteArray();
		}
		return ret;
	}

	public void recoverInfo2File(String fileName) throws Exception
	{
		// Nothing loaded means no output file is created.
		if(sD!=null)
		{
			File myFile=new File(fileName);
			FileOutputStream output=new FileOutputStream(myFile);
			output.write(recoverInfo());
			output.close();
		}
	}
};
