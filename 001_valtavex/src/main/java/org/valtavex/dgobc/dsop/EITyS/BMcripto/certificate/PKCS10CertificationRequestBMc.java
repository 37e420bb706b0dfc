/*
 * Wraps a PKCS#10 certificate signing request parsed with Bouncy Castle. The load overloads for
 * path, file and byte stream all feed the byte-array overload, which tells PEM from DER by the
 * leading bytes and then fills every cached view of the request. Those cached fields are the
 * request info, the public key info, the rebuilt PublicKey, the signature verifier, the
 * attributes, the challenge password and the display text. The getters other than getProvider read
 * fields that stay null until a load succeeds. The provider chosen in the constructor or by
 * setProvider is read only during load, to rebuild the key and the verifier.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.UnknownFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.UnknownProviderException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyMappings;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.util.Strings;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Holds one loaded request at a time; a later load call overwrites every cached field, so an
 * instance can be reused but not shared across two requests at once.
 */
public class PKCS10CertificationRequestBMc
{
    /**
     * Parsed request; set by readFromPEM or readFromDER and read by verify, the encoders and
     * req2str.
     */
    private PKCS10CertificationRequest myReq = null;
    /**
     * Inner CertificationRequestInfo taken from myReq at load; source of the version and the
     * subject name.
     */
    private CertificationRequestInfo myReqInfo = null;
    private SubjectPublicKeyInfo mySPKinfo = null;
    /**
     * Public key rebuilt from mySPKinfo through a KeyFactory of myProvider; also feeds the
     * verifier and the readable text.
     */
    private PublicKey myPK = null;
    /**
     * Verifier built from myPK during load, so it reflects the provider active at that moment, not
     * one set afterwards.
     */
    private ContentVerifierProvider verificador = null;
    /**
     * Attributes of the request; only the element at index 0 is ever inspected, both for the
     * challenge password and for the text.
     */
    private Attribute[] myAttr = null;
    private Provider myProvider = null;
    /**
     * Value of the first attribute when that attribute is challengePassword, otherwise null; reset
     * to null at the start of each load.
     */
    private String challengePassword = null;
    /**
     * Readable text built by req2str at the end of load and returned unchanged by toString.
     */
    private String reqstr = null;

    /**
     * Marker compared against the first bytes of the input to choose PEM over DER; built with the
     * platform charset, which encodes these ASCII characters the same in common charsets.
     */
    private static byte[] pemHeader = "-----BEGIN".getBytes();

    public PKCS10CertificationRequestBMc()
    {
        /*
         Constructor del objeto
         */
        myProvider = BMcripto.getProvider();
        // setDefaultStyle is static in X500Name, so this changes how every X500Name in the JVM
        // renders, not just those of this object; getSubjectStr and req2str rely on it.
        X500Name.setDefaultStyle(LabelBMc.getStyle());
    }

    /**
     * Delegates to the File overload; the path is resolved against the working directory by
     * java.io.File.
     */
    public void load(String filename) throws BMcriptoException, ParsingException, IOException, UnknownFormatException
    {
        /*
         Carga un requerimiento PKCS10, puede estar en formato DER o PEM, codigo ASCII
         mnemonicas en espanol, puede ser leida desde un (java.io) o desde una
         cadena binaria (array de bytes)
         */
        load(new File(filename));
    }

    public void load(File reqF) throws BMcriptoException, ParsingException, IOException, UnknownFormatException
    {
        /*
         Carga un requerimiento PKCS10, puede estar en formato DER o PEM, codigo ASCII
         mnemonicas en espanol, puede ser leida desde un (java.io) o desde una
         cadena binaria (array de bytes)
         */
        DataInputStream dis = new DataInputStream(new FileInputStream(reqF));
        // The buffer is sized from the file length cast to int, and readFully throws EOFException
        // if the file yields fewer bytes than that length.
        byte[] reqBytes = new byte[(int)reqF.length()];
        dis.readFully(reqBytes);
        dis.close();
        // All decoding happens in the byte-array overload, so files and arrays follow the same PEM
        // or DER detection.
        load(reqBytes);
    }
    
    /**
     * Reads the bytes still available from the stream's current position and then resets it,
     * leaving the stream reusable by the caller at its mark (the start, unless mark was called).
     */
    public void load(ByteArrayInputStream bais) throws IOException, UnknownFormatException, BMcriptoException, ParsingException{
        byte[] reqBytes = new byte[bais.available()];
        // available on a ByteArrayInputStream is the exact count of remaining bytes, so one read
        // call fills the whole buffer.
        bais.read(reqBytes);
        bais.reset();
        
        load(reqBytes);
    }

