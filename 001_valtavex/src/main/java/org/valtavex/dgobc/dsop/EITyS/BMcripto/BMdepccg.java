package org.valtavex.dgobc.dsop.EITyS.BMcripto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

/**
 * Clase para simplificar la depuración, con un flujo para cada salida (<b>System.out</b> y <b>System.err</b>). Cuando
 * las salidas estandar no existen se usan archivos con nombre <b>&lt;fecha&gt;_std%s.ccg</b>, donde <b>%s</b> será
 * <b>out</b> y <b>err</b>.
 *
 */
public class BMdepccg {

	/** Constante que indica que los mensajes son como de alto nivel */
	public static final int LIGERO = 1;

	/** Constante que indica que los mensajes son como de nivel medio */
	public static final int MEDIANO = 2;

	/** Constante que indica que los mensajes son como de nivel pesado */
	public static final int PESADO = 3;

	/** Constante que indica que los mensajes son como de nivel muy pesado */
	public static final int EXTRA = 4;

	/** Constante que indica que los mensajes son del nivel mas pesado */
	public static final int ENORME = 5;

	/** Constante que indica que los mensajes son como un poco grandes */
	public static final int MAYOR = 15;

	/** Constante que indica que los mensajes son grandes */
	public static final int GRANDE = 35;

	/** Constante que indica que los mensajes son muy grandes */
	public static final int GIGANTE = 85;

	/** Constante que indica que los mensajes son gigantescos */
	public static final int GIGANTEZCO = 185;

	/*
	 ************************************************************** Atributos y metodos estaticos **************************************************************
	 */

	/** Archivo para mensajes de <b>System.err</b> */
	private static File ferr = null;

	/** Archivo para mensajes de <b>System.out</b> */
	private static File fout = null;

	/** Cantidad de bytes maxima por archivo para depuración */
	private static long mSize = -1;

	/** Flujo que descarta todo lo que se escribe */
	private static PrintStream dummy = new MyDummyPrintStream(new MyDummyOutputStream());

	/** Flujo en memoria cuyas lineas se envian a logging */
	private static PrintStream baos4log = new MyBAOSPrintWriter(new ByteArrayOutputStream(8192));

	/** Flujo de salida por depurar */
	public static PrintStream out = System.out != null ? System.out : dummy;

	/** Flujo de errores por depurar */
	public static PrintStream err = System.err != null ? System.err : dummy;

	/** Objeto para colocar al inicio de la linea */
	private static Calendar myTime;

	/** Salidas para multiples destinos de depuración */
	public static MultipleDepccg mdepccg = new MultipleDepccg(dummy);

	/** Recrear o añadir el contenido al archivo por crear */
	private static boolean append = false;

	/** Colocar la hora del sistema */
	private static boolean isTime = false;

	/** Colocar la fecha del sistema */
	private static boolean isDate = false;

	/** Colocar indicar el nombre completo de la clase */
	private static boolean isLongClassName = false;

	/** Indica cuando por envio a bitacoara alguna información */
	private static boolean debccg = false;

	/** Indica el nivel del mensaje a colocar */
	private static int level = PESADO;

	/** Formato para la fecha */
	private static String formatoF = "%1$tF ";

	/** Formato para la hora */
	private static String formatoH = "%1$tT.%1$tL ";

	/** Formato para el texto que enmarca a la clase que escribe en depuración */
	private static String formatoEntrada = "[%s]> %s ";

	/*
	 ************************************************************** Rutinas para establecer flujos y opciones de depuración **************************************************************
	 */

	/**
	 * Establece los archivos de salida y de flujo de depuracion. Se recrean* si existen<br>
	 * * Ver el método <b>{@link #withAppend(boolean)}<b/>
	 * 
	 * @param outfile
	 *            nombre del archivo de resultados
	 * @param errfile
	 *            nombre del archivo de salida estandar de error
	 * @throws FileNotFoundException
	 *             Imposibilidad de crear el archivo de depuración
	 */
	public static void setSTD(String outfile, String errfile) throws FileNotFoundException {
		// The file is recreated unless withAppend(true) was called first. fout is assigned inside
		// the expression, which turns on size rotation for out.
		out = new PrintStream(new FileOutputStream(fout = new File(outfile), append));

		// verificar si el nombre de los dos archivos es el mismo
		err = outfile.equalsIgnoreCase(errfile) ? out : new PrintStream(
				new FileOutputStream(ferr = new File(errfile), append));
	}

