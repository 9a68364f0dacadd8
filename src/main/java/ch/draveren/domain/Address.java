/*
 * Plain Serializable holder filled field by field through its setters, with no checks or derived
 * values. HealthCenter.fromCursor and getContentValues copy each field to and from its own column,
 * so a field added here is not stored unless both methods copy it too.
 */
package ch.draveren.domain;

import java.io.Serializable;

/**
 * Address of a health center, read from the "address" element of a location. Latitude and
 * longitude place the center on the map and give its distance from the user; they are null until
 * set.
 */
public class Address implements Serializable {

	private static final long serialVersionUID = 2671521945691753783L;

	private String strasse;
	private String plz;
	private String ort;
	private String kantonId;
	/**
	 * Boxed, so a missing coordinate stays null rather than 0.0.
	 */
	private Double latitude;
	private Double longitude;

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

	public String getKantonId() {
		return kantonId;
	}

	public void setKantonId(String kantonId) {
		this.kantonId = kantonId;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

}
