/*
 * Holds the application-wide resource bundle and a table placeholder Text, which the constructor
 * builds once from the bundle's "table.content" entry. getString looks keys up in that same
 * bundle, so a missing key throws MissingResourceException.
 */
package de.eltetia.livetec.ecg.desktop.model;

import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.text.Text;

/**
 * Global model of the application.<br>
 */
public class Model
{
	private final ObjectProperty<Text> tableViewPlaceholder;
	private final ResourceBundle resourceBundle;

	public Model(ResourceBundle resourceBundle)
	{
		this.tableViewPlaceholder = new SimpleObjectProperty<Text>(new Text(resourceBundle.getString("table.content")));
		this.resourceBundle = resourceBundle;
	}

	public ObjectProperty<Text> getTableViewPlaceholder()
	{
		return tableViewPlaceholder;
	}

	public String getString(String resource) {
	    return this.resourceBundle.getString(resource);
    }
}