	/**
	 * Establece el archivo de salida y de flujo de depuracion*. Se <b>recrean</b> si existen<br>
	 * * Ver el método <b>{@link #withAppend(boolean)}<b/>
	 * 
	 * @param onefile
	 *            nombre del archivo de resultados y error
	 * @throws FileNotFoundException
	 *             Imposibilidad de crear el archivo de depuración
	 */
	public static void setSTD(String onefile) throws FileNotFoundException {
		// Both streams and both File fields point at one file. Rotation then closes and reopens
		// the shared stream from either side.
		err = out = new PrintStream(new FileOutputStream(ferr = fout = new File(onefile), append));
	}

	/**
	 * Establece que los flujos de salida para resultados y manejo de errores (<b>System.out</b> y <b>System.err</b>) se
	 * trabajen con los argumentos
	 * 
	 * @param outstream
	 *            flujo de salida por utilizar
	 * @param errstream
	 *            flujo de salida por utilizar
	 */
	public static void setSTD(PrintStream outstream, PrintStream errstream) {
		// File fields are cleared, so size rotation never closes or replaces these streams.
		ferr = fout = null;
		out = outstream;
		err = errstream;
	}

	/**
	 * Establece que los flujos de salida para resultados y manejo de errores (<b>System.out</b> y <b>System.err</b>) se
	 * trabajen con el argumento <b>stream</b>.
	 * 
	 * @param stream
	 *            flujo de salida por utilizar
	 */
	public static void setSTD(PrintStream stream) {
		ferr = fout = null;
		out = stream;
		err = stream;
	}

	/**
	 * Establece que los flujos de salida para resultados y manejo de errores (<b>System.out</b> y <b>System.err</b>) se
	 * trabajen con la instancia de depuración para logging
	 * 
	 */
	public static void setSTD4logging() {
		// Both outputs go to the in-memory stream whose completed lines are handed to BM4logging.
		ferr = fout = null;
		err = out = baos4log;
	}

	/**
	 * Indica la instancia de logging
	 * 
	 * @param logger
	 *            objeto para cuando se termina el procesamiento de una linea escrita hacia logging
	 */
	public static void setBM4logging(BM4logging logger) {
		((MyBAOSPrintWriter) baos4log).setBM4logging(logger);
	}

	/**
	 * Establece que los flujos de salida para resultados y manejo de errores (<b>System.out</b> y <b>System.err</b>)
	 * queden como estaban. <br>
	 * En caso de que alguno esté nulo, se redirigen hacia los archivos <b>&lt;fecha&gt;_stdout.ccg</b> y
	 * <b>&lt;fecha&gt;_stderr.ccg</b>
	 */
	public static void setSTD() {
		// The current System streams are restored. Only when one of them is null are dated files
		// used in their place.
		ferr = fout = null;
		out = System.out;
		err = System.err;
		if (System.out == null || System.err == null) {
			myTime = Calendar.getInstance();
			// formatoF ends with a space, so the date prefix gives names such as "2024-01-31
			// _stdout.ccg". The doubled %% survives the first format as %s for the second.
			String nombre = String.format(formatoF, myTime) + "_std%%s.ccg";
			try {
				out = new PrintStream(new FileOutputStream(fout = new File(String.format(nombre, "out")), append));
				err = new PrintStream(new FileOutputStream(ferr = new File(String.format(nombre, "err")), append));
			} catch (FileNotFoundException e) {
				// If a file cannot be opened, everything written is discarded and rotation is
				// disabled.
				out = err = dummy;
				ferr = fout = null;
			}
		}
	}

	/**
	 * 
	 * @param l
	 *            tamaño en bytes de cada archivo que se recreara de forma cíclica
	 */
	public static void withMaxSize(long l) {
		// Zero or a negative value, -1 by default, turns off size-based rotation.
		mSize = l;
	}

	/**
	 * @return regresa el tamaño del archivo que se precrea de forma ciclica
	 */
	public static long getMaxSize() {
		return mSize;
	}

	/**
	 * Indica el nivel mínimo a partir del cual se enviaran mensajes de depuración
	 * 
	 * @param l
	 *            nivel de depuración por utilizar
	 */
	public static void withLevel(int l) {
		// Negative levels are clamped to 0, which lets only messages of level 0 or lower through.
		if (l < 0) {
			level = 0;
		} else {
			level = l;
		}
	}

	/**
	 * @return Regresa el nivel actual de depuración
	 */
	public static int getLevel() {
		return level;
	}

	/**
	 * Indica si el nombre usado para colocar un mensaje debe ser el nombre calificado
	 * 
	 * @param b
	 *            indicador para esta acción
	 */
	public static void withLongClassName(boolean b) {
		isLongClassName = b;
	}

