/*
 * Takes audio bytes as buffer ranges, then is closed to finish output.
 */
package app.audio.encode;

public interface AudioSink {
	void write(byte[] buffer, int start, int len);
	void close();
}
