/*
 * Drives the patient-information form of the desktop ECG application: it checks the typed name,
 * date of birth and recording start, shows the result by colouring labels and fields red or black,
 * and sends the values to the connected device through ConnectionManager. Five lazily computed
 * BooleanBindings hold the checks; listeners on the text fields invalidate them, and they are
 * evaluated when a send is requested. A send runs either on a background Service (apply button) or
 * synchronously (transmitPatientData); both build the same map in getPatientInfo, then update
 * MainController's info boxes and switch tabs by index. A Timeline keeps the start fields on the
 * current time while the system-time checkbox is ticked. The recording state and the loaded
 * Recording's status lock or unlock the inputs.
 */
package de.eltetia.livetec.ecg.desktop.patientinfo;

import de.eltetia.livetec.ecg.com.bluetooth.ConnectionManager;
import de.eltetia.livetec.ecg.desktop.AbstractController;
import de.eltetia.livetec.ecg.desktop.MainController;
import de.eltetia.livetec.ecg.desktop.dialog.FXOptionPane;
import de.eltetia.livetec.ecg.desktop.language.LanguageFile;
import de.eltetia.livetec.ecg.desktop.records.Recording;
import de.eltetia.livetec.ecg.desktop.records.RecordingService;
import de.livetec.ecg.connect.IntelliException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works from two kinds of state: the injected FXML controls, and a set of properties and bindings
 * that decide what is enabled and what counts as valid. The inherited deviceConnected, isRecording
 * and model are used without being declared here.
 */
