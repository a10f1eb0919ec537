package com.solbetec.fileselector;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.solbetec.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Build the file selector param
 *
 * 文件选择器参数的Builder设计模式的实现
 */
public final class FileSelectorBuilder {

    private final FileSelectorParams params;

    /**
     * Held weakly so a builder kept past the screen's life does not keep the Activity or Fragment
     * in memory.
     */
    private final WeakReference<Activity> activity;

    private final WeakReference<Fragment> fragment;

    /**
     * If the fragment is not attached, getActivity() gives null and start() will then do nothing.
     */
    private FileSelectorBuilder(Fragment fragment, int imageLimit, int videoLimit, int audioLimit, int fileLimit) {
        this(fragment.getActivity(), fragment, imageLimit, videoLimit, audioLimit, fileLimit);
    }

    private FileSelectorBuilder(Activity activity, Fragment fragment, int imageLimit, int videoLimit, int audioLimit, int fileLimit) {
        this.activity = new WeakReference<>(activity);
        this.fragment = new WeakReference<>(fragment);
        params = new FileSelectorParams(imageLimit, videoLimit, audioLimit, fileLimit);
    }

    /**
     * Get object build from fragment.
     * 从fragment中获取FileSelectorBuilder对象
     *
     * @param fragment  Fragment object.
     * @param imageLimit Max limit of image
     * @param videoLimit Max limit of video
     * @param audioLimit Max limit of audio
     * @param fileLimit  Max limit of file
     *
     * @return FileSelectorBuilder object
     */
    public static FileSelectorBuilder from(Fragment fragment, int imageLimit, int videoLimit, int audioLimit, int fileLimit) {
        return new FileSelectorBuilder(fragment, imageLimit, videoLimit, audioLimit, fileLimit);
    }

    /**
     * A bound of 0 or less adds nothing, so 0 means unbounded on that side. For example, field
     * duration with min 1000 and max 0 appends only " AND duration>=1000".
     */
    private String addRange(String sql, String field, int min, int max) {
        String append;
        if (min > 0) {
            append = String.format(Locale.US, " AND %s>=%d", field, min);
            sql = sql + append;
        }
        if (max > 0) {
            append = String.format(Locale.US, " AND %s<=%d", field, max);
            sql = sql + append;
        }
        return sql;
    }

    private void addMime(String mimeType) {
        if (params.mimeTypes == null) {
            params.mimeTypes = new ArrayList<>();
        }
        params.mimeTypes.add(mimeType);
    }

    /**
     * Each filter widens the query rather than narrowing it. The first one is stored as is, and
     * later ones wrap both sides in brackets so their AND ranges stay grouped, e.g. "(A) OR (B)",
     * then "((A) OR (B)) OR (C)".
     */
    private void combine(String where, String opt) {
        if (params.selection == null) {
            params.selection = where;
        } else {
            params.selection = String.format("(%s) %s (%s)", params.selection, opt, where);
        }
    }

    /**
     * Set Theme
     * 设置主题
     *
     * @param theme current theme
     */
    public FileSelectorBuilder theme(int theme) {
        params.theme = theme;
        return this;
    }

    /**
     * Set the file size range.
     *
     * @param minSize Minimum size
     * @param maxSize Maximum size
     */
    public FileSelectorBuilder sizeRange(int minSize, int maxSize) {
        // Only stored in params. Unlike the filter methods, this adds nothing to selection.
        params.minSize = minSize;
        params.maxSize = maxSize;
        return this;
    }

    /**
     * 用于过滤音频的条件及范围
     *
     * @param minDuration Minimum duration
     * @param maxDuration Maximum duration
     * @param minSize     Minimum file size
     * @param maxSize     Maximum file size
     */
    public FileSelectorBuilder audioFilter(int minDuration, int maxDuration, int minSize, int maxSize) {
        String sql = String.format("%s LIKE 'audio/%%'", MediaStore.Files.FileColumns.MIME_TYPE);
        sql = addRange(sql, MediaStore.Video.VideoColumns.DURATION, minDuration, maxDuration);
        sql = addRange(sql, MediaStore.Files.FileColumns.SIZE, minSize, maxSize);
        // Audio rows are added with OR, so earlier video or MIME filters still match.
        combine(sql, "OR");
        params.hasAudio = true;
        return this;
    }

