/*
 * Builds signed time-stamp responses, or rejection responses, with Bouncy Castle and wraps their
 * DER encoding in a TimeStampRespBMc. A granted response flows from generatortimeStampResponse
 * through timeStampTokenGenerator to TimeStampResponseGenerator.generate. timeStampTokenGenerator
 * signs with the given RSA key, using a signer-info builder that adds ESS signing-certificate
 * attributes. generate is then given a freshly built serial number and the current time. The only
 * state kept between calls is the SecureRandom that feeds the serial. Caught exceptions are logged
 * through BMdepccg and the method returns null instead of rethrowing.
 */
package org.valtavex.ies.timeStamp;

import java.util.Collections;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.CollectionStore;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPUtil;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Keys and certificates are passed on every call rather than stored, so one instance can serve
 * several TSA identities.
 */
public class TimeStampRespGeneratorBMc {

    /**
     * Supplies the random int written at the end of each serial; one generator is created per
     * instance.
     */
    private SecureRandom aleatorio = null;

    public TimeStampRespGeneratorBMc() {
        aleatorio = new SecureRandom();
    }

    /**
     * Chains to the no-argument constructor so the SecureRandom is created on this path as well.
     */
    public TimeStampRespGeneratorBMc(TimeStampRespBMc tsres) {
        this();
    }

    /**
     * Reads the clock on each call, so two calls return two different instants.
     */
    private Date getDateTSA() {
        Date fecha = new Date();
	    BMdepccg.outformat(this, "TSA.Date: " + fecha).println();
        return fecha;
    }
    
    /**
     * Looks the name up in TSUtil.tsaBMId; a name that is not a key there yields null instead of
     * an exception.
     */
    private AlgorithmIdentifier getAlgIdentifierResp(String algorithm) {
            return TSUtil.tsaBMId.containsKey(algorithm)?TSUtil.tsaBMId.get(algorithm).getAid():null;
    }

    /**
     * Builds a 15-byte serial. Bytes 0-1 are the first two bytes of srv in the platform charset,
     * and byte 2 is inst cut to its low 8 bits (inst 257 gives 1). The current epoch milliseconds
     * are written from offset 3 and a random int from offset 11. srv must encode to at least 2
     * bytes: the arraycopy sits outside the try and throws IndexOutOfBoundsException otherwise.
     */
    private BigInteger numSerieTSA(String srv, int inst) {
        int t =0;
        byte[] sNoctet = new byte[15];
        System.arraycopy(srv.getBytes(), 0, sNoctet, 0, 2);
        sNoctet[2] = (byte) inst;
        try {
            long miEpoch = System.currentTimeMillis();
            t = aleatorio.nextInt();
            MyConverter.fromLong(sNoctet, 3, miEpoch);
            MyConverter.fromInt(sNoctet, 11, t);
        } catch (Exception ex) {
            BMdepccg.outformat(this, "TSA.Error al obtener el numero de Serie (tama\ufffdo buffer): %s ", ex.getMessage()).println();
            BMdepccg.errformat(this, "TSA.Error al obtener el numero de Serie (tama\ufffdo buffer): %s ", ex.getMessage()).println();
        	ex.printStackTrace(BMdepccg.err);
        }
        // BigInteger reads the array as big-endian two's complement, so a first byte with its top
        // bit set gives a negative serial; srv "AB" starts with 0x41 0x42 and stays positive.
        BigInteger numSerieTSA = new BigInteger(sNoctet); 	
	    BMdepccg.outformat(this, "TSA.Se obtiene el numero de Serie: %s", numSerieTSA.toString()).println();
        return numSerieTSA;
    }

    /**
     * A new provider on each call, used both for the signer-info builder and for the token's
     * digest calculator.
     */
    private BcDigestCalculatorProvider getBcDigestCalculatorProvider() {
        BcDigestCalculatorProvider bcDigest = new BcDigestCalculatorProvider();
	    BMdepccg.outformat(this, "TSA.Se obtiene el BcDigestCalculatorProvider").println();
         return bcDigest;
    }

