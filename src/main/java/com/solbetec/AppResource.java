package com.solbetec;

/**
 * The resource table of the com.solbetec code. Every field is the id aapt gives the resource in
 * R (com.solbetec.R, generated from the app's one set of resources). The lower-case classes are
 * the same tables under R's names, and FileSelectorParams holds the file selector's animations.
 */
public final class AppResource {

    public static class LayoutRes {
        public static final int audio_recorder_activity = R.layout.audio_recorder_activity;
        public static final int camera_image_result_activity = R.layout.camera_image_result_activity;
        public static final int camera_video_result_activity = R.layout.camera_video_result_activity;
        public static final int exoplayer_video_control_layer = R.layout.exoplayer_video_control_layer;
        public static final int file_selector_activity = R.layout.file_selector_activity;
        public static final int file_selector_album_folder_item = R.layout.file_selector_album_folder_item;
        public static final int file_selector_image_grid_item = R.layout.file_selector_image_grid_item;
        public static final int file_selector_main_fragment = R.layout.file_selector_main_fragment;
        public static final int file_selector_preview = R.layout.file_selector_preview;
        public static final int file_selector_window_folder = R.layout.file_selector_window_folder;
        public static final int indicator_simple_dialog = R.layout.indicator_simple_dialog;
        public static final int navigation = R.layout.navigation;
        public static final int photo_gallery_activity = R.layout.photo_gallery_activity;
        public static final int photo_gallery_item = R.layout.photo_gallery_item;
    }

    public static class IdRes {
        public static final int battery_power_view = R.id.battery_power_view;
        public static final int bg_mask = R.id.bg_mask;
        public static final int btn_cancel = R.id.btn_cancel;
        public static final int btn_done = R.id.btn_done;
        public static final int btn_edit = R.id.btn_edit;
        public static final int btn_net_state = R.id.btn_net_state;
        public static final int btn_restore = R.id.btn_restore;
        public static final int btn_send = R.id.btn_send;
        public static final int btn_status = R.id.btn_status;
        public static final int control_layer = R.id.control_layer;
        public static final int debug_text_view = R.id.debug_text_view;
        public static final int exo_play_or_pause = R.id.exo_play_or_pause;
        public static final int exo_position_and_duration = R.id.exo_position_and_duration;
        public static final int failure_layer = R.id.failure_layer;
        public static final int first_image = R.id.first_image;
        public static final int fl_nav_root_backgroud = R.id.fl_nav_root_backgroud;
        public static final int fl_nav_root_foreground = R.id.fl_nav_root_foreground;
        public static final int fl_root_view = R.id.fl_root_view;
        public static final int folder_list = R.id.folder_list;
        public static final int folder_title = R.id.folder_title;
        public static final int fragment_container = R.id.fragment_container;
        public static final int gallery = R.id.gallery;
        public static final int ib_back = R.id.ib_back;
        public static final int ib_close = R.id.ib_close;
        public static final int ib_done = R.id.ib_done;
        public static final int id_ll_root = R.id.id_ll_root;
        public static final int image_item = R.id.image_item;
        public static final int image_num = R.id.image_num;
        public static final int indicator = R.id.indicator;
        public static final int iv_back = R.id.iv_back;
        public static final int iv_battery_power_on = R.id.iv_battery_power_on;
        public static final int iv_left_shadow = R.id.iv_left_shadow;
        public static final int iv_picture = R.id.iv_picture;
        public static final int iv_play = R.id.iv_play;
        public static final int iv_preview = R.id.iv_preview;
        public static final int iv_record = R.id.iv_record;
        public static final int ll_check = R.id.ll_check;
        public static final int loading = R.id.loading;
        public static final int picture_recycler = R.id.picture_recycler;
        public static final int player_view = R.id.player_view;
        public static final int progressbar = R.id.progressbar;
        public static final int rl_bottom = R.id.rl_bottom;
        public static final int rl_content = R.id.rl_content;
        public static final int rl_header = R.id.rl_header;
        public static final int rl_play = R.id.rl_play;
        public static final int rl_player = R.id.rl_player;
        public static final int rl_record = R.id.rl_record;
        public static final int rl_recorder = R.id.rl_recorder;
        public static final int rl_title_bar = R.id.rl_title_bar;
        public static final int root = R.id.root;
        public static final int root_view = R.id.root_view;
        public static final int tv_action = R.id.tv_action;
        public static final int tv_check = R.id.tv_check;
        public static final int tv_done = R.id.tv_done;
        public static final int tv_duration = R.id.tv_duration;
        public static final int tv_folder_name = R.id.tv_folder_name;
        public static final int tv_hint = R.id.tv_hint;
        public static final int tv_isGif = R.id.tv_isGif;
        public static final int tv_long_chart = R.id.tv_long_chart;
        public static final int tv_play = R.id.tv_play;
        public static final int tv_time = R.id.tv_time;
        public static final int tv_title = R.id.tv_title;
    }

