package org.valtavex.ies.auxiliar.ds;

import java.util.Date;

/**
 * Keeps parallel arrays of serial numbers and dates; index i of sn and time is one signature. Only
 * the first inUse entries are used.
 */
public class SerialNumberAndTime {

	private String[] sn;
	private Date[] time;
	/**
	 * Count of pairs in use. It also serves as the next insert position.
	 */
	private int inUse;
	
	private String[] snValidos;	// Números de serie válidos
	private int[] idxOriginal;// Índice original de cada número de serie válido
	private boolean[] idxValido;	// Marcador de número de serie válido o inválido por índice
	private int contValidos;	// Cantidad de números de serie válidos
	
	/**Crea un par de fecha y número de serie vacío, sin ajustarle una arreglo en específico.
	 */
	public SerialNumberAndTime() {
		// sn and the other arrays stay null until setSerialNumberAndTime is called. insert would
		// fail on an instance built this way.
		inUse = 0;
		contValidos=0;
	}
	
	/**Inicializa la clase que contiene los pares de fecha y número de serie en 2 arreglos
	 * asociados por el índice con tamaño {@code size}
	 */
	public SerialNumberAndTime(int size) {
		sn = new String[size];
		time = new Date[size];
		idxOriginal = new int[size];
		idxValido = new boolean[size];
		inUse = 0;
		contValidos=0;
	}
	
	/**Añade el par de {@code sn} y {@code time} al registro.
	 */
	public void insert(String sn, Date time) {
		boolean snValido=true;
		// Once the capacity given to the constructor is reached, further pairs are silently
		// dropped.
		if(inUse >= this.sn.length) {
			return;
		}
		//check if serialNumber is valid
		char[] arraux = sn.toCharArray();
		// A serial number is valid only if it has exactly 20 characters, all of them ASCII digits
		// 0-9. For example, "00000000000000000123" is valid and "123" is not.
		if(arraux.length == 20) {	//Serial Numbers have fixed length of 20 digits
			for(char car: arraux) {
				//If any digit is not a valid digit then it is an invalid serial number
				if(car!='0'&&car!='1'&&car!='2'&&car!='3'&&car!='4'&&car!='5'
				&&car!='6'&&car!='7'&&car!='8'&&car!='9') {
					snValido=false;
					break;
				}
			}
		}
		else {
			snValido=false;
		}
		idxValido[inUse] = snValido;
		if(snValido) {
			// idxOriginal lists the positions of valid entries in insertion order; contValidos is how
			// many there are.
			idxOriginal[contValidos++]=inUse;
		}
		//agrega los valores al registro
		this.sn[inUse] = sn;
		this.time[inUse] = time;
		inUse++;
	}
	
	/**Indica si {@code sn} se encuentra en el registro
	 */
	 public boolean isThere(String sn) {
		 for(int i = 0; i < inUse; i++) {
			 // compareTo throws if a stored or searched serial number is null.
			 if(this.sn[i].compareTo(sn) == 0) {
				 return true;
			 }
		 }
		return false;
	 }
	 /**Obtiene la fecha correspondiente al número de serie {@code sn}
	 * de la firma registrada
	 * @return la fecha, o {@code null} en caso de no encontrar el número de serie {@code sn}
	 */
	 public Date getTime(String sn) {
		 if(inUse <= 0) {
			 return null;
		 }
		 int i;
		 // Linear search that returns the first match, so when a serial number repeats, the
		 // earliest date wins.
		 for(i = 0; i < inUse && this.sn[i].compareTo(sn) != 0; i++);
		 if(i >= inUse) {
			 return null;
		 }
		 return time[i];
	 }
	 
