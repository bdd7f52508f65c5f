/*
 * Builds a list of video sizes that the AVC encoder supports, scaled down from the device's
 * portrait display size, and derives a smaller base size from screen density. The constructor
 * reads the display metrics and swaps them to portrait when the screen is rotated. It then fills
 * the static size list once per process. sizeForPercent, findSizeForWidth and computeBaseSize pick
 * entries from that list. The base metrics stay at zero until computeBaseSize or setBaseSize fills
 * them.
 */
package com.lanravex.android.arc;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lanravex.android.arc.util.CodecUtil;
import com.lanravex.android.arc.util.DisplayUtils;
import com.lanravex.android.arc.util.RotationHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BasePixel {

	public static class Size {

		public int width;
		public int height;

		public Size(int width, int height){
			this.width = width;
			this.height = height;
		}

		@Override
		public String toString() {
			return String.format("Size[" + hashCode() + "] %d x %d", width, height);
		}
	}

	private static final Logger LOG = Logger.getLogger(BasePixel.class);
	
	DisplayMetrics rawMetrics;
	DisplayMetrics baseMetrics;

	WindowManager windowManager;
    RemoteControlApplication arcApp;
    Context context;

    /**
     * Static, so it is built from the raw metrics of the first instance and shared by every later
     * instance. Entries fall in width. Below Lollipop it stays null, so the lookup methods return
     * null.
     */
    private static List<Size> sizeList;

	public BasePixel(Context context) {
        this.context = context;
        this.arcApp = (RemoteControlApplication)context.getApplicationContext();
		
		initMetrics();
    }

    /**
     * Treats scale as a percentage, and the product is truncated before the integer division. For
     * example, scaleValue(1080, 50) gives 54000 / 100 = 540.
     */
    public static int scaleValue(int value, double scale) {
        return ((int) (value * scale)) / 100;
    }

	private void initMetrics() {

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int r = RotationHelper.getOrientationIndex( context );
				
		rawMetrics = DisplayUtils.getDisplayMetrics(context);
		
		// Rotated by 90 or 270 degrees: swap to portrait dimensions.
		if(r == 1 || r == 3) {
			int w = rawMetrics.widthPixels;
			int h = rawMetrics.heightPixels;
			rawMetrics.widthPixels = h;
			rawMetrics.heightPixels = w;
			LOG.debug("init >>>>>>>> rotation[" + r + ":90 or 270] " + "change raw metrics = ["+ w + "x" + h + " ==> " + rawMetrics.widthPixels + "x" + rawMetrics.heightPixels + "]");
		}
		
		baseMetrics = new DisplayMetrics();
		
		// Runs after the rotation swap because the size list is derived from the portrait raw
		// metrics.
		buildSizeList();
		LOG.debug("init >>>>>>>> [" + rawMetrics.widthPixels + "x" + rawMetrics.heightPixels + "] rotation=" + r + " density:" + rawMetrics.density);
	}

	public Size sizeForPercent(int percent) {
		
		if (sizeList == null || sizeList.isEmpty()) return null;
		
		// For example, a screen 1080 pixels wide at 50 percent asks for width 540.
		int requestWidth = ((rawMetrics.widthPixels * percent) / 100);
		return findSizeForWidth(requestWidth);
	}

	/**
	 * Density 1.0 divides by 1.2, and any other density divides by density * 0.8. For example,
	 * density 3.0 gives a divisor of 2.4, so 1080x2340 becomes 449x974.
	 */
	public BasePixel computeBaseSize() {

		float divisor;
		if (rawMetrics.density == 1.0F) {
			divisor = 1.2F;
		} else {
			divisor = rawMetrics.density * 0.8F;
		}
        int w = (int) (rawMetrics.widthPixels / divisor);
        int h = (int) (rawMetrics.heightPixels / divisor);

        // Only for the hwcodec controller package, the computed size is replaced by an
        // encoder-supported entry from the size list, taking both its width and its height.
        if(arcApp.hasControllerPackage() && arcApp.getControllerPackageName().equals("hwcodec")) {
            Size size = findSizeForWidth(w);
            w = size.width;
            h = size.height;
        }

        baseMetrics.widthPixels = w;
        baseMetrics.heightPixels = h;

        LOG.debug(String.format("calculate base pixel[density:%.2f] >>>>>>>> [%dX%d] -> [%dX%d]", rawMetrics.density, rawMetrics.widthPixels, rawMetrics.heightPixels, baseMetrics.widthPixels, baseMetrics.heightPixels));
		return this;
	}

	public void setBaseSize(int width, int height) {

		baseMetrics.widthPixels = width;
		baseMetrics.heightPixels = height;
	}

	public DisplayMetrics getRawMetrics() {

		return rawMetrics;
	}

	/**
	 * A width at or above the first entry returns the largest size, and one at or below the last
	 * entry returns the smallest. Any width in between returns the widest entry strictly narrower
	 * than the request. If the list held widths 1080, 982 and 900, a request of 950 would return
	 * 900, and 982 would also return 900 because the match must be narrower.
	 */
	public Size findSizeForWidth(int width) {

		if (sizeList == null || sizeList.isEmpty()) return null;

		if (width >= sizeList.get(0).width) {
            return sizeList.get(0);
		}

		if (width > sizeList.get(sizeList.size() - 1).width) {
			for (int i = 0; i < sizeList.size(); i++) {
				Size s = sizeList.get(i);
				if (width > s.width) {
					if (i > 0) {
						return s;
					}
				}
			}
		} else {
			return sizeList.get(sizeList.size() - 1);
		}
        return null;
	}

	public DisplayMetrics getBaseMetrics() {

		return baseMetrics;
	}

	/**
	 * Returns at once below Lollipop or when the list already exists. Each pass divides the raw
	 * size by a scale that grows by 0.1 and rounds both sides. The loop stops once the width
	 * reaches 180 or below, or after 1000 passes. With a 1080-wide screen the candidates start at
	 * 1080, 982 and 900.
	 */
	public void buildSizeList() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;
		if (sizeList == null) {
			sizeList = new ArrayList<Size>();

			MediaCodecInfo codecInfo = CodecUtil.getCodecInfo(MediaFormat.MIMETYPE_VIDEO_AVC);

			MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

			int loop = 0;
			int w = rawMetrics.widthPixels;
			int h = rawMetrics.heightPixels;
			double scale = 1;

			// Shrink step by step and keep every size the AVC encoder supports.
			do {

				loop++;

				w = (int) Math.round(rawMetrics.widthPixels / scale);
				h = (int) Math.round(rawMetrics.heightPixels / scale);

				boolean supported = codecCapabilities.getVideoCapabilities().isSizeSupported(w, h);
				if (supported) {
					sizeList.add(new Size(w, h));
				}

				scale += 0.1;

			} while (w > 0 && 180 < w && loop <= 1000);

			for (int i = 0; i < sizeList.size(); i++) {
				Size size = sizeList.get(i);
				LOG.debug(String.format("[%d] %s", i, size.toString()));
			}
		}
	}

	@Override
	public String toString() {
		return String.format("BasePixel[%d] - raw[%dx%d] current[%dx%d]", hashCode(), rawMetrics.widthPixels, rawMetrics.heightPixels,
				baseMetrics.widthPixels, baseMetrics.heightPixels);
	}
}
