/*
 * Wraps a parsed BouncyCastle TimeStampResponse and checks it against a request and an externally
 * obtained certificate. validarTimeStampToken runs its checks in a fixed order and stops at the
 * first failure: request against response, then the presence and result code of the certificate
 * lookup list, then the token signature against the certificate text at index 6, then the
 * generation time within ten minutes of now. Each failure is recorded in a ValidationResultBMc as
 * a numeric type, an error label and a false flag. The remaining methods expose status, serial
 * numbers, times and encodings of the same response, which only the constructors assign.
 */
package org.valtavex.ies.timeStamp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public class TimeStampRespBMc 
{
    private TimeStampResponse timeStampResp = null;
    
    /**
     * Result codes passed to setTipoRespuesta; the failures below are negative, while TIEMPO_ERROR
     * is 10.
     */
    private static final int FIRMA_ERROR = -1; 
    private static final int PETICION_VS_RESP_ERROR = -2; 
    /**
     * Doubles as the tolerance in minutes that validarTiempo allows on each side of the current
     * time.
     */
    private static final int TIEMPO_ERROR = 10;
    private static final int NO_CONEXION = -3;

    /**
     * Parsing happens here, so malformed bytes fail with IOException or TSPException before any
     * object exists.
     */
    public TimeStampRespBMc(byte[] timeStampResp) throws IOException, TSPException
    {
    	this.timeStampResp = new TimeStampResponse(timeStampResp);
    }
    
    public TimeStampRespBMc(InputStream timeStampResp) throws IOException, TSPException{
    	this.timeStampResp = new TimeStampResponse(timeStampResp);
    }
    
    /**
     * Only PKIStatus GRANTED (0) and GRANTED_WITH_MODS (1) pass; rejection, waiting or revocation
     * statuses return false, and the token itself is not examined.
     */
    public boolean validarTimeStampResp()
    {   
    	BMdepccg.outformat(TimeStampRespBMc.class,"Validando estatus de la respuesta...").println();
        boolean validacion = false;

        int status = timeStampResp.getStatus();
        BMdepccg.outformat(TimeStampRespBMc.class,"Estatus [0 \u00f3 1 : ok | >0 : fail]: %d", status).println();
        //El status debe de ser 0 ó 1
        if(status == PKIStatus.GRANTED || status == PKIStatus.GRANTED_WITH_MODS)
        {
            validacion = true;
        }
        
    	BMdepccg.outformat(TimeStampRespBMc.class,"Validacion de estatus: %s", validacion).println();
        return validacion;
        
    }
    
    /**
     * Example of a full pass: the response matches req, infoConsultaCert starts with "0", the
     * certificate at index 6 verifies the token, and the token was generated five minutes ago. In
     * that case validacion is true and no type or error label is set. Any earlier failure returns
     * at once; only the time check sets validacion to true first and then back to false.
     */
    public ValidationResultBMc validarTimeStampToken(TimeStampReqBMc req, ArrayList<String> infoConsultaCert)
    {
    	BMdepccg.outformat(TimeStampRespBMc.class,"----------Validacion TimeStampToken-------").println();
    	ValidationResultBMc validacionToken = new ValidationResultBMc();
    	
    	BMdepccg.outformat(TimeStampRespBMc.class,"Validando si la petici\u00f3n coincide con la respuesta...").println();
        // The request check runs before the lookup list is read, so a mismatched response is
        // reported as PETICION_VS_RESP_ERROR even when the list is also empty.
        if (!validarPeticionRespuesta(req)) {
            validacionToken.setTipoRespuesta(PETICION_VS_RESP_ERROR);
            validacionToken.setEstadoError("PETICION_VS_RESP_ERROR");
            validacionToken.setValidacion(false);
            return validacionToken;
            
         
        } 
        
        BMdepccg.outformat(TimeStampRespBMc.class,"Validando la firma de la TSA...").println();
        BMdepccg.outformat(TimeStampRespBMc.class,"Leyendo el numero de certificado de la IES...").println();
        // A null or empty list counts as a failed lookup and is reported as NO_CONEXION without
        // touching the token.
        if (infoConsultaCert == null || infoConsultaCert.isEmpty()) {
                     
            BMdepccg.outformat(TimeStampRespBMc.class,"Ocurri\u00f3 un problema en la consulta del certificado").println();
            BMdepccg.outformat(TimeStampRespBMc.class,"Posible problema de conexi\u00f3n con la IES. Por lo tanto el n\u00famero de certificado es nulo o vac\u00edo").println();
            validacionToken.setTipoRespuesta(NO_CONEXION);
            validacionToken.setEstadoError("NO_CONEXION_IES");
            validacionToken.setValidacion(false);
            return validacionToken;
            
            
            
        } else {
        	 BMdepccg.outformat(TimeStampRespBMc.class,"El numero de certificado fue le\u00eddo exitosamente.").println();
        	 //El codigo de respuesta se encuentra en la primera posicion
            int codigoRespCert = Integer.parseInt(infoConsultaCert.get(0));
            if (codigoRespCert == 0) {
                
                TimeStampToken tsToken = timeStampResp.getTimeStampToken();
                BMdepccg.outformat(TimeStampRespBMc.class,"El certificado se obtuvo y se procede a validar la firma de la TSA...").println();
                // With code 0 the list needs at least seven entries, since index 6 is read as the
                // certificate text.
                if (!validarFirmaToken(infoConsultaCert.get(6), tsToken)) {
                    validacionToken.setTipoRespuesta(FIRMA_ERROR);
                    validacionToken.setEstadoError("FIRMA_ERROR");
                    validacionToken.setValidacion(false);
                    return validacionToken;
                } else {
                	
                    BMdepccg.outformat(TimeStampRespBMc.class,"La firma del token fue verificada exitosamente").println();
                    validacionToken.setValidacion(true);
                    
                    //Validar timeliness
                    BMdepccg.outformat(TimeStampRespBMc.class,"Validando timeless...").println();
                    // The token is fetched again from the same response, so this generation time
                    // belongs to the token whose signature was just verified.
                    if (!validarTiempo(timeStampResp.getTimeStampToken().getTimeStampInfo().getGenTime())) {
                        validacionToken.setTipoRespuesta(TIEMPO_ERROR);
                        validacionToken.setEstadoError("TIEMPO_ERROR");
                        validacionToken.setValidacion(false);
                        
                    } 
                    return validacionToken;
                }
            } else {
            	
            	BMdepccg.outformat(TimeStampRespBMc.class,"La consulta del certificado no pudo ser completada").println();
                
                validacionToken.setTipoRespuesta(FIRMA_ERROR);
                // For a non-zero lookup code the error label is taken from index 1 of the list,
                // while the type stays FIRMA_ERROR.
                validacionToken.setEstadoError(infoConsultaCert.get(1));
                validacionToken.setValidacion(false);
                return validacionToken;
            }
        }
    }
    
    /*En este metodo no se consulta el certificado con el numero de serie; solo se valida la firma*/
    public ValidationResultBMc validarTimeStampToken(ArrayList<String> infoConsultaCert)
    {
    	// Same lookup handling and signature check as the other overload, but it neither compares
    	// the response with a request nor checks the generation time, so a valid signature alone
    	// gives true.
    	BMdepccg.outformat(TimeStampRespBMc.class,"----------Validacion TimeStampToken-------").println();
    	ValidationResultBMc validacionToken = new ValidationResultBMc();
    	
        BMdepccg.outformat(TimeStampRespBMc.class,"Validando la firma de la TSA...").println();
        BMdepccg.outformat(TimeStampRespBMc.class,"Consultando numero de certificado a la IES...").println();
        if (infoConsultaCert == null || infoConsultaCert.isEmpty()) {
        	BMdepccg.outformat(TimeStampRespBMc.class,"Ocurri\u00f3 un problema en la consulta del certificado").println();
            BMdepccg.outformat(TimeStampRespBMc.class,"Posible problema de conexi\u00f3n con la IES. Por lo tanto la respuesta fue nula o vacia").println();
            validacionToken.setTipoRespuesta(NO_CONEXION);
            validacionToken.setEstadoError("NO_CONEXION_IES");
            validacionToken.setValidacion(false);
            return validacionToken;
            
        } else {
        	BMdepccg.outformat(TimeStampRespBMc.class,"La consulta del certificado fue exitosa").println();
            //El codigo de respuesta se encuentra en la primera posicion
            int codigoRespCert = Integer.parseInt(infoConsultaCert.get(0));
            if (codigoRespCert == 0) {
                
                TimeStampToken tsToken = timeStampResp.getTimeStampToken();
                BMdepccg.outformat(TimeStampRespBMc.class,"El certificado se obtuvo y se procede a validar la firma de la TSA...").println();
                if (!validarFirmaToken(infoConsultaCert.get(6), tsToken)) {
                    validacionToken.setTipoRespuesta(FIRMA_ERROR);
                    validacionToken.setEstadoError("FIRMA_ERROR");
                    validacionToken.setValidacion(false);
                    return validacionToken;
                } else {
                	
                    BMdepccg.outformat(TimeStampRespBMc.class,"La firma del token fue verificada exitosamente").println();
                    validacionToken.setValidacion(true);
                    return validacionToken;
                }
            } else {
            	
            	BMdepccg.outformat(TimeStampRespBMc.class,"La consulta del certificado no pudo ser completada").println();
                
                validacionToken.setTipoRespuesta(FIRMA_ERROR);
                validacionToken.setEstadoError(infoConsultaCert.get(1));
                validacionToken.setValidacion(false);
                return validacionToken;
            }
        }
    }

    
    /**
     * Loads the certificate text into X509CertificateBMc, builds a JCA verifier from it and lets
     * BouncyCastle validate the token. Each caught exception is logged to both streams and turns
     * into false; runtime exceptions are not caught here.
     */
    private boolean validarFirmaToken(String certificado, TimeStampToken tsToken) {
        boolean validacionFirma = false;
        // getBytes uses the platform default charset to produce the bytes the loader reads.
        InputStream is = new ByteArrayInputStream(certificado.getBytes());
        BufferedInputStream  br =   new BufferedInputStream(is);
        X509CertificateBMc cert = new X509CertificateBMc();
        try {
            cert.load(br);
            
            JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
            SignerInformationVerifier verifier = builder.build(cert.getX509Certificate());
            
            // Throws a TSPException when the certificate does not match the token's signer, was
            // not valid at the token's generation time, or the signature fails to verify.
            tsToken.validate(verifier);
            
            validacionFirma = true;
        } 
        catch (TSPException ex)
        {
        	BMdepccg.outformat(TimeStampRespBMc.class,"Firma no valida TSPException: %s",ex.getMessage()).println();
        	BMdepccg.errformat(TimeStampRespBMc.class,"Firma no valida TSPException: %s",ex.getMessage()).println();
            ex.printStackTrace(BMdepccg.err);
        } 
        catch (BMcriptoException ex)
        {
        	BMdepccg.outformat(TimeStampRespBMc.class,"La firma no pudo ser verificada, hubo un problema al intentar leer el certificado: %s",ex.getMessage()).println();
        	BMdepccg.errformat(TimeStampRespBMc.class,"La firma no pudo ser verificada, hubo un problema al intentar leer el certificado: %s",ex.getMessage()).println();
            ex.printStackTrace(BMdepccg.err);
        }
        catch (ParsingException ex)
        {
        	BMdepccg.outformat(TimeStampRespBMc.class,"Error al validar la firma del token: %s",ex.getMessage()).println();
        	BMdepccg.errformat(TimeStampRespBMc.class,"Error al validar la firma del token: %s",ex.getMessage()).println();
            ex.printStackTrace(BMdepccg.err);
        }
		catch (OperatorCreationException ex)
		{
			BMdepccg.outformat(TimeStampRespBMc.class,"Error al validar la firma del token: %s",ex.getMessage()).println();
        	BMdepccg.errformat(TimeStampRespBMc.class,"Error al validar la firma del token: %s",ex.getMessage()).println();
            ex.printStackTrace(BMdepccg.err);
		}
	
        BMdepccg.outformat(TimeStampRespBMc.class,"Validacion de firma: %s", validacionFirma).println();
        return validacionFirma;
    }
    
    /**
     * BouncyCastle compares the response with the request, including the message imprint and its
     * algorithm, the nonce, any requested policy and, when certReq was set, the presence of the
     * signing certificate. Any mismatch raises TSPException and yields false.
     */
    public boolean validarPeticionRespuesta(TimeStampReqBMc req) {
        boolean validacion = false;
        try
        {
            timeStampResp.validate(req.getTimeStampRequest());
            validacion = true;
        } 
        catch (TSPException ex)
        {
        	BMdepccg.outformat(BMdepccg.MEDIANO,TimeStampRespBMc.class,"La peticion no coincide con la respuesta: %s",ex.getMessage()).println();
        	BMdepccg.errformat(BMdepccg.MEDIANO,TimeStampRespBMc.class,"La peticion no coincide con la respuesta: %s",ex.getMessage()).println();
            ex.printStackTrace(BMdepccg.err);
        }

        BMdepccg.outformat(BMdepccg.MEDIANO,TimeStampRespBMc.class,"Validacion Peticion vs Respuesta: %s", validacion).println();
        return validacion;
    }

    /**
     * Window example: at 12:00 the bounds are 11:50 and 12:10. Both comparisons are strict, so a
     * token stamped exactly 11:50 or 12:10 fails, while one dated up to ten minutes in the future
     * still passes.
     */
    public boolean validarTiempo(Date timeStampDate) {

        boolean validacionTiempo = false;
        
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -TimeStampRespBMc.TIEMPO_ERROR);
        Date dateBefore = cal.getTime();
        // The calendar already sits ten minutes back, so adding twice the tolerance lands ten
        // minutes ahead of now.
        cal.add(Calendar.MINUTE, (2 * TimeStampRespBMc.TIEMPO_ERROR));
        Date dateAfter = cal.getTime();

        if (timeStampDate.after(dateBefore) && timeStampDate.before(dateAfter)) {
            validacionTiempo = true;
        }
        
        BMdepccg.outformat(BMdepccg.MEDIANO,TimeStampRespBMc.class,"timeStampDate:"+timeStampDate).println();
        BMdepccg.outformat(BMdepccg.MEDIANO,TimeStampRespBMc.class,"La fecha del token debe de estar entre: %s y %s", dateBefore, dateAfter).println();
        BMdepccg.outformat(BMdepccg.MEDIANO,TimeStampRespBMc.class,"Validacion de tiempo: %s", validacionTiempo).println();

        return validacionTiempo;
     
    }
    
    /**
     * The serial number's two's-complement bytes are turned into a String using the ISO-8859-1
     * charset.
     */
    public String obtenerNumSerieCert()
    {
    	String numCertificado = null;
        
        // The serial comes from the token's signer identifier, not from the token's own serial
        // number. Example: a serial of 258 gives the bytes 0x01 0x02, and so a two-character
        // string of control characters, not the text "258".
        TimeStampToken tsToken = timeStampResp.getTimeStampToken();
        
        SignerId signer = tsToken.getSID();
        numCertificado = new String(signer.getSerialNumber().toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
        
        BMdepccg.outformat(TimeStampRespBMc.class,"N\u00famero de serie del certificado de la TSA obtenido: %s ",numCertificado).println();
        
        return numCertificado;
    }
    
    public byte[] getEncoded() throws IOException
    {
        return this.timeStampResp.getEncoded();
    } 
    public int getStatus()
    {
        return this.timeStampResp.getStatus();
    }
    
    public String getStatusString()
    {
    	return this.timeStampResp.getStatusString();
    }
    
    /**
     * Serial the TSA gave the token itself, distinct from the signer certificate serial returned
     * by obtenerNumSerieCert.
     */
    public BigInteger getTokenSerialNumber(){
        return this.timeStampResp.getTimeStampToken().getTimeStampInfo().getSerialNumber();
    }
    
    /**
     * Same generation time that validarTiempo checks during validarTimeStampToken.
     */
    public Date getGenTime() {
    	return this.timeStampResp.getTimeStampToken().getTimeStampInfo().getGenTime();
    }
    /**
     * Failure-information bits set by the TSA, meaningful for responses whose status is not
     * granted.
     */
    public int getFailInfo()
    {
    	return this.timeStampResp.getFailInfo().intValue();
    }
    	
    public TimeStampResponse getTimeStampResponse()
    {
    	return this.timeStampResp;
    }
    
}
