package com.engine;

/**
 * Title and message of a dialog handed to the main thread by showMessageBox.
 */
public class DialogMessage {
	public String title;
	public String message;

	/**
	 * Both fields are stored as given; null is not checked here.
	 */
	public DialogMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}
}
