/*
 * Loading this class fills two shared tables from all BMidentifier and TSAidentifier constants:
 * name to Identifier, and dotted OID string to name.
 */
package org.valtavex.ies.timeStamp;

import java.util.Hashtable;
import java.util.TimeZone;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.Identifier;

public class TSUtil {
	public static final Hashtable<String,Identifier> tsaBMId = new
			Hashtable<String,Identifier>();
	public static final Hashtable<String, String> tsaBMOId2Id = new Hashtable<String, String>();
	
	static {

		// Class loading also sets the default time zone of the whole JVM to GMT, which affects
		// every later date formatting.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT")); 
		
		for (BMidentifier bmid: BMidentifier.values()) {
			tsaBMId.put(bmid.getName(), new MyIdentifier(bmid));
			tsaBMOId2Id.put(bmid.getOID().getId(), bmid.getName());
		}
		// TSA constants are inserted second, so a name or OID they share with a BMidentifier
		// replaces that earlier entry.
		for (TSAidentifier tsaid: TSAidentifier.values()) {
			tsaBMId.put(tsaid.getName(), new MyIdentifier(tsaid));
			tsaBMOId2Id.put(tsaid.getOID().getId(), tsaid.getName());
		}
	}

}
