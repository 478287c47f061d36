package stub.sunmisc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Stand-in for sun.misc.BASE64Decoder, which Java 17 no longer has.
 * Like the old class it reads text broken into lines; the decoding is
 * java.util.Base64's MIME decoder, which passes over line breaks.
 */
public class BASE64Decoder {

	public byte[] decodeBuffer(String data) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	public byte[] decodeBuffer(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		decodeBuffer(in, out);
		return out.toByteArray();
	}

	public void decodeBuffer(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
			text.write(buffer, 0, read);
		out.write(decodeBuffer(text.toString("ISO-8859-1")));
	}
}
