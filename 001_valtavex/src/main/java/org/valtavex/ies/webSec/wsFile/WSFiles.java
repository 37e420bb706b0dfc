package org.valtavex.ies.webSec.wsFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Secuencia ASN.1 de archivos
 */
public class WSFiles
{
  protected ArrayList<BasicWSFile> wsList;
  protected long totalSize;
  protected int bufferSize;
  protected File tmpPath;

  public WSFiles(File ... myFiles) throws IOException
  {
    // Calls with only File arguments, or no arguments, resolve to the File overloads, not the
    // Object one.
    this(32768, myFiles);
  }
  
  public WSFiles(int bufferSize, File ... myFiles) throws IOException
  {
    this.bufferSize = bufferSize;
    wsList = new ArrayList<BasicWSFile>();
    totalSize = 0;
    ToWSFile aux;
    for(File oneFile : myFiles)
    {
      aux = new ToWSFile(oneFile);
      // The sum of the full element sizes becomes the outer SEQUENCE length in writeWSFiles.
      totalSize += aux.getASN1TotalSize();
      wsList.add(aux);
    }
  }

  /**
   * Receives pairs of String and byte[] or File objects
   * @param pairNameAndContent Pares nombre/contenido o archivos
   * @throws IOException
   */
  public WSFiles(Object ... pairNameAndContent) throws IOException
  {
    bufferSize = 32768;
    wsList = new ArrayList<BasicWSFile>();
    totalSize = 0;
    
    // No arguments: an empty list with totalSize 0.
    if (pairNameAndContent.length <= 0)
    {
      tmpPath = null;
      return;
    }
    
    // The type of the first argument chooses the mode. Any element of another type is rejected
    // with IOException.
    if (pairNameAndContent[0] instanceof File)
    {
      ToWSFile aux;
      
      for (Object oneFile : pairNameAndContent)
      {
        if (oneFile instanceof File)
        {
          aux = new ToWSFile((File)oneFile);
          totalSize += aux.getASN1TotalSize();
          wsList.add(aux);
        }
        else
          throw new  IOException("par\u00e1metros incorrectos");
      }
    }
    else
    {
      // Name/content pairs: an odd count is rejected before i + 1 is indexed.
      if (pairNameAndContent.length % 2 != 0) throw new  IOException("par\u00e1metros incorrectos");

      for (int i = 0; i < pairNameAndContent.length; i += 2)
      {
        if (pairNameAndContent[i] instanceof String && pairNameAndContent[i + 1] instanceof byte[])
        {
          ToWSFile aux = new ToWSFile((String)pairNameAndContent[i], (byte[])pairNameAndContent[i + 1]);
          totalSize += aux.getASN1TotalSize();
          wsList.add(aux);
        }
        else
          throw new  IOException("par\u00e1metros incorrectos");
      }
    }
  }
  
  public void setBufferSize(int bufferSize)
  {
    this.bufferSize = bufferSize;
  }
  
  public int getBufferSize()
  {
    return bufferSize;
  }
  
  public void setTmpPath(File tmpPath)
  {
    this.tmpPath = tmpPath;
  }
  
  public File getTmpPath()
  {
    return tmpPath;
  }
  
  public boolean readWSFiles(InputStream is) throws IOException
  {
    return readWSFiles(is, bufferSize);
  }
  
  /**
   * Lee la secuencia dejando cada archivo en un temporal de tmpPath
   * @param is Origen
   * @param  bufferSize Tamaño del buffer de lectura
   * @return false si no tiene la estructura esperada
   * @throws IOException 
   */
  public boolean readWSFiles(InputStream is, int bufferSize) throws IOException
  {
    int oneByte = is.read();
    
    if (oneByte != 0x30) return false;
    // totalSize takes the declared length, but the loop below does not use it as a bound.
    totalSize = WSFileTools.readLength(is);

    // Lee hasta que el flujo realmente termina
    PushbackInputStream pis = new PushbackInputStream(is);
    while ((oneByte = pis.read()) >= 0)
    {
      // The peeked byte is pushed back so readWSFile sees each element's 0x30 tag.
      pis.unread(oneByte);
      // Each element gets its own temp file in tmpPath, or the system temp directory when tmpPath
      // is null.
      FromWSFile aux = new FromWSFile(tmpPath);
      // On failure the elements already read stay in wsList.
      if (!aux.readWSFile(pis, bufferSize))
        return false;
      wsList.add(aux);
    }
    
    return true;
  }

  public boolean readWSFilesOnMemory(InputStream is) throws IOException
  {
    return readWSFilesOnMemory(is, bufferSize);
  }
  
  /**
   * Lee la secuencia dejando cada archivo en memoria
   * @param is Origen
   * @param  bufferSize Tamaño del buffer de lectura
   * @return false si no tiene la estructura esperada
   * @throws IOException 
   */
  public boolean readWSFilesOnMemory(InputStream is, int bufferSize) throws IOException
  {
    int oneByte = is.read();
    
    if (oneByte != 0x30) return false;
    totalSize = WSFileTools.readLength(is);

    // Lee hasta que el flujo realmente termina
    PushbackInputStream pis = new PushbackInputStream(is);
    while ((oneByte = pis.read()) >= 0)
    {
      pis.unread(oneByte);
      FromWSFile aux = new FromWSFile(true);
      if (!aux.readWSFile(pis, bufferSize))
        return false;
      wsList.add(aux);
    }
    
    return true;
  }
  
  public void writeWSFiles(OutputStream os) throws IOException
  {
    writeWSFiles(os, bufferSize);
  }
  
  public void writeWSFiles(OutputStream os, int bufferSize) throws IOException
  {
    // Escribe la secuencia
    os.write(0x30);
    // After a read, totalSize is the declared length rather than a computed sum.
    WSFileTools.writeLength(totalSize, os);
    
    ToWSFile aux;
    
    // Escribe todos los archivos
    Iterator<BasicWSFile> it = wsList.iterator();
    while (it.hasNext())
    {
      // Every element must be a ToWSFile. A list filled by readWSFiles holds FromWSFile objects,
      // and this cast would throw ClassCastException.
      aux = (ToWSFile)it.next();
      aux.writeWSFile(os, bufferSize);
    }
  }
  
  public ArrayList<BasicWSFile> getFiles()
  {
    return wsList;
  }
}
