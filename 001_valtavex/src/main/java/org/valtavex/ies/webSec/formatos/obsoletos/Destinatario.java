package org.valtavex.ies.webSec.formatos.obsoletos;

import java.io.IOException;
import java.io.InputStream;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption.AsymmetricDecryptionBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;

/**
 * Reads one recipient entry from a stream: a serial length byte, the serial, a 4-byte key length,
 * then the encrypted symmetric key. The methods must be called in that order on the same stream.
 */
class Destinatario
{
  //matriz para obtener el numero de serie de un certificado
  private byte[] numSerie;
  /**
   * This buffer caps the serial at 32 bytes. A larger length byte, or -1 at end of stream, makes
   * the read throw IndexOutOfBoundsException.
   */
  private byte[] auxNumSerie=new byte[32];
  //longitud de la clave simetrica cifrada
  private int lCifrado;
  //clave simetrica cifrada con la clave publica del destinatario.
  private byte[] claveSimetricaCifrada;
  //Clave Simetrica recuperada con la clave privada
  private byte[] claveSimetrica;
  //matriz auxiliar para leer una cadena de tamano 4
  private byte[] aux=new byte[4];
  
  public Destinatario()
  {
  }
  
  public boolean asignaNumSerie(InputStream IS,byte[] NS) throws IOException
  {
    int i,l;
    
    //lee la longitud del numero de serie
    l=IS.read();
    //lee el numero de serie del certificado del Destinatario
    IS.read(auxNumSerie,0,l);
    //compara los caracteres de ambos numeros de un mismo certificado
    for(i=0;i<l && i<NS.length;i+=1)
    {
      if(auxNumSerie[i]!=NS[i])break;
    }
    // A match needs every byte equal and equal lengths, so 01 02 against 01 02 03 fails. The
    // serial bytes are consumed either way, leaving the stream at the next field.
    if(i==l && l==NS.length)
    {
      numSerie=new byte[l];
      System.arraycopy(auxNumSerie,0,numSerie,0,l);
      return true;
    }
    else return false;
  }
  
  public byte[] obtenNumSerie()
  {
    return numSerie;
  }
  
  public void leeLCifrado(InputStream IS) throws IOException
  {
    //lee la longitud de la clave simetrica cifrada
    IS.read(aux);
    // Same big-endian decoding as CBM: 00 00 00 80 gives 128. No range check is made before
    // leeClaveSimetricaCifrada allocates this many bytes.
    lCifrado=(int)(((long)aux[0]<<24)& (long)0xff000000) | (int)(((long)aux[1]<<16)& (long)0x00ff0000)
    | (int)(((long)aux[2]<<8)& (long)0x0000ff00) | (int)(((long)aux[3])& (long)0x000000ff);
  }
  
  public int obtenLCifrado()
  {
    return lCifrado;
  }
  
  public void leeClaveSimetricaCifrada(InputStream IS) throws IOException
  {
    //lee la clave simetrica cifrada
    claveSimetricaCifrada=new byte[lCifrado];
    IS.read(claveSimetricaCifrada);
  }
  
  public byte[] obtenClaveSimetricaCifrada()
  {
    return claveSimetricaCifrada;
  }  

  public void recuperaClaveSimetrica(PrivateKeyBMc key) throws BMcriptoException,IOException ,B64FormatException,HEXFormatException
  {
      //utiliza la clave privada para obtener la clave simetrica utilizada en el cifrado
      AsymmetricDecryptionBMc recupera=new AsymmetricDecryptionBMc();
      claveSimetrica=recupera.doIt(key,claveSimetricaCifrada);
  }  

  public byte[] obtenClaveSimetrica()
  {
    return claveSimetrica;
  } 
}
