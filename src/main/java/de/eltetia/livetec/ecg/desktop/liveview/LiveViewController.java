/*
 * Plots a stream of three-channel samples and three-axis accelerometer samples in two line charts.
 * Each channel is drawn as a pair of series that swap at every sweep, so the newest sweep
 * overwrites the previous one from left to right. Data arrives through four Observer inner classes
 * attached in onConnected, which hand the plotting to the JavaFX thread with Platform.runLater;
 * there enqueueEcgDataPoint advances the shared static timecount and flips firstSeriesActive,
 * which enqueueGMeterDataPoint also follows. Button handlers send data-selection, recording and
 * auto-gain commands through ConnectionManager on short-lived worker threads and report results in
 * modal popups, the result popups closing themselves after 2 s. A background run loop polls
 * channel scale, gains and filter settings about every ten seconds and feeds updateChannelScale,
 * updateChannelGain and updateFilter.
 */
package de.eltetia.livetec.ecg.desktop.liveview;

import de.eltetia.livetec.ecg.com.bluetooth.ConnectionManager;
import de.eltetia.livetec.ecg.desktop.BackgroundThreadController;
import de.eltetia.livetec.ecg.desktop.MainController;
import de.eltetia.livetec.ecg.desktop.dialog.FXOptionPane;
import de.eltetia.livetec.ecg.desktop.language.LanguageFile;
import de.livetec.ecg.connect.DataPointADSChannelParams;
import de.livetec.ecg.connect.DataPointAccel;
import de.livetec.ecg.connect.DataPointBPM;
import de.livetec.ecg.connect.DataPointChannelScale;
import de.livetec.ecg.connect.DataPointECG;
import de.livetec.ecg.connect.DataPointFilter;
import de.livetec.ecg.connect.DataPointSelection;
import de.livetec.ecg.connect.DataPointStatus;
import de.livetec.ecg.connect.scanner.LiveECGRemote;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends BackgroundThreadController, whose inherited deviceConnected, isRecording and model
 * members drive the bindings, texts and recording checks; run is overridden below as the polling
 * loop.
 */
public class LiveViewController extends BackgroundThreadController {
	private static final Logger LOGGER = LoggerFactory.getLogger(LiveViewController.class);
	/**
	 * Fraction of a sweep that one series keeps. At 250 Hz and 0.5 s/div the x axis spans 5 s,
	 * which is 5 / 0.004 = 1250 samples, so a series is capped at 0.9 × 1250 = 1125 points; the
	 * oldest 10% of the sweep drops off, leaving a blank 0.5 s gap that runs just ahead of the
	 * newest point.
	 */
	private static final double clearGraphAtPerc = 0.9;
	/**
	 * Raw accelerometer values are divided by 2^14 = 16384 before plotting.
	 */
	private static final double   scaleFactorGMeter = Math.pow(2, 14);
	/**
	 * 2^16 = 65536, used both as the divisor in the mV-per-division formula and as the fixed
	 * vertical offset between the stacked ECG traces.
	 */
	public  static final double   updatemVPerDivFactor = Math.pow(2, 16);
	/**
	 * Multiplies the sample period when timecount advances; every scale choice sets it to 1, so
	 * each sample gets its own x step.
	 */
	private static double   pointSkip = 1;

	/**
	 * Gain values offered in all three gain boxes.
	 */
	private static final byte[] gainMode      =
		new byte[] { 1, 2, 3, 4, 6, 8, 12 };
	/**
	 * updateFilter indexes these three arrays with the ordinal of the device's filter enums, so
	 * entry order must follow the enum declaration order; an ordinal past the end throws, and the
	 * polling loop logs it.
	 */
	private static final String[] highPass    =
		new String[] { "OFF", "0.1Hz 1.Ord", "0.5Hz 1.Ord", "1Hz 1.Ord", "5Hz 1.Ord", "10Hz 1.Ord", "0.05Hz 1.Ord"};
	private static final String[] lowPass     =
		new String[] { "OFF", "35Hz 3.Ord", "50Hz 3.Ord", "70Hz 3.Ord", "Fs/3Hz 3.Ord", "10Hz 3.Ord", "20Hz 3.Ord"};
	private static final String[] notch       =
		new String[] { "OFF", "50Hz", "60Hz"};

	/**
	 * Holds the three time-scale radio buttons so at most one is selected.
	 */
	private final ToggleGroup scaleToggle = new ToggleGroup();
	/**
	 * Each channel owns two series, the unsuffixed one and the _2 one: one receives the current
	 * sweep while the other is erased point by point.
	 */
	private final XYChart.Series<Number, Number> ecgSeries1 = new XYChart.Series<Number, Number>();
	private final XYChart.Series<Number, Number> ecgSeries2 = new XYChart.Series<Number, Number>();
	private final XYChart.Series<Number, Number> ecgSeries3 = new XYChart.Series<Number, Number>();
	private final XYChart.Series<Number, Number> ecgSeries1_2 = new XYChart.Series<Number, Number>();
	private final XYChart.Series<Number, Number> ecgSeries2_2 = new XYChart.Series<Number, Number>();
	private final XYChart.Series<Number, Number> ecgSeries3_2 = new XYChart.Series<Number, Number>();
	private final XYChart.Series<Number, Number> gMeterSeries1 = new XYChart.Series<Number, Number>();
	private final XYChart.Series<Number, Number> gMeterSeries2 = new XYChart.Series<Number, Number>();
	private final XYChart.Series<Number, Number> gMeterSeries3 = new XYChart.Series<Number, Number>();
	private final XYChart.Series<Number, Number> gMeterSeries1_2 = new XYChart.Series<Number, Number>();
	private final XYChart.Series<Number, Number> gMeterSeries2_2 = new XYChart.Series<Number, Number>();
	private final XYChart.Series<Number, Number> gMeterSeries3_2 = new XYChart.Series<Number, Number>();
	/**
	 * The observers are created once and reused, so onConnected can detach the same instances
	 * before attaching them again.
	 */
	private final DataPointECGObserver dataPointEcgObserver = new DataPointECGObserver();
	private final DataPointAccelObserver dataPointAccelObserver = new DataPointAccelObserver();
	private final DataPointBPMObserver dataPointBPMObserver = new DataPointBPMObserver();
	private final DataPointSelectionObserver dataPointSelectionObserver = new DataPointSelectionObserver();
	/**
	 * Chooses which series of each pair receives new points. Only enqueueEcgDataPoint flips it, at
	 * the end of a sweep; the accelerometer plot follows the same flag.
	 */
	private boolean firstSeriesActive = true;
	/**
	 * True from the start of an auto-gain request until its success or error task runs on the FX
	 * thread; while true the auto-gain button and all three gain boxes are disabled.
	 */
	private final BooleanProperty autoGainInProgress = new SimpleBooleanProperty(false);