	 /**Obtiene la fecha correspondiente al número de serie {@code sn}
	 * de la firma registrada y lo saca de los pares en uso.
	 * @return la fecha, o {@code null} en caso de no encontrar el número de serie {@code sn}
	 */
	 public Date popTime(String sn) {
		 if(inUse <= 0) {
			 return null;
		 }
		 int i;
		 for(i = 0; i < inUse && this.sn[i].compareTo(sn) != 0; i++);
		 if(i >= inUse) {
			 return null;
		 }
		 
		 Date ret = time[i];
		 // The pair is swapped out of the in-use range rather than deleted. Array sizes stay the
		 // same, and the order of the remaining pairs changes.
		 --inUse;
		 // mueve el par encontrado al final de los pares en uso
		 Date tmpt = time[i]; time[i] = time[inUse]; time[inUse] = tmpt;
		 String tmps = this.sn[i]; this.sn[i] = this.sn[inUse]; this.sn[inUse] = tmps;
		 // la marca de validez acompaña a su par, y los válidos se cuentan solo entre los pares en uso
		 boolean tmpv = idxValido[i]; idxValido[i] = idxValido[inUse]; idxValido[inUse] = tmpv;
		 contValidos = 0;
		 for(int j = 0; j < inUse; j++) {
			 if(idxValido[j]) {
				 idxOriginal[contValidos++] = j;
			 }
		 }
		 
		 return ret;
		}
	 
	 /**Reemplaza el registro de fechas y números de serie
	  *  con los valores de {@code sn} y {@code time}; si sus longitudes difieren no hace nada.
	  */
	 public void setSerialNumberAndTime(String[] sn, Date[] time) {
		 // Arrays of different length are ignored without error, and the previous state is kept.
		 if(sn.length != time.length) {
			 return;
		 }
		 // The arrays are stored as given, not copied, so later changes by the caller show up
		 // here.
		 this.sn = sn;
		 this.time = time;
		 inUse = sn.length;
		 //modifica los valores de la instancia para todas las firmas
		 idxOriginal = new int[sn.length];
		 idxValido = new boolean[sn.length];
		 contValidos = 0;
		 //revisa todos los dígitos
		 for(int i = 0; i < sn.length; ++i) {
			//check if serialNumber is valid
			 boolean snValido=true;
			char[] arraux = sn[i].toCharArray();
			if(arraux.length == 20) {	//Serial Numbers have fixed length of 20 digits
				for(char car: arraux) {
					//if one digit is not a valid digit the SN is no longer valid
					if(car!='0'&&car!='1'&&car!='2'&&car!='3'&&car!='4'&&car!='5'
					&&car!='6'&&car!='7'&&car!='8'&&car!='9') {
						snValido=false;
						break;
					}
				}
			}
			else {
				snValido=false;
			}
			idxValido[i] = snValido;
			if(snValido) {
				idxOriginal[contValidos++]=i;
			}
		 }
	 }

	 /**Obtiene el tamaño del registro interno de números de serie.
	 * @return el tamaño del arreglo {@code sn}.
	 */
	 public int getSize() {
		 // Returns the capacity, not the number in use, so it can differ from getInUse after
		 // popTime or a partial insert.
		 return sn.length;
	 }
	 
	 /**Obtiene un arreglo que contiene todos los números de serie.
	 * @return el arreglo {@code sn}.
	 */
	 public String[] getSNs() {
		 return sn;
	 }
	 
	 /**Obtiene un arreglo booleano que indica si un cierto índice es un número
	  * de serie válido.
	 * @return un arreglo booleano donde ver cada número válido en este documento.
	 */
	 public boolean[] getValidIdx() {
		 return idxValido;
	 }
	 
	 /**Obtiene un arreglo de números de serie válidos.
	 * @return los números de serie válidos.
	 */
	 public String[] getValidSNs() {
		 // The array is rebuilt on every call from the first contValidos indices, keeping the original
		 // order.
		 snValidos = new String[contValidos];
		for(int i = 0; i < snValidos.length; i++) {
			 snValidos[i] = sn[idxOriginal[i]];
		 }
		return snValidos;
	 }
	 
	 /**Obtiene el tamaño de números de serie actualmente en uso.
	 * @return la número de pares de fecha y número de serie en {@code sn}.
	 */
	 public int getInUse() {
		 return inUse;
	 }
}
