/*
 * Serializable holder of a fitness center's type, name, phone and FitnessCenterAddress, filled
 * through setters without checks. The phone has a setter but no getter, so it can be written but
 * not read back from outside.
 */
package ch.draveren.domain;

import java.io.Serializable;

/**
 * Fitness center found by the fitness center search, passed whole to the details screen, so it and
 * its address are Serializable. The type is the text of the "typ" element and is shown as is; the
 * phone number is kept as read but not shown anywhere.
 */
public class FitnessCenter implements Serializable {

	private static final long serialVersionUID = -3470532647126757975L;

	private String type;
	private String name;
	private String phone;
	/**
	 * Serialised together with the center, so FitnessCenterAddress must stay Serializable.
	 */
	private FitnessCenterAddress fitnessCenterAddress;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public FitnessCenterAddress getFitnessCenterAddress() {
		return fitnessCenterAddress;
	}

	public void setFitnessCenterAddress(FitnessCenterAddress fitnessCenterAddress) {
		this.fitnessCenterAddress = fitnessCenterAddress;
	}

}