	@FXML public Button startStopButton;
	@FXML public LineChart ecgLiveData;
	@FXML public LineChart gMeterLiveData;
	@FXML public Button zoomInButton;
	@FXML public Button zoomOutButton;
	@FXML public Button scaleButton;
	@FXML public Button filterButton;
	@FXML public Button saveButton;
	@FXML public ImageView startRecImage;
	@FXML public RadioButton radio1;
	@FXML public RadioButton radio2;
	@FXML public RadioButton radio3;
	@FXML public NumberAxis xAxisECG;
	@FXML public NumberAxis yAxisECG;
	@FXML public NumberAxis xAxisGMeter;
	@FXML public NumberAxis yAxisGMeter;
	@FXML public ComboBox<Byte> gainComboBox1;
	@FXML public ComboBox<Byte> gainComboBox2;
	@FXML public ComboBox<Byte> gainComboBox3;
	@FXML public Label heartRateLabel;
	@FXML public Label heartRateLabel2;
	@FXML public Label mVPerDivCH1;
	@FXML public Label mVPerDivCH2;
	@FXML public Label mVPerDivCH3;
	@FXML public ChoiceBox filterLowPassChoiceBox;
	@FXML public ChoiceBox filterHighPassChoiceBox;
	@FXML public ChoiceBox filterNotchChoiceBox;
	@FXML public Label filterLowPassLabel;
	@FXML public Label filterHighPassLabel;
	@FXML public Label filterNotchLabel;
	@FXML public Button autoGainButton;
	@FXML public ImageView heartSymbol;
	@FXML public ContextMenu scaleContextMenu;
	@FXML public ContextMenu filterContextMenu;
	private final Image startIcon = new Image("/start-icon.png", true);
	private final Image stopIcon = new Image("/Stop-Icon.png", true);

	/**
	 * Decides whether the start/stop button starts or stops streaming. Set by startGUI, stopGUI
	 * and DataPointSelectionObserver when the device reports a non-zero selection.
	 */
	private final BooleanProperty ecgTransmitting = new SimpleBooleanProperty(false);
	/**
	 * Mirrors whether the GUI is in its started state; startGUI and stopGUI set it.
	 */
	public final BooleanProperty liveViewIsActive = new SimpleBooleanProperty(false);

	/**
	 * Last gain reported by the device per channel; -1 until the first report.
	 */
	private final IntegerProperty gainCH1 = new SimpleIntegerProperty(-1);
	private final IntegerProperty gainCH2 = new SimpleIntegerProperty(-1);
	private final IntegerProperty gainCH3 = new SimpleIntegerProperty(-1);
	/**
	 * Each gain box stays disabled until its verified flag is set, which updateChannelGain does
	 * after a device report.
	 */
	private final BooleanProperty gainComboBox1Verified = new SimpleBooleanProperty(false);
	private final BooleanProperty gainComboBox2Verified = new SimpleBooleanProperty(false);
	private final BooleanProperty gainComboBox3Verified = new SimpleBooleanProperty(false);

	/**
	 * Samples per second used to space ECG points and shown in the chart title; 250 until
	 * updateSampleRate receives the device value.
	 */
	private final IntegerProperty sampleRate = new SimpleIntegerProperty(250);
	/**
	 * Fixed accelerometer rate used only to size the accelerometer series cap: at 0.5 s/div the
	 * cap is 5 / 0.1 × 0.9 = 45 points.
	 */
	private final IntegerProperty sampleRateGMeter = new SimpleIntegerProperty(10);

	/**
	 * Seconds per x-axis tick; the axis always spans ten ticks, so 0.5 gives 0 to 5 s.
	 */
	private final DoubleProperty secPerDiv = new SimpleDoubleProperty(0.5);
	/**
	 * Millivolts per y tick shown per channel, recomputed from the full ranges, the tick unit and
	 * viewScaleFactor.
	 */
	private final DoubleProperty mVPerDiv_CH1 = new SimpleDoubleProperty(13);
	private final DoubleProperty mVPerDiv_CH2 = new SimpleDoubleProperty(13);
	private final DoubleProperty mVPerDiv_CH3 = new SimpleDoubleProperty(13);
	/**
	 * Full ranges last reported by the device per channel.
	 */
	private final DoubleProperty fullScaleCH1 = new SimpleDoubleProperty(13);
	private final DoubleProperty fullScaleCH2 = new SimpleDoubleProperty(13);
	private final DoubleProperty fullScaleCH3 = new SimpleDoubleProperty(13);
	/**
	 * Multiplier applied to raw ECG samples before plotting; zoom doubles or halves it, and
	 * updateChannelScale rescales it when the channel 1 range changes.
	 */
	private final DoubleProperty viewScaleFactor = new SimpleDoubleProperty(5);
	/**
	 * Makes the first updateChannelScale call calibrate viewScaleFactor instead of rescaling it.
	 */
	private boolean viewScaleFactorFirstTime = true;

	/**
	 * X position in seconds of the next point, shared by both charts. Only the ECG path advances
	 * it; it returns to 0 at the end of each sweep and whenever the graphs are cleared or
	 * re-initialized.
	 */
	private static double timecount;
	/**
	 * Samples per notification are added on the notifying thread; fpsCounterTimeline zeroes both
	 * counters at the start of every two-second cycle.
	 */
	private static double sampleCounterEcg;
	private static double sampleCounterAccl;

	/**
	 * Six-slot ring buffer of beat values averaged for the second heart-rate label; the counter is
	 * the next write slot, and the valid flag turns true only when the counter wraps.
	 */
	private final int AVERAGE_BPM_COUNT = 6;
	private final int[] mAverageBeat = new int[AVERAGE_BPM_COUNT];
	private int mAverageBeatCounter;
	private boolean mAverageBeatValid;

	/**
	 * Progress popup of a recording start; onRecording or the failure handler closes and clears
	 * it, and onDisconnected only clears the reference.
	 */
	private static Stage processingStageStartRecord = null;

	/**
	 * heartBlink pulses the heart icon on every BPM notification; the other two timelines run
	 * while streaming.
	 */
	private Timeline heartBlink = null;
	private Timeline timerTimeline;
	private Timeline fpsCounterTimeline;

	/**
	 * While true the polling loop sleeps 5 s per pass and fetches nothing.
	 */
	private boolean paused = false;

	/**
	 * Runs after FXML injection: fills the choice lists, wires the scale listener and the
	 * connection-driven bindings, adds both series of every pair to their chart, and builds the
	 * three timelines.
	 */
	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		super.initialize(url, resourceBundle);
		radio1.setToggleGroup(scaleToggle);
		radio2.setToggleGroup(scaleToggle);
		// radio2 is selected before the listener below exists, so the default 0.5 s/div causes no
		// clearing; initGraph further down sets the axes for it.
		radio2.setSelected(true);
		radio3.setToggleGroup(scaleToggle);
		for (byte aGainMode : gainMode) {
			gainComboBox1.getItems().add(aGainMode);
			gainComboBox2.getItems().add(aGainMode);
			gainComboBox3.getItems().add(aGainMode);
		}
		for (String aHighPass : highPass) {
			filterHighPassChoiceBox.getItems().add(aHighPass);
		}
		for (String aLowPass : lowPass) {
			filterLowPassChoiceBox.getItems().add(aLowPass);
		}
		for (String aNotch : notch) {
			filterNotchChoiceBox.getItems().add(aNotch);
		}

