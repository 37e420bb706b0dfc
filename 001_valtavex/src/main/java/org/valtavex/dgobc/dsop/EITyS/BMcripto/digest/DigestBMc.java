package org.valtavex.dgobc.dsop.EITyS.BMcripto.digest;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;

/**
 * Esta clase se encarga de todo lo relativo al uso de digest en la version
 * basada en la lib correspondiente a Bouncy Castle. Cabe destacar que las unicas
 * oepraciones que se pueden realizar son: codificacion base 64 y calculo del
 * digest asociado a buffers de bytes. Se desprecian caracteres y/o 
 * cadenas. Se permiten conjuntamente tanto 'binarios' como 
 * representacion base64 de los mismos.
 * 
 * A pesar que estan disponibles las operaciones basicas offset-len sobre un
 * buffer, se espera que sea RACTER quien haga los correspondientes checkeos
 * para que la integridad se preserve.
 * 
 */
public class DigestBMc 
{
	/**
	 * algoritmo de este digest
	 */
	private String myAlgorithm = null;
	/**
	 * coder apropiado para las entradas/salidas (y coders) <br>
	 * en esta clase solo tiene sentido el uso de B64-BIN y BIN-B64
	 */
	protected Coder myCoder = null;
	/**
	 * crypto-provider (interno) a ser usado
	 */
	private Provider myProvider = null;

	/**
	 * objeto que calcula el digest interno
	 */
	private MessageDigest auxDigest = null;
	
	/**
	 * Default setup takes provider and algorithm from BMcripto and starts with raw input and hex
	 * output. An unknown algorithm becomes a BMcriptoException that keeps the original stack
	 * trace.
	 */
	public DigestBMc() throws BMcriptoException
	{
		myProvider = BMcripto.getProvider();
		myAlgorithm = BMcripto.getDigestAlgorithm();
		myCoder = new Coder(Coder.CODES.RAW,Coder.CODES.HEX);
		try
		{
			auxDigest = MessageDigest.getInstance(myAlgorithm,myProvider);
		}
		catch(NoSuchAlgorithmException e)
		{
			BMcriptoException be = new BMcriptoException("Algoritmo <<"+myAlgorithm+">> desconocido");
			be.setStackTrace(e.getStackTrace());
			throw(be);
		}
		return;
	}
		
	/**
	 * establece los tipos de entrada/salida que se manejan
	 * @param in como se espera la entrada
	 * @param out como se espera la salida
	 * @throws BMcriptoException 
	 */
	public DigestBMc(Coder.CODES in,Coder.CODES out) throws BMcriptoException 
	{
		// The defaults must exist before setIOCoder, because this constructor only changes the
		// coder's input and output types.
		this();
		myCoder.setIOCoder(in, out);
		return;
	}
	
	/** obtiene el algoritmo empleado */
	public String getAlgorithm() { return(myAlgorithm); }
	
	/** para establecer algun algoritmo en particular
	 * @throws BMcriptoException */
	public void setAlgorithm(String digest) throws BMcriptoException
	{
		int i;
		for(i=0;i<BMcripto.digestAlg.length;i++)
		{
			if (BMcripto.digestAlg[i].compareTo(digest)==0) 
			{
				myAlgorithm = BMcripto.digestAlg[i];
				break;
			}
		}
		// The loop leaves i equal to the array length only when nothing matched. Then the given
		// name is kept as is and the provider decides whether it exists.
		if (i>=BMcripto.digestAlg.length) myAlgorithm = digest;
		
		try
		{
			// The old auxDigest is replaced only when getInstance succeeds. On failure myAlgorithm
			// already holds the rejected name, while auxDigest still uses the previous algorithm.
			auxDigest = MessageDigest.getInstance(myAlgorithm,myProvider);
		}
		catch(NoSuchAlgorithmException e)
		{
			BMcriptoException be = new BMcriptoException("Algoritmo <<"+myAlgorithm+">> desconocido");
			be.setStackTrace(e.getStackTrace());
			throw(be);
		}
		
		return;
	}

	
	/**
	 * Calcula el digest del parametro, da igual si se entr&oacute; en formuato en bin o en base-64 ... si algo valla a cambiar aqu&iacute; seria el algoritmo nada mas 
	 * @param buffer cadena a la que se le pretende calcular el digest
	 * @return el digest associado como un arreglo de bytes
	 * @throws IOException
	 * @throws B64FormatException en donde el buffer esta mal des/codificado
	 * @throws HEXFormatException 
	 */
	public byte[] doIt( byte[] buffer ) throws IOException, B64FormatException, HEXFormatException
	{
		return( Dgst( buffer ) );
	}