    /**
     * Order matters here: parse first, then derive the public key, then the verifier, then the
     * challenge password, and build the text last because req2str reads all of those fields.
     */
    public void load(byte[] reqBytes) throws BMcriptoException, ParsingException, IOException, UnknownFormatException
    {
        /*
         Carga un requerimiento PKCS10, puede estar en formato DER o PEM, codigo ASCII
         mnemonicas en espanol, puede ser leida desde un (java.io) o desde una
         cadena binaria (array de bytes)
         */
        if (compare(pemHeader, reqBytes, pemHeader.length) == 0)
        {
            // The bytes are decoded as characters with the platform charset; PEM bodies are base64
            // ASCII, so this is enough for the reader.
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(reqBytes));
            readFromPEM(isr);
        }
        else
        {
            // Every DER load prints this line on standard output, independent of the debug switch.
            System.out.format("Por leer en formato DER\n");
            readFromDER(reqBytes);
        }
        // Guards the derivations below, which all dereference myReq.
        if (myReq == null)
        {
            throw new UnknownFormatException("Formato de solicitud de certificado desconocido");
        }
        mySPKinfo = myReq.getSubjectPublicKeyInfo();
        // The library object is unwrapped to its ASN.1 structure to reach the
        // CertificationRequestInfo, which the wrapper does not expose directly.
        myReqInfo = myReq.toASN1Structure().getCertificationRequestInfo();
        myAttr = myReq.getAttributes();
        // The public key info is re-encoded as X.509 SubjectPublicKeyInfo DER, which is the exact
        // input X509EncodedKeySpec expects.
        X509EncodedKeySpec xspec = new X509EncodedKeySpec(mySPKinfo.getEncoded());
        try
        {
            // The algorithm's dotted OID string is passed as the algorithm name, so the key is
            // rebuilt only if myProvider registers that OID as an alias; otherwise
            // NoSuchAlgorithmException becomes a BMcriptoException below.
            KeyFactory kf = KeyFactory.getInstance(mySPKinfo.getAlgorithm().getAlgorithm().getId(), myProvider);
            myPK = kf.generatePublic(xspec);
            xspec = null;
            kf = null;
        }
        catch (NoSuchAlgorithmException e)
        {
            if (BMdepccg.debccg())
            {
                BMdepccg.errformat(this, "al cargar un requerimiento <<%s>>", e.getMessage()).println();
                e.printStackTrace(BMdepccg.err);
            }
            // Reports the dotted OID that the provider could not map to a key factory.
            throw new BMcriptoException("Algoritmo de clave pública inexistente: " + mySPKinfo.getAlgorithm().getAlgorithm().getId());
        }
        catch (InvalidKeySpecException e)
        {
            if (BMdepccg.debccg())
            {
                BMdepccg.errformat(this, "al cargar un requerimiento <<%s>>", e.getMessage()).println();
                e.printStackTrace(BMdepccg.err);
            }
            // Raised when the provider knows the algorithm but cannot decode these key bytes.
            throw new ParsingException("Especificaciones inválidas inexistente: " + e.getMessage());
        }
        try
        {
            // The verifier is bound to the key of this request, so verify checks that the request
            // was signed by the private half of its own public key.
            verificador = new JcaContentVerifierProviderBuilder().setProvider(myProvider).build(myPK);
        }
        catch (OperatorCreationException e)
        {
            if (BMdepccg.debccg())
            {
                BMdepccg.errformat(this, "al cargar un requerimiento <<%s>>", e.getMessage()).println();
                e.printStackTrace(BMdepccg.err);
            }
            throw new BMcriptoException("Creación de verificador fallida: " + e.getMessage());
        }

        // Si hay atributos, procesar el primero nada mas (challengePassword)
        challengePassword = null;
        // Only the first attribute is considered: if a request lists challengePassword after
        // another attribute, such as extensionRequest, the password stays null.
        if (myAttr != null && myAttr.length > 0)
        {
            // The casts assume the usual attribute layout, an OID followed by a SET of values; a
            // different layout throws ClassCastException out of load uncaught.
            ASN1Sequence attr = (ASN1Sequence) myAttr[0].toASN1Primitive();
            ASN1ObjectIdentifier attrType = (ASN1ObjectIdentifier) attr.getObjectAt(0);
            ASN1Set attrSet = (ASN1Set) attr.getObjectAt(1);

            if (PKCSObjectIdentifiers.pkcs_9_at_challengePassword.equals(attrType))
            {
                // The first value of the set is converted with toString, which for ASN.1 string
                // types yields the string content.
                challengePassword = attrSet.getObjectAt(0).toString();
            }
            else
            {
                challengePassword = null;
            }
        }

