/*
 * STAND-IN for javax.comm (served by no registry): only what ProtCustom calls.
 * Lists this machine's serial devices, the /dev/tty* entries, each named by its path.
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> porte = new Vector<>();
		String[] nomi = new File("/dev").list();
		for (String nome : nomi == null ? new String[0] : nomi)
			if (nome.startsWith("tty"))
				porte.add(new CommPortIdentifier("/dev/" + nome));
		return porte.elements();
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public String getName() {
		return name;
	}

	public SerialPort open(String appName, int timeout) {
		return new SerialPort(name);
	}
}
