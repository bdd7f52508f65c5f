/*
 * Runs a relayed media session that streams audio back over this connection. runSession registers,
 * turns off the read timeout, sends 'c', reads one device-type byte, then posts showMediaDialog to
 * the UI thread. That method shows a notice dialog, builds an RtpStreamer over this connection's
 * streams and starts it in a StreamPlayer stored in recorder. runSession waits for recorder to
 * appear and polls it until it stops, after which close() stops the player and dismisses the
 * dialog on the UI thread.
 */
package com.lanravex.android.arc.relay;

import android.app.AlertDialog;
import android.os.Build;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.lanravex.android.arc.BasePixel;
import com.lanravex.android.arc.RemoteControlApplication;
import com.lanravex.android.arc.R;
import com.lanravex.android.arc.core.message.PacketCodec;
import com.lanravex.android.arc.core.message.PacketCodec.ShortHeader;
import com.lanravex.android.arc.core.pointer.WindowTypeUtils;
import com.lanravex.android.arc.stream.RtpStreamer;
import com.lanravex.android.arc.stream.StreamPlayer;
import com.lanravex.android.arc.stream.TcpManager;
import com.lanravex.android.arc.util.ByteUtils;

import java.io.IOException;

public class MediaStreamSession extends RelayConnection {

	public MediaStreamSession(RemoteControlApplication service,
			RelayConnection controller, String connectId,
			ConnectionConfig config) {
		super(service, controller, connectId, config);
	}

	private AlertDialog dialog;

	/**
	 * Volatile because it is set on the UI thread and polled by the session thread in runSession.
	 */
	private volatile StreamPlayer recorder;

	private RtpStreamer encoder;

	/**
	 * Type 1 selects the audio icon and texts, 2 the voice ones; any other value yields a dialog
	 * with no icon, title or message.
	 */
	private void showMediaDialog(byte deviceType) {
		log.debug("media begin >>>>>>>>>>>>>>>>>>>>> " + deviceType);
		final int resId;
		final String title;
		final String message;
		if (deviceType == 1) {
			resId = R.drawable.ic_media_audio;
			title = service
					.getString(R.string.media_audio_title);
			message = service
					.getString(R.string.media_audio_message);
		} else if (deviceType == 2) {
			resId = R.drawable.ic_media_voice;
			title = service
					.getString(R.string.media_voice_title);
			message = service
					.getString(R.string.media_voice_message);
		} else {
			resId = 0;
			title = null;
			message = null;
		}
		// A previous dialog is dismissed first so at most one stays open.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new AlertDialog.Builder(new ContextThemeWrapper(service,
				android.R.style.Theme_Holo_Light)).setIcon(resId)
				.setTitle(title).setMessage(message == null ? null : Html.fromHtml(message))
				.setPositiveButton(android.R.string.ok, null)
				.setCancelable(false).create();
		// The dialog is built on the application context, not an Activity, so it needs a system
		// alert window type, picked through WindowTypeUtils.
		dialog.getWindow().setType(
				WindowTypeUtils.getWindowType(
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		dialog.show();

		// The streamer writes through this relay socket's own input and output.
		TcpManager.Connection tcpConnection = new TcpManager.Connection();
		tcpConnection.input = input;
		tcpConnection.output = output;

		encoder = new RtpStreamer(service, service.getUiHandler(), false,
				tcpConnection);

		RtpStreamer.Flags flags = new RtpStreamer.Flags();
		flags.sendPps = true;
		flags.sendSps = false;

		// Audio is sent only for type 2, the voice case.
		if (deviceType == 2) {
			flags.sendAudio = true;
		}
		flags.sendIdr = false;
		encoder.setFlags(flags);

		int audioEncoding = 0;

		// sendPps is always true here, so this branch always runs: audioEncoding is 240 on Jelly
		// Bean or later and 243 before.
		if (flags.sendPps || flags.sendAudio) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				audioEncoding = 240;
			} else {
				audioEncoding = 243;
			}
		}

		// video encoding stays off (0); 250 would configure an AVC stream
		final int videoEncoding = 0;
		switch (videoEncoding) {
		case 0:
			break;
		case 250:
			BasePixel base = new BasePixel(service);
			base.computeBaseSize();
			encoder.setVideoConfig(videoEncoding, 360, 540, 30f, 800000, 10);
			break;
		default:
			throw new IllegalArgumentException("video encode type is only avc.");
		}

		// 240 sets 44100 and 2 with bit rate 16000 and profile 2; 243 falls to the default with
		// 8000 and 1.
		switch (audioEncoding) {
		case 240:
			encoder.setAudioConfig(audioEncoding, 44100, 2);
			encoder.getConfig().audioBitRate = 16000;
			encoder.getConfig().audioProfile = 2;
			break;
		default:
			encoder.setAudioConfig(audioEncoding, 8000, 1);
			if (audioEncoding == 241)
				encoder.getConfig().audioBitRate = 12000;
			break;
		}

		// Assigning recorder releases the wait loop in runSession.
		recorder = new StreamPlayer(encoder);
		recorder.startPlayback();
	}

	private void readHeader() throws IOException {
		input.readFully(readBuffer, 0, PacketCodec.SHORT_HEADER_SIZE);
		ShortHeader header = PacketCodec.parseShortHeader(readBuffer);
		log.debug(">>>>>>>>>>>>>>> readRegInfo read " + header.toString());
		if (header.size > 0)
			input.readFully(readBuffer, PacketCodec.SHORT_HEADER_SIZE, header.size);
	}

	@Override
	public void close() {
		super.close();
		
		try {
			if (recorder != null)
				recorder.stop();
		} catch (Exception e) {
			log.error("[" + this + "]", e);
		}

		log.debug("close >> " + this);
		service.getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});
	}

	@Override
	public void runSession() {
		try {
			// send guid
			sendHeader();

			// read registration info
			readHeader();

			// A zero timeout lets reads block indefinitely, since the connection stays open for
			// the whole stream.
			socket.setSoTimeout(0);
			output.write('c');

			input.readFully(readBuffer, 0, 1);
			final byte inputType = ByteUtils.readByte(readBuffer, 0);
			log.debug("receive >>>>>>>>>>>>>>>>>>>>>>>>>>>> " + inputType);
			service.getUiHandler().post(new Runnable() {
				@Override
				public void run() {
					showMediaDialog(inputType);
				}
			});
			// Waits until the posted dialog setup has created recorder.
			while (recorder == null)
				sleep(100);
			// Polls once a second; when the player stops, the finally block closes the session.
			while (recorder.isRunning()) {
				log.debug("loop");
				sleep(1000);
			}
			log.debug("[" + this + "] end loop");
		} catch (Exception e) {
			log.error("[" + this + "]", e);
		} finally {
			close();
		}
	}

	/**
	 * Same guid packet as the file connections, but sent with command 0xF4.
	 */
	protected void sendHeader() throws IOException {
		log.debug(">>>>>>>>>>>>>>> sendRegInfo");
		loadWriteBuffer();
		int pos;

		byte[] uid = guid.toUpperCase().replaceAll("-", "").getBytes();

		buffer.position(PacketCodec.SHORT_HEADER_SIZE);
		buffer.put(PacketCodec.reorderBytes(uid));
		pos = buffer.position();

		byte[] bytes = buffer.array();
		PacketCodec.writeCommand(buffer, bytes, pos, (byte) 0xF4);
		output.write(bytes, 0, pos);
	}

}