    /**
     * 用于过滤视频的条件及范围<br />
     * Condition and range for filtering videos
     *
     * @param minWidth    Minimum width支持的最小宽度
     * @param maxWidth    Maximum width支持的最大宽度
     * @param minHeight   Minimum height支持的最小高度
     * @param maxHeight   Maximum height支持的最大高度
     * @param minDuration Minimum duration支持最小时长
     * @param maxDuration Maximum duration支持的最大时长
     * @param minSize     Minimum file size支持的最小文件尺寸
     * @param maxSize     Maximum file size支持的最大文件尺寸
     */
    public FileSelectorBuilder videoFilter(int minWidth, int maxWidth, int minHeight, int maxHeight,
                                           int minDuration, int maxDuration, int minSize, int maxSize) {
        String sql = String.format("%s LIKE 'video/%%'", MediaStore.Files.FileColumns.MIME_TYPE);
        sql = addRange(sql, MediaStore.Video.VideoColumns.WIDTH, minWidth, maxWidth);
        sql = addRange(sql, MediaStore.Video.VideoColumns.HEIGHT, minHeight, maxHeight);
        sql = addRange(sql, MediaStore.Video.VideoColumns.DURATION, minDuration, maxDuration);
        sql = addRange(sql, MediaStore.Files.FileColumns.SIZE, minSize, maxSize);
        combine(sql, "OR");
        params.hasVideo = true;
        return this;
    }

    /**
     * 设置查询的uri
     *
     * @param uri Targeted uri
     */
    public FileSelectorBuilder uri(Uri uri) {
        params.uri = uri;
        return this;
    }

    /**
     * Filter files of a specific MIME type.
     * 过滤特定MIME类型的文件
     * 
     * @param mimeType    MIME Type
     * @param minWidth    Minimum width
     * @param maxWidth    Maximum width
     * @param minHeight   Minimum height
     * @param maxHeight   Maximum height
     * @param minDuration Minimum duration
     * @param maxDuration Maximum duration
     * @param minSize     Minimum file size
     * @param maxSize     Maximum file size
     */
    public FileSelectorBuilder mimeFilter(String mimeType, int minWidth, int maxWidth, int minHeight, int maxHeight,
                                          int minDuration, int maxDuration, int minSize, int maxSize) {
        // This is the only filter that adds a "?" placeholder, and addMime below adds its argument
        // in the same call. So mimeTypes lines up one to one, in order, with the placeholders in
        // selection, even when audio or video filters are mixed in.
        String sql = String.format("%s=?", MediaStore.Files.FileColumns.MIME_TYPE);
        sql = addRange(sql, MediaStore.Video.VideoColumns.WIDTH, minWidth, maxWidth);
        sql = addRange(sql, MediaStore.Video.VideoColumns.HEIGHT, minHeight, maxHeight);
        sql = addRange(sql, MediaStore.Video.VideoColumns.DURATION, minDuration, maxDuration);
        sql = addRange(sql, MediaStore.Files.FileColumns.SIZE, minSize, maxSize);
        combine(sql, "OR");
        new ArrayList<>().add(mimeType);
        addMime(mimeType);
        // Only image/, video/ and audio/ prefixes set a type flag; other MIME types leave all
        // three flags unchanged.
        if (mimeType.startsWith("image/")) {
            params.hasImage = true;
        } else if (mimeType.startsWith("video/")) {
            params.hasVideo = true;
        } else if (mimeType.startsWith("audio/")) {
            params.hasAudio = true;
        }
        return this;
    }

    /**
     * 限制只允许选择一个文件
     *
     * @param single Is single select only?
     */
    public FileSelectorBuilder singleSelect(boolean single) {
        params.singleSelect = single;
        return this;
    }

