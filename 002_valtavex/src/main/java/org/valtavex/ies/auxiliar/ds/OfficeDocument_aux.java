package org.valtavex.ies.auxiliar.ds;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.valtavex.ds.crypto.OfficeDocument;
import org.bouncycastle.cms.CMSException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads signature times and signer serial numbers from the XML signature parts of an Office
 * package.
 */
public class OfficeDocument_aux extends OfficeDocument implements PDForOfficeDocument {
	
	/**Constructor con un archivo de nombre {@code file}
	 */
	public OfficeDocument_aux(String file) throws IOException {
		super(file);
	}
	
	/**Constructor con un archivo {@code file}
	 */
	public OfficeDocument_aux(File file) throws IOException {
		super(file);
	}
	
	/**Constructor con un archivo a partir del flujo {@code file}
	 */
	public OfficeDocument_aux(InputStream file) throws IOException {
		super(file);
	}
	
	
	@Override
	public boolean isMicrosoftDocument() throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		// Delegates to the inherited check; the override only exposes it through
		// PDForOfficeDocument.
		return super.isMicrosoftDocument();
	}

	/**Devuelve las fechas y los números de serie de cada firma encontrada.<br>
	 * La posición {@code pos} de la firma es igual a la posición de su metainformación
	 * correspondiente en el resultado.<br>
	 * @throws IOException en caso de que no se pueda acceder a los datos necesarios
	 * del documento.
	 */
	@Override
	public SerialNumberAndTime getSignatureTimeAndSN() throws IOException {
		// Signatures are listed in the order the package enumerates its entries, not by signing
		// time.
		SerialNumberAndTime ret = new SerialNumberAndTime();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Refusing any DOCTYPE keeps the signature XML from declaring entities or loading
			// external DTDs while it is parsed.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
		    Enumeration<? extends ZipEntry> entries = opackage.entries();
		    ArrayList<Date> dates = new ArrayList<Date>();
			ArrayList<String> sn = new ArrayList<String>();
		    while (entries.hasMoreElements()) {
		      ZipEntry entry = entries.nextElement();
		      if (entry.isDirectory()) {
					continue;
		      }
		      String entryName = entry.getName();
		      // Only package parts whose path starts with "_xmlsignatures/sig" are read as
		      // signature XML; all other parts are skipped.
		      if(! entryName.startsWith("_xmlsignatures/sig")) {
		    	  continue;
		      }
		      //analiza el XML de la firma guardada en entryName
		      ZipEntry zipEntry = opackage.getEntry(entryName);
		      Document sigdoc = null;
		      try(
		    		  InputStream in = opackage.getInputStream(zipEntry) ) {
		    	  sigdoc = builder.parse(in);

		      }
		      
		      XPathFactory xPathfactory = XPathFactory.newInstance();
		      XPath xpath = xPathfactory.newXPath();
		      // The local-name() tests match elements whatever namespace prefix the signature
		      // uses. Only the first matching node is taken, so each signature part gives exactly
		      // one time and one certificate.
		      Element sigTime = (Element)xpath.evaluate("//*[local-name()='SignatureProperties']/*[local-name()='SignatureProperty']/*[local-name()='SignatureTime']/*[local-name()='Value']", sigdoc, XPathConstants.NODE);
		      Element certificate = (Element)xpath.evaluate("//*[local-name()='KeyInfo']/*[local-name()='X509Data']/*[local-name()='X509Certificate']", sigdoc, XPathConstants.NODE);
		      CertificateFactory cf = CertificateFactory.getInstance("X.509");
		      try(
		    		  ByteArrayInputStream bais = 
		    		  new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(certificate.getTextContent() ) ) ) {
		  		
		    	  // The serial number's two's-complement bytes are turned into a String with the
		    	  // platform charset. SerialNumberAndTime later accepts only 20-character
		    	  // all-digit strings as valid.
		    	  sn.add( new String( ((X509Certificate)
		    			  cf.generateCertificate(bais)).getSerialNumber().toByteArray()
		    			  ) );
		    	  // The serial number and the date are added in the same pass, so index i of both
		    	  // lists belongs to the same signature part.
		    	  dates.add(DatatypeConverter.parseDate(sigTime.getTextContent()).getTime());

		      }		    

		    }
		    // Both arrays always have the same length here, so setSerialNumberAndTime keeps them.
		    // With no signature parts, both are empty.
		    ret.setSerialNumberAndTime(sn.toArray(new String[sn.size()]),
		    		dates.toArray(new Date[dates.size()]));
		} catch (XPathExpressionException | DOMException | ParserConfigurationException |
				SAXException | CertificateException e) {
			// Parsing, XPath and certificate failures are wrapped, so callers only have to handle
			// IOException.
			throw new IOException(e);
		}
	    return ret;
	}

	/**Indica si el documento fue firmado con una versión previa.
	 * @return siempre {@code false}.
	 * @throws IOException en caso de que no se pueda acceder a los datos del documento.
	 */
	@Override
	public boolean isSignedWithPreviousVersion() throws IOException{
		// Office documents are never reported as signed with a previous version.
		return false;
	}

	/**Devuelve mapa con sus siguientes componentes:<br>
	 * Obtiene las fechas y los números de serie de cada firma encontrada.<br>
	 * La posición {@code pos} de la firma es igual a la posición de su metainformación
	 * correspondiente en el resultado.<br>
	 * @throws CMSException en caso de que no se pueda acceder a los datos del documento.
	 * @throws IOException en caso de que no se pueda acceder a los datos necesarios
	 * del documento.
	 * @return mapa con los pares de cada fecha y número de serie de las firmas
	 * {@code serialNumberAndTime}
	 */
	@Override
	public Map<String, Object> getSignedContentAndSNs() throws IOException,
	CMSException {
		// Same extraction as getSignatureTimeAndSN. The map only gets the "serialNumberAndTime"
		// key and has no "signerInformation" entry.
		SerialNumberAndTime ret = new SerialNumberAndTime();
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
		    Enumeration<? extends ZipEntry> entries = opackage.entries();
		    ArrayList<Date> dates = new ArrayList<Date>();
			ArrayList<String> sn = new ArrayList<String>();
		    while (entries.hasMoreElements()) {
		      ZipEntry entry = entries.nextElement();
		      if (entry.isDirectory()) {
					continue;
		      }
		      String entryName = entry.getName();
		      if(! entryName.startsWith("_xmlsignatures/sig")) {
		    	  continue;
		      }
		      //analiza el XML de la firma guardada en entryName
		      ZipEntry zipEntry = opackage.getEntry(entryName);
		      Document sigdoc = null;
		      try(InputStream in = opackage.getInputStream(zipEntry) ) {
		    	  sigdoc = builder.parse(in);

		      }
		      
		      XPathFactory xPathfactory = XPathFactory.newInstance();
		      XPath xpath = xPathfactory.newXPath();
		      // As above, only the first SignatureTime value and X509Certificate in each signature
		      // part are used.
		      Element sigTime = (Element)xpath.evaluate("//*[local-name()='SignatureProperties']/*[local-name()='SignatureProperty']/*[local-name()='SignatureTime']/*[local-name()='Value']", sigdoc, XPathConstants.NODE);
		      Element certificate = (Element)xpath.evaluate("//*[local-name()='KeyInfo']/*[local-name()='X509Data']/*[local-name()='X509Certificate']", sigdoc, XPathConstants.NODE);
		      CertificateFactory cf = CertificateFactory.getInstance("X.509");
		      try(ByteArrayInputStream bais = 
		    		  new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(certificate.getTextContent() ) ) ) {
		  		
		    	  sn.add( new String( ((X509Certificate)
		    			  cf.generateCertificate(bais)).getSerialNumber().toByteArray()
		    			  ) );
		    	  dates.add(DatatypeConverter.parseDate(sigTime.getTextContent()).getTime());

		      }

		    }

		    ret.setSerialNumberAndTime(sn.toArray(new String[sn.size()]),
		    		dates.toArray(new Date[dates.size()]));
		    // If an exception is thrown first, the map is never returned; the failure is rethrown
		    // as IOException instead.
		    result.put("serialNumberAndTime",ret);
		} catch (XPathExpressionException | DOMException | ParserConfigurationException |
				SAXException | CertificateException e) {
			throw new IOException(e);
		}
		return result;
	}

}