	/**
	 * Indica si la hora debe colocarse enfrente del mensaje de la hora
	 * 
	 * @param b
	 *            indicador para esta acción
	 */
	public static void withTime(boolean b) {
		isTime = b;
	}

	/**
	 * Indica si debe de utilizarse el modo append
	 * 
	 * @param b
	 *            indicador para esta acción
	 */
	public static void withAppend(boolean b) {
		append = b;
	}

	/**
	 * Indica si la fecha debe colocarse enfrente del mensaje de la fecha
	 * 
	 * @param b
	 *            indicador para esta acción
	 */
	public static void withDate(boolean b) {
		isDate = b;
	}

	/**
	 * Interruptor para indicar cuando los mensajes deben ser enviados a depuración
	 * 
	 * @param b
	 *            indicador para esta acción
	 */
	public static void setdebccg(boolean b) {
		debccg = b;
	}

	/**
	 * Indica si debe de escribirse información de depuración
	 * 
	 * @return verdadero si los mensajes deben enviarse a depuración
	 */
	public static boolean debccg() {
		return debccg;
	}

	/*
	 ************************************************************** Rutinas para escribir en flujo de salida o depuración **************************************************************
	 */

	/**
	 * Formato tipo <b>printf</b> considerando un objeto estándar con mensaje de nivel y clase para <b>System.out</b>
	 * 
	 * @param level
	 *            nivel de depuración solicitado
	 * @param este
	 *            Objeto de la cual se obtiene la clase
	 * @param formato
	 *            Formato a escribir
	 * @param parametros
	 *            elementos a escribir
	 */
	public static PrintStream outformat(int level, Object este, String formato, Object... parametros) {
		// A message is written when its level is at or below the configured level (PESADO, 3, by
		// default). Otherwise dummy is returned, so a chained println goes nowhere.
		if (BMdepccg.level >= level) {
			outformat(este, formato, parametros).flush();
			return out;
		}
		return dummy;
	}

	/**
	 * Formato tipo <b>printf</b> considerando un objeto estándar con mensaje de nivel y clase para <b>System.err</b>
	 * 
	 * @param level
	 *            nivel de depuración solicitado
	 * @param este
	 *            Objeto de la cual se obtiene la clase
	 * @param formato
	 *            Formato a escribir
	 * @param parametros
	 *            elementos a escribir
	 */
	public static PrintStream errformat(int level, Object este, String formato, Object... parametros) {
		if (BMdepccg.level >= level) {
			errformat(este, formato, parametros).flush();
			return err;
		}
		return dummy;
	}

	/**
	 * Formato tipo <b>printf</b> considerando un objeto estándar con mensaje de nivel y clase para <b>System.out</b><br>
	 * <b>Debe usarse este método en conjunto de operaciones estáticas</b>
	 * 
	 * @param level
	 *            nivel de depuración solicitado
	 * @param clase
	 *            <b>classname</b> de la cual se obtiene la clase
	 * @param formato
	 *            Formato a escribir
	 * @param parametros
	 *            elementos a escribir
	 */
	public static PrintStream outformat(int level, Class<?> clase, String formato, Object... parametros) {
		if (BMdepccg.level >= level) {
			outformat(clase, formato, parametros).flush();
			return out;
		}
		return dummy;
	}

	/**
	 * Formato tipo <b>printf</b> considerando un objeto estándar con mensaje de nivel y clase para <b>System.err</b>
	 * <b>Debe usarse este método en conjunto de operaciones estáticas</b>
	 * 
	 * @param level
	 *            nivel de depuración solicitado
	 * @param clase
	 *            <b>classname</b> de la cual se obtiene la clase
	 * @param formato
	 *            Formato a escribir
	 * @param parametros
	 *            elementos a escribir
	 */
	public static PrintStream errformat(int level, Class<?> clase, String formato, Object... parametros) {
		if (BMdepccg.level >= level) {
			errformat(clase, formato, parametros).flush();
			return err;
		}
		return dummy;
	}

