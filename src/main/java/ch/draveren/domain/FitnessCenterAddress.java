/*
 * Serializable holder of street, postcode and place, set through setters with no checks. It has no
 * coordinates either, so nothing here can place the center on a map or give its distance.
 */
package ch.draveren.domain;

import java.io.Serializable;

/**
 * Address of a fitness center, read from its "address" element. Unlike the other addresses it has
 * no kanton.
 */
public class FitnessCenterAddress implements Serializable {

	private static final long serialVersionUID = -172237242060633201L;

	private String strasse;
	private String plz;
	private String ort;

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

}
