/*
 * Encodes raw audio bytes to mono AAC-LC at 128 kbit/s and muxes it into a new MPEG-4 file. write
 * feeds the codec's input buffers and calls drainOutput to move finished frames into the muxer.
 * close queues end of stream and drains until the codec returns it, then stops the muxer and
 * releases both objects. The encoder should not be used after close.
 */
package app.audio.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AacEncoder implements AudioSink {

	public MediaCodec.BufferInfo bufferInfo;
	public MediaCodec codec;
	public ByteBuffer[] inputBuffers;
	public ByteBuffer[] outputBuffers;
	public MediaMuxer muxer;
	public int sampleRate;
	public int totalBytes;
	public MediaFormat format;

	public AacEncoder(File file, int sampleRate) throws IOException {
		bufferInfo = new MediaCodec.BufferInfo();

		// Refuses an existing file, so a recording is never appended to or overwritten.
		if (file.exists()) throw new IllegalArgumentException("file is already exists: " + file.getAbsolutePath());
		muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

		format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);

		this.sampleRate = sampleRate;
		this.totalBytes = 0;

		codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();

		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();
	}

	@Override
	public void write(byte[] buffer, int offset, int len) {
		while(len > 0){
			int inputBufferIndex = codec.dequeueInputBuffer(5000);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				// A chunk larger than one input buffer is split: only capacity bytes are copied,
				// and the loop continues with the rest.
				inputBuffer.put(buffer, offset, Math.min(len, inputBuffer.capacity()));
				inputBuffer.flip();

				// The timestamp in microseconds comes from the bytes sent so far, at 2 bytes per
				// sample. At 44100 Hz, 88200 bytes is 44100 samples, which gives 1000000.
				codec.queueInputBuffer(inputBufferIndex,
					inputBuffer.position(),
					inputBuffer.limit(),
					(long)totalBytes / 2 * 1000000L / sampleRate,
					0);

				// After flip, limit equals the number of bytes actually copied.
				len -= inputBuffer.limit();
				offset += inputBuffer.limit();
				totalBytes += inputBuffer.limit();
			} else {
				// The codec frees input buffers only as its output is taken.
				drainOutput();
			}
		}

		drainOutput();
	}

	@Override
	public void close() {
		int inputBufferIndex;
		// End of stream waits for a free input buffer, taking output meanwhile.
		while ((inputBufferIndex = codec.dequeueInputBuffer(5000)) < 0) {
			drainOutput();
		}
		// The end-of-stream timestamp uses the same byte-count formula, so it follows the last
		// queued sample.
		codec.queueInputBuffer(inputBufferIndex,
			0,
			0,
			(long)(totalBytes / 2 * 1000000L / sampleRate),
			MediaCodec.BUFFER_FLAG_END_OF_STREAM);

		// Output is taken until the codec hands back the end of stream, so no trailing frame is lost.
		do {
			drainOutput();
		} while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);

		try {
			muxer.stop();
		} finally {
			muxer.release();
			codec.stop();
			codec.release();
		}
	}

	/**
	 * Loops until the codec has nothing ready, giving it up to 5000 microseconds to reply on each
	 * pass.
	 */
	public final void drainOutput() {
		int encoderStatus = 0;
		int muxTrackIndex = 0;
		do {
			encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 5000);
			if (encoderStatus >= 0) {
				ByteBuffer outputBuffer = outputBuffers[encoderStatus];
				outputBuffer.position(bufferInfo.offset);
				outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && bufferInfo.size != 0) {
					// The codec config data was pulled out and fed to the muxer when we got
					// the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
				} else {
					muxer.writeSampleData(muxTrackIndex, outputBuffers[encoderStatus],
						bufferInfo);
				}
				codec.releaseOutputBuffer(encoderStatus, false);
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputBuffers = codec.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				format = codec.getOutputFormat();
				// The track is added and the muxer started only once the codec reports its output
				// format, because writeSampleData needs a started muxer.
				muxTrackIndex = muxer.addTrack(format);
				muxer.start();
			}
		} while (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER);
	}
}
