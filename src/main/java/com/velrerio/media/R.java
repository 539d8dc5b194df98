package com.velrerio.media;

public final class R {
	public static final class string {
		public static final int app_name = 2131230720;
		public static final int details_ms = 2131230722;
		public static final int details_hms = 2131230723;
		public static final int movie_view_label = 2131230724;
		public static final int loading_video = 2131230725;
		public static final int resume_playing_title = 2131230726;
		public static final int resume_playing_message = 2131230727;
		public static final int resume_playing_resume = 2131230728;
		public static final int resume_playing_restart = 2131230729;
		public static final int camera = 2131230730;
		public static final int crop_save_text = 2131230731;

		public static final int crop_discard_text = 2131230732;
		public static final int multiface_crop_help = 2131230733;
		public static final int saving_image = 2131230734;
		public static final int crop_label = 2131230735;
		public static final int running_face_detection = 2131230736;
		public static final int set_image = 2131230737;
		public static final int wallpaper = 2131230738;
		public static final int camera_setas_wallpaper = 2131230739;
		public static final int details_ok = 2131230740;
		public static final int loading_new = 2131230741;
		public static final int initializing = 2131230742; 
		public static final int pick_prompt = 2131230743;
		public static final int no_items = 2131230744;
		public static final int pick = 2131230745;
		public static final int delete = 2131230746;
		public static final int confirm_delete = 2131230747;
		public static final int cancel = 2131230748;
		public static final int share = 2131230749;
		public static final int no_sd_card = 2131230750;
		public static final int no_usb_storage = 2131230751;
		public static final int more = 2131230752;
		public static final int select_all = 2131230753;
		public static final int deselect_all = 2131230754;
		public static final int slideshow = 2131230755;
		public static final int menu = 2131230756;
		public static final int details = 2131230757;
		public static final int item_selected = 2131230759;
		public static final int albums_selected = 2131230760;
		public static final int items_selected = 2131230761;
		public static final int album = 2131230762;
		public static final int start = 2131230763;
		public static final int end = 2131230764;
		public static final int location = 2131230765;
		public static final int location_unknown = 2131230766;
		public static final int title = 2131230767;
		public static final int type = 2131230768;
		public static final int taken_on = 2131230769;
		public static final int added_on = 2131230770;
		public static final int show_on_map = 2131230771;
		public static final int rotate_left = 2131230772;
		public static final int rotate_right = 2131230773;
		public static final int crop = 2131230774;
		public static final int set_as = 2131230775;
		public static final int set_as_wallpaper = 2131230776;
		public static final int item = 2131230777;
		public static final int items = 2131230778;
		public static final int around = 2131230779;
		public static final int date_unknown = 2131230780;
		public static final int video_err = 2131230781;
		public static final int album_selected = 2131230758;
	}

	public static final class layout {
		public static final int cropimage = 2130968605;
		public static final int main = 2130968625;
		public static final int movie_view = 2130968631;
		public static final int photo_frame = 2130968635;
	}

	public static final class id {
		public static final int image = 2131427665;
		public static final int save = 2131427666;
		public static final int discard = 2131427667;
		public static final int root = 2131427433;
		public static final int surface_view = 2131427764;
		public static final int progress_indicator = 2131427765;
		public static final int photo = 2131427777;
	}

	public static final class drawable {
		public static final int mode_grid = 2130837857;
		public static final int mode_stack = 2130837858;
		public static final int indicator_autocrop = 2130837855;
		public static final int stack_frame_focus = 2130837930;
		public static final int stack_frame_gold = 2130837931;
		public static final int stack_frame = 2130837929;
		public static final int grid_frame = 2130837807;
		public static final int grid_placeholder = 2130837808;
		public static final int videooverlay = 2130837947;
		public static final int transparent = 2130837942;
		public static final int popup_option_selected = 2130837887;
		public static final int popup = 2130837886;
		public static final int icon = 2130837841;
		public static final int photo_inner = 2130837870;
		public static final int pathbar_join = 2130837867;
		public static final int pathbar_cap = 2130837866;
		public static final int pathbar_bg = 2130837865;
		public static final int icon_share = 2130837854;
		public static final int icon_location_small = 2130837849;
		public static final int icon_home_small = 2130837848;
		public static final int icon_folder_small_unscaled = 2130837847;
		public static final int icon_folder_small = 2130837846;
		public static final int icon_delete = 2130837845;
		public static final int icon_cancel = 2130837844;
		public static final int icon_camera_small_unscaled = 2130837843;
		public static final int icon_camera_small = 2130837842;
		public static final int ic_spinner8 = 2130837840;
		public static final int ic_spinner7 = 2130837839;
		public static final int ic_spinner6 = 2130837838;
		public static final int ic_spinner5 = 2130837837;
		public static final int ic_spinner4 = 2130837836;
		public static final int ic_spinner3 = 2130837835;
		public static final int ic_spinner2 = 2130837834;
		public static final int ic_spinner1 = 2130837833;
		public static final int ic_menu_view_details = 2130837825;
		public static final int ic_menu_set_as = 2130837824;
		public static final int ic_menu_rotate_right = 2130837823;
		public static final int ic_menu_rotate_left = 2130837822;
		public static final int ic_menu_mapmode = 2130837821;
		public static final int ic_menu_crop = 2130837819;
		public static final int ic_fs_details = 2130837816;
		public static final int selection_menu_divider = 2130837922;
		public static final int selection_menu_bg_pressed_right = 2130837921;
		public static final int selection_menu_bg_pressed_left = 2130837920;
		public static final int selection_menu_bg_pressed = 2130837919;
		public static final int selection_menu_bg = 2130837918;
		public static final int selection_lower_bg = 2130837917;
		public static final int scroller_pressed_new = 2130837916;
		public static final int scroller_new = 2130837915;
		public static final int grid_check_on = 2130837806;
		public static final int grid_check_off = 2130837805;
		public static final int gallery_zoom_out_touch = 2130837804;
		public static final int gallery_zoom_out = 2130837803;
		public static final int gallery_zoom_in_touch = 2130837802;
		public static final int gallery_zoom_in = 2130837801;
		public static final int default_background = 2130837756;
		public static final int icon_picasa_small = 2130837851;
		public static final int icon_picasa_small_unscaled = 2130837852;
		public static final int icon_play = 2130837853;
		public static final int btn_location_filter_unscaled = 2130837659;
		public static final int icon_more = 2130837850;
		public static final int camera_crop_height = 2130837662;
		public static final int camera_crop_width = 2130837663;
		public static final int btn_camera = 2130837653;
		public static final int btn_camera_pressed = 2130837654;
		public static final int btn_hud_zoom_in_normal = 2130837655;
		public static final int btn_hud_zoom_in_pressed = 2130837656;
		public static final int btn_hud_zoom_out_normal = 2130837657;
		public static final int btn_hud_zoom_out_pressed = 2130837658;
		public static final int appwidget_bg = 2130837617;
		public static final int popup_triangle_bottom = 0x7f020180;
	}

	public static final class xml {
		public static final int appwidget_info = 2131099649;
		public static final int syncadapter = 2131099650;
	}

	public static final class array {
		public static final int months_abbreviated = 2131296256;
	}
}
