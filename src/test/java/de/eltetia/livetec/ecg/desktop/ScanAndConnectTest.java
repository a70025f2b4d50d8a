/*
 * Runs one program through ordered tests that depend on each other's state. The devices file is
 * rewritten to add or drop recorders between scans, and all checks poll through waitFor. The tests
 * cover the scan list, connecting to recorder A, the live view's charts, start/stop, auto gain,
 * zoom, time scale, filters and gain, and the device information tab. A recorder leaving the file
 * must bring the lost-connection notice and return to the device tab. A reconnect must restart
 * device information polling.
 */
package de.eltetia.livetec.ecg.desktop;

import static de.eltetia.livetec.ecg.desktop.AppFixture.RECORDER_A;
import static de.eltetia.livetec.ecg.desktop.AppFixture.RECORDER_B;
import static de.eltetia.livetec.ecg.desktop.AppFixture.answer;
import static de.eltetia.livetec.ecg.desktop.AppFixture.click;
import static de.eltetia.livetec.ecg.desktop.AppFixture.devices;
import static de.eltetia.livetec.ecg.desktop.AppFixture.lookup;
import static de.eltetia.livetec.ecg.desktop.AppFixture.onFx;
import static de.eltetia.livetec.ecg.desktop.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eltetia.livetec.ecg.com.bluetooth.ConnectionManager;
import de.eltetia.livetec.ecg.desktop.device.BluetoothDevice;
import de.eltetia.livetec.ecg.desktop.device.DeviceViewController;
import de.eltetia.livetec.ecg.desktop.liveview.LiveViewController;
import de.eltetia.livetec.ecg.desktop.records.DeviceInformationController;

import java.text.DecimalFormat;
import java.util.concurrent.Callable;