    /**
     * 设置最大选择数
     *
     * @param limit Max limit for selecting
     */
    public FileSelectorBuilder limit(int limit) {
        params.limit = limit;
        return this;
    }

    /**
     * Make selected image can be cropped.
     *
     * @param crop Can selected image be cropped?
     */
    public FileSelectorBuilder cropEnabled(boolean crop) {
        params.cropEnabled = crop;
        return this;
    }

    /**
     * 是否显示目录
     *
     * @param show Show directory
     */
    public FileSelectorBuilder showFolders(boolean show) {
        params.showFolders = show;
        return this;
    }

    /**
     * Start to select files.
     *
     * @param requestCode The request code
     */
    public void start(int requestCode) {
        // Does nothing once the Activity is gone or was never set, so a late call is silently
        // dropped.
        if (null != activity && null != activity.get()) {
            Intent intent = new Intent(activity.get(), FileSelectorActivity.class);
            intent.putExtra("params", params);
            // Starting from the fragment sends the result to the fragment's onActivityResult
            // instead of the activity's.
            if (null != fragment && null != fragment.get()) {
                fragment.get().startActivityForResult(intent, requestCode);
            } else {
                activity.get().startActivityForResult(intent, requestCode);
            }
            // Called after startActivityForResult so the transition applies to the selector being
            // opened.
            activity.get().overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
        }
    }

    /**
     * 设置文件排序
     *
     * @param sort True -> 升序 | False -> 降序
     */

    public FileSelectorBuilder sortAscending(boolean sort) {
        params.sortAscending = sort;
        return this;
    }

    /**
     * 是否显示选择数
     *
     * @param showCount 是否显示选择数
     */
    public FileSelectorBuilder showCount(boolean showCount) {
        params.showCount = showCount;
        return this;
    }

    /**
     * 是否显示相机
     *
     * @param showCamera 如果为 true -> 显示相机
     */
    public FileSelectorBuilder showCamera(boolean showCamera) {
        params.showCamera = showCamera;
        return this;
    }

    /**
     * 设置录像、录音的最长时长
     *
     * @param seconds Max duration in seconds, -1 for no limit
     */
    public FileSelectorBuilder setMaxDuration(int seconds) {
        params.maxDuration = seconds;
        return this;
    }

    /**
     * 加载文件时不显示进度框
     *
     * @param hide True -> the loading dialog is not shown while the files are queried
     */
    public FileSelectorBuilder setHideProgress(boolean hide) {
        params.hideProgress = hide;
        return this;
    }

    /**
     * 设置裁剪比例
     *
     * @param x Width part of the ratio
     * @param y Height part of the ratio
     */
    public FileSelectorBuilder cropAspectRatio(float x, float y) {
        params.aspectRatioX = x;
        params.aspectRatioY = y;
        return this;
    }

    /**
     * 是否提供视频（录像）
     *
     * @param show Show video
     */
    public FileSelectorBuilder showVideo(boolean show) {
        params.hasVideo = show;
        return this;
    }

    /**
     * 点击图片时是否打开预览
     *
     * @param show False -> a tap on an image selects it instead
     */
    public FileSelectorBuilder showPreview(boolean show) {
        params.showPreview = show;
        return this;
    }

    /**
     * 是否压缩裁剪后的图片
     *
     * @param compress True -> JPEG at quality 90, false -> quality 100
     */
    public FileSelectorBuilder compress(boolean compress) {
        params.compressQuality = compress ? 90 : 100;
        return this;
    }

    public static class FileSelectorParams implements Parcelable {

        /**
         * 文件选择器的主题，参照风格式样文件
         */
        public int theme = R.style.FileSelector_Default;

        public int columns = 14;

        /// 最大数量：文件限定数量
        public int limit = 60;

        public int previewSize = 90;

        /// 最小文件尺寸
        public int minSize = 0;

        /// 最大文件尺寸
        public int maxSize = 0;

