/*
 * Wraps a PDFBox document so that a visible PKCS#7 detached signature can be appended, and so that
 * existing signatures' certificates, signing times and verification results can be read back. The
 * first signature adds a trailing page with a header and table captions, and each signature's
 * image is placed one row higher on that page. Signing ends by closing the document, so reads
 * should happen on a separate instance. Temporary files made by the stream constructor or by the
 * first signature are kept in fields and deleted by releaseResources, which callers must invoke
 * when done.
 */
package org.valtavex.ds.crypto;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.StoreException;

public class PDFDocument
{
	/**
	 * Nominal pixel size handed to the image builder; their integer ratio 800/30 = 26 also fixes
	 * the on-page aspect ratio of each signature row.
	 */
	private static final int SIGNATURE_WIDTH=800;
	private static final int SIGNATURE_HEIGHT=30;
	/**
	 * US Letter size in points, used for the added signatures page.
	 */
	private static final float SIGNATURES_SHEET_WIDTH=612;
	private static final float SIGNATURES_SHEET_HEIGHT=792;
	
    protected PDDocument document;
    /**
     * Source on disk; getSignatureCertificates rereads signed byte ranges from it, so it must hold
     * the same bytes that were loaded.
     */
    protected File file;
    /**
     * Copy of stream input, deleted in releaseResources.
     */
    protected File temp=null;
    /**
     * Intermediate save made when the signatures page is first added, deleted in releaseResources.
     */
    protected File tempFile=null;

    public PDFDocument(String file) throws IOException {
    	this.file=new File(file);
    	document=PDDocument.load(this.file);
    }
    
    public PDFDocument(File file) throws IOException {
    	document=PDDocument.load(file);
    	this.file=file;
    }

    /**
     * Copies the stream to a temp file in 16 KiB chunks so that a file exists for later byte-range
     * reads; the input stream is left open for the caller.
     */
    public PDFDocument(InputStream file) throws IOException {
    	temp=File.createTempFile("BdM", ".pdf");
    	this.file=temp;
    	byte[] tempBytes=new byte[16*1024];
    	try (FileOutputStream out=new FileOutputStream(this.file)) {
    		int nRead;
            while ((nRead = file.read(tempBytes, 0, tempBytes.length)) != -1) {
                out.write(tempBytes, 0, nRead);
            }
        }
    	document=PDDocument.load(this.file);
    }

