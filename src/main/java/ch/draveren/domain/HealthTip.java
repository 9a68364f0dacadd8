/*
 * Holds one tip and moves it between the health_tips table and the screens. getContentValues
 * writes the stored fields and formats createdOn with DATE_PATTERN. fromCursor reads them back,
 * parses the date with the same pattern and rebuilds the shortened title and summary through cut.
 * The shortened texts and the status are never stored, so they exist only on tips built in memory
 * or re-derived by fromCursor. The cursor must already sit on a row; neither method moves or
 * closes it.
 */
package ch.draveren.domain;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Health tip record, serialised as a whole. The KEY_ constants are the column names of the
 * health_tips table, read by fromCursor and written by getContentValues. A tip is identified by
 * its object id together with its language.
 */
public class HealthTip implements Serializable {

	private static final long serialVersionUID = 2871946030517493684L;

	private static final String KEY_ID = "object_id";

	private static final String KEY_TITLE = "title";
	private static final String KEY_TEXT = "text";
	private static final String KEY_CREATED_ON = "createdOn";
	private static final String KEY_SUMMARY = "summary";
	private static final String KEY_IMAGE = "image";
	/**
	 * Language column, so the same object id can appear once per language.
	 */
	private static final String KEY_LANG = "lang";
	private static final String KEY_CATEGORY = "category";
	private static final String KEY_IMAGE_DETAIL = "image_detail";
	private static final String KEY_PAGE_URL = "pageUrl";

	/**
	 * Pattern of the createdOn column. HH keeps the hour of the day, so tips of the same day sort
	 * in the right order after a round trip through the database.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Length after which setCuttedTitle and setCuttedSummary cut the text.
	 */
	private static final int CUT_LENGTH = 50;

	private String id;
	private String status;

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
	 * Shortened copies for list rows, set only through setCuttedTitle and setCuttedSummary, which
	 * apply cut.
	 */
	private String cuttedTitle;
	private String cuttedSummary;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Change status sent by the server with the tip, "modified" or "deleted". It is not stored, so
	 * a tip read from the database has none.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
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

	public String getImageDetail() {
		return imageDetail;
	}

	public void setImageDetail(String imageDetail) {
		this.imageDetail = imageDetail;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getCuttedTitle() {
		return cuttedTitle;
	}

	/**
	 * Sets the title shortened for list rows. A text of up to 50 chars is kept as it is; a longer
	 * one gives its first 50 chars plus " ...". A null text gives null.
	 */
	public void setCuttedTitle(String cuttedTitle) {
		this.cuttedTitle = cut(cuttedTitle);
	}

	public String getCuttedSummary() {
		return cuttedSummary;
	}

	/**
	 * Same rule as setCuttedTitle, for the summary.
	 */
	public void setCuttedSummary(String cuttedSummary) {
		this.cuttedSummary = cut(cuttedSummary);
	}

	private static String cut(String val) {
		// For example, a 60-char text gives its first 50 chars plus " ...", 54 chars in all; a
		// text of exactly 50 chars is returned unchanged, without the suffix.
		if (val == null || val.length() <= CUT_LENGTH) {
			return val;
		}
		return val.substring(0, CUT_LENGTH) + " ...";
	}

	/**
	 * Builds a HealthTip from the cursor's current row. Every listed column must exist, or
	 * getColumnIndexOrThrow throws IllegalArgumentException. The cut title and summary are
	 * derived from the full ones, and the status stays null.
	 */
	public static HealthTip fromCursor(Cursor cursor) {
		// Starts from an empty tip, so status stays null, and createdOn stays null unless its
		// column parses.
		HealthTip tip = new HealthTip();
		tip.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ID)));
		tip.setLang(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LANG)));
		tip.setCategory(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CATEGORY)));
		tip.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(KEY_TITLE)));
		tip.setSummary(cursor.getString(cursor.getColumnIndexOrThrow(KEY_SUMMARY)));
		tip.setText(cursor.getString(cursor.getColumnIndexOrThrow(KEY_TEXT)));
		tip.setPageUrl(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PAGE_URL)));
		tip.setImage(cursor.getString(cursor.getColumnIndexOrThrow(KEY_IMAGE)));
		tip.setImageDetail(cursor.getString(cursor.getColumnIndexOrThrow(KEY_IMAGE_DETAIL)));

		// These calls must come after setTitle and setSummary, since the shortened texts are taken
		// from the values just read; called earlier, they would be cut from null and stay null.
		tip.setCuttedTitle(tip.getTitle());
		tip.setCuttedSummary(tip.getSummary());

		// A null or unreadable date leaves createdOn null; the tip is still returned.
		String createdOn = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CREATED_ON));
		if (createdOn != null) {
			try {
				// A new SimpleDateFormat is made per call, so no formatter instance is shared. It
				// parses in the default time zone, the same one getContentValues formats in, so
				// the round trip keeps the instant as long as that zone is unchanged.
				tip.setCreatedOn(new SimpleDateFormat(DATE_PATTERN).parse(createdOn));
			} catch (ParseException e) {
				// The stack trace is only printed; the exception does not reach the caller.
				e.printStackTrace();
			}
		}

		return tip;
	}

	/**
	 * Column values for the health_tips table. The local _id is not included; KEY_ID carries the
	 * object id. A null createdOn is stored as null.
	 */
	public ContentValues getContentValues() {
		// Every column is put even when null, so an update with these values clears the columns
		// the tip no longer has.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, this.getId());
		initialValues.put(KEY_LANG, this.getLang());
		initialValues.put(KEY_CATEGORY, this.getCategory());
		initialValues.put(KEY_TITLE, this.getTitle());
		initialValues.put(KEY_SUMMARY, this.getSummary());
		initialValues.put(KEY_TEXT, this.getText());
		initialValues.put(KEY_PAGE_URL, this.getPageUrl());
		// The date is formatted to whole seconds, so milliseconds are lost: a Date 500 ms past a
		// second reads back without them.
		initialValues.put(KEY_CREATED_ON, this.getCreatedOn() == null ? null
				: new SimpleDateFormat(DATE_PATTERN).format(this.getCreatedOn()));
		initialValues.put(KEY_IMAGE, this.getImage());
		initialValues.put(KEY_IMAGE_DETAIL, this.getImageDetail());
		return initialValues;
	}

}
