/*
 * Checks Coder conversions between RAW, HEX and B64, rejection of malformed input, and the hex
 * dump layout. HEX output is upper case, while lower-case input still decodes. An odd-length hex
 * string is padded at the front: "ABC" gives 0A BC.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.coder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;

class CoderTest {

	private static byte[] b(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void hexYBase64IdaYVuelta() throws Exception {
		byte[] bin = { 0x00, (byte) 0xAB, 0x7F, (byte) 0xFF };
		Coder hex = new Coder(Coder.CODES.RAW, Coder.CODES.HEX);
		assertArrayEquals(b("00AB7FFF"), hex.bin2encode(bin));
		assertArrayEquals(bin, hex.decode(b("00ab7fff")));
		Coder b64 = new Coder(Coder.CODES.HEX, Coder.CODES.B64);
		// Hex 00AB7FFF is first turned into bytes 00 AB 7F FF, which then encode to "AKt//w==".
		assertArrayEquals(b("AKt//w=="), b64.encode(b("00AB7FFF")));
		assertArrayEquals(b("00AB7FFF"), b64.decode(b("AKt//w==")));
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xBC }, new Coder(Coder.CODES.HEX, Coder.CODES.RAW).decode2bin(b("ABC")));
		assertTrue(b64.isEncoded(b("0A")));
		assertTrue(new Coder(Coder.CODES.B64, Coder.CODES.RAW).isEncoded(b("AKt//w==")));
	}

	@Test
	void entradaMalCodificada() throws Exception {
		Coder hex = new Coder(Coder.CODES.HEX, Coder.CODES.RAW);
		assertThrows(HEXFormatException.class, () -> hex.decode2bin(b("0G")));
		// un byte >= 0x80 es hexadecimal erróneo, no un índice fuera de rango
		assertThrows(HEXFormatException.class, () -> hex.decode2bin(new byte[] { '0', (byte) 0xC3 }));
		assertFalse(hex.isEncoded(new byte[] { (byte) 0x80 }));
		Coder b64 = new Coder(Coder.CODES.B64, Coder.CODES.RAW);
		assertThrows(B64FormatException.class, () -> b64.decode2bin(b("AKt")));
		assertFalse(b64.isEncoded(b("A=Kt")));
		// un decode fallido deja los formatos como estaban
		Coder hexB64 = new Coder(Coder.CODES.HEX, Coder.CODES.B64);
		// After decode fails, the coder must still encode with its original directions.
		assertThrows(B64FormatException.class, () -> hexB64.decode(b("AKt")));
		assertArrayEquals(b("AKt//w=="), hexB64.encode(b("00AB7FFF")));
	}

	@Test
	void volcadoHexadecimal() throws Exception {
		// Eighteen text bytes and the int 0x01020304 are dumped as 16 bytes per line, with " - "
		// after the eighth byte. The int appears as 04 03 02 01. The ASCII column shows
		// non-printable bytes as '.'.
		String dump = new String(new Coder().dump("> ", "0123456789ABCDEFxy", Integer.valueOf(0x01020304)), StandardCharsets.ISO_8859_1);
		String[] lineas = dump.split("\n");
		assertEquals(2, lineas.length);
		assertEquals("> 30 31 32 33 34 35 36 37 - 38 39 41 42 43 44 45 46 0123456789ABCDEF", lineas[0]);
		assertTrue(lineas[1].startsWith("> 78 79 04 03 02 01 "));
		assertTrue(lineas[1].endsWith("xy...."));
	}
}