    /**
     * Colours. fileselector_status_color and fileselector_topbar_textColor are theme attributes
     * holding colours, read with AttrUtils.getColor.
     */
    public static class ColorRes {
        public static final int fileselector_status_color = R.attr.fileselector_status_color;
        public static final int fileselector_topbar_textColor = R.attr.fileselector_topbar_textColor;
        public static final int material_color_grey_200 = R.color.material_color_grey_200;
        public static final int material_color_grey_300 = R.color.material_color_grey_300;
        public static final int material_color_grey_700 = R.color.material_color_grey_700;
        public static final int material_color_light_blue_A700 = R.color.material_color_light_blue_A700;
        public static final int material_color_orange_700 = R.color.material_color_orange_700;
        public static final int material_color_red_700 = R.color.material_color_red_700;
        public static final int material_translucent_black_200 = R.color.material_translucent_black_200;
        public static final int material_translucent_black_600 = R.color.material_translucent_black_600;
        public static final int material_translucent_black_800 = R.color.material_translucent_black_800;
        public static final int material_translucent_white_200 = R.color.material_translucent_white_200;
        public static final int material_translucent_white_600 = R.color.material_translucent_white_600;
    }

    public static class DrawableRes {
        public static final int exo_controls_pause = R.drawable.exo_controls_pause;
        public static final int exo_controls_play = R.drawable.exo_controls_play;
        public static final int file_selector_audio_placeholder = R.drawable.file_selector_audio_placeholder;
        public static final int file_selector_checkbox_single_selector = R.drawable.file_selector_checkbox_single_selector;
        public static final int file_selector_picture_audio = R.drawable.file_selector_picture_audio;
        public static final int file_selector_video_flag = R.drawable.file_selector_video_flag;
        public static final int indicator_loading_simple = R.drawable.indicator_loading_simple;
        public static final int input_play = R.drawable.input_play;
        public static final int input_play_h = R.drawable.input_play_h;
    }

    public static class AnimRes {
        public static final int activity_fixed = R.anim.activity_fixed;
        public static final int activity_push_bottom_in = R.anim.activity_push_bottom_in;
        public static final int activity_push_bottom_out = R.anim.activity_push_bottom_out;
        public static final int file_selector_modal_in = R.anim.file_selector_modal_in;
        public static final int file_selector_photo_album_dismiss = R.anim.file_selector_photo_album_dismiss;
        public static final int file_selector_photo_album_show = R.anim.file_selector_photo_album_show;
    }

    /**
     * Theme attributes, read with AttrUtils.
     */
    public static final class AttrRes {
        public static final int fileselector_arrow_down_icon = R.attr.fileselector_arrow_down_icon;
        public static final int fileselector_arrow_up_icon = R.attr.fileselector_arrow_up_icon;
    }

    public static final class RawRes {
        public static final int file_selector_music = R.raw.file_selector_music;
    }

    public static class StringRes {
        public static final int error_instantiating_decoder = R.string.error_instantiating_decoder;
        public static final int error_no_decoder = R.string.error_no_decoder;
        public static final int error_no_secure_decoder = R.string.error_no_secure_decoder;
        public static final int error_querying_decoders = R.string.error_querying_decoders;
        public static final int error_unsupported_audio = R.string.error_unsupported_audio;
        public static final int error_unsupported_video = R.string.error_unsupported_video;
        public static final int file_selector_audio = R.string.file_selector_audio;
        public static final int file_selector_camera = R.string.file_selector_camera;
        public static final int file_selector_message_exceed_num = R.string.file_selector_message_exceed_num;
        public static final int storage_permission_denied = R.string.storage_permission_denied;
    }

    public static final class style {
        public static final int actionsheet = R.style.actionsheet;
        public static final int FileSelector_Default = R.style.FileSelector_Default;
        public static final int folder_pop_dialog = R.style.folder_pop_dialog;
        public static final int indicator_dialog = R.style.indicator_dialog;
    }

    /**
     * Attribute arrays and indexes for obtainStyledAttributes. The fileselector_checkbox_* fields
     * are theme attributes, read with AttrUtils.getResourceId.
     */
    public static final class styleable {
        public static final int[] DiscreteScrollView = R.styleable.DiscreteScrollView;
        public static final int DiscreteScrollView_orientation = R.styleable.DiscreteScrollView_orientation;
        public static final int fileselector_checkbox_audio = R.attr.fileselector_checkbox_audio;
        public static final int fileselector_checkbox_image = R.attr.fileselector_checkbox_image;
        public static final int fileselector_checkbox_video = R.attr.fileselector_checkbox_video;
        public static final int[] PagerIndicator = R.styleable.PagerIndicator;
        public static final int PagerIndicator_currentIcon = R.styleable.PagerIndicator_currentIcon;
        public static final int PagerIndicator_currentScale = R.styleable.PagerIndicator_currentScale;
        public static final int PagerIndicator_icon = R.styleable.PagerIndicator_icon;
        public static final int PagerIndicator_itemMargin = R.styleable.PagerIndicator_itemMargin;
        public static final int PagerIndicator_itemSize = R.styleable.PagerIndicator_itemSize;
        public static final int PagerIndicator_overlayer = R.styleable.PagerIndicator_overlayer;
    }

    public static class anim extends AnimRes {
    }

    public static class color extends ColorRes {
    }

    public static class drawable extends DrawableRes {
    }

    public static class id extends IdRes {
    }

    public static class layout extends LayoutRes {
    }

    public static class string extends StringRes {
    }

    public static class FileSelectorParams extends AnimRes {
    }
}
