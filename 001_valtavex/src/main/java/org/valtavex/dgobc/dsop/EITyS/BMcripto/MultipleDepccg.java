/*
 * Keeps a registry of open log files, each held in a OneDepccg that owns its PrintStream, size
 * limit, rotation and prefix settings. Files are registered with add, tuned with set, written with
 * format and closed with remove. A file added by name is found only through the String overloads,
 * and one added as a File only through the File overloads, because the two kinds live in separate
 * maps. Every lookup that misses returns the dummy stream instead of null, so a call such as
 * format(...).println() needs no check. The size helpers turn unit counts into byte limits for
 * maxLen.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * Multiple depuración a archivos
 *
 * Se ocupa de manejar múltiples archivos de registro de operaciones (logs)
 *
 */
public class MultipleDepccg {
	
	/**
	 * Keyed by the exact string given to add(String); the path is not normalised, so "a.log" and
	 * "./a.log" are separate entries.
	 */
	private HashMap<String, OneDepccg> idByName = new HashMap<String, OneDepccg>();
	/**
	 * Keyed by File, whose equality compares abstract pathnames, so two File objects with the same
	 * path text find the same entry.
	 */
	private HashMap<File, OneDepccg> idByFile = new HashMap<File, OneDepccg>();
	/**
	 * Returned by every lookup that misses; with the default constructor it is OneDepccg.dummy,
	 * which discards what is written to it.
	 */
	private PrintStream dummy;
	/**
	 * Se evitan problemas al imprimir sin tener que estar haciendo comprobaciones
	 * */
	
/* Definiciones para poder manejar las unidades generalmente usadas */
	
	public static long Kbyte(int n) { return n*1024L         ; }
	
	/**
	 * The long literal makes the product long from the first multiplication; Mbyte(5) =
	 * 5*1024*1024 = 5242880.
	 */
	public static long Mbyte(int n) { return n*1024L*1024     ; }
	
	/**
	 * Gbyte(4) = 4294967296, which would not fit in an int.
	 */
	public static long Gbyte(int n) { return n*1024L*1024*1024; }
	
	/**
	 * Tbyte(1) = 1099511627776.
	 */
	public static long Tbyte(int n) { return n*1024L*1024*1024*1024; }

	/**
	 * Unknown keys then get a stream that throws its output away.
	 */
	public MultipleDepccg() { this(OneDepccg.dummy);                 }
	public MultipleDepccg(PrintStream dummy) {
	          this.dummy = dummy                                     ; }
	
/* Definiciones para llaves de String o Identificación simbólica del archivo */
	
	/**
	 * Permiten definir parámetros
	 * 
	 */
	public void set(String name)              { set(name, false, 0, -1); }
	/**
	 * Default maxLen -1 disables rotation by size; timestamps on, level PESADO, short class names.
	 */
	public void set(String name, boolean rotate, int maxRot,    int maxLen)
	                                            { set(name, rotate,
	                                    maxRot, maxLen, true, true
	                              , BMdepccg.PESADO, false); }
	/**
	 * Only changes an already registered entry; an unknown name is silently ignored. maxRot is
	 * stored minus one, as the constructor does.
	 */
	public void set(String name, boolean rotate,
	                                     int maxRot,    long maxLen
              , boolean wD              , boolean wT, int level
              , boolean wLCN)
	{
		// Values go straight into the existing entry and apply from its next format call; the open
		// stream and its append mode stay as they are.
		OneDepccg aux = idByName.get(name);
		
		if (aux != null)
		{
			aux.setRotate(rotate);
			aux.setMaxRot(maxRot);
			aux.setMaxLen(maxLen);
			aux.setWD(wD);
			aux.setWT(wT);
			aux.setL(level);
			aux.setWLCN(wLCN);
		}
	}
	
