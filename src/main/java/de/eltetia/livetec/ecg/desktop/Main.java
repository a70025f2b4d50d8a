/*
 * Starts the desktop application by showing a splash window while a background Task runs, then
 * opening the main window. JavaFX calls init first, which builds the splash layout. start then
 * runs the task on a new thread and hands showSplash a completion handler. When the task succeeds,
 * the splash fades out and the handler calls showMainStage on the FX thread. showMainStage loads
 * the language bundle, checks for a running instance, loads main.fxml with that bundle, and
 * configures and shows the main stage.
 */
package de.eltetia.livetec.ecg.desktop;

import de.eltetia.livetec.ecg.desktop.dialog.FXOptionPane;
import de.eltetia.livetec.ecg.desktop.language.LanguageFile;
import de.eltetia.livetec.ecg.desktop.singleInstance.SingleInstance;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WalkFreeLive Desktop Application
 */
public class Main extends Application
{
    private static final Logger logger = LoggerFactory.getLogger( MainController.class );

    private Pane splashLayout;
    private ProgressBar loadProgress;
    private Label progressText;
    /**
     * Used to size the progress bar and to center the splash window on screen.
     */
    private static final int SPLASH_WIDTH = 905;
    private static final int SPLASH_HEIGHT = 217;

    @Override
    public void start(final Stage initStage) throws Exception
    {
        // Returns an empty list right away without setting a message or progress, so the splash
        // moves straight to the success path.
        final Task<ObservableList<String>> initTask = new Task<ObservableList<String>>()
        {
            @Override
            protected ObservableList<String> call() throws InterruptedException
            {
                return FXCollections.observableArrayList();
            }
        };

        // Started before showSplash attaches its listener. Task state changes are delivered on the
        // FX thread, which start keeps busy until showSplash returns, so the listener still sees
        // SUCCEEDED.
        new Thread( initTask ).start();

        showSplash( initStage,
                initTask,
                new InitCompletionHandler()
                {
                    @Override
                    public void complete()
                    {
                        try
                        {
                            // Runs on the FX thread. If this throws, the error is logged and shown
                            // in a message box, since the splash still fades out with no main
                            // window shown.
                            showMainStage( initTask.valueProperty() );
                        }
                        catch (final Exception e)
                        {
                            logger.error(e.getMessage(), e);
                            FXOptionPane.showMessageDialog( new Stage( StageStyle.UTILITY ), e.toString(), "Error" );
                        }
                    }
                } );
    }

