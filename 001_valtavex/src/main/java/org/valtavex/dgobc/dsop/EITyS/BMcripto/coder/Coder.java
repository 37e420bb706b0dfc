/*
 * Converts byte arrays between Base64, hexadecimal text and raw bytes, and writes hex dumps of
 * mixed values. Each conversion runs in two stages: decode2bin turns input in the input format
 * into plain bytes, and bin2encode turns plain bytes into the output format. encode chains the two
 * stages, and decode chains them with the two formats swapped. The byte-array-returning methods
 * share one ByteArrayOutputStream that each call resets first, so each returns its own toByteArray
 * copy, and the formats set on the instance apply to every later call.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.coder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.bouncycastle.util.encoders.Base64;

public class Coder {

    /**
     * RAW passes bytes through unchanged, both when decoding and when encoding.
     */
    public enum CODES {
	B64, HEX, RAW
    };

    private CODES myInputCode;
    private CODES myOutputCode;

    /**
     * Line separator written after each full dump line; the constructor falls back to "\n" when
     * the system property is absent.
     */
    private static String NL = System.getProperty("line.separator");

    // Servira para convertir un array de bytes a STRING al estilo HexDumps
    // primero un string para un nibble
    private static byte[] Harray = { '0', '1', '2', '3', '4', '5', '6', '7',
	    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    // Valor de cada caracter hexadecimal; 17 marca un caracter invalido
    private static byte[] Barray = {
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 0..15
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 16..31
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 32..47
	    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, // '0'..'9'
	    17, 17, 17, 17, 17, 17, 17, // 58..64
	    10, 11, 12, 13, 14, 15, // A..F
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 71..86
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 87..96
	    10, 11, 12, 13, 14, 15, // a..f
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 103..118
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 119..134
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 135..150
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 151..166
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 167..182
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 183..198
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 199..214
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 215..230
	    17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, // 231..246
	    17, 17, 17, 17, 17, 17, 17, 17, 17 }; // 247..255

    /**
     * Scratch buffers that dump reuses to hold a boxed Byte, Integer or Double as bytes; abNull
     * stands for an argument of any other type and adds nothing to the dump.
     */
    private static final int nbDouble = 8;
    private byte[] abDouble;
    private static final int nbInteger = 4;
    private byte[] abInteger;
    private byte[] abByte;
    private byte[] abNull;

    private ByteArrayOutputStream myBAOS;

    public Coder() {
	this.myInputCode = CODES.RAW;
	this.myOutputCode = CODES.RAW;
	this.myBAOS = new ByteArrayOutputStream();
	this.abNull = new byte[0];
	this.abByte = new byte[1];
	this.abInteger = new byte[nbInteger];
	this.abDouble = new byte[nbDouble];
	if (NL == null) {
	    NL = "\n";
	}
    }

    public Coder(CODES input, CODES output) {
	this();
	this.myInputCode = input;
	this.myOutputCode = output;
    }

    public void setInputCoder(CODES input) {
	this.myInputCode = input;
    }

    public void setOutputCoder(CODES output) {
	this.myOutputCode = output;
    }

    public void setIOCoder(CODES input, CODES output) {
	this.myInputCode = input;
	this.myOutputCode = output;
    }

    /**
     * Writes each byte as two uppercase hex digits, high nibble first. Masking after the shift
     * undoes sign extension: byte 0xF0 is -16, -16 >> 4 is -1, and -1 & 0x0F is 15, which gives
     * "F0".
     */
    private byte[] bin2hex(byte[] buffer) {
	byte[] ret = new byte[buffer.length * 2];
	int j = 0;
	for (int i = 0; i < buffer.length; i++) {
	    ret[j++] = Harray[(buffer[i] >> 4) & 0x0F];
	    ret[j++] = Harray[buffer[i] & 0x0F];
	}
	return ret;
    }

    /**
     * Reads digit pairs from the end backwards, so an odd-length string gets its lone nibble at
     * the front. For "ABC" the result has 2 bytes: the pair "BC" fills ret[1] with 0xBC, the loop
     * stops at i = 0, and ret[0] becomes 0x0A. For "ABCD" the loop ends at i = -1 and no lone
     * nibble is added. Empty input returns an empty array.
     */
    private byte[] hex2bin(byte[] buffer) throws HEXFormatException {
	byte[] ret = new byte[(buffer.length + 1) / 2];
	int i;
	int j = ret.length;
	for (i = buffer.length - 1; i > 0; i -= 2) {
	    // & 0xFF turns the signed byte into an index from 0 to 255; a table entry of 16 or more
	    // means the character is not a hex digit.
	    if ((Barray[buffer[i] & 0xFF] >= 16) || (Barray[buffer[i - 1] & 0xFF] >= 16)) {
		throw new HEXFormatException("codificacion hexadecimal erronea");
	    }
	    j--;
	    ret[j] = (byte) ((Barray[buffer[i - 1] & 0xFF] << 4) | Barray[buffer[i] & 0xFF]);
	}
	// longitud impar: queda un nibble suelto al principio
	if (i == 0) {
	    if (Barray[buffer[i] & 0xFF] >= 16) {
		throw new HEXFormatException("codificacion hexadecimal erronea");
	    }
	    j--;
	    ret[j] = (Barray[buffer[i] & 0xFF]);
	}
	return ret;
    }

    public void bin2encode(OutputStream OS, byte[] buffer) throws IOException {
	switch (myOutputCode) {
	case B64:
	    OS.write(Base64.encode(buffer));
	    break;
	case HEX:
	    OS.write(bin2hex(buffer));
	    break;
	default:
	    OS.write(buffer);
	    break;
	}
    }

    /**
     * Example: with input HEX and output B64, the text "4142" becomes the bytes 0x41 0x42, which
     * are then written as Base64 text.
     */
    public byte[] encode(byte[] buffer) throws IOException, B64FormatException, HEXFormatException {
	byte[] tmp = decode2bin(buffer);
	return bin2encode(tmp);
    }

    public byte[] decode(byte[] buffer) throws IOException, B64FormatException, HEXFormatException {
	CODES tmpI = myInputCode;
	CODES tmpO = myOutputCode;
	// Swap the directions so the same decode/encode pipeline runs in reverse: input in the output
	// format, output in the input format. The original pair is put back before returning, also
	// when the input is badly encoded.
	setIOCoder(tmpO, tmpI);
	byte[] tmp;
	try {
	    tmp = decode2bin(buffer);
	    tmp = bin2encode(tmp);
	} finally {
	    setIOCoder(tmpI, tmpO);
	}
	return tmp;
    }

    /**
     * The reset comes first so that bytes from an earlier call do not prefix this result.
     */
    public byte[] bin2encode(byte[] buffer) throws IOException {
	myBAOS.reset();
	bin2encode(myBAOS, buffer);
	return myBAOS.toByteArray();
    }

    /**
     * B64 input is checked with isB64 first, so malformed text raises B64FormatException before
     * Base64.decode runs.
     */
    public void decode2bin(OutputStream OS, byte[] buffer) throws IOException, B64FormatException, HEXFormatException {
	switch (myInputCode) {
	case B64:
	    if (isB64(buffer)) {
		OS.write(Base64.decode(buffer));
	    } else {
		throw new B64FormatException("error entrada mal codificada en base 64");
	    }
	    break;
	case HEX:
	    OS.write(hex2bin(buffer));
	    break;
	default:
	    OS.write(buffer);
	    break;
	}
    }

    public byte[] decode2bin(byte[] buffer) throws IOException, B64FormatException, HEXFormatException {
	myBAOS.reset();
	decode2bin(myBAOS, buffer);
	return myBAOS.toByteArray();
    }

    /**
     * Copies len bytes starting at offset and encodes the copy; a range outside buffer throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] bin2encode(byte[] buffer, int offset, int len)
	    throws IOException {
	byte[] tmp = new byte[len];
	for (int i = 0; i < len; i++) {
	    tmp[i] = buffer[offset + i];
	}
	return bin2encode(tmp);
    }

    public byte[] decode2bin(byte[] buffer, int offset, int len)
	    throws IOException, B64FormatException, HEXFormatException {
	byte[] tmp = new byte[len];
	for (int i = 0; i < len; i++) {
	    tmp[i] = buffer[offset + i];
	}
	return decode2bin(tmp);
    }

    /**
     * Accepts only non-empty input whose length is a multiple of 4 and whose bytes are letters,
     * digits, '+', '/' or trailing padding. Lowercase letters pass because each char is
     * upper-cased before the test. "QQ==" passes. "QQ=A" fails because its last byte is not '='.
     * "Q=Q=" fails because its first '=' is three places from the end.
     */
    protected boolean isB64(byte[] sig) {
	if (sig.length % 4 != 0 || sig.length == 0) {
	    return false;
	}
	for (int i = 0; i < sig.length; i++) {
	    char c = Character.toUpperCase((char) sig[i]);
	    // '=' solo se admite en las dos ultimas posiciones y si la ultima tambien lo es
	    if ('A' <= c && c <= 'Z'
		    || '0' <= c && c <= '9' || c == '+' || c == '/'
		    || c == '='
		    && (sig.length - i <= 2 && (char) sig[sig.length - 1] == '=')) {
		continue;
	    }
	    return false;
	}
	return true;
    }

    /**
     * Checks the bytes against the input format only. RAW input is always accepted, and HEX is
     * checked by running a full hex2bin and discarding the result.
     */
    public boolean isEncoded(byte[] buffer) {
	switch (myInputCode) {
	case B64:
	    return isB64(buffer);
	case HEX:
	    try {
		hex2bin(buffer);
	    } catch (Exception e) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Uses the same slice copy as the other offset variants.
     */
    public boolean isEncoded(byte[] buffer, int offset, int len) {
	byte[] tmp = new byte[len];
	for (int i = 0; i < len; i++) {
	    tmp[i] = buffer[offset + i];
	}
	return isEncoded(tmp);
    }

    // Metodo que vuelca en hexadecimal los bytes de los argumentos recibidos
    // en el OutputStream, 16 bytes por linea: cada linea lleva el prefijo,
    // la parte hexadecimal y la parte en caracteres imprimibles
    public void dump(String prefix, OutputStream OS, Object... myArgs) throws IOException {
	String myType;
	byte[] tmp;
	int aux;
	long aux2;
	int j = 0, i = 0, k = 0;
	// Each byte takes three characters, as in "3F ", and "- " follows the eighth byte, so a full
	// line of 16 bytes fills exactly 3*16+2 = 50 bytes.
	byte[] hexPart = new byte[3 * 16 + 2]; // 16 bytes con espacio, guion
					       // y espacio
	byte[] chaPart = new byte[16];
	// The line state in i and j is not reset between arguments, so the bytes of consecutive
	// arguments share lines.
	for (Object myArg : myArgs) {
	    myType = myArg.getClass().getName();
	    if (myType.compareTo("[B") == 0) {
		tmp = (byte[]) myArg;
	    } else if (myType.compareTo("java.lang.Byte") == 0) {
		tmp = abByte;
		tmp[0] = (Byte) myArg;
	    } else if (myType.compareTo("java.lang.Integer") == 0) {
		// Integers are laid out least significant byte first, so 0x01020304 dumps as "04 03 02
		// 01".
		aux = (Integer) myArg;
		tmp = abInteger;
		for (int x = 0; x < nbInteger; x++, aux = aux >> 8) {
		    tmp[x] = (byte) (aux & 0xFF);
		}
	    } else if (myType.compareTo("java.lang.Double") == 0) {
		// Doubles dump their raw IEEE 754 bits, also least significant byte first.
		aux2 = Double.doubleToRawLongBits((Double) myArg);
		tmp = abDouble;
		for (int x = 0; x < nbDouble; x++, aux2 = aux2 >> 8) {
		    tmp[x] = (byte) (aux2 & 0xFF);
		}
	    } else if (myType.compareTo("java.lang.String") == 0) {
		// String bytes come from the platform default charset.
		tmp = ((String) myArg).getBytes();
	    } else {
		tmp = abNull;
	    }
	    for (k = 0; k < tmp.length; k++) {
		// Bytes from 32 to 127 print as themselves and all others as '.'. Because byte is signed,
		// values from 0x80 up are negative and so also print as '.'.
		chaPart[j++] = (32 <= tmp[k] && tmp[k] <= 127 ? tmp[k] : (byte) '.');
		hexPart[i++] = Harray[(tmp[k] >> 4) & 0x0F];
		hexPart[i++] = Harray[tmp[k] & 0x0F];
		hexPart[i++] = (byte) ' ';
		// j counts the bytes in the current line: at 16 the line is written and both counters
		// restart, and at 8 the separator is added instead.
		if (j % 8 == 0) {
		    if (j % 16 == 0) {
			i = 0;
			j = 0;
			OS.write(prefix.getBytes());
			OS.write(hexPart);
			OS.write(chaPart);
			OS.write(NL.getBytes());
		    } else {
			hexPart[i++] = (byte) '-';
			hexPart[i++] = (byte) ' ';
		    }
		}
	    }
	}
	// A partial last line is padded with spaces so that its character column lines up with full
	// lines, and only its first j characters are written.
	if (i != 0) {
	    for (k = i; k < hexPart.length; k++) {
		hexPart[k] = (byte) ' ';
	    }
	    OS.write(prefix.getBytes());
	    OS.write(hexPart);
	    OS.write(chaPart, 0, j);
	}
	// A final '\n' is always written, rather than NL, even when the last line has already been
	// ended.
	OS.write('\n');
    }

    /**
     * Returns the dump as a copy taken from the shared stream.
     */
    public byte[] dump(String prefix, Object... myArgs) throws IOException {
	myBAOS.reset();
	dump(prefix, myBAOS, myArgs);
	return myBAOS.toByteArray();
    }

    public void dump(OutputStream OS, Object... myArgs) throws IOException {
	dump("", OS, myArgs);
    }

    public byte[] dump(Object... myArgs) throws IOException {
	myBAOS.reset();
	dump("", myBAOS, myArgs);
	return myBAOS.toByteArray();
    }

}
