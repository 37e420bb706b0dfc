/*
 * Parses a DER time-stamp request with Bouncy Castle and checks it against a fixed profile that
 * the static block builds once: message-imprint algorithms from BMidentifier and the single policy
 * TSAidentifier.Policy. Most methods delegate straight to the wrapped TimeStampRequest.
 * requestValidation and requestValidationExtensions each return an int code that is 0 on the
 * success path, and either can be called at any time after construction.
 */
package org.valtavex.ies.timeStamp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;

public class TimeStampReqBMc {
	/**
	 * Both sets are mutable and handed out directly by algorithmAllowed() and policyAllowed().
	 */
	private static Set<ASN1ObjectIdentifier> algorithmAllowed = new HashSet<ASN1ObjectIdentifier>();
	private static Set<ASN1ObjectIdentifier> policyAllowed    = new HashSet<ASN1ObjectIdentifier>();
	static {
		for (BMidentifier bmid: BMidentifier.values() ) {
			algorithmAllowed.add(bmid.getOID());
		}
		policyAllowed.add(TSAidentifier.Policy.getOID());
	}
	private TimeStampRequest myTimeStampRequest = null;

	/**
	 * Both constructors parse eagerly, so malformed input fails here with IOException and later
	 * methods work on a parsed request.
	 */
	public TimeStampReqBMc(byte[] timeStampReq) throws IOException {
		myTimeStampRequest = new TimeStampRequest(timeStampReq);
	}
	public TimeStampReqBMc(InputStream timeStampReq) throws IOException {
		myTimeStampRequest = new TimeStampRequest(timeStampReq);
	}

	public boolean getCertReq() {
		return myTimeStampRequest.getCertReq();
	}

	@SuppressWarnings("rawtypes")
	public Set getCriticalExtensionOID() {
		return myTimeStampRequest.getCriticalExtensionOIDs();
	}

	public byte[] getEncoded() throws IOException {
		return myTimeStampRequest.getEncoded();
	}

	public List<?> getExtensionOIDs() {
		return myTimeStampRequest.getExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		Extension ext = myTimeStampRequest.getExtension(new ASN1ObjectIdentifier(oid));
		try {
			// Returns the DER encoding of the extension's OCTET STRING value, tag and length bytes
			// included; null when the extension is absent or encoding fails.
			return ext == null ? null : ext.getExtnValue().getEncoded();
		} catch (IOException e) {
			return null;
		}
	}

	public String getMessageImprintAlgOID() {
		return myTimeStampRequest.getMessageImprintAlgOID().toString();
	}

	public byte[] getMessageImprintDigest() {
		return myTimeStampRequest.getMessageImprintDigest();
	}

	public BigInteger getNonce() {
		return myTimeStampRequest.getNonce();
	}
	public Set<?> getNonCriticalExtensionOIDs() {
		return myTimeStampRequest.getNonCriticalExtensionOIDs();
	}

	public String getReqPolicy() {
		return myTimeStampRequest.getReqPolicy().toString();
	}

	public int getVersion() {
		return myTimeStampRequest.getVersion();
	}

	public boolean hasExtensions() {
		return myTimeStampRequest.hasExtensions();
	}

	/**
	 * Uses the caller's sets, unlike requestValidation, which supplies this class's fixed sets.
	 */
	public void validate(
	        Set<?> algorithms, 
	        Set<?> policies, 
	        Set<?> extensions) 
		throws TSPException 
	{
		myTimeStampRequest.validate(algorithms, policies, extensions);
	}
	public static Set<ASN1ObjectIdentifier> algorithmAllowed() {
		return algorithmAllowed;
	}

	public static Set<ASN1ObjectIdentifier> policyAllowed() {
		return policyAllowed;
	}

	public TimeStampRequest getTimeStampRequest() {
		return myTimeStampRequest;
	}

	// Validar la peticion de estampa de tiempo.
	public int requestValidation() {
		// Result: 0 when validation passes, the exception's PKIFailureInfo code on a validation
		// failure, or 1 on any other TSPException.
		int error;
		try {
			// No extension set is passed here; requestValidationExtensions checks extensions
			// separately.
			myTimeStampRequest.validate(TimeStampReqBMc.algorithmAllowed(), 
					                    TimeStampReqBMc.policyAllowed(), 
					                    null);
			
			BMdepccg.outformat(TimeStampReqBMc.class,"TSA.Politicas de la peticion: %s", myTimeStampRequest.getReqPolicy()).println();
			error=0;
		} catch (TSPValidationException tspE) {
			BMdepccg.outformat(TimeStampReqBMc.class,"TSA.Hay un error en la solicitud: %s", tspE.getMessage()).println();
			BMdepccg.errformat(TimeStampReqBMc.class,"TSA.Hay un error en la solicitud: %s", tspE.getMessage()).println();
 			BMdepccg.outformat(TimeStampReqBMc.class,"TSA.Estado: %s", tspE.getFailureCode()).println();
 			tspE.printStackTrace(BMdepccg.err);
 			error=tspE.getFailureCode();

		} catch (TSPException ex) {
			BMdepccg.outformat(TimeStampReqBMc.class,"TSA.Error en la validacion: %s", ex.getMessage()).println();
			BMdepccg.errformat(TimeStampReqBMc.class,"TSA.Error en la validacion: %s", ex.getMessage()).println();
			ex.printStackTrace(BMdepccg.err);
			error = 1;
		}
		return error;		
	}
	
	
	public int requestValidationExtensions() {
		int error;
		error = 0;
		try {
			// Re-encodes the request and parses it again as the low-level ASN.1 TimeStampReq so
			// that its Extensions field can be read directly.
			ASN1InputStream asn1isaux = new ASN1InputStream(
					new ByteArrayInputStream(myTimeStampRequest.getEncoded()));
			TimeStampReq reqWS = TimeStampReq.getInstance(asn1isaux.readObject());
			asn1isaux.close();
			BMdepccg.outformat(this,"TSA.Se genero TimeStampReq, validacion de extensiones").println();
		    Extensions ext = reqWS.getExtensions();
		    // Any extension at all, critical or not, yields unacceptedExtension; a request with no
		    // extensions field keeps 0.
		    if (ext != null) {
		    	error =  PKIFailureInfo.unacceptedExtension;
		    }
		} catch (IOException ex) {
			// An encoding or parsing failure is only logged, and the method returns error as it
			// stood before the failure.
			BMdepccg.outformat(this,"TSA.Error IOException: %s", ex.getMessage()).println();
			BMdepccg.errformat(this,"TSA.Error IOException: %s", ex.getMessage()).println();
			ex.printStackTrace(BMdepccg.err);			
		}
		return error;		
	}

}
