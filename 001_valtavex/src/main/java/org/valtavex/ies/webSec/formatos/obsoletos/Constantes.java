/*
 * Maps the small integer codes read from file headers to the algorithm names the crypto classes
 * expect. A code outside a table raises CodeOutOfRangeException rather than returning a name.
 */
package org.valtavex.ies.webSec.formatos.obsoletos;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.CodeOutOfRangeException;

public class Constantes
{
  //constantes para manejar los algoritmos simetricos y de digestion
  private final static String[] Simetrico={"DES","DESede","IDEA"};
  private final static String[] Digestion={"MD5","SHA1","RIPEMD160"};

  private Constantes()
  {
  }

  public static String algSimetrico(int code) throws CodeOutOfRangeException
  {
    // Both bounds are checked. Code 1 gives DESede, while code 3 or -1 throws.
    if(code>=0 && Constantes.Simetrico.length>code)return Constantes.Simetrico[code];
    else throw new CodeOutOfRangeException("codigo de algoritmo simetrico fuera de rango");
  }

  public static String algDigestion(int code) throws CodeOutOfRangeException
  {
    if(code>=0 && Constantes.Digestion.length>code)return Constantes.Digestion[code];
    else throw new CodeOutOfRangeException("codigo de algoritmo de digestion fuera de rango");
  }
}
