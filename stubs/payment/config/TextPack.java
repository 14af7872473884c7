package payment.config;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing library, which no registry serves: the number and the message of a
 * purchase, read from the MIDlet's resource as two UTF strings.
 */
public class TextPack {

	String number;
	String content;

	public static TextPack load(String path, MIDlet midlet) throws IOException {
		DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(path));
		TextPack pack = new TextPack();
		pack.number = in.readUTF();
		pack.content = in.readUTF();
		in.close();
		return pack;
	}

	public String getNumber() {
		return number;
	}

	public String getContent() {
		return content;
	}
}
