package org.valtavex.ies.webSec.wsFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Herramientas para la longitud (DER, forma definida) de los encabezados ASN.1 de la secuencia de archivos
 */
public class WSFileTools
{
  /**
   * Calcula cuántos bytes ocupa el campo de longitud DER de un cuerpo de la longitud dada
   * @param length Longitud del cuerpo
   * @return 1 si es menor a 128, si no 1 más los bytes de la longitud
   */
  public static int calculateBodyLength(long length)
  {
    // Short form: one byte holds lengths 0 to 127.
    if (length < 128) return 1;
    int bytes = 0;
    // Counts significant bytes. Example: 300 (0x012C) gives 2, so the field takes 3 bytes: 0x82
    // 0x01 0x2C.
    for (long aux = length; aux > 0; aux >>>= 8)
      bytes++;
    return 1 + bytes;
  }

  /**
   * Escribe la longitud DER (forma definida)
   * @param length Longitud
   * @param os Destino
   * @throws IOException
   */
  public static void writeLength(long length, OutputStream os) throws IOException
  {
    int size = calculateBodyLength(length);
    if (size == 1)
    {
      os.write((int)length);
      return;
    }
    // The first byte is 0x80 ORed with how many length bytes follow. Those bytes then go out most
    // significant first.
    os.write(0x80 | (size - 1));
    for (int i = size - 2; i >= 0; i--)
      os.write((int)(length >>> (8 * i)));
  }

  /**
   * Lee una longitud DER (forma definida)
   * @param is Origen
   * @return la longitud, -1 si no es una longitud válida o termina la entrada
   * @throws IOException
   */
  public static long readLength(InputStream is) throws IOException
  {
    int first = is.read();
    if (first < 0) return -1;
    if (first < 0x80) return first;
    int size = first & 0x7F;
    // Rejects 0x80 alone (indefinite form) and counts over 8, which cannot fit in a long.
    if (size == 0 || size > 8) return -1;
    long length = 0;
    for (int i = 0; i < size; i++)
    {
      int oneByte = is.read();
      if (oneByte < 0) return -1;
      length = (length << 8) | oneByte;
    }
    // Eight bytes with the top bit set wrap to a negative long and are rejected as well.
    return length < 0 ? -1 : length;
  }
}