        public int spacing = 0;

        public int margin = 0;

        /// 是否显示相机
        public boolean showCamera = false;

        /// 是否只能单选
        public boolean singleSelect = false;

        public boolean cropEnabled = false;

        /// 显示文件夹
        public boolean showFolders = false;

        /// 设置排序升序
        public boolean sortAscending = true;

        public boolean showCount = true;

        /// Query 过滤条件
        public String selection = null;

        /// 指定文件的Mime类型
        public List<String> mimeTypes = null;

        /**
         * The default targets images, so callers that add audio or video filters usually need to
         * change this uri too.
         */
        public Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        /// Indicate that current selection is has video.
        private boolean hasVideo = false;

        /// Indicate that current selection is has audio.
        private boolean hasAudio = false;

        /// Indicate that current selection is has image.
        private boolean hasImage = false;

        /// Max limits for each type.
        /// @see #getExceedMessage(Context, int)
        public Map<Integer, Integer> limits = null;

        /// 录像、录音最长时长（秒），-1 不限
        public int maxDuration = -1;

        /// 相机的拍摄质量，同 CameraIntents
        public int mediaQuality = 0x0C;

        /// 选中时播放音效
        public boolean soundEnabled = true;

        /// 加载时不显示进度框
        public boolean hideProgress = false;

        /// 点击图片时打开预览
        public boolean showPreview = true;

        /// 裁剪界面的颜色，默认同 FileSelector_Default 主题
        public int toolbarColor = 0xFF212121;

        public int statusBarColor = 0xCC000000;

        public int activeWidgetColor = 0xFFFF6D00;

        /// 裁剪结果的格式和质量
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

        public int compressQuality = 100;

        /// 裁剪比例，0 为不固定
        public float aspectRatioX = 0;

        public float aspectRatioY = 0;

        /// 裁剪结果的最大宽高，0 为不限
        public int maxWidth = 0;

        public int maxHeight = 0;

        public FileSelectorParams(int imageLimit, int videoLimit, int audioLimit, int fileLimit) {
            limits = new HashMap<>();

            // Type keys: 1 image, 2 video, 3 audio, 0 other files
            limits.put(1, imageLimit);
            limits.put(2, videoLimit);
            limits.put(3, audioLimit);
            limits.put(0, fileLimit);
        }

        /**
         * Get message if current selection exceed max limit.
         *
         * @param context Current context
         * @param type    Checking type
         *
         * @return System message with max limit for special type of file.
         */
        public String getExceedMessage(Context context, int type) {
            // Chinese suffixes are chosen for any default language ending in "zh"; every other
            // language falls back to English.
            boolean isCN = Locale.getDefault().getLanguage().endsWith("zh");
            int numb = limits.get(type);
            String suffix = "";

            // Keys other than 1, 2 and 3 all read as "files".
            if (type == 1) {
                suffix = isCN ? "张图片" : "pictures";
            } else if (type == 2) {
                suffix = isCN ? "个视频" : "videos";
            } else if (type == 3) {
                suffix = isCN ? "个音频" : "audios";
            } else {
                suffix = isCN ? "个文件" : "files";
            }

            return context.getString(R.string.file_selector_message_exceed_num, numb, suffix);
        }

        /**
         * Get is video files selected.
         *
         * @return If video files selected, return true. If not, false.
         */
        public boolean isVideo() {
            return hasVideo;
        }

        /**
         * Get is audio files selected.
         *
         * @return If audio files selected, return true. If not, false.
         */
        public boolean isAudio() {
            return hasAudio;
        }

        /**
         * Get is image files selected.
         *
         * @return If image files selected, return true. If not, false.
         */
        public boolean isImage() {
            return hasImage;
        }