	/**
	 * Safe to call with or without temp files; it closes the document and deletes whichever temp
	 * files exist.
	 */
	public void releaseResources() throws IOException {
    	if(document!=null) document.close();
    	if(temp!=null)
    	{
    		if(temp.exists()) temp.delete();
    	}
    	if(tempFile!=null)
    	{
    		if(tempFile.exists()) tempFile.delete();
    	}
	}

	
	/**
	 * Writes a signed copy to newFile via an incremental save; the in-memory document is closed
	 * when this returns, whether it succeeds or fails.
	 */
	public void addSignature(File newFile, String version, final String algorithm, Date signingTime, java.security.PrivateKey privateKey, java.security.cert.X509Certificate cert) throws IOException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException
	{
	    try
        {
	    	// Only the two names accepted by assertAlgorithm pass, matched exactly and
	    	// case-sensitively.
	    	if (!assertAlgorithm(algorithm))
	    		throw new java.security.NoSuchAlgorithmException("Algorithm "+algorithm+" not available for signing.");
	    	
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);

            X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
            // Takes the first CN of the subject; a certificate without a CN fails here and ends up
            // wrapped in the RuntimeException below.
            RDN cn = x500name.getRDNs(BCStyle.CN)[0];

            signature.setName(IETFUtils.valueToString(cn.getFirst().getValue()));

            signature.setLocation("");
            signature.setReason("Firma digital.");
            
            // The count of existing signatures picks both whether to add the signatures page and
            // the row at which this one is drawn.
            int numSignatures=document.getSignatureDictionaries().size();
            float height=SIGNATURES_SHEET_HEIGHT;
            float width=SIGNATURES_SHEET_WIDTH;
            float sigWidth=width*0.80f;
            // With integer division 800/30 = 26, sigWidth = 612 * 0.8 = 489.6 and sigHeight =
            // 489.6 / 26 ≈ 18.83 points.
            float sigHeight=sigWidth/(SIGNATURE_WIDTH/SIGNATURE_HEIGHT);
            // Only the first signature builds the page holding the header; later ones reuse it as
            // the last page.
            if(numSignatures==0) 
            {
	            PDPage signaturesPage=new PDPage(new PDRectangle(width, height));
	            try (PDPageContentStream newContentStream = new PDPageContentStream(document, signaturesPage, PDPageContentStream.AppendMode.OVERWRITE, true))
	            {
		            PDFont font=PDType1Font.TIMES_BOLD;
		            float fontSize = 8.5f;
		            
		            String textToInsert="Documento firmado digitalmente, su validación requiere hacerse electrónicamente.";
		            float stringWidth = font.getStringWidth(textToInsert);
		            // Glyph widths are in thousandths of the font size, so the text's width in
		            // points is stringWidth * fontSize / 1000, and half the leftover page width
		            // centres it.
		            float centeredPosition = (width-(stringWidth*fontSize)/1000.0f)/2;
		            newContentStream.beginText();
		            newContentStream.setFont(font, fontSize);
		            newContentStream.newLineAtOffset(centeredPosition, height-50);
		            newContentStream.showText(textToInsert);
		            // Text offsets are relative to the current line start, so this returns x to 0
		            // and the next offset can use the second centred position as an absolute x,
		            // 10.5 points lower.
		            newContentStream.newLineAtOffset(centeredPosition*-1, 0);
		
		            textToInsert="Información de las firmas:";
		            stringWidth = font.getStringWidth(textToInsert);
		            centeredPosition = (width-(stringWidth*fontSize)/1000.0f)/2;
		            newContentStream.newLineAtOffset(centeredPosition, -(fontSize+2));
		            newContentStream.showText(textToInsert);
		            newContentStream.endText();
		            
		            newContentStream.setStrokingColor(new Color(0.62f,0.62f,0.62f));
		            // Centres a box of width sigWidth - 2: x = (612 - 489.6 + 2) / 2 = 62.2, and
		            // the height is 30/2 + 10 = 25, so it spans y 696 to 721.
		            float headerX=(width-sigWidth+2)*0.5f;
		            float headerY=696.0f;
		            newContentStream.moveTo(headerX, headerY);
		            newContentStream.lineTo(headerX+sigWidth-2, headerY);
		            newContentStream.lineTo(headerX+sigWidth-2, headerY+SIGNATURE_HEIGHT/2+10);
		            newContentStream.lineTo(headerX, headerY+SIGNATURE_HEIGHT/2+10);
		            newContentStream.lineTo(headerX, headerY);
		            newContentStream.stroke();
		            
		            textToInsert="FECHA Y HORA";
		            newContentStream.beginText();
		            newContentStream.newLineAtOffset(67.32f, headerY+14);
		            newContentStream.showText(textToInsert);
		            newContentStream.endText();
		
		            textToInsert="DE FIRMA";
		            newContentStream.beginText();
		            newContentStream.newLineAtOffset(67.32f, headerY+4);
		            newContentStream.showText(textToInsert);
		            newContentStream.endText();
		
		            textToInsert="FIRMANTE";
		            newContentStream.beginText();
		            newContentStream.newLineAtOffset(143.82f, headerY+10);
		            newContentStream.showText(textToInsert);
		            newContentStream.endText();
		
		            textToInsert="RESUMEN DIGITAL";
		            newContentStream.beginText();
		            newContentStream.newLineAtOffset(312.12f, headerY+10);
		            newContentStream.showText(textToInsert);
		            newContentStream.endText();
		            
		            // A 5-point white marker at the bottom-left corner;
		            // isSignedWithPreviousVersion searches the last page's text for it when the
		            // version is "2.1".
		            textToInsert="DocSec v"+version;
		            fontSize = 5.0f;
		            
		            newContentStream.setFont(font, fontSize);
		            newContentStream.setNonStrokingColor(Color.WHITE);
		            newContentStream.beginText();
		            newContentStream.newLineAtOffset(1, 1);
		            newContentStream.showText(textToInsert);
		            newContentStream.endText();
	            }
	            // Saves and reloads so that the added page becomes part of the base bytes that the
	            // later incremental save appends to; tempFile is kept so releaseResources can
	            // delete it.
	            document.addPage(signaturesPage);
	            tempFile=File.createTempFile("tempsignature", ".pdf");
	            document.save(tempFile);
	            document.close();
	            document=PDDocument.load(tempFile);
            }
            
            // Each row climbs sigHeight - 2 ≈ 16.83 points from 95, shifted by how far the first
            // page's height differs from 792; for the first signature on a Letter-sized first page
            // yAxis = 95.
            float yAxis=numSignatures*(sigHeight-2) + 95 + (document.getPage(0).getMediaBox().getHeight()-SIGNATURES_SHEET_HEIGHT);
            // The fortieth existing signature blocks any further signing, which caps rows on the
            // signatures page.
            if(numSignatures==40) throw new IOException("Not enough space left in document for signature creation.");
           
            // The image gets the certificate and signing time at the nominal 800x30 size; the
            // designer then scales it to sigWidth by sigHeight at x = 61.2.
            PDVisibleSignDesigner visibleSignDesigner = new PDVisibleSignDesigner(document, ImageBuilder.build(cert, signingTime, SIGNATURE_WIDTH, SIGNATURE_HEIGHT, false), 1);
            visibleSignDesigner.xAxis(width*0.10f).yAxis(yAxis).width(sigWidth).height(sigHeight);

            PDVisibleSigProperties visibleSignatureProperties = new PDVisibleSigProperties();
            visibleSignatureProperties.signerName(cert.getSubjectX500Principal().getName()).
                signerLocation("").signatureReason("Firma digital.").preferredSize(1024).
                page(document.getNumberOfPages()).visualSignEnabled(true).
                setPdVisibleSignature(visibleSignDesigner); 

            visibleSignatureProperties.buildSignature();
    
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(signingTime);
            signature.setSignDate(calendar);

            // addSignature with no signing interface, then saveIncrementalForExternalSigning,
            // writes the document with an empty signature slot; getContent yields the bytes
            // covered by the byte range and setSignature fills the slot, so these steps must keep
            // this order.
            try(FileOutputStream output = new FileOutputStream(newFile)) {
	            try(SignatureOptions signatureOptions=new SignatureOptions()) {
		            signatureOptions.setVisualSignature(visibleSignatureProperties.getVisibleSignature());
		            signatureOptions.setPage( visibleSignatureProperties.getPage());
		            document.addSignature(signature, null, signatureOptions);
		            ExternalSigningSupport externalSigning=document.saveIncrementalForExternalSigning(output);
		
		            List<Certificate> certList = new ArrayList<Certificate>();
		            certList.add(cert);
		            Store certs = new JcaCertStore(certList);
		
		            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		            org.bouncycastle.asn1.x509.Certificate certificate = org.bouncycastle.asn1.x509.Certificate.getInstance(ASN1Primitive.fromByteArray(cert.getEncoded()));
		            // The algorithm name drives both the digest and the key operation, so the
		            // private key must match it (RSA for both accepted names).
		            ContentSigner signer = new JcaContentSignerBuilder(algorithm).build(privateKey);
		            gen.addSignerInfoGenerator(
		                new JcaSignerInfoGeneratorBuilder(
		                                   new JcaDigestCalculatorProviderBuilder().build()).build(signer, new X509CertificateHolder(certificate)));
		
		            gen.addCertificates(certs);
		            CMSProcessableInputStream msg=new CMSProcessableInputStream(externalSigning.getContent());
		            // false means the content is not embedded, which matches the detached
		            // sub-filter set on the signature.
		            CMSSignedData signedData = gen.generate(msg, false);
		            byte[] signatureBytes=signedData.getEncoded();
		            externalSigning.setSignature(signatureBytes);
	            }
            }
        } catch (Exception e) {
            // Every checked failure, including the algorithm and key exceptions in the throws
            // clause, reaches the caller as a RuntimeException cause.
            throw new RuntimeException(e);
        } finally {
        	if( document!=null ) document.close();
        }
	}

	/**
	 * Text-extracts only the last page, in a scratch document, and returns true unless all three
	 * markers written by addSignature with version "2.1" are present, compared in lower case.
	 */
	public boolean isSignedWithPreviousVersion() throws IOException
	{
		try(PDDocument document_aux = new PDDocument()) {
			PDPage p=document.getPage(document.getNumberOfPages()-1);
			document_aux.importPage(p);
			PDFTextStripper pdfStripper = new PDFTextStripper();
			final String text = pdfStripper.getText(document_aux);
			return !(text.toLowerCase().contains("documento firmado digitalmente, su validación requiere hacerse electrónicamente.") && 
			       text.toLowerCase().contains("información de las firmas:") &&
			       text.toLowerCase().contains("docsec v2.1"));
		}
	}
	
	/**
	 * Returns one certificate per signature dictionary, in dictionary order, taken from each
	 * signature's own CMS data.
	 */
	public X509Certificate[] getSignatureCertificates() throws IOException, CMSException, CertificateException 
	{
		X509Certificate[] responses=new X509Certificate[document.getSignatureDictionaries().size()];
		for(int i=0;i<document.getSignatureDictionaries().size();i++)
		{
			PDSignature sig=document.getSignatureDictionaries().get(i);
	        COSDictionary sigDict = sig.getCOSObject();
	        COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);
	        byte[] buf;
	        // Signed content is reread from the file on disk using the signature's byte range, so
	        // the loaded document and the file must not differ.
	        try (FileInputStream fis=new FileInputStream(file)) {
	        	buf = sig.getSignedContent(fis);
	        }
	        CMSProcessable signedContent = new CMSProcessableByteArray(buf);
	        CMSSignedData signedData = new CMSSignedData(signedContent, contents.getBytes());
	        Store certificatesStore = signedData.getCertificates();
	        Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
	        // Only the first signer and its first matching certificate are used; a CMS blob with
	        // no signers or no matching certificate throws.
	        SignerInformation signerInformation = signers.iterator().next();
	        @SuppressWarnings({ "rawtypes", "unchecked" })
	        Collection matches = certificatesStore.getMatches(signerInformation.getSID());
	        X509CertificateHolder certificateHolder  = (X509CertificateHolder) matches.iterator().next();
	        X509Certificate certFromSignedData = new JcaX509CertificateConverter().getCertificate(certificateHolder);
	        responses[i]=certFromSignedData;
	    }
		return responses;
	}
	
	/**
	 * Precondition: every signature dictionary carries a signing date; the result is in dictionary
	 * order, one entry per signature.
	 */
	public Date[] getSignatureTimes() throws IOException 
	{
		Date[] responses=new Date[document.getSignatureDictionaries().size()];
		for(int i=0;i<document.getSignatureDictionaries().size();i++)
		{
			PDSignature sig=document.getSignatureDictionaries().get(i);
	        responses[i]=sig.getSignDate().getTime();
	    }
		return responses;
	}
	
	/**
	 * Inputs are parallel to the dictionary order; any exception, including a missing array entry
	 * or a failed verify, yields false for that index instead of propagating.
	 */
	public boolean[] validateSignatures(SignerInformation[] signerInformation, X509Certificate[] certificates) throws IOException, NoSuchAlgorithmException, CertificateException, StoreException, OperatorCreationException, CMSException 
	{
		boolean[] responses=new boolean[document.getSignatureDictionaries().size()];
		for(int i=0;i<document.getSignatureDictionaries().size();i++) 
		{
			try
			{
				responses[i]=signerInformation[i].verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificates[i]));
			} catch(Exception ex) {
				responses[i]=false;
			}			
	    }
		return responses;
	}
	
	/**
	 * A null name throws NullPointerException from equals rather than returning false.
	 */
	private static boolean assertAlgorithm(String algorithm)
	{
		if(algorithm.equals("SHA256WithRSA")) return true;
		if(algorithm.equals("SHA512WithRSA")) return true;
		return false;
	}
}
