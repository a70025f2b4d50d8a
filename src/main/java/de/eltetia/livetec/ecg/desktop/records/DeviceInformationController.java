/*
 * Drives the always-visible device status panel. A background loop asks the connection manager
 * every five seconds for battery, system and recording status, lead values, temperature and
 * version, and writes each into its label. The connection callbacks reset the value labels to "-"
 * on connecting, disconnecting or stopping. On connect they fill in the friendly and patient names
 * by matching the remote address against the device list. A binding made in initialize switches
 * the connection label between two localized strings as deviceConnected changes.
 */
package de.eltetia.livetec.ecg.desktop.records;

import de.eltetia.livetec.ecg.com.bluetooth.ConnectionManager;
import de.eltetia.livetec.ecg.desktop.BackgroundThreadController;
import de.eltetia.livetec.ecg.desktop.MainController;
import de.eltetia.livetec.ecg.desktop.device.BluetoothDevice;
import de.eltetia.livetec.ecg.desktop.device.DeviceViewController;
import de.livetec.ecg.connect.DataPointBattery;
import de.livetec.ecg.connect.DataPointLeadStatus;
import de.livetec.ecg.connect.DataPointStatus;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device information class that shows always-visible
 * device-related information, such as battery status, device status,
 * device resources, sensor status, recording status, and even the
 * device name.<br>
 */
public class DeviceInformationController extends BackgroundThreadController
{
	private static DeviceInformationController instance;

	/**
	 * Creates the shared instance lazily on the first call; nothing else in this class assigns it.
	 */
	public static DeviceInformationController getInstance()
	{
		if (null == instance)
		{
			instance = new DeviceInformationController();
		}
		return instance;
	}

	private static final Logger logger = LoggerFactory.getLogger(DeviceInformationController.class);

	@FXML
	public Label deviceInfoLabel;
	@FXML
	public Label deviceStatusLabel;
	@FXML
	public Label devicePatientLabel;
	@FXML
	public Label deviceBatteryLabel;
	@FXML
	public Label deviceVersionLabel;
	@FXML
	public Label sensorTempLabel;
	@FXML
	public Label sensor1ResLabel;
	@FXML
	public Label sensor2ResLabel;
	@FXML
	public Label sensor3ResLabel;
	@FXML
	public Label deviceRecordingLabel;
	@FXML
	public Label deviceConnectionStatus;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle)
	{
		super.initialize(url, resourceBundle);

		// Because the text is bound, calling setText on this label would throw, which is why
		// resetDeviceInfoLabels leaves it out.
		deviceConnectionStatus.textProperty().bind(
		        Bindings.when(deviceConnected)
		                .then(resourceBundle.getString("label.Connected"))
		                .otherwise(resourceBundle.getString("label.notConnected")));
	}

	@Override
	public void onConnected()
	{
		super.onConnected();
		// If no listed device matches the remote address, the name labels keep whatever text they
		// had before.
		updateDeviceInfoWithFriendlyNameAndPatientName();
	}

	@Override
	public void onDisconnected()
	{
		super.onDisconnected();
		resetDeviceInfoLabels();
	}

	@Override
	public void onConnecting()
	{
		super.onConnecting();
		resetDeviceInfoLabels();
	}

	@Override
	public void onStopping()
	{
		super.onStopping();
		resetDeviceInfoLabels();
	}

	@Override
	public void run()
	{
		super.run();
		ConnectionManager connectionManager = ConnectionManager.getInstance();

		// Only the interrupt flag ends the loop. If an interrupt comes during the queries, the
		// flag stays set, so the sleep throws at once and the catch sets the flag again, which
		// stops the loop at this test.
		while (!Thread.currentThread().isInterrupted())
		{
			logger.trace("Background thread run...");

			try
			{
				// Each query has its own try, so one failing read leaves only its own labels
				// unchanged and the later queries still run.
				try
				{
					DataPointBattery dp = connectionManager.getBatteryStatus();

					Integer levelMeasuredInPercent = dp.getBatteryLevel();
					Integer batteryVoltageMeasured = dp.getBatteryVoltage();

					// Example: 87 and 3900 give "87 %, 3900 mV"; a null field prints as "null"
					// instead of failing.
					updateLabels(levelMeasuredInPercent + " %, " + batteryVoltageMeasured + " mV", deviceBatteryLabel);
				} catch (Exception e)
				{
					logger.error("Error getting battery status", e);
				}

				try
				{
					DataPointStatus dp = connectionManager.getStatus();

					updateLabels(dp.getSystemStatus().name(), deviceStatusLabel);
					updateLabels(dp.getRecordingStatus().name(), deviceRecordingLabel);
				} catch (Exception e)
				{
					logger.error("Error getting system/recording status, message=" + e.getMessage(), e);
				}

				try
				{
					DataPointLeadStatus dp = connectionManager.getLeadStatus();

					// Indexes 0 to 2 map to sensors 1 to 3, and each raw value is divided by 1000
					// before the kΩ unit is added.
					final String resLabel1 = dp.getLeadStatus(0) / 1000 + " kΩ";
					final String resLabel2 = dp.getLeadStatus(1) / 1000 + " kΩ";
					final String resLabel3 = dp.getLeadStatus(2) / 1000 + " kΩ";

					updateLabels(resLabel1, sensor1ResLabel);
					updateLabels(resLabel2, sensor2ResLabel);
					updateLabels(resLabel3, sensor3ResLabel);
				} catch (Exception e)
				{
					logger.error("Error getting lead status, message=" + e.getMessage(), e);
				}

				try
				{
					// A null temperature gives "null °C" instead of an exception.
					Double temperature = connectionManager.getTemperature();

					final String temperatureString = temperature + " °C";
					updateLabels(temperatureString, sensorTempLabel);
				} catch (Exception e)
				{
					logger.error("Error getting temperature, message=" + e.getMessage(), e);
				}

				try
				{
					final String versionString = connectionManager.getVersion();
					updateLabels(versionString, deviceVersionLabel);
				} catch (Exception e)
				{
					logger.error("Error getting version, message=" + e.getMessage(), e);
				}

				// This sleep is the only call in the loop that throws InterruptedException.
				Thread.sleep(5000);
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	@FXML
	public void closeAppOnClick()
	{
		MainController.getInstance().onCloseWorkAround();
	}

	private void resetDeviceInfoLabels()
	{
		// Sets every value label to "-", except the bound connection label.
		updateLabels("-", deviceInfoLabel, deviceBatteryLabel, deviceStatusLabel, deviceVersionLabel, sensorTempLabel,
		        sensor1ResLabel, sensor3ResLabel, sensor2ResLabel, deviceRecordingLabel, devicePatientLabel);
	}

	private void updateDeviceInfoWithFriendlyNameAndPatientName()
	{
		String btAddr = ConnectionManager.getInstance().getRemote().getBtAddr();

		// Exact string equality on the address: the first device that matches wins, and devices
		// with no address are skipped.
		for (BluetoothDevice bluetoothDevice : DeviceViewController.getInstance().bluetoothDevices)
		{
			String hardwareAddress = bluetoothDevice.getHardwareAddress();

			if (null != hardwareAddress && hardwareAddress.equals(btAddr))
			{
				updateLabels(bluetoothDevice.getFriendlyName(), deviceInfoLabel);
				updateLabels(bluetoothDevice.getPatientName(), devicePatientLabel);

				break;
			}
		}
	}

	/**
	 * Lets other code update the patient label without a reconnect.
	 */
	public void updateDeviceInfoPatientName(String patientName) {
        updateLabels(patientName, devicePatientLabel);
    }
}
