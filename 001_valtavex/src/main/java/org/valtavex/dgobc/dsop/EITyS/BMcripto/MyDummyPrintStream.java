/*
 * PrintStream adding nothing; OneDepccg.dummy wraps a discarding stream in it.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto;

import java.io.OutputStream;
import java.io.PrintStream;

class MyDummyPrintStream   extends  PrintStream {
	public MyDummyPrintStream(OutputStream out) { super(out); };
}
