/*
 * Holds one offer with its address and company, and converts it to and from a row of the offers
 * table. fromCursor reads every column by name, builds the nested OfferAddress and Company,
 * derives the shortened title and summary, and parses the creation date. getContentValues writes
 * the same columns back. Both use the same date pattern, so a value that is written can be parsed
 * again.
 */
package ch.draveren.domain;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Offer record, serialised as a whole. The KEY_ constants are the column names of the offers
 * table, read by fromCursor and written by getContentValues.
 */
public class Offer implements Serializable {

	/**
	 * Changing this value makes instances serialised with the old value unreadable.
	 */
	private static final long serialVersionUID = -47975139133716130L;

	public static final String DATABASE_TABLE = "offers";

	public static final String KEY_ROWID = "_id";
	public static final String KEY_ID = "object_id";

	public static final String KEY_TITLE = "title";
	public static final String KEY_TEXT = "text";
	public static final String KEY_CREATED_ON = "createdOn";
	public static final String KEY_SUMMARY = "summary";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_LANG = "lang";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_IMAGE_DETAIL = "image_detail";

	/**
	 * Holds the column name "pageUrl"; the constant name stands as spelled and is used by both
	 * fromCursor and getContentValues.
	 */
	public static final String KEY_PAGE_ULR = "pageUrl";

	public static final String KEY_PLZ = "plz";
	public static final String KEY_ORT = "ort";
	public static final String KEY_KANTON_ID = "kantonId";
	public static final String KEY_LAT = "latitude";
	public static final String KEY_LON = "longitude";

	public static final String KEY_EMAIL = "email";
	public static final String KEY_LINK = "link";
	public static final String KEY_NAME = "name";

	public static final String MODIFIED = "modified";
	public static final String DELETED = "deleted";

	private String id;

	private String title;
	private String text;
	private Date createdOn;
	private String summary;
	private String image;
	private String lang;
	private String category;
	private String imageDetail;
	private String pageUrl;

	/**
	 * Derived values, filled only through setCuttedTitle and setCuttedSummary and never written to
	 * the table.
	 */
	private String cuttedTitle;
	private String cuttedSummary;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Status and distance are not columns; fromCursor never sets them and getContentValues never
	 * writes them.
	 */
	private String status;

	private Double distance;

	private OfferAddress address;

	private Company company;

	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImageDetail() {
		return imageDetail;
	}

	public void setImageDetail(String imageDetail) {
		this.imageDetail = imageDetail;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public OfferAddress getAddress() {
		return address;
	}

	public void setAddress(OfferAddress address) {
		this.address = address;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public String getCuttedTitle() {
		return cuttedTitle;
	}

	/**
	 * The argument is ignored and the value comes from getTitle(), which must already be set. A
	 * title longer than 50 characters keeps its first 50 and gets " ..." added, so an 80-character
	 * title becomes 54 characters. "Yoga" becomes "Yoga ...", an empty title gives "", and a null
	 * title throws NullPointerException.
	 */
	public void setCuttedTitle(String cuttedTitle) {
		String val = this.getTitle();
		int length = val.length() > 50 ? 50 : val.length();
		this.cuttedTitle = val.length() > 0 ? val.substring(0, length) + " ..." : "";
	}

	public String getCuttedSummary() {
		return cuttedSummary;
	}

	/**
	 * Works like setCuttedTitle but on getSummary(). It keeps at most 50 characters and adds "
	 * ..." to any non-empty summary.
	 */
	public void setCuttedSummary(String cuttedSummary) {
		String val = this.getSummary();
		int length = val.length() > 50 ? 50 : val.length();
		this.cuttedSummary = val.length() > 0 ? val.substring(0, length) + " ..." : "";
	}

	/**
	 * Reads the row the cursor is currently on, so the caller must have moved it onto a row. Each
	 * missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
	 */
	public static Offer fromCursor(Cursor cursor) {
		Offer offer = new Offer();
		offer.setCategory(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_CATEGORY)));
		offer.setSummary(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_SUMMARY)));
		offer.setImage(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_IMAGE)));
		offer.setImageDetail(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_IMAGE_DETAIL)));
		offer.setLang(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_LANG)));
		offer.setPageUrl(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_PAGE_ULR)));
		offer.setText(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_TEXT)));
		offer.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_TITLE)));

		OfferAddress address = new OfferAddress();
		address.setKantonId(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_KANTON_ID)));
		// Coordinates are read as text and parsed. A null column makes parseDouble throw
		// NullPointerException, and non-numeric text throws NumberFormatException.
		address.setLatitude(Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_LAT))));
		address.setLongitude(Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_LON))));
		address.setOrt(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_ORT)));
		address.setPlz(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_PLZ)));
		offer.setAddress(address);

		Company company = new Company();
		company.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_EMAIL)));
		company.setLink(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_LINK)));
		company.setName(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_NAME)));
		offer.setCompany(company);

		offer.setId(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_ID)));

		// This must come after setTitle and setSummary, because both setters read those fields.
		offer.setCuttedTitle(offer.getTitle());
		offer.setCuttedSummary(offer.getSummary());

		Date date;
		// The pattern has no time zone, so the text is read in the device's default zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
			date = format.parse(cursor.getString(cursor.getColumnIndexOrThrow(Offer.KEY_CREATED_ON)));
			offer.setCreatedOn(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return offer;

	}

	/**
	 * Needs createdOn, address and company to be non-null. It leaves out _id, so an insert lets
	 * SQLite assign the row id.
	 */
	public ContentValues getContentValues() {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, this.getTitle());
		initialValues.put(KEY_TEXT, this.getText());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// Same pattern as fromCursor. Milliseconds are dropped, so a date read back can differ
		// from the original by under a second.
		initialValues.put(KEY_CREATED_ON, format.format(this.getCreatedOn()));
		initialValues.put(KEY_LANG, this.getLang());
		initialValues.put(KEY_CATEGORY, this.getCategory());
		initialValues.put(KEY_SUMMARY, this.getSummary());
		initialValues.put(KEY_IMAGE, this.getImage());
		initialValues.put(KEY_IMAGE_DETAIL, this.getImageDetail());
		initialValues.put(KEY_PAGE_ULR, this.getPageUrl());
		initialValues.put(KEY_PLZ, this.getAddress().getPlz());
		initialValues.put(KEY_ORT, this.getAddress().getOrt());
		initialValues.put(KEY_KANTON_ID, this.getAddress().getKantonId());
		// Stored as Double here, while fromCursor reads the column back as a string and parses
		// it.
		initialValues.put(KEY_LAT, this.getAddress().getLatitude());
		initialValues.put(KEY_LON, this.getAddress().getLongitude());
		initialValues.put(KEY_EMAIL, this.getCompany().getEmail());
		initialValues.put(KEY_LINK, this.getCompany().getLink());
		initialValues.put(KEY_NAME, this.getCompany().getName());
		initialValues.put(KEY_ID, this.getId());
		return initialValues;
	}

}
