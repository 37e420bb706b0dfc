/*
 * Holds two shared lookup tables for X.500 name attributes: DefaultSymbols maps an attribute OID
 * to the label shown for it, and DefaultLookUp maps a lowercase attribute name to its OID. It also
 * holds the names of the GeneralName kinds and a fixed name style. The static block fills both
 * tables once, when the class loads. relabelSymbols then rewrites DefaultSymbols in place, so any
 * code that reads the table afterwards sees the new labels.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class LabelBMc {

/**
 * OID-to-label table; it is public and mutable, and relabelSymbols replaces or adds entries in it
 * at run time.
 */
public final static Hashtable<ASN1ObjectIdentifier, String> 	DefaultSymbols=new Hashtable<ASN1ObjectIdentifier, String>();
/**
 * Nine display names whose order matches the GeneralName tag numbers 0 to 8, so an index here is a
 * tag number.
 */
public final static String[] 									taggedNameBMc={"other name","RFC822","DNS","x400 address","directory","EDI party","URI","IP address","registered ID"};
/**
 * Name-to-OID table; every key is lowercase because relabelSymbols lowercases incoming keys before
 * looking them up, so any new key must be added in lowercase.
 */
public final static Hashtable<String,ASN1ObjectIdentifier>		DefaultLookUp=new Hashtable<String, ASN1ObjectIdentifier>();
private final static X500NameStyle 								myOwnStyle;

