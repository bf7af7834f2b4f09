/*
 * STAND-IN for javax.comm's SerialPort: opens the device for reading and writing, sets its
 * line with stty, and fires DATA_AVAILABLE to the listener while bytes wait to be read.
 */
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort {

	public static final int DATABITS_7 = 7;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_ODD = 1;

	private final String name;
	private InputStream in;
	private OutputStream out;
	private boolean rts;
	private SerialPortEventListener listener;
	private Thread notifica;

	SerialPort(String name) {
		this.name = name;
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (in == null)
			in = new FileInputStream(name);
		return in;
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		if (out == null)
			out = new FileOutputStream(name);
		return out;
	}

	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) throws IOException, InterruptedException {
		// su una pty stty applica quel che puo' (non bit e parita') e lo dice
		new ProcessBuilder("stty", "-F", name, "" + baudrate, "cs" + dataBits, stopBits == 2 ? "cstopb" : "-cstopb",
				parity == PARITY_ODD ? "parenb" : "-parenb", "parodd", "raw", "-echo").inheritIO().start().waitFor();
	}

	public void setRTS(boolean rts) {
		this.rts = rts;
	}

	public boolean isRTS() {
		return rts;
	}

	public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
		if (this.listener != null)
			throw new TooManyListenersException();
		this.listener = listener;
	}

	public synchronized void notifyOnDataAvailable(boolean enable) {
		if (!enable || notifica != null)
			return;
		notifica = new Thread(() -> {
			try {
				InputStream stream = getInputStream();
				while (true) {
					if (stream.available() > 0)
						listener.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
					else
						Thread.sleep(1);
				}
			} catch (IOException | InterruptedException e) {
			}
		}, "javax.comm " + name);
		notifica.setDaemon(true);
		notifica.start();
	}
}
