/*
 * Serializable holder of a company's name, email and link, set through setters with no checks or
 * derived values, so it can be serialised along with an object that holds it.
 */
package ch.draveren.domain;

import java.io.Serializable;

/**
 * Company that makes an offer, read from the "company" element of an offer.
 */
public class Company implements Serializable {

	private static final long serialVersionUID = -651203574895259915L;

	private String name;
	private String email;
	private String link;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

}
