/*
 * Holds one center and moves it between the health_centers table and the screens. getContentValues
 * flattens the center with its Address and Agenturleiter into one row, and fromCursor rebuilds all
 * three from a row, so the KEY_ constants must match the table's columns and both methods must
 * list the same ones. Status and distance live only in memory: they never reach the row and are
 * null after fromCursor. Neither method moves or closes the cursor; the caller positions it on a
 * row first.
 */
package ch.draveren.domain;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * Health center or agency record, serialised as a whole. The KEY_ constants are the column names
 * of the health_centers table, read by fromCursor and written by getContentValues. Type 1 is a
 * health center; every other type is an agency, whose contact person is the Agenturleiter.
 */
public class HealthCenter implements Serializable {

	private static final long serialVersionUID = 5923381637407702158L;

	/**
	 * Holds the center's object id, which is distinct from the table's local _id.
	 */
	private static final String KEY_ID = "object_id";

	private static final String KEY_TYPE = "type";
	private static final String KEY_TELEPHONE = "telephone";
	private static final String KEY_FAX = "fax";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_LINK = "link";
	private static final String KEY_NAME = "name";
	private static final String KEY_NAME2 = "name2";
	private static final String KEY_OPEN_HOURS = "openHours";
	private static final String KEY_MEDICAL_OFFER = "medicalOffer";
	private static final String KEY_THERAPEUTIC_OFFER = "therapeuticOffer";

	/**
	 * Address columns, flattened into the same row as the center.
	 */
	private static final String KEY_STRASSE = "strasse";
	private static final String KEY_PLZ = "plz";
	private static final String KEY_ORT = "ort";
	private static final String KEY_KANTON_ID = "kantonId";
	private static final String KEY_LAT = "latitude";
	private static final String KEY_LON = "longitude";

	/**
	 * Agenturleiter columns; they hold nulls whenever the center has no Agenturleiter.
	 */
	private static final String KEY_CONTACT_VORNAME = "contact_vorname";
	private static final String KEY_CONTACT_NAME = "contact_name";
	private static final String KEY_CONTACT_FUNCTION = "contact_function";

	private String id;
	private String status;

	/**
	 * Boxed so that a row with no type can come back as null; see fromCursor.
	 */
	private Integer type;
	private String telephone;
	private String fax;
	private String email;
	private String link;
	private String name;
	private String name2;
	private String openHours;
	private String medicalOffer;
	private String therapeuticOffer;

	/**
	 * Always set by fromCursor, even for a row with no address data; it may be null on a center
	 * built elsewhere, which getContentValues allows for.
	 */
	private Address address;

	private Agenturleiter agenturleiter;

	/**
	 * Distance from the user in km, set by the list adapter before sorting. It is not stored.
	 */
	private Double distance;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Change status sent by the server with the center, "modified" or "deleted". It is not
	 * stored, so a center read from the database has none.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Boxed, so callers compare it with equals(1).
	 */
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public String getOpenHours() {
		return openHours;
	}

	public void setOpenHours(String openHours) {
		this.openHours = openHours;
	}

	public String getMedicalOffer() {
		return medicalOffer;
	}

	public void setMedicalOffer(String medicalOffer) {
		this.medicalOffer = medicalOffer;
	}

	public String getTherapeuticOffer() {
		return therapeuticOffer;
	}

	public void setTherapeuticOffer(String therapeuticOffer) {
		this.therapeuticOffer = therapeuticOffer;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Agenturleiter getAgenturleiter() {
		return agenturleiter;
	}

	public void setAgenturleiter(Agenturleiter agenturleiter) {
		this.agenturleiter = agenturleiter;
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	/**
	 * Builds a HealthCenter from the cursor's current row. Every listed column must exist, or
	 * getColumnIndexOrThrow throws IllegalArgumentException. The address and the Agenturleiter are
	 * always created, with null fields where the row holds null; a null type or coordinate stays
	 * null, and non-numeric coordinate text throws NumberFormatException.
	 */
	public static HealthCenter fromCursor(Cursor cursor) {
		// Starts from an empty center, so status and distance stay null.
		HealthCenter center = new HealthCenter();
		center.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ID)));

		// isNull is checked first because getInt returns 0 for a NULL column, and 0 would make the
		// center count as an agency rather than having no type.
		int typeIndex = cursor.getColumnIndexOrThrow(KEY_TYPE);
		// A row holding 1 gives Integer 1, so getType().equals(1) is true; a NULL gives null.
		center.setType(cursor.isNull(typeIndex) ? null : Integer.valueOf(cursor.getInt(typeIndex)));

