/*
 * Time units in declaration order from shortest, second, to longest, year.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate;

public enum UnitTime {
	second,
	minute,
	hour,
	day,
	week,
	month,
	year
}
