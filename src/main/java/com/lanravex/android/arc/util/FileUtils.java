/*
 * File helpers: picking a free file name in a directory, opening a file in another app through an
 * ACTION_VIEW intent, recursive deletion, stream copying, listing, splitting a name into base and
 * extension, and MIME lookup. openFile derives a MIME type from the name and hands off to
 * openFileWithType, which chooses a content or file URI by API level. getFileInfo fills a FileInfo
 * laid out like a Windows find record, using DateUtils.toFileTime for its timestamps.
 */
package com.lanravex.android.arc.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * file 특정 기능 사용의 편리를 위한 유틸
 */

public class FileUtils {

    static final private Logger logger = Logger.getLogger(FileUtils.class);

    /**
     * 파일 존재여부 체크후 만일 파일이 있다면 이름 뒤에 숫자를 붙여서 유일한 이름을 만든다.
     *
     * @param parentDir parent directory
     * @param fileName  file name
     */
    public static File getUniqueFile(final File parentDir, final String fileName) {
        return getUniqueFile(parentDir, fileName, 0);
    }

    /**
     * 파일 존재여부 체크후 만일 파일이 있다면 이름 뒤에 숫자를 붙여서 유일한 이름을 만든다.
     * 이함수는 recursive 호출로 인해서 index 파라미터를 줌
     *
     * @param parentDir parent directory
     * @param fileName  file name
     */
    public static File getUniqueFile(final File parentDir, final String fileName, final int index) {

        // 파일명 중복을 피하기 위해서 인덱스 붙임
        final String indexedFileName = fileName + (index > 0 ? index : "");

        // The index is appended after the whole name, extension included. With "a.txt" and
        // "a.txt1" present, the calls check "a.txt", "a.txt1" and "a.txt2", and return "a.txt2".
        // Each clash adds one recursion level. A null listing, returned when parentDir is not a
        // readable directory, counts as no clash.
        String[] files = parentDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.equals(indexedFileName);
            }
        });

        if (files != null && files.length != 0) { //중복되는 파일이 있는 경우 ==>> recursive call
            return getUniqueFile(parentDir, fileName, index + 1);
        }

        // Only a File object is built; nothing is created on disk.
        return new File(parentDir.getPath() + File.separator + indexedFileName);
    }

    /**
     * 파일명에 있는 파일 확장자를 이용해서 mimeType 을 결정한 후 파일을 열게한다.
     *
     * @param file    open 하려는 파일
     * @param flags   Intent 생성시 같이 붙여질 flag, null 이면 부가정보 없이 ACTION_VIEW 액션으로 intent 생성함.
     *                      FLAG_ACTIVITY_NEW_TASK 라던지 FLAG_ACTIVITY_CLEAR_TOP 같은 flag 를 지정할때 사용한다.
     */
    public static void openFile(Context context, File file, Integer flags) {

        String fileName = file.getName();
        // The extension may come back empty. An empty or unknown extension yields a null MIME
        // type, and the intent then carries no type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        openFileWithType(context, file, mimeType, flags);
    }

    /**
     * mimeType 을 지정해서 파일을 열게한다.
     *
     * @param file     open 하려는 파일
     * @param mimeType 파일 mimeType
     * @param flags    Intent 생성시 같이 붙여질 flag, null 이면 부가정보 없이 ACTION_VIEW 액션으로 intent 생성함.
     *                      FLAG_ACTIVITY_NEW_TASK 라던지 FLAG_ACTIVITY_CLEAR_TOP 같은 flag 를 지정할때 사용한다.
     */
    public static void openFileWithType(Context context, File file, String mimeType, Integer flags) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {// version 24 이상(Android N) ==>> exposing file url 금지

            // FileProvider 의 경우 file:/// 로 받은 파일 path 가 아닌 content:/// 로 받은 파일 패스를 매칭해서 sdcard 내부 파일에 접근한다

            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            context.grantUriPermission(context.getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, mimeType);
            // This grant flag on the intent is what lets the receiving activity read the content
            // URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Caller flags are added alongside the grant flag rather than replacing it.
            if (flags != null)
                intent.addFlags(flags);

            // startActivity throws ActivityNotFoundException when no app handles the type. A
            // non-Activity context also needs FLAG_ACTIVITY_NEW_TASK passed in flags.
            context.startActivity(intent);
        } else {
            Intent intent = new Intent();

            if (flags != null)
                intent.addFlags(flags);

            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), mimeType);

            context.startActivity(intent);
        }
    }


    /**
     * Deleting a folder with files from android
     *
     * @param root directory or file
     */
    public static boolean deleteRecursively(File root) {
        // Children are deleted first because File.delete fails on a non-empty directory. Their
        // results are ignored, so the return value reports only whether root itself was removed,
        // which fails if any child remained.
        if (root.isDirectory()) {

            // Null when the directory cannot be listed, in which case only the delete of root is
            // attempted.
            String[] fileNameList = root.list();

            if (fileNameList != null) {
                for (int i = 0; i < fileNameList.length; i++) {
                    File childFile = new File(root, fileNameList[i]);
                    deleteRecursively(childFile);
                }
            }
        }

        return root.delete();
    }

    public static boolean copyStream(InputStream inputStream, OutputStream outputStream) {

        boolean success = false;

        // Any exception while reading or writing, including one from a null stream, is printed and
        // makes the method return false.
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            success = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on every path, success included, so callers must not reuse
            // them; errors while closing are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        return success;
    }

    public static File[] listFiles(String path) {

        File[] retVal = null;

        File f = new File(path);
        logger.debug("getFileList() ==>> path:" + path + " exits:" + f.exists());

        // Returns null for a missing path; File.listFiles also returns null when the path exists
        // but is not a directory.
        if (f.exists() == false) {
            return retVal;
        }

        retVal = f.listFiles();

        return retVal;
    }

    /**
     * 파일명을 기본파일명과 확장자명으로 분리시켜 주는 클래스
     */
    public static class FileName {
        /**
         * parseFileName always sets baseName; extension stays null when no text follows the last
         * dot.
         */
        public String baseName;
        public String extension;
    }

    /**
     * 파일명을 기본파일명과 확장자명으로 분리하는 메서드
     */
    public static FileName parseFileName(String fileName) {
        FileName retFileName = new FileName();
        // Splits at the last dot. "archive.tar.gz" gives "archive.tar" and "gz", and "name." keeps
        // "name." as the base with no extension. ".bashrc" gives an empty base and "bashrc", and
        // "README" has no extension.
        int nLastDotPos = fileName.lastIndexOf(".");

        if (nLastDotPos != -1) { // 확장자가 있는 경우

            if (nLastDotPos + 1 < fileName.length()) {
                retFileName.baseName = fileName.substring(0, nLastDotPos);
                retFileName.extension = fileName.substring(nLastDotPos + 1, fileName.length());
            } else { // 확장자 "." 이 맨 마지막에 있는 경우
                retFileName.baseName = fileName.substring(0, fileName.length());
            }
        } else { // 확장자가 없는 경우
            retFileName.baseName = fileName.substring(0, fileName.length());
        }

        return retFileName;
    }

    /**
     * The field sizes in the comments follow a Windows-style find record, with times stored in
     * FILETIME units.
     */
    public static class FileInfo {
        public int attributes;    // dword(4 bytes)
        public long creationTime; // DateTime64(8 bytes)
        public long accessTime;   // DateTime64(8 bytes)
        public long writeTime;    // DateTime64(8 bytes)
        public int sizeHigh;      // dword(4 bytes)
        public int reserved;      // dword(4 bytes)
        public String name;
        public String shortName;
        public String parentPath;
    }

    public static FileInfo getFileInfo(File f) {
        FileInfo fileInfo = new FileInfo();

        // Read-only is set only when the file is readable but neither writable nor executable, so
        // a readable directory with execute permission is not marked read-only.
        if (f.canRead() && !f.canExecute() && !f.canWrite()) {  // read only
            fileInfo.attributes |= 0x1;   // FILE_ATTRIBUTE_READONLY
        }

        if (f.isHidden()) {
            fileInfo.attributes |= 0x2;   // FILE_ATTRIBUTE_HIDDEN
        }

        if (f.isDirectory()) {
            fileInfo.attributes |= 0x10;  // FILE_ATTRIBUTE_DIRECTORY
        }

        // The normal attribute 0x80 is used only when no other bit was set, so it never combines
        // with them.
        if (fileInfo.attributes == 0) {
            fileInfo.attributes = 0x80;   // FILE_ATTRIBUTE_NORMAL
        }

        long fileSize = f.length();

        // Masking with ~0L leaves the size unchanged; the shift keeps the upper 32 bits. For
        // example, a 5 GiB file of 5,368,709,120 bytes gives 1.
        long sizeHigh = fileSize & ~0L;
        sizeHigh = sizeHigh >> 32;

        // lastModified() 는 milliseconds 를 return 함
        fileInfo.creationTime = DateUtils.toFileTime(f.lastModified());
        // java.io.File exposes only the modification time, so creation, access and write times all
        // come from lastModified. A missing file gives 0 ms, which toFileTime turns into the Java
        // epoch in FILETIME units.
        fileInfo.accessTime = DateUtils.toFileTime(f.lastModified());
        fileInfo.writeTime = DateUtils.toFileTime(f.lastModified());
        fileInfo.reserved = 0;
        fileInfo.sizeHigh = (int) sizeHigh;
        fileInfo.name = f.getName();
        // shortName simply repeats the full name.
        fileInfo.shortName = f.getName();
        // getParent returns null for a path with no parent component, so parentPath can be null.
        fileInfo.parentPath = f.getParent();

        return fileInfo;
    }

    /**
     * file extension 으로 부터 mime type 을 얻어낸다
     */
    public static String getMimeType(String extension) {
        String mimeType = null;

        if(extension != null && extension.length() > 0) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // The extension is lower-cased before lookup, so "PDF" and "pdf" give the same result.
            // Null, empty or unknown extensions return null.
            mimeType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());

            if(mimeType != null) {
                return mimeType;
            }
        }

        return mimeType;
    }
}
