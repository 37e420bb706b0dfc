package org.valtavex.ies.webSec.formatos.obsoletos;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.spec.IvParameterSpec;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption.SymmetricDecryptionBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption.SymmetricKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.CodeOutOfRangeException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.DeprecatedHash4SigningException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.VerificationBMc;

/**
 * Abstracción de archivos BMc
 */
public class SBM
{
  /**
   * Fields of SBM are filled by the constructor in the order they appear in the file. infoConFirma
   * and lInfo stay unset until verificaInfo or recuperaInfoSinVerificar decrypts.
   */
  private Emisor elEmisor;
  private String numSerieStr;
  private Destinatario unDestinatario;
  
  private String archivoOrigen;             // Nombre del archivo
  private byte[] infoConFirma;              // Información original + Firma
  private byte[] infoCifrada;
  
  private java.io.FileInputStream FIS;      // Archivo que contiene el objeto
  private int indice;
  private int lInfo;

  /** Constructor
   *
   *  Compara el número de serie que se recibe con los que contiene el archivo BMc.
   *  Recupera la clave simétrica y la información original cifrada.
   *
   *  @param archivoSBM Nombre del archivo que se recibe
   *  @param miCrt Certificado del destinatario
   *  @param miCve Llave privada
   *  @throws java.io.IOException Error de lectura
   *  @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException Error en BMCripto
   *  @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException Error de formato binario-hexadecimal
   *  @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException Error de formato binario-B64
   *  @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException Error al recuperar la clave
   */
  public SBM(String archivoSBM, X509CertificateBMc miCrt, PrivateKeyBMc miCve)
          throws IOException, BMcriptoException,
                 B64FormatException, HEXFormatException, ParsingException
  {
    int i, auxInt;
    byte[] numSerie = miCrt.getSerialNumber().getBytes();
    byte[] auxBytes;
    
    // Starts at -1 so soyDestinatario returns false when no recipient serial matches this
    // certificate.
    indice = -1;
    FIS = new FileInputStream(archivoSBM);

    elEmisor = new Emisor();
    // These reads all consume the same stream, so their order must match the order of the fields
    // in the file.
    elEmisor.leeNumSerie(FIS); // Informacion del archivo: Desde aqui corre el APTITUS
    numSerieStr = new String(elEmisor.obtenNumSerie());

    elEmisor.leeAlgDig(FIS);
    elEmisor.leeAlgSim(FIS); // Informacion del archivo: Hasta aqui corre el APTITUS

    unDestinatario = new Destinatario();

    // read() gives one byte, so there are at most 255 recipients. At end of stream it gives -1 and
    // the loop does not run.
    int nDestinatarios = FIS.read(); // Informacion del archivo: Desde aqui corre el BMc
    // Each recipient entry is read through the same Destinatario. If several serials match, indice
    // keeps the last matching position.
    for (i = 0; i < nDestinatarios; i++)
      if (unDestinatario.asignaNumSerie(FIS, numSerie)) indice = i;

    // The original file name length is a single byte, 0 to 255. A negative value means the stream
    // ended, so it is closed before throwing.
    auxInt = FIS.read();
    if (auxInt < 0)
    {
      FIS.close();
      throw new IOException("Fin de archivo inesperado");
    }
    auxBytes = new byte[auxInt];
    FIS.read(auxBytes);
    archivoOrigen = new String(auxBytes);

    elEmisor.leeLFirma(FIS);

    // Second pass over the recipients. Each block starts with its length, and only the block at
    // indice is read and used to recover the key. With indice -1 every block is skipped and no key
    // is recovered.
    for (i = 0; i < nDestinatarios; i++)
    {
      unDestinatario.leeLCifrado(FIS);
      if (i != indice)
        FIS.skip(unDestinatario.obtenLCifrado());
      else
      {
        unDestinatario.leeClaveSimetricaCifrada(FIS);
        unDestinatario.recuperaClaveSimetrica(miCve);
      }
    }

    elEmisor.leeIV(FIS); // Informacion del archivo: Hasta aqui corre el BMc

    // For a file stream, available() gives the bytes left to the end of the file. So everything
    // after the IV is taken as ciphertext.
    int lInfoCifrada = FIS.available();
    infoCifrada = new byte[lInfoCifrada];
      
    FIS.read(infoCifrada);
    FIS.close();
  }

  /** Indica si corresponde al número de serie del destinatario
   * @return boolean true si el número de serie está entre los destinatarios
   */
  public boolean        soyDestinatario()
  {
    return indice >= 0;
  }

  /**
   *  Obtiene el nombre del archivo cifrado
   *
   * @return Nombre original del archivo cifrado
   */
  public String         obtenNombreArchivo()
  {
    return archivoOrigen;
  }

  /**
   *  Obtiene el número de serie del emisor
   *
   * @return Número de serie del emisor
   */
  public byte[]         obtenEmisor()
  {
    return elEmisor.obtenNumSerie();
  }

