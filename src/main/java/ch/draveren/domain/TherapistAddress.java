/*
 * Serializable holder of a practice's street, postcode, place, kanton and postfach, filled through
 * setters with no checks and serialised with the Therapist that holds it. Kanton and postfach have
 * setters only, so outside code can store them but not read them.
 */
package ch.draveren.domain;

import java.io.Serializable;

/**
 * Practice address of a therapist, read from the "address" element of a therapist. Kanton and
 * postfach are kept as read but not shown anywhere.
 */
public class TherapistAddress implements Serializable {

	private static final long serialVersionUID = -3026239342489546536L;

	private String strasse;
	private String plz;
	private String ort;
	private String kanton;
	private String postfach;

	public String getStrasse() {
		return strasse;
	}

	public void setStrasse(String strasse) {
		this.strasse = strasse;
	}

	public String getPlz() {
		return plz;
	}

	public void setPlz(String plz) {
		this.plz = plz;
	}

	public String getOrt() {
		return ort;
	}

	public void setOrt(String ort) {
		this.ort = ort;
	}

	public void setKanton(String kanton) {
		this.kanton = kanton;
	}

	public void setPostfach(String postfach) {
		this.postfach = postfach;
	}

}
