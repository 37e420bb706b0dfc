package org.valtavex.ies.webSec.formatos.obsoletos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.spec.IvParameterSpec;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption.AsymmetricDecryptionBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption.SymmetricDecryptionBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption.SymmetricKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.CodeOutOfRangeException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;

/**
* Encargada de recuperar la Informacion contenida en un archivo con extension CBM.
*
*
*/
public class CBM
{
  /**
  * Algortimo con el que fue cifrada la Informacion
  */
  private int algSim;
  /**
  * Longitud del arreglo que contiene la clave simetrica cifrada.
  */
  private int lCifAsim;
  /**
  * Clave Simetrica cifrada con la clave publica del destinatario.
  */
  private byte[] clvSimCif;
  /**
  * Clave Simetrica obtenida despues de utilizar la clave privada del destinatario.
  */
  private byte[] clvSim;
  /**
  * VI utilizado para el cifrado DES, DESede o IDEA
  */
  private byte[] IV;
  /**
  * Flujo de entrada para leer el archivo CBM
  */
  private FileInputStream FIS;
  /**
  * Flujo de salida para escribir el archivo de recuperacion
  */
  private FileOutputStream FOS;
  /**
  * Arreglo auxiliar para leer una cadena de tamano 4
  */
  private byte[] aux=new byte[4];
  /**
  * Arreglo auxiliar para leer una cadena de tamano 1024
  */
  private byte[] auxLee=new byte[1024];
  /**
  * Arreglo auxiliar con los datos descifrados por escribir
  */
  private byte[] auxEsc;

  /**
  * Metodo constructor de la clase.
  * Inicializa los flujos y los arreglos utilizados.
  *
  * @param archivoCBM El nombre del archivo a recuperar.
  * @exception IOException Es posible que ocurra una excepcion de entrada/salida al leer los datos del CBM.
  * @exception ParsingException Es posible la se cometa un error de parseo al extraer la informacion del CBM.
  */
  public CBM(String archivoCBM) throws IOException,ParsingException
  {
    int leidos;
    File auxF=new File(archivoCBM);


    // clvSim starts as null, so recuperaInfo refuses to run until recuperaClaveSimetrica has
    // stored a recovered key.
    clvSim=null;
    //lee contenido del CBM
    FIS=new FileInputStream(auxF);


    //lee el algoritmo de cifrado (.length=1)=0,1,2
    algSim=FIS.read();
    //lee la longitud del cifrado asimetrico (.length=4)
    leidos=FIS.read(aux);
    //validacion
    if(leidos<0 || leidos<aux.length){FIS.close();throw new ParsingException("[longitud de cifrado asim\u00e9trico]Archivo da\u00f1ado o no es un cbm");}



    //procesa la longitud
    lCifAsim=(int)(((long)aux[0]<<24)& (long)0xff000000) | (int)(((long)aux[1]<<16)& (long)0x00ff0000)
    | (int)(((long)aux[2]<<8)& (long)0x0000ff00) | (int)(((long)aux[3])& (long)0x000000ff);
    // The four length bytes are big-endian and each is masked after widening, because Java bytes
    // are signed: 00 00 01 00 gives 256, and 00 00 00 80 gives 128, not -128. Negative lengths and
    // lengths not smaller than the whole file are rejected before the array is allocated.
    if(lCifAsim<0 || lCifAsim>=auxF.length()){FIS.close();throw new ParsingException("La longitud del cifrado asim\u00e9trico excede la del archivo");}

    //lee la clave simetrica cifrada
    clvSimCif=new byte[lCifAsim];
    // The header order is one algorithm byte, four length bytes, the encrypted key, then an 8-byte
    // IV. FIS stays open afterwards so recuperaInfo reads the ciphertext that follows from this
    // same position.
    leidos=FIS.read(clvSimCif);
    //VALIDAcion
    if(leidos<0 || leidos<clvSimCif.length){FIS.close();throw new ParsingException("[clave sim\u00e9trica cifrada]Archivo da\u00f1ado o no es un cbm");}

    //lee el Vector de Inicializacion (.length=8)
    IV=new byte[8];
    // Eight bytes matches the 64-bit block size of DES, DESede and IDEA.
    leidos=FIS.read(IV);
    //VALIDAcion
    if(leidos<0 || leidos<IV.length){FIS.close();throw new ParsingException("[Vector de Inicializaci\u00f3n]Archivo da\u00f1ado o no es un cbm");}
  }

  /**
  * Utiliza la clave privada del destinatario sobre la matriz clvSimCif
  * para obtener la clave simetrica del cifrado.
  *
  * @param key Clave Privada del Destinatario.
  * @exception BMcriptoException Contiene algun error que impidio obtener la clave simetrica.
  * @exception IOException Es posible que ocurra una excepcion de entrada/salida al leer los datos del CBM.
  * @exception B64FormatException El formato de alguna cadena BASE64 no es v\u00e1lido.
  * @exception HEXFormatException El formato de alguna cadena HEX no es v\u00e1lido.
  */
  public void recuperaClaveSimetrica(PrivateKeyBMc key) throws BMcriptoException,IOException ,B64FormatException ,HEXFormatException
  {
    //utiliza la clave privada para obtener la clave simetrica utilizada en el cifrado
    AsymmetricDecryptionBMc recupera=new AsymmetricDecryptionBMc();
    // This must run before recuperaInfo, because it replaces the null that recuperaInfo checks.
    clvSim=recupera.doIt(key,clvSimCif);
  }

  /**
  * Recupera el contenido del CBM y genera el archivo destino con su contenido.
  *
  * @param archivoDestino archivo utilizado para guardar el contenido recuperado.
  * @exception IOException Es posible que ocurra una excepcion de entrada/salida al leer los datos del CBM.
  * @exception B64FormatException Existe un error con el formato de alguna cadena BASE64.
  * @exception BMcriptoException Contiene algun error que impidio obtener la clave simetrica.
  * @exception CodeOutOfRangeException El codigo del Algoritmo no existe.
  */
  public void recuperaInfo(String archivoDestino) throws IOException, B64FormatException,HEXFormatException,
  BMcriptoException,CodeOutOfRangeException,ParsingException
  {
    int n;


    // When no key has been recovered, this throws before the destination file is created.
    if(clvSim==null)throw new ParsingException("No se ha obtenido la clave sim\u00e9trica");
    // The destination is created or truncated here, before the algorithm code from the file is
    // checked. An out-of-range code therefore still leaves an empty file behind.
    FOS=new FileOutputStream(archivoDestino);
    
    //dispone de la clave simetrica y construye el objeto para obtener el descifrado
    SymmetricKeyBMc myKey=new SymmetricKeyBMc(clvSim,Constantes.algSimetrico(algSim));
    SymmetricDecryptionBMc recupera=new SymmetricDecryptionBMc();
    recupera.setAlgorithm(Constantes.algSimetrico(algSim));
    recupera.Init(myKey,new IvParameterSpec(IV));
    
    // The chunk read once available() reaches zero is the last one. It goes through End so the
    // cipher's final step is applied, and every earlier chunk goes through Update.
    while(FIS.available()>0)
    {
      n=FIS.read(auxLee);
      if(FIS.available()>0)auxEsc=recupera.Update(auxLee,n);
      else auxEsc=recupera.End(auxLee,n);
      FOS.write(auxEsc);
    }
    FIS.close();
    FOS.close();
  }

}