public class PatientInfoController extends AbstractController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PatientInfoController.class);
    /**
     * Name and surname need at least this many characters, so a single letter is rejected.
     */
    private static final int PATIENT_NAME_MIN_LENGTH = 2;
    private static final int PATIENT_SURNAME_MIN_LENGTH = 2;
    /**
     * The computed age must be strictly below this, so 129 full years passes and 130 fails.
     */
    private static final int PATIENT_MAX_AGE = 130;

	
	//FXML elements
	@FXML
	public VBox vBoxPatientInfo;
	@FXML
	public Button applyButton;
	@FXML
	public ToggleGroup patientSexToggleGroup;
	@FXML
	public TextField patientIdTextField;
	@FXML
	public TextField patientNameTextField;
	@FXML
	public TextField patientSurnameTextField;
	@FXML 
	public NumberTextField patientDateOfBirthTextFieldYear;
	@FXML 
	public NumberTextField patientDateOfBirthTextFieldMonth;
	@FXML 
	public NumberTextField patientDateOfBirthTextFieldDay;
	@FXML 
	public NumberTextField recordingStartDateTextFieldYear;
	@FXML 
	public NumberTextField recordingStartDateTextFieldMonth;
	@FXML 
	public NumberTextField recordingStartDateTextFieldDay;
	@FXML 
	public TextField recordingStartTimeTextField;
	@FXML
    private Label dateOfBirthLabel;
    @FXML
	private Label patientDateOfBirthLabelMonth;
	@FXML
	private Label patientDateOfBirthLabelDay;
	@FXML
	private Label recordingStartLabel;
	@FXML
	private Label recordingStartDateLabelMonth;
	@FXML
	private Label recordingStartDateLabelDay;
	@FXML
	private Label surnameLabel;
	@FXML
	private Label nameLabel;	
	@FXML
	private Label sexLabel;
	@FXML
	private Label patientIdLabel;
    @FXML
    public CheckBox checkBoxUseSystemTime;
    @FXML
    public RadioButton patientRadioButtonMale;
    @FXML
    public RadioButton patientRadioButtonFemale;
    @FXML
    public CheckBox checkBoxPacemakerDetection;

	/**
	 * Created in initialize and started or stopped only by the system-time checkbox listener.
	 */
	private Timeline timeRefresh;
	
	//checkBoxChecked mirrors checkBoxUseSystemTime; while true the current system time is used and the start fields are disabled.
	private final BooleanProperty checkBoxChecked = new SimpleBooleanProperty(true);
	/**
	 * Second input to the disable binding of the start fields, set by disableAllInputOptions; a
	 * field is disabled when this or checkBoxChecked is true.
	 */
	private final BooleanProperty disableStartTimeFields = new SimpleBooleanProperty(true);
	/**
	 * Set from the loaded Recording's status in setPatientInfo; while false,
	 * disableAllInputOptions locks everything and the apply button stays disabled.
	 */
	private final BooleanProperty isInputAllowed = new SimpleBooleanProperty(true);
	/**
	 * Written only by the background write task, so it is false until the first service run ends.
	 */
	private final BooleanProperty patientInfoWrittenSuccessful = new SimpleBooleanProperty(false);
	
	/**
	 * Returns the outcome of the last finished service run, or the previous outcome while a run is
	 * still going, because the task sets the flag only when it ends.
	 */
	public boolean getPatientInfoWrittenSuccessful() {
		return patientInfoWrittenSuccessful.get();
	}
	
	/**
	 * Service for writing the patient info to device (state) 
	 */
	private final Service<String> writePatientInfoService = new Service<String>() {
		@Override
		protected Task<String> createTask() {
			// Each restart() gets a fresh Task. The task always returns null, and reports its
			// outcome through patientInfoWrittenSuccessful instead. Any of the three listed
			// exceptions, or a null map from getPatientInfo, records false. An exception of any
			// other type escapes call(), fails the task and leaves the flag unchanged.
			return new Task<String>() {
				@Override
				protected String call() throws Exception {
					try {
						final HashMap<String, String> data = getPatientInfo();
						if (null != data) {
							final boolean writeSuccess = ConnectionManager.getInstance().writePatientInfo(data);
							patientInfoWrittenSuccessful.set(writeSuccess);
						} else {
							LOGGER.error("PatientInfo is null");
							patientInfoWrittenSuccessful.set(false);
						}
					} catch (IllegalStateException e) {
						LOGGER.error("WritePatientInfo Error");
						patientInfoWrittenSuccessful.set(false);
					} catch (TimeoutException e) {
						LOGGER.error("WritePatientInfo Timeout");
						patientInfoWrittenSuccessful.set(false);
					} catch (IntelliException e) {
						LOGGER.error("WritePatientInfo Error", e);
						patientInfoWrittenSuccessful.set(false);
					}
					return null;
				}
			};
		}
	};

	/**
	 * This writes synchronously on the calling thread. It returns the device call's result, and
	 * false if the info cannot be collected or the call throws.
	 */
	public boolean writePatientInfo() {
		// getPatientInfo returns null only when a date or time cannot be parsed; it does not
		// consult the validation bindings, so callers are expected to check
		// patientInformationInvalid first.
		final HashMap<String, String> data = getPatientInfo();
		if (null != data) {
			try {
				return ConnectionManager.getInstance().writePatientInfo(data);
			} catch (final Exception e) {
				LOGGER.error("Error: ", e);
				return false;
			}
		}
		LOGGER.error("PatientInfo is null");
		return false;
	}
	
	/**
	 * Built with no dependencies, so it never invalidates on its own: BooleanInvalidationListener
	 * does that when the text changes, and the Callable, including its colour side effects, runs
	 * only on the next get(). Valid means at least two characters and no character from
	 * containsIllegals, for example "Al" but not "A" or "Al#".
	 */
	private final BooleanBinding patientNameInvalid = Bindings.createBooleanBinding(new Callable<Boolean>() {
		@Override
		public Boolean call() throws Exception {
			final CharSequence patientName = patientNameTextField.getCharacters();
			if (null != patientName && patientName.length() >= PATIENT_NAME_MIN_LENGTH && !containsIllegals(patientName.toString())) {
				nameLabel.setTextFill(Color.web("#000"));
				patientNameTextField.setStyle("-fx-text-fill: black;");
				return false;
			} else {
				nameLabel.setTextFill(Color.web("#F00"));
				patientNameTextField.setStyle("-fx-text-fill: red;");
				return true;
			}
		}
	});

	/**
	 * Same rule and same lazy recomputation as patientNameInvalid, applied to the surname field
	 * and its label.
	 */
	private final BooleanBinding patientSurNameInvalid = Bindings.createBooleanBinding(new Callable<Boolean>() {
		@Override
		public Boolean call() throws Exception {
			final CharSequence patientSurname = patientSurnameTextField.getCharacters();
			if (null != patientSurname && patientSurname.length() >= PATIENT_SURNAME_MIN_LENGTH && !containsIllegals(patientSurname.toString())) {
				surnameLabel.setTextFill(Color.web("#000"));
				patientSurnameTextField.setStyle("-fx-text-fill: black;");
				return false;
			} else {
				surnameLabel.setTextFill(Color.web("#F00"));
				patientSurnameTextField.setStyle("-fx-text-fill: red;");
				return true;
			}
		}
	});
	
	/**
	 * The check passes only if every step below succeeds, giving false (valid). Any failure, or an
	 * exception, gives true.
	 */
	private final BooleanBinding dateOfBirthInvalid = Bindings.createBooleanBinding(new Callable<Boolean>() {

		@Override
		public Boolean call() throws Exception {

			try {
				final String dateOfBirthText = getPatientDateOfBirth();
								
				// The string is day.month.year, so its length is 8 for "1.1.1990" and 10 for
				// "01.01.1990". An empty or non-numeric day or month makes parseInt throw before
				// the red styling below. The outer catch then returns true and leaves the colours
				// as they were.
				boolean worthParsing = null != dateOfBirthText && dateOfBirthText.length() <= 10 && dateOfBirthText.length() >= 8 && (Integer.parseInt(patientDateOfBirthTextFieldDay.getText()) <= 31) && (Integer.parseInt(patientDateOfBirthTextFieldMonth.getText()) <= 12) && (Integer.parseInt(patientDateOfBirthTextFieldDay.getText()) > 0) && (Integer.parseInt(patientDateOfBirthTextFieldMonth.getText()) > 0);
	
				// Everything is painted red first and repainted black only on the single success
				// path, so every early exit below leaves the fields red.
				dateOfBirthLabel.setTextFill(Color.web("#F00"));
				patientDateOfBirthTextFieldYear.setStyle("-fx-text-fill: red;");
				patientDateOfBirthTextFieldMonth.setStyle("-fx-text-fill: red;");
				patientDateOfBirthTextFieldDay.setStyle("-fx-text-fill: red;");
	
				// The parse is tried twice: dateIsValid uses the shared format's current leniency,
				// then lenientDateValidator switches that format to non-lenient. A day that does
				// not exist in its month, such as a 31st in a 30-day month, fails the second
				// parse.
				if (worthParsing && dateIsValid(dateOfBirthText) && lenientDateValidator(dateOfBirthText)) {
					try {
						final Date dateOfBirth = RecordingService.HUMANIZED_DATE_FORMAT.parse(dateOfBirthText);
						// The birth date must lie before now and give fewer than PATIENT_MAX_AGE
						// full years. The single & evaluates both sides, so the age is computed
						// even for a future date.
						if (dateOfBirth.before(new Date()) & (calculatePatientAge(dateOfBirth) < PATIENT_MAX_AGE)) {
	
							dateOfBirthLabel.setTextFill(Color.web("#000"));
							patientDateOfBirthTextFieldYear.setStyle("-fx-text-fill: black;");
							patientDateOfBirthTextFieldMonth.setStyle("-fx-text-fill: black;");
							patientDateOfBirthTextFieldDay.setStyle("-fx-text-fill: black;");
	
							return false;
						}
					} catch (final ParseException | IllegalArgumentException e) {
						LOGGER.error("isDateOfBirthValid() Exception", e);
					}
				}
			} catch (final Exception e) {
				LOGGER.error("Error creating the boolean binding for the date of birth.");
			}
			return true;
		}

	});
	
	/**
	 * Accepts exactly five characters shaped hh:mm with hour 0 to 23 and minute 0 to 59. For
	 * example "09:30" passes, while "9:30" (length 4), "24:00" and "12-30" fail.
	 */
	private final BooleanBinding recordingStartTimeInvalid = Bindings.createBooleanBinding(new Callable<Boolean>() {
		@Override
		public Boolean call() throws Exception {
			try {
				final String text = recordingStartTimeTextField.getText();
				// Red is set before checking, and black only on the success return, so every other
				// path leaves the field red.
				recordingStartTimeTextField.setStyle("-fx-text-fill: red;");
				if (null != text && text.length() == 5) {
					final String hh = text.substring(0, 2);
					final String colon = text.substring(2, 3);
					final String mm = text.substring(3, 5);
					if (":".equalsIgnoreCase(colon)) {
						try {
							final Long hour = Long.valueOf(hh);
							final Long minute = Long.valueOf(mm);
							// Long.valueOf parses each two-character part, and "ab" for example
							// throws NumberFormatException, which is logged and falls through to
							// the invalid result.
							if (hour >= 0 && hour < 24 && minute >= 0 && minute < 60) {
								recordingStartTimeTextField.setStyle("-fx-text-fill: black;");
								return false;
							}
						} catch (final NumberFormatException e) {
							LOGGER.error("Error parsing start time, text={}", text);
						}
					}
				}
			} catch (final Exception e) {
				LOGGER.error("Error creating the boolean binding for the date of birth.");
			}
			return true;
		}
	});
	
	/**
	 * Follows the same steps as dateOfBirthInvalid, but with no comparison against today or an age
	 * limit. Any date that both parses pass is valid, and the fields turn black.
	 */
	private final BooleanBinding recordingStartDateInvalid = Bindings.createBooleanBinding(new Callable<Boolean>() {

		@Override
		public Boolean call() throws Exception {
			
			try{		
				final String recordingStartDateString = getRecordingStartDate();
				// Only upper bounds are checked here for day and month. Empty fields throw in
				// parseInt and reach the outer catch, which returns invalid.
				boolean worthParsing = null != recordingStartDateString && recordingStartDateString.length() <= 10 && recordingStartDateString.length() >= 8 && (Integer.parseInt(recordingStartDateTextFieldDay.getText()) <= 31) && (Integer.parseInt(recordingStartDateTextFieldMonth.getText()) <= 12);
				recordingStartLabel.setTextFill(Color.web("#F00"));
				recordingStartDateTextFieldDay.setStyle("-fx-text-fill: red;");
				recordingStartDateTextFieldMonth.setStyle("-fx-text-fill: red;");
				recordingStartDateTextFieldYear.setStyle("-fx-text-fill: red;");
				if (worthParsing && dateIsValid(recordingStartDateString) && lenientDateValidator(recordingStartDateString)) {
					try {

						recordingStartLabel.setTextFill(Color.web("#000"));
						recordingStartDateTextFieldDay.setStyle("-fx-text-fill: black;");
						recordingStartDateTextFieldMonth.setStyle("-fx-text-fill: black;");
						recordingStartDateTextFieldYear.setStyle("-fx-text-fill: black;");
						return false;
					} catch (final IllegalArgumentException e) {
						LOGGER.error("isRecordingStartDateValid() Exception", e);
					}
				}
			} catch (final Exception e) {
				LOGGER.error("Error creating the boolean binding for the start date.");
			}
			return true;
		}

	});
	
	/**
	 * Initializes this Controller
	 * 
	 * @param url
	 *            The location of the FXML file
	 * @param resourceBundle
	 *            The ResourceBundle of this Controller
	 */
	@Override
	public void initialize(final URL url, final ResourceBundle resourceBundle) {	

		// The base class runs first; the code below relies on the inherited deviceConnected,
		// isRecording and model being set up.
		super.initialize(url, resourceBundle);
				
		//Set prompt text
		patientDateOfBirthTextFieldYear.setPromptText("YYYY");
		patientDateOfBirthTextFieldMonth.setPromptText("MM");
		patientDateOfBirthTextFieldDay.setPromptText("DD");
		// Prompt text is shown only while a field is empty, so it disappears as soon as
		// refreshTime fills the start fields below.
		recordingStartTimeTextField.setPromptText("HH:MM");
		recordingStartDateTextFieldYear.setPromptText("YYYY");
		recordingStartDateTextFieldMonth.setPromptText("MM");
		recordingStartDateTextFieldDay.setPromptText("DD");
		
		// Refresh time on initialization
		refreshTime();

		// Bind property to checkBoxUseSystemTime, recordingStartDay/Month/Year and recordingStartTime
		recordingStartDateTextFieldDay.disableProperty().bind(checkBoxChecked.or(disableStartTimeFields));
		// Each of the four start fields is bound rather than set, because a bound disable property
		// cannot be set directly. disableAllInputOptions therefore works through
		// disableStartTimeFields, and a field stays disabled while either the system-time box is
		// ticked or input is locked.
		recordingStartDateTextFieldMonth.disableProperty().bind(checkBoxChecked.or(disableStartTimeFields));
		recordingStartDateTextFieldYear.disableProperty().bind(checkBoxChecked.or(disableStartTimeFields));
		recordingStartTimeTextField.disableProperty().bind(checkBoxChecked.or(disableStartTimeFields));
		
		// Make changes of checkbox to property checkBoxChecked
        checkBoxUseSystemTime.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldVal, Boolean newVal) {
				// Keeps checkBoxChecked in step with the checkbox. The property starts true, so
				// the start fields are disabled from the beginning, before the checkbox itself is
				// changed below.
				checkBoxChecked.setValue(newVal);
			}
		});
				
		//Connected patientControls with inputChangeListeners    
		patientNameTextField.textProperty().addListener(new BooleanInvalidationListener(patientNameInvalid));
		patientSurnameTextField.textProperty().addListener(new BooleanInvalidationListener(patientSurNameInvalid));
		patientDateOfBirthTextFieldDay.textProperty().addListener(new BooleanInvalidationListener(dateOfBirthInvalid));
		patientDateOfBirthTextFieldMonth.textProperty().addListener(new BooleanInvalidationListener(dateOfBirthInvalid));
		patientDateOfBirthTextFieldYear.textProperty().addListener(new BooleanInvalidationListener(dateOfBirthInvalid));
		recordingStartDateTextFieldYear.textProperty().addListener(new BooleanInvalidationListener(recordingStartDateInvalid));
		recordingStartDateTextFieldMonth.textProperty().addListener(new BooleanInvalidationListener(recordingStartDateInvalid));
		recordingStartDateTextFieldDay.textProperty().addListener(new BooleanInvalidationListener(recordingStartDateInvalid));
		recordingStartTimeTextField.textProperty().addListener(new BooleanInvalidationListener(recordingStartTimeInvalid));

		// Disable Button if no device is connected, writing is in progress, input is not allowed or a recording is running
		applyButton.disableProperty().bind(deviceConnected.not().or(writePatientInfoService.runningProperty()).or(isInputAllowed.not()).or(isRecording));
		
		// Repeats a 5-second key frame forever once played, calling refreshTime on the FX thread,
		// so the start fields follow the clock to the minute.
		timeRefresh = new Timeline();
		timeRefresh.setCycleCount(Timeline.INDEFINITE);
		
		KeyFrame keyFrame = new KeyFrame(Duration.seconds(5), new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					refreshTime();
				}
			});
		
		timeRefresh.getKeyFrames().add(keyFrame);

		// Add listener for automatic time refresh
		checkBoxUseSystemTime.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(final ObservableValue<? extends Boolean> observableValue, final Boolean oldValue, final Boolean newValue) {
				// Ticking refreshes at once and starts the timer, so the fields are not up to five
				// seconds old; unticking stops it, so a typed start time is not overwritten.
				if (newValue) {
					refreshTime();
					timeRefresh.play();
				} else {
					timeRefresh.stop();
				}
			}
		});
		
        // This is deferred to the next FX pulse. A change listener fires only when the value
        // actually changes, so the refresh timer is started here only if the box was not already
        // selected.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                checkBoxUseSystemTime.selectedProperty().setValue(true);
            }
        });

        //Set textfieldlimiters for day, month and year
		addTextLimiter(patientDateOfBirthTextFieldDay, 2, 31);
		// The day and month fields are cut to two digits and turn red above 31 or 12 and at zero;
		// the year fields (four digits) are only shortened, not coloured.
		addTextLimiter(patientDateOfBirthTextFieldMonth, 2,12);
		addTextLimiter(patientDateOfBirthTextFieldYear, 4);
		addTextLimiter(recordingStartDateTextFieldDay, 2, 31);
		addTextLimiter(recordingStartDateTextFieldMonth, 2,12);
		addTextLimiter(recordingStartDateTextFieldYear, 4);

	}
	
	/**
	 * Joins the fields as day.month.year, the form both the validation bindings and getPatientInfo
	 * parse. Empty fields still give the dots, for example "..", with length 2.
	 */
	private String getPatientDateOfBirth() {
		return patientDateOfBirthTextFieldDay.getText() + "." +
		patientDateOfBirthTextFieldMonth.getText() + "." +
		patientDateOfBirthTextFieldYear.getText();
	}
	
    /**
     * Joins the same fields in year-month-day order for display in MainController's birthday box;
     * the values are not padded, so "1990-1-5" is possible.
     */
    private String getPatientDateOfBirthISO() {
		return patientDateOfBirthTextFieldYear.getText() + "-" +
		patientDateOfBirthTextFieldMonth.getText() + "-" +
		patientDateOfBirthTextFieldDay.getText();
	}
	
	/**
	 * Expects exactly three '-' separated parts in year, month, day order. Any other shape leaves
	 * all three fields unchanged.
	 */
	private void setPatientDateOfBirth(String dateOfBirth) {
		String[] dateOfBirthSplitted = dateOfBirth.split("-");
		if(3 == dateOfBirthSplitted.length) {
			patientDateOfBirthTextFieldDay.setText(dateOfBirthSplitted[2]);
			patientDateOfBirthTextFieldMonth.setText(dateOfBirthSplitted[1]);
			patientDateOfBirthTextFieldYear.setText(dateOfBirthSplitted[0]);
		}
	}
		
	private String getRecordingStartDate() {
		return recordingStartDateTextFieldDay.getText() + "." +
		recordingStartDateTextFieldMonth.getText() + "." +
		recordingStartDateTextFieldYear.getText();
	}
	
	/**
	 * This function sets the start date from startDateString which should consist of six slash-separated parts,
	 * starting with day/month/year/hours/minutes
	 * @param startDateString
	 */
	private void setRecordingStartDate(String startDateString) {
		// Only the first five parts are used. For example "DD/MM/YYYY/hh/mm/x" fills day, month
		// and year, and sets the time field to "hh:mm". A string with any other part count changes
		// nothing.
		String[] startDateStringSplitted = startDateString.split("/");
		if(6 == startDateStringSplitted.length) {
			recordingStartDateTextFieldDay.setText(startDateStringSplitted[0]);
			recordingStartDateTextFieldMonth.setText(startDateStringSplitted[1]);
			recordingStartDateTextFieldYear.setText(startDateStringSplitted[2]);
			recordingStartTimeTextField.setText(startDateStringSplitted[3] + ":" + startDateStringSplitted[4]);
		}
	}
	
	/**
	 * Fills year, zero-padded month and day, and a 24-hour HH:mm time from the system clock. Each
	 * setText triggers the validation listeners and text limiters on that field.
	 */
	private void refreshTime() {
		// Set daytime and date
		DateFormat startDateYear = new SimpleDateFormat("yyyy");
		DateFormat startDateMonth = new SimpleDateFormat("MM");
		DateFormat startDateDay = new SimpleDateFormat("dd");
		DateFormat startTime = new SimpleDateFormat("HH:mm");
		recordingStartDateTextFieldYear.setText(startDateYear.format(new Date()));
		recordingStartDateTextFieldMonth.setText(startDateMonth.format(new Date()));
		recordingStartDateTextFieldDay.setText(startDateDay.format(new Date()));
		recordingStartTimeTextField.setText(startTime.format(new Date()));
	}
	
	/**
	 * Bridges a text property to a BooleanBinding that has no dependencies of its own. It forwards
	 * each change as invalidate(), so the binding recomputes on its next get().
	 */
	private static class BooleanInvalidationListener implements InvalidationListener {
		
		private final BooleanBinding binding;

		public BooleanInvalidationListener(BooleanBinding invalidationBinding) {
			binding = invalidationBinding;
		}

		@Override
		public void invalidated(final Observable observable) {
			binding.invalidate();
		}
	}
	
	/**
	 * Set TextFieldLimiter for a TextField of this Controller
	 * 
	 * @param tf
	 *            The TextField
	 * @param maxLength
	 *            The maximum length of the TextField
	 */
	private static void addTextLimiter(final TextField tf, final int maxLength) {
		// Truncates the text to maxLength characters. The setText inside the listener fires the
		// listener again, and this time the text is short enough, so it stops after one extra
		// pass; for example "19901" becomes "1990".
		tf.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(final ObservableValue<? extends String> ov, final String oldValue,
					final String newValue) {
				if (tf.getText().length() > maxLength) {
					final String s = tf.getText().substring(0, maxLength);
					tf.setText(s);
				}
			}
		});
	}
	
	private static void addTextLimiter(final TextField tf, final int maxLength, final int maxValue) {
		tf.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(final ObservableValue<? extends String> ov, final String oldValue,
					final String newValue) {
				// Truncation runs first, so the range check below always sees at most maxLength
				// characters.
				if (tf.getText().length() > maxLength) {
					final String s = tf.getText().substring(0, maxLength);
					tf.setText(s);
				}
				// Empty text is skipped, so clearing a field leaves its last colour.
				if (null != tf.getText() && !tf.getText().equals("")) {
					// A value above maxValue or equal to 0 turns red, for example a day of "32" or
					// "00". Any other value, maxValue included, turns black.
					if ((Integer.parseInt(tf.getText()) > maxValue) | (Integer.parseInt(tf.getText()) == 0)) {
						tf.setStyle("-fx-text-fill: red;");
					} else if (Integer.parseInt(tf.getText()) <= maxValue){
						tf.setStyle("-fx-text-fill: black;");
					} 
				}
			}
		});
	}
	
	/**
	 * Splitting with a limit of 2 gives two parts as soon as any character of the class occurs.
	 * "Ann#e" gives ["Ann", "e"], which means true. A lone "#" gives ["", ""], also true, while
	 * text without such a character stays in one part.
	 */
	private boolean containsIllegals(final String toExamine) {
		final String[] arr = toExamine.split("[~#@*+%{}<>\\[\\]|\"_^]", 2);
		return arr.length > 1;
	}
	
	/**
	 * Calculates the age of the patient on the birthday and today as recording day
	 * 
	 * @param birthday
	 * @return age in years
	 */
	private int calculatePatientAge(final Date birthday) {
		// A null birthday returns 0, which passes the age limit. Otherwise Joda counts whole years
		// from birth to today's local date, so a birthday one day short of 30 years ago gives 29.
		if (null != birthday && !birthday.equals("")) {
			final LocalDate birthDate = new LocalDate(birthday);
			final LocalDate record = new LocalDate();
			return Years.yearsBetween(birthDate, record).getYears();
		} else {
			LOGGER.info("Empty birthday.");
			return 0;
		}
	}

	/**
	 * Selects tab index 1 of the node with id mainTabPane, so this depends on that tab order. The
	 * invalid-data popup is shown even when the lookup finds no TabPane.
	 */
	public void switchForInvalidPatientInformation() {
		//Switch to patient_info tab
		final Node node = applyButton.getScene().lookup("#mainTabPane");
		if (node instanceof TabPane) {
			((TabPane) node).getSelectionModel().select(1);
		}
		invalidPatientInformationPopUp();
	}
	
	/**
	 * With valid input, this starts the background write and then opens the confirmation popup at
	 * once, without waiting for the service's result. restart() cancels a run still in progress,
	 * although the apply button is disabled while one runs.
	 */
	public void applyButtonOnClick() {
		if (patientInformationInvalid()) {
			switchForInvalidPatientInformation();
		} else {
			writePatientInfoService.restart();
			MainController.getInstance().firstInit = true;
			proceedButtonPopUp();
			updatePatientInfo();
			//Switch to measurements tab
			final Node node = applyButton.getScene().lookup("#mainTabPane");
			if (node instanceof TabPane) {
				((TabPane) node).getSelectionModel().select(2);
			}
		}
	}
	
	/**
	 * update patient info of this controller
	 */
	public void updatePatientInfo() {
		// The labels are updated on a later FX pulse, reading the fields at that time. The info
		// box start date is the date string and the time joined by "/", passed to RecordingService
		// for formatting.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				MainController.getInstance().infoBoxPatientsName.setText(patientSurnameTextField.getText()+", "+patientNameTextField.getText());
				MainController.getInstance().infoBoxPatientsBirthday.setText(model.getString("title.bornIn") + " " +getPatientDateOfBirthISO());
		        MainController.getInstance().infoBoxStartDate.setText(model.getString("recordingsTableView.column.startOfRecording") + ": " + RecordingService.getStartOfRecordingFromPatientInfo(getRecordingStartDate() + "/" +recordingStartTimeTextField.getText()));
		        MainController.getInstance().updateDeviceInfoPatientName(patientSurnameTextField.getText()+", "+patientNameTextField.getText());
		        MainController.getInstance().updateDeviceInfo(ConnectionManager.getInstance().getRemote().getBtAddr(), patientSurnameTextField.getText()+", "+patientNameTextField.getText());
			}
		});
	}
	
	/**
	 * The non-short-circuit | reads all five bindings, so every field is recoloured even when an
	 * earlier one already failed.
	 */
	public boolean patientInformationInvalid() {
		return patientSurNameInvalid.get() | patientNameInvalid.get() | dateOfBirthInvalid.get() | recordingStartDateInvalid.get() | recordingStartTimeInvalid.get();
	}
		
	public void closeAppOnClick() {
		MainController.getInstance().onCloseWorkAround();
	}
	
	/**
	 * Unlike applyButtonOnClick, this writes synchronously and returns the device result. It shows
	 * the confirmation only when showMessage is set and the write succeeded, and it does not call
	 * updateDeviceInfo. The || stops at the first invalid binding, so later fields keep their
	 * previous colours.
	 */
	public boolean transmitPatientData(boolean showMessage) {

        if (patientSurNameInvalid.get() || patientNameInvalid.get() || dateOfBirthInvalid.get() || recordingStartDateInvalid.get() || recordingStartTimeInvalid.get()) {
        	//Switch to patient_info tab
    		final Node node = applyButton.getScene().lookup("#mainTabPane");
    		if (node instanceof TabPane) {
    			((TabPane) node).getSelectionModel().select(1);
    		}
            invalidPatientInformationPopUp();
            return false;
        } else {
        	// Blocks the calling thread for the whole device call, because writePatientInfo does
        	// not use the background service.
        	final boolean writeSuccess = writePatientInfo();
            MainController.getInstance().firstInit = true;
			if (showMessage && writeSuccess) {
				proceedButtonPopUp();
			}
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    MainController.getInstance().infoBoxPatientsName.setText(patientSurnameTextField.getText()+", "+patientNameTextField.getText());
                    MainController.getInstance().infoBoxPatientsBirthday.setText(model.getString("title.bornIn") + " " +getPatientDateOfBirthISO());
                    MainController.getInstance().infoBoxStartDate.setText(model.getString("recordingsTableView.column.startOfRecording") + ": " + RecordingService.getStartOfRecordingFromPatientInfo(getRecordingStartDate() + "/" +recordingStartTimeTextField.getText()));
                    MainController.getInstance().updateDeviceInfoPatientName(patientSurnameTextField.getText()+", "+patientNameTextField.getText());
                }
            });
        	//Switch to measurements tab
    		final Node node = applyButton.getScene().lookup("#mainTabPane");
    		if (node instanceof TabPane) {
    			((TabPane) node).getSelectionModel().select(2);
    		}
    		return writeSuccess;
        }
	}
	
	/**
	 * Pop up method that displays a pop up if patient data has been send and confirmed
	 */
	@FXML private void proceedButtonPopUp(){
		// Reads the confirmation text straight from the properties file for the current language.
		// On an IOException the text stays empty and the dialog shows just a newline. The title
		// comes from model.
		final Properties properties = new Properties();
		String confirm = "";
		try (InputStream inputStream = getClass().getResource("/language_bundle/desktop_"
					+ LanguageFile.getInstance().getLanguage() + ".properties").openStream()) {
			properties.load(inputStream);
			confirm = properties.getProperty("dialog.confirmPatientData");
		} catch (IOException e) {
			LOGGER.error("Error reading file '/language_bundle/desktop_"	+ LanguageFile.getInstance().getLanguage() + ".properties'", e);
		}
		final Stage popup = new Stage(StageStyle.UTILITY);
		String message = "";
		message += (confirm + "\n");
		final String title = model.getString("dialog.dataSend");
		FXOptionPane.showInfoDialog(popup, message, title, true);
	}
	
    /**
     * Pop up method that displays a modal pop up if an invalid patient input has been made
     */
    @FXML private void invalidPatientInformationPopUp(){
        // Same loading as proceedButtonPopUp but with a different key. The stage is
        // application-modal, so the rest of the application is blocked until the dialog is closed.
        Properties properties = new Properties();
        String confirm = "";

		try (InputStream inputStream = getClass().getResource("/language_bundle/desktop_"
					+ LanguageFile.getInstance().getLanguage() + ".properties").openStream()) {
			properties.load(inputStream);
			confirm = properties.getProperty("dialog.invalidPatientData");
		} catch (IOException e) {
			LOGGER.error("Error reading file '/language_bundle/desktop_"	+ LanguageFile.getInstance().getLanguage() + ".properties'", e);
		}
        final Stage popup = new Stage(StageStyle.UTILITY);
        popup.initModality(Modality.APPLICATION_MODAL);
        String message = "";

        message += confirm + "\n";
        final String title = model.getString("dialog.invalidPatientDataTitle");
        FXOptionPane.showInfoDialog(popup, message, title, true);
    }

    
	/**
	 * Sets the given patient info into the according fields of the UI
	 * @param recording
	 * 				Recording which should be used for filling in some disabled fields
	 * @param useSystemTime
	 * 				Determines whether real system time is used for start of recording or an other one
	 * @param isDefaultData
	 * 				Determines whether the name fields are cleared instead of being filled from the recording
	 */
    public void setPatientInfo(Recording recording, boolean useSystemTime, boolean isDefaultData) {
		// Unticking first stops the refresh timer, if it is running, so the start time loaded
		// below is not overwritten. The runLater at the end restores useSystemTime afterwards, and
		// if that is true the loaded start time is replaced by the current time.
		checkBoxUseSystemTime.selectedProperty().setValue(false);
        patientIdTextField.setText(recording.getPatientId());
        setPatientDateOfBirth(recording.getDateOfBirth());
        if(isDefaultData) {
        	patientNameTextField.setText("");
        	patientSurnameTextField.setText("");
        }
        else {
        	patientNameTextField.setText(recording.getGivenName());
        	patientSurnameTextField.setText(recording.getSurName());
        }
       	// The recording's start is converted by RecordingService into the six-part slash form that
       	// setRecordingStartDate expects.
       	setRecordingStartDate(RecordingService.getStartOfRecordingSlashSeparated(recording.getStartOfRecording()));
      
    	List<Toggle> toggleList = patientSexToggleGroup.getToggles();
        for (Toggle toggle : toggleList) {
        	final RadioButton radioButton = (RadioButton)toggle;
        	// The sex is matched against the id of each toggle. The loop assumes every toggle in
        	// the group is a RadioButton, and if none matches the previous selection remains.
        	if(radioButton.getId().equals(recording.getSex())) {
        		radioButton.setSelected(true);
        		break;
        	}
        }
        // Only the exact string "1" counts as pacemaker on, matching the "1"/"0" that
        // getPatientInfo writes. The change is deferred to the FX thread.
        if (recording.getPacemaker().equals("1")) {
        	Platform.runLater(new Runnable() {
        		@Override
			public void run() {
				checkBoxPacemakerDetection.selectedProperty().setValue(true);
			}
        	});
        } else {
        	Platform.runLater(new Runnable() {
        		@Override
        		public void run() {
        			checkBoxPacemakerDetection.selectedProperty().setValue(false);
        		}
        	});
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                checkBoxUseSystemTime.selectedProperty().setValue(useSystemTime);
            }
        });
        // Only a recording whose status is exactly "Prepared" allows editing. This flag is read by
        // disableAllInputOptions and the apply button binding.
        if(recording.getStatus().equals("Prepared")) {
        	isInputAllowed.setValue(true);
        }
        else{
        	isInputAllowed.setValue(false);
        }
    }

	/**
	 * Disables some fields in the UI by disabling their editable state and their disabled state
	 * @param value
	 * 			boolean which was assigned to the property disableStartTimeFields; forced to true while input is not allowed
	 */
	public void disableAllInputOptions(Boolean value) {
		// A locked recording overrides the argument, so onRecordingStopped cannot re-enable the
		// fields when isInputAllowed is false.
		if(!(isInputAllowed.getValue())) {
			value = true;
		}
		patientIdTextField.setEditable(!value);
		patientSurnameTextField.setEditable(!value);
		patientNameTextField.setEditable(!value);
		patientDateOfBirthTextFieldDay.setEditable(!value);
		patientDateOfBirthTextFieldMonth.setEditable(!value);
		patientDateOfBirthTextFieldYear.setEditable(!value);
		patientIdTextField.setDisable(value);
		patientSurnameTextField.setDisable(value);
		patientNameTextField.setDisable(value);
		patientDateOfBirthTextFieldDay.setDisable(value);
		patientDateOfBirthTextFieldMonth.setDisable(value);
		patientDateOfBirthTextFieldYear.setDisable(value);
		checkBoxUseSystemTime.setDisable(value);
		patientRadioButtonFemale.setDisable(value);
		patientRadioButtonMale.setDisable(value);
		checkBoxPacemakerDetection.setDisable(value);
		// The start-date fields are not set directly, because their disable properties are bound
		// in initialize; this property feeds that binding.
		disableStartTimeFields.setValue(value);
	}
	
	/**
	 * Calls disableAllInputOptions(true)
	 */
    @Override
	public void onRecording() {
		// The base class handles its own state first; then every input on this form is locked for
		// the recording.
		super.onRecording();
        disableAllInputOptions(true);
	}
	
	/**
	 * Calls disableAllInputOptions(false)
	 */
    @Override
	public void onRecordingStopped() {
		// Re-enables the inputs only if isInputAllowed is still true.
		super.onRecordingStopped();
        disableAllInputOptions(false);
	}
	
    /**
     * parses the given dateString and returns true if it has been possible
     * @param dateString
     * @return true if parsing dateString has been successful, otherwise false 
     */
	private static boolean dateIsValid(String dateString) {
		// Uses whatever leniency the shared RecordingService format has at call time. Once
		// lenientDateValidator has run, that format is non-lenient, so after that the two checks
		// give the same result.
		try {
			// throws ParseException if dateString is not parseable	
			RecordingService.HUMANIZED_DATE_FORMAT.parse(dateString);
			return true;
		} catch (final ParseException e) {
			return false;
		} 
	}
	
	/**
	 * tries to parse the given dateString 
	 * @param dateString
	 * @return true if parsing was possible
	 */
	private static boolean lenientDateValidator(String dateString) {
		try {
			// This is the RecordingService object itself, not a copy. The setLenient(false) below
			// stays on it and affects every later parse through it, including dateIsValid and
			// getPatientInfo.
			DateFormat formatter = RecordingService.HUMANIZED_DATE_FORMAT;
			formatter.setLenient(false);
			formatter.parse(dateString);
		} catch (ParseException e) {
			return false;
		} 
		return true;
	}
	
	/**
	 * creates a HashMap corresponding to the input fields
	 * @return null if patientInfo could not be collected or the patientData fields if it has been possible
	 */
	public HashMap<String, String> getPatientInfo() {
		// Validity is not checked here; callers that need it check patientInformationInvalid
		// first.
		final HashMap<String, String> data = new HashMap<String, String>();
		try {
			Date dateOfBirth = RecordingService.HUMANIZED_DATE_FORMAT.parse(getPatientDateOfBirth());
			// The birth date is parsed from day.month.year and re-emitted in RecordingService's
			// DOT_INFO_DATE_FORMAT under "date_of_birth".
			data.put("date_of_birth", RecordingService.DOT_INFO_DATE_FORMAT.format(dateOfBirth));
			data.put("first_name", patientNameTextField.getText());
			data.put("id", patientIdTextField.getText());
			final Toggle activeToggle = patientSexToggleGroup.getSelectedToggle();
			if (activeToggle instanceof RadioButton) {
				data.put("sex", ((RadioButton) activeToggle).getId());
			} else {
				// No selected sex is sent as an empty string rather than omitted, so the map
				// always has the same keys.
				data.put("sex", "");
			}
			
			if (checkBoxPacemakerDetection.selectedProperty().getValue()) {
				data.put("pace_maker","1");
			} else {
				data.put("pace_maker","0");
			}
			
			data.put("last_name", patientSurnameTextField.getText());
			// Date and time are joined with a space, for example "01.02.2000 09:30". A
			// ParseException here or at the birth date returns null, and the partly filled map is
			// discarded.
			Date startDate = RecordingService.HUMANIZED_DATE_FORMAT_PLUS_TIME.parse(getRecordingStartDate() + " " + recordingStartTimeTextField.getText());
			data.put("start_date", RecordingService.START_DATE_FORMAT.format(startDate));
			
			return data;
		} catch (final ParseException e) {
			LOGGER.error("Error parsing patientInfo");
			return null;
		}
	}

}