        // Built now so toString can return it without rework; req2str swallows runtime errors, so
        // a rendering failure never fails the load.
        req2str();
    }

    /**
     * Reads only the first PEM object of the input; any text before the BEGIN line is skipped by
     * PemReader, and later objects are ignored.
     */
    private void readFromPEM(Reader from) throws IOException
    {
        PemReader pemReader = new PemReader(from);
        PemObject auxObject = pemReader.readPemObject();
        // Closing the PemReader also closes the wrapped reader, which here only wraps an in-memory
        // array.
        pemReader.close();

        // getContent returns the base64-decoded body, that is the DER bytes of the request.
        myReq = new PKCS10CertificationRequest(auxObject.getContent());
    }

    private void readFromDER(byte[] from) throws IOException
    {
        myReq = new PKCS10CertificationRequest(from);
    }

    /**
     * Compares the two arrays byte by byte over at most length bytes, and never beyond the shorter
     * array, returning -1, 1 or 0 at the first difference.
     */
    private static int compare(byte[] first, byte[] second, int length)
    {
        int min;
        min = first.length < second.length ? first.length : second.length;
        if (length < min)
        {
            min = length;
        }
        for (int i = 0; i < min; i++)
        {
            // Bytes are compared as signed Java values, so 0x80 to 0xff sort below 0x00; for the
            // equality test done by load only the zero result matters.
            if (first[i] < second[i])
            {
                return -1;
            }
            if (second[i] < first[i])
            {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns null before any load, when there are no attributes, or when the first attribute is
     * of another type.
     */
    public String getChallengepassword()
    {
        /*
         Regresa el challenge password colocado en el requerimiento, si no existe
         regresa null
         */
        return challengePassword;
    }

    /**
     * Returns false when the signature does not match; a PKCSException from the library, such as a
     * failure while running the verifier, is rethrown as BMcriptoException instead.
     */
    public boolean verify() throws BMcriptoException, UnknownProviderException
    {
        /*
         Verifica la firma del requerimiento, la integridad de ella y la posesion
         de la clave privada
         */
        boolean ret = false;
        try
        {
            // Both myReq and verificador come from the last load, so calling verify before any
            // load throws NullPointerException.
            ret = myReq.isSignatureValid(verificador);
            return ret;
        }
        catch (PKCSException e)
        {
            if (BMdepccg.debccg())
            {
                BMdepccg.errformat(this, "al verificar la firma de un requerimiento <<%s>>", e.getMessage()).println();
                e.printStackTrace(BMdepccg.err);
            }
            throw new BMcriptoException(e.getMessage());
        }
    }

    /**
     * Returns the raw INTEGER of the version field; PKCS#10 defines 0 as the value for its version
     * 1.
     */
    public int getVersion()
    {
        /*
         Regresa la version del formato del requerimiento
         */
        return myReqInfo.getVersion().getValue().intValue();
    }

    /**
     * Rendering follows the X500Name default style set in the constructor, so labels and ordering
     * depend on LabelBMc.getStyle.
     */
    public String getSubjectStr()
    {
        /*
         Regresa el nombre distinguido del sujeto del certificado (el nombre del requerente)
         */
        return myReqInfo.getSubject().toString();
    }

    public PublicKey getPublicKey()
    {
        /*
         Regresa la clave publica del certificado o requerimiento del certificado
         */
        return myPK;
    }

    /**
     * For a key built from an X509EncodedKeySpec, getEncoded yields the X.509 SubjectPublicKeyInfo
     * DER, not the bare key.
     */
    public byte[] getBinaryPublicKey()
    {
        /*
         Regresa en formato DER la llave pública de este requerimiento
         */
        return myPK.getEncoded();
    }

    public CertificationRequestInfo getCertificationRequestInfo()
    {
        /*
         Regresa la estructura de objeto en formato ASN1 del requerimiento de certificado
         */
        return myReqInfo;
    }

    /**
     * Produces a PEM block with the public key only; nothing of the request itself.
     */
    public String getPEMKey() throws IOException, BMcriptoException, UnknownProviderException
    {
        /*
         Regresa la llave pública del certificado en formato PEM como una cadena ASCII
         */
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        JcaPEMWriter pemWrt = new JcaPEMWriter(new OutputStreamWriter(bOut));
        pemWrt.writeObject(myPK);
        // The writer must be closed before reading bOut, because characters buffered in the writer
        // chain reach the byte array only on flush or close.
        pemWrt.close();
        bOut.close();
        // Converted with the platform charset; PEM output is ASCII so the text is the same under
        // common charsets.
        return new String(bOut.toByteArray());
    }

    /**
     * Returns the full signed request, exactly as encoded by the library.
     */
    public byte[] getBinaryPKCS10CertificationRequest() throws IOException
    {
        /*
         Regresa el objeto PKCS10CertificationRequest en formato DER
         */
        return myReq.getEncoded();
    }

    public String getPEMPKCS10CertificationRequest() throws IOException
    {
        /*
         Regresa el objeto PKCS10CertificationRequest en formato PEM
         */
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        JcaPEMWriter pemWrt = new JcaPEMWriter(new OutputStreamWriter(bOut));
        // Same writer pattern as getPEMKey, here emitting the whole signed request instead of the
        // key.
        pemWrt.writeObject(myReq);
        pemWrt.close();
        bOut.close();
        return new String(bOut.toByteArray());
    }

    /**
     * Returns one row per RDN of the subject; column 0 holds a label from LabelBMc.DefaultSymbols
     * or the dotted OID when no label exists, column 1 holds the text value.
     */
    public String[][] splitSubjectDN() throws IOException
    {
        /*
         DN de la forma [i][0] es la identificacion del atributo, [i][1] es el contenido
         */
        String[][] ret = null;
        RDN[] varios = myReqInfo.getSubject().getRDNs();

        // Rows are sized by RDN count, not by attribute count, so a multi-valued RDN writes all
        // its values into the same row and only the last one remains.
        ret = new String[varios.length][2];

        // Starts at -1 because the index is incremented at the top of each outer loop pass, giving
        // 0 for the first RDN.
        int i = -1;
        for (RDN unos : varios)
        {
            i++;
            AttributeTypeAndValue[] uno = unos.getTypesAndValues();
            for (AttributeTypeAndValue un : uno)
            {
                ASN1ObjectIdentifier oid = un.getType();
                ASN1Encodable de = un.getValue();
                if (LabelBMc.DefaultSymbols.containsKey(oid))
                {
                    ret[i][0] = LabelBMc.DefaultSymbols.get(oid);
                }
                else
                {
                    ret[i][0] = oid.getId();
                }

                ASN1String o;

                // Procesar codigos T61
                if (de instanceof DERT61String)
                {
                    byte[] tmpba = null;
                    try
                    {
                        // The value is re-encoded as full DER (tag, length and content) so the
                        // content bytes can be cut out of it.
                        byte[] tmpbb = de.toASN1Primitive().getEncoded();
                        // Se omite el encabezado DER: la codificacion menos los octetos de la cadena
                        int shift = tmpbb.length - ((DERT61String) de).getOctets().length;
                        tmpba = new byte[tmpbb.length - shift];
                        System.arraycopy(tmpbb, shift, tmpba, 0, tmpba.length);
                    }
                    catch (IOException e)
                    {
                        // This message goes to the error stream regardless of the debug switch.
                        BMdepccg.errformat(this, "Error en la decodificacion de un elemento del nombre distinguido");
                        e.printStackTrace(BMdepccg.err);
                    }
                    // Strings.fromByteArray maps each byte to one char of the same code, so every
                    // T61 byte becomes a single char, whatever T61 itself would assign.
                    String valor = Strings.fromByteArray(tmpba);
                    o = new DERT61String(valor);
                }
                else
                {
                    // Every non-T61 value is cast to ASN1String; a value that is not a string type
                    // throws ClassCastException to the caller.
                    o = (ASN1String) de;
                }
                ret[i][1] = o.getString();
            }
        }
        return ret;
    }

    /**
     * Returns null if no load has completed; otherwise the text built at the end of the last load.
     */
    @Override
    public String toString()
    {
        /*
         Regresa el requerimiento en forma legible (human-readable)
         */
        return reqstr;
    }

    /**
     * Builds the readable text once, at load time. toString returns it. On a parsing error, the
     * text built up to that point is kept.
     */
    private void req2str()
    {
        // Stays null if the first String.format fails, in which case toString returns null.
        String ret = null;
        try
        {
            ret = String.format("Solicitud de Certificación:\n"
                                + "  Datos:\n"
                                + "    Versión: %d\n"
                                + "    Información del Solicitante: %s\n"
                                + "    Información de la Clave Pública del Solicitante:\n"
                                + "      Algoritmo de la Clave Pública: %s\n"
                                + "      Clave Pública %s",
                                myReqInfo.getVersion().getValue().intValue(),
                                myReqInfo.getSubject().toString(),
                                myPK.getAlgorithm(),
                                myPK.getAlgorithm());
            // Only keys whose algorithm name starts with rsa, in any case, get the modulus and
            // exponent dump; all others get a one-line notice.
            if (myPK.getAlgorithm().toLowerCase().startsWith("rsa"))
            {
                RSAPublicKey pk = (RSAPublicKey) myPK;
                ret += String.format(": (%d bits)\n"
                                     + "        Módulo (%d bits):",
                                     pk.getModulus().bitLength(),
                                     pk.getModulus().bitLength());
                // toByteArray is two's complement, so a modulus whose top bit is set carries a
                // leading 00 byte, which is printed too; a 2048-bit modulus thus usually prints
                // 257 bytes.
                byte[] aux = pk.getModulus().toByteArray();
                // Index of the last byte, which is printed without a trailing colon after the
                // loop.
                int taux = aux.length - 1;
                for (int i = 0; i < taux; i++)
                {
                    // Starts a new indented line before bytes 0, 15, 30 and so on, giving 15 bytes
                    // per line.
                    if ((i % 15) == 0)
                    {
                        ret += "\n          ";
                    }
                    ret += String.format("%02x:", (aux[i] & 0xff));
                }
                // Same break rule for the last byte: with 257 bytes the last index is 256 and 256
                // mod 15 is 1, so it continues the line started at byte 255.
                if ((taux % 15) == 0)
                {
                    ret += "\n          ";
                }
                ret += String.format("%02x", (aux[taux] & 0xff));
                // The exponent is shown in decimal and hex, for example 65537 prints as 65537
                // (0x10001); intValue keeps only the low 32 bits of larger values.
                ret += String.format("\n        Exponente: %d (0x%x)", pk.getPublicExponent().intValue(), pk.getPublicExponent().intValue());
            }
            else
            {
                ret += "Algoritmo " + myPK.getAlgorithm() + " aun no considerado";
            }
            // Like load, only the first attribute is rendered; any further attributes never reach
            // the text.
            if (myAttr != null && myAttr.length > 0)
            {
                // Sacar el primer atributo
                ASN1Sequence attr = (ASN1Sequence) myAttr[0].toASN1Primitive();
                ASN1ObjectIdentifier attrType = (ASN1ObjectIdentifier) attr.getObjectAt(0);
                ASN1Set attrSet = (ASN1Set) attr.getObjectAt(1);
                ret += "\n    Atributos:";
                if (PKCSObjectIdentifiers.pkcs_9_at_challengePassword.equals(attrType))
                {
                    ret += String.format("\n      challengePassword: %s", attrSet.getObjectAt(0).toString());
                }
                else if (PKCSObjectIdentifiers.pkcs_9_at_extensionRequest.equals(attrType))
                {
                    Enumeration<?> oids;
                    Extensions exts;
                    // Each element of the attribute's value set is expected to be one Extensions
                    // sequence, and every element is rendered in turn.
                    int total = attrSet.size();
                    ret += String.format("\n    Extensiones solicitadas:");
                    for (int i = 0; i < total; i++)
                    {
                        // The cast to ASN1Sequence throws ClassCastException for another value
                        // type; the outer catch then ends rendering with the text built so far.
                        exts = Extensions.getInstance((ASN1Sequence) attrSet.getObjectAt(i));
                        oids = exts.oids();
                        while (oids.hasMoreElements())
                        {
                            ASN1ObjectIdentifier tmpoid = (ASN1ObjectIdentifier) oids.nextElement();
                            ASN1Primitive valorExt = null;
                            try
                            {
                                // An extension with no entry or no value is skipped with continue,
                                // so nothing is printed for it.
                                if (exts.getExtension(tmpoid) != null
                                    && exts.getExtension(tmpoid).getExtnValue() != null)
                                {
                                    // extnValue is an OCTET STRING wrapping the DER of the
                                    // extension, so its octets are parsed again to reach the
                                    // actual structure.
                                    valorExt = ASN1Primitive.fromByteArray(exts.getExtension(tmpoid).getExtnValue().getOctets());
                                    if (valorExt == null)
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            catch (IOException e)
                            {
                                // A parse failure is printed to standard error and processing goes
                                // on to the type dispatch below.
                                e.printStackTrace();
                            }
                            // Ya estan todas las constantes de extensiones en Extension.*
                            // Sin embargo, ninguna de esas tiene un equivalente en Extensions.* notese el
                            // uso de las minusculas en esta segunda clase...
                            if (tmpoid.equals(Extension.subjectKeyIdentifier)){
                                // The key identifier is printed as colon-separated hex.
                                SubjectKeyIdentifier idTitular = SubjectKeyIdentifier.getInstance(valorExt);
                                // Example: an identifier of bytes 0a and ff prints as 0a:ff on its
                                // own indented line; an empty identifier prints only the heading.
                                byte[] bakid = idTitular.getKeyIdentifier();
                                ret += String.format("\n      Identificador de la clave del usuario:");    
                                if( bakid.length > 0){
                                    ret += String.format("\n        %02x", bakid[0] & 0xff);
                                    for(int bakid_i = 1; bakid_i < bakid.length; bakid_i++){
                                        ret += String.format(":%02x", bakid[bakid_i] & 0xff);
                                    }
                                }
                                if(BMdepccg.debccg())
                                    BMdepccg.outformat( this, "[{%s}, {%s}]", tmpoid, idTitular).println();
                            }
                            else if (tmpoid.equals(Extension.authorityKeyIdentifier))
                            {
                                AuthorityKeyIdentifier idAutoridad = AuthorityKeyIdentifier.getInstance(valorExt);
                                ret += String.format("\n      Identificador de la clave de la agencia:");

                                byte[] keyid = idAutoridad.getKeyIdentifier();
                                ret += String.format("\n        identificador de clave");
                                // Unlike the subject key identifier, every byte here is preceded
                                // by a colon, so bytes 0a and ff print as identificador de
                                // clave:0a:ff.
                                if (keyid.length > 0)
                                {
                                    for (int keyid_i = 0; keyid_i < keyid.length; keyid_i++)
                                    {
                                        ret += String.format( ":%02x", keyid[keyid_i] & 0xff);
                                    }
                                }
                                
                                ret += String.format( "\n        nombre:");
                                // The issuer names are appended through their toString form
                                // directly after the nombre: label.
                                GeneralNames nombreAgencia = idAutoridad.getAuthorityCertIssuer();
                                if( nombreAgencia != null && nombreAgencia.toString() != null )
                                    ret += nombreAgencia;

                                ret += String.format( "\n        serie");
                                if (idAutoridad.getAuthorityCertSerialNumber() != null)
                                {
                                    // Serial bytes are two's complement, so a serial with the top
                                    // bit set gains a leading 00 byte in the dump.
                                    byte[] serie = idAutoridad.getAuthorityCertSerialNumber().toByteArray();
                                    if( serie.length > 0 ){
                                        for ( int serie_i = 0; serie_i < serie.length; serie_i++)
                                            ret += String.format(":%02x", serie[serie_i] & 0xff);
                                    }
                                }
                                else
                                {
                                    // An absent serial still gets a lone colon after the serie
                                    // label, keeping the same shape as when a serial is present.
                                    ret += String.format( ":");
                                }
                            }
                            else if (tmpoid.equals(Extension.keyUsage))
                            {
                                // Reads the key usage again from the Extensions, not from valorExt.
                                // It is null when the extension is missing.
                                KeyUsage usoClave = KeyUsage.fromExtensions(exts);

                                // Bits de uso de la clave, el primer byte es el menos significativo
                                int mascaraKU = 0;
                                // getBytes returns the BIT STRING content; packing byte k at bit
                                // 8*k lines the mask up with the library constants, whose
                                // first-byte flags fit in 0xff and whose decipherOnly flag sits in
                                // the second byte.
                                byte[] bytesKU = usoClave.getBytes();
                                for (int ku_i = 0; ku_i < bytesKU.length && ku_i < 4; ku_i++)
                                    mascaraKU |= (bytesKU[ku_i] & 0xff) << (8 * ku_i);
                                // Set after the first printed usage so each later usage is
                                // preceded by a comma.
                                boolean yaKU = false;
                                ret += String.format("\n      Uso de la Clave:\n        ");
                                if ((mascaraKU & KeyUsage.cRLSign) != 0 ){
                                    ret += "CRL Sing";
                                    yaKU = true;
                                }
                                if ((mascaraKU & KeyUsage.digitalSignature) != 0 ){
                                    if(yaKU) ret += ", ";
                                    ret += "Digital Signature";
                                    yaKU = true;
                                }
                                if ((mascaraKU & KeyUsage.dataEncipherment) != 0 ){
                                    if(yaKU) ret += ", ";
                                    ret += "Data Encipherment";
                                    yaKU = true;
                                }
                                if ((mascaraKU & KeyUsage.decipherOnly) != 0 ){
                                    if(yaKU) ret += ", ";
                                    ret += "Decipher Only";
                                    yaKU = true;
                                }
                                if ((mascaraKU & KeyUsage.encipherOnly) != 0 ){
                                    if(yaKU) ret += ", ";
                                    ret += "Encipher Only";
                                    yaKU = true;
                                }
                                if ((mascaraKU & KeyUsage.keyAgreement) != 0 ){
                                    if(yaKU) ret += ", ";
                                    ret += "Key Agreement";
                                    yaKU = true;
                                }
                                if ((mascaraKU & KeyUsage.keyCertSign) != 0 ){
                                    if(yaKU) ret += ", ";
                                    ret += "Key Cert Sign";
                                    yaKU = true;
                                }
                                if ((mascaraKU & KeyUsage.keyEncipherment) != 0 ){
                                    if(yaKU) ret += ", ";
                                    ret += "Key Encipherment";
                                    yaKU = true;
                                }
                                // Last check, so the flag no longer needs updating after it.
                                if ((mascaraKU & KeyUsage.nonRepudiation) != 0 ){
                                    if(yaKU) ret += ", ";
                                    ret += "Non Repudiation";
                                }
                                if(BMdepccg.debccg())
                                    BMdepccg.outformat( this, "[{%s}, {%s}]", tmpoid, usoClave).println();
                            }
                            else if (tmpoid.equals(Extension.basicConstraints))
                            {
                                // An empty BasicConstraints sequence decodes as not a CA, which
                                // prints CA:FALSE.
                                BasicConstraints restricciones = BasicConstraints.getInstance((ASN1Sequence) valorExt);
                                ret += String.format("\n      Restricciones básicas:\n        ");
                                if (restricciones.isCA())
                                {

                                    // pathlen is added only when the extension carries a path
                                    // length, for example CA:TRUE, pathlen:0.
                                    ret += "CA:TRUE" + ((restricciones.getPathLenConstraint() != null) ? ", pathlen:" + restricciones.getPathLenConstraint() : "");
                                }
                                else
                                {
                                    ret += "CA:FALSE";
                                }
                            }
                            else if (tmpoid.equals(Extension.certificatePolicies))
                            {
                                // Only the first policy of the list is read.
                                PolicyInformation politica = PolicyInformation.getInstance(((ASN1Sequence) valorExt).getObjectAt(0));
                                ret += String.format("\n      Políticas de Certificación:\n        ");
                                // Only the policy qualifiers are appended, in their toString form;
                                // the policy identifier itself is not printed.
                                if (politica.getPolicyQualifiers() != null)
                                    ret += politica.getPolicyQualifiers();
                            }
                            else if (tmpoid.equals(Extension.policyMappings))
                            {
                                PolicyMappings mapeoPoliticas = PolicyMappings.getInstance((ASN1Sequence) valorExt);
                                // This and the next branches for mappings, directory attributes,
                                // name constraints and alternative names append the library
                                // toString form with no heading or line break before it.
                                ret += mapeoPoliticas;
                            }
                            else if (tmpoid.equals(Extension.subjectDirectoryAttributes))
                            {
                                SubjectDirectoryAttributes atributosDirectorio = SubjectDirectoryAttributes.getInstance((ASN1Sequence) valorExt);
                                ret += atributosDirectorio;
                            }
                            else if (tmpoid.equals(Extension.nameConstraints))
                            {
                                NameConstraints restriccionesNombre = NameConstraints.getInstance((ASN1Sequence) valorExt);
                                ret += restriccionesNombre;
                            }
                            else if (tmpoid.equals(Extension.extendedKeyUsage))
                            {
                                // The usages are read again from the Extensions object rather than
                                // from valorExt; both come from the same extension.
                                ExtendedKeyUsage usoExtendido = ExtendedKeyUsage.fromExtensions(exts);
                                ret += String.format("\n      Uso de Clave Extendida:\n        ");
                                boolean yaEKU = false;
                                // Each purpose is matched against a fixed list and printed by
                                // short name; a purpose not in the list prints nothing and adds no
                                // separator.
                                for (KeyPurposeId uno : usoExtendido.getUsages())
                                {
                                    if (uno.equals(KeyPurposeId.anyExtendedKeyUsage))
                                    {
                                        // Same separator rule as for key usage: a comma goes
                                        // before every name except the first one printed.
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "anyExtendedKeyUsage";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_capwapAC))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "capwapAC";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_capwapWTP))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "capwapWTP";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_clientAuth))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "clientAuth";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_codeSigning))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "codeSigning";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_dvcs))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "dvcs";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_eapOverLAN))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "eapOverLAN";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_eapOverPPP))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "eapOverPPP";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_emailProtection))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "emailProtection";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_ipsecEndSystem))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "ipsecEndSystem";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_ipsecIKE))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "ipsecIKE";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_ipsecTunnel))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "ipsecTunnel";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_ipsecUser))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "ipsecUser";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_OCSPSigning))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "OCSPSigning";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_sbgpCertAAServerAuth))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "sbgpCertAAServerAuth";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_scvp_responder))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "scvp_responder";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_scvpClient))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "scvpClient";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_scvpServer))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "scvpServer";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_serverAuth))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "serverAuth";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_smartcardlogon))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "smartcardlogon";
                                    }
                                    else if (uno.equals(KeyPurposeId.id_kp_timeStamping))
                                    {
                                        if(yaEKU) ret += ", ";
                                        yaEKU = true;
                                        ret += "timeStamping";
                                    }
                                }
                            }
                            else if (tmpoid.equals(Extension.cRLDistributionPoints))
                            {
                                CRLDistPoint cRLDistPoint = CRLDistPoint.getInstance((ASN1Sequence) valorExt);
                                ret += String.format("\n      Puntos de distribución de CRL:\n        ");
                                // Each point appends its name type number and its name's toString,
                                // one after another with no separator between points.
                                DistributionPoint[] listado = cRLDistPoint.getDistributionPoints();
                                for ( DistributionPoint elemento: listado){
                                    ret += elemento.getDistributionPoint().getType();
                                    ret += elemento.getDistributionPoint().getName();
                                }                                
                            }
                            else if (tmpoid.equals(Extension.subjectAlternativeName))
                            {
                                // Subject and issuer alternative names are decoded the same way,
                                // as a GeneralNames sequence.
                                GeneralNames nombresAlternos = GeneralNames.getInstance((ASN1Sequence) valorExt);
                                ret += nombresAlternos;
                            }
                            else if (tmpoid.equals(Extension.issuerAlternativeName))
                            {
                                GeneralNames nombresAlternos = GeneralNames.getInstance((ASN1Sequence) valorExt);
                                ret += nombresAlternos;
                            }
                        }
                    }
                }
                else
                {
                    // The first attribute is neither challengePassword nor extensionRequest; only
                    // the Atributos: heading is printed for it, plus a debug notice.
                    if(BMdepccg.debccg())
                        BMdepccg.outformat(this, "req2str, tenemos una extension invalida (?), revisar").println();
                }
            }
            /*
             OBTENER EL NOMBRE DE LA FIRMA, SI ES UN OID RAW, SUSTITUIR
             */
            String algoritmoFirmaReq = myReq.getSignatureAlgorithm().getAlgorithm().getId();
            if (algoritmoFirmaReq.compareToIgnoreCase("1.2.840.113549.1.1.5") == 0)
            {
                algoritmoFirmaReq = "SHA1WithRSAEncryption";
            }
            else if (algoritmoFirmaReq.compareToIgnoreCase("1.2.840.113549.1.1.4") == 0)
            {
                algoritmoFirmaReq = "MD5WithRSAEncryption";
            }

            ret += "\n  Algoritmo de Firma: " + algoritmoFirmaReq;
            // The raw signature bytes, dumped below as colon-separated hex.
            byte[] aux = myReq.getSignature();
            int taux = aux.length - 1;
            for (int i = 0; i < taux; i++)
            {
                // 18 bytes per line; for a 256-byte signature the last index is 255, 255 mod 18 is
                // 3, so the final byte stays on the line started at byte 252 and is followed by a
                // newline.
                if ((i % 18) == 0)
                {
                    ret += "\n    ";
                }
                ret += String.format("%02x:", (aux[i] & 0xff));
            }
            if ((taux % 18) == 0)
            {
                ret += "\n    ";
            }
            ret += String.format("%02x\n", (aux[taux] & 0xff));
        }
        catch (RuntimeException e)
        {
            // Any runtime error during rendering, such as a failed cast or a null value, stops the
            // text at that point; the error is reported only when debugging is on.
            if(BMdepccg.debccg()){
                BMdepccg.errformat(this, "req2str, excepcion <<%s>>", e.getMessage()).println();
                e.printStackTrace(BMdepccg.err);
            }
        }
        // Assigned outside the try so the partial text, or null, always replaces the previous
        // request's text.
        reqstr = ret;
    }

    /**
     * Looks up an installed provider by name; it takes effect only for later load calls, since the
     * key factory and the verifier are built during load.
     */
    public void setProvider(String provider) throws UnknownProviderException
    {
        /*
         Asigna el proveedoor del pseudotoken criptográfico
         */
        if (Security.getProvider(provider) != null)
        {
            myProvider = Security.getProvider(provider);
        }
        else
        {
            // The current provider is kept unchanged when the name is unknown.
            throw new UnknownProviderException("proveedor <<" + provider + ">> desconocido");
        }
    }

    /**
     * Returns the provider used by the next load: the default from BMcripto or the last one set by
     * name.
     */
    public Provider getProvider()
    {
        return myProvider;
    }

}