import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Finding recorders, connecting, and the live view and device information of a connected one,
 * up to a lost connection and a new one. The tests follow each other on one running program.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class ScanAndConnectTest
{
    /**
     * Set once in start and shared by the ordered tests.
     */
    private static MainController main;
    private static LiveViewController live;
    private static TabPane tabs;

    @BeforeAll
    static void start() throws Exception
    {
        main = AppFixture.startApp();
        live = main.liveViewController;
        tabs = lookup( "mainTabPane" );
    }

    @Test
    @Order( 1 )
    void scanListsRecordersInRangeAndDropsOneGone() throws Exception
    {
        final Label progressLabel = lookup( "progressLabel" );
        waitFor( "the search label", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // The scan shows this label while it searches.
                return "Searching for recorders ...".equals( progressLabel.getText() );
            }
        } );
        waitFor( "both recorders listed", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return 2 == DeviceViewController.getInstance().bluetoothDevices.size();
            }
        } );
        final BluetoothDevice first = onFx( new Callable<BluetoothDevice>()
        {
            @Override
            public BluetoothDevice call()
            {
                // Recorder A is expected first in the list.
                return DeviceViewController.getInstance().bluetoothDevices.get( 0 );
            }
        } );
        assertEquals( "ECG Recorder A", first.getFriendlyName() );
        // Last seen is shown as hours and minutes, for example "12:30".
        assertTrue( first.getLastSeen().matches( "\\d\\d:\\d\\d" ) );

        // Rewriting the file without recorder B must make a later scan drop it from the list.
        devices( "bluetooth=on", RECORDER_A + "=ECG Recorder A" );
        waitFor( "recorder B dropped", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return 1 == DeviceViewController.getInstance().bluetoothDevices.size();
            }
        } );
    }

    @Test
    @Order( 2 )
    void connectEnablesTheTabsAndRunsTheLiveView() throws Exception
    {
        // After connecting, the live view tab (index 1) must be selected and the device
        // information tab enabled.
        AppFixture.connect( RECORDER_A );
        assertEquals( 1, (int) onFx( new Callable<Integer>()
        {
            @Override
            public Integer call()
            {
                return tabs.getSelectionModel().getSelectedIndex();
            }
        } ) );
        assertFalse( tabs.getTabs().get( 2 ).isDisabled() );
        waitFor( "the recorder in the info label", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // The label ends with the address's last four characters in parentheses:
                // 001122334455 gives "(4455)".
                return DeviceViewController.getInstance().deviceInfoLabel.getText().endsWith( "(4455)" );
            }
        } );
        waitFor( "the initialization sent", new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                return "INITIALIZED".equals( ConnectionManager.getInstance().getStatus().getSystemStatus().name() );
            }
        } );
    }

    @Test
    @Order( 3 )
    void liveViewDrawsTheStreamAndStartsAndStops() throws Exception
    {
        waitFor( "ECG, accelerometer, heart rate and sample rate", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // Both charts must hold points and the first heart rate label digits, the second a
                // number with no leading zero; the ECG title shows the 250 Hz sample rate.
                return points( live.ecgLiveData.getData() ) > 0 && points( live.gMeterLiveData.getData() ) > 0
                        && live.heartRateLabel.getText().matches( "\\d+" ) && live.heartRateLabel2.getText().matches( "[1-9]\\d*" )
                        && live.ecgLiveData.getTitle().equals( "ECG (250 Hz)" );
            }
        } );
        // startStopButton toggles the live view, so the same button is clicked twice, once to stop
        // and once to run again.
        click( live.startStopButton );
        waitFor( "the live view stopped", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return !live.liveViewIsActive.get();
            }
        } );
        click( live.startStopButton );
        waitFor( "the live view running", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return live.liveViewIsActive.get();
            }
        } );
    }

    @Test
    @Order( 4 )
    void firstEntryFromTheDeviceTabRunsAutoGain() throws Exception
    {
        // Leaving for the device tab stops the live view. Coming back runs auto gain, which ends
        // with a notice and leaves gain box 1 equal to the recorder's channel 0 gain.
        selectTab( 0 );
        assertFalse( live.liveViewIsActive.get() );
        selectTab( 1 );
        answer( "OK", "Auto gain finished." );
        waitFor( "the chosen gains shown", new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                return live.liveViewIsActive.get() && !live.autoGainButton.isDisabled()
                        && live.gainComboBox1.getValue() == ConnectionManager.getInstance().getADSChannelParams().getGain( 0 );
            }
        } );
    }

    @Test
    @Order( 5 )
    void zoomStaysWithinItsLimits() throws Exception
    {
        // "##.##" prints 1 as "1", 0.5 as "0.5" and 0.25 as "0.25", matching the label's text.
        final DecimalFormat format = new DecimalFormat( "##.##" );
        waitFor( "1 mV per division", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return format.format( 1 ).equals( live.mVPerDivCH1.getText() );
            }
        } );
        // Three zoom-ins from 1 mV give 0.5, 0.25 and then 0.25 again at the lower limit. Five
        // zoom-outs give 0.5, 1, 2, 4 and then 4 again at the upper limit.
        final double[] expected = { 0.5, 0.25, 0.25, 0.5, 1, 2, 4, 4 };
        for (int i = 0; i < expected.length; i++)
        {
            click( i < 3 ? live.zoomInButton : live.zoomOutButton );
            final String label = format.format( expected[i] );
            waitFor( label + " mV per division", new Callable<Boolean>()
            {
                @Override
                public Boolean call()
                {
                    return label.equals( live.mVPerDivCH1.getText() );
                }
            } );
        }
    }

    @Test
    @Order( 6 )
    void timeScaleRebuildsTheTimeAxis() throws Exception
    {
        click( live.scaleButton );
        waitFor( "the scale menu", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return live.scaleContextMenu.isShowing();
            }
        } );
        // radio1 must set a 10 s ECG axis with 1 s ticks, and radio3 then sets 2.5 s on both the
        // ECG and accelerometer axes.
        click( live.radio1 );
        waitFor( "10 s on the axis", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return 10.0 == live.xAxisECG.getUpperBound() && 1.0 == live.xAxisECG.getTickUnit();
            }
        } );
        click( live.radio3 );
        waitFor( "2.5 s on the axis", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return 2.5 == live.xAxisECG.getUpperBound() && 2.5 == live.xAxisGMeter.getUpperBound();
            }
        } );
    }

    @Test
    @Order( 7 )
    void filterLabelsShowTheRecordersSettings() throws Exception
    {
        click( live.filterButton );
        waitFor( "the recorder's filters", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // The labels must show the recorder's high-pass, low-pass and notch settings as
                // text.
                return live.filterContextMenu.isShowing() && "0.05Hz 1.Ord".equals( live.filterHighPassLabel.getText() )
                        && "35Hz 3.Ord".equals( live.filterLowPassLabel.getText() ) && "50Hz".equals( live.filterNotchLabel.getText() );
            }
        } );
    }

    @Test
    @Order( 8 )
    void gainChosenInTheBoxIsTakenByTheRecorder() throws Exception
    {
        onFx( new Callable<Void>()
        {
            @Override
            public Void call()
            {
                // Box 2 maps to recorder channel index 1, so gain 3 set here must appear as
                // getGain(1) and the box must be enabled again.
                live.gainComboBox2.setValue( (byte) 3 );
                return null;
            }
        } );
        waitFor( "gain 3 on channel 2", new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                return 3 == ConnectionManager.getInstance().getADSChannelParams().getGain( 1 )
                        && 3 == live.gainComboBox2.getValue() && !live.gainComboBox2.isDisabled();
            }
        } );
    }

    @Test
    @Order( 9 )
    void deviceInformationShowsTheRecordersState() throws Exception
    {
        selectTab( 2 );
        final DeviceInformationController info = main.deviceInformationController;
        waitFor( "the device information", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // Battery must read as "percent %, mV" and sensor resistance in kΩ, with
                // temperature in °C and a version other than "-". The status must be INITIALIZED
                // with recording STOPPED.
                return info.deviceBatteryLabel.getText().matches( "\\d+ %, \\d+ mV" ) && "INITIALIZED".equals( info.deviceStatusLabel.getText() )
                        && "STOPPED".equals( info.deviceRecordingLabel.getText() ) && info.sensor2ResLabel.getText().matches( "\\d+ k\u03a9" )
                        && info.sensorTempLabel.getText().endsWith( " \u00b0C" ) && !"-".equals( info.deviceVersionLabel.getText() )
                        && "Connected".equals( info.deviceConnectionStatus.getText() ) && "ECG Recorder A".equals( info.deviceInfoLabel.getText() );
            }
        } );
    }

    @Test
    @Order( 10 )
    void lostConnectionReturnsToTheScanAndAReconnectPollsAgain() throws Exception
    {
        // With recorder A gone from the devices file, the test expects the lost-connection notice.
        devices( "bluetooth=on", RECORDER_B + "=ECG Recorder B" );
        answer( "OK", "The connection to the recorder was lost." );
        final DeviceInformationController info = main.deviceInformationController;
        waitFor( "the device tab, scanning, with recorder A gone", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // After the loss, the device tab must be selected with the live view tab disabled.
                // The battery label must be reset to "-", and the list must hold only recorder B.
                return 0 == tabs.getSelectionModel().getSelectedIndex() && tabs.getTabs().get( 1 ).isDisabled()
                        && "-".equals( info.deviceBatteryLabel.getText() )
                        && 1 == DeviceViewController.getInstance().bluetoothDevices.size()
                        && RECORDER_B.equals( DeviceViewController.getInstance().bluetoothDevices.get( 0 ).getHardwareAddress() );
            }
        } );

        // Recorder A is listed again before connecting; a battery label ending in " mV" shows
        // polling resumed on the new link.
        devices( "bluetooth=on", RECORDER_A + "=ECG Recorder A", RECORDER_B + "=ECG Recorder B" );
        AppFixture.connect( RECORDER_A );
        waitFor( "the device information polled again", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return info.deviceBatteryLabel.getText().endsWith( " mV" );
            }
        } );
    }

    private static void selectTab(final int index) throws Exception
    {
        onFx( new Callable<Void>()
        {
            @Override
            public Void call()
            {
                tabs.getSelectionModel().select( index );
                return null;
            }
        } );
    }

    /**
     * Sums the data points over all series of a chart; an empty chart gives 0.
     */
    private static int points(final Iterable<XYChart.Series> series)
    {
        int count = 0;
        for (final XYChart.Series one : series)
        {
            count += one.getData().size();
        }
        return count;
    }
}
