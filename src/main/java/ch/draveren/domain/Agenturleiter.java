/*
 * Serializable holder of a contact's first name, name and function, set through setters with no
 * checks. HealthCenter.fromCursor always creates one, so a center read back from the database has
 * a non-null Agenturleiter even when all three fields are null.
 */
package ch.draveren.domain;

import java.io.Serializable;

/**
 * Head of an agency ("Agenturleiter"), the contact person of a health center of the agency type.
 * Read from the "agenturleiter" element of a location and shown as name and function.
 */
public class Agenturleiter implements Serializable {

	private static final long serialVersionUID = -3720958657989204912L;

	private String vorname;
	private String name;
	private String function;

	public String getVorname() {
		return vorname;
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

}
