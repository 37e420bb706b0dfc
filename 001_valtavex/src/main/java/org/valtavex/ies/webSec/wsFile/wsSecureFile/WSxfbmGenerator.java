/*
 * Produces CMS signed data whose encapsulated content is a set of files, signed with one private
 * key and identified by its certificate. The constructor rejects a key that checkKeys says does
 * not match the certificate. It sets the signature name to SHA256 with the key's algorithm, and
 * setHashAlgorithm may swap the hash part. setFiles must succeed before generate, which streams
 * the files through the signing generator. generate(File) opens the file and delegates to
 * generate(OutputStream), which closes the stream it is given.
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
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.ies.webSec.formatos.AlgoritmosWS;
import org.valtavex.ies.webSec.wsFile.WSFiles;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class WSxfbmGenerator {
    private WSFiles aux;
    private PrivateKeyBMc cve;
    private X509CertificateBMc crt;
    private String mySign;
    /**
     * Initialised before the constructor body runs, so it is already set when generate builds the
     * signer.
     */
    private Provider myProvider = BMcripto.getProvider();

    public WSxfbmGenerator(PrivateKeyBMc cve, X509CertificateBMc crt) throws BMcriptoException {
        this.cve = cve;
        this.crt = crt;
        if (!cve.checkKeys(crt))
            throw new BMcriptoException("La clave privada no corresponde con el certificado");
        // For example, a key whose getAlgorithm gives "RSA" yields "SHA256WithRSA".
        mySign = String.format("%sWith%s", "SHA256", cve.getAlgorithm());
    }

    /**
     * The name is checked upper-cased but stored as passed. For example, "sha512" with an RSA key
     * passes and gives "sha512WithRSA". An unknown name returns false and leaves mySign unchanged.
     */
    public boolean setHashAlgorithm(String hash) {
        boolean ret = AlgoritmosWS.wsBMId.containsKey(hash.toUpperCase());
        if (ret) {
            mySign = String.format("%sWith%s", hash, cve.getAlgorithm());
        }
        return ret;
    }

    /**
     * An array of File picks this overload; on IOException aux keeps its earlier value, and the
     * logged count is -1 for a null array.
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
     * Only FileNotFoundException is turned into false; other IOExceptions propagate. The second
     * close follows the one done inside generate.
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
     * The signer is assembled from a digest-calculator provider, a content signer for mySign over
     * the private key, and the certificate. Either construction error closes output and returns
     * false, printing details only when debccg is on.
     */
    public boolean generate(OutputStream output) throws IOException {
        CMSSignedDataStreamGenerator signGen;
        signGen = new CMSSignedDataStreamGenerator();

        try {
            signGen.addSignerInfoGenerator(
                    new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder()
                                    .setProvider(myProvider).build()
                    )
                            .build(
                                    new JcaContentSignerBuilder(mySign)
                                            .setProvider(myProvider).build(cve.getPrivateKey()),
                                    crt.getX509Certificate()
                            )
            );
        } catch (OperatorCreationException e) {
            if (BMdepccg.debccg()) {
                BMdepccg.errformat("en WSxfbmGenerator <<%s>>", e.getMessage()).println();
                e.printStackTrace(BMdepccg.err);
            }
            output.close();
            return false;
        } catch (CertificateEncodingException e) {
            if (BMdepccg.debccg()) {
                BMdepccg.errformat("en WSxfbmGenerator <<%s>>", e.getMessage()).println();
                e.printStackTrace(BMdepccg.err);
            }
            output.close();
            return false;
        }

        // true keeps the file data encapsulated inside the signed data rather than detached.
        // Closing salidaFirmada writes the signer information; output is closed after it.
        OutputStream salidaFirmada = signGen.open(output, true);
        aux.writeWSFiles(salidaFirmada);
        salidaFirmada.close();

        output.close();

        return true;
    }
}