	/**
	 * Permiten definir parámetros
	 * 
	 */
	public void set(java.io.File f)                 {  set(f, false, 0, -1L); }
	/**
	 * Same defaults as the String form: timestamps on, level BMdepccg.PESADO, short class names.
	 */
	public void set(java.io.File f, boolean rotate, int maxRot,     long maxLen)
	                                     { set(f, rotate, maxRot, maxLen, true, true
	                        , BMdepccg.PESADO, false); }	
	public void set(java.io.File f, boolean rotate, int maxRot,  long maxLen
	     , boolean wD            , boolean wT , int level
	     , boolean wLCN)
	{
		// As with set(String), a File that was never added is ignored.
		OneDepccg aux = idByFile.get(f);
	
		if (aux != null)
		{
			aux.setRotate(rotate);
			aux.setMaxRot(maxRot);
			aux.setMaxLen(maxLen);
			aux.setWD(wD);
			aux.setWT(wT);
			aux.setL(level);
			aux.setWLCN(wLCN);
		}
	}

	/**
	 * Permiten agregar nuevos archivos
	 * 
	 */
	public void add(String name) throws FileNotFoundException
	                                                        {  add(name, true ) ; }
	/**
	 * The one-argument add appends, so earlier entries survive a restart; append false truncates
	 * the file when it is opened.
	 */
	public void add(String name, boolean append)         throws FileNotFoundException
	                                                         { add(name, append, false, 0, -1L           ) ; }
	/**
	 * maxLen is a byte count compared with File.length(); the Kbyte to Tbyte helpers give
	 * convenient values.
	 */
	public void add(String name, boolean append, boolean rotate, int  maxRot,  long maxLen)        
	                                                         throws FileNotFoundException
	                                                         { add(name, append, rotate, maxRot, maxLen, true, true
	                                                                                   , BMdepccg.PESADO,   false); }
	public void add(String name, boolean append, boolean rotate, int maxRot,  long  maxLen
	                                           , boolean wD    , boolean wT ,  int level, boolean wLCN)
	                                                       throws FileNotFoundException
	{
		File f;
		PrintStream ps;
		
		f  = new File(name)                       ;
		// The file is opened here, so an unwritable path throws FileNotFoundException before the
		// put and leaves the map unchanged.
		ps = new PrintStream(new FileOutputStream(f, append));
		// The File built from the name is kept by the entry for size checks and rotation.
		idByName.put(name, new OneDepccg(f, ps       , append, rotate, maxRot, maxLen, wD, wT, level, wLCN));
	}
	
	public void add(java.io.File f)                    throws FileNotFoundException
	                                                        {  add(f, true)                         ; }
	public void add(java.io.File f, boolean append)    throws FileNotFoundException
	                                                        { add(f , append, false, 0, -1L) ; }
	public void add(java.io.File f, boolean append, boolean rotate, int maxRot,  long maxLen)   
	                                                         throws FileNotFoundException
	                                                        { add(f      , append, rotate, maxRot, maxLen, true, true,
	                                                                          BMdepccg.PESADO, false); }
	public void add(java.io.File f, boolean append, boolean rotate, int maxRot,  long maxLen
	                              , boolean wD    , boolean wT , int level, boolean wLCN)
	                                          throws FileNotFoundException
	{
		PrintStream ps;
		
		// Same opening rule as add(String): a failure throws before anything is stored.
		ps       = new PrintStream(new FileOutputStream(f, append));
		idByFile.put(f, new OneDepccg(f, ps       , append, rotate, maxRot, maxLen, wD, wT, level, wLCN));
	}
	
	/**
	 * Permiten saber si algún archivo ya fue fijado previamente
	 * 
	 */
	public boolean has(String file)        {
		       // Checks only the name map; has(File) answers separately for the same path.
		       return idByName.containsKey(file)  ; }
	public boolean has(java.io.File file) {
		       return idByFile.containsKey(file); }
	
