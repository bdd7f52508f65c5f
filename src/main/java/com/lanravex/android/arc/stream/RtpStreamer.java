/*
 * StreamPlayer calls start once, step in a loop and release at the end. start opens the recorder
 * and encoder from the shared Config. step feeds recorded PCM into the encoder and drains its
 * output. send cuts each encoded frame into RTP packets and writes each with a two-byte length
 * prefix to the connection's output stream. The sequence number and SSRC are picked at random per
 * instance and kept across packets.
 */
package com.lanravex.android.arc.stream;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;

import app.rtp.RtpPacket;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Records audio, encodes it and writes each encoded frame as an RTP packet to a TCP connection,
 * each packet preceded by its length in two bytes (RTP over a stream connection). The screen's
 * video is captured by the core module, so only the audio configuration is used here.
 */
public class RtpStreamer {

	/** What the stream carries. sendAudio picks the voice source (voice call tuning) over the plain microphone. */
	public static class Flags {
		public boolean sendPps;
		public boolean sendSps;
		public boolean sendAudio;
		public boolean sendIdr;
	}

	public static class Config {
		public int audioEncoding;
		public int audioSampleRate;
		public int audioChannels;
		public int audioBitRate;
		public int audioProfile;
		public int videoEncoding;
		public int videoWidth;
		public int videoHeight;
		public float videoFrameRate;
		public int videoBitRate;
		public int videoIFrameInterval;
	}

	/** Audio encoding 240 is AAC; the others are AMR narrow band. */
	static final int AUDIO_AAC = 240;

	/** Dynamic RTP payload type of the audio. */
	static final int PAYLOAD_TYPE = 97;

	/** An RTP packet with the stream's own sequence number. */
	private static class StreamPacket extends RtpPacket {
		StreamPacket(int sequence) {
			sequenceNumber = sequence;
		}
	}

	private final TcpManager.Connection connection;
	private final Config config = new Config();
	private Flags flags = new Flags();

	private AudioRecord audioRecord;
	private MediaCodec codec;
	private byte[] pcm;
	/**
	 * Starts at a random value below 32,768 and wraps at 16 bits in send.
	 */
	private int sequence = new Random().nextInt(0x8000);
	/**
	 * The mask turns the signed random int into its unsigned 32-bit value, e.g. -1 becomes
	 * 4,294,967,295.
	 */
	private final long ssrc = new Random().nextInt() & 0xFFFFFFFFL;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

	public RtpStreamer(Context context, Handler handler, boolean video, TcpManager.Connection connection) {
		this.connection = connection;
	}

	public void setFlags(Flags flags) {
		this.flags = flags;
	}

	/**
	 * Returns the live object, so fields such as audioBitRate and audioProfile that are set on it
	 * before start are used.
	 */
	public Config getConfig() {
		return config;
	}

	public void setAudioConfig(int encoding, int sampleRate, int channels) {
		config.audioEncoding = encoding;
		config.audioSampleRate = sampleRate;
		config.audioChannels = channels;
	}

	public void setVideoConfig(int encoding, int width, int height, float frameRate, int bitRate, int iFrameInterval) {
		config.videoEncoding = encoding;
		config.videoWidth = width;
		config.videoHeight = height;
		config.videoFrameRate = frameRate;
		config.videoBitRate = bitRate;
		config.videoIFrameInterval = iFrameInterval;
	}

