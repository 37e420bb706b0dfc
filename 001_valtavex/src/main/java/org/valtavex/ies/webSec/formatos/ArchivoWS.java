/*
 * Holds one file as a name and its bytes, together with their DER encoding SEQUENCE { OCTET STRING
 * name, OCTET STRING content }. The File, path and name-plus-bytes constructors build that
 * encoding. The two sequence constructors decode one, so the same class packs a file before
 * encryption and unpacks it after. The name is turned into bytes and back with the platform
 * default charset on both sides.
 */
package org.valtavex.ies.webSec.formatos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSequenceGenerator;
import org.bouncycastle.asn1.DLSequence;

public class ArchivoWS{
	private String nombreArchivo;
	private byte[] contenidoArchivo;
	/**
	 * Full DER bytes of the sequence; for name "a.txt" and three content bytes this is 30 0C, then
	 * 04 05 and the five name bytes, then 04 03 and the content, fourteen bytes in all.
	 */
	private byte[] codificado;
	
	public ArchivoWS(File archivo)throws FileNotFoundException, IOException, ParsingException{
		//Leer el contenido del archivo
		DEROctetString nombre, contenido;
		DERSequenceGenerator archivoSeq;
		ByteArrayOutputStream auxBA;
		
		// The whole file goes into one int-sized buffer through a single read call; an empty file
		// gives a zero-length array, read returns 0 and no exception follows.
		long lArchivo = archivo.length();
		contenidoArchivo = new byte[(int)lArchivo];
		FileInputStream fisaux = new FileInputStream(archivo); 
		int leidos = fisaux.read(contenidoArchivo);
		fisaux.close();
		// A read that returns fewer bytes than the file length is reported as ParsingException
		// instead of being retried.
		if(leidos != lArchivo)
			throw new ParsingException("error al leer el contenido del archivo");

		nombreArchivo = archivo.getName();
		//Crear la secuencia de nombre y contenido del archivo
		nombre = new DEROctetString(nombreArchivo.getBytes());
		contenido = new DEROctetString(contenidoArchivo);
		archivoSeq = new DERSequenceGenerator(auxBA = new ByteArrayOutputStream());
		archivoSeq.addObject(nombre);
		archivoSeq.addObject(contenido);
		// close() writes the buffered sequence to auxBA, so it must come before toByteArray or the
		// encoding would be empty.
		archivoSeq.close();
		codificado = auxBA.toByteArray();
		archivoSeq = null;
		contenido = null;
		nombre = null;
		auxBA = null;
	}
	
	public ArchivoWS(String nombreArchivo, byte[] contenidoArchivo)throws IOException{
		DEROctetString nombre, contenido;
		DERSequenceGenerator archivoSeq;
		ByteArrayOutputStream auxBA;

		this.contenidoArchivo = contenidoArchivo;
		this.nombreArchivo = nombreArchivo;
		nombre = new DEROctetString(nombreArchivo.getBytes());
		contenido = new DEROctetString(contenidoArchivo);
		archivoSeq = new DERSequenceGenerator(auxBA = new ByteArrayOutputStream());
		archivoSeq.addObject(nombre);
		archivoSeq.addObject(contenido);
		archivoSeq.close();
		codificado = auxBA.toByteArray();
		contenido = null;
		nombre = null;
		auxBA = null;
	}

	
	public ArchivoWS(String rutaArchivo)throws FileNotFoundException, IOException, ParsingException{
		this(new File(rutaArchivo));
	}
	
	public ArchivoWS(DERSequence archivoSeq)throws IOException{
		DEROctetString nombre, contenido;

		// Element 0 must be the name and element 1 the content, both OCTET STRING; any other
		// layout fails here with a runtime exception from the cast or the index.
		nombre = (DEROctetString)archivoSeq.getObjectAt(0);
		contenido = (DEROctetString)archivoSeq.getObjectAt(1);
		nombreArchivo = new String(nombre.getOctets());
		contenidoArchivo = contenido.getOctets();
		// The encoding is taken from the given sequence as it stands, not rebuilt from the
		// extracted name and content.
		codificado = archivoSeq.getEncoded();
		contenido = null;
		nombre = null;
	}

	public ArchivoWS(DLSequence archivoSeq)throws IOException{
		DEROctetString nombre, contenido;

		nombre = (DEROctetString)archivoSeq.getObjectAt(0);
		contenido = (DEROctetString)archivoSeq.getObjectAt(1);
		nombreArchivo = new String(nombre.getOctets());
		contenidoArchivo = contenido.getOctets();
		codificado = archivoSeq.getEncoded();
		contenido = null;
		nombre = null;
	}

	public byte[] obtenCodificacion(){
		return codificado;
	}
	
	public String obtenNombreArchivo(){
		return nombreArchivo;
	}
	
	/**
	 * Returns the stored array itself, so a caller's changes reach this object, though not the
	 * separate codificado array.
	 */
	public byte[] obtenContenidoArchivo(){
		return contenidoArchivo;
	}
}