	public byte[] doIt(byte[] buf, int offset, int len) throws IOException, B64FormatException, HEXFormatException 
	{
		return(Dgst(buf, offset, len));
	}

	public byte[] doIt(String Algorithm, byte[] buf) throws IOException, B64FormatException, HEXFormatException, BMcriptoException 
	{
		return( Dgst(Algorithm, buf) );
	}

	public byte[] doIt(String Algorithm, byte[] buf, int offset, int len) throws IOException, B64FormatException, HEXFormatException, BMcriptoException 
	{
		return( Dgst(Algorithm, buf, offset, len) );
	}
	

	/**
	 * COdigo como el del digest, solo que se deja abierto a cambiar el algoritmo interno!!!!!
	 * @param buffer codificado en el formato normal de entrada
	 * @return digest per se
	 */
	public byte[] Dgst(byte[] buffer) throws IOException, B64FormatException, HEXFormatException
	{
		// The reset discards any pending Init or Update data, so a one-shot call also ends any
		// incremental digest in progress.
		auxDigest.reset();
		return(myCoder.bin2encode(auxDigest.digest(myCoder.decode2bin(buffer))));
	}
	
	public byte[] Dgst(byte[] buffer,int offset,int len) throws IOException, B64FormatException, HEXFormatException 
	{
		auxDigest.reset();
		return(myCoder.bin2encode(auxDigest.digest(myCoder.decode2bin(buffer,offset,len))));
	}
	
	/**
	 * version con el algoritmo dado como parametro
	 * @param Algorithm
	 * @param buffer
	 * @throws IOException
	 * @throws B64FormatException
	 * @throws HEXFormatException
	 */
	public byte[] Dgst(String Algorithm, byte[] buffer) throws IOException, B64FormatException, HEXFormatException, BMcriptoException 
	{
		MessageDigest aux = null;
		try
		{
			// A fresh MessageDigest is made on every call, so auxDigest and its pending
			// Init/Update state stay untouched.
			aux = MessageDigest.getInstance(Algorithm, myProvider);
		}
		catch(NoSuchAlgorithmException e)
		{
			BMcriptoException be = new BMcriptoException("Algoritmo <<"+Algorithm+">> desconocido");
			be.setStackTrace(e.getStackTrace());
			throw(be);
		}		
		return(myCoder.bin2encode(aux.digest(myCoder.decode2bin(buffer))));
	}


	public byte[] Dgst(String Algorithm, byte[] buf, int offset, int len) throws IOException, B64FormatException,	HEXFormatException, BMcriptoException 
	{
		MessageDigest aux = null;
		try
		{
			aux = MessageDigest.getInstance(Algorithm, myProvider);
		}
		catch(NoSuchAlgorithmException e)
		{
			BMcriptoException be = new BMcriptoException("Algoritmo <<"+Algorithm+">> desconocido");
			be.setStackTrace(e.getStackTrace());
			throw(be);
		}		
		return(myCoder.bin2encode(aux.digest(myCoder.decode2bin(buf, offset, len))));
	}

	/**
	 * Incremental use is Init, then any number of Update calls, then End. Each piece is decoded
	 * separately with the input coder before it is hashed.
	 */
	public void Init(byte[] buffer, int offset, int len) throws IOException, B64FormatException, HEXFormatException 
	{
		auxDigest.reset();
		auxDigest.update(myCoder.decode2bin(buffer, offset, len));
		return;
	}


	public void Init(byte[] buffer) throws IOException, B64FormatException, HEXFormatException 
	{
		auxDigest.reset();
		auxDigest.update(myCoder.decode2bin(buffer));
		return;
	}


	public void Update(byte[] buffer, int offset, int len) throws IOException, B64FormatException, HEXFormatException 
	{
		auxDigest.update(myCoder.decode2bin(buffer, offset, len));
		return;
		
	}


	public void Update(byte[] buffer) throws IOException, B64FormatException, HEXFormatException 
	{
		auxDigest.update(myCoder.decode2bin(buffer));
		return;
	}


	/**
	 * digest() also resets auxDigest, so a second End without new data returns the digest of empty
	 * input.
	 */
	public byte[] End() throws IOException 
	{
		return(myCoder.bin2encode(auxDigest.digest()));
	}

	public int getDigestLength()
	{
		// This is the length in bytes of the raw digest, not of the encoded output from End or
		// Dgst.
		return(auxDigest.getDigestLength());
	}
	
}
