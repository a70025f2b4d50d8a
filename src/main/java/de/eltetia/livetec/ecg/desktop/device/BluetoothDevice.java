/*
 * Represents one scanned Bluetooth device as a set of JavaFX properties, so that a table can watch
 * each field and redraw when it changes. The hardware address is set once in the constructor.
 * Every other value is written through a setter into the same property object that the table binds
 * to. The connection URL is rebuilt from the address on each call.
 */
package de.eltetia.livetec.ecg.desktop.device;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BluetoothDevice {
	
	/**
	 * Device hardware address.
	 */
	private final StringProperty hardwareAddress;
	
	/**
	 * Firmware version of this device.
	 */
	private final StringProperty firmwareVersion;
	
	/**
	 * User-defined name of this device.
	 */
	private final StringProperty friendlyName;

	/**
	 * Time, when device was seen last.
	 */
	private final StringProperty lastSeen;
	
	/**
	 * Latest patient name
	 */
	private final StringProperty patientName;
	
	/**
	 * Device status flags.
	 */
	private final IntegerProperty deviceStatus;

	/**
	 * Device active
	 */
	private final BooleanProperty isActive;
	
	public BluetoothDevice(final String hardwareAddress) {
    	this.hardwareAddress = new SimpleStringProperty(this, "hardwareAddress", hardwareAddress);
    	firmwareVersion = new SimpleStringProperty(this, "firmwareVersion", null);
    	// Starts as raw epoch milliseconds in text form, but DeviceViewController overwrites it
    	// with an "HH:mm" string, so the column can show either format.
    	lastSeen = new SimpleStringProperty(this, "lastSeen", String.valueOf(System.currentTimeMillis()));
    	friendlyName = new SimpleStringProperty(this, "friendlyName", null);
    	// The status starts at 0 and the active flag at false, the defaults of these property
    	// types.
    	deviceStatus = new SimpleIntegerProperty(this, "deviceStatus");
    	isActive = new SimpleBooleanProperty(this, "isActive");
    	patientName = new SimpleStringProperty(this, "patientName", null);
    }
	
	public String getHardwareAddress(){
		return hardwareAddressProperty().get();
	}

	public StringProperty hardwareAddressProperty(){
		return hardwareAddress;
	}
	
	public String getLastSeen(){
		return lastSeenProperty().get();
	}
	
	public StringProperty lastSeenProperty() {
		return lastSeen;
	}

	public void setLastSeen(String lastSeen) {
		lastSeenProperty().set(lastSeen);
	}	

	public void setFriendlyName(String friendlyName){
		this.friendlyNameProperty().set(friendlyName);
	}
	
	public String getFriendlyName() {
		return friendlyNameProperty().get();
	}
	
	public StringProperty friendlyNameProperty() {
		return friendlyName;
	}
	
	public String getFirmwareVersion() {
		return firmwareVersionProperty().get();
	}

	public void setFirmwareVersion(final String firmwareVersion) {
		this.firmwareVersionProperty().set(firmwareVersion);
	}
	
	public StringProperty firmwareVersionProperty() {
		return firmwareVersion;
	}

	public Integer getDeviceStatus() {
		return deviceStatusProperty().get();
	}

	/**
	 * The argument must not be null, because it is unboxed to int to set the property.
	 */
	public void setDeviceStatus(final Integer deviceStatus){
		this.deviceStatusProperty().set(deviceStatus);
	}
	
	public IntegerProperty deviceStatusProperty() {
		return deviceStatus;
	}
	
	public Boolean getIsActive(){
		return isActiveProperty().get();
	}
	
	/**
	 * The argument must not be null, because it is unboxed to boolean to set the property.
	 */
	public void setIsActive(final Boolean isActive){
		this.isActiveProperty().set(isActive);
	}
	
	public BooleanProperty isActiveProperty(){
		return isActive;
	}
	
	/**
	 * Bluetooth Serial Port Profile connection URL for this device.
	 */
	public String getConnectionUrl(){
		return "btspp://"+hardwareAddressProperty().get()+":1";
	}

	public String getPatientName(){
		return patientNameProperty().get();
	}
	
	public StringProperty patientNameProperty(){
		return patientName;
	}
	
	public void setPatientName(final String patientName){
		this.patientNameProperty().set(patientName);
	}
}
