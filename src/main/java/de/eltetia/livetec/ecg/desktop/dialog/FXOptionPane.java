package de.eltetia.livetec.ecg.desktop.dialog;

import de.eltetia.livetec.ecg.desktop.model.Model;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OptionPane library for JavaFX.
 *
 */
public class FXOptionPane {
    /**
     * Answers from dialog boxes.
     */
    public enum Response {
        /** This constant refers to the 'No' button. */
        NO, 
        /** This constant refers to the 'Yes' button. */
        YES, 
        /** This constant refers to the 'Cancel' button. */
        CANCEL
    }

    private static final Logger logger = LoggerFactory.getLogger(FXOptionPane.class);

    /**
     * Shared by the confirm dialogs, which return it after the window closes. Each of them resets
     * it to CANCEL before it is shown, so a window closed without a button answers CANCEL.
     */
    private static Response buttonSelected = Response.CANCEL;

    /**
     * One ImageView shared by all dialogs. A JavaFX node has only one parent, so adding it to a
     * new dialog's HBox detaches it from the previous one. Its image is only set in
     * showMessageDialog, so until that has run the icon shows nothing.
     */
    private static final ImageView icon = new ImageView();
    /**
     * Resolved as a relative URL when added to a scene's stylesheets. Every window built here uses
     * it for its font size.
     */
    private static final String cssFontSizeString = "generalFontSize.css";

    /**
     * Modal, borderless stage used by all dialogs that block until closed.
     */
    static class Dialog extends Stage {
        /**
         * Constructs a non-editable java dialog window
         *
         * @param title
         *           The title of the window.
         * @param owner
         *           The parent stage.
         * @param scene
         *           The scene to display inside the dialog pane.
         */
        public Dialog(String title, Stage owner, Scene scene) {
            setTitle(title);
            // Style, modality and owner can only be set before the stage is first shown. Moving
            // them after a show throws IllegalStateException.
            initStyle(StageStyle.UNDECORATED);
            initModality(Modality.APPLICATION_MODAL);
            initOwner(owner);
            setResizable(false);
            setScene(scene);
        }

        /**
         * Shows the dialog.
         */
        public void showDialog() {
            // Sizing comes before centering so the window is centered at its final size.
            sizeToScene();
            centerOnScreen();
            // Blocks the caller until the dialog closes. It must be called on the JavaFX
            // application thread.
            showAndWait();
        }
    }

    static class Message extends Text {
        /**
         * Constructs a non-editable message with word wrapping (wrapping width 300).
         *
         * @param msg
         *           The message to format into a non-editable text field.
         */
        public Message(String msg) {
            // Lines wrap at 300 pixels.
            super(msg);
            setWrappingWidth(300);
        }
    }
    
    static class ColoredMessage extends Text {
        /**
         * Constructs a non-editable message with word wrapping (wrapping width 400).
         *
         * @param msg
         *           The message to format into a non-editable text field.
         */
        public ColoredMessage(String msg) {
            // Lines wrap at 400 pixels, wider than Message, for the red text in the proceed/cancel
            // dialog.
            super(msg);
            setWrappingWidth(400);
        }
    }