  /**
   *  Obtiene el número de serie del emisor
   *
   * @return Número de serie del emisor
   */
  public String         obtenEmisorStr()
  {
    return numSerieStr;
  }

  /** Verifica la información asignada
   *
   * Se descifra la información
   * Se verifica la firma
   *
   *  @param unCrt Certificado del emisor
   *  @return true si la firma es válida
   * @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.CodeOutOfRangeException El formato de codificación no corresponde a un formato conocido
   * @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException Error de BMcrito
   * @throws java.io.IOException Error de lectura de información
   * @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException Error al convertir un binário en B64
   * @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException Error al convertir un binário en hexadecimal
   * @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.DeprecatedHash4SigningException Algoritmo Hash obsoleto
   */
  public boolean verificaInfo(X509CertificateBMc unCrt)
          throws CodeOutOfRangeException, BMcriptoException,
                 IOException, B64FormatException, HEXFormatException,
                 DeprecatedHash4SigningException
  {
    // The plaintext is the data followed by a signature of obtenLFirma() bytes. With 1000
    // decrypted bytes and a 256-byte signature, lInfo is 744 and the signature is bytes 744 to
    // 999.
    SymmetricKeyBMc myKey = new SymmetricKeyBMc(
            unDestinatario.obtenClaveSimetrica(),
            Constantes.algSimetrico(elEmisor.obtenAlgSim()));
    
    SymmetricDecryptionBMc recupera = new SymmetricDecryptionBMc();
    recupera.setAlgorithm(Constantes.algSimetrico(elEmisor.obtenAlgSim()));
    recupera.Init(myKey, new javax.crypto.spec.IvParameterSpec(elEmisor.obtenIV()));

    // Kept in fields so recuperaInfo can write them. recuperaInfo needs this method to have run
    // first.
    infoConFirma = recupera.End(infoCifrada, infoCifrada.length);
    lInfo = longitudInfo(infoConFirma, elEmisor.obtenLFirma());

    byte[] sig = new byte[elEmisor.obtenLFirma()];
    System.arraycopy(infoConFirma, lInfo, sig, 0, elEmisor.obtenLFirma());

    VerificationBMc tmpVerifica = new VerificationBMc(Coder.CODES.RAW, Coder.CODES.RAW);
    // Only the first lInfo bytes are covered by the signature.
    return tmpVerifica.Verify(unCrt.getKey(), infoConFirma, 0, lInfo, sig);
  }

  /** Recupera la información en un archivo de nombre asignado
   *  @param archivoDestino Nombre del arhivo en donde se coloca la información
   * @throws java.io.IOException Error de escritura
   */
  public void           recuperaInfo(String archivoDestino)
          throws IOException
  {
    // Writes only the data part; the trailing signature is dropped.
    FileOutputStream FOS = new FileOutputStream(archivoDestino);
    FOS.write(infoConFirma, 0, lInfo);
    FOS.close();
  }

  /** Recupera la información en un archivo de nombre asignado,
   * pero no verifica la firma digital.
   *  @param archivoDestino Nombre del archivo en donde se coloca la información
   * @throws java.io.IOException Error de escritura
   * @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.CodeOutOfRangeException El formato de codificación no corresponde a un formato conocido
   * @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException Error de BMcrito
   * @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException Error al convertir un binário en B64
   * @throws org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException Error al convertir un binário en hexadecimal
   */
  public void           recuperaInfoSinVerificar(String archivoDestino)
          throws IOException, CodeOutOfRangeException, BMcriptoException,
                 B64FormatException, HEXFormatException
  {
    FileOutputStream FOS = new FileOutputStream(archivoDestino);

    SymmetricKeyBMc myKey = new SymmetricKeyBMc(
            unDestinatario.obtenClaveSimetrica(),
            Constantes.algSimetrico(elEmisor.obtenAlgSim()));
    SymmetricDecryptionBMc recupera = new SymmetricDecryptionBMc();
    recupera.setAlgorithm(Constantes.algSimetrico(elEmisor.obtenAlgSim()));
    recupera.Init(myKey, new javax.crypto.spec.IvParameterSpec(elEmisor.obtenIV()));

    infoConFirma = recupera.End(infoCifrada, infoCifrada.length);
    // On an invalid signature length the output is closed before rethrowing. The file already
    // created is left empty.
    try
    {
      lInfo = longitudInfo(infoConFirma, elEmisor.obtenLFirma());
    }
    catch (IOException e)
    {
      FOS.close();
      throw e;
    }

    FOS.write(infoConFirma, 0, lInfo);
    FOS.close();
  }

  /**
   * Length of the data that precedes a trailing signature. 300 bytes with a 128-byte signature
   * give 172, and lFirma equal to the length gives 0.
   */
  private static int longitudInfo(byte[] datos, int lFirma) throws IOException
  {
    if (datos == null || lFirma < 0 || lFirma > datos.length)
      throw new IOException("Longitud de firma inv\u00e1lida");
    return datos.length - lFirma;
  }

  }
