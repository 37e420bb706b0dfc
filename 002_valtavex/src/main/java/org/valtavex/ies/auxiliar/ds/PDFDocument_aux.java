package org.valtavex.ies.auxiliar.ds;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.valtavex.ds.crypto.PDFDocument;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.xml.sax.SAXException;

/**
 * PDF side of PDForOfficeDocument. Office-only steps, such as sheets, pages and preparation,
 * always report false or do nothing.
 */
public class PDFDocument_aux extends PDFDocument implements PDForOfficeDocument {
	
	/**Constructor con un archivo de nombre {@code file}
	 */
	public PDFDocument_aux(String file) throws IOException {
		super(file);
	}
	
	/**Constructor con un archivo {@code file}
	 */
	public PDFDocument_aux(File file) throws IOException {
		super(file);
	}
	
	/**Constructor con un archivo a partir del flujo {@code file}
	 */
	public PDFDocument_aux(InputStream file) throws IOException {
		super(file);
	}
	
	/**Añade firma a {@code newFile} hecha con clave {@code privateKey} y
	 * certificado {@code cert}.
	 * Traduce las URIs de algoritmo de XML DSig a nombres de algoritmo de Java;
	 * {@code digestAlgorithm} no se usa.
	 */
	@Override
	public void addSignature(File newFile, String version,
			String algorithm, String digestAlgorithm, Date signingTime, PrivateKey privateKey, X509Certificate cert)
					throws IOException, NoSuchAlgorithmException, InvalidKeyException
	{
		// Only the two RSA URIs are translated. Any other value is passed on unchanged, so it must
		// already be a Java signature algorithm name.
		if(algorithm.compareTo("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256") == 0) {
			algorithm = "SHA256WithRSA";
		} else if(algorithm.compareTo("http://www.w3.org/2001/04/xmldsig-more#rsa-sha1") == 0) {
			algorithm = "SHA1WithRSA";
		}
		// digestAlgorithm is dropped here because the inherited addSignature takes no digest
		// argument.
		super.addSignature(newFile, version, algorithm, signingTime, privateKey, cert);
	}
	
	/**No hace nada para documentos PDF.
	 * @param numberOfSignatures número de firmas.
	 */
	@Override
	public void prepareSignature(File newFile, int numberOfSignatures) throws IOException, SignatureException {
	}

	/**Un PDF no es un documento de Microsoft Office.
	 * @return siempre {@code false}.
	 */
	@Override
	public boolean isMicrosoftDocument() throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		return false;
	}
	
	/**Un PDF no tiene hoja de firmas.
	 * @return siempre {@code false}.
	 */
	@Override
	public boolean hasSignaturesSheet() throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		return false;
	}

	/**@return siempre {@code false}.
	 */
	@Override
	public boolean hasSignaturesPage() throws IOException, Exception {
		return false;
	}	
	
	/**@return siempre {@code false}.
	 */
	@Override
	public boolean isAlreadyPrepared()
			throws IOException, Exception {
		return false;
	}

	/**Devuelve las fechas y los números de serie de cada firma encontrada.<br>
	 * La posición {@code pos} de la firma es igual a la posición de su metainformación
	 * correspondiente en el resultado.<br>
	 * @throws IOException en caso de que no se pueda acceder a los datos necesarios
	 * del documento.
	 */
	@Override
	public SerialNumberAndTime getSignatureTimeAndSN() throws Exception {
		SerialNumberAndTime ret = new SerialNumberAndTime();
		String[] sn = new String[document.getSignatureDictionaries().size()];
		for(int i = 0; i < document.getSignatureDictionaries().size(); i++) {
			// get signature dictionary and its content
			PDSignature sig = document.getSignatureDictionaries().get(i);
			COSDictionary sigDict = sig.getCOSObject();
			COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);

			byte[] buf;
			// The whole file is reopened for each signature, because getSignedContent reads the
			// signed byte ranges from the stream it is given.
			try(FileInputStream fis = new FileInputStream(file)) {
				buf = sig.getSignedContent(fis);
			}
			CMSProcessable signedContent = new CMSProcessableByteArray(buf);
			// The detached CMS structure from /Contents is paired with the bytes the signature
			// covers.
			CMSSignedData signedData = new CMSSignedData(signedContent, contents.getBytes());
			Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
			// Only the first signer of each CMS signature is used, so a signature with several
			// signers gives one serial number.
			SignerInformation signerInformation = signers.iterator().next();

			// The serial number comes from the signer identifier, not from a parsed certificate.
			// It is turned into a String in the same way as for Office documents, so both can be
			// compared.
			sn[i] = new String(signerInformation.getSID().getSerialNumber().toByteArray() );
		}
		// Serial numbers follow the order of getSignatureDictionaries(). If getSignatureTimes()
		// returns a different count, setSerialNumberAndTime ignores both arrays.
		ret.setSerialNumberAndTime(sn, getSignatureTimes() );
	    return ret;
	}

	/**Devuelve mapa con sus siguientes componentes:<br>
	 * Obtiene las fechas y los números de serie de cada firma encontrada.<br>
	 * La posición {@code pos} de la firma es igual a la posición de su metainformación
	 * correspondiente en el resultado.<br>
	 * @throws CMSException en caso de que no se pueda acceder a los datos del documento.
	 * @throws IOException en caso de que no se pueda acceder a los datos necesarios
	 * del documento.
	 * @return mapa con su firmante {@code signerInformation}
	 * y pares de cada fecha y números de serie para la firma del firmante {@code serialNumberAndTime}
	 */
	@Override
	public Map<String, Object> getSignedContentAndSNs() throws IOException, CMSException {
		SerialNumberAndTime ret = new SerialNumberAndTime();
		String[] sn = new String[document.getSignatureDictionaries().size()];
		SignerInformation[] signerInformation = new SignerInformation[document.getSignatureDictionaries().size()];
		for(int i = 0; i < document.getSignatureDictionaries().size(); i++) {
			// get signature dictionary and its content
			PDSignature sig = document.getSignatureDictionaries().get(i);
			COSDictionary sigDict = sig.getCOSObject();
			COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);

			byte[] buf;
			try  ( FileInputStream fis = new FileInputStream(file) ) {
				buf = sig.getSignedContent(fis);

			}

			CMSProcessable signedContent = new CMSProcessableByteArray(buf);
			CMSSignedData signedData = new CMSSignedData(signedContent, contents.getBytes());
			Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
			// signerInformation[i] is kept at the same index as sn[i] so callers can match signers
			// to serial numbers.
			signerInformation[i] = signers.iterator().next();

			sn[i] = new String(signerInformation[i].getSID().getSerialNumber().toByteArray() );
		}
		ret.setSerialNumberAndTime(sn, getSignatureTimes() );
		
		Map<String, Object> result = new HashMap<String, Object>();
		// Stored under "signerInformation" so it can be handed to validateSignatures.
		result.put("signerInformation", signerInformation);
		result.put("serialNumberAndTime", ret);
	    return result;
	}

}
