/*
 * Wraps one X.509 certificate, kept both as a JCA X509Certificate (cert) and as a Bouncy Castle
 * holder (certHolder), and exposes its fields as strings, dates, keys and encodings. Each load
 * overload fills cert and then certHolder from the same certificate and clears the cached text, so
 * getters reading either object describe the same certificate. Every getter needs a successful
 * load first, because both fields start as null. toString builds a multi-line text description on
 * first use through crt2str, which walks the critical and then the non-critical extensions and
 * hands name formatting to altName and generalname2str. Validity checks and signature verification
 * against an issuer's public key return booleans instead of throwing.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.UnknownProviderException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.Strings;

import sun.security.x509.NetscapeCertTypeExtension;

public class X509CertificateBMc {
  // propiedades
  private JcaX509CertificateConverter	auxConverter = null;
  /**
   * Bouncy Castle view of cert, used for the issuer and subject names as X500Name. It is rebuilt
   * from cert by every load, so the two fields never come from different sources.
   */
  private JcaX509CertificateHolder	certHolder = null;
  private X509Certificate		cert       = null; 
  /**
   * Set from BMcripto.getProvider() in the constructor, replaced by setProvider and returned by
   * getProvider.
   */
  private Provider			myProvider = null;
  
  // utilería:
  private String               		crtstr     = null;
  
  // constantes
  private static DateFormat		df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
  static {
    // Zero offset, so printed validity dates are the same on every host whatever its local time
    // zone.
    df.setTimeZone(new SimpleTimeZone(0, "GMT"));
  }
  
  public X509CertificateBMc(){
    myProvider = BMcripto.getProvider();
    // setDefaultStyle is static. Each construction resets the style that every X500Name in the JVM
    // uses for toString, and getIssuerDN, getSubjectDN and the name lookups below parse that
    // output.
    X500Name.setDefaultStyle(LabelBMc.getStyle());
    auxConverter = new JcaX509CertificateConverter();
  }

  /**
   * Reads one certificate from the named file. It creates the X.509 factory, parses the stream,
   * closes both streams, and then builds the holder. A factory failure becomes BMcriptoException;
   * bad encoding becomes ParsingException; a missing file surfaces as IOException from
   * FileInputStream.
   */
  public void load(String filename) throws BMcriptoException,
      ParsingException, IOException {
    FileInputStream fis = new FileInputStream(filename);
    BufferedInputStream bis = new BufferedInputStream(fis);
    CertificateFactory cf;
    
    try {
      // Uses the JCA default provider for X.509 and not myProvider.
      cf = CertificateFactory.getInstance("X.509");
    } catch (java.security.cert.CertificateException e) {
      bis.close();
      fis.close();
      BMcriptoException ex = new BMcriptoException("Error al generar una instancia X.509: " + e.getMessage());
      ex.setStackTrace(e.getStackTrace());
      throw ex;
    }
    
    try {
      // generateCertificate accepts DER bytes or a Base64 PEM block and reads only the first
      // certificate in the stream. On failure cert keeps its previous value.
      cert = (X509Certificate) cf.generateCertificate(bis);
    } catch (java.security.cert.CertificateException e) {
      bis.close();
      fis.close();
      ParsingException pe = new ParsingException(String.format("Codificacion del certificado no corresponde con lo esperado <<%s>>",e.getMessage()));
      pe.setStackTrace(e.getStackTrace());
      throw pe;
    }
    // Both streams are closed on each exit path: the two failure branches close them before
    // throwing, and success closes them here.
    bis.close();
    fis.close();
    try {
      // Created only after cert is parsed, because the holder wraps cert's encoding.
      // CertificateEncodingException means cert could not be re-encoded.
      certHolder = new JcaX509CertificateHolder(cert);
    } catch (CertificateEncodingException e) {
      ParsingException pe = new ParsingException("Codificacion del certificado no corresponde con lo esperado <<" + e.getMessage() + ">>");
      pe.setStackTrace(e.getStackTrace());
      throw pe;
    }
    // Forces toString to rebuild its text for the newly loaded certificate.
    crtstr = null;
  }

  /**
   * Same flow as load(String), but the stream is opened from a File object. Closing the
   * BufferedInputStream also closes the FileInputStream it wraps.
   */
  public void load(File myFile) throws BMcriptoException, ParsingException, IOException  {
    FileInputStream fis = new FileInputStream(myFile);
    BufferedInputStream bis = new BufferedInputStream(fis);
    CertificateFactory cf;

    try {
      cf = CertificateFactory.getInstance("X.509");
    } catch (java.security.cert.CertificateException e) {
      bis.close();
      BMcriptoException be = new BMcriptoException("Error al generar una instancia X.509:" + e.getMessage());
      be.setStackTrace(e.getStackTrace());
      throw be;
    }
    try {
      cert = (X509Certificate) cf.generateCertificate(bis);
    } catch (java.security.cert.CertificateException e) {
      bis.close();
      ParsingException pe = new ParsingException("Codificacion del certificado no corresponde con lo esperado:" + e.getMessage());
      pe.setStackTrace(e.getStackTrace());
      throw pe;
    }
    bis.close();
    try {
      certHolder = new JcaX509CertificateHolder(cert);
    } catch (CertificateEncodingException e) {
      ParsingException pe = new ParsingException("Codificacion del certificado no corresponde con lo esperado <<" + e.getMessage() + ">>");
      pe.setStackTrace(e.getStackTrace());
      throw pe;
    }
    crtstr = null;
  }
  
  /**
   * Reads one certificate from the caller's stream, starting at its current position. The stream
   * belongs to the caller and is left open, so more certificates can be read from the same stream
   * by calling again.
   */
  public void load(BufferedInputStream bis) throws BMcriptoException, ParsingException {
    CertificateFactory cf;
    
    try {
      cf = CertificateFactory.getInstance("X.509");
    } catch (java.security.cert.CertificateException e) {
      BMcriptoException be = new BMcriptoException("Problemas de codificación<<"+e.getMessage()+">>");
      be.setStackTrace(e.getStackTrace());
      throw be;
    }

    try {
      cert = (X509Certificate) cf.generateCertificate(bis);
    } catch (java.security.cert.CertificateException e) {
      // The diagnostic trace and stack trace go to BMdepccg.err only when BMdepccg.debccg() is
      // true. The ParsingException is thrown either way.
      if (BMdepccg.debccg()){
      	BMdepccg.errformat(this, "Excepcion al tratar de obtener el certificado (e=%s)", (e==null)? "NULO": e.getMessage());
      	if (e!=null) e.printStackTrace(BMdepccg.err);
      }
      ParsingException pe = new ParsingException("Codificacion del certificado no corresponde con lo esperado <<" + e.getMessage() + ">>");
      pe.setStackTrace(e.getStackTrace());
      throw pe;
    }
    try {
      certHolder = new JcaX509CertificateHolder(cert);
    } catch (CertificateEncodingException e) {
      ParsingException pe = new ParsingException("Codificacion del certificado no corresponde con lo esperado <<" + e.getMessage() + ">>");
      pe.setStackTrace(e.getStackTrace());
      throw pe;
    }
    crtstr = null;
  }

  /**
   * Takes the certificate from another wrapper. Both wrappers then refer to the same
   * X509Certificate object, while certHolder is rebuilt here and not shared.
   */
  public void load(X509CertificateBMc X) throws ParsingException {
    cert = X.getX509Certificate();

    try {
      certHolder = new JcaX509CertificateHolder(cert);
    } catch (CertificateEncodingException e) {
      ParsingException pe = new ParsingException("Codificacion del certificado no corresponde con lo esperado <<" + e.getMessage() + ">>");
      pe.setStackTrace(e.getStackTrace());
      throw pe;
    }
    crtstr = null;
  }
  
  /**
   * Adopts an already parsed JCA certificate and derives the holder from it. X must not be null,
   * since the holder constructor encodes it.
   */
  public void load(X509Certificate X) throws ParsingException {
    cert = X;
    
    try {
      certHolder = new JcaX509CertificateHolder(cert);
    } catch (CertificateEncodingException e) {
      ParsingException pe = new ParsingException("Codificacion del certificado no corresponde con lo esperado <<" + e.getMessage() + ">>");
      pe.setStackTrace(e.getStackTrace());
      throw pe;
    }
    crtstr = null;
  }
  
  /**
   * Converts a Bouncy Castle holder into a JCA certificate and then wraps that certificate again
   * in a holder, so certHolder is always a JcaX509CertificateHolder built from cert.
   */
  public void load(X509CertificateHolder X) throws ParsingException {
    try {
      cert       = auxConverter.getCertificate(X);
      certHolder = new JcaX509CertificateHolder(cert);
    } catch (CertificateEncodingException e){
      ParsingException pe = new ParsingException("Codificacion del certificado no corresponde con lo esperado <<"+e.getMessage()+">>");
      pe.setStackTrace(e.getStackTrace());
      throw pe;
    } catch (CertificateException e){
      ParsingException pe = new ParsingException("Error en el certificado <<"+e.getMessage()+">>");
      pe.setStackTrace(e.getStackTrace());
      throw pe;
    }
    crtstr     = null;
  }
  
  public X509Certificate getX509Certificate(){
    return this.cert;
  }
  
  public X509CertificateHolder getX509CertificateHolder(){
    return this.certHolder;
  }
  
  /**
   * Requires a prior load, since cert is null before one.
   */
  public PublicKey getKey(){
    return cert.getPublicKey();
  }
  
  /**
   * <p>Convierte la clave pública asociada al certificado en una cadena formateada como PEM</p>
   * @return      Cadena de texto con la clave pública formateada como PEM
   */
  public String getPEMKey() throws IOException{
    // Closing pemWrt flushes the OutputStreamWriter into bOut. Reading bOut before the close would
    // give an empty or partial string. PEM output is ASCII, so the platform default charset in new
    // String reads it back.
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    JcaPEMWriter pemWrt = new JcaPEMWriter(new OutputStreamWriter(bOut));

    pemWrt.writeObject(cert.getPublicKey());
    pemWrt.close();
    bOut.close();
    return new String(bOut.toByteArray());
  }
  
  /**
   * obtiene el numero de version del certificado
   */
  public int getVersion(){
    // JCA numbering: a v3 certificate returns 3.
    return cert.getVersion();
  }
  
  public String getSerialNumber(){
    // Gives the two's-complement big-endian bytes of the serial, one char per byte, because
    // ISO_8859_1 maps bytes 0–255 to the same code points. For example, serial 256 gives bytes 01
    // 00, which become chars U+0001 and U+0000. Serial 128 gets a leading sign byte 00 80, which
    // becomes two chars.
    return new String(cert.getSerialNumber().toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
  }
  
  public String getIssuerDN(){
    // Rendered by X500Name using the default style set in the constructor, not by JCA's
    // getIssuerX500Principal formatting.
    return certHolder.getIssuer().toString();
  }
  
  public String getSubjectDN(){
    return certHolder.getSubject().toString();
  }
  
  public String getValidityEndDate(){
    // Uses the shared GMT full-date formatter. getNotAfter returns the raw Date instead.
    return df.format(cert.getNotAfter());
  }

  public String getValidityStartDate(){
    return df.format(cert.getNotBefore());
  }
  
  /**
   * Takes the text after the first "CN=" in the subject string and cuts it at the next comma. For
   * example, "C=MX,O=Org,CN=Juan Perez,OU=TI" yields "Juan Perez". If "CN=" is absent it tries
   * "Titular=" the same way, and otherwise returns a fixed placeholder.
   */
  public String getSubjectName() {
    String aux = certHolder.getSubject().toString(),
           CN;

    if (aux.indexOf("CN=")>=0){
      CN = aux.substring(aux.indexOf("CN=") +3);
      if (CN.indexOf(",")>0) CN = CN.substring(0, CN.indexOf(","));
    }
    else if (aux.indexOf("Titular=")>=0){
      CN = aux.substring(aux.indexOf("Titular=") +8);
      if (CN.indexOf(",")>0) CN = CN.substring(0, CN.indexOf(","));
    }
    else CN = "Sin nombre del Titular";
    return CN;
  }

  /**
   * Same rule as getSubjectName, applied to the issuer name, with its own placeholder when neither
   * label is found.
   */
  public String getIssuerName(){
    String aux = certHolder.getIssuer().toString(),
           CN;
    if (aux.indexOf("CN=")>=0){
      CN = aux.substring(aux.indexOf("CN=") +3);
      if (CN.indexOf(",")>0) CN = CN.substring(0, CN.indexOf(","));
    }
    else if (aux.indexOf("Titular=")>=0){
	 CN = aux.substring(aux.indexOf("Titular=") +8);
	 if (CN.indexOf(",")>0) CN = CN.substring(0, CN.indexOf(","));
       }
    else CN = "Sin nombre del Emisor";
    return CN;
  }

  /**
   * lookingUp must include the separator as written in the name string, for example "O=". The
   * value starts right after lookingUp.length() characters, so "O=" on "C=MX,O=Org,CN=X" gives
   * "Org". The match is a plain substring search, so the first occurrence anywhere in the string
   * wins.
   */
  public String getSubjectName(String lookingUp) {
    String aux = certHolder.getSubject().toString(),
           CN;
    
    if (aux.indexOf(lookingUp) >= 0){
      CN = aux.substring(aux.indexOf(lookingUp) +lookingUp.length());
      if (CN.indexOf(",")>0) CN = CN.substring(0, CN.indexOf(","));
    }
    else CN = "Sin nombre del Titular";
    return CN;
  }

  /**
   * Issuer counterpart of getSubjectName(String), with the same substring and comma rules.
   */
  public String getIssuerName(String lookingUp){
    String aux = certHolder.getIssuer().toString(),
           CN;
          
    if (aux.indexOf(lookingUp)>=0){
      CN = aux.substring(aux.indexOf(lookingUp) +lookingUp.length());
      if (CN.indexOf(",")>0) CN = CN.substring(0, CN.indexOf(","));
    }
    else CN = "Sin nombre del Emisor";
    return CN;
  }
  
  /**
   * Returns one row per RDN in order, with column 0 as the label and column 1 as the value. Only
   * the first attribute of a multi-valued RDN is kept. Labels come from LabelBMc.DefaultSymbols
   * when the OID is a key there; otherwise the row holds the dotted OID.
   */
  private String[][] splitDistinguishedName(RDN[] name) throws IOException{
    String		ret [][] = null;
    
    ret = new String[name.length][2];
    for (int i = 0; i < ret.length; i++){
      AttributeTypeAndValue[] atv = name[i].getTypesAndValues();
      ASN1ObjectIdentifier    oid = atv[0].getType();
      ASN1Encodable 	      de = atv[0].getValue();
      
      if (LabelBMc.DefaultSymbols.containsKey(oid)) {
    	  ret[i][0] = LabelBMc.DefaultSymbols.get(oid);
      }
      else
        ret[i][0] = oid.getId();
      
      ASN1String ds;
      // T61 values are rebuilt from their raw content bytes through Strings.fromByteArray, rather
      // than used as stored. Other values are read through ASN1String.
      if (de instanceof DERT61String) {
        byte[] tmpba = null;
        try {
          byte[] tmpbb = de.toASN1Primitive().getEncoded();
          // se omiten la etiqueta y la longitud de la codificación
          int shift = tmpbb.length - ((DERT61String) de).getOctets().length;
          tmpba = new byte[tmpbb.length - shift];
          System.arraycopy(tmpbb, shift, tmpba, 0, tmpba.length);
        } catch (IOException e) {
          if (BMdepccg.debccg()) {
            BMdepccg.errformat(this, "splitDistinguishedName: Error en la decodificacion de un elemento del nombre distinguido");
            e.printStackTrace(BMdepccg.err);
          }
          IOException ex = new IOException("Error en la decodificacion de un elemento del nombre distinguido");
          ex.setStackTrace(e.getStackTrace());
          throw ex;
        }
        ds = new DERT61String(Strings.fromByteArray(tmpba));
      }
      else ds = (ASN1String) de;
      
      ret[i][1] = ds.getString();
      
    }
    return ret;
  }
  
  
  /**
   * Same rows as splitDistinguishedName, taken from the subject RDNs in encoded order.
   */
  public String[][] splitSubjectDN() throws IOException{
    return splitDistinguishedName(certHolder.getSubject().getRDNs());
  }
  
  public String[][] splitIssuerDN() throws IOException{
      return splitDistinguishedName(certHolder.getIssuer().getRDNs());  
  }
  
  /**
   * Returns the DER encoding of the whole certificate, the same bytes that the PEM form
   * Base64-encodes.
   */
  public byte[] getBinaryCertificate() throws ParsingException{
    try{
      return cert.getEncoded();
    } catch (CertificateEncodingException e){
      ParsingException pe = new ParsingException("No se puede codificar el certificado");
      pe.setStackTrace(e.getStackTrace());
      throw pe;
    }
  }

  /**
   * <p>Convierte el certificado en una cadena formateada como PEM RFC1421 (Privacy Enhanced Mail)</p>
   * @return      Cadena de texto con el certificado formateado como PEM
   */
  public String getPEMCertificate() throws IOException{
	  
    // Closing pemWrt flushes all characters into bOut, so it must come before toByteArray. The
    // result is a "CERTIFICATE" PEM block.
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    JcaPEMWriter pemWrt = new JcaPEMWriter(new OutputStreamWriter(bOut));

    pemWrt.writeObject(cert);
    pemWrt.close();
    bOut.close();
    return new String(bOut.toByteArray());
  }
  
  /**
   * Checks against the current system time. It returns false for expired or not-yet-valid
   * certificates and never throws for these two cases.
   */
  public boolean checkValidity(){
    try {
      cert.checkValidity();
      return true;
    } catch (java.security.cert.CertificateExpiredException e) {
    } catch (CertificateNotYetValidException e) {
    }
    return false;
  }
  
  /**
   * Same as checkValidity(), but tests the given instant. This lets a signature time be checked
   * instead of now.
   */
  public boolean checkValidity(Date d){
    try {
      cert.checkValidity(d);
      return true;
    } catch (java.security.cert.CertificateExpiredException e) {
    } catch (CertificateNotYetValidException e) {
    }
    return false;
  }
  
  /**
   * JCA rule: -1 when the certificate is not a CA, otherwise the path length limit, which is
   * Integer.MAX_VALUE when no limit is set.
   */
  public int getBasicConstraints(){
    return cert.getBasicConstraints();
  }
  
  public Date getNotAfter (){
	  return cert.getNotAfter();
  }
  
  public Date getNotBefore (){
	  return cert.getNotBefore();
  }
  
  /**
   * Looks up an installed JCA provider by name. An unknown name throws UnknownProviderException
   * and keeps the current provider.
   */
  public void setProvider (String provider) throws UnknownProviderException{
	  if (Security.getProvider(provider)!= null ) myProvider = Security.getProvider(provider);
	  else throw new UnknownProviderException("proveedor <<"+provider+">> desconocido");
  }
  
  public Provider getProvider(){
	  return myProvider;
  }
  
  /**
   * True only when cert's signature verifies under AC's public key. Key, algorithm, provider,
   * encoding and signature failures all become false. Dates are not checked here; combine with
   * checkValidity for that.
   */
  public boolean verify(X509CertificateBMc AC){
	  try{
          cert.verify(AC.getKey());
          return true;
        }
      catch (java.security.InvalidKeyException ex){}
    catch (java.security.cert.CertificateException ex) {}
    catch (NoSuchAlgorithmException e1) {}
    catch (NoSuchProviderException e1) {}
    catch (SignatureException e) {}
    return false;
  }
  
  /**
   * Builds the text once and caches it in crtstr. When crt2str fails, the error message itself is
   * cached, so later calls return it until a new load clears crtstr. Before any load it returns
   * just the class label.
   */
  @Override
  public String toString(){
    if (crtstr == null && cert !=null){
      try {
    	crt2str();
      } catch (IOException e){
    	crtstr = String.format("No se pudo decodificar en texto el certificado (IOException:%s)", e.getMessage());
    	e.printStackTrace();
      } catch (ParsingException e){
    	crtstr = String.format("No se pudo decodificar en texto el certificado (ParsingException:%s)", e.getMessage());
    	e.printStackTrace();
      }
    }
    if (cert == null) return "X509CertificateBMc:";
    else              return crtstr;
  }

  /**
   * Builds a text dump of the certificate in crtstr, in a layout close to OpenSSL's: version and
   * serial, signature algorithm, issuer, validity, subject, public key, each recognised extension,
   * and finally the signature bytes. ParsingException is thrown for unreadable issuer alternative
   * names, Netscape type or extended key usage. ASN.1 read errors propagate as IOException.
   */
  private void crt2str() throws IOException, ParsingException{
    boolean			extensiones = false;
    String			ret = String.format("Certificado:\n  Datos:\n    Versi\u00f3n: %d\n    N\u00famero de Serie:", cert.getVersion());
    byte 			certSN[] = cert.getSerialNumber().toByteArray();
    String			auxAlgFirma = cert.getSigAlgOID();
    
    // Six RSA signature OIDs are mapped to fixed names. Any other OID falls back to the provider's
    // getSigAlgName.
    if (auxAlgFirma.compareToIgnoreCase("1.2.840.113549.1.1.5")==0) auxAlgFirma = "SHA1WithRSAEncryption";
    else if (auxAlgFirma.compareToIgnoreCase("1.2.840.113549.1.1.14")==0) auxAlgFirma = "SHA224WithRSAEncryption";
    else if (auxAlgFirma.compareToIgnoreCase("1.2.840.113549.1.1.11")==0) auxAlgFirma = "SHA256WithRSAEncryption";
    else if (auxAlgFirma.compareToIgnoreCase("1.2.840.113549.1.1.12")==0) auxAlgFirma = "SHA384WithRSAEncryption";
    else if (auxAlgFirma.compareToIgnoreCase("1.2.840.113549.1.1.13")==0) auxAlgFirma = "SHA512WithRSAEncryption";
    else if (auxAlgFirma.compareToIgnoreCase("1.2.840.113549.1.1.4")==0) auxAlgFirma = "MD5WithRSAEncryption";
    else auxAlgFirma = cert.getSigAlgName();
    
    // Prints the serial as colon-separated hex, with the first byte opening the line. For example,
    // serial 0x1234 prints "12:34", while 255 prints "00:ff" because toByteArray adds a sign byte.
    ret += String.format("\n        %02x", certSN[0] & 0XFF);
    for (int i = 1; i < certSN.length ; i++ )
      ret += String.format(":%02x", certSN[i] & 0XFF);
    ret += String.format("\n    Algoritmo de Firma: %s\n    Emisor: %s\n    Vigencia\n        No antes de  : %s\n        No despu\u00e9s de: %s\n    Titular: %s\n    Informaci\u00f3n de la Clave P\u00fablica del Titular:\n        Algoritmo de Clave P\u00fablica: %s", auxAlgFirma, getIssuerDN(),
        df.format(cert.getNotBefore()), df.format(cert.getNotAfter()),
        getSubjectDN(),cert.getPublicKey().getAlgorithm());
    // Only RSA keys get modulus and exponent detail. Other algorithms print just the algorithm
    // name and a placeholder line.
    if (cert.getPublicKey().getAlgorithm().toLowerCase().startsWith("rsa")){
      RSAPublicKey RSAkey = (RSAPublicKey)cert.getPublicKey();
      byte certMOD[] = RSAkey.getModulus().toByteArray();
      int  modBITLEN = RSAkey.getModulus().bitLength();
  
      ret += String.format("\n        Clave P\u00fablica RSA: (%d bits)\n            M\u00f3dulo (%d):",modBITLEN, modBITLEN);
      // Fifteen bytes per line, and i % 15 == 0 starts each new line, including the first. A
      // 2048-bit modulus usually has a leading 00 sign byte, giving 257 bytes: 17 full lines plus
      // one line of 2 bytes.
      for (int i = 0; i < certMOD.length; i++)
        if ((i % 15) == 0 )
          ret += String.format("\n                %02x", certMOD[i] & 0XFF);
        else
          ret += String.format(":%02x", certMOD[i] & 0XFF);
      // Decimal and hex forms side by side, for example "65537 (0x10001)".
      ret += String.format("\n            Exponente: %s (0x%s)", RSAkey.getPublicExponent().toString(), RSAkey.getPublicExponent().toString(16));
    }
    else
      ret += String.format("\n        Sin información de Clave Pública:");

    Collection<List<?>> miLista  = null;
    Iterator<String>    itOid    = null;
    String              idOidStr	 = null;
    // Critical OIDs are listed before non-critical ones. Either set can be null when the
    // certificate has no extensions, which the loop skips.
    @SuppressWarnings("unchecked")
	Set<String>[]       oidXx    = new Set[]{cert.getCriticalExtensionOIDs(),cert.getNonCriticalExtensionOIDs()};
    
    for (Set<String> oidX : oidXx) {
      if ( oidX == null || oidX.isEmpty() ) continue;
      itOid = oidX.iterator();
      while (itOid.hasNext()) {
        idOidStr = itOid.next();
        // Each branch writes the "Extensiones X509v3:" header once through the extensiones flag
        // before its first extension line, so certificates without extensions print no header.
        if (idOidStr.compareToIgnoreCase(Extension.subjectAlternativeName.getId())==0) {
          try {
            miLista = cert.getSubjectAlternativeNames();
          } catch (CertificateParsingException e){
        	  if (BMdepccg.debccg()){ 
        		  BMdepccg.errformat(this, "crt2str: Codificacion del titular (nombre alternativo) en el certificado no corresponde con lo esperado por asignar nulo").println();
        		  e.printStackTrace(BMdepccg.err);
        	  }
        	  // Unlike the issuer branch, a bad subject alternative name does not abort the dump.
        	  // It prints "<NULL>", which also covers getSubjectAlternativeNames returning null
        	  // when the extension is absent.
        	  miLista = null;
          }
          if (!extensiones) {
            ret += String.format("\n    Extensiones X509v3:");
            extensiones = true;
          }
          ret += String.format("\n        Nombre alterno del Titular:");
          ret += ((miLista==null)? "<NULL>": altName(miLista.iterator()) );
        }
        else if (idOidStr.compareToIgnoreCase(Extension.issuerAlternativeName.getId())==0) {
          try {
	        miLista = cert.getIssuerAlternativeNames();
          } catch (CertificateParsingException e){
	    	if (BMdepccg.debccg()){
	    		BMdepccg.errformat(	this, "Codificacion del emisor (nombre alternativo) en el certificado no corresponde con lo esperado").println();
	    		e.printStackTrace(BMdepccg.err);
	    	}
	       // A bad issuer alternative name aborts the whole dump. toString then caches the
	       // ParsingException message instead.
	       throw new ParsingException("Codificacion del emisor (nombre alternativo) en el certificado no corresponde con lo esperado");
          }
          if (!extensiones) {
            ret += String.format("\n    Extensiones X509v3:");
            extensiones = true;
          }
          ret += String.format("\n        Nombre alterno de la Autoridad:");
          ret += altName(miLista.iterator());
        }
        else if (idOidStr.compareToIgnoreCase(Extension.authorityInfoAccess.getId())==0){
          byte[] extBytes = null ;
          // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING. The
          // outer layer is removed here, and its octets are parsed as the actual
          // AuthorityInformationAccess structure.
          ASN1OctetString aux = (ASN1OctetString)ASN1Primitive.fromByteArray(cert.getExtensionValue(Extension.authorityInfoAccess.getId()));
          
          extBytes = aux.getOctets();
          
          if (!extensiones) {
            ret += String.format("\n    Extensiones X509v3:");
            extensiones = true;
          }

          AuthorityInformationAccess aInfoA = AuthorityInformationAccess.getInstance( ASN1Primitive.fromByteArray(extBytes));
          ret += String.format("\n        Authority Information Access:");
          
          // Each access description prints as the method OID followed by the location name, one
          // per line.
          if (aInfoA.getAccessDescriptions()!=null ) {
	          for (int i =0; i<aInfoA.getAccessDescriptions().length; i++)
	            ret += String.format("\n            %s - %s", aInfoA.getAccessDescriptions()[i].getAccessMethod().getId(), aInfoA.getAccessDescriptions()[i].getAccessLocation().getName().toString());
          }
        }
        else if (idOidStr.compareToIgnoreCase(Extension.cRLDistributionPoints.getId())==0){
        	byte[] extBytes = null ;
            // Same OCTET STRING unwrapping as for authority information access, here before
            // parsing the CRL distribution points.
            ASN1OctetString aux = (ASN1OctetString)ASN1Primitive.fromByteArray(cert.getExtensionValue(Extension.cRLDistributionPoints.getId()));
            
            extBytes = aux.getOctets();
            
            if (!extensiones) {
              ret += String.format("\n    Extensiones X509v3:");
              extensiones = true;
            }

            CRLDistPoint cRLDistPoint = CRLDistPoint.getInstance( ASN1Primitive.fromByteArray(extBytes));
            ret += String.format("\n        X509v3 CRL Distribution Points:");
            
            if (cRLDistPoint.getDistributionPoints() != null){
              for (int i =0; i < cRLDistPoint.getDistributionPoints().length; i++){
            	  // A CRL issuer, when present, is printed as slash-separated attributes by
            	  // generalname2str.
            	  if (cRLDistPoint.getDistributionPoints()[i].getCRLIssuer() != null){
            		  ret += String.format("\n            ");
            		  GeneralNames crlnames =cRLDistPoint.getDistributionPoints()[i].getCRLIssuer();
            		  for (GeneralName uno :crlnames.getNames()) ret += String.format("%s", generalname2str(uno.getName().toASN1Primitive().getEncoded()) );
            	  }
          	      if (cRLDistPoint.getDistributionPoints()[i].getDistributionPoint() != null){
            	    // The distribution point name is read as a sequence of GeneralName entries.
            	    // Each one is labelled through LabelBMc.taggedNameBMc, indexed by the
            	    // GeneralName tag number, for example tag 6 for a URI.
            	    ASN1Sequence tobj = (ASN1Sequence) cRLDistPoint.getDistributionPoints()[i].getDistributionPoint().getName().toASN1Primitive();
            	    ret += String.format("\n            ");
            	    for (int j=0; j<tobj.size(); j++){
            	    	ret += String.format("%s:%s ", LabelBMc.taggedNameBMc[((GeneralName)tobj.getObjectAt(j)).getTagNo()], ((GeneralName)tobj.getObjectAt(j)).getName().toString() );
            	    }
            	  }
              }
            }
        }
        
        else if ( idOidStr.compareToIgnoreCase(Extension.subjectKeyIdentifier.getId())==0 ){
            byte[] extBytes = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
            
            if (!extensiones) {
              ret += String.format("\n    Extensiones X509v3:");
              extensiones = true;
            }

            // parseExtensionValue removes the OCTET STRING wrapper itself, so no manual unwrapping
            // is needed here, unlike the other branches.
            SubjectKeyIdentifier idTitular =SubjectKeyIdentifier.getInstance( JcaX509ExtensionUtils.parseExtensionValue(extBytes));
            ret += String.format("\n        X509v3 Subject Key Identifier:");
            byte[] subjKeyId = idTitular.getKeyIdentifier();
            // Key identifier as colon-separated hex, with the first byte written separately so
            // that no leading colon appears.
            ret += String.format("\n            keyid:%02x", subjKeyId[0] & 0XFF);
            for (int  i=1;i <subjKeyId.length; i++)
            	ret += String.format(":%02x", subjKeyId[i] & 0XFF);
        }
        
        else if ( idOidStr.compareToIgnoreCase(Extension.authorityKeyIdentifier.getId())==0 ) {
          // obtenemos los datos de la autoridad certificadora del emisor
          byte[] extBytes = null ;
          // Unwraps the OCTET STRING around the authority key identifier before parsing it.
          ASN1OctetString aux = (ASN1OctetString)ASN1Primitive.fromByteArray(cert.getExtensionValue(Extension.authorityKeyIdentifier.getId()));
          
          extBytes = aux.getOctets();
          
          if (!extensiones) {
            ret += String.format("\n    Extensiones X509v3:");
            extensiones = true;
          }

          AuthorityKeyIdentifier idAutoridad = AuthorityKeyIdentifier.getInstance( ASN1Primitive.fromByteArray(extBytes));
          ret += String.format("\n        X509v3 Authority Key Identifier:");
          byte[] authKeyId = idAutoridad.getKeyIdentifier();
          ret += String.format("\n            keyid:%02x", authKeyId[0] & 0XFF);
          for (int  i=1;i <authKeyId.length; i++)
            ret += String.format(":%02x", authKeyId[i] & 0XFF);
          
          // The issuer name and serial are printed only when the authority certificate issuer
          // field is present. The serial is then read without a separate presence check.
          GeneralNames gnidaut = idAutoridad.getAuthorityCertIssuer();
          if (gnidaut != null){
        	  ret +=String.format("\n            DirName:");
      	      for (GeneralName uno :gnidaut.getNames()) ret += String.format("%s", generalname2str(uno.getName().toASN1Primitive().getEncoded()) );
      	      byte[] authSerial = idAutoridad.getAuthorityCertSerialNumber().toByteArray();
      	      ret +=String.format("\n            serial:%02x", authSerial[0] & 0XFF);
      	      for (int i = 1; i < authSerial.length; i++)
      	              ret += String.format(":%02x", authSerial[i] & 0XFF);          
          }
        }
        else if (idOidStr.compareToIgnoreCase(Extension.basicConstraints.getId())==0){
          int auxint;
          if (!extensiones) {
            ret += String.format("\n    Extensiones X509v3:");
            extensiones = true;
          }
          // getBasicConstraints returns -1 for a non-CA certificate. A CA without a limit shows
          // pathlen 2147483647.
          if ((auxint = cert.getBasicConstraints())>=0 )
            ret += String.format("\n        X509v3 Basic Constraints:\n            CA:TRUE, pathlen:%d", auxint);
          else
            ret += String.format("\n        X509v3 Basic Constraints:\n            CA:FALSE");
        }
        else if (idOidStr.compareToIgnoreCase(Extension.keyUsage.getId())==0 ){
          boolean yaKU = false, 
                  auxBoolArr[];
          if (!extensiones) {
            ret += String.format("\n    Extensiones X509v3:");
            extensiones = true;
          }
          // Bits are tested in order 0–8, from digitalSignature through decipherOnly. yaKU inserts
          // ", " before every name except the first, so bits 0 and 5 print "Digital Signature,
          // Certificate Sign".
          if ((auxBoolArr =cert.getKeyUsage()) != null ){
            ret += String.format("\n        X509v3 Key Usage:\n            ");
            if (auxBoolArr[0]){    ret += "Digital Signature";yaKU = true;}
            if (auxBoolArr[1]) { if (yaKU) ret += ", "; else yaKU = true; ret += "Non Repudiation"; };
            if (auxBoolArr[2]) { if (yaKU) ret += ", "; else yaKU = true; ret += "Key Encipherment"; };
            if (auxBoolArr[3]) { if (yaKU) ret += ", "; else yaKU = true; ret += "Data Encipherment"; };
            if (auxBoolArr[4]) { if (yaKU) ret += ", "; else yaKU = true; ret += "Key Agreement"; };
            if (auxBoolArr[5]) { if (yaKU) ret += ", "; else yaKU = true; ret += "Certificate Sign"; };
            if (auxBoolArr[6]) { if (yaKU) ret += ", "; else yaKU = true; ret += "CRL Sign"; };
            if (auxBoolArr[7]) { if (yaKU) ret += ", "; else yaKU = true; ret += "Encipher Only"; };
            if (auxBoolArr[8]) { if (yaKU) ret += ", "; else yaKU = true; ret += "Decipher Only"; };
          }
        }
        else if ( idOidStr.compareToIgnoreCase(Extension.certificatePolicies.getId())==0 ){
          
          ASN1OctetString aux = (ASN1OctetString)ASN1Primitive.fromByteArray(cert.getExtensionValue(Extension.certificatePolicies.getId()));
        	  
          byte[] extBytes = aux.getOctets();
          
          if (!extensiones){
            ret += String.format("\n    Extensiones X509v3:");
            extensiones = true;
          }
      
          // Only the first PolicyInformation in the policies sequence is printed. Any further
          // policies in the extension are not shown.
          PolicyInformation politica = PolicyInformation.getInstance(((ASN1Sequence)ASN1Primitive.fromByteArray(extBytes)).getObjectAt(0).toASN1Primitive().getEncoded());
          
          ret += String.format("\n        Pol\u00edticas de Certificaci\u00f3n:\n            ");
          ret += String.format("Pol\u00edtica: %s", politica.getPolicyIdentifier().getId());
          
          // The qualifiers field is optional. A null value yields no qualifier lines, and entries
          // with fewer than two elements are skipped instead of failing on getObjectAt(1).
          Enumeration<ASN1Sequence> politicas = politica.getPolicyQualifiers() == null ? null : politica.getPolicyQualifiers().getObjects();
          while ( politicas != null && politicas.hasMoreElements()){
        	  ASN1Sequence unaP = (ASN1Sequence)politicas.nextElement();
        	  if ( unaP.size() < 2) continue;
        	  ret += String.format("\n                %s: %s",unaP.getObjectAt(0).toString(), unaP.getObjectAt(1).toString());
          }
        }
        else if ( idOidStr.compareToIgnoreCase(NetscapeCertTypeExtension.NetscapeCertType_Id.toString())==0 ){
        		  
          ASN1OctetString aux = (ASN1OctetString)ASN1Primitive.fromByteArray(cert.getExtensionValue(idOidStr));
          byte[] extBytes = aux.getOctets();
          
          if (!extensiones){
            ret += String.format("\n    Extensiones X509v3:");
            extensiones = true;
          }
      
          ret += String.format("\n        Tipo de Certificado Netscape:\n            ");
          
          // The extension value is a BIT STRING, and its bytes are passed to
          // NetscapeCertTypeExtension. The named bits are then queried in a fixed order, with the
          // same comma rule as key usage.
          NetscapeCertTypeExtension ncte = new NetscapeCertTypeExtension(((DERBitString)ASN1Primitive.fromByteArray(extBytes)).getBytes());
          try {
            boolean ncteYa = false;
            if (ncte.get("ssl_client"))             {if (ncteYa) ret +=", ";else ncteYa = true;ret += "SSL client";};
            if (ncte.get("ssl_server"))             {if (ncteYa) ret +=", ";else ncteYa = true;ret += "SSL server";};
            if (ncte.get("s_mime"))                 {if (ncteYa) ret +=", ";else ncteYa = true;ret += "S/MIME";};
            if (ncte.get("object_signing"))         {if (ncteYa) ret +=", ";else ncteYa = true;ret += "Object Signing";};
            if (ncte.get("ssl_ca"))                 {if (ncteYa) ret +=", ";else ncteYa = true;ret += "SSL CA";};
            if (ncte.get("s_mime_ca"))              {if (ncteYa) ret +=", ";else ncteYa = true;ret += "S/MIME CA";};
            if (ncte.get("object_signing_ca"))      {if (ncteYa) ret +=", ";else ncteYa = true;ret += "Object Signing CA";};
          } catch (Exception e) {
            if (BMdepccg.debccg()) {
              BMdepccg.errformat(this, "Codificacion de las extensiones tipo Netscape en el certificado no corresponde con lo esperado").println();
              e.printStackTrace(BMdepccg.err);
            }
            throw new ParsingException("Codificacion de las extensiones tipo Netscape en el certificado no corresponde con lo esperado");
          }
        }
        
        else if (idOidStr.compareToIgnoreCase(Extension.extendedKeyUsage.toString())==0 ){
          List<String> usoExtendido = null;
          try{
            // Returns dotted OIDs. Each one is matched against the KeyPurposeId constants below,
            // and OIDs with no match are left out of the text.
            usoExtendido = cert.getExtendedKeyUsage();
          } catch (CertificateParsingException e){
        	if (BMdepccg.debccg()){ 
        	  BMdepccg.errformat(this, "Codificacion del uso de clave extendido en el certificado no corresponde con lo esperado").println();
      	      e.printStackTrace(BMdepccg.err);
      	    }
            throw new ParsingException("Codificacion del uso de clave extendido en el certificado no corresponde con lo esperado");
          }
          ret += String.format("\n        Uso de Clave Extendida:\n          ");
          boolean yaEKU = false;
          for (String uno : usoExtendido.toArray(new String[0])) {
            // yaEKU puts ", " before every printed purpose after the first. For example,
            // serverAuth and clientAuth in that order print "serverAuth, clientAuth".
            if ( uno.equalsIgnoreCase(KeyPurposeId.anyExtendedKeyUsage.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "anyExtendedKeyUsage";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_capwapAC.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "capwapAC";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_capwapWTP.getId())){if (yaEKU) ret += ", ";yaEKU = true;ret += "capwapWTP";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_clientAuth.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "clientAuth";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_codeSigning.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "codeSigning";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_dvcs.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "dvcs";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_eapOverLAN.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "eapOverLAN";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_eapOverPPP.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "eapOverPPP";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_emailProtection.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "emailProtection";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_ipsecEndSystem.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "ipsecEndSystem";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_ipsecIKE.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "ipsecIKE";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_ipsecTunnel.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "ipsecTunnel";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_ipsecUser.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "ipsecUser";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_OCSPSigning.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "OCSPSigning";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_sbgpCertAAServerAuth.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "sbgpCertAAServerAuth";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_scvp_responder.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "scvp_responder";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_scvpClient.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "scvpClient";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_scvpServer.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "scvpServer";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_serverAuth.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "serverAuth";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_smartcardlogon.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "smartcardlogon";}
            else if ( uno.equalsIgnoreCase(KeyPurposeId.id_kp_timeStamping.getId())) {if (yaEKU) ret += ", ";yaEKU = true;ret += "timeStamping";}
          }
        }
        else {
          // Fallback for any other extension: the dotted OID is printed as the heading, followed
          // by a generic dump of its value.
          if (!extensiones) {
            ret += String.format("\n    Extensiones X509v3:");
            extensiones = true;
          }

          ASN1OctetString aux = (ASN1OctetString)ASN1Primitive.fromByteArray(cert.getExtensionValue(idOidStr));
          ASN1Primitive valorExt = ASN1Primitive.fromByteArray(aux.getOctets());
          
          ret += String.format("\n        %s:", idOidStr);

          // Only a SEQUENCE value is expanded, at most two levels deep. Any other value prints
          // just the OID line.
          if (valorExt instanceof ASN1Sequence){
        	for (int i = 0; i < ((ASN1Sequence)valorExt).size(); i++){
                ASN1Primitive elemento =  ((ASN1Sequence)valorExt).getObjectAt(i).toASN1Primitive();
                
                if (elemento instanceof ASN1Sequence){
                	for (int j = 0; j < ((ASN1Sequence)elemento).size(); j++){
                		ASN1Primitive subElemento =  ((ASN1Sequence)elemento).getObjectAt(j).toASN1Primitive();
                		
                		// Nested OCTET STRINGs are parsed again and printed as ASN.1. String types
                		// print their text, and anything else uses toString.
                		if (subElemento instanceof ASN1OctetString){
                		  ret += String.format("\n            %s", ASN1Primitive.fromByteArray(((ASN1OctetString)subElemento).getOctets()).toString() );
                		} else 
                	    if (subElemento instanceof ASN1String){
                		  ret += String.format("\n            %s",((ASN1String)subElemento).getString());
                	    } else {
                		  ret += String.format("\n            %s", subElemento.toString());
                	    }
                	}
                } else {
                  ret += String.format("\n            %s", elemento.toString());
                }
          	}
          }
        }
      }
    }

    // Repeats the mapped signature algorithm name before the signature bytes.
    ret += String.format("\n  Algoritmo de la firma: %s", auxAlgFirma);
    byte[] firmaCrt = cert.getSignature();
    // Eighteen bytes per line, with each byte followed by a colon, including the last. A 256-byte
    // signature fills 14 lines of 18 and a 15th line of 4.
    for (int i = 0; i < firmaCrt.length; i++) {
      if (i % 18 == 0) {
        ret += String.format("\n      ");
      }
      ret += String.format("%02x:", firmaCrt[i]  & 0xFF);
    }
    crtstr = ret;
  }
  
  /**
   * Each entry from the JCA alternative-name API is a two-element list: the Integer GeneralName
   * tag, then the value. Values are byte[] (DER) for some tags and strings for the rest. Each
   * entry prints as label:value on its own line, with the label taken from LabelBMc.taggedNameBMc
   * by tag number.
   */
  private String altName(Iterator<?> miItem){
	  String ret = "";

	  while (miItem.hasNext()){
		  @SuppressWarnings("unchecked")
		  List<?> entrada = (List<?>)miItem.next();
		  Integer tipoNombre = (Integer)entrada.get(0);
		  Object  nombre     = entrada.get(1);
		  byte[]  nombreBytes = null;

		  // byte[] values are turned into text with the platform default charset. Other values
		  // print through their toString.
		  if (nombre instanceof byte[]) nombreBytes = (byte[])nombre;
		  if (nombreBytes != null)
	        ret += String.format("\n          %s:%s", LabelBMc.taggedNameBMc[tipoNombre.intValue()], new String(nombreBytes));
	      else
	        ret += String.format("\n          %s:%s", LabelBMc.taggedNameBMc[tipoNombre.intValue()], nombre);
      }
	  return ret;
  }
  
  /**
   * Turns a DER-encoded Name into "/LABEL=value" pieces in encoded order, for example
   * "/C=MX/O=Org/CN=Root". Only the first attribute of each RDN is read. The label comes from
   * LabelBMc.DefaultSymbols, or is the dotted OID when the map has no entry.
   */
  private String generalname2str(byte[] encoded) throws IOException{
    String 	ret 		= "";
    ASN1InputStream 	asn1In	= new ASN1InputStream(encoded);
    // Expects the encoding to be a SEQUENCE of SETs of attribute SEQUENCEs, which is the
    // RDNSequence shape of an X.500 name.
    ASN1Sequence	_RDNSequence	= (ASN1Sequence)asn1In.readObject();
    ASN1ObjectIdentifier oid;
    ASN1String		ds;
    DLSet     		_RelativeDistinguishedName;
    DLSequence 		AttrTandV;
    
    for (int i = 0, top = _RDNSequence.size(); i<top; i++){
      _RelativeDistinguishedName = (DLSet)_RDNSequence.getObjectAt(i);
      AttrTandV = (DLSequence)_RelativeDistinguishedName.getObjectAt(0);
      oid = (ASN1ObjectIdentifier)AttrTandV.getObjectAt(0);
      ds = (ASN1String)AttrTandV.getObjectAt(1);
      if (LabelBMc.DefaultSymbols.containsKey(oid)) {
          ret += "/" + LabelBMc.DefaultSymbols.get(oid);
      }
      else
          ret += "/" + oid.getId();
      // The attribute value is read through ASN1String, so only string-typed values are handled
      // here.
      ret += "=" + ds.getString();
    }
    // Closes the in-memory ASN.1 stream once all RDNs are read.
    asn1In.close();
    return ret;
  }
}