	/**
	 * Formato tipo <b>printf</b> considerando un objeto estándar con clase para <b>System.out</b>
	 * 
	 * @param este
	 *            Objeto de la cual se obtiene la clase
	 * @param formato
	 *            Formato a escribir
	 * @param parametros
	 *            elementos a escribir
	 */
	public static PrintStream outformat(Object este, String formato, Object... parametros) {
		// The prefix is date then time, taken from one Calendar reading so both fields agree.
		String pre = "";
		if (isTime || isDate) {
			myTime = Calendar.getInstance();
			if (isDate) {
				pre += String.format(formatoF, myTime);
			}
			if (isTime) {
				pre += String.format(formatoH, myTime);
			}
		}
		// Rotation only applies to streams opened from a file by this class and only when mSize >
		// 0. Once the file reaches mSize bytes it is deleted and reopened empty, so earlier
		// content is lost.
		if (fout != null) {
			if (mSize > 0) {
				if (fout.length() >= mSize) {
					out.close();
					fout.delete();
					try {
						// If reopening fails, out keeps the closed stream and later writes on it
						// are silently lost.
						PrintStream nuevo = new PrintStream(new FileOutputStream(fout, append));
						// With one shared file, err held the stream just closed and moves along.
						if (err == out) err = nuevo;
						out = nuevo;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The user format is spliced into formatoEntrada before formatting. A '%' inside the class
		// name or the prefix would therefore be read as a format specifier.
		out.format(pre
				+ String.format(formatoEntrada, isLongClassName ? este.getClass().getName() : este.getClass()
						.getSimpleName(), formato), parametros).flush();
		return out;
	}

	/**
	 * Formato tipo <b>printf</b> considerando un objeto estándar con mensaje de nivel y clase para <b>System.err</b>
	 * 
	 * @param este
	 *            Objeto de la cual se obtiene la clase
	 * @param formato
	 *            Formato a escribir
	 * @param parametros
	 *            elementos a escribir
	 */
	public static PrintStream errformat(Object este, String formato, Object... parametros) {
		String pre = "";
		if (isTime || isDate) {
			myTime = Calendar.getInstance();
			if (isDate) {
				pre += String.format(formatoF, myTime);
			}
			if (isTime) {
				pre += String.format(formatoH, myTime);
			}
		}
		if (ferr != null) {
			if (mSize > 0) {
				if (ferr.length() >= mSize) {
					err.close();
					ferr.delete();
					try {
						PrintStream nuevo = new PrintStream(new FileOutputStream(ferr, append));
						if (out == err) out = nuevo;
						err = nuevo;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		err.format(pre
				+ String.format(formatoEntrada, isLongClassName ? este.getClass().getName() : este.getClass()
						.getSimpleName(), formato), parametros).flush();
		return err;
	}

	/**
	 * Formato tipo <b>printf</b> considerando un objeto estándar con mensaje de nivel para <b>System.out</b><br>
	 * <b>Debe usarse en operaciones estáticas</b>
	 * 
	 * @param clase
	 *            <b>classname</b> de la cual se obtiene la clase
	 * @param formato
	 *            Formato a escribir
	 * @param parametros
	 *            elementos a escribir
	 */
	public static PrintStream outformat(Class<?> clase, String formato, Object... parametros) {
		String pre = "";
		if (isTime || isDate) {
			myTime = Calendar.getInstance();
			if (isDate) {
				pre += String.format(formatoF, myTime);
			}
			if (isTime) {
				pre += String.format(formatoH, myTime);
			}
		}
		if (fout != null) {
			if (mSize > 0) {
				if (fout.length() >= mSize) {
					out.close();
					fout.delete();
					try {
						PrintStream nuevo = new PrintStream(new FileOutputStream(fout, append));
						// With one shared file, err held the stream just closed and moves along.
						if (err == out) err = nuevo;
						out = nuevo;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The same as the Object version, but the class is given directly for use from static
		// code.
		out.format(
				pre + String.format(formatoEntrada, isLongClassName ? clase.getName() : clase.getSimpleName(), formato),
				parametros).flush();
		return out;
	}

	/**
	 * Formato tipo <b>printf</b> considerando un objeto estándar con mensaje de nivel para <b>System.err</b><br>
	 * <b>Debe usarse en operaciones estáticas</b>
	 * 
	 * @param clase
	 *            <b>classname</b> de la cual se obtiene la clase
	 * @param formato
	 *            Formato a escribir
	 * @param parametros
	 *            elementos a escribir
	 */
	public static PrintStream errformat(Class<?> clase, String formato, Object... parametros) {
		String pre = "";
		if (isTime || isDate) {
			myTime = Calendar.getInstance();
			if (isDate) {
				pre += String.format(formatoF, myTime);
			}
			if (isTime) {
				pre += String.format(formatoH, myTime);
			}
		}
		if (ferr != null) {
			if (mSize > 0) {
				if (ferr.length() >= mSize) {
					err.close();
					ferr.delete();
					try {
						PrintStream nuevo = new PrintStream(new FileOutputStream(ferr, append));
						if (out == err) out = nuevo;
						err = nuevo;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		err.format(
				pre + String.format(formatoEntrada, isLongClassName ? clase.getName() : clase.getSimpleName(), formato),
				parametros).flush();
		return err;
	}
}
