/*
 * Fetches a table of integer keys and string values over HTTP on a background thread, then answers
 * lookups from it. load clears the table, can show a progress form with an abort command, and
 * starts run on a new thread. run fills keys, values and count, and sets loaded on success.
 * Aborting closes the shared connection and stream, so the worker's pending read fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class RemoteStringLoader implements Runnable, CommandListener {
	
	public RemoteStringLoader(String url, Display display, LoadListener adapter) {
		this.url = url;
		this.display = display;
		loaded = false;
		listener = adapter;
	}
	/**
	 * Without the progress display this returns at once and the table fills in later, so callers
	 * check loaded. With it, the call blocks until the worker ends.
	 */
	public final void load(boolean displayProgress, Displayable previous, String title, String message, String abortText) {
		loaded = false;
		values = null;
		keys = null;
		count = 0;
		if(displayProgress) {
			this.previous = previous;
			abortCommand	= new Command(abortText, Command.STOP, 1);
			progressForm	= new Form(title);
			display.setCurrent(progressForm);
			progressForm.addCommand(abortCommand);
			progressForm.setCommandListener(this);
			if (message != null) {
				progressForm.append(message);
			}
		}
		worker = new Thread(this);
		worker.start();
		if (displayProgress) {
			try {
				// Waiting here keeps the progress form up for the whole transfer, and the previous
				// screen comes back whether the load succeeded, failed or was aborted.
				worker.join();
			} catch (Exception e) { }
			display.setCurrent(this.previous);
			progressForm = null; abortCommand = null;
		}
	}
	/**
	 * Scans the first count entries in order, so with duplicate keys the earliest one wins. An
	 * empty or failed load yields defaultValue.
	 */
	public final String lookup	(int key, String defaultValue) {
		if(count == 0) {
			return defaultValue;
		}
		for(int c = 0; c < count; c++){
			if(keys[c] == key) {
				return values[c];
			}
		}
		return defaultValue;
	}
	public final String lookup(int key) {
		return lookup(key, null);
	}
	public final void commandAction(Command c, Displayable d) {
		// Closing from this thread makes the worker's blocked call throw, and run then treats the
		// load as failed.
		if (c == abortCommand) {
			try {
				if (connection != null) {
					connection.close();
					connection = null;
				}
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (Exception e) { }
		}
	}
	public final void run() {
		try {
			connection = (HttpConnection)Connector.open(url);
			int responseCode = connection.getResponseCode();
			if(responseCode != HttpConnection.HTTP_OK) {
				throw new IOException("");
			}
		    input = connection.openDataInputStream();
		    {
				// the leading int counts keys and values together, so it must be even
				int length;
				// For example, 6 gives three pairs, each read as readInt key then readUTF value,
				// while 5 or 0 is rejected.
				if((length = input.readInt()) < 2 || (length % 2 > 0)) {
					throw new IOException("");
				}
				// entries are collected as they arrive, so storage grows only with the data actually received
				Vector keyList = new Vector(); Vector valueList = new Vector();
				for (int c = 0; c < (length / 2); c++){
					keyList.addElement(new Integer(input.readInt()));
					valueList.addElement(input.readUTF());
				}
				values = new String[length / 2]; keys = new int[length / 2];
				for (int c = 0; c < (length / 2); c++){
					keys[c]		= ((Integer)keyList.elementAt(c)).intValue();
					values[c]	= (String)valueList.elementAt(c);
				}
				count = length / 2;
			}
			loaded = true;
		} catch (Exception e) { keys = null; values = null; }
		try {
			if (connection != null) {
				connection.close();
			}
			if (input != null) {
				input.close();
			}
		} catch (Exception e) {}
		worker = null;
	}
	public String url; public String[] values; public int[] keys; public int count; public boolean loaded; public LoadListener listener;
	public Display display; public HttpConnection connection; public DataInputStream input;
	public Form progressForm; public Command abortCommand; public Thread worker; public Displayable previous;
}
