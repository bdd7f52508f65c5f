/*
 * Receives one file pushed through the relay and writes it to local storage. runSession registers
 * the connection, reads a registration reply and one command packet into readBuffer, and hands a
 * FILE_TRANSFER_INFO command to receiveFile. receiveFile asks for user agreement, echoes the
 * transfer record, reads the peer's reply, then copies every remaining stream byte into a file
 * under savePath, kept inside that directory by resolveInside. The result goes to the UI handler
 * as a FileTransferLogBean, and close() releases outputStream if the copy stopped early.
 */
package com.lanravex.android.arc.relay;

import android.os.Environment;
import android.os.Message;

import com.lanravex.android.arc.RemoteControlApplication;
import com.lanravex.android.arc.R;
import com.lanravex.android.arc.common.FileTransferLogBean;
import com.lanravex.android.arc.core.message.PacketCodec;
import com.lanravex.android.arc.core.message.PacketCodec.LongHeader;
import com.lanravex.android.arc.core.message.PacketCodec.ShortHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileReceiver extends RelayConnection {

	/**
	 * Open only during the copy in receiveFile; it is reset to null after a normal close so
	 * close() does not close it a second time.
	 */
	FileOutputStream outputStream;

	String savePath;

	public FileReceiver(RemoteControlApplication service,
			RelayConnection controller, String connectId,
			ConnectionConfig config, String savePath) {
		super(service, controller, connectId, config);
		this.savePath = savePath;
	}

	/**
	 * Expects runSession to have left the command payload in readBuffer right after the long
	 * header. The name field is 0x208 bytes, and trim() strips the trailing zero bytes because it
	 * removes every char up to U+0020. If requestFileAgreement refuses, nothing is sent and the
	 * session ends.
	 */
	private void receiveFile(LongHeader header) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(readBuffer);
		bb.position(PacketCodec.LONG_HEADER_SIZE);
		byte inherit = bb.get(); // 0x10, +1
		byte upload = bb.get(); // 0x11, +1
		byte compress = bb.get(); // 0x12, +1
		byte[] dst = new byte[0x208];
		bb.get(dst);
		String fileName = new String(dst).trim();
		log.debug(">>>>>>>>>>>>>>> relay rdataBInherit:" + inherit);
		log.debug(">>>>>>>>>>>>>>> relay rdataBUpload:" + upload);
		log.debug(">>>>>>>>>>>>>>> relay rdataBCompress:" + compress);
		log.debug(">>>>>>>>>>>>>>> relay rdataSzFileName:" + fileName);
		boolean agreed = requestFileAgreement(hashCode(), 4, fileName);
		if (agreed) {
			loadWriteBuffer();
			int pos = 0;
			// The reply echoes the same three flag bytes and the raw name field; pos is the
			// payload end handed to writeHeader.
			buffer.position(
					PacketCodec.LONG_HEADER_SIZE);
			buffer.put(inherit);
			buffer.put(upload);
			buffer.put(compress);
			buffer.put(dst);
			pos = buffer.position();

			byte[] bytes = buffer.array();
			PacketCodec.writeHeader(buffer, bytes, pos, PacketCodec.FILE_TRANSFER_INFO);
			output.write(bytes, 0, pos);

			// The peer's reply is read only to take it off the stream before the file data; only
			// its header is logged.
			input.readFully(readBuffer, 0, PacketCodec.LONG_HEADER_SIZE);
			LongHeader reply = PacketCodec.parseLongHeader(readBuffer);
			log.debug(">>>>>>>>>>>>>>> relay read " + reply.toString());
			if (reply.size > 0)
				input.readFully(readBuffer, PacketCodec.LONG_HEADER_SIZE, reply.size);

			byte[] data = new byte[8192];

			String destPath = savePath;

			// Example: savePath "DesktopDir/photos" becomes "<Downloads>/photos" and that folder
			// is created; plain "DesktopDir" maps to Downloads itself, which mkdirs above already
			// made.
			if (this.savePath.startsWith("DesktopDir")) {
				// "DesktopDir" maps onto the public Downloads directory
				File destDir = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				if (!destDir.exists())
					destDir.mkdirs();
				destPath = destDir.getPath()
						+ destPath.substring(
								"DesktopDir".length(),
								destPath.length());

				if (!this.savePath.equals("DesktopDir")) {
					File subDir = new File(destPath);
					if (!subDir.exists())
						subDir.mkdirs();
				}
				outputStream = new FileOutputStream(resolveInside(destPath,
						fileName));
			} else {
				outputStream = new FileOutputStream(resolveInside(destPath,
						fileName));
			}
			// No length is sent ahead, so the file ends only when the peer closes the stream and
			// read returns -1.
			for (;;) {
				int length = input.read(data);
				if (length == -1)
					break;
				outputStream.write(data, 0, length);
			}
			log.debug("path[" + destPath + "]");
			Message msg = service.getUiHandler().obtainMessage(8);
			FileTransferLogBean logBean = new FileTransferLogBean();

			if (this.savePath.startsWith("DesktopDir")) {
				// Only Downloads saves keep the full saved path, for the notification to open.
				logBean.setSavedFilePath(destPath + File.separator + fileName);
			}

			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			logBean.setSuccess(true);
			logBean.setFileName(String.format(
					service.getString(R.string.transfer_receive_file_name),
					fileName));
			logBean.setFilePath(String.format(
					service.getString(R.string.transfer_receive_file_name),
					""));
			logBean.setSourcePath(fileName);
			logBean.setTargetPath(String.format(
					service.getString(R.string.transfer_receive_file_location),
					destPath + File.separator + fileName));
			msg.obj = logBean;
			msg.sendToTarget();
		} else {
			log.debug("file agrement failed!! closing...");
			return;
		}
	}

	/**
	 * Both paths are canonicalized, so ".." and links are resolved before comparing, and the
	 * trailing separator stops "/data/in2" from matching base "/data/in". Example: base
	 * "/sdcard/Download" with name "../x" gives "/sdcard/x" and throws; an empty name yields the
	 * base itself, which lacks the separator and also throws.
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
	 * Reads a short header, then size payload bytes placed after it in readBuffer; with size 0
	 * nothing more is read, and the content is only logged.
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
			if (outputStream != null) 
				outputStream.close();			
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
				log.debug(">>>>>>>>>>>>>>> commandFileTransInfo");
				receiveFile(longHeaderFromNet);
				break;
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * The guid is upper-cased with dashes removed, e.g. "ab-12" becomes "AB12", then reordered by
	 * PacketCodec.reorderBytes after the short header; writeCommand gets pos and command 0xF1
	 * before bytes 0..pos are sent.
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
