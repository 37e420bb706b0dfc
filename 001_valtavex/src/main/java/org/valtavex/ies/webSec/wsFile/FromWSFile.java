package org.valtavex.ies.webSec.wsFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;

/**
 * Lee un archivo de la estructura ASN.1, a un archivo temporal o a memoria
 */
public class FromWSFile extends BasicWSFile
{
  private int bufferSize;
  /**
   * Resolved once, when the class is loaded.
   */
  private static File tmpFileOS = new File(System.getProperty("java.io.tmpdir"));
  private byte[] buffer;
  private ByteArrayOutputStream baos;

  /**
   * Deja el archivo en OutputStream temporal en turno de tmpFileOS
   * @throws IOException
   */
  public FromWSFile() throws IOException
  {
    this(tmpFileOS);
  }
  
  /**
   * Crea el archivo temporal en tmpPath, o en tmpFileOS si es null
   * @param  tmpPath Directorio temporal
   * @throws IOException
   */
  public FromWSFile(File tmpPath) throws IOException
  {
    bufferSize = 32768;
    // The temp file is created immediately, named ws_ with the default .tmp suffix. Nothing here
    // deletes it.
    setFile(File.createTempFile("ws_", null, tmpPath == null ? tmpFileOS : tmpPath));
  }
  
  /**
   * onMemory equiv. true/file
   * @param onMemory On Memory
   * @throws IOException
   */
  public FromWSFile(boolean onMemory) throws IOException
  {
    super(onMemory);
    bufferSize = 32768;
    // In memory mode the content is collected in baos and no temp file is created.
    if (onMemory)
      baos = new ByteArrayOutputStream();
    else
      setFile(File.createTempFile("ws_", null, tmpFileOS));
  }
  
  /**
   * Lee un archivo
   * @param is InputStream
   * @return result
   */
  public boolean readWSFile(InputStream is)
  {
    return readWSFile(is, bufferSize);
  }
  
  /**
   * Lee un archivo
   * @param is InputStream
   * @param  bufferSize Tamaño del buffer de lectura
   * @return result
   */
  public boolean readWSFile(InputStream is, int bufferSize)
  {
    // Expects SEQUENCE 0x30 with a length, then OCTET STRING 0x04 holding the name, then OCTET
    // STRING 0x04 holding the content. Any mismatch falls through to the "No tiene la estructura
    // ASN.1" exit. The outer length is read but not compared with the inner ones.
    buffer = new byte[bufferSize];

    try
    {
      // File
      int unByte = is.read();
      if (unByte == 0x30)
      {
        long lNombreContenido = WSFileTools.readLength(is);
        if (lNombreContenido >= 0)
        {
          // File Name
          unByte = is.read();
          if (unByte == 0x04)
          {
            long lNomArchivo = WSFileTools.readLength(is);
            // The name is capped at 8192 bytes so a corrupt length cannot force a huge allocation.
            if (lNomArchivo >= 0 && lNomArchivo <= 8192)
            {
              byte[] wsBinNamefile = new byte[(int)lNomArchivo];
              int readBytes = is.readNBytes(wsBinNamefile, 0, wsBinNamefile.length);
              // readNBytes returns fewer bytes only at end of stream, so a short count means a
              // truncated name.
              if (readBytes >= 0 && readBytes >= lNomArchivo)
              {
                // File
                unByte = is.read();
                if (unByte == 0x04)
                {
                  long lArchivo = WSFileTools.readLength(is);
                  if (lArchivo >= 0)
                  {
                    // Read the file content
                    java.io.OutputStream os;
                    
                    if (onMemory)
                      os = baos;
                    else
                      os = new java.io.FileOutputStream(this.getFile());

                    // Records only the content length, not the whole element.
                    setSize(lArchivo);
                    while (lArchivo > 0)
                    {
                      // Reads in chunks of at most the buffer length. 70000 bytes with a
                      // 32768-byte buffer are read as 32768, 32768 and 4464.
                      int len = lArchivo < buffer.length ? (int)lArchivo : buffer.length;
                      readBytes = is.readNBytes(buffer, 0, len);
                      if (readBytes != len)
                      {
                        BMdepccg.outformat(BMdepccg.MEDIANO, this, "Error en la lectura %d por leer, pero solo %d le\u00eddos", len, readBytes).println();
                        BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error en la lectura %d por leer, pero solo %d le\u00eddos", len, readBytes).println();
                        return false;
                      }
                      os.write(buffer, 0, readBytes);
                      lArchivo -= len;
                    }
                    
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                    // works.
                    os.close();
                    
                    // Here binaryArray holds the file name, not a header as in ToWSFile.
                    setBinaryArray(wsBinNamefile);
                    
                    if (onMemory)
                    {
                      setFileNameOnMemory(wsBinNamefile);
                      setContentOnMemroy(baos.toByteArray());
                    }
                    return true;
                  }
                }
              }
            }
          }
        }
      }
    }
    catch (java.io.IOException e)
    {
      buffer = null;
      BMdepccg.outformat(BMdepccg.MEDIANO, this, "Error en la lectura <<%s>>", e.getMessage()).println();
      BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error en la lectura <<%s>>", e.getMessage()).println();
      e.printStackTrace(BMdepccg.err);
      return false;
    }
    BMdepccg.outformat(BMdepccg.MEDIANO, this, "No tiene la estructura ASN.1").println();
    BMdepccg.errformat(BMdepccg.MEDIANO, this, "No tiene la estructura ASN.1").println();
    buffer = null;
    return false;
  }

  /**
   * Retorna el nombre del archivo leído.
   * @return Bytes with the name of the file.
   */
  public byte[] getWSBinNamefile()
  {
    return getBinaryArray();
  }
  
  /**
   * Returns the File object of the local file.
   * @return The temporal archive
   */
  public File getAuxFile()
  {
    return getFile();
  }
}
