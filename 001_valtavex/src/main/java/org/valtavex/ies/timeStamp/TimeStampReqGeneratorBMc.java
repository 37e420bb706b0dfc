/*
 * Builds time-stamp requests for a message digest and encodes them for sending. A caller either
 * passes a ready hash or a File, which buildHash reads in chunks through the shared DigestBMc
 * engine. buildTimeStampReq then turns the hash into a BouncyCastle request that carries this
 * instance's policy OID and the certificate-request flag. A null or empty algorithm name falls
 * back to the class default at every entry, and the name must be a key of TSUtil.tsaBMId to get an
 * OID. Failures are logged to BMdepccg and come back as null, except that buildHash lets file
 * errors propagate.
 */
package org.valtavex.ies.timeStamp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.digest.DigestBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class TimeStampReqGeneratorBMc {
	
	/**
	 * The static name is shadowed by the hashAlgorithm parameters of several methods, which is why
	 * the fallbacks refer to it through the class name.
	 */
	private static final String hashAlgorithm = BMidentifier.SHA512.getName();
	/**
	 * Per-instance policy OID written into every request this generator builds; setPolicy replaces
	 * it for later calls.
	 */
	private ASN1ObjectIdentifier policy = TSAidentifier.Policy.getOID();
	/**
	 * One digest engine reused by every buildHash call on this instance, each call setting its
	 * algorithm before hashing.
	 */
	private DigestBMc resumen = null;
	
	public TimeStampReqGeneratorBMc()
	{
		try
		{
			// If this fails the error is only logged, so the object is still created and resumen
			// stays null.
			resumen = new DigestBMc(Coder.CODES.RAW,Coder.CODES.RAW);
		}
		catch(BMcriptoException e)
		{
			
			BMdepccg.errformat(BMdepccg.MEDIANO,this,"Error al instanciar la funcion hash auxiliar <<%s>>" ,e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
		}
	}
	
	/**
	 * The digest is passed through untouched, so it must already have been computed with the named
	 * algorithm; the result is null when the name has no OID or encoding fails.
	 */
	public TimeStampReqBMc getTimeStampReq(String hashAlgorithm, byte[] hashedMessage, boolean certReq)
	{
		
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"Obteniendo solicitud de estampa de tiempo... ").println();
		
		//Si hashAlgorithm viene vacio o nulo, se ocupa el algoritmo por defecto SHA-512
		if(hashAlgorithm == null || hashAlgorithm.equals(""))
			hashAlgorithm = TimeStampReqGeneratorBMc.hashAlgorithm;
		
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"HashAlgorithm:%s", hashAlgorithm).println();	
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"Solicitud de certificado TSA:%s", certReq).println();
		
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"Hash en Base64: %s", Base64.encode(hashedMessage)).println();
		
		TimeStampReqBMc timeStampReq = null;
		
		timeStampReq = buildTimeStampReq(hashAlgorithm, hashedMessage, certReq);
		
		return timeStampReq;
	}
	
	/**
	 * Hashes the file first and builds the request only if a digest came back; an unreadable file
	 * or a digest error yields null.
	 */
	public TimeStampReqBMc getTimeStampReq(String hashAlgorithm, File file, boolean certReq)
	{
		
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"Obteniendo solicitud de estampa de tiempo... ").println();
		
		//Si hashAlgorithm viene vacio o nulo se ocupa el algoritmo por defecto SHA-512
		if(hashAlgorithm == null || hashAlgorithm.equals(""))
			hashAlgorithm = TimeStampReqGeneratorBMc.hashAlgorithm;
		
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"HashAlgorithm: %s", hashAlgorithm).println();
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"Solicitud de certificado TSA: %s", certReq).println();
		
		TimeStampReqBMc timeStampReq = null;
		
		try {
			
			//Generate message digest
			byte[] hashedMessage = buildHash(hashAlgorithm, file);
			
			// A null hash means the digest layer failed and has already been logged, so no request
			// is built.
			if(hashedMessage != null)
				timeStampReq = buildTimeStampReq(hashAlgorithm, hashedMessage, certReq);
			
		}
		catch (IOException ex)
		{
			BMdepccg.errformat(TimeStampReqGeneratorBMc.class,"Problema al tratar de generar el hash del mensaje proporcionado: %s", ex).println();
			ex.printStackTrace(BMdepccg.err);
		}
		
		return timeStampReq;

	}
	
	/**
	 * encoder "Hex" gives hexadecimal, "Bin" gives the bytes one char per byte, and any other value,
	 * including an unknown name, gives Base64.
	 */
	public String encodeTimeStampReq(TimeStampReqBMc timeStampReq, String encoder)
	{
		
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"Codificando solicitud de estampa de tiempo... ").println();
		
		String tsReqEncoded = null;
		
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"Encoder: %s", encoder).println();
		
		try {
			
			 // A null request throws here and a null encoder throws at the comparison below; the
			 // generic handler catches both, so null is returned.
			 byte[] tsReqBytes = timeStampReq.getEncoded();
			
			// The names are compared exactly. Bin uses ISO-8859-1, which maps each byte value 0 to
			// 255 to one char, so encoding the string back with that charset restores the original
			// bytes.
			if(encoder.equals("Hex"))
				tsReqEncoded = new String(Hex.encode(tsReqBytes));
			else if(encoder.equals("Bin"))
				tsReqEncoded = new String(tsReqBytes, java.nio.charset.StandardCharsets.ISO_8859_1);
			else
				tsReqEncoded = new String(Base64.encode(tsReqBytes));
			
			BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"Codificaci\ufffdn de la estampa de tiempo en %s exitosa", encoder).println();
			
		}
		catch (IOException ex)
		{
			BMdepccg.errformat(TimeStampReqGeneratorBMc.class,"Ocurri\ufffd un problema durante la codificaci\ufffdn de la estampa de tiempo: %s", ex).println();
			ex.printStackTrace(BMdepccg.err);
		} 
		catch (Exception ex)
		{
			BMdepccg.errformat(TimeStampReqGeneratorBMc.class,"Ocurri\ufffd un problema durante la codificaci\ufffdn de la estampa de tiempo: %s", ex).println();
			ex.printStackTrace(BMdepccg.err);
		}
		
		return tsReqEncoded;
	}
	
	/**
	 * Resolves the algorithm's OID and configures a fresh generator with the current policy and
	 * certReq. It then rewraps the generated request's DER bytes in TimeStampReqBMc; an
	 * IOException from encoding is logged and null is returned.
	 */
	private TimeStampReqBMc buildTimeStampReq(String hashAlgorithm, byte[] hashedMessage,boolean certReq) {
		
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"Generando solicitud de estampa de tiempo... ").println();
		
		TimeStampReqBMc timeStampReq = null;
		
		//Si hashAlgorithm viene vacio o nulo, se ocupa el algoritmo por defecto SHA-512
		if(hashAlgorithm == null || hashAlgorithm.equals(""))
			hashAlgorithm = TimeStampReqGeneratorBMc.hashAlgorithm;
		
		try 
		{
			// Yields null for a name not registered in TSUtil.tsaBMId; then no request is built.
			ASN1ObjectIdentifier algorithmId = getAlgorithmIdentifier(hashAlgorithm);
			if (algorithmId == null)
				return null;
			
			//Generate the timestampreq
			TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
			// The reqPolicy field asks the TSA to issue the token under this policy OID.
			reqGen.setReqPolicy(this.policy);
			// When true, the TSA is asked to include its signing certificate in the returned
			// token.
			reqGen.setCertReq(certReq);
			
			// This overload builds the request without a nonce.
			TimeStampRequest timeStampReqTmp = reqGen.generate(algorithmId, hashedMessage);
			///Generate the timestampreq End
			
			timeStampReq = new TimeStampReqBMc(timeStampReqTmp.getEncoded());
			
		} 
		catch (IOException ex)
		{
			BMdepccg.errformat(TimeStampReqGeneratorBMc.class,"Ocurri\ufffd un problema durante la generaci\ufffdn de la estampa de tiempo: %s", ex).println();
			ex.printStackTrace(BMdepccg.err);
		}
		
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"Estampa de tiempo generada : %s ", timeStampReq).println();
		
		return timeStampReq;
		
	}

	/**
	 * Example with a 70,000-byte file: Init gets the first 32,768 bytes, Update gets 32,768 and
	 * then 4,464, and the next read returns -1, so End produces the digest. Digest-layer
	 * exceptions are logged and leave the result null, while errors opening or reading the file
	 * propagate to the caller.
	 */
	public byte[] buildHash(String digestAlgorithm, File file) throws IOException {
		
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"Generando hash...").println();
		
		//Si digestAlgorithm es vacio o nulo se utiliza SHA-512 como default
		if(digestAlgorithm == null || digestAlgorithm.equals(""))
			digestAlgorithm = TimeStampReqGeneratorBMc.hashAlgorithm;
		
		byte[] hash = null;
		
		RandomAccessFile randomFile = null;
		try 
		{
		    randomFile = new RandomAccessFile(file, "r");
		    // Set on every call before Init, since the same engine serves all calls on this
		    // instance.
		    resumen.setAlgorithm(digestAlgorithm);
		    
		    byte[] buffer = new byte[32768]; //32KB a lo mucho cada que se leera del archivo
			int leidos = randomFile.read(buffer);
			
			// The first chunk starts the digest through Init (an empty file gives an empty one);
			// every later chunk is added through Update.
			resumen.Init(buffer,0,leidos < 0 ? 0 : leidos);
			
			while( (leidos = randomFile.read(buffer)) != -1)
		    {
				resumen.Update(buffer,0,leidos);
		    }
			hash = resumen.End();
			
		} 
		catch (BMcriptoException ex)
		{
			BMdepccg.errformat(TimeStampReqGeneratorBMc.class,"Ocurri\ufffd un problema durante la generaci\ufffdn del hash: %s", ex).println();
			ex.printStackTrace(BMdepccg.err);
		} 
		catch (B64FormatException ex)
		{
			BMdepccg.errformat(TimeStampReqGeneratorBMc.class,"Ocurri\ufffd un problema durante la generaci\ufffdn del hash: %s", ex).println();
			ex.printStackTrace(BMdepccg.err);
		} catch (HEXFormatException ex) {
			BMdepccg.errformat(TimeStampReqGeneratorBMc.class,"Ocurri\ufffd un problema durante la generaci\ufffdn del hash: %s", ex).println();
			ex.printStackTrace(BMdepccg.err);
		}
		// Reached after any digest exception has been logged, so such a failure still closes the
		// file.
		randomFile.close();
		
		BMdepccg.outformat(TimeStampReqGeneratorBMc.class,"Hash en Base64: %s ",hash == null ? null : new String(Base64.encode(hash))).println();
		
		return hash;
	}

	private ASN1ObjectIdentifier getAlgorithmIdentifier(String algorithm) {
		// containsKey guards get, so an unregistered name gives null instead of an exception.
		return TSUtil.tsaBMId.containsKey(algorithm) ? TSUtil.tsaBMId.get(algorithm).getOID() : null;
	}

	public ASN1ObjectIdentifier getPolicy()
	{
		return policy;
	}

	public void setPolicy(String policy)
	{
		// The string must be a dotted OID; BouncyCastle rejects a malformed one with
		// IllegalArgumentException, and the previous policy then stays in place.
		this.policy = new ASN1ObjectIdentifier(policy);
	}
	
	
	
}
