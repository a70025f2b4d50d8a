package de.eltetia.livetec.ecg.desktop.liveview;

import de.eltetia.livetec.ecg.com.bluetooth.ConnectionManager;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GainComboBoxChangeListener implements ChangeListener<Byte>
{
	private final static Logger logger = LoggerFactory.getLogger(LiveViewController.class);
	private final int channel;
	private final BooleanProperty verificationProperty;
	private final IntegerProperty gainProperty;
	private final ComboBox<Byte> comboBox;

	public GainComboBoxChangeListener(final int channel, final BooleanProperty verificationProperty, final IntegerProperty gainProperty,
	        final ComboBox<Byte> comboBox)
	{
		this.channel = channel;
		this.verificationProperty = verificationProperty;
		this.gainProperty = gainProperty;
		this.comboBox = comboBox;
	}

	@Override
	public void changed(final ObservableValue<? extends Byte> observableValue, final Byte previousGain, final Byte newGain)
	{
		logger.debug("sendSetChannelGain, previous={}, new={}", previousGain, newGain);

		// The device call runs off the JavaFX thread so the UI does not block while it waits. Each
		// change starts its own thread.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// This is posted before the send, and runLater keeps the order of posted
					// tasks, so the unverified state is always applied before the later set().
					markUnverified();
					ConnectionManager.getInstance().sendSetAdsChParamPhys(channel, newGain);
					set(newGain, newGain);
				} catch (Exception e)
				{
					set(newGain, -1);
				}
			}
		});
		thread.start();
	}

	private void markUnverified()
	{
		Platform.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				verificationProperty.setValue(false);
			}
		});
	}

	/**
	 * Runs on the FX thread. A value of -1 marks a failed send. Verification becomes true in both
	 * cases, so it signals a finished attempt, not a successful one. Nothing is set once the box
	 * shows another gain than the one sent, since the send of that later choice is still to finish.
	 */
	private void set(final Byte sentGain, final int value)
	{
		Platform.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (!Objects.equals(sentGain, comboBox.getValue()))
				{
					return;
				}
				gainProperty.set(value);
				comboBox.setValue((byte) value);
				verificationProperty.setValue(true);
			}
		});
	}
}
