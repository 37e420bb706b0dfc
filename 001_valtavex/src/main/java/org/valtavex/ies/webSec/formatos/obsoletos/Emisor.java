package org.valtavex.ies.webSec.formatos.obsoletos;

import java.io.IOException;
import java.io.InputStream;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;

/**
 * Reads sender header fields one per call; the caller fixes their order on the stream.
 */
class Emisor
{
  //matriz para obtener el numero de serie de un certificado
  private byte[] numSerie;
  //valor del algoritmo de digestion usado para firmar
  private byte algDig;
  //valor del algoritmo simetrico para cifrar el mensaje
  private byte algSim;
  //VI utilizado para cifrar con DES/DESede/IDEA
  private byte[] IV;
  //longitud de la firma digital del emisor del mensaje 
  private short lFirma;
  //matriz auxiliar para leer una cadena de tamano 2
  private static byte[] aux=new byte[2];
  
  public Emisor()
  {
  }
  
  public void leeNumSerie(InputStream IS) throws IOException,ParsingException
  {
    int l;
    //lee la longitud del numero de serie
    l=IS.read();
    // Only lengths 1 to 21 are accepted; this also rejects -1 at end of stream.
    if(l<1 || 21<l)throw new ParsingException("Longitud de N\u00famero de Certificado inv\u00e1lida");
    numSerie=new byte[l];
    //lee el numero de serie del certificado del emisor
    IS.read(numSerie);
  }
  
  public byte[] obtenNumSerie()
  {
    return numSerie;
  }
  
  public void leeAlgDig(InputStream IS) throws IOException
  {
    //lee el identificador del algoritmo de digestion(0,1,2)
    algDig=(byte)IS.read();
  }
  
  public byte obtenAlgDig()
  {
    return algDig;
  }
  
  public void leeAlgSim(InputStream IS) throws IOException
  {
    //lee el identificador del algoritmo simetrico(0,1,2)
    algSim=(byte)IS.read();
  }
  
  public byte obtenAlgSim()
  {
    return algSim;
  }
  
  /**
   * The two-byte buffer is static and shared by all instances, so calls from different threads
   * must not overlap.
   */
  public void leeLFirma(InputStream IS) throws IOException
  {
    //lee la longitud de la firma
    IS.read(aux);
    // Big-endian 16-bit value: 01 00 gives 256. Values from 0x8000 upward become negative shorts.
    lFirma=(short)((((short)aux[0]<<8)& (short)0xff00)|(((short)aux[1])& (short)0x00ff));
  }
  
  public short obtenLFirma()
  {
    return lFirma;
  }

  public void leeIV(InputStream IS) throws IOException
  {
    //lee el VI para cifrado simetrico
    IV=new byte[8];
    IS.read(IV);
  }

  public byte[] obtenIV()
  {
    return IV;
  }

}