        /**
         * Get max limit for all files.
         *
         * @return max limit for all files
         */
        public int totalLimit() {
            // Sums the four per type limits, e.g. 9 images, 1 video, 1 audio and 0 files gives 11.
            // It does not look at the separate limit field.
            int numb = 0;
            for (Object o : limits.keySet()) {
                numb += limits.get(o);
            }

            return numb;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(theme);
            parcel.writeInt(columns);
            parcel.writeInt(previewSize);
            parcel.writeInt(limit);
            parcel.writeInt(minSize);
            parcel.writeInt(maxSize);
            parcel.writeInt(spacing);
            parcel.writeInt(margin);
            // Read order in CREATOR must match this write order exactly. Any field added, removed
            // or moved here has to change at the same spot there, and the boolean array must keep
            // these nine flags in this order.
            parcel.writeBooleanArray(new boolean[]{showCamera, singleSelect, cropEnabled, showFolders,
                                                   sortAscending, showCount, hasVideo, hasImage, hasAudio});
            parcel.writeString(selection);
            // These casts need mimeTypes to be an ArrayList or null and limits to be a HashMap.
            // Both are public fields, so assigning another List or Map type fails here when the
            // params are put into the Intent.
            parcel.writeSerializable((ArrayList) this.mimeTypes);
            parcel.writeParcelable(uri, i);
            parcel.writeSerializable((HashMap) limits);
            parcel.writeInt(maxDuration);
            parcel.writeInt(mediaQuality);
            parcel.writeBooleanArray(new boolean[]{soundEnabled, hideProgress, showPreview});
            parcel.writeInt(toolbarColor);
            parcel.writeInt(statusBarColor);
            parcel.writeInt(activeWidgetColor);
            parcel.writeString(compressFormat.name());
            parcel.writeInt(compressQuality);
            parcel.writeFloat(aspectRatioX);
            parcel.writeFloat(aspectRatioY);
            parcel.writeInt(maxWidth);
            parcel.writeInt(maxHeight);
        }

        public static final Parcelable.Creator<FileSelectorParams> CREATOR = new Parcelable.Creator<FileSelectorParams>() {
            public FileSelectorParams createFromParcel(Parcel in) {
                // The zero limits put in by the constructor are placeholders; the map read at the
                // end replaces them.
                FileSelectorParams params = new FileSelectorParams(0, 0, 0, 0);
                params.theme = in.readInt();
                params.columns = in.readInt();
                params.previewSize = in.readInt();
                params.limit = in.readInt();
                params.minSize = in.readInt();
                params.maxSize = in.readInt();
                params.spacing = in.readInt();
                params.margin = in.readInt();

                // Size 9 must equal the length of the array written in writeToParcel. The indexes
                // below follow that write order, so hasImage sits at 7 and hasAudio at 8.
                boolean[] states = new boolean[9];
                in.readBooleanArray(states);

                params.showCamera = states[0];
                params.singleSelect = states[1];
                params.cropEnabled = states[2];
                params.showFolders = states[3];
                params.sortAscending = states[4];
                params.showCount = states[5];
                params.hasVideo = states[6];
                params.hasImage = states[7];
                params.hasAudio = states[8];

                params.selection = in.readString();
                params.mimeTypes = (List<String>) in.readSerializable();
                params.uri = (Uri) in.readParcelable(Uri.class.getClassLoader());
                params.limits = (HashMap<Integer, Integer>) in.readSerializable();
                params.maxDuration = in.readInt();
                params.mediaQuality = in.readInt();
                boolean[] options = new boolean[3];
                in.readBooleanArray(options);
                params.soundEnabled = options[0];
                params.hideProgress = options[1];
                params.showPreview = options[2];
                params.toolbarColor = in.readInt();
                params.statusBarColor = in.readInt();
                params.activeWidgetColor = in.readInt();
                params.compressFormat = Bitmap.CompressFormat.valueOf(in.readString());
                params.compressQuality = in.readInt();
                params.aspectRatioX = in.readFloat();
                params.aspectRatioY = in.readFloat();
                params.maxWidth = in.readInt();
                params.maxHeight = in.readInt();
                return params;
            }

            public FileSelectorParams[] newArray(int size) {
                return new FileSelectorParams[size];
            }
        };
    }
}
