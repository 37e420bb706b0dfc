/*
 * Round-trip tests for the WSFiles sequence format. Files given as name/content pairs or as File
 * objects are written to a byte stream, then read back either into memory or into files under a
 * temporary directory. The tests cover names and contents, an empty last file, a stream delivered
 * in two pieces, a rejected short input, and a single ToWSFile read by FromWSFile.
 */
package org.valtavex.ies.webSec.wsFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WSFilesTest {

	@TempDir
	File tmp;

	@Test
	void secuenciaEnMemoriaIdaYVuelta() throws Exception {
		byte[] a = "hola".getBytes(StandardCharsets.UTF_8);
		// The values 0..299 cast to byte cover all 256 byte values, and the content is longer than
		// 255 bytes.
		byte[] b = new byte[300];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) i;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Arguments alternate name and content. The index checks below rely on the output keeping
		// the argument order.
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

	@Test
	void secuenciaDeArchivosEnDiscoConUnoVacioAlFinal() throws Exception {
		// 40000 bytes makes the encoded sequence much longer than the 5000-byte split used later.
		byte[] a = new byte[40000];
		for (int i = 0; i < a.length; i++)
			a[i] = (byte) (i * 3);
		File fa = Files.write(new File(tmp, "a.bin").toPath(), a).toFile();
		File fb = Files.write(new File(tmp, "vacio.txt").toPath(), new byte[0]).toFile();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new WSFiles(fa, fb).writeWSFiles(out);

		WSFiles leidos = new WSFiles();
		// Sets the directory for the files readWSFiles creates. The first entry's content is then
		// read from getAuxFile.
		leidos.setTmpPath(tmp);
		assertTrue(leidos.readWSFiles(new ByteArrayInputStream(out.toByteArray())));
		assertEquals(2, leidos.getFiles().size());
		// In disk mode the entries are FromWSFile, which holds the name as bytes and the content
		// in an auxiliary file.
		FromWSFile primero = (FromWSFile) leidos.getFiles().get(0);
		assertEquals("a.bin", new String(primero.getWSBinNamefile(), StandardCharsets.UTF_8));
		assertArrayEquals(a, Files.readAllBytes(primero.getAuxFile().toPath()));
		assertEquals(0, leidos.getFiles().get(1).getFile().length());

		WSFiles enMemoria = new WSFiles();
		assertTrue(enMemoria.readWSFilesOnMemory(new ByteArrayInputStream(out.toByteArray())));
		assertEquals(0, enMemoria.getFiles().get(1).getContentOnMemory().length);
		// un flujo que entrega los datos en dos partes, como una red
		byte[] todo = out.toByteArray();
		WSFiles enPartes = new WSFiles();
		// The first 5000 bytes end inside the first file's content, so the reader has to keep
		// reading across the join between the two streams rather than stopping at a short read.
		assertTrue(enPartes.readWSFilesOnMemory(new SequenceInputStream(new ByteArrayInputStream(todo, 0, 5000),
				new ByteArrayInputStream(todo, 5000, todo.length - 5000))));
		assertArrayEquals(a, enPartes.getFiles().get(0).getContentOnMemory());
		// Two bytes are not a complete sequence, so the read returns false without throwing.
		assertTrue(!new WSFiles().readWSFilesOnMemory(new ByteArrayInputStream(new byte[] { 4, 0 })));
	}

	@Test
	void unArchivoDirectoEnMemoria() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ToWSFile to = new ToWSFile("x.txt", "contenido".getBytes(StandardCharsets.UTF_8));
		to.writeWSFile(out);
		// getASN1TotalSize equals the exact number of bytes writeWSFile emits.
		assertEquals(to.getASN1TotalSize(), out.size());
		// Built with true, the reader is then queried only through the on-memory getters.
		FromWSFile from = new FromWSFile(true);
		assertTrue(from.readWSFile(new ByteArrayInputStream(out.toByteArray())));
		assertEquals("contenido", new String(from.getContentOnMemory(), StandardCharsets.UTF_8));
		assertEquals("x.txt", new String(from.getFileNameOnMemory(), StandardCharsets.UTF_8));
	}
}
