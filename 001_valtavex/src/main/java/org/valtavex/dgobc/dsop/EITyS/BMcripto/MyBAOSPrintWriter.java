/*
 * Captures each format call's text in the byte buffer, passes it as one string to the BM4logging
 * set through setBM4logging, which must happen first, then empties the buffer.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

class MyBAOSPrintWriter extends         PrintStream {
	ByteArrayOutputStream baos;
	
	public MyBAOSPrintWriter(OutputStream out) { super(out); baos = (ByteArrayOutputStream) out; }
		
	public void setBM4logging(BM4logging log) { this.log = log; }
	
	BM4logging log;
	
	@Override
	public PrintStream format(String formato, Object... param) {
		super.format(formato, param);
		String cadena = baos.toString();
		log.toLog(cadena);
		baos.reset();
		return this;
	}
}
