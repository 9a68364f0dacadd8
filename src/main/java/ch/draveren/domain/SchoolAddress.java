/*
 * Serializable holder of a school's street, postcode, place and kanton, filled through setters
 * with no checks; it is serialised along with the DanceInstructor that holds it. The kanton has
 * only a setter, so outside code cannot read it back.
 */
package ch.draveren.domain;

import java.io.Serializable;

/**
 * Address of a dance school, read from the "schule_address" element of a dance instructor. The
 * kanton is kept as read but not shown anywhere.
 */
public class SchoolAddress implements Serializable {

	private static final long serialVersionUID = 3102228744887297882L;

	private String strasse;
	private String plz;
	private String ort;
	private String kanton;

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

}
