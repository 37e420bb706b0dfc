/*
 * Builds an X.509 v3 certificate from a PKCS#10 request and signs it with the issuer's private
 * key. The issuer name is the subject of the certificate AgC, and the result can be read as DER or
 * PEM. Callers need the two-argument constructor, because the no-argument one leaves the signer
 * and issuer null. Optional setHashAlgoritm and setChallengePassword calls come next, then
 * setFromReq, then the getters. Every certificate gets serial number 1, and its notBefore and
 * notAfter are both the generator's creation time. A challengePassword entry is added as a
 * non-critical extension.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Date;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.digest.DigestBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.GenericException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.UnknownProviderException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class PrecertificateGeneratorBMc {

	private DigestBMc						resumen							= null;
	/**
	 * Static, so each constructor call and each default path in setFromReq overwrites it for every
	 * instance.
	 */
	private static String					hashChallengePwdDefault					= null;
	private JcaX509v3CertificateBuilder		precertificate					= null;
	private X509CertificateHolder			generatedPrecertificate			= null;
	private ContentSigner					firmante						= null;
	private final static String 			RSAwithSHA1						= "sha1WithRSAEncryption";
	private final static String 			RSAwithSHA256					= "sha256WithRSAEncryption";
	private String							algoritmoFirma					= RSAwithSHA256;
	/**
	 * Digested password from setChallengePassword; setFromReq clears it, so it applies to one
	 * certificate only.
	 */
	private String							hashChallengePwdProvided				= null;
	private PrivateKeyBMc					skAgC							= null;
	private X509CertificateBMc 				AgC								= null;
	/**
	 * Set once at construction and used for both validity dates, so the validity period has zero
	 * length.
	 */
	private Date 							fechaSesion						= new Date();
	private static SecureRandom				miRand							= new SecureRandom();
	private Provider 						myProvider						= null;

	/**
	 * Gets the provider, creates the digester and seeds the shared default password; the signer,
	 * issuer and key stay null.
	 */
	public PrecertificateGeneratorBMc() throws BMcriptoException, IOException, B64FormatException, HEXFormatException{
		myProvider=BMcripto.getProvider();
		resumen=new DigestBMc(Coder.CODES.RAW, Coder.CODES.B64);
		// Valor por defecto: digestión de un número aleatorio.
		hashChallengePwdDefault=new String(resumen.doIt(Double.toString(miRand.nextDouble()).getBytes()));
	}
	
	/**
	 * Builds the signer with sha256WithRSAEncryption. A failure is printed only in debug mode and
	 * is always thrown again as BMcriptoException.
	 */
	public PrecertificateGeneratorBMc(X509CertificateBMc AgC, PrivateKeyBMc skAgC)
	throws BMcriptoException, IOException, B64FormatException, HEXFormatException{
		this();
		this.skAgC=skAgC;
		this.AgC=AgC;
		try{
			firmante=(new JcaContentSignerBuilder(algoritmoFirma)).setProvider(myProvider).build(skAgC.getPrivateKey());
		}catch(OperatorCreationException oce){
			if(BMdepccg.debccg()){
				BMdepccg.errformat(this,"en el constructor de un generador de precertificados <<%s>>", oce.getMessage()).println();
				oce.printStackTrace(BMdepccg.err);
			}
			throw(new BMcriptoException("Creación de firmante fallida: " + oce.getMessage()));
		}
	}
	
	/**
	 * The name is built from the argument, so "sha512" becomes "sha512WithRSAEncryption". The new
	 * signer goes into a local variable first, so on failure the previous signer stays in use and
	 * nothing is thrown. skAgC must be set by the two-argument constructor.
	 */
	public void setHashAlgoritm(String hash){
		ContentSigner firmante = null;
		algoritmoFirma=String.format("%sWithRSAEncryption", hash);
		try {
			firmante=(new JcaContentSignerBuilder(algoritmoFirma)).setProvider(myProvider).build(skAgC.getPrivateKey());
		} catch (OperatorCreationException | IllegalArgumentException oce) {
			if(BMdepccg.debccg()){
				BMdepccg.errformat(this, "en la asiganción de algoritmo de digestión de precertificados <<%s>>", oce.getMessage()).println();
				oce.printStackTrace(BMdepccg.err);
			}
			return;
		}
		this.firmante=firmante;
	}
	
	/**
	 * Stores the digest of the password bytes as a String. On any digest exception it falls back
	 * to the current shared default, and a null password throws NullPointerException.
	 */
	public void setChallengePassword(String challengePassword){
		try {
			hashChallengePwdProvided=new String(resumen.doIt(challengePassword.getBytes()));
		} catch (IOException e) {
			hashChallengePwdProvided=hashChallengePwdDefault;
		} catch (B64FormatException e) {
			hashChallengePwdProvided=hashChallengePwdDefault;
		} catch (HEXFormatException e) {
			hashChallengePwdProvided=hashChallengePwdDefault;
		}
	}
	
	/**
	 * Issuer comes from AgC, while subject and public key come from the request. The
	 * challengePassword value is chosen in this order: the request's own value, then the provided
	 * digest, then a freshly digested random number.
	 */
	public void setFromReq(PKCS10CertificationRequestBMc req)
	throws IllegalArgumentException, BMcriptoException, UnknownProviderException, GenericException{
		precertificate=new JcaX509v3CertificateBuilder(
		JcaX500NameUtil.getSubject(AgC.getX509Certificate()),
		BigInteger.ONE,
		fechaSesion,
		fechaSesion,
		req.getCertificationRequestInfo().getSubject(),
		req.getPublicKey());
		
		try{if(req.getChallengepassword()==null){
			if(hashChallengePwdProvided!=null){
				precertificate.addExtension(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,false,new DERT61String(hashChallengePwdProvided));
			}else{
				// Valor por defecto: digestión de un número aleatorio.
				try{
					// A fresh random value per certificate also replaces the static default that
					// other instances share.
					hashChallengePwdDefault=new String(resumen.doIt(Double.toString(miRand.nextDouble()).getBytes()));
				}catch(IOException ioe){
					if(BMdepccg.debccg()){
						BMdepccg.errformat(this,"en serFromReq <<%s>>", ioe.getMessage()).println();
						ioe.printStackTrace(BMdepccg.err);
					}
					throw(new BMcriptoException("al generar un challenge password por defecto"));
				}catch(B64FormatException b64e){
					if(BMdepccg.debccg()){
						BMdepccg.errformat(this,"en serFromReq <<%s>>", b64e.getMessage()).println();
						b64e.printStackTrace(BMdepccg.err);
					}
					throw(new BMcriptoException("al generar un challenge password por defecto"));
				}catch(HEXFormatException hexe){
					if(BMdepccg.debccg()){
						BMdepccg.errformat(this,"en serFromReq <<%s>>", hexe.getMessage()).println();
						hexe.printStackTrace(BMdepccg.err);
					}
					throw(new BMcriptoException("al generar un challenge password por defecto"));
				}
				precertificate.addExtension(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,false,new DERT61String(hashChallengePwdDefault));
			}
		}else{
			// The request's password is copied as it is, without digesting.
			precertificate.addExtension(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,false, new DERT61String(req.getChallengepassword()));
		}}catch(CertIOException cioe){
			throw(new BMcriptoException(String.format("%s: al crear desde un requerimiento <<%s>>", this.getClass().getName(), cioe.getMessage())));
		}
		// Signs with the current firmante, so setHashAlgoritm must be called before this to take
		// effect.
		generatedPrecertificate=precertificate.build(firmante);
		// Only the provided password is cleared; the next request falls back to a new default
		// unless setChallengePassword is called again.
		hashChallengePwdProvided=null;
	}
	
	/**
	 * Returns null until setFromReq has completed.
	 */
	public byte[] getBinaryPrecertificate()
	throws IOException{
		return(generatedPrecertificate==null?null:generatedPrecertificate.getEncoded());
	}

	/**
	 * Returns the literal "NULL" when nothing is built yet, and null when writing fails, unlike
	 * getBinaryPrecertificate.
	 */
	public String getPEMPrecertificate(){
		if(generatedPrecertificate==null) return("NULL");
		ByteArrayOutputStream bOut=new ByteArrayOutputStream();
		JcaPEMWriter pemWrt=new JcaPEMWriter(new OutputStreamWriter(bOut));
		try {
			pemWrt.writeObject(generatedPrecertificate);
			// Closing flushes the writer into bOut; reading bOut before this could return
			// incomplete text.
			pemWrt.close();
			bOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			return(null);
		};
		return(new String(bOut.toByteArray()));
	}
	
}