    /**
     * Shows a modal dialog with the options yes and no.
     *
     * @param owner
     *           The parent stage for the modal dialog.
     * @param message
     *           The string message to show in the dialog.
     * @param title
     *           The caption for the dialog.
     * @return Response of user by clicking on yes or no.
     */
    public static Response showConfirmDialog(Stage owner, String message, String title, Model model) {
        VBox vb = new VBox();
        Scene scene = new Scene(vb);
        // The same three setup steps (stylesheet, padding and border style) repeat in every window
        // built here.
        scene.getStylesheets().add(cssFontSizeString);   // CSS font-size
        final Dialog dial = new Dialog(title, owner, scene);
        vb.setPadding(new Insets(10, 10, 10, 10));
        vb.setSpacing(10);
        vb.setStyle("-fx-border-color: black; -fx-border-width: 3;");

        // Buttons for dialog.
        Button yesButton = new Button(model.getString("dialog.button.yes"));
        yesButton.setDefaultButton(true);
        yesButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // The response is stored after close(). It is read only once showDialog returns.
                dial.close();
                buttonSelected = Response.YES;
            }
        });
        Button noButton = new Button(model.getString("dialog.button.no"));
        noButton.setDefaultButton(false);
        noButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                dial.close();
                buttonSelected = Response.NO;
            }
        });
        BorderPane bp = new BorderPane();
        HBox buttons = new HBox();
        buttons.setAlignment(Pos.CENTER);
        buttons.setSpacing(10);
        buttons.getChildren().addAll(yesButton, noButton);
        bp.setCenter(buttons);

        HBox msg = new HBox();
        msg.setSpacing(5);
        // Moves the shared icon into this dialog.
        msg.getChildren().addAll(icon, new Message(message));
        vb.getChildren().addAll(msg, bp);
        buttonSelected = Response.CANCEL;
        dial.showDialog();
        // Returns the value stored by the button handlers, or CANCEL if the window closes without
        // a button.
        return buttonSelected;
    }
    
    /**
     * Shows a modal dialog with the options proceed and cancel.
     *
     * @param owner
     *           The parent stage for the modal dialog.
     * @param message
     *           The string message to show in the dialog.
     * @param title
     *           The caption for the dialog.
     * @return Response of user by clicking on proceed or cancel.
     */
    public static Response showConfirmDialogProceedCancel(Stage owner, String message, String title, Model model) {
        VBox vb = new VBox();
        Scene scene = new Scene(vb);
        scene.getStylesheets().add(cssFontSizeString);   // CSS font-size
        final Dialog dial = new Dialog(title, owner, scene);
        dial.setWidth(400);
        vb.setPadding(new Insets(10, 10, 10, 10));
        vb.setSpacing(10);
        vb.setStyle("-fx-border-color: black; -fx-border-width: 3;");

        // Buttons for dialog.
        Button proceedButton = new Button(model.getString("dialog.button.proceed"));
        proceedButton.setDefaultButton(true);
        proceedButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                dial.close();
                // Proceed is reported as YES.
                buttonSelected = Response.YES;
            }
        });
        Button cancelButton = new Button(model.getString("dialog.button.cancel"));
        cancelButton.setDefaultButton(false);
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                dial.close();
                // Cancel is reported as NO, not CANCEL, so callers compare against YES.
                buttonSelected = Response.NO;
            }
        });
        BorderPane bp = new BorderPane();
        HBox buttons = new HBox();
        buttons.setAlignment(Pos.CENTER);
        buttons.setSpacing(10);
        buttons.getChildren().addAll(proceedButton, cancelButton);
        bp.setCenter(buttons);

        HBox msg = new HBox();
        msg.setSpacing(5);
        ColoredMessage coloredMessage = new ColoredMessage(message);
        coloredMessage.setFill(Color.RED);
        msg.getChildren().addAll(coloredMessage);
        vb.getChildren().addAll(msg, bp);
        buttonSelected = Response.CANCEL;
        dial.showDialog();
        return buttonSelected;
    }

    /**
     * Opens a modal simple message box that disappears by clicking the 'OK' button.
     *
     * @param owner
     *           The parent stage for this modal dialog.
     * @param message
     *           The String message to be formatted inside the dialog pane.
     * @param title
     *           The caption of the dialog.
     */
    public static void showMessageDialog(Stage owner, String message, String title) {
        showMessageDialog(owner, new Message(message), title);
    }

    /**
     * Opens a modal simple node message box that disappears by clicking the 'OK'
     * button.
     *
     * @param owner
     *           The parent stage for this modal dialog.
     * @param message
     *           The node message to be formatted inside the dialog pane.
     * @param title
     *           The caption of the dialog.
     */
    private static void showMessageDialog(Stage owner, Node message, String title) {
        VBox vb = new VBox();
        // A new Image is loaded from the classpath root on every call and then shared through the
        // static icon.
        icon.setImage(new Image("/icon.png"));
        Scene scene = new Scene(vb);
        scene.getStylesheets().add(cssFontSizeString);   // CSS font-size
        final Dialog dial = new Dialog(title, owner, scene);
        dial.setWidth(400);

        vb.setPadding(new Insets(10, 10, 10, 10));
        vb.setSpacing(10);
        vb.setStyle("-fx-border-color: black; -fx-border-width: 3;");

        Button okButton = new Button("OK");
        okButton.setAlignment(Pos.CENTER);
        okButton.setDefaultButton(true);
        okButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                dial.close();
            }
        });
        BorderPane bp = new BorderPane();
        // The OK button sits at the right edge here, while showInfoDialog centers it.
        bp.setRight(okButton);

        HBox msg = new HBox();
        msg.setSpacing(5);
        msg.getChildren().addAll(icon, message);
        vb.getChildren().addAll(msg, bp);
        dial.showDialog();
    }

    /**
     * Opens a modal simple information dialog box with an 'OK' button, which can
     * also be closed automatically.
     *
     * @param owner
     *           The parent stage for this modal dialog.
     * @param message
     *           The String message to be formatted inside the dialog pane.
     * @param title
     *           The caption of the dialog.
     * @param autoClose
     *           Indicates whether the message box shall be closed automatically
     *           after two seconds.
     */
    public static void showInfoDialog(Stage owner, String message, String title, boolean autoClose) {
        showInfoDialog(owner, new Message(message), title, autoClose);
    }

    /**
     * Opens a modal simple information dialog box with an 'OK' button, which can
     * also be closed automatically.
     *
     * @param owner
     *           The parent stage for this modal dialog.
     * @param message
     *           The node message to be formatted inside the dialog pane.
     * @param title
     *           The caption of the dialog.
     * @param autoClose
     *           Indicates whether the message box shall be closed automatically
     *           after two seconds.
     */
    private static void showInfoDialog(Stage owner, Node message, String title, boolean autoClose) {
        VBox vb = new VBox();
        Scene scene = new Scene(vb);
        scene.getStylesheets().add(cssFontSizeString);   // CSS font-size
        final Dialog dial = new Dialog(title, owner, scene);
        dial.setWidth(400);
        
        vb.setPadding(new Insets(10, 10, 10, 10));
        vb.setSpacing(10);
        vb.setStyle("-fx-border-color: black; -fx-border-width: 3;");

        Button okButton = new Button("OK");
        okButton.setAlignment(Pos.CENTER);
        okButton.setDefaultButton(true);
        okButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                dial.close();
            }
        });
        BorderPane bp = new BorderPane();
        bp.setCenter(okButton);

        HBox msg = new HBox();
        msg.setSpacing(5);
        msg.getChildren().addAll(icon, message);
        vb.getChildren().addAll(msg, bp);
        // The timer must be started before showDialog, because showDialog blocks until the window
        // is closed.
        if (autoClose) {
            // Closes after 2000 ms, 2 seconds, unless OK was pressed first.
            autoClosePopup(dial, 2000);
        }
        dial.showDialog();
    }

    /**
     * Opens a progress bar window.
     *
     * @param owner
     *           The parent stage for this modal dialog.
     * @param message
     *           The String message to be formatted inside the dialog pane.
     */
    public static void showProgressBlockingWindow(Stage owner, String message) {
        showProgressBlockingWindow(owner, new Message(message));
    }

    /**
     * Opens a progress bar window.
     *
     * @param owner
     *           The parent stage for this modal dialog.
     * @param message
     *           The node message to be formatted inside the dialog pane.
     */
    private static void showProgressBlockingWindow(Stage owner, Node message) {
        VBox vb = new VBox();
        Scene scene = new Scene(vb);
        scene.getStylesheets().add(cssFontSizeString);   // CSS font-size
        // This replaces the owner's scene instead of opening a new Dialog. The call returns at
        // once and does not block.
        owner.setWidth(400);
        owner.setScene(scene);
        vb.setPadding(new Insets(10, 10, 10, 10));
        vb.setSpacing(10);
        vb.setStyle("-fx-border-color: black; -fx-border-width: 3;");
        // No progress value is set, so the bar stays indeterminate.
        ProgressBar loadProgress = new ProgressBar();
        // 400 minus 20 gives 380, leaving room for the 10-pixel padding on each side.
        loadProgress.setPrefWidth(owner.getWidth() - 20 );
        loadProgress.setPrefHeight(20);
        vb.getChildren().addAll(loadProgress, message);
        owner.show();
    }
    
    /**
     * Opens a result window.
     *
     * @param owner
     *           The parent stage for this modal dialog.
     * @param message
     *           The message to be formatted inside the dialog pane.
     * @param colorProgressBar
     *           The color of the progress bar.
     */
    public static void showResultBlockingWindow(Stage owner, String message, String colorProgressBar) {
        // Like the progress window, this reuses the owner stage and returns at once. OK closes the
        // owner itself.
        VBox vb = new VBox();
        Scene scene = new Scene(vb);
        scene.getStylesheets().add(cssFontSizeString);   // CSS font-size
        // 420 minus 20 gives a 400-pixel bar.
        owner.setWidth(420);
        owner.setScene(scene);
        vb.setPadding(new Insets(10, 10, 10, 10));
        vb.setSpacing(10);
        vb.setStyle("-fx-border-color: black; -fx-border-width: 3;");
        
        ProgressBar loadProgress = new ProgressBar();
        loadProgress.setPrefWidth(owner.getWidth() - 20 );
        loadProgress.setPrefHeight(20);
        // Any progress value of 1 or more draws a full bar.
        loadProgress.setProgress(Double.MAX_VALUE);   // Full bar
        // Used as an inline style, so the argument must be CSS declarations, not a bare color
        // name.
        loadProgress.setStyle(colorProgressBar);
        
        Button okButton = new Button("OK");
        okButton.setAlignment(Pos.CENTER);
        okButton.setDefaultButton(true);
        okButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                owner.close();
            }
        });
        
        Label messageLabel = new Label(message);
        messageLabel.setAlignment(Pos.CENTER);
        BorderPane bp = new BorderPane();
        bp.setCenter(okButton);
        
        vb.getChildren().addAll(loadProgress, messageLabel, bp);
        owner.show();
    }
        
    /**
     * Closes popup after millis milliseconds without blocking the JavaFX thread.
     */
    private static void autoClosePopup(Stage popup, final int millis) {
        Thread closePopupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sleep runs on a separate thread so that showAndWait on the JavaFX thread
                    // keeps processing events.
                    Thread.sleep(millis);
                    if (null != popup) {
                        // Stage.close must run on the JavaFX application thread, so the close is
                        // queued there.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                logger.trace("popup.isShowing()={}", popup.isShowing());
                                logger.trace("popup.isFocused()={}", popup.isFocused());
                                // If the user already closed the popup, this close has no further
                                // effect.
                                popup.close();
                            }
                        });
                    }
                } catch (Exception e) {
                    logger.error("Error closing popup, e={}", e.getMessage());
                }
            }
        });
        closePopupThread.start();
    }
}
