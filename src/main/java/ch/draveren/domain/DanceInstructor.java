/*
 * Serializable holder of an instructor's names, school name and SchoolAddress, filled through
 * setters without checks. Serialising it writes the address along with it, so SchoolAddress must
 * stay Serializable; a field of a non-serializable type would make serialisation throw
 * NotSerializableException.
 */
package ch.draveren.domain;

import java.io.Serializable;

/**
 * Dance instructor found by the dance search, passed whole to the details screen, so it and its
 * address are Serializable.
 */
public class DanceInstructor implements Serializable {

	private static final long serialVersionUID = -3521289658049934810L;

	private String firstName;
	private String lastName;
	private String schoolName;
	private SchoolAddress address;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public SchoolAddress getAddress() {
		return address;
	}

	public void setAddress(SchoolAddress address) {
		this.address = address;
	}

}
