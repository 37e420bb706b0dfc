package org.valtavex.ies.auxiliar.ds;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.valtavex.ds.crypto.NullImageSetupIdException;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.StoreException;
import org.xml.sax.SAXException;

/**
 * Common operations for signing and inspecting either PDF or Office documents. Several results are
 * arrays whose index i refers to the same signature.
 */
public interface PDForOfficeDocument {

	/**Indica si el documento fue hecho en una edición de Microsoft Office.
	 * @return {@code true} si es un documento hecho por Microsoft Office.
	 * @throws IOException en caso de que no se pueda acceder a los datos del documento.
	 */
	boolean isMicrosoftDocument() throws IOException, SAXException,
	ParserConfigurationException, XPathExpressionException, TransformerException;

	/**Indica si el documento tiene una hoja de firmas.
	 */
	boolean hasSignaturesSheet() throws IOException, ParserConfigurationException,
	XPathExpressionException, SAXException, Exception;
	
	/**Indica si el documento tiene una página de firmas.
	 */
	boolean hasSignaturesPage() throws IOException, Exception;
	
	/**Indica si ya se le proporcionó las celdas de firma o campos de firmas en PDF.
	 */
	boolean isAlreadyPrepared() throws IOException, Exception;

	/**Indica si el documento fue firmado con una versión previa.
	 * @return {@code true} si fue firmado con una versión temprana
	 * {@code false} en otro caso.
	 * @throws IOException en caso de que no se pueda acceder a los datos del documento.
	 */
	boolean isSignedWithPreviousVersion() throws IOException;

	/**Prepara el archivo {@code newFile} para {@code numberOfSignatures} firmas.
	 */
	void prepareSignature(File newFile, int numberOfSignatures) throws IOException,	SignatureException;

	/**Añade firma a {@code newFile} hecha con clave {@code privateKey} y
	 * certificado {@code cert}.
	 */
	void addSignature(File newFile, String fullMessageEnvelope,
			String algorithm,
			String digestAlgorithm,
			Date signingTime,
			PrivateKey privateKey,
			X509Certificate cert)
					throws IOException, NoSuchAlgorithmException, InvalidKeyException,
					NullImageSetupIdException;

	/**Devuelve los certificados de cada firma del documento.
	 * @throws IOException en caso de que no se pueda acceder a los datos necesarios
	 * del documento.
	 * @throws CertificateException si no se puede leer un certificado.
	 * @throws CMSException en caso de que no se pueda leer una firma del documento.
	 */
	X509Certificate[] getSignatureCertificates() throws IOException, CMSException, CertificateException;

	/**Devuelve las fechas de cada firma.
	 * La posición {@code pos} de la firma es igual a la posición de su metainformación
	 * correspondiente en el resultado.<br>
	 * @throws IOException en caso de que no se pueda acceder a los datos del documento.
	 * @throws CertificateException si no se puede leer un certificado.
	 * @throws CMSException en caso de que no se pueda leer una firma del documento.
	 */
	Date[] getSignatureTimes() throws IOException, CMSException, CertificateException;

	/**Devuelve mapa con sus siguientes componentes:<br>
	 * Obtiene las fechas y los números de serie de cada firma encontrada.<br>
	 * La posición {@code pos} de la firma es igual a la posición de su metainformación
	 * correspondiente en el resultado.<br>
	 * @throws CMSException en caso de que no se pueda acceder a los datos del documento.
	 * @throws IOException en caso de que no se pueda acceder a los datos necesarios
	 * del documento.
	 * @return mapa con los pares de cada fecha y número de serie {@code serialNumberAndTime}
	 * y, según la implementación, los firmantes {@code signerInformation}
	 */
	Map<String, Object> getSignedContentAndSNs() throws IOException, CMSException;

	/**Valida las firmas con los certificados
	 * (un certificado para cada firma).
	 * @throws CMSException en caso de que falle la validación por información alterada.
	 * @throws OperatorCreationException en caso de que no se haya podido
	 * crear el verificador.
	 * @throws StoreException en caso de que falle el registro del certificado en el almacén.
	 * @throws NoSuchAlgorithmException algoritmo no encontrado
	 * @throws CertificateException si no se puede leer un certificado.
	 */
	boolean[] validateSignatures(SignerInformation[] sigInfo, X509Certificate[] certChain)
			throws IOException, NoSuchAlgorithmException, CertificateException,
			StoreException, OperatorCreationException, CMSException;

	/**Obtiene las fechas y los números de serie de cada firma encontrada.<br>
	 * La posición {@code pos} de la firma es igual a la posición de su metainformación
	 * correspondiente en el resultado.<br>
	 * @throws IOException en caso de que no se pueda acceder a los datos necesarios
	 * del documento.
	 */
	SerialNumberAndTime getSignatureTimeAndSN() throws Exception;

	/**Libera recursos sin cerrar.
	 * @throws IOException en caso de no liberar adecuadamente los recursos.
	 */
	void releaseResources() throws IOException;

}
