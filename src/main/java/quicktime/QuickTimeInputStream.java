/*
 * DataInputStream subclass that adds no behaviour, giving QuickTime parsing its own stream type.
 */
package quicktime;

import java.io.DataInputStream;
import java.io.InputStream;

public class QuickTimeInputStream extends DataInputStream {
	
	public QuickTimeInputStream (InputStream input) {
		super(input);
	}
	
}
