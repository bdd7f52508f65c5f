/*
 * Serves one file from sourceDir to a peer that requests it through the relay. runSession
 * registers, reads the registration reply and one command into readBuffer, and passes
 * FILE_TRANSFER_INFO to sendFile. sendFile asks for user agreement, answers with the echoed
 * request plus the file's metadata, reads the peer's reply, then streams the raw file bytes and
 * reports the result to the UI handler.
 */
package com.lanravex.android.arc.relay;

import android.os.Message;

import com.lanravex.android.arc.RemoteControlApplication;
import com.lanravex.android.arc.R;
import com.lanravex.android.arc.common.FileTransferLogBean;
import com.lanravex.android.arc.core.message.PacketCodec;
import com.lanravex.android.arc.core.message.PacketCodec.LongHeader;
import com.lanravex.android.arc.core.message.PacketCodec.ShortHeader;
import com.lanravex.android.arc.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileSender extends RelayConnection {

	/**
	 * Opened in sendFile and released only in close().
	 */
	FileInputStream inputStream;

	String sourceDir;

	public FileSender(RemoteControlApplication service,
			RelayConnection controller, String connectId,
			ConnectionConfig config, String sourceDir) {
		super(service, controller, connectId, config);
		this.sourceDir = sourceDir;
	}

	/**
	 * Reads three flag bytes and a 0x208-byte name after the long header, trimming the zero
	 * padding; agreement is requested with code 5, and on refusal nothing is sent.
	 */
	private void sendFile(LongHeader header) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(readBuffer);
		bb.position(PacketCodec.LONG_HEADER_SIZE);
		byte inherit = bb.get(); // 0x10, +1
		byte upload = bb.get(); // 0x11, +1
		byte compress = bb.get(); // 0x12, +1
		byte[] dst = new byte[0x208];
		bb.get(dst);
		String fileName = new String(dst).trim();
		log.debug(">>>>>>>>>>>>>>> read rdataBInherit:" + inherit);
		log.debug(">>>>>>>>>>>>>>> read rdataBUpload:" + upload);
		log.debug(">>>>>>>>>>>>>>> read rdataBCompress:" + compress);
		log.debug(">>>>>>>>>>>>>>> read rdataSzFileName:" + fileName);
		boolean agreed = requestFileAgreement(hashCode(), 5, fileName);
		if (agreed) {
			loadWriteBuffer();

			int pos = 0;
			buffer.position(PacketCodec.LONG_HEADER_SIZE);
			buffer.put(inherit);
			buffer.put(upload);
			buffer.put(compress);
			buffer.put(dst);
			// A rejected name throws before anything is written to output.
			File file = resolveInside(sourceDir, fileName);
			// After the echoed name come 52 bytes of metadata: an attributes int, three long
			// times, then six ints of which only reserved and sizeHigh come from fileInfo.
			FileUtils.FileInfo fileInfo = FileUtils.getFileInfo(file);
			buffer.putInt(fileInfo.attributes);
			buffer.putLong(fileInfo.creationTime);
			buffer.putLong(fileInfo.accessTime);
			buffer.putLong(fileInfo.writeTime);
			buffer.putInt(0);
			buffer.putInt(fileInfo.reserved);
			buffer.putInt(fileInfo.sizeHigh);
			buffer.putInt(0);
			buffer.putInt(0);
			buffer.putInt(0);
			pos = buffer.position();

			byte[] bytes = buffer.array();
			PacketCodec.writeHeader(buffer, bytes, pos, PacketCodec.FILE_TRANSFER_INFO);
			output.write(bytes, 0, pos);

			// The reply is read only to consume it before the file data starts; only its header is
			// logged.
			input.readFully(readBuffer, 0, PacketCodec.LONG_HEADER_SIZE);

			LongHeader reply = PacketCodec.parseLongHeader(readBuffer);
			log.debug(">>>>>>>>>>>>>>> relay read " + reply.toString());
			if (reply.size > 0)
				input.readFully(readBuffer, PacketCodec.LONG_HEADER_SIZE, reply.size);

			byte[] data = new byte[8192];

			inputStream = new FileInputStream(file);
			// The file goes out raw with no length prefix, 8192 bytes at a time until read returns
			// -1.
			for (;;) {
				int length = inputStream.read(data);
				if (length == -1)
					break;
				else {
					output.write(data, 0, length);
				}
			}
			// Message code 8 posts a success record; its location is sourceDir joined with the
			// name as received, not the canonical file path.
			Message msg = service.getUiHandler().obtainMessage(8);
			FileTransferLogBean logBean = new FileTransferLogBean();
			logBean.setSuccess(true);
			logBean.setFileName(String.format(
					service.getString(R.string.transfer_send_file_name),
					fileName));
			logBean.setFilePath(String.format(
					service.getString(R.string.transfer_send_file_name),
					""));
			logBean.setSourcePath(fileName);
			logBean.setTargetPath(String.format(
					service.getString(R.string.transfer_send_file_location),
					sourceDir + File.separator + fileName));
			msg.obj = logBean;
			msg.sendToTarget();
		} else {
			log.debug("file agrement failed!! closing...");
			return;
		}
	}

	/**
	 * Both paths are canonicalized before the prefix test. Example: base "/data/share" with name
	 * "sub/../../etc" resolves to "/data/etc", which lacks the "/data/share/" prefix, so an
	 * IOException is thrown.
	 */
	private static File resolveInside(String baseDir, String name)
			throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(baseDir + File.separator + name)
				.getCanonicalFile();
		String prefix = base.getPath().endsWith(File.separator) ? base
				.getPath() : base.getPath() + File.separator;
		if (!target.getPath().startsWith(prefix)) {
			throw new IOException("invalid file name: " + name);
		}
		return target;
	}

	/**
	 * Reads a short header and then size payload bytes after it; size 0 means no payload, and the
	 * content is only logged.
	 */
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
			if (inputStream != null) 
				inputStream.close();			
		} catch (IOException ignore) {}
	}

	@Override
	protected void runSession() {
		try {
			// send guid
			sendHeader();

			// read registration info
			readHeader();

			// read the command header
			input.readFully(readBuffer, 0, PacketCodec.LONG_HEADER_SIZE);
			LongHeader longHeaderFromNet = PacketCodec.parseLongHeader(readBuffer);
			log.debug(">>>>>>>>>>>>>>> relay read "
					+ longHeaderFromNet.toString());
			if (longHeaderFromNet.size > 0)
				input.readFully(readBuffer, PacketCodec.LONG_HEADER_SIZE, longHeaderFromNet.size);

			switch (longHeaderFromNet.command) {
			case PacketCodec.FILE_TRANSFER_INFO: // ftc fileTransfer
				log.debug(">>>>>>>>>>>>>>> commandFtcFileTransInfo");
				sendFile(longHeaderFromNet);
				break;
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Same guid packet as the receiving side: upper-cased, dashes removed, reordered, sent with
	 * command 0xF1.
	 */
	protected void sendHeader() throws IOException {
		loadWriteBuffer();
		int pos;

		byte[] uid = guid.toUpperCase().replaceAll("-", "").getBytes();

		buffer.position(PacketCodec.SHORT_HEADER_SIZE);
		buffer.put(PacketCodec.reorderBytes(uid));
		pos = buffer.position();

		byte[] bytes = buffer.array();
		PacketCodec.writeCommand(buffer, bytes, pos, (byte) 0xF1);
		output.write(bytes, 0, pos);

	}
}
