/*
 * Row object whose fields are JavaFX properties, so table cells and controls can observe them.
 * Only basename is set at construction and has no setter. Every other text field starts null,
 * selected starts false, and the setters fill them in later. Only selected, age and patientId have
 * property accessors, so only those three can be bound or listened to from outside.
 */
package de.eltetia.livetec.ecg.desktop.records;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Recording {
	// GUI
	private final StringProperty basename;
	private final StringProperty patientId;
	private final StringProperty surName;
	private final StringProperty givenName;
	private final StringProperty sex;
	private final StringProperty pacemaker;
	private final StringProperty dateOfBirth;
	private final StringProperty startOfRecording;
	private final StringProperty lengthOfRecording;
	private final StringProperty status;
	/**
	 * Starts false; setSelected or a bound control changes it and notifies listeners registered on
	 * selectedProperty.
	 */
	private final BooleanProperty selected;
	/**
	 * Age is kept as text like the other fields, so the property gives no numeric ordering.
	 */
	private final StringProperty age;

	public Recording(String basename) {
		// The name strings here only label each property for getName. Reflective lookups such as
		// PropertyValueFactory go through method names like getSurName, not through these strings.
		this.basename = new SimpleStringProperty(this, "basename", basename);
		this.patientId = new SimpleStringProperty(this, "id", null);
		this.surName = new SimpleStringProperty(this, "last_name", null);
		this.givenName = new SimpleStringProperty(this, "first_name", null);
		this.sex = new SimpleStringProperty(this, "sex", null);
		this.pacemaker = new SimpleStringProperty(this, "pace_maker", null);
		this.dateOfBirth = new SimpleStringProperty(this, "date_of_birth", null);
		this.startOfRecording = new SimpleStringProperty(this, "start_date", null);
		this.lengthOfRecording = new SimpleStringProperty(this, "recording_length", null);
		this.status = new SimpleStringProperty(this, "recording_status", null);
		this.selected = new SimpleBooleanProperty(this, "selected", false);
		this.age = new SimpleStringProperty(this, "age", null);
	}

	/**
	 * The get, property and set trio follows the JavaFX bean convention, so a checkbox column can
	 * bind to selected.
	 */
	public boolean getSelected() {
		return this.selected.get();
	}

	public BooleanProperty selectedProperty() {
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected.set(selected);
	}

	public String getBasename() {
		return basename.get();
	}

	public String getPatientId() {
		return patientId.get();
	}

	public String getSurName() {
		return surName.get();
	}

	public String getGivenName() {
		return givenName.get();
	}

	public String getSex() {
		return sex.get();
	}

	public String getPacemaker() {
		return pacemaker.get();
	}

	public String getDateOfBirth() {
		return dateOfBirth.get();
	}

	public String getStartOfRecording() {
		return startOfRecording.get();
	}

	public String getLengthOfRecording() {
		return lengthOfRecording.get();
	}

	public String getStatus() {
		return status.get();
	}

	public void setPatientId(String patientId) {
		this.patientId.set(patientId);
	}

	public void setSurName(String surName) {
		this.surName.set(surName);
	}

	public void setGivenName(String givenName) {
		this.givenName.set(givenName);
	}

	public void setSex(String sex) {
		this.sex.set(sex);
	}

	public void setPacemaker(String pacemaker) {
		this.pacemaker.set(pacemaker);
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth.set(dateOfBirth);
	}

	public void setStartOfRecording(String startOfRecording) {
		this.startOfRecording.set(startOfRecording);
	}

	public void setLengthOfRecording(String lengthOfRecording) {
		this.lengthOfRecording.set(lengthOfRecording);
	}

	public void setStatus(String status) {
		this.status.set(status);
	}

	public String getAge() {
		return age.get();
	}

	public StringProperty ageProperty() {
		return age;
	}

	public StringProperty patientIdProperty() {
		return this.patientId;
	}

	public void setAge(String age) {
		this.age.set(age);
	}
}
