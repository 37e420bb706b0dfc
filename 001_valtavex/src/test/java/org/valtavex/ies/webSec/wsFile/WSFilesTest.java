package org.valtavex.ies.webSec.wsFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class WSFilesTest {

	@Test
	void secuenciaEnMemoriaIdaYVuelta() throws Exception {
		byte[] a = "hola".getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[300];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) i;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new WSFiles("a.txt", a, "b.bin", b).writeWSFiles(out);

		WSFiles leidos = new WSFiles();
		assertTrue(leidos.readWSFilesOnMemory(new ByteArrayInputStream(out.toByteArray())));
		ArrayList<BasicWSFile> files = leidos.getFiles();
		assertEquals(2, files.size());
		assertEquals("a.txt", new String(files.get(0).getFileNameOnMemory(), StandardCharsets.UTF_8));
		assertArrayEquals(a, files.get(0).getContentOnMemory());
		assertEquals("b.bin", new String(files.get(1).getFileNameOnMemory(), StandardCharsets.UTF_8));
		assertArrayEquals(b, files.get(1).getContentOnMemory());
	}
}