static{
	myOwnStyle=BMcStyle.INSTANCE;
	DefaultSymbols.put(BCStyle.C,"C");
	DefaultSymbols.put(BCStyle.O,"O");
	DefaultSymbols.put(BCStyle.T,"T");
	DefaultSymbols.put(BCStyle.OU,"OU");
	DefaultSymbols.put(BCStyle.CN,"CN");
	DefaultSymbols.put(BCStyle.L,"L");
	DefaultSymbols.put(BCStyle.ST,"ST");
	DefaultSymbols.put(BCStyle.SERIALNUMBER,"SERIALNUMBER");
	// BCStyle.EmailAddress and BCStyle.E are the same OID, so the "e" and "emailaddress" lookups
	// below relabel this entry.
	DefaultSymbols.put(BCStyle.EmailAddress,"E");
	DefaultSymbols.put(BCStyle.DC,"DC");
	DefaultSymbols.put(BCStyle.UID,"UID");
	DefaultSymbols.put(BCStyle.STREET,"STREET");
	DefaultSymbols.put(BCStyle.SURNAME,"SURNAME");
	DefaultSymbols.put(BCStyle.GIVENNAME,"GIVENNAME");
	DefaultSymbols.put(BCStyle.INITIALS,"INITIALS");
	DefaultSymbols.put(BCStyle.GENERATION,"GENERATION");
	DefaultSymbols.put(BCStyle.UnstructuredAddress,"unstructuredAddress");
	DefaultSymbols.put(BCStyle.UnstructuredName,"unstructuredName");
	DefaultSymbols.put(BCStyle.UNIQUE_IDENTIFIER,"UniqueIdentifier");
	DefaultSymbols.put(BCStyle.DN_QUALIFIER,"DN");
	DefaultSymbols.put(BCStyle.PSEUDONYM,"Pseudonym");
	DefaultSymbols.put(BCStyle.POSTAL_ADDRESS,"PostalAddress");
	DefaultSymbols.put(BCStyle.NAME_AT_BIRTH,"NameAtBirth");
	DefaultSymbols.put(BCStyle.COUNTRY_OF_CITIZENSHIP,"CountryOfCitizenship");
	DefaultSymbols.put(BCStyle.COUNTRY_OF_RESIDENCE,"CountryOfResidence");
	DefaultSymbols.put(BCStyle.GENDER,"Gender");
	DefaultSymbols.put(BCStyle.PLACE_OF_BIRTH,"PlaceOfBirth");
	DefaultSymbols.put(BCStyle.DATE_OF_BIRTH,"DateOfBirth");
	DefaultSymbols.put(BCStyle.POSTAL_CODE,"PostalCode");
	DefaultSymbols.put(BCStyle.BUSINESS_CATEGORY,"BusinessCategory");
	DefaultSymbols.put(BCStyle.TELEPHONE_NUMBER,"TelephoneNumber");
	DefaultSymbols.put(BCStyle.NAME,"Name");
	
	// Several names share one OID ("sn" and "serialnumber", "e" and "emailaddress"), so relabeling
	// through either name changes the same label.
	DefaultLookUp.put("c", BCStyle.C);
	DefaultLookUp.put("o", BCStyle.O);
	DefaultLookUp.put("t", BCStyle.T);
	DefaultLookUp.put("ou", BCStyle.OU);
	DefaultLookUp.put("cn", BCStyle.CN);
	DefaultLookUp.put("l", BCStyle.L);
	DefaultLookUp.put("st", BCStyle.ST);
	DefaultLookUp.put("sn", BCStyle.SERIALNUMBER);
	DefaultLookUp.put("serialnumber", BCStyle.SERIALNUMBER);
	DefaultLookUp.put("street", BCStyle.STREET);
	DefaultLookUp.put("emailaddress", BCStyle.E);
	DefaultLookUp.put("dc", BCStyle.DC);
	DefaultLookUp.put("e", BCStyle.E);
	DefaultLookUp.put("uid", BCStyle.UID);
	DefaultLookUp.put("surname", BCStyle.SURNAME);
	DefaultLookUp.put("givenname", BCStyle.GIVENNAME);
	DefaultLookUp.put("initials", BCStyle.INITIALS);
	DefaultLookUp.put("generation", BCStyle.GENERATION);
	DefaultLookUp.put("unstructuredaddress", BCStyle.UnstructuredAddress);
	DefaultLookUp.put("unstructuredname", BCStyle.UnstructuredName);
	DefaultLookUp.put("uniqueidentifier", BCStyle.UNIQUE_IDENTIFIER);
	DefaultLookUp.put("dn", BCStyle.DN_QUALIFIER);
	DefaultLookUp.put("pseudonym", BCStyle.PSEUDONYM);
	DefaultLookUp.put("postaladdress", BCStyle.POSTAL_ADDRESS);
	DefaultLookUp.put("nameofbirth", BCStyle.NAME_AT_BIRTH);
	DefaultLookUp.put("countryofcitizenship", BCStyle.COUNTRY_OF_CITIZENSHIP);
	DefaultLookUp.put("countryofresidence", BCStyle.COUNTRY_OF_RESIDENCE);
	DefaultLookUp.put("gender", BCStyle.GENDER);
	DefaultLookUp.put("placeofbirth", BCStyle.PLACE_OF_BIRTH);
	DefaultLookUp.put("dateofbirth", BCStyle.DATE_OF_BIRTH);
	DefaultLookUp.put("postalcode", BCStyle.POSTAL_CODE);
	DefaultLookUp.put("businesscategory", BCStyle.BUSINESS_CATEGORY);
	DefaultLookUp.put("telephonenumber", BCStyle.TELEPHONE_NUMBER);
	DefaultLookUp.put("name", BCStyle.NAME);
}
/**
 * Only static members exist, so instances are never needed.
 */
private LabelBMc(){}
public static X500NameStyle getStyle(){return(myOwnStyle);}
public static void relabelSymbols(Map<String, String> myLabel){
	Iterator<Map.Entry<String, String>> myEntry;
	Map.Entry<String,String> 			oneEntry;
	
	for(myEntry=myLabel.entrySet().iterator();myEntry.hasNext();){
		oneEntry=myEntry.next();
		// Las claves conocidas se resuelven por nombre; las demás se interpretan como OID.
		if(DefaultLookUp.containsKey(oneEntry.getKey().toLowerCase()))DefaultSymbols.put(DefaultLookUp.get(oneEntry.getKey().toLowerCase()), oneEntry.getValue());
		else{
			// ASN1ObjectIdentifier rejects a string that is not a valid OID with
			// IllegalArgumentException; entries processed before that point stay applied.
			ASN1ObjectIdentifier nuevo=new ASN1ObjectIdentifier(oneEntry.getKey());
			DefaultSymbols.put(nuevo, oneEntry.getValue());
		}
	}
	
}}
