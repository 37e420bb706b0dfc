/*
 * Builds a CMS enveloped-data stream that encrypts a set of files for the one certificate given to
 * the constructor. The constructor fixes that certificate and the shared provider and sets the
 * content cipher to AES128; setEncryptAlgorihtm may replace it by name through AlgoritmosWS.
 * setFiles must succeed before generate, because generate writes the files held in aux into the
 * encrypting stream. generate(File) opens the file and delegates to generate(OutputStream), which
 * closes the stream it is given.
 */
package org.valtavex.ies.webSec.wsFile.wsSecureFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.ies.webSec.formatos.AlgoritmosWS;
import org.valtavex.ies.webSec.wsFile.WSFiles;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

public class WSxcbmGenerator {
    private WSFiles aux;
    private X509CertificateBMc crt;
    private ASN1ObjectIdentifier oidEncryption;
    private Provider myProvider;

    public WSxcbmGenerator(X509CertificateBMc crt) throws BMcriptoException {
        this.crt = crt;
        this.myProvider = BMcripto.getProvider();
        this.oidEncryption = BMidentifier.AES128.getOID();
    }

    /**
     * The name is upper-cased before lookup, so "aes256" and "AES256" match alike. An unknown name
     * falls back to AES128 instead of leaving the earlier choice. A null argument throws
     * NullPointerException from toUpperCase.
     */
    public boolean setEncryptAlgorihtm(String encrypt) {
        oidEncryption = AlgoritmosWS.wsBMId.get(encrypt.toUpperCase());
        if (oidEncryption == null) {
            oidEncryption = BMidentifier.AES128.getOID();
        }
        return (oidEncryption != null);
    }

    /**
     * Maps the current OID back to its name through the reverse table.
     */
    public String getEncryptAlgorithm() {
        return AlgoritmosWS.wsBMstr.get(oidEncryption);
    }

    /**
     * An array of File picks this overload; other argument types go to the Object overload. On
     * IOException aux keeps its earlier value, and the log shows the count, or -1 for a null
     * array.
     */
    public boolean setFiles(File... myFiles) {
        try {
            aux = new WSFiles(myFiles);
            return true;
        } catch (IOException e) {
            BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al intentar considerar los %d archivos en setFiles <<%s>>", (myFiles != null) ? myFiles.length : -1, e.getMessage()).println();
            e.printStackTrace(BMdepccg.err);
            return false;
        }
    }

    public boolean setFiles(Object... myNameAndContentFiles) {
        try {
            aux = new WSFiles(myNameAndContentFiles);
            return true;
        } catch (IOException e) {
            BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al intentar considerar los %d elementos en setFiles(myNameAndContentFiles) <<%s>>", (myNameAndContentFiles != null) ? myNameAndContentFiles.length : -1, e.getMessage()).println();
            e.printStackTrace(BMdepccg.err);
            return false;
        }
    }

    /**
     * Only FileNotFoundException is caught and reported as false; other IOExceptions from generate
     * propagate. The second close is harmless on a FileOutputStream already closed by generate.
     */
    public boolean generate(File output) throws IOException {
        FileOutputStream auxOutput;
        boolean ret = false;
        try {
            auxOutput = new FileOutputStream(output);
            ret = generate(auxOutput);
            auxOutput.close();
        } catch (FileNotFoundException e) {
            BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al intentar generar el archivo de salida %s <<%s>>", output.getAbsolutePath(), e.getMessage()).println();
            e.printStackTrace(BMdepccg.err);
        }
        return ret;
    }

    /**
     * One key-transport recipient is built from the certificate, and the stream is opened with the
     * cipher chosen by oidEncryption. A CMSException closes output and returns false, logging only
     * when debccg is on.
     */
    public boolean generate(OutputStream output) throws IOException {
        CMSEnvelopedDataStreamGenerator encGen;
        encGen = new CMSEnvelopedDataStreamGenerator();
        RecipientInfoGenerator oneRecipient = null;

        OutputStream salidaCifrada = null;
        try {
            oneRecipient = new JceKeyTransRecipientInfoGenerator(crt.getX509Certificate()).setProvider(myProvider);
            encGen.addRecipientInfoGenerator(oneRecipient);
            salidaCifrada = encGen.open(output, new JceCMSContentEncryptorBuilder(oidEncryption).setProvider(myProvider).build());
        } catch (CertificateEncodingException e) {
            BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al intentar decodificar un certificado para el cifrado <<%s>>", e.getMessage()).println();
            e.printStackTrace(BMdepccg.err);
            return false;
        } catch (CMSException e) {
            if (BMdepccg.debccg()) {
                BMdepccg.errformat("en Xcbm <<%s>>", e.getMessage()).println();
                e.printStackTrace(BMdepccg.err);
            }
            output.close();
            return false;
        }

        // Closing salidaCifrada finishes the envelope; output is then closed as well, so the
        // caller cannot write to it afterwards.
        aux.writeWSFiles(salidaCifrada);
        salidaCifrada.close();

        output.close();

        return true;
    }

}
