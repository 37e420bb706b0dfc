/*
 * Builds X.509 v3 certificates signed by an authority whose certificate and RSA private key are
 * given to the two-argument constructor, which also creates the content signer. Each setFrom call
 * takes a subject and public key from a certification request or a precertificate and passes them
 * to setCommonStuff with a serial and a validity length. setCommonStuff fills a fresh builder with
 * issuer, dates and extensions, and the setFrom call then signs it into generatedCertificate. The
 * getters export that last result as DER bytes or PEM text, and setHashAlgoritm only affects
 * setFrom calls made after it.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.GenericException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.UnknownProviderException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509CertificateGeneratorBMc {
	//Generador de certificados
	private JcaX509v3CertificateBuilder certificate=null ;
	//certificado generado
	private X509CertificateHolder generatedCertificate =null;
	//Firmante del certificado
	private ContentSigner firmante=null;

	private JcaX509ExtensionUtils extutil = null;

	private final static String RSAwithSHA256 ="sha256WithRSAEncryption" ;
	/**
	 * Default signature algorithm; setHashAlgoritm rewrites it, e.g. "sha512" gives
	 * "sha512WithRSAEncryption".
	 */
	private String algoritmoFirma=RSAwithSHA256;

	/**
	 * The authority key signs, and the authority certificate supplies the issuer name and the
	 * authority key identifier.
	 */
	private PrivateKeyBMc skAC = null;
	private X509CertificateBMc AC = null;

	private Provider myProvider = null;

	/**
	 * Zero-pads the three numbers to widths 6, 6 and 8 and returns the bytes of those characters,
	 * e.g. 12, 3 and 45 give the 20 digits "00001200000300000045". setCommonStuff reads these
	 * bytes as a big-endian integer, so the serial is the value of the character codes, not of the
	 * decimal digits. A number wider than its field just makes the text longer.
	 */
	static public byte []  genSerialNumber(int nAR,int nAC,int folio){
		return String.format("%06d%06d%08d", nAR,nAC,folio).getBytes();
	}

	/**
	 * Parses the text argument first; Integer.parseInt throws NumberFormatException for
	 * non-numeric text, and the same holds in the next two overloads.
	 */
	static public byte []  genSerialNumber(String strnAR,int nAC,int folio){
		int nAR=Integer.parseInt(strnAR);
		return String.format("%06d%06d%08d", nAR,nAC,folio).getBytes();
	}

	static public byte []  genSerialNumber(int nAR,String strnAC,int folio){
		int nAC=Integer.parseInt(strnAC);
		return String.format("%06d%06d%08d", nAR,nAC,folio).getBytes();
	}

	static public byte []  genSerialNumber(String strnAR,String strnAC,String strfolio){
		int nAR=Integer.parseInt(strnAR);
		int nAC=Integer.parseInt(strnAC);
		int folio=Integer.parseInt(strfolio);
		return String.format("%06d%06d%08d", nAR,nAC,folio).getBytes();
	}

	/**
	 * Takes the provider from BMcripto. A NoSuchAlgorithmException from the extension helper is
	 * only logged when debugging is on, so construction still succeeds with extutil left null.
	 */
	public X509CertificateGeneratorBMc() throws BMcriptoException, IOException, B64FormatException, HEXFormatException {
		myProvider = BMcripto.getProvider();
		try {
			extutil= new JcaX509ExtensionUtils();
		} catch (NoSuchAlgorithmException e) {
			if ( BMdepccg.debccg() ){
				BMdepccg.errformat(this, "al instanciar un certificado (?) <<%s>>",e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
		}
	}

	/**
	 * Needed before any setFrom call: it stores the authority pair and builds the signer for the
	 * default SHA-256 RSA algorithm from the private key. A failure to build the signer is
	 * rethrown as BMcriptoException.
	 */
	public X509CertificateGeneratorBMc(X509CertificateBMc AC, PrivateKeyBMc skAC) throws BMcriptoException, IOException, B64FormatException, HEXFormatException{
		this();
		this.skAC = skAC;
		this.AC = AC;
		myProvider = BMcripto.getProvider();
		try {
			 firmante= new JcaContentSignerBuilder(algoritmoFirma).setProvider(myProvider).build(skAC.getPrivateKey());
		} catch (OperatorCreationException e) {
			if ( BMdepccg.debccg() ){
				BMdepccg.errformat(this, "en el constructor de un generador de precertificados <<%s>>",e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			throw new BMcriptoException("Creación de firmante fallida: "+e.getMessage());
		}//catch
	}

	/**
	 * Builds the new signer into a local first, so on OperatorCreationException or
	 * IllegalArgumentException the earlier signer stays and the method returns quietly. It reads
	 * skAC, so it needs the two-argument constructor.
	 */
	public void setHashAlgoritm(String hash){
		ContentSigner firmante=null;
		algoritmoFirma = String.format("%sWithRSAEncryption",hash);
		try {
			 firmante= new JcaContentSignerBuilder(algoritmoFirma).setProvider(myProvider).build(skAC.getPrivateKey());
		} catch (OperatorCreationException | IllegalArgumentException e) {
			if ( BMdepccg.debccg() ){
				BMdepccg.errformat(this, "en la asigancion de algoritmo de digestion de precertificados <<%s>>",e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			return;
		}
		this.firmante = firmante;
	}

	private void setCommonStuff( byte [] serialNumber,
			                     X500Name subject,
			                     int validityUnitTime,
			                     UnitTime unit,
			                     PublicKey pK,
			                     boolean agency ) throws BMcriptoException{
		int tiempo = Calendar.YEAR;
		int cantidad=validityUnitTime;
		GregorianCalendar fechaIni = new GregorianCalendar();
		GregorianCalendar fechaFin = (GregorianCalendar) fechaIni.clone();
		switch(unit){
		case second:
			tiempo=Calendar.SECOND;
			break;
		case minute:
			tiempo=Calendar.MINUTE;
			break;
		case hour:
			tiempo=Calendar.HOUR;
			break;
		// Days and weeks are added as hours, e.g. 2 days adds 48 hours and 1 week adds 168. Months
		// and years use their calendar fields, so their length follows the calendar.
		case day:
			tiempo=Calendar.HOUR;
			cantidad=24*validityUnitTime;
			break;
		case week:
			tiempo=Calendar.HOUR;
			cantidad=24*7*validityUnitTime;
			break;
		case month:
			tiempo=Calendar.MONTH;
			break;
		case year:
			tiempo=Calendar.YEAR;
			break;
		}//switch

		fechaFin.add(tiempo,cantidad);
		// The issuer is the authority certificate's subject, and the validity runs from the
		// current time to the end date computed above.
		certificate = new JcaX509v3CertificateBuilder(JcaX500NameUtil.getSubject(AC.getX509Certificate()) ,
				                                          new BigInteger(serialNumber),
                                                  fechaIni.getTime(),
                                                  fechaFin.getTime(),
                                                  subject,
                                                  pK);
		try {
			// Both key identifiers are non-critical; the authority one ties this certificate to
			// the authority key that signs it.
			certificate.addExtension(Extension.authorityKeyIdentifier, false, extutil.createAuthorityKeyIdentifier(AC.getX509Certificate()));
			certificate.addExtension(Extension.subjectKeyIdentifier, false, extutil.createSubjectKeyIdentifier( pK ));
			// An agency gets a critical CA constraint with path length 0, so it may sign end
			// certificates but no further authorities. Anything else is marked as not a CA.
			if ( agency )
				certificate.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
			else
				certificate.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
			// In BouncyCastle's KeyUsage bits, 0xf0 sets digitalSignature, nonRepudiation,
			// keyEncipherment and dataEncipherment, and 0x06 adds keyCertSign and cRLSign, for
			// agencies only.
			certificate.addExtension(Extension.keyUsage, true, new KeyUsage(0x0f0| (agency?0X06:0)));
		} catch (CertificateEncodingException e) {
			if ( BMdepccg.debccg() ){
				BMdepccg.errformat(this, " en el constructor de un generador de precertificados <<%s>>",e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}//if
			throw new BMcriptoException("Extensiones del certificado no agregadas: "+e.getMessage());
		} catch (CertIOException e) {
			if ( BMdepccg.debccg() ){
				BMdepccg.errformat(this, " en el constructor de un generador de precertificados <<%s>>",e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}//if
			throw new BMcriptoException("Extensiones del certificado no agregadas: "+e.getMessage());
		}//catch
	}//setCommonStuff

	public void setFromReq(PKCS10CertificationRequestBMc req ,
			                byte [] serialNumber ,
			                int validityYears )
		throws IllegalArgumentException, BMcriptoException, UnknownProviderException, GenericException{
		setFromReq(req,serialNumber,validityYears, UnitTime.year);
	}

	/**
	 * Subject and key come from the PKCS#10 request, and the signed end-entity certificate
	 * replaces any earlier generatedCertificate.
	 */
	public void setFromReq(PKCS10CertificationRequestBMc req ,
			byte [] serialNumber ,
			int validityUnitTime, UnitTime unit)
		throws IllegalArgumentException, BMcriptoException, UnknownProviderException, GenericException{
		setCommonStuff(serialNumber, req.getCertificationRequestInfo().getSubject(),validityUnitTime,unit,req.getPublicKey(),false );
		generatedCertificate = certificate.build(firmante);
	}

	public void setFromReqA(PKCS10CertificationRequestBMc req ,
            byte [] serialNumber ,
            int validityYears )
	throws IllegalArgumentException, BMcriptoException, UnknownProviderException, GenericException{
		setFromReqA(req,serialNumber,validityYears, UnitTime.year);
	}

	/**
	 * Same as setFromReq but with agency set, which yields a CA certificate with path length 0 and
	 * certificate and CRL signing usage.
	 */
	public void setFromReqA(PKCS10CertificationRequestBMc req ,
			byte [] serialNumber ,
			int validityUnitTime,
			UnitTime unit)
		throws IllegalArgumentException, BMcriptoException, UnknownProviderException, GenericException{
		setCommonStuff(serialNumber, req.getCertificationRequestInfo().getSubject(),validityUnitTime,unit,req.getPublicKey(),true );
		generatedCertificate = certificate.build(firmante);
	}

	public void setFromPre(PrecertificateBMc pre ,
			                byte [] serialNumber ,
			                int validityYears )
		throws IllegalArgumentException, BMcriptoException, UnknownProviderException, GenericException{
		setFromPre(pre,serialNumber,validityYears, UnitTime.year);
	}

	/**
	 * The subject is read from the precertificate using the LabelBMc style, and the key comes from
	 * pre.getKey(); the result is an end-entity certificate.
	 */
	public void setFromPre(PrecertificateBMc pre ,
			byte [] serialNumber ,
			int validityUnitTime,
			UnitTime unit)
		throws IllegalArgumentException, BMcriptoException, UnknownProviderException, GenericException{
		setCommonStuff( serialNumber,
				        JcaX500NameUtil.getSubject(LabelBMc.getStyle(), pre.getPrecertificate()),
				        validityUnitTime,
				        unit,
				        pre.getKey(),
				        false );
		generatedCertificate = certificate.build(firmante);
	}

	public byte [] getBinaryCertificate() throws IOException{
		return generatedCertificate==null?null:generatedCertificate.getEncoded();
	}//getBinaryCertificate

	/**
	 * Returns the text "NULL", not null, when nothing was generated. It returns null after a write
	 * failure, which is logged whatever the debug setting.
	 */
	public String getPEMCertificate(){
		if (generatedCertificate==null)
			return "NULL";
		ByteArrayOutputStream bOut =  new ByteArrayOutputStream();
		JcaPEMWriter pemWrt = new JcaPEMWriter(new OutputStreamWriter(bOut ) );
		try {
			pemWrt.writeObject( generatedCertificate );
			// Closing the writer flushes its buffered text into bOut; reading bOut before this
			// could give partial or empty PEM.
			pemWrt.close();
			bOut.close();
		} catch (IOException e) {
			BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al escribir el certificado en pem <<%s>>",e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
			return null;
		}
		return new String( bOut.toByteArray() );
	}//getPEMCertificate

}// class X509CertificateGeneratorBMc
