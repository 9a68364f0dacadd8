/*
 * Serializable holder of a therapist's names, practice name, method ids and TherapistAddress,
 * filled through setters without checks. Serialising it also writes the method list and the
 * address, so both must hold serializable values.
 */
package ch.draveren.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Therapist found by the therapist search, passed whole to the details screen, so it and its
 * address are Serializable. The methods are the ids of the "method_id" elements in document order;
 * their names come from Draveren.methods. A therapist without a "method_list" has an empty list,
 * not null, so the details screen can loop over it.
 */
public class Therapist implements Serializable {

	private static final long serialVersionUID = -3696924657747961324L;

	private String firstName;
	private String lastName;
	private String praxisName;
	/**
	 * Starts as an empty ArrayList. setMethods replaces it with the given list, held rather than
	 * copied, so passing null undoes this default, and later changes to the passed list show here.
	 */
	private List<Integer> methods = new ArrayList<Integer>();
	private TherapistAddress address;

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

	public String getPraxisName() {
		return praxisName;
	}

	public void setPraxisName(String praxisName) {
		this.praxisName = praxisName;
	}

	public List<Integer> getMethods() {
		return methods;
	}

	public void setMethods(List<Integer> methods) {
		this.methods = methods;
	}

	public TherapistAddress getAddress() {
		return address;
	}

	public void setAddress(TherapistAddress address) {
		this.address = address;
	}

}
