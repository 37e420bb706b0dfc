package org.valtavex.ies.timeStamp;

/**
 * Escribe enteros en un arreglo de bytes, big-endian
 */
public class MyConverter {

	/**
	 * Escribe los 8 bytes de value a partir de offset
	 * 
	 * @param buf
	 *            destino
	 * @param offset
	 *            posición inicial
	 * @param value
	 *            valor
	 */
	public static void fromLong(byte[] buf, int offset, long value) {
		// Big-endian: i = 0 takes the top byte, so 0x0102030405060708 puts 0x01 at buf[offset].
		// Needs offset + 8 <= buf.length.
		for (int i = 0; i < 8; i++)
			buf[offset + i] = (byte) (value >>> (8 * (7 - i)));
	}

	/**
	 * Escribe los 4 bytes de value a partir de offset
	 * 
	 * @param buf
	 *            destino
	 * @param offset
	 *            posición inicial
	 * @param value
	 *            valor
	 */
	public static void fromInt(byte[] buf, int offset, int value) {
		// Same order in 4 bytes: 0x01020304 puts 0x01 at buf[offset].
		for (int i = 0; i < 4; i++)
			buf[offset + i] = (byte) (value >>> (8 * (3 - i)));
	}
}
