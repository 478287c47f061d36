package stub.sunmisc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Stand-in for sun.misc.BASE64Encoder, which Java 17 no longer has.
 * It writes what the old class wrote: lines of 76 characters (57 bytes),
 * each ended by a line break; encode leaves the break off a last short line,
 * encodeBuffer ends every line. The encoding itself is java.util.Base64's.
 */
public class BASE64Encoder {

	private static final int BYTES_PER_LINE = 57;

	public String encode(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encode(new ByteArrayInputStream(data), out);
		} catch (IOException e) {
		}
		return out.toString();
	}

	public void encode(byte[] data, OutputStream out) throws IOException {
		encode(new ByteArrayInputStream(data), out);
	}

	public void encode(InputStream in, OutputStream out) throws IOException {
		writeLines(in, out, false);
	}

	public String encodeBuffer(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encodeBuffer(new ByteArrayInputStream(data), out);
		} catch (IOException e) {
		}
		return out.toString();
	}

	public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
		writeLines(in, out, true);
	}

	private void writeLines(InputStream in, OutputStream out, boolean endLastLine) throws IOException {
		byte[] lineBreak = System.getProperty("line.separator").getBytes();
		byte[] line = new byte[BYTES_PER_LINE];
		while (true) {
			int count = readLine(in, line);
			if (count == 0)
				break;
			ByteArrayOutputStream chunk = new ByteArrayOutputStream();
			chunk.write(line, 0, count);
			out.write(Base64.getEncoder().encode(chunk.toByteArray()));
			if (count == BYTES_PER_LINE || endLastLine)
				out.write(lineBreak);
			if (count < BYTES_PER_LINE)
				break;
		}
	}

	private int readLine(InputStream in, byte[] line) throws IOException {
		int count = 0;
		while (count < line.length) {
			int read = in.read(line, count, line.length - count);
			if (read == -1)
				break;
			count += read;
		}
		return count;
	}
}