    /**
     * The returned builder adds two attributes to the default signed attributes.
     * signingCertificate holds a SHA-1 hash of the DER-encoded TSA certificate.
     * signingCertificateV2 lists a SHA-256 hash, then a SHA-512 hash, of the same encoding. Any
     * failure, such as a rejected certificate or a missing SHA256 or SHA512 key in TSUtil.tsaBMId,
     * is logged and gives null.
     */
    private SignerInfoGeneratorBuilder getSignerInfoBuilder(final X509CertificateBMc cerTSA) {
        SignerInfoGeneratorBuilder signerInfoBuilder = null;
        try {
            // Rejects a certificate that lacks the time-stamping extended key usage, before any
            // hashing is done.
            TSPUtil.validateCertificate(cerTSA.getX509CertificateHolder());
            final ESSCertID essCertid = new ESSCertID(MessageDigest.getInstance("SHA-1").digest(cerTSA.getX509Certificate().getEncoded()));	
            final ESSCertIDv2 essCertidV2 = new ESSCertIDv2(TSUtil.tsaBMId.get("SHA512").getAid(), MessageDigest.getInstance("SHA512").digest(cerTSA.getX509Certificate().getEncoded()));
            final ESSCertIDv2[] essCertidV2Array = new ESSCertIDv2[] {new ESSCertIDv2(TSUtil.tsaBMId.get("SHA256").getAid(), MessageDigest.getInstance("SHA256").digest(cerTSA.getX509Certificate().getEncoded())), essCertidV2};
            signerInfoBuilder = new SignerInfoGeneratorBuilder(getBcDigestCalculatorProvider());
            // The generator runs when the SignerInfo is built, so the hashes above are captured as
            // final locals rather than recomputed for each signature.
            signerInfoBuilder.setSignedAttributeGenerator(new CMSAttributeTableGenerator() {
                @Override
                public AttributeTable getAttributes(Map parameters) throws CMSAttributeTableGenerationException {
                    CMSAttributeTableGenerator attrGen = new DefaultSignedAttributeTableGenerator();
                    AttributeTable table = attrGen.getAttributes(parameters);
                    // AttributeTable.add returns a new table, so each result must be reassigned or
                    // the attribute is dropped.
                    table = table.add(PKCSObjectIdentifiers.id_aa_signingCertificate, new SigningCertificate(essCertid));
                    table = table.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new SigningCertificateV2(essCertidV2Array));
                    return table;
                }
            });           
        } catch (Exception ex) {
	        BMdepccg.outformat(this, "TSA.Error Exception: %s", ex.getMessage()).println();
            BMdepccg.errformat(this, "TSA.Error Exception: %s", ex.getMessage()).println();
            ex.printStackTrace(BMdepccg.err);
       }
        BMdepccg.outformat(this, "TSA.Se obtiene SignerInfoGeneratorBuilder.").println();
        return signerInfoBuilder;
    }

    /**
     * Always signs with SHA512WithRSAEncryption whatever algorithm is passed, so privKey must be
     * an RSA key. algorithm only picks the digest calculator handed to the token generator,
     * together with the policy OID from TSAidentifier.Policy. An exception leaves the generator
     * null.
     */
    private TimeStampTokenGenerator timeStampTokenGenerator(String algorithm, PrivateKeyBMc privKey, X509CertificateBMc cerTSA) {
        ContentSigner contentSigGen = null;
        SignerInfoGenerator sigInfoGen = null;
        TimeStampTokenGenerator tokenGenerator = null;
        DigestCalculator digestCalculator = null;
	    try {
               contentSigGen = new JcaContentSignerBuilder("SHA512WithRSAEncryption").build(privKey.getPrivateKey());
               
		   BMdepccg.outformat(this, "TSA.Holder!!!!!!!!!" + cerTSA.getX509CertificateHolder()).println();
                    
               // The certificate holder given here identifies the signer in the SignerInfo.
               sigInfoGen = getSignerInfoBuilder(cerTSA).build(contentSigGen, cerTSA.getX509CertificateHolder());
               BMdepccg.outformat(this, "TSA.Se obtiene generatorSignerInfoGen.").println();
               digestCalculator = getBcDigestCalculatorProvider().get(getAlgIdentifierResp(algorithm));
               tokenGenerator = new TimeStampTokenGenerator(sigInfoGen, digestCalculator, TSAidentifier.Policy.getOID());
               // The TSA certificate goes in the token when the request asks for it (certReq).
               tokenGenerator.addCertificates(new CollectionStore<X509CertificateHolder>(Collections.singletonList(cerTSA.getX509CertificateHolder())));
	    } catch (IllegalArgumentException ex) {
	        BMdepccg.outformat(this, "TSA.Error IllegalArgumentException: %s", ex.getMessage()).println();
            BMdepccg.errformat(this, "TSA.Error IllegalArgumentException: %s", ex.getMessage()).println();
            ex.printStackTrace(BMdepccg.err);
        } catch (TSPException ex) {
            BMdepccg.outformat(this, "TSA.Error en la generaci\ufffdn de la Estampa: %s", ex.getMessage()).println();
            BMdepccg.errformat(this, "TSA.Error en la generaci\ufffdn de la Estampa: %s", ex.getMessage()).println();
            ex.printStackTrace(BMdepccg.err);
        } catch (OperatorCreationException ex) {
            BMdepccg.outformat(this, "TSA.Error OperatorCreationException en la generaci\ufffdn de la Estampa: %s", ex.getMessage()).println();
            BMdepccg.errformat(this, "TSA.Error OperatorCreationException en la generaci\ufffdn de la Estampa: %s", ex.getMessage()).println();
            ex.printStackTrace(BMdepccg.err);
        }
        BMdepccg.outformat(this, "TSA.Se obtiene timeStampTokenGenerator.").println();
        BMdepccg.outformat(this, "TSA.Se obtiene timeStampTokenGenerator info " + tokenGenerator).println();
        return tokenGenerator;
    }

    /**
     * The response generator accepts only the algorithms and policies from
     * TimeStampReqBMc.algorithmAllowed and policyAllowed. srv and inst seed the serial. Returns
     * null after logging if generation or encoding fails.
     */
    public TimeStampRespBMc generatortimeStampResponse(TimeStampReqBMc timeStampReq, String algorithm, PrivateKeyBMc privKey, X509CertificateBMc cerTSA, String srv, int inst) {
        TimeStampResponseGenerator tsGen = null;
		TimeStampResponse timeRespGenerator = null;
        TimeStampRespBMc timeStampResp = null;
        try {
               tsGen = new TimeStampResponseGenerator(timeStampTokenGenerator(algorithm, privKey, cerTSA),TimeStampReqBMc.algorithmAllowed(), TimeStampReqBMc.policyAllowed());
               BMdepccg.outformat(this, "timeStampReq: " + timeStampReq.getTimeStampRequest()).println();
               // These log lines call getDateTSA and numSerieTSA apart from the generate call
               // below, so the logged date and serial are fresh values, not the ones placed in the
               // response.
               BMdepccg.outformat(this, "Date TSA: " + getDateTSA()).println();
               BMdepccg.outformat(this, "numSerieTSA: " + numSerieTSA(srv,inst)).println();
               // The request is checked against the accepted algorithms and policies, and the
               // token is built with this serial and time.
               timeRespGenerator =  tsGen.generate(timeStampReq.getTimeStampRequest(),numSerieTSA(srv,inst),getDateTSA());
               // Re-wrapped from the DER bytes, so the returned object holds an encoding, not the
               // Bouncy Castle response.
               timeStampResp = new TimeStampRespBMc(timeRespGenerator.getEncoded());
	    } catch (TSPException ex) {
	        BMdepccg.outformat(this, "TSA.Error en la generaci\ufffdn de la Estampa: %s", ex.getMessage()).println();
            BMdepccg.errformat(this, "TSA.Error en la generaci\ufffdn de la Estampa: %s", ex.getMessage()).println();
            ex.printStackTrace(BMdepccg.err);
        } catch (IOException ex) {
            BMdepccg.errformat(this, "TSA.Error en la generaci\ufffdn de la Estampa: %s", ex.getMessage()).println();
        	ex.printStackTrace(BMdepccg.err);
        }
        BMdepccg.outformat(this, "TSA.Se obtiene TimeStampResp.").println();
        BMdepccg.outformat(this, "TSA.Se obtiene tsGen: " +  tsGen).println();
        BMdepccg.outformat(this, "TSA.Se obtiene TimeStampResp Generator: " + timeRespGenerator).println();
        BMdepccg.outformat(this, "TSA.Se obtiene TimeStampResp: " + timeStampResp).println();
        return timeStampResp;
    }

    /**
     * Always answers with REJECTION status and errorTSA as the failure-info bits; returns null
     * after logging if building or encoding fails.
     */
    public TimeStampRespBMc generatortimeStampResponseFail(int errorTSA) {
        TimeStampResponseGenerator tsGen = null;
        TimeStampResponse timeRespGenerator = null;
        TimeStampRespBMc timeStampResp = null;
        try {
               // Only generateFailResponse is called, so no token generator or accepted sets are
               // supplied. badAlg, unacceptedPolicy and unacceptedExtension each get their own
               // text. Any other value, including combined bits such as badAlg plus
               // unacceptedPolicy, gets the generic text but is still sent as given.
               tsGen = new TimeStampResponseGenerator(null,null,null);
               // status 2 = rejection
               if (errorTSA == PKIFailureInfo.badAlg)               //             0x00000080
                  timeRespGenerator =  tsGen.generateFailResponse(PKIStatus.REJECTION, errorTSA,"TSA.Error en la solicitud. Algoritmo Desconocido");
               else if (errorTSA == PKIFailureInfo.unacceptedPolicy)//          0x00000100
            	  timeRespGenerator =  tsGen.generateFailResponse(PKIStatus.REJECTION, errorTSA,"TSA.Error en la solicitud. Politica Desconocida");
               else if (errorTSA == PKIFailureInfo.unacceptedExtension)//          0x00800000
                   timeRespGenerator = tsGen.generateFailResponse(PKIStatus.REJECTION, errorTSA, "TSA.Error en la solicitud. Contiene Extensiones.");
               else
            	  timeRespGenerator =  tsGen.generateFailResponse(PKIStatus.REJECTION, errorTSA,"TSA.Error en la solicitud.");
               timeStampResp = new TimeStampRespBMc(timeRespGenerator.getEncoded());
        } catch (TSPException ex) {
        	BMdepccg.outformat(this, "TSA.Error en la generaci\ufffdn de la Estampa (generateFailResponse): %s", ex.getMessage()).println();
            BMdepccg.errformat(this, "TSA.Error en la generaci\ufffdn de la Estampa (generateFailResponse): %s", ex.getMessage()).println();
            ex.printStackTrace(BMdepccg.err);
        } catch (IOException ex) {
            BMdepccg.errformat(this, "TSA.Error en la generaci\ufffdn de la Estampa (generateFailResponse): %s", ex.getMessage()).println();
            ex.printStackTrace(BMdepccg.err);
        }
        // Logged on every path, including when an exception left the result null.
        BMdepccg.outformat(this, "TSA.Se obtiene TimeStampResp.").println();
        return timeStampResp;
    }

}
