/*
 * Static helpers for display math and formatting. They cover dp, sp and px conversion by the
 * current display density, status bar, navigation bar and screen height lookups with fallbacks,
 * text height measurement with StaticLayout, and digest-to-hex conversion. They also build
 * relative date labels, read the app version name and trim trailing zeros. No method keeps state
 * between calls; each reads what it needs from the context, window or value passed in.
 */
package com.solbetec.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DisplayUtils {
	public static int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
		// 0.5 = 5.
		return (int) (dp * scale + 0.5f);
	}

	public static int spToPx(Context context, int sp) {
		// Uses scaledDensity, so the user's font size setting affects the result.
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scale + 0.5f);
	}

	public static float pxToDp(Context context, float px) {
		float scale = context.getResources().getDisplayMetrics().density;
		// No rounding, so the result can be fractional dp.
		return px / scale;
	}

	public static int getNavigationBarHeight(Context context) {
		Resources resources = context.getResources();
		// Looks up the platform dimen by name; when the platform has none, the method returns 0.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		} else {
			// When the dimen is missing, it falls back to 24dp from API 23 and 25dp below that,
			// rounded up to whole pixels; for example, 24 at density 2.75 gives 66.
			int defaultHeight = 25;
			final int SDK_VERSION_MARSHMALLOW = 23;
			if (Build.VERSION.SDK_INT >= SDK_VERSION_MARSHMALLOW) {
				defaultHeight = 24;
			}
			result = (int) Math.ceil(defaultHeight * context.getResources().getDisplayMetrics().density);
		}

		return result;
	}

	public static int getScreenHeight(Window window) {
		int hi2 = 0;
		Display _display = window.getWindowManager().getDefaultDisplay();
		// Android Level >= 17
		if (Build.VERSION.SDK_INT >= 17) {
			// getRealSize reports the full display, including system decoration areas such as the
			// navigation bar.
			Point outPoint = new Point();
			_display.getRealSize(outPoint);
			hi2 = outPoint.y;
		} else {
			// 低版本通过反射取屏幕原始高度
			try {
				hi2 = (Integer) Display.class.getMethod("getRawHeight").invoke(_display);
			} catch (Exception e) {
				e.printStackTrace();
				// A reflection failure leaves 0, which sends control to the metrics fallback
				// below.
				hi2 = 0;
			}
		}

		if (hi2 <= 0) {
			// Last resort: heightPixels from getMetrics, which can exclude system decoration
			// areas.
			DisplayMetrics dm = new DisplayMetrics();
			_display.getMetrics(dm);
			hi2 = dm.heightPixels;
		}

		return hi2;
	}

	public static String hashHex(String string) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[] hash;
		MessageDigest md = MessageDigest.getInstance("");
		md.reset();
		// Digests the UTF-8 bytes of the string and turns them into lowercase hex with
		// toHexString.
		hash = md.digest(string.getBytes("UTF-8"));
		return toHexString(hash);
	}

	public static int measureTextHeight(CharSequence text, int textSize, int width, int maxLines) {
		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(textSize);
		// Lays out the text at textSize pixels within width, with no extra line spacing or
		// padding; when maxLines is positive and exceeded, getLineTop(maxLines) gives the height
		// of just the first maxLines lines.
		StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0, false);
		// 0 leaves the line count unlimited
		return maxLines > 0 && layout.getLineCount() > maxLines ? layout.getLineTop(maxLines) : layout.getHeight();
	}

	private static String toHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; ++i) {
			// Masking with 0xFF maps negative bytes to 0 to 255 (-1 becomes "ff"), and single
			// digits get a leading zero so each byte takes exactly two characters (0x0A becomes
			// "0a").
			if (Integer.toHexString(0xFF & b[i]).length() == 1) {
				sb.append("0").append(Integer.toHexString(0xFF & b[i]));
			} else {
				sb.append(Integer.toHexString(0xFF & b[i]));
			}
		}
		return sb.toString();
	}

	/**
     * 按与当前时间的远近格式化时间显示
     */
    public static String formatRelativeTime(Date date) {
        Date tsysdate = new Date(System.currentTimeMillis());
        // 系统时间
        Calendar cdsysdate = Calendar.getInstance();
        // 计算传进来的时间
        Calendar cddate = Calendar.getInstance();
        cddate.setTime(date);

        // Elapsed seconds since the date; a future date gives a negative value and skips the
        // under-a-minute branch.
        double sceond = (tsysdate.getTime() - date.getTime()) / 1000.0F;
        if (sceond > 0 && sceond < 60) {
            return "";
        } 

        // Same-day, one-day-earlier and two-day-earlier tests compare the year, month and
        // day-of-month fields of now against the date; if none match, the year alone decides
        // between the last two formats.
        if (cdsysdate.get(Calendar.YEAR) == cddate.get(Calendar.YEAR)
                && cdsysdate.get(Calendar.MONTH) == cddate.get(Calendar.MONTH)
                && cdsysdate.get(Calendar.DATE) == cddate.get(Calendar.DATE)) {
            // 今天
            return new SimpleDateFormat("").format(date);

        } else if (cdsysdate.get(Calendar.YEAR) == cddate.get(Calendar.YEAR)
                && cdsysdate.get(Calendar.MONTH) == cddate.get(Calendar.MONTH)
                && cdsysdate.get(Calendar.DATE) == cddate.get(Calendar.DATE) + 1) {
            // 昨天
            return new SimpleDateFormat("").format(date);

        } else if (cdsysdate.get(Calendar.YEAR) == cddate.get(Calendar.YEAR)
                && cdsysdate.get(Calendar.MONTH) == cddate.get(Calendar.MONTH)
                && cdsysdate.get(Calendar.DATE) == cddate.get(Calendar.DATE) + 2) {
            // 前天
            return new SimpleDateFormat("").format(date);

        } else if (cdsysdate.get(Calendar.YEAR) == cddate.get(Calendar.YEAR)) {
            // 今年
            return new SimpleDateFormat("").format(date);

        } else {
            // 以前
            return new SimpleDateFormat("yyyy年M月d日 HH:mm").format(date);
        }
    }
    public static String formatChatDate(Date date) {
		String strDate = null;
    	// 取得当前时间戳
		Date tsysdate = new Date(System.currentTimeMillis());
		// 系统时间
    	Calendar cdsysdate = Calendar.getInstance();
    	// 计算传进来的时间
    	Calendar cddate = Calendar.getInstance();
    	cddate.setTime(date);
    	
    	// Any difference under 60 seconds becomes 刚刚, and that includes future dates, whose
    	// difference is negative.
    	double sceond = (tsysdate.getTime() - date.getTime()) / 1000.0F;
    	// 60秒之内算刚刚
    	if(sceond < 60){
    		strDate = "刚刚";
    	}
    	// 今天
    	else if(cdsysdate.get(Calendar.YEAR) == cddate.get(Calendar.YEAR)
    			&& cdsysdate.get(Calendar.MONTH) == cddate.get(Calendar.MONTH)
    			&& cdsysdate.get(Calendar.DATE) == cddate.get(Calendar.DATE)){
    		strDate = new SimpleDateFormat("").format(date);
    		
    	}
    	// 昨天
    	else if(cdsysdate.get(Calendar.YEAR) == cddate.get(Calendar.YEAR)
    			&& cdsysdate.get(Calendar.MONTH) == cddate.get(Calendar.MONTH)
    			&& cdsysdate.get(Calendar.DATE) == cddate.get(Calendar.DATE)+1){
    		strDate = new SimpleDateFormat("").format(date);
    	}
    	// 6天之内
    	else if(sceond <= 24*60*60*6){
    		// Calendar numbers the days 1 (Sunday) through 7 (Saturday), and each case sets that
    		// day's label.
    		switch (cddate.get(Calendar.DAY_OF_WEEK)){
    		case 1:
    			strDate = "";
    			break;
    		case 2:
    			strDate = "";
    			break;
    		case 3:
    			strDate = "";
    			break;
    		case 4:
    			strDate = "";
    			break;
    		case 5:
    			strDate = "";
    			break;
    		case 6:
    			strDate = "";
    			break;
    		case 7:
    			strDate = "";
    			break;
    		}
    	}
    	else if(cdsysdate.get(Calendar.YEAR) == cddate.get(Calendar.YEAR)){
    		// 今年
    		strDate = new SimpleDateFormat("").format(date);
    		
    	}else{
    		// 以前
    		strDate = new SimpleDateFormat("").format(date);
    	}
    	return strDate;
	}
    
	public static String getAppVersionName(Context context) {
		String versionName = null;
		try {
			// Any lookup failure is logged and null is returned, so callers must handle null.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static String trimTrailingZeros(String paramString) {
		// Only strings with a dot after the first character are changed; the first replacement
		// strips trailing zeros, so "1.500" becomes "1.5".
		if (paramString.indexOf(".") > 0) {
			// 去掉多余的0
			paramString = paramString.replaceAll("0+?$", "");
			paramString = paramString.replaceAll("", "");
		}
		return paramString;
	}
}