	/**
	 * Permiten ejecutar un close (cerrar) a archivos que hayan sido abiertos y sean ya no necesarios
	 * 
	 */
	public void remove(String name)        {
		// Closes the entry's current stream, which may be one reopened after rotation; an unknown
		// name is a no-op.
		OneDepccg od = idByName.remove(name)      ;
		if (od != null) od.getPS().close() ; }
	public void remove(java.io.File f)    {
		OneDepccg od = idByFile.remove(f)   ;
		if (od != null) od.getPS().close() ; }

	/**
	 * Permiten formatear para imprimir en el archivo indicado
	 * 
	 */
	public PrintStream format(String name, int level, Object este, String formato, Object... parametros)
	{
		// Level overloads write only when the entry's configured level is at least the given
		// level; otherwise the returned stream is OneDepccg.dummy.
		OneDepccg od = idByName.get(name);
		
		if (od == null) return dummy             ;
		else            return od.format(level, este, formato, parametros);
	}
	public PrintStream format(String name, int level, Class<?> clase, String formato, Object... parametros)
	{
		OneDepccg od = idByName.get(name);
		
		if (od == null) return dummy             ;
		else            return od.format(level, clase, formato, parametros);
	}
	
	/**
	 * Without a level the entry is always written; the class of este is used for the bracketed
	 * prefix.
	 */
	public PrintStream format(String name,            Object este, String formato, Object... parametros)
	{
		OneDepccg od = idByName.get(name);
		
		if (od == null) return dummy             ;
		else            return od.format(este, formato, parametros);
	}
	public PrintStream format(String name,            Class<?> clase, String formato, Object... parametros)
	{
		OneDepccg od = idByName.get(name);
		
		if (od == null) return dummy             ;
		else            return od.format(clase, formato, parametros);
	}
	
	/**
	 * Without a class the entry gets only the optional date and time followed by ">".
	 */
	public PrintStream format(String name,                            String formato, Object... parametros) {
		OneDepccg od = idByName.get(name);
		
		if (od == null) return dummy             ;
		else            return od.format(formato, parametros);
	}
	
	/**
	 * Permiten obtener el flujo de impresión de un archivo
	 * 
	 */
	public PrintStream getPS(String name)        {
		// Gives the stream current at this moment; a size-triggered reopen inside OneDepccg.format
		// closes it and installs a new one, so fetch it again after logging.
		OneDepccg od = idByName.get(name);

		if (od == null) return dummy             ;
		else            return od.getPS();
	}
	
	/**
	 * Permiten formatear para imprimir en el archivo indicado
	 * 
	 */
	public PrintStream format(java.io.File f, int level, Object este, String formato, Object... parametros) {
		// The File-keyed overloads mirror the String-keyed ones, looking in the other map.
		OneDepccg od = idByFile.get(f);
		  
		if (od == null) return dummy             ;
		else            return od.format(level, este, formato, parametros);
	}
	public PrintStream format(java.io.File f, int level, Class<?> clase, String formato, Object... parametros) {
		OneDepccg od = idByFile.get(f);
		  
		if (od == null) return dummy             ;
		else            return od.format(level, clase, formato, parametros);
	}
	
	public PrintStream format(java.io.File f,            Object este, String formato, Object... parametros) {
		OneDepccg od = idByFile.get(f);
			  
		if (od == null) return dummy             ;
		else            return od.format(este, formato, parametros);
	}
	public PrintStream format(java.io.File f,            Class<?> clase, String formato, Object... parametros) {
		OneDepccg od = idByFile.get(f);
		  
		if (od == null) return dummy             ;
		else            return od.format(clase, formato, parametros);
	}	

	public PrintStream format(java.io.File f,                               String formato, Object... parametros) {
			OneDepccg od = idByFile.get(f);
		
			if (od == null) return dummy             ;
			else            return od.format(formato, parametros);
	}
	
	/**
	 * Same rule as getPS(String): the stream can be replaced by a later rotation.
	 */
	public PrintStream getPS(java.io.File f)     {
		OneDepccg od = idByFile.get(f);
		  	
		if (od == null) return dummy             ;
		else    		return od.getPS();
	}	
}
