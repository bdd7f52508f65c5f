/*
 * Carries the result and paths of one file transfer as a Parcelable. writeToParcel and the Parcel
 * constructor handle the six fields in one fixed order, and CREATOR rebuilds instances from that
 * stream.
 */
package com.lanravex.android.arc.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file transfer of a session, as FileReceiver and FileSender report it and the transfer
 * notification hands to NotificationControlActivity.
 */
public class FileTransferLogBean implements Parcelable {

	private boolean success;
	private String fileName;
	private String filePath;
	private String sourcePath;
	private String targetPath;
	private String savedFilePath;

	public FileTransferLogBean() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
	 * reordering a field in one method but not the other shifts every later value.
	 */
	protected FileTransferLogBean(Parcel in) {
		// The flag is sent as a single byte, 1 for true and 0 for false; any nonzero byte reads
		// back as true.
		success = in.readByte() != 0;
		fileName = in.readString();
		filePath = in.readString();
		sourcePath = in.readString();
		targetPath = in.readString();
		savedFilePath = in.readString();
	}

	/**
	 * The Parcelable contract requires this so the platform can unmarshal single instances and
	 * arrays of this type.
	 */
	public static final Creator<FileTransferLogBean> CREATOR = new Creator<FileTransferLogBean>() {
		@Override
		public FileTransferLogBean createFromParcel(Parcel in) {
			return new FileTransferLogBean(in);
		}

		@Override
		public FileTransferLogBean[] newArray(int size) {
			return new FileTransferLogBean[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (success ? 1 : 0));
		dest.writeString(fileName);
		dest.writeString(filePath);
		dest.writeString(sourcePath);
		dest.writeString(targetPath);
		dest.writeString(savedFilePath);
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public String getSavedFilePath() {
		return savedFilePath;
	}

	public void setSavedFilePath(String savedFilePath) {
		this.savedFilePath = savedFilePath;
	}
}
