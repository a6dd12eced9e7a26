import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reader that maps each byte of the stream to one char, optionally reading no more than a known length.
 * LF becomes CR and CR becomes a space. Progress is shown on the owner's gauge when the length is known,
 * and a CancelException is thrown once the owner is cancelled.
 */

public class TextStreamReader extends Reader {
	private InputStream source;
	/**
	 * -1 means the length is unknown: no limit is applied and the gauge is not updated.
	 */
	private long limit = -1;
	/**
	 * This counts bytes across all calls and drives both the limit and the gauge value.
	 */
	private int bytesRead = 0;
	private byte[] byteBuffer = null;
        
        private CatalogManager owner;
	
	public TextStreamReader (InputStream source, long expected, int chunk, CatalogManager owner) {
		this.source = source;
		this.limit = expected;
		this.byteBuffer = new byte[chunk];
                this.owner = owner;
	}
	
	/**
	 * The single-char read bypasses the limit, the byte count, the cancel checks and the
	 * line-ending mapping.
	 */
	public synchronized int read () throws IOException {
		return source.read();
	}
	
	public synchronized int read (char[] buffer, int offset, int desiredLength) throws IOException {
            int totalRead = 0;
            int got;
		
            if (owner.cancelled) throw new CancelException();

            // The byte buffer grows to fit a larger request and never shrinks.
            if (desiredLength > byteBuffer.length) byteBuffer = new byte[desiredLength];

            if (limit != -1) {
                // try more reading if we don't get as many bytes as we wanted
                if (bytesRead + desiredLength > limit) desiredLength = (int)(limit - bytesRead);
                // With limit 1000, bytesRead 900 and a request for 256, only 100 bytes are read.
                // Once the limit is reached the request becomes 0, so -1 is returned.
                while (totalRead < desiredLength) {
                    got = source.read (byteBuffer, totalRead, desiredLength - totalRead);
                    if (got <= 0) break; // give up at a hiccup
                    totalRead += got;
                }
            } else {
                // Unknown length: read byte by byte until the buffer is full or the stream ends
                while (totalRead < desiredLength) {
                    got = source.read();
                    if (got != -1) byteBuffer[totalRead++] = (byte)(got&0xFF);
                    else break; // eof
                }
            }
            
            // Cancellation is checked again after the possibly blocking read, so a cancel made
            // while waiting still takes effect.
            if (owner.cancelled) throw new CancelException();

            if (totalRead == 0) {
                // end of file
                return -1;
            } else bytesRead += totalRead;

            if (limit != -1) owner.progressGauge.setValue (bytesRead);

            convertLineEndings (byteBuffer, buffer, offset, totalRead);

            return totalRead;
	}

	/**
	 * Each byte yields one char in 0..255. CR LF becomes a space followed by CR.
	 */
	private void convertLineEndings (byte[] input, char[] output, int offset, int length) {
            int i;
		
            for (i = 0; i < length; i++) {
                if (input[i] == 0x0A) {
			// LF becomes CR
                    output[offset++] = 0x0D;
                } else {
                    // CR becomes a space
                    if (input[i] == 0x0D) output[offset++] = ' ';
                    else output[offset++] = (char)(input[i]&0xFF);
                }
            }
	}

	public boolean markSupported () {
		return source.markSupported();
	}

	public void mark (int readAhead) throws IOException {
		source.mark (readAhead);
	}

	public void reset () throws IOException {
		source.reset();
	}
	
	public void close () throws IOException {
		source.close();
	}
}
