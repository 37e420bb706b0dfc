package org.valtavex.ies.webSec.wsFile;

import java.io.File;

/**
 * Elemento base de un archivo en la estructura ASN.1, en archivo o en memoria
 */
public class BasicWSFile
{
  private byte[] binaryArray; // Incluye solo el header
  private byte[] content;     // Solo la información
  private byte[] fileName;    // Solo el nombre del archivo
  private File oneFile;
  /**
   * Set by subclasses. ToWSFile stores the whole element size, FromWSFile only the content length.
   */
  protected long totalSize;
  protected boolean onMemory;

  /**
   * File mode: the in-memory setters ignore their values and the in-memory getters return null.
   */
  public BasicWSFile() // On file
  {
    onMemory = false;
    binaryArray = null;
    content = null;
    fileName = null;
    oneFile = null;
  }

  /**
   * @param onMemory Default on file
   */
  public BasicWSFile(boolean onMemory)
  {
    this.onMemory = onMemory;
    binaryArray = null;
    content = null;
    fileName = null;
    oneFile = null;
  }

  /**
   *
   * @return onMemory
   */
  public boolean isOnMemory()
  {
    return onMemory;
  }

  /**
   *
   * @return Gets the ASN.1 total size of this element
   */
  public long getSize()
  {
    return totalSize;
  }

  protected void setSize(long size)
  {
    this.totalSize = size;
  }

  /**
   * Returns the header in the ASN.1 structure
   *
   * @return header in the ASN.1 structure
   */
  public byte[] getBinaryArray()
  {
    return binaryArray;
  }

  protected void setBinaryArray(byte[] binaryArray)
  {
    this.binaryArray = binaryArray;
  }

  /**
   * Retorna el archivo
   * @return File object
   */
  public File getFile()
  {
    // Each getter returns null for the storage mode not in use.
    return onMemory ? null : oneFile;
  }

  /**
   * Retorna el contenido
   * @return Bytes of Content
   */
  public byte[] getContentOnMemory()
  {
    return onMemory ? content : null;
  }

  /**
   * Establece el contenido
   * @param content Content
   */
  public void setContentOnMemroy(byte[] content)
  {
    // Ignored unless onMemory, so nothing is stored for file-backed objects.
    if (onMemory) this.content = content;
  }

  /**
   * Retorna el nombre
   * @return File Name
   */
  public byte[] getFileNameOnMemory()
  {
    return onMemory ? fileName : null;
  }

  /**
   * Establece el nombre del archivo
   * @param fileName File name
   */
  public void setFileNameOnMemory(byte[] fileName)
  {
    if (onMemory) this.fileName = fileName;
  }

  protected void setFile(File thisFile)
  {
    // Ignored when onMemory, so oneFile stays null for in-memory objects.
    if (!onMemory) this.oneFile = thisFile;
  }

  /**
   * Renombra el archivo. Si almacenado en memoria retorna false (queda como estaba)
   * @param newFile Nuevo nombre del archivo
   * @return true si lo renombró
   */
  public boolean renameTo(String newFile)
  {
    return renameTo(new File(newFile));
  }

  /**
   * Renombra el archivo. Si almacenado en memoria retorna false (queda como estaba)
   * @param newFile Nuevo nombre del archivo
   * @return true si lo renombró
   */
  public boolean renameTo(File newFile)
  {
    // In-memory objects never get a file, so they always return false here.
    if (oneFile == null) return false;
    return oneFile.renameTo(newFile);
  }

}
