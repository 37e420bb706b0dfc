/*
 * Manages one log file: each format call writes one entry, optionally prefixed with date, time and
 * calling class, flushes it, then checks the file's size. When maxLen is non-negative and reached,
 * the stream is closed, the file is optionally shifted into numbered backups name.000, name.001
 * and so on, and a new stream is opened on the original path. Level-taking overloads compare
 * against the configured level and return the shared dummy stream for dropped entries.
 * MultipleDepccg creates instances and changes their settings through the setters.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Calendar;

class OneDepccg {
	private File        idF;
	private PrintStream idPS;
	
	private boolean append;
	private boolean rotate;
	private int     maxRot;
	private long    maxLen;
	private boolean wD;
	private boolean wT;
	private int     level;
	private boolean wLCN;
	
	/**
	 * Backups currently in use; bounded by the stored maxRot and used as the start of the renaming
	 * loop.
	 */
	private int     count = 0;
	
	/**
	 * Shared by all instances and refreshed on each entry that needs a date or time.
	 */
	private static Calendar myTime;
	
	/**
	 * %tF prints year-month-day, %tT hour:minute:second and %tL milliseconds; %1$ makes each read
	 * the single Calendar argument.
	 */
	private static String formatoF = "%1$tF ";
	private static String formatoH = "%1$tT.%1$tL ";
	/**
	 * The caller's format string is inserted as text, so its specifiers are filled by the outer
	 * format: class Foo with "n=%d" and 7 gives "[Foo]> n=7 ".
	 */
	private static String formatoEntrada = "[%s]> %s ";

	/**
	 * Shared by dropped entries, unknown keys and failed reopens, so it is never closed here.
	 */
	public static PrintStream dummy =  new MyDummyPrintStream(new MyDummyOutputStream());

	public OneDepccg(File f, PrintStream ps, boolean append, boolean rotate, int maxRot,  long maxLen) {
	        this(f, ps, append, rotate, maxRot, maxLen, true, true              , BMdepccg.PESADO, false);
	}
	public OneDepccg(File f, PrintStream ps, boolean append, boolean rotate, int maxRot,  long maxLen
	    		            , boolean wD, boolean wT, int level, boolean wLCN)
    { 		
    	idF         = f     ;
    	idPS        = ps    ;
		this.append = append;
		this.rotate = rotate;
		// Stored one less than given, as setMaxRot does.
		this.maxRot = maxRot-1;
		this.maxLen = maxLen;
		this.wD     = wD    ;
		this.wT     = wT    ;
		this.level  = level ;
		this.wLCN   = wLCN  ;
	}

	public PrintStream format(int level, Class<?> clase, String formato, Object... parametros) {
		// A higher configured level lets more through: with level 3, entries of level 1 to 3 are
		// written and level 4 gets dummy.
		if (this.level >= level) {
			format(clase, formato, parametros);
				         // Read after the write, so it is the new stream if this entry triggered a
				         // reopen.
				         return idPS;                     }
		else             return dummy               ;
	}
	
	public PrintStream format(String formato, Object... parametros) {
		String pre = "";
		
		if (wT || wD) {
			myTime = Calendar.getInstance();
			if (wD ) pre += String.format(formatoF, myTime);
			if (wT ) pre += String.format(formatoH, myTime);
		}
			
		// Flushed at once so idF.length() sees the entry; the size is checked after writing, so a
		// file can exceed maxLen by its last entry.
		idPS.format(pre + ">" + formato, parametros).flush();
		// A negative maxLen disables the limit; 0 reopens after every entry.
		if (maxLen >= 0 && idF.length() >= maxLen) {
			if (!idPS.equals(dummy)) idPS.close();

			if (rotate) { 
				// Se recorren los respaldos (.000 -> .001 ...) y el archivo actual pasa a ser .000
				for (int i=count-1; 0<=i; i--) {
					// Runs from the highest index down so each target name is freed first. With
					// maxRot 3 (stored 2): the first rotation only renames the file to .000; the
					// second moves .000 to .001; later ones move .001 to .002 and .000 to .001,
					// keeping at most three backups.
					File f = new File(String.format("%s.%03d"   ,   idF.getAbsolutePath(), i  ));
					File g = new File(String.format("%s.%03d"   ,   idF.getAbsolutePath(), i+1));
			
					if ( g.exists() ) g.delete();
					f.renameTo(g);
				}
				// Counter grows by one per rotation until maxRot, then stays there.
				if (count < maxRot) count++;
				String name = idF.getAbsolutePath() ;
				File   f    = new File(String.format("%s.%03d" , name,  0))               ;
				idF.renameTo(f);
				idF = new File(name);
			}
			try {
				// PrintStream(File) creates or truncates the file, so without rotation the log
				// restarts empty once it reaches maxLen.
				idPS = new PrintStream(idF);
			} catch (FileNotFoundException e) {
				System.err.format("Error al intentar abrir el archivo <<%s>> para el registro. Error: <<%s>>",
						          idF.getAbsolutePath(), e.getMessage()).println();
				e.printStackTrace();				
				// After a failed reopen later entries go to dummy and are discarded.
				idPS = dummy;
			}
		}
		return idPS;
	}

	public PrintStream format(Class<?> clase, String formato, Object... parametros) {
		String pre = "";
		
		if (wT || wD) {
			myTime = Calendar.getInstance();
			if (wD ) pre += String.format(formatoF, myTime);
			if (wT ) pre += String.format(formatoH, myTime);
		}

		idPS.format(pre + String.format(formatoEntrada
		          , wLCN? clase.getName(): clase.getSimpleName(), formato)
		                  , parametros).flush();
		
		if (maxLen >= 0 && idF.length() >= maxLen) {
			if (!idPS.equals(dummy)) idPS.close();

			if (rotate) { 
				// Here count rises before the shift; with stored maxRot 2 the first rotation tries
				// to move a missing .000, whose renameTo just returns false, and later rotations
				// keep the same three backups.
				if (count<maxRot) count++;
				for (int i=count-1; 0<=i; i--) {
					File f = new File(String.format("%s.%03d"   ,   idF.getAbsolutePath(), i  ));
					File g = new File(String.format("%s.%03d"   ,   idF.getAbsolutePath(), i+1));
	
					if ( g.exists() ) g.delete();
					f.renameTo(g);
				}
				String name = idF.getAbsolutePath() ;
				File   f    = new File(String.format("%s.%03d" , name,  0))               ;
				idF.renameTo(f);
				idF    = new File(name);					
			}

			try {
				idPS = new PrintStream(idF);				
			} catch (FileNotFoundException e) {
				System.err.format("Error al intentar abrir el archivo <<%s>> para el registro de <<%s>>. Error: <<%s>>",
						          idF.getAbsolutePath(), clase.getName(), e.getMessage()).println();
				e.printStackTrace();
				idPS = dummy;
			}
		}
		return idPS;
	}

	public PrintStream format(int level, Object este, String formato, Object... parametros) {
		if (this.level >= level) {
			format(este, formato, parametros);
		                 return idPS;                     }
		else             return dummy               ;		
	}

	public PrintStream format(Object este, String formato, Object... parametros) {
		// Uses the runtime class, so a null este throws NullPointerException.
		return         format(este.getClass(), formato, parametros);
	}
	
	public File getF() {
		return  idF;}
	
	public PrintStream getPS() {
	return			idPS; }
	
	public boolean getAppend() {	
		return			append; }
	
	public boolean getRotate() {
	return			rotate; }
	
	public int getMaxRot() {	
	return			maxRot; }
	
	public long getMaxLen() {	
	return			maxLen; }
	
	public boolean getWD() { 
	return			wD;     }
	
	public boolean getWT() { 
	return			wT;     }
	
	public int getL() { 
	return			level;  }

	public boolean getWLCN() { 
	return 		    wLCN;   }
	
	public void setAppend(boolean append) { 
		this.append = append; }
		
	public void setRotate(boolean rotate) { 
		this.rotate = rotate; }
		
	public void setMaxRot(int maxRot)     { 
		// Stores one less, like the constructor, and getMaxRot returns the stored value: setting 3
		// then reading gives 2.
		this.maxRot = maxRot-1; }
		
	public void setMaxLen(long maxLen)    { 
		this.maxLen = maxLen; }
	
	public void setWD(boolean wD)         { 
		this.wD     = wD    ; }
	
	public void setWT(boolean wT)         {
		this.wT     = wT    ; }

	public void setL(int level)           {
		this.level  = level ; }

	public void setWLCN(boolean wLCN)     {
		this.wLCN   = wLCN  ; }
	
	
}