		center.setTelephone(cursor.getString(cursor.getColumnIndexOrThrow(KEY_TELEPHONE)));
		center.setFax(cursor.getString(cursor.getColumnIndexOrThrow(KEY_FAX)));
		center.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(KEY_EMAIL)));
		center.setLink(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LINK)));
		center.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)));
		center.setName2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME2)));
		center.setOpenHours(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OPEN_HOURS)));
		center.setMedicalOffer(cursor.getString(cursor.getColumnIndexOrThrow(KEY_MEDICAL_OFFER)));
		center.setTherapeuticOffer(cursor.getString(cursor.getColumnIndexOrThrow(KEY_THERAPEUTIC_OFFER)));

		// A new Address is created whether or not the row has any address data, so callers can use
		// getAddress() without a null check.
		Address address = new Address();
		address.setStrasse(cursor.getString(cursor.getColumnIndexOrThrow(KEY_STRASSE)));
		address.setPlz(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PLZ)));
		address.setOrt(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ORT)));
		address.setKantonId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_KANTON_ID)));
		// The coordinate columns are declared TEXT, so the Doubles written by getContentValues
		// come back as text and are parsed.
		String lat = cursor.getString(cursor.getColumnIndexOrThrow(KEY_LAT));
		String lon = cursor.getString(cursor.getColumnIndexOrThrow(KEY_LON));
		// For example, the text 47.3769 becomes the Double 47.3769, while a NULL column leaves the
		// coordinate null instead of 0.0.
		address.setLatitude(lat == null ? null : Double.valueOf(lat));
		address.setLongitude(lon == null ? null : Double.valueOf(lon));
		center.setAddress(address);

		// Created for every center, including type 1, so getAgenturleiter() never returns null
		// after fromCursor.
		Agenturleiter agenturleiter = new Agenturleiter();
		agenturleiter.setVorname(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONTACT_VORNAME)));
		agenturleiter.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONTACT_NAME)));
		agenturleiter.setFunction(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONTACT_FUNCTION)));
		center.setAgenturleiter(agenturleiter);

		return center;
	}

	/**
	 * Column values for the health_centers table. The local _id is not included; KEY_ID carries
	 * the object id. A missing address or Agenturleiter stores nulls in its columns, since health
	 * centers of type 1 have no Agenturleiter.
	 */
	public ContentValues getContentValues() {
		// Every KEY_ column is put, even as null, so an update with these values clears the
		// columns the center no longer has.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, this.getId());
		// A null Integer is stored as SQL NULL, which fromCursor reads back as a null type.
		initialValues.put(KEY_TYPE, this.getType());
		initialValues.put(KEY_TELEPHONE, this.getTelephone());
		initialValues.put(KEY_FAX, this.getFax());
		initialValues.put(KEY_EMAIL, this.getEmail());
		initialValues.put(KEY_LINK, this.getLink());
		initialValues.put(KEY_NAME, this.getName());
		initialValues.put(KEY_NAME2, this.getName2());
		initialValues.put(KEY_OPEN_HOURS, this.getOpenHours());
		initialValues.put(KEY_MEDICAL_OFFER, this.getMedicalOffer());
		initialValues.put(KEY_THERAPEUTIC_OFFER, this.getTherapeuticOffer());

		// Each address column is guarded on its own, so a center with no Address still gives all
		// six columns, each null.
		Address address = this.getAddress();
		initialValues.put(KEY_STRASSE, address == null ? null : address.getStrasse());
		initialValues.put(KEY_PLZ, address == null ? null : address.getPlz());
		initialValues.put(KEY_ORT, address == null ? null : address.getOrt());
		initialValues.put(KEY_KANTON_ID, address == null ? null : address.getKantonId());
		// A null Address or coordinate stores NULL, which is read back as a null coordinate rather
		// than 0.0.
		initialValues.put(KEY_LAT, address == null ? null : address.getLatitude());
		initialValues.put(KEY_LON, address == null ? null : address.getLongitude());

		// The Agenturleiter columns get the same per-column null guard as the address.
		Agenturleiter agenturleiter = this.getAgenturleiter();
		initialValues.put(KEY_CONTACT_VORNAME, agenturleiter == null ? null : agenturleiter.getVorname());
		initialValues.put(KEY_CONTACT_NAME, agenturleiter == null ? null : agenturleiter.getName());
		initialValues.put(KEY_CONTACT_FUNCTION, agenturleiter == null ? null : agenturleiter.getFunction());
		return initialValues;
	}

}