		scaleToggle.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
			public void changed(ObservableValue<? extends Toggle> observableValue, Toggle oldToggle, Toggle newToggle) {
				// newToggle is null when the group loses its selection, and the casts below would
				// then fail.
				if (scaleToggle.getSelectedToggle() != null) {

					LOGGER.debug("Selected: " + ((RadioButton)newToggle).getText());
					// Points already drawn sit at x positions of the old scale, so they are
					// dropped and timecount restarts at 0 before the axes change.
					clearAllGraphs();
					String radioButtonId = ((RadioButton)newToggle).getId();
					switch(radioButtonId) {
						case "radio1":
							secPerDiv.setValue(1.0);
							pointSkip = 1;
							break;
						case "radio2":
							secPerDiv.setValue(0.5);
							pointSkip = 1;
							break;
						case "radio3":
							secPerDiv.setValue(0.25);
							pointSkip = 1;
							break;
						// An unknown id keeps the previous secPerDiv; initGraph still runs below.
						default:
							LOGGER.error("Error setting scale, id={}", radioButtonId);
					}

					// Applies the new secPerDiv: radio3 gives an axis from 0 to 2.5 s with 0.25 s
					// ticks.
					initGraph();
				}
			}
		});
		// A resize also clears every series and restarts the sweep at 0.
		ecgLiveData.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldWidth, Number newWidth) {
				LiveViewController.this.clearAllGraphs();
			}
		});

		startStopButton.disableProperty().bind(deviceConnected.not());
		saveButton.disableProperty().bind(deviceConnected.not());
		filterButton.disableProperty().bind(deviceConnected.not());
		// Auto-gain stays locked while a request is still running.
		autoGainButton.disableProperty().bind(deviceConnected.not().or(autoGainInProgress));
		zoomInButton.disableProperty().bind(deviceConnected.not());
		zoomOutButton.disableProperty().bind(deviceConnected.not());
		// A gain box is usable only when connected, verified by a device report and not during
		// auto-gain.
		gainComboBox1.disableProperty().bind(deviceConnected.not().or(gainComboBox1Verified.not().or(autoGainInProgress)));
		// Each listener gets its channel index (0 to 2), verified flag, gain property and box.
		gainComboBox1.getSelectionModel().selectedItemProperty().addListener(new GainComboBoxChangeListener(0, gainComboBox1Verified, gainCH1, gainComboBox1));
		gainComboBox2.disableProperty().bind(deviceConnected.not().or(gainComboBox2Verified.not().or(autoGainInProgress)));
		gainComboBox2.getSelectionModel().selectedItemProperty().addListener(new GainComboBoxChangeListener(1, gainComboBox2Verified, gainCH2, gainComboBox2));
		gainComboBox3.disableProperty().bind(deviceConnected.not().or(gainComboBox3Verified.not().or(autoGainInProgress)));
		gainComboBox3.getSelectionModel().selectedItemProperty().addListener(new GainComboBoxChangeListener(2, gainComboBox3Verified, gainCH3, gainComboBox3));
		initGraph();
		ecgSeries1.setName("Channel_RA_LA");
		ecgSeries2.setName("Channel_LL_RA");
		ecgSeries3.setName("Channel_LL_LA");
		// Both series of each pair go into the same chart, so the drawing half and the half being
		// erased show together.
		ecgLiveData.getData().addAll(ecgSeries1, ecgSeries2, ecgSeries3);
		ecgLiveData.getData().addAll(ecgSeries1_2, ecgSeries2_2, ecgSeries3_2);
		gMeterSeries1.setName("X_Axis");
		gMeterSeries2.setName("Y_Axis");
		gMeterSeries3.setName("Z_Axis");
		gMeterLiveData.getData().addAll(gMeterSeries1, gMeterSeries2, gMeterSeries3);
		gMeterLiveData.getData().addAll(gMeterSeries1_2, gMeterSeries2_2, gMeterSeries3_2);

		mAverageBeatCounter = 0;
		mAverageBeatValid = false;


		DoubleProperty scaleX = heartSymbol.scaleXProperty();
		DoubleProperty scaleY = heartSymbol.scaleYProperty();
		int heartTimeInMs = 300;
		// Each play resets both scales to 1.0 through the key frames at zero, then grows the icon
		// to 1.5 times its size over 300 ms.
		heartBlink = new Timeline(
									new KeyFrame(new Duration(heartTimeInMs), new KeyValue(scaleX, 1.5)),
									new KeyFrame(new Duration(heartTimeInMs), new KeyValue(scaleY, 1.5)),
									new KeyFrame(Duration.ZERO, new KeyValue(scaleX, 1.0)),
									new KeyFrame(Duration.ZERO, new KeyValue(scaleY, 1.0))
								);

		// Runs without end; startGUI starts it from the beginning and stopGUI stops it.
		timerTimeline = new Timeline();
		timerTimeline.setCycleCount(Timeline.INDEFINITE);

		SimpleDoubleProperty fps = new SimpleDoubleProperty();
		timerTimeline.getKeyFrames().add(new KeyFrame(Duration.ZERO, new KeyValue(fps, 0)));
		timerTimeline.getKeyFrames().add(new KeyFrame(Duration.INDEFINITE));

		// Repeats every two seconds: the frame at zero clears both sample counters, and the empty
		// frame at two seconds only sets the cycle length.
		fpsCounterTimeline = new Timeline();
		fpsCounterTimeline.setCycleCount(Timeline.INDEFINITE);
		fpsCounterTimeline.getKeyFrames().add(new KeyFrame(Duration.ZERO, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				sampleCounterEcg  = 0;
				sampleCounterAccl = 0;
			}
		}));
		fpsCounterTimeline.getKeyFrames().add(new KeyFrame(Duration.seconds(2), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
			}
		}));
	}

	/**
	 * Called from the polling thread, and synchronized with the zoom handlers because all three
	 * change viewScaleFactor. The first call sets the factor to F × T / 65,536,000, with F the
	 * channel 1 full range and T the y tick unit, which makes channel 1 read exactly 1 mV/div.
	 * Later calls multiply the factor by newF / oldF, so a changed range keeps channel 1 at its
	 * current mV/div. Channels 2 and 3 share the factor, so their values scale with their own
	 * ranges.
	 */
	private synchronized void updateChannelScale(DataPointChannelScale dp) {
		double fullScaleTemp = fullScaleCH1.getValue();
		fullScaleCH1.setValue(dp.getFullRange(0));
		if (viewScaleFactorFirstTime) {
			viewScaleFactor.setValue(viewScaleFactor.getValue() / ((1.0 / ((fullScaleCH1.getValue() * yAxisECG.getTickUnit()) / (1000 * viewScaleFactor.getValue() * updatemVPerDivFactor)))));
			viewScaleFactorFirstTime = false;
			fullScaleTemp = fullScaleCH1.getValue();
		}
		viewScaleFactor.setValue(viewScaleFactor.getValue() * (fullScaleCH1.getValue() / fullScaleTemp));
		mVPerDiv_CH1.set((fullScaleCH1.getValue() * yAxisECG.getTickUnit()) / (1000 * viewScaleFactor.getValue() * updatemVPerDivFactor));
		String mVPerDiv_Ch1 = new DecimalFormat("##.##").format(mVPerDiv_CH1.getValue());
		// The label is set through Platform.runLater inside setmVPerDivLabel, since this runs off
		// the FX thread.
		setmVPerDivLabel(mVPerDivCH1, mVPerDiv_Ch1);
		fullScaleCH2.setValue(dp.getFullRange(1));
		mVPerDiv_CH2.set((fullScaleCH2.getValue() * yAxisECG.getTickUnit()) / (1000 * viewScaleFactor.getValue() * updatemVPerDivFactor));
		String mVPerDiv_Ch2 = new DecimalFormat("##.##").format(mVPerDiv_CH2.getValue());
		setmVPerDivLabel(mVPerDivCH2, mVPerDiv_Ch2);
		fullScaleCH3.setValue(dp.getFullRange(2));
		mVPerDiv_CH3.set((fullScaleCH3.getValue() * yAxisECG.getTickUnit()) / (1000 * viewScaleFactor.getValue() * updatemVPerDivFactor));
		String mVPerDiv_Ch3 = new DecimalFormat("##.##").format(mVPerDiv_CH3.getValue());
		setmVPerDivLabel(mVPerDivCH3, mVPerDiv_Ch3);
	}

	/**
	 * Toggles by ecgTransmitting, which the device can also turn on through
	 * DataPointSelectionObserver.
	 */
	@FXML public void startStopButtonClick() {
		if (!ecgTransmitting.getValue()) {
			startGUI();
		} else {
			stopGUI();
		}
	}

	/**
	 * Sends data selection 7 on a new thread so the FX thread never waits for the device; a
	 * failure is only logged, and the GUI stays in its started state.
	 */
	private void startButtonOnClick() {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int selection = 7;
				try {
					ConnectionManager.getInstance().sendSetDataSelectionRequest(selection);
				} catch (Exception e) {
					LOGGER.error("Error setting data selection={}", selection);
				}
			}
		});
		thread.start();
	}
	/**
	 * Sends selection 0 the same way; a failure is only logged, and the GUI has already switched
	 * to stopped.
	 */
	private void stopButtonOnClick() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int selection = 0;
				try {
					ConnectionManager.getInstance().sendSetDataSelectionRequest(selection);
				} catch (Exception e) {
					LOGGER.error("Error setting data selection={}", selection);
				}
			}
		});
		thread.start();
	}
	/**
	 * Updates the GUI before the request goes out, so the button switches at once whatever the
	 * device replies.
	 */
	private void stopGUI() {
		timerTimeline.stop();
		fpsCounterTimeline.stop();
		LOGGER.debug("Stopping ecg-transmission...");
		startStopButton.setGraphic(new ImageView(startIcon));
		startStopButton.setTooltip(new Tooltip(model.getString("tooltip.StartEcgLiveView")));
		ecgTransmitting.setValue(false);
		stopButtonOnClick();
		liveViewIsActive.set(false);
	}
	private void startGUI() {
		// Clearing first restarts the sweep at x = 0 and empties the beat average before new data
		// arrives.
		clearAllGraphs();
		LOGGER.debug("Starting ecg-transmission...");
		timerTimeline.playFromStart();
		fpsCounterTimeline.playFromStart();
		startStopButton.setGraphic(new ImageView(stopIcon));
		startStopButton.setTooltip(new Tooltip(model.getString("tooltip.StopEcgLiveView")));
		ecgTransmitting.setValue(true);
		startButtonOnClick();
		liveViewIsActive.set(true);
	}

	/**
	 * Doubling the factor halves mV/div. The guard lets it fall only while channel 1 is above 0.35
	 * mV/div, so from 1 the steps are 0.5, then 0.25, then no further change. Points already drawn
	 * keep their old scale; only new points use the new factor.
	 */
	@FXML public synchronized void zoomInButtonClick() {
		LOGGER.debug("ZoomIn +");
		if ((mVPerDiv_CH1.getValue() - 0.1) > 0.25) {
			viewScaleFactor.setValue(viewScaleFactor.getValue() * 2);
		}
		updatemVPerDiv();
	}
	/**
	 * Halving the factor doubles mV/div while channel 1 is below 3.9: from 1 it goes to 2 and 4,
	 * then stops. The labels are refreshed even when the guard blocks the change.
	 */
	@FXML public synchronized void zoomOutButtonClick() {
		LOGGER.debug("ZoomOut -");
		if ((mVPerDiv_CH1.getValue() + 0.1) <  4.0) {
			viewScaleFactor.setValue(viewScaleFactor.getValue() / 2);
		}
		updatemVPerDiv();
	}
	/**
	 * Opens the scale menu above the button, shifted left by half the button width.
	 */
	@FXML public void scaleButtonClick() {
		LOGGER.debug("Change scale - Open/Close");
		scaleContextMenu.show(scaleButton, Side.TOP, -scaleButton.getWidth()/2, -38);
	}
	@FXML public void filterButtonClick() {
		LOGGER.debug("Change filter");
		filterContextMenu.show(filterButton, Side.TOP, -filterButton.getWidth()/2, -50);
	}

	/**
	 * Reads the text for the given key from the properties file of the current language on each
	 * call; after an IOException the message stays empty. The stage is undecorated and
	 * application-modal, and is returned so the caller can close it.
	 */
	@FXML private Stage showProgressPopUp(String property){
		Properties properties = new Properties();
		String confirm = "";
		try (InputStream inputStream = this.getClass().getResource("/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties" ).openStream()) {

			properties.load(inputStream);
			confirm = properties.getProperty(property);
		} catch (IOException e) {
			LOGGER.error("Error reading file '/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties'", e);

		}
	    Stage stage = new Stage(StageStyle.UNDECORATED);
		stage.initModality(Modality.APPLICATION_MODAL);
		String message = "";
		message = message + confirm + "\n";
		FXOptionPane.showProgressBlockingWindow(stage, message);
		return stage;
	}

	/**
	 * Loads its text like showProgressPopUp; the result window gets a green accent on success and
	 * a red one on failure.
	 */
	@FXML private Stage showResultPopUp(boolean successful, String property){

		Properties properties = new Properties();
		String confirm = "";
		try (InputStream inputStream = this.getClass().getResource("/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties" ).openStream()) {

			properties.load(inputStream);
			confirm = properties.getProperty(property);
		} catch (IOException e) {
			LOGGER.error("Error reading file '/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties'", e);

		}

		Stage stage = new Stage(StageStyle.UNDECORATED);
		stage.initModality(Modality.APPLICATION_MODAL);
		String message = "";
		message = message + confirm + "\n";
		if (successful) {
			FXOptionPane.showResultBlockingWindow(stage, message, "-fx-accent: green;");
		} else {
			FXOptionPane.showResultBlockingWindow(stage, message, "-fx-accent: red;");
		}
		return stage;
	}

	/**
	 * The same button starts a recording while none runs, and goes to closeButtonClick while one
	 * does.
	 */
	@FXML
	public void saveCloseButtonOnClick() {
		if (!isRecording.getValue()) {
			// The recording starts only once the patient data has been written.
			if (sendPatientData()) {
				startRecordingClick();
			}
		} else {
			closeButtonClick();
		}
    }

	/**
	 * Both branches send the patient data the same way, so the outcome depends only on
	 * isRecording: while recording nothing is sent and false is returned, which blocks the start.
	 */
	private boolean sendPatientData () {
		boolean writePatientDataSuccessful = false;
		if(MainController.getInstance().hasPatientDataChanged() && !isRecording.getValue()) {
			writePatientDataSuccessful = MainController.getInstance().patientInfoController.transmitPatientData(false);
			LOGGER.debug("write patient data, successful? " + writePatientDataSuccessful);
		} else if (!isRecording.getValue() ){
			writePatientDataSuccessful = MainController.getInstance().patientInfoController.transmitPatientData(false);
			LOGGER.debug("write patient data, successful? " + writePatientDataSuccessful);
		}
		return writePatientDataSuccessful;
	}
	/**
	 * Shows the progress popup on the FX thread, then on a worker sends command 3 and polls the
	 * device status.
	 */
	private void startRecordingClick() {

		processingStageStartRecord = showProgressPopUp("dialog.recordingStarted");

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LOGGER.debug("Starting recording...");
				try {
					ConnectionManager connectionManager = ConnectionManager.getInstance();
					connectionManager.sendCommandRequest(3);
					try {
						final int millis = 500;
						boolean startedSuccessful = false;
						// Poll the device status until it reports recording
						for(int i = 0; i < 10; i++) {
							LOGGER.debug("Getting status i={}", i);
							DataPointStatus status = connectionManager.getStatus();
							// A started state counts when either the polled status shows it or the
							// inherited isRecording flag is already set.
							if (isRecording(status) || isRecording.getValue()) {
								// The success path leaves the progress popup for onRecording to
								// close.
								onStartRecordingSuccessful();
								LOGGER.info("Successfully started recording. Abort quit.");
								startedSuccessful = true;
								break;
							}
							LOGGER.debug("Not recording yet, i={}", i);
							Thread.sleep(millis);
						}
						// Ten tries 500 ms apart give the device about five seconds before the
						// start counts as failed.
						if(!startedSuccessful) {
							LOGGER.error("Error starting recording. Abort quit.");
							onStartRecordingUnsuccessful();
						}
					} catch (Exception e) {
						LOGGER.error("Error getting system status, message=" + e.getMessage(), e);
						onStartRecordingUnsuccessful();
					}

				} catch (Exception e) {
					LOGGER.error("Error starting recording, message=" + e.getMessage(), e);
					onStartRecordingUnsuccessful();
				}
				// Patient info is refreshed on the worker after any outcome, including failures.
				MainController.getInstance().patientInfoController.updatePatientInfo();
			}
		});
		thread.start();
	}
	/**
	 * Null-safe: a missing status counts as not recording; both RECORDING and START_RECORDING
	 * count as started.
	 */
	private boolean isRecording(DataPointStatus status) {
		return (null != status &&
					(DataPointStatus.RecordingStatus.RECORDING.equals(status.getRecordingStatus()) ||
					 DataPointStatus.RecordingStatus.START_RECORDING.equals(status.getRecordingStatus())
					)
		);
	}
	/**
	 * On the FX thread: closes and forgets the progress popup, then shows a red result that closes
	 * after 2 s.
	 */
	private void onStartRecordingUnsuccessful() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if(null != processingStageStartRecord) {
					processingStageStartRecord.close();
					processingStageStartRecord = null;
				}

				Stage popup = showResultPopUp(false, "dialog.recordingStartedFailure");
				autoClosePopup(popup, 2000);
			}
		});
	}
	/**
	 * Shows a green result that closes after 2 s.
	 */
	private void onStartRecordingSuccessful() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Stage popup = showResultPopUp(true, "dialog.recordingStartedSuccessful");
				autoClosePopup(popup, 2000);
			}
		});
	}

	private void closeButtonClick() {
		MainController.getInstance().onCloseWorkAround();
	}

	/**
	 * Sends auto-gain only when firstInit is true and no recording is running; otherwise nothing
	 * happens.
	 */
	public void sendAutoGainRequestFirstInit(boolean firstInit) {

		if (!isRecording.getValue()) {
			if (firstInit) {
				sendAutoGainRequest();
			}
		}
	}

	@FXML
	public void autoGainButtonClick() {
		  sendAutoGainRequest();
	}
	/**
	 * Raises autoGainInProgress first so the button and gain boxes lock before the request starts,
	 * then shows a progress popup and sends command 9 on a worker with a 10 s timeout. A false
	 * result and any exception both take onError, so both paths close the popup and lower the flag
	 * on the FX thread.
	 */
	private void sendAutoGainRequest() {
		LOGGER.debug("Requesting µC for AutoGain");
		autoGainInProgress.setValue(true);
		final Stage startAutoGainPopUp = showProgressPopUp("dialog.autoGainRunning");

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int timeoutMillis = 10000;
					if (ConnectionManager.getInstance().sendCommandRequestWithTimeout(9, timeoutMillis)) {
						onSuccess();
					} else {
						onError();
					}
				}catch (Exception e) {
					LOGGER.error("Error sending autogain request, e=" + e.getMessage(), e);
					onError();
				}
			}
			// The UI task is posted first; the new gains are then read on the worker and each one
			// goes through updateChannelGain, which posts to the FX thread itself.
			private void onSuccess() {
				 LOGGER.info("GainSetup successful.");
				 Platform.runLater(new Runnable() {
						@Override
						public void run() {
							startAutoGainPopUp.close();
							autoGainInProgress.setValue(false);
							Stage popup = showResultPopUp(true, "dialog.autoGainRunningSuccessful");
							autoClosePopup(popup, 2000);
						}
					});
				 try {
					 DataPointADSChannelParams channelParams = ConnectionManager.getInstance().getADSChannelParams();
						for(int i = 0; i < channelParams.getChannels(); i++) {
							updateChannelGain(i, (byte)channelParams.getGain(i));
						}
				 } catch (Exception e) {
					 LOGGER.error("Error updating channel gain after autogain, e={}", e.getMessage());
				 }
			}
			private void onError() {
				LOGGER.error("GainSetup unsuccessful.");
				 Platform.runLater(new Runnable() {
						@Override
						public void run() {
							startAutoGainPopUp.close();
							autoGainInProgress.setValue(false);
							Stage popup = showResultPopUp(false, "dialog.autoGainRunningFailure");
							autoClosePopup(popup, 2000);
						}
					});
			}
		});
		thread.start();
	}

	/**
	 * Resets timecount and the beat average and sets both x axes to 0 … 10 × secPerDiv with one
	 * tick per secPerDiv: 0.5 s/div gives 0 to 5 s. Returns the ECG chart.
	 */
	protected LineChart<Number, Number> initGraph() {

		timecount = 0;
		ecgLiveData.getStyleClass().add("thick-chart");
		ecgLiveData.setCreateSymbols(false);
		ecgLiveData.setAnimated(false);
		ecgLiveData.setLegendVisible(false);
		ecgLiveData.setTitle(model.getString("title.ecg"));
		xAxisECG.setLabel(model.getString("axis.time"));
		xAxisECG.setForceZeroInRange(false);
		xAxisECG.setLowerBound(0);
		xAxisECG.setUpperBound(secPerDiv.getValue() * 10);
		xAxisECG.setTickUnit(secPerDiv.getValue());

		gMeterLiveData.setTitle(model.getString("title.accel"));
		gMeterLiveData.getStyleClass().add("thick-chart");
		gMeterLiveData.setCreateSymbols(false);
		gMeterLiveData.setAnimated(false);
		gMeterLiveData.setLegendVisible(false);
		xAxisGMeter.setForceZeroInRange(false);
		xAxisGMeter.setLowerBound(0);
		xAxisGMeter.setUpperBound(secPerDiv.getValue() * 10);
		xAxisGMeter.setTickUnit(secPerDiv.getValue());

		mAverageBeatCounter = 0;
		mAverageBeatValid = false;
		return ecgLiveData;
	}

	@Override
	public void onConnected() {
		super.onConnected();
		LiveECGRemote remote = ConnectionManager.getInstance().getRemote();
		updateSampleRate();
		DataPointECG ecgData = (DataPointECG)remote.getDP("ECGData");
		DataPointBPM bpmData = (DataPointBPM)remote.getDP("BPMData");
		DataPointAccel accelData = (DataPointAccel)remote.getDP("AccelData");
		DataPointSelection sel = (DataPointSelection)remote.getDP("Selection");
		// Detaching before attaching keeps one registration per data point when onConnected runs
		// again.
		ecgData.deleteObserver(dataPointEcgObserver);
		bpmData.deleteObserver(dataPointBPMObserver);
		accelData.deleteObserver(dataPointAccelObserver);
		sel.deleteObserver(dataPointSelectionObserver);
		ecgData.addObserver(dataPointEcgObserver);
		accelData.addObserver(dataPointAccelObserver);
		bpmData.addObserver(dataPointBPMObserver);
		sel.addObserver(dataPointSelectionObserver);
	}

	/**
	 * Fetches the rate on a worker and applies it on the FX thread; on failure the previous rate,
	 * 250 at first, stays.
	 */
	private void updateSampleRate() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Integer rate = ConnectionManager.getInstance().getSampleRate();
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							LiveViewController.this.sampleRate.setValue(rate);
						}
					});
				} catch (Exception e) {
					LOGGER.error("Error getting sample rate, message=" + e.getMessage(), e);
				}
			}
		});
		thread.start();
	}

	/**
	 * Maps each filter enum to its text by ordinal; runs on the polling thread.
	 */
	private void updateFilter(DataPointFilter dp) {

		int highPassIndex = dp.getHighPassFilter().ordinal();
		int lowPassIndex = dp.getLowPassFilter().ordinal();
		int notchIndex = dp.getNotchFilter().ordinal();
		LOGGER.trace("Update filter highPassIndex={}, value={}", highPassIndex, highPass[highPassIndex]);
		LOGGER.trace("Update filter lowPassIndex={}, value={}", lowPassIndex, lowPass[lowPassIndex]);
		LOGGER.trace("Update filter notchIndex={}, value={}", notchIndex, notch[notchIndex]);
		updateLabels(highPass[highPassIndex], filterHighPassLabel);
		updateLabels(lowPass[lowPassIndex], filterLowPassLabel);
		updateLabels(notch[notchIndex], filterNotchLabel);
	}
	/**
	 * Called on every accelerometer notification, so the title follows the current sample rate,
	 * e.g. " (250 Hz)" after the chart name.
	 */
	private void updateEcgTitle() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				ecgLiveData.setTitle(model.getString("title.ecg") + " (" + LiveViewController.this.sampleRate.getValue().toString() + " Hz)");
			}
		});
	}

	/**
	 * Empties both halves of every pair, restarts the sweep at 0 and invalidates the beat average;
	 * firstSeriesActive keeps its value.
	 */
	private void clearAllGraphs() {
		ecgSeries1.getData().clear();
		ecgSeries2.getData().clear();
		ecgSeries3.getData().clear();
		ecgSeries1_2.getData().clear();
		ecgSeries2_2.getData().clear();
		ecgSeries3_2.getData().clear();
		gMeterSeries1.getData().clear();
		gMeterSeries2.getData().clear();
		gMeterSeries3.getData().clear();
		gMeterSeries1_2.getData().clear();
		gMeterSeries2_2.getData().clear();
		gMeterSeries3_2.getData().clear();
		resetTimecounter();
		mAverageBeatCounter = 0;
		mAverageBeatValid = false;
	}

	private void resetTimecounter() {
		LOGGER.trace("Resetting timecounter");
		timecount = 0;
	}

	/**
	 * Returns "0" until six non-zero beats have filled the buffer. The mean is truncated: 60, 62,
	 * 61, 63, 60 and 61 sum to 367, and 367 / 6 = 61.17 gives "61".
	 */
	private String getBeatAverageValue() {
		float calc = 0;

		if (!mAverageBeatValid) {
			return String.valueOf(0);
		}
		for (int i=0; i<AVERAGE_BPM_COUNT; i++) {
			calc += mAverageBeat[i];
		}
		return String.valueOf((int)(calc / AVERAGE_BPM_COUNT));
	}

	/**
	 * A zero beat only marks the average invalid; the counter and stored values stay. If the
	 * counter stood at 4, two more beats wrap it and the average turns valid again with four
	 * values from before the zero.
	 */
	private void enqueueECGBeat(int ecgB2B) {
		if (0 != ecgB2B) {
			mAverageBeat[mAverageBeatCounter++] = ecgB2B;
			if (mAverageBeatCounter >= AVERAGE_BPM_COUNT) {
				mAverageBeatCounter = 0;
				mAverageBeatValid = true;
			}
		} else {
			mAverageBeatValid = false;
		}
	}

	/**
	 * Per channel, mV/div = full range × tick unit / (1000 × viewScaleFactor × 65536); the factor
	 * is shared, so doubling it halves all three values.
	 */
	private void updatemVPerDiv () {
		mVPerDiv_CH1.set((fullScaleCH1.getValue() * yAxisECG.getTickUnit()) / (1000 * viewScaleFactor.getValue() * updatemVPerDivFactor));
		String mVPerDiv_Ch1 = new DecimalFormat("##.##").format(mVPerDiv_CH1.getValue());
		setmVPerDivLabel(mVPerDivCH1, mVPerDiv_Ch1);
		mVPerDiv_CH2.set((fullScaleCH2.getValue() * yAxisECG.getTickUnit()) / (1000 * viewScaleFactor.getValue() * updatemVPerDivFactor));
		String mVPerDiv_Ch2 = new DecimalFormat("##.##").format(mVPerDiv_CH2.getValue());
		setmVPerDivLabel(mVPerDivCH2, mVPerDiv_Ch2);
		mVPerDiv_CH3.set((fullScaleCH3.getValue() * yAxisECG.getTickUnit()) / (1000 * viewScaleFactor.getValue() * updatemVPerDivFactor));
		String mVPerDiv_Ch3 = new DecimalFormat("##.##").format(mVPerDiv_CH3.getValue());
		setmVPerDivLabel(mVPerDivCH3, mVPerDiv_Ch3);
	}

	/**
	 * Posts the text to the FX thread, since updateChannelScale calls this from the polling
	 * thread.
	 */
	private void setmVPerDivLabel(final Label label, final String string) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				label.setText(string);
			}
		});
	}

	/**
	 * Posts to the FX thread: stores the gain, shows it in the channel's box and marks the box
	 * verified, which enables it. Channels other than 0 to 2 are ignored.
	 */
	private void updateChannelGain(final int channel, final byte gain) {
		LOGGER.trace("Updating channel gain, channel={}, gain={}", channel, gain);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				switch (channel) {
					case 0:
						gainCH1.set(gain);
						gainComboBox1.setValue(gain);
						gainComboBox1Verified.setValue(true);
						break;
					case 1:
						gainCH2.set(gain);
						gainComboBox2.setValue(gain);
						gainComboBox2Verified.setValue(true);
						break;
					case 2:
						gainCH3.set(gain);
						gainComboBox3.setValue(gain);
						gainComboBox3Verified.setValue(true);
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Runs on the FX thread once per sample. At 250 Hz the x step is (1000 / 250 × 1) / 1000 =
	 * 0.004 s, and at 0.5 s/div the cap clearGraphAt is 5 / 0.004 × 0.9 = 1125 points.
	 */
	private void enqueueEcgDataPoint(int dataPoint0, int dataPoint1, int dataPoint2) {
		Integer sampleRateValue = sampleRate.getValue();

		final double clearGraphAt = (xAxisECG.getUpperBound() / ((1000.0 / sampleRateValue.intValue() * pointSkip) / 1000.0)) * clearGraphAtPerc;
		// Each sweep draws into one of two series while the other one is erased point by point
		Number point1 = dataPoint0 * viewScaleFactor.getValue() + updatemVPerDivFactor;
		if (firstSeriesActive){
			ecgSeries1.getData().add(new XYChart.Data<Number, Number>(timecount, point1));
			// Past the cap, the oldest point of this sweep is dropped; the other series loses one
			// point per sample, so the previous sweep is erased just ahead of the new one.
			if (ecgSeries1.getData().size() > clearGraphAt) {
				ecgSeries1.getData().remove(0);
			}
			if (ecgSeries1_2.getData().size() > 0) {
				ecgSeries1_2.getData().remove(0);
			}
		} else {
			ecgSeries1_2.getData().add(new XYChart.Data<Number, Number>(timecount, point1));
			if (ecgSeries1_2.getData().size() > clearGraphAt) {
				ecgSeries1_2.getData().remove(0);
			}
			if (ecgSeries1.getData().size() > 0) {
				ecgSeries1.getData().remove(0);
			}
		}

		// Channel 2 has no offset; channel 1 above is lifted by 65536 and channel 3 below is
		// lowered by the same amount. viewScaleFactor does not touch these offsets, so zooming
		// scales the traces but keeps their baselines apart.
		Number point2 = dataPoint1 * viewScaleFactor.getValue();
		if (firstSeriesActive) {
			ecgSeries2.getData().add(new XYChart.Data<Number, Number>(timecount, point2));
			if (ecgSeries2.getData().size() > clearGraphAt) {
				ecgSeries2.getData().remove(0);
			}
			if (ecgSeries2_2.getData().size() > 0) {
				ecgSeries2_2.getData().remove(0);
			}
		} else {
			ecgSeries2_2.getData().add(new XYChart.Data<Number, Number>(timecount, point2));
			if (ecgSeries2_2.getData().size() > clearGraphAt) {
					ecgSeries2_2.getData().remove(0);
			}
			if (ecgSeries2.getData().size() > 0) {
				ecgSeries2.getData().remove(0);
			}
		}

		Number point3 = dataPoint2 * viewScaleFactor.getValue() - updatemVPerDivFactor;
		if (firstSeriesActive) {
			ecgSeries3.getData().add(new XYChart.Data<Number, Number>(timecount, point3));
			if (ecgSeries3.getData().size() > clearGraphAt) {
				ecgSeries3.getData().remove(0);
			}
			if (ecgSeries3_2.getData().size() > 0) {
				ecgSeries3_2.getData().remove(0);
			}
		} else {
			ecgSeries3_2.getData().add(new XYChart.Data<Number, Number>(timecount, point3));
			if (ecgSeries3_2.getData().size() > clearGraphAt) {
				ecgSeries3_2.getData().remove(0);
			}
			if (ecgSeries3.getData().size() > 0) {
				ecgSeries3.getData().remove(0);
			}
		}
		// A sample rate of -1 leaves timecount where it is.
		if (sampleRateValue.intValue() != -1) timecount += ((1000.0 / sampleRateValue.intValue() * pointSkip) / 1000.0);
		// Past the right edge, the other series of each pair takes over and x restarts at 0; the
		// accelerometer plot switches at the same moment.
		if (timecount > xAxisECG.getUpperBound()) {
			firstSeriesActive = !firstSeriesActive;
			resetTimecounter();
		}
	}

	/**
	 * Runs on the FX thread. Points are placed at the current timecount without advancing it, so
	 * accelerometer samples line up with the ECG time; a raw value of 8192 plots as 8192 / 16384 =
	 * 0.5.
	 */
	private void enqueueGMeterDataPoint(int dataPoint0, int dataPoint1, int dataPoint2) {

		final Integer sampleRateGMeterValue = sampleRateGMeter.getValue();
		// Sized from the fixed 10 Hz rate, not from the amount of data received.
		final double clearGraphAt = (xAxisGMeter.getUpperBound() / ((1000.0 / sampleRateGMeterValue.intValue() / 1000.0)) * clearGraphAtPerc);
		double point0 = dataPoint0 / scaleFactorGMeter;
		if (firstSeriesActive) {
			gMeterSeries1.getData().add(new XYChart.Data<Number, Number>(timecount, point0));
			if (gMeterSeries1.getData().size() > clearGraphAt) {
				gMeterSeries1.getData().remove(0);
			}
			if (gMeterSeries1_2.getData().size() > 0) {
				gMeterSeries1_2.getData().remove(0);
			}

		} else {
			gMeterSeries1_2.getData().add(new XYChart.Data<Number, Number>(timecount, point0));
			if (gMeterSeries1_2.getData().size() > clearGraphAt) {
				gMeterSeries1_2.getData().remove(0);
			}
			if (gMeterSeries1.getData().size() > 0) {
				gMeterSeries1.getData().remove(0);
			}
		}

		double point1 = dataPoint1 / scaleFactorGMeter;
		if (firstSeriesActive) {
			gMeterSeries2.getData().add(new XYChart.Data<Number, Number>(timecount, point1));
			if (gMeterSeries2.getData().size() > clearGraphAt) {
				gMeterSeries2.getData().remove(0);
			}
			if (gMeterSeries2_2.getData().size() > 0) {
				gMeterSeries2_2.getData().remove(0);
			}

		} else {
			gMeterSeries2_2.getData().add(new XYChart.Data<Number, Number>(timecount, point1));
			if (gMeterSeries2_2.getData().size() > clearGraphAt) {
				gMeterSeries2_2.getData().remove(0);
			}
			if (gMeterSeries2.getData().size() > 0) {
				gMeterSeries2.getData().remove(0);
			}

		}

		double point2 = dataPoint2 / scaleFactorGMeter;
		if (firstSeriesActive) {
			gMeterSeries3.getData().add(new XYChart.Data<Number, Number>(timecount, point2));
			if (gMeterSeries3.getData().size() > clearGraphAt) {
				gMeterSeries3.getData().remove(0);
			}
			if (gMeterSeries3_2.getData().size() > 0) {
				gMeterSeries3_2.getData().remove(0);
			}
		} else {
			gMeterSeries3_2.getData().add(new XYChart.Data<Number, Number>(timecount, point2));
			if (gMeterSeries3_2.getData().size() > clearGraphAt) {
				gMeterSeries3_2.getData().remove(0);
			}
			if (gMeterSeries3.getData().size() > 0) {
				gMeterSeries3.getData().remove(0);
			}
		}
	}

	/**
	 * Posts to the FX thread; a null text shows "-", and the given image replaces startRecImage.
	 */
	private void updateButtons(final String text, final Image image, final Button ... buttons) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				for(Button button : buttons) {
					button.setText(null != text ? text : "-");
					startRecImage.setImage(image);
				}
			}
		});
	}

	/**
	 * Drops the reference to the progress popup without closing it.
	 */
	@Override
	public void onDisconnected() {
		super.onDisconnected();
		processingStageStartRecord = null;
	}

	/**
	 * Turns the save button into the quit button and closes the recording-start progress popup,
	 * both on the FX thread.
	 */
	@Override
	public void onRecording() {
		super.onRecording();
		Image exitAppImage = new Image("Exit.png");
		updateButtons(model.getString("label.startRecQuit"), exitAppImage, saveButton);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				LiveViewController.this.saveButton.setTooltip(new Tooltip(model.getString("tooltip.exit")));
			}
		});
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if(null != processingStageStartRecord) {
					processingStageStartRecord.close();
					processingStageStartRecord = null;
				}
			}
		});
	}
	/**
	 * Restores the save button's start-recording text, icon and tooltip.
	 */
	@Override
	public void onRecordingStopped() {
		super.onRecordingStopped();
		Image startRec = new Image("save-Icon.png");
		updateButtons(model.getString("label.startRec"), startRec, saveButton);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				LiveViewController.this.saveButton.setTooltip(new Tooltip(model.getString("tooltip.startRec")));
			}
		});
	}

	/**
	 * Runs on the notifying thread: the length and the three channel rows are read there, and the
	 * plotting is posted to the FX thread.
	 */
	private class DataPointECGObserver implements Observer {
		@Override
		public void update(Observable o, Object arg) {
			final DataPointECG ecgData = (DataPointECG) o;
			final int len = ecgData.length();
			final short d[][] = ecgData.getDataArray();
			Platform.runLater(new Runnable() {
					@Override
					public void run() {
						for (int i=0; i<len;i++) {
							enqueueEcgDataPoint(d[0][i], d[1][i], d[2][i]);
						}
					}
				}
			);
			// Counted on the notifying thread right after posting, before the points are drawn.
			sampleCounterEcg = sampleCounterEcg + len;
		}
	}

	/**
	 * Handles the three accelerometer axes like the ECG observer, and also refreshes the chart
	 * title.
	 */
	private class DataPointAccelObserver implements Observer {
		@Override
		public void update(Observable o, Object arg) {
			DataPointAccel accelData = (DataPointAccel) o;
			final int len = accelData.length();
			final short d[][] = accelData.getDataArray();
			Platform.runLater(new Runnable() {
					@Override
					public void run() {
						for (int i=0; i<len;i++) {
							enqueueGMeterDataPoint(d[0][i], d[1][i], d[2][i]);
						}
					}
				}
			);
			sampleCounterAccl = sampleCounterAccl + len;
			updateEcgTitle();
		}
	}

	private class DataPointBPMObserver implements Observer {
		@Override
		public void update(Observable o, Object arg) {
			DataPointBPM bpmData = (DataPointBPM) o;
			// Read before posting, so the FX task shows the value of this notification.
			final int bpm = bpmData.getBpm();
			// The beat buffer and the blink belong to the FX thread, which also resets them.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					enqueueECGBeat(bpm);
					updateLabels(String.valueOf(bpm), heartRateLabel);
					updateLabels(getBeatAverageValue(), heartRateLabel2);
					heartBlink.play();
				}
			});

		}
	}

	/**
	 * A non-zero selection mask switches the GUI to its started state with the stop icon; a zero
	 * mask changes nothing.
	 */
	private class DataPointSelectionObserver implements Observer {
		@Override
		public void update(Observable o, Object arg) {
			final DataPointSelection selData = (DataPointSelection) o;
			if (selData.getSelectionMask() != 0) {
				// This flag is set on the notifying thread; the button changes only on the FX
				// thread.
				ecgTransmitting.setValue(true);
				Platform.runLater(new Runnable() {
									  @Override
									  public void run() {
										  startStopButton.setGraphic(new ImageView(stopIcon));
										  startStopButton.setTooltip(new Tooltip(model.getString("tooltip.StopEcgLiveView")));
									  }
								  }
				);

			}
		}
	}
	/**
	 * Polling loop on the background thread: fetches channel scale, channel gains and filter
	 * settings, then waits 10 s. Each fetch has its own try, so one failure does not skip the
	 * others.
	 */
	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			LOGGER.trace("Background thread run...");
			try {
				if (this.paused) {
					Thread.sleep(5000);
					continue;
				}
				try {
					DataPointChannelScale dp = ConnectionManager.getInstance().getChannelScale();
					updateChannelScale(dp);
				} catch (Exception e) {
					LOGGER.error("Error getting channel scale, message="+e.getMessage(), e);
				}
				try {
					DataPointADSChannelParams channelParams = ConnectionManager.getInstance().getADSChannelParams();
					for(int i = 0; i < channelParams.getChannels(); i++) {
						updateChannelGain(i, (byte)channelParams.getGain(i));
					}
				} catch (Exception e) {
					LOGGER.error("Error getting channel gain, message="+e.getMessage(), e);
				}
				try {
					DataPointFilter filterConfig = ConnectionManager.getInstance().getFilterConfig();
					updateFilter(filterConfig);
				} catch (Exception e) {
					LOGGER.error("Error getting filter config, message="+e.getMessage(), e);
				}
				Thread.sleep(10000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Waits on its own thread so the caller is not blocked, then closes the popup on the FX
	 * thread; a null popup is skipped.
	 */
	private static void autoClosePopup(final Stage popup, final int millis) {
		   Thread closePopupThread = new Thread(new Runnable() {
		       @Override
		       public void run() {
		          try {
					Thread.sleep(millis);
					if (null != popup) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								LOGGER.trace("popup.isShowing()={}",  popup.isShowing());
								LOGGER.trace("popup.isFocused()={}", popup.isFocused());
								popup.close();
							}
						});
					}
		          } catch (Exception e) {
						LOGGER.error("Error closing popup, e={}", e.getMessage());
				  }
		       }
		   });
		   
		   closePopupThread.start();
		}
	
}