    private void showMainStage(final ReadOnlyObjectProperty<ObservableList<String>> initResult) throws IOException
    {
        final Stage primaryStage = new Stage(StageStyle.UTILITY);

        final URL location = getClass().getResource("/de/eltetia/livetec/ecg/desktop/main.fxml");

        final  ResourceBundle bundle;
        // Same path pattern as the controllers' bundle. An IOException here propagates to the
        // completion handler in start.
        try (final InputStream inputStream = getClass().getResource("/language_bundle/desktop_" + new LanguageFile().getLanguage() + ".properties").openStream())
        {
            bundle = new PropertyResourceBundle(inputStream);
        }

        // Do not allow to start the application multiple times
        new SingleInstance();

        // Passing the bundle lets %key references in the FXML resolve to text in the chosen
        // language.
        final Pane root = FXMLLoader.load( location, bundle );

        primaryStage.setTitle("WalkFreeLive 1.4.1");
        // The scene is created at 1024 wide, but setWidth below makes the window 1200 wide.
        primaryStage.setScene( new Scene( root, 1024, 700 ) );
        primaryStage.getScene().getStylesheets().add( "LiveViewChart.css" );
        primaryStage.getScene().getStylesheets().add( "tableViewFontSize.css" );
        primaryStage.getScene().getStylesheets().add( "generalFontSize.css" );
        primaryStage.setWidth( 1200 );
        primaryStage.setMinWidth( 800 );
        primaryStage.setHeight( 700 );
        primaryStage.setMinHeight( 600 );
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/icon.png")));

        // prevent Stage from closing
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(final WindowEvent event){
                // The close proceeds only when onCloseWorkAround returns true. Otherwise consuming
                // the event cancels it.
                if (!MainController.getInstance().onCloseWorkAround()) {
                    event.consume();
                }
            }
        });

        primaryStage.show();
    }

    public static void main(String[] args)
    {
        launch(args);
    }

    @Override
    public void init()
    {
        final ImageView splash = new ImageView(new Image(getClass().getResourceAsStream("/logo_claim3.png")));
        loadProgress = new ProgressBar();
        // The bar is 10 pixels narrower than the splash, 905 - 10 = 895.
        loadProgress.setPrefWidth( SPLASH_WIDTH - 10 );
        loadProgress.setPrefHeight( 20 );
        loadProgress.setStyle( "-fx-accent: #D66F2C;" );
        progressText = new Label( "Program start- up . . ." );
        splashLayout = new VBox();
        splashLayout.getChildren().addAll( splash, loadProgress, progressText );
        progressText.setAlignment( Pos.CENTER );
        splashLayout.setStyle( "-fx-padding: 5; -fx-background-color: white; -fx-border-width: 5; -fx-font-size: 16pt; -fx-border-color: linear-gradient(to bottom, grey, derive(grey, 50%));" );
        splashLayout.setEffect( new DropShadow() );
    }

    private void showSplash(final Stage initStage, final Task<?> task, final InitCompletionHandler initCompletionHandler)
    {
        // Both bindings follow the task, so the label text and the bar show the task's own message
        // and progress.
        progressText.textProperty().bind(task.messageProperty());
        loadProgress.progressProperty().bind(task.progressProperty());
        task.stateProperty().addListener(new ChangeListener<Worker.State>()
        {
            @Override
            public void changed(
                    final ObservableValue<? extends Worker.State> observableValue,
                    final Worker.State oldState,
                    final Worker.State newState)
            {
                // Only SUCCEEDED is acted on. In any other final state the splash stays on screen
                // and no main window opens.
                if (newState == Worker.State.SUCCEEDED)
                {
                    // A bound property cannot be set directly, so the bar is unbound before it is
                    // filled to 1.
                    loadProgress.progressProperty().unbind();
                    loadProgress.setProgress(1);
                    initStage.toFront();
                    final FadeTransition fadeSplash = new FadeTransition(Duration.seconds(1.2), splashLayout);
                    fadeSplash.setFromValue(1.0);
                    fadeSplash.setToValue(0.0);
                    fadeSplash.setOnFinished(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(final ActionEvent actionEvent)
                        {
                            initStage.hide();
                        }
                    });
                    fadeSplash.play();

                    // Runs right after play() starts, not when the fade ends, so the main window
                    // opens while the splash is still fading.
                    initCompletionHandler.complete();
                } // todo add code to gracefully handle other task states.
            }
        });
        final Scene splashScene = new Scene(splashLayout);
        // JavaFX only accepts a stage style before the stage is first shown, so this comes before
        // show below.
        initStage.initStyle(StageStyle.UNDECORATED);
        final Rectangle2D bounds = Screen.getPrimary().getBounds();
        initStage.setScene(splashScene);

        // Set Program icon
        initStage.getIcons().add(new Image(getClass().getResourceAsStream("/icon.png")));
        // Centers the splash on the primary screen. For a 1920x1080 screen at the origin, X = 960
        // - 452 = 508 (integer 905/2) and Y = 540 - 108 = 432.
        initStage.setX(bounds.getMinX() + bounds.getWidth() / 2 - SPLASH_WIDTH / 2);
        initStage.setY(bounds.getMinY() + bounds.getHeight() / 2 - SPLASH_HEIGHT / 2);
        initStage.show();
    }

    /**
     * Callback that showSplash runs once the init task has succeeded.
     */
    public interface InitCompletionHandler
    {
        void complete();
    }
}
