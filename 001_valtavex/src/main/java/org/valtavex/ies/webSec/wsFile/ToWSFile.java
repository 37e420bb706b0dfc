package org.valtavex.ies.webSec.wsFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Escribe un archivo en la estructura ASN.1, desde un archivo o desde memoria
 */
public class ToWSFile extends BasicWSFile
{
  private int bufferSize;
  private byte[] buffer = null;
  
  /**
   * Prepara el header ASN.1 para un archivo
   * @param in Archivo de origen
   * @throws IOException 
   */
  public ToWSFile(File in) throws IOException
  {
    // The length is taken now, and writeWSFile later streams whatever the file holds then. The
    // file must not change in between or the header disagrees with the content.
    long aux = in.length();
    bufferSize = 32768;

    ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);

    setFile(in);

    byte[] binaryName = in.getName().getBytes(Charset.forName("UTF-8"));

    // Body of the outer SEQUENCE: two tag bytes, two length fields, the name and the content. With
    // a 5-byte name, 100 content bytes and one-byte length fields, this is 1+1+5+1+1+100 = 109,
    // and the total below is 111.
    long tmp = 1 +
               WSFileTools.calculateBodyLength(binaryName.length) + binaryName.length +     // Nombre del archivo
               1 +
               WSFileTools.calculateBodyLength(aux) + aux;                                   // Archivo en si

    setSize(1 + WSFileTools.calculateBodyLength(tmp) + tmp);
          
// File
    baos.write(0x30);
    WSFileTools.writeLength(tmp, baos);

// File Name
    baos.write(0x04);
    WSFileTools.writeLength(binaryName.length, baos);
    baos.write(binaryName);

// File
    baos.write(0x04);
    WSFileTools.writeLength(aux, baos);

// Guarda el archivo hasta el momento
    setBinaryArray(baos.toByteArray());
    baos = null;
  }

  /**
   * Prepara el header ASN.1 para un contenido en memoria
   * @param fileName Nombre del archivo
   * @param content Contenido
   * @throws IOException 
   */
  public ToWSFile(String fileName, byte[] content) throws IOException
  {
    // In-memory variant: setFile is never called, so getFile returns null.
    super(true);

    long aux = content.length;
    bufferSize = 32768;

    ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);

    byte[] binaryName = fileName.getBytes(Charset.forName("UTF-8"));

    long tmp = 1 +
               WSFileTools.calculateBodyLength(binaryName.length) + binaryName.length +     // Nombre del archivo
               1 +
               WSFileTools.calculateBodyLength(aux) + aux;                                   // Archivo en si

    setSize(1 + WSFileTools.calculateBodyLength(tmp) + tmp);
          
// File
    baos.write(0x30);
    WSFileTools.writeLength(tmp, baos);

// File Name
    baos.write(0x04);
    WSFileTools.writeLength(binaryName.length, baos);
    baos.write(binaryName);

// File
    baos.write(0x04);
    WSFileTools.writeLength(aux, baos);

// Guarda el archivo hasta el momento
    setBinaryArray(baos.toByteArray());
    setFileNameOnMemory(binaryName);
    // The array is kept by reference, not copied. Changing it later alters what is written but not
    // the lengths already in the header.
    setContentOnMemroy(content);
    baos = null;
  }
  
  public long getASN1TotalSize()
  {
    return getSize();
  }

  public void writeWSFile(OutputStream os) throws IOException
  {
    writeWSFile(os, bufferSize);
  }

  /**
   * Escribe el header y después el contenido
   * @param os Destino
   * @param  bufferSize Tamaño del buffer de escritura
   * @throws IOException 
   */
  public void writeWSFile(OutputStream os, int bufferSize) throws IOException
  {
    if (buffer == null)
      buffer = new byte[bufferSize];
    else if (buffer.length != bufferSize)
      buffer = new byte[bufferSize];
    
    InputStream is;
    
    if (onMemory)
      is = new ByteArrayInputStream(getContentOnMemory());
    else
      is = new FileInputStream(getFile());
    
    os.write(getBinaryArray());
    
    int len;
    // read returns -1 at end of stream, which ends the loop.
    while ((len = is.read(buffer)) > 0)
      os.write(buffer, 0, len);

    // The caller's stream is left open so further elements can follow.
    is.close();
    is = null;
    buffer = null;
  }
}