	/** Opens the recorder and the encoder with the audio configuration. */
	void start() throws IOException {
		int channelMask = config.audioChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		int size = AudioRecord.getMinBufferSize(config.audioSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
		// one AAC frame: 1024 samples of 16 bits per channel
		pcm = new byte[1024 * 2 * config.audioChannels];
		// whole frames, more than the smallest buffer the recorder takes
		size = (Math.max(size, pcm.length) / pcm.length + 1) * pcm.length;
		int source = flags.sendAudio ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
		audioRecord = new AudioRecord(source, config.audioSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, size);

		String mime = config.audioEncoding == AUDIO_AAC ? MediaFormat.MIMETYPE_AUDIO_AAC : MediaFormat.MIMETYPE_AUDIO_AMR_NB;
		MediaFormat format = MediaFormat.createAudioFormat(mime, config.audioSampleRate, config.audioChannels);
		if (config.audioBitRate > 0)
			format.setInteger(MediaFormat.KEY_BIT_RATE, config.audioBitRate);
		if (config.audioProfile > 0)
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, config.audioProfile);
		// Sized to one read so a whole frame normally fits in one input buffer; step still loops
		// if the codec's buffers are smaller.
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, pcm.length);
		codec = MediaCodec.createEncoderByType(mime);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		// The encoder is running before recording starts, so the first read can be queued at once.
		codec.start();
		audioRecord.startRecording();
	}

	/** Records one buffer, encodes it and sends what the encoder gives out. */
	void step() throws IOException {
		int read = audioRecord.read(pcm, 0, pcm.length);
		int offset = 0;
		do {
			// Waits up to 10 ms; with no free buffer nothing is queued, offset stays the same, and
			// the loop drains and tries again.
			int in = codec.dequeueInputBuffer(10000);
			if (in >= 0) {
				ByteBuffer buffer = codec.getInputBuffer(in);
				buffer.clear();
				// Clamped at 0 because read can return a negative error code; in that case one
				// empty buffer is queued and the loop ends after one pass.
				int n = Math.max(0, Math.min(read - offset, buffer.remaining()));
				buffer.put(pcm, offset, n);
				offset += n;
				codec.queueInputBuffer(in, 0, n, System.nanoTime() / 1000, 0);
			}
			drain();
		} while (offset < read);
	}

	private void drain() throws IOException {
		int out;
		// A timeout of 0 returns at once; negative results such as try-again or format-changed end
		// the loop.
		while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0) {
			if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
				byte[] frame = new byte[info.size];
				ByteBuffer buffer = codec.getOutputBuffer(out);
				buffer.position(info.offset);
				buffer.get(frame);
				send(frame, info.presentationTimeUs);
			}
			codec.releaseOutputBuffer(out, false);
		}
	}

	private void send(byte[] frame, long timeUs) throws IOException {
		OutputStream output = connection.output;
		// Frames over 2,048 bytes become several packets, e.g. 5,000 bytes as 2,048, 2,048 and
		// 904, with the marker set only on the last.
		for (int offset = 0; offset < frame.length; offset += 2048) {
			int length = Math.min(2048, frame.length - offset);
			byte[] payload = new byte[length];
			System.arraycopy(frame, offset, payload, 0, length);
			StreamPacket packet = new StreamPacket(sequence);
			sequence = (sequence + 1) & 0xFFFF;
			packet.setVersion(2);
			packet.setPayloadType(PAYLOAD_TYPE);
			packet.setMarker(offset + length == frame.length ? 1 : 0);
			// Converts microseconds to sample-rate units: 1,000,000 us at 44,100 Hz gives 44,100,
			// kept to 32 bits.
			packet.setTimestamp((timeUs * config.audioSampleRate / 1000000L) & 0xFFFFFFFFL);
			packet.setSsrc(ssrc);
			packet.setPayload(payload, length);
			byte[] bytes = packet.toBytes();
			// Big-endian two-byte length; write keeps only the low 8 bits, so 1,500 goes out as 5
			// and 220.
			output.write(bytes.length >> 8);
			output.write(bytes.length);
			output.write(bytes);
		}
		output.flush();
	}

	void release() {
		if (audioRecord != null) {
			try {
				// stop throws IllegalStateException when recording never started; release still
				// runs, and the fields are nulled so release can be called again.
				audioRecord.stop();
			} catch (IllegalStateException ignore) {
			}
			audioRecord.release();
			audioRecord = null;
		}
		if (codec != null) {
			try {
				codec.stop();
			} catch (IllegalStateException ignore) {
			}
			codec.release();
			codec = null;
		}
	}
}
