/*
 * Reads a CMS enveloped-data stream that must have exactly one key-transport recipient, then
 * decrypts its content into a set of files. Construction parses only the envelope header. It
 * records the recipient, that recipient's certificate serial number and the content-encryption
 * OID, and creates an empty WSFiles holder. parse decrypts with a private key through the shared
 * provider and hands the plaintext to WSFiles, either on disk or in memory. It then marks the
 * object parsed, so later calls do nothing. setTmpPath forwards to that holder, so it only works
 * after construction succeeded. getFiles yields null until parse has succeeded.
 */
package org.valtavex.ies.webSec.wsFile.wsSecureFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.ies.webSec.wsFile.BasicWSFile;
import org.valtavex.ies.webSec.wsFile.WSFiles;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

public class WSxcbm {
    private WSFiles myFiles;
    /**
     * Set only at the end of a successful parse; it stops parse from decrypting twice and gates
     * getFiles.
     */
    private boolean isParsed;
    private RecipientInformation destinatario;
    private String SN;
    private Provider myProvider;
    /**
     * Non-null only when the File constructor opened the stream itself, so parse closes just that
     * stream; a caller's InputStream is left open.
     */
    private FileInputStream auxFileInputStream;
    private String encryptionAlgorithm;

    public WSxcbm(File xcbmFile) throws BMcriptoException, IOException, ParsingException {
        auxFileInputStream = new FileInputStream(xcbmFile);
        initWSxcbm(auxFileInputStream);
    }

    public WSxcbm(InputStream xcbmFile) throws BMcriptoException, IOException, ParsingException {
        auxFileInputStream = null;
        initWSxcbm(xcbmFile);
    }

    /**
     * Public and resets isParsed and encryptionAlgorithm, so calling it again starts over on a new
     * stream. A CMSException is logged and rethrown as BMcriptoException carrying the original
     * stack trace.
     */
    public void initWSxcbm(InputStream xcbmFile) throws BMcriptoException, IOException, ParsingException {
        myProvider = BMcripto.getProvider();
        encryptionAlgorithm = null;
        try {
            isParsed = false;
            CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(new BufferedInputStream(xcbmFile));
            RecipientInformationStore destinatarios = ep.getRecipientInfos();
            encryptionAlgorithm = ep.getEncryptionAlgOID();

            Collection<?> cDest = destinatarios.getRecipients();
            // Both zero and several recipients are rejected, so only a single-recipient envelope
            // is accepted.
            if (cDest.size() != 1) {
                throw new ParsingException("No es archivo Xcbm");
            }
            Iterator<?> itDest = cDest.iterator();
            destinatario = (RecipientInformation) itDest.next();

            // A recipient that is not key transport makes this cast throw ClassCastException,
            // which is not caught here.
            KeyTransRecipientId destinatarioJ = (KeyTransRecipientId) destinatario.getRID();
            // SN is the raw bytes of the serial number's two's-complement form, decoded with the
            // ISO-8859-1 charset, not its decimal text.
            SN = new String(destinatarioJ.getSerialNumber().toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
        } catch (CMSException e) {
            BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al tratar de decodificar el archivo seguro WS");
            e.printStackTrace(BMdepccg.err);
            BMcriptoException bme = new BMcriptoException(String.format("Error al tratar de decodificar el archivo seguro WS <<%s>>", e.getMessage()));
            bme.setStackTrace(e.getStackTrace());
            throw bme;
        }
        // Created only after the header parsed without error; parse fills it later.
        myFiles = new WSFiles(new File[0]);
    }

    public String getSN() {
        return SN;
    }

    public void setTmpPath(String tmpPathStr) {
        myFiles.setTmpPath(new File(tmpPathStr));
    }

    public void setTmpPath(File tmpPath) {
        myFiles.setTmpPath(tmpPath);
    }

    public void parse(PrivateKeyBMc cve) throws IOException, BMcriptoException {
        parse(cve, false);
    }

    /**
     * Decrypts the one recipient's content with cve's private key. onMemory picks
     * readWSFilesOnMemory instead of readWSFiles. Both readers report success as true, which is
     * inverted into res, so res true means failure. On failure a BMcriptoException is thrown after
     * the file stream is closed, and isParsed stays false.
     */
    public void parse(PrivateKeyBMc cve, boolean onMemory) throws IOException, BMcriptoException {
        if (!isParsed) {
            boolean res = false;
            CMSTypedStream contenidoCMS = null;
            try {
                contenidoCMS = destinatario.getContentStream(new JceKeyTransEnvelopedRecipient(cve.getPrivateKey()).setProvider(myProvider));
            } catch (CMSException e) {
                BMdepccg.errformat(BMdepccg.MEDIANO, this, "Error al tratar de decodificar el archivo seguro WS");
                e.printStackTrace(BMdepccg.err);
                BMcriptoException bme = new BMcriptoException(String.format("Error al tratar de decodificar el archivo seguro WS <<%s>>", e.getMessage()));
                bme.setStackTrace(e.getStackTrace());
                throw bme;
            }

            InputStream contenido = contenidoCMS.getContentStream();
            if (onMemory) {
                res = !myFiles.readWSFilesOnMemory(contenido);
            } else {
                res = !myFiles.readWSFiles(contenido);
            }
            // Reads whatever the reader left unread, so the CMS stream is consumed to its end
            // before the file stream this object opened is closed.
            contenidoCMS.drain();
            if (auxFileInputStream != null) {
                auxFileInputStream.close();
            }

            if (res) {
                BMdepccg.outformat(BMdepccg.MEDIANO, this, "El contenido no tiene la especificación del WS");
                throw new BMcriptoException(String.format("El contenido no tiene la especificación del WS"));
            }

            isParsed = true;
        }
    }

    /**
     * Returns null rather than an empty list until parse has succeeded.
     */
    public ArrayList<BasicWSFile> getFiles() {
        return isParsed ? myFiles.getFiles() : null;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

}
