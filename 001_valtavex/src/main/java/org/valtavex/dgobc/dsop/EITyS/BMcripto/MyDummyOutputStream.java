package org.valtavex.dgobc.dsop.EITyS.BMcripto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Discards every byte; backs the dummy print stream.
 */
class MyDummyOutputStream extends  OutputStream {	
	@Override
	public void write(int b) throws IOException {
		/* Nada por hacer, sólo se requiere la interfaz */
	}
}
