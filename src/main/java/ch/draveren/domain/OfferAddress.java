/*
 * Serializable holder of an offer's postcode, place, kanton id and coordinates, set through
 * setters with no checks. Unlike Address it has no street, and its coordinates are 0.0 rather than
 * null when absent, so a missing position and one at 0.0, 0.0 hold the same values.
 */
package ch.draveren.domain;

import java.io.Serializable;

/**
 * Location of an offer, read from the "address" element of an offer. Latitude and longitude are
 * 0.0 when the XML gives no coordinates.
 */
public class OfferAddress implements Serializable {

	private static final long serialVersionUID = -2875293200062377941L;

	private String plz;
	private String ort;
	private String kantonId;
	private Double latitude;
	private Double longitude;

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
