/*
 * Reports storage volumes and their capacity. getStorageInfo reads block counts for one existing
 * path through StatFs. listStorages builds a list with a primary volume first and, when the config
 * enables it or before KitKat, one secondary volume. That secondary volume is found through the
 * SECONDARY_STORAGE environment variable or a fixed list of mount paths.
 */
package com.lanravex.android.arc.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.lanravex.android.arc.RemoteControlApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 안드로이드 내/외부 스토리지 가져오는 기능 지원을 위한 클래스
 */
public class StorageUtils {
    /**
     * Candidate secondary mount points, tried in order; the first that exists is used.
     */
    public static final String[] externalPaths = {
            "/mnt/external_sd",
            "/mnt/extSdCard",
            "/storage/extSdCard",
            "/storage/external_SD"
    };

    public static class StorageInfo {
        /**
         * 마운트 경로 ex) /storage/emulate/0
         */
        public String path;
        /**
         * 기본 스토리지 여부
         */
        public boolean primary;
        /**
         * 전체 용량 (bytes)
         */
        public long totalBytes;
        /**
         * 사용 가능 용량 (bytes)
         */
        public long availableBytes;
        /**
         * 사용한 용량 (bytes)
         */
        public long usedBytes;
        /**
         * free 용량 (bytes)
         */
        public long freeBytes;
    }

    public static StorageInfo getStorageInfo(File path) {

        StorageInfo rec = null;

        // Returns null for a missing path, which listStorages relies on to skip a volume or try
        // the next candidate.
        if (path.exists() == false) {
            return rec;
        }

        rec = new StorageInfo();

        rec.path = path.getAbsolutePath();
        StatFs stat = new StatFs(path.getAbsolutePath());


        // The block values are widened to long before multiplying, so large volumes do not
        // overflow int. For example, 30,000,000 blocks of 4096 bytes give 122,880,000,000 bytes.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long totalBlockCount = stat.getBlockCount();
        long freeBlocks = stat.getFreeBlocks();

        rec.totalBytes = totalBlockCount * blockSize;          // 전체 disk 용량
        rec.availableBytes = availableBlocks * blockSize;      // 사용 가능한 disk 용량
        // Used space is total minus available, so blocks reserved for the system count as used;
        // freeBytes, by contrast, includes that reserve.
        rec.usedBytes = rec.totalBytes - rec.availableBytes;   // 사용한 disk 용량
        rec.freeBytes = freeBlocks * blockSize;                // free 용량
        // (사용 가능 용량 = free 용량 - reserved용량)(reserved 용량은 시스템이 사용하는 용량)

        return rec;
    }

    public static List<StorageInfo> listStorages(RemoteControlApplication app) {

        List<StorageInfo> storages = new ArrayList<StorageInfo>();

        String state = Environment.getExternalStorageState();
        // When external storage is mounted, its directory is the primary volume; otherwise the
        // internal data directory is reported as primary instead.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // 내부 primary 스토리지
            StorageInfo primary = getStorageInfo(Environment.getExternalStorageDirectory());
            if (primary != null) {
                primary.primary = true;
                storages.add(primary);
            }
        } else {
            StorageInfo primary = getStorageInfo(Environment.getDataDirectory());
            if (primary != null) {
                primary.primary = true;
                storages.add(primary);
            }
        }

        // Before KitKat a secondary volume is always probed; from KitKat on, only when the config
        // flag is set.
        if(app.getConfig().isSecondaryStorageEnabled() || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            // 외부(확장) secondary 스토리지
            StorageInfo secondary = null;
            String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
            if (rawSecondaryStorage != null) {
                // The variable may list several colon-separated paths; only the first is examined.
                String[] rawSecondaryStorageParts = rawSecondaryStorage.split(":");
                secondary = getStorageInfo(new File(rawSecondaryStorageParts[0]));
            }

            // secondary 외부 스토리지를 env 에서 얻어오지 못한 경우 ==>> 지정된 path 를 이용해서 얻어옴
            //  env 정보가 실제 환경과 다를수 있기 때문에 이중안전책 차원에서 처리
            if (secondary == null) {
                // Reached when the variable is absent or its first path does not exist.
                for (String path : externalPaths) {
                    secondary = getStorageInfo(new File(path));
                    if (secondary != null)
                        break;
                }
            }

            if(secondary != null) {
                secondary.primary = false;
                storages.add(secondary);
            }
        }

        // The list holds zero, one or two entries, with the primary volume always first when
        // present.
        return storages;
    }
}
