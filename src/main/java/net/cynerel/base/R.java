package net.cynerel.base;

public final class R {
	private R() {}

	public static final class anim {
		public static int item_enter_anim = 0x7f01001d;

		private anim() {}
	}

	public static final class array {
		public static int entries_list_history_size = 0x7f030000;
		public static int entries_list_preference_ad_place = 0x7f030001;
		public static int entries_list_preference_font_size = 0x7f030002;
		public static int entries_list_screen_orientation = 0x7f030003;
		public static int entries_list_tab_position = 0x7f030004;
		public static int entries_menu_display_sensitivity = 0x7f030005;
		public static int entryvalues_list_preference_ad_place = 0x7f030006;
		public static int entryvalues_list_preference_font_size = 0x7f030007;
		public static int entryvalues_list_screen_orientation = 0x7f030008;
		public static int entryvalues_list_tab_position = 0x7f030009;
		public static int tab_title_font_size_array = 0x7f03000a;
		public static int tab_title_font_size_array_values = 0x7f03000b;
		public static int theme_array = 0x7f03000c;
		public static int theme_array_values = 0x7f03000d;
		public static int theme_system_array = 0x7f03000e;
		public static int theme_system_array_values = 0x7f03000f;
		public static int values_list_history_size = 0x7f030010;
		public static int values_menu_display_sensitivity = 0x7f030011;

		private array() {}
	}

	public static final class attr {
		public static int articleTitleTextColor = 0x7f040046;
		public static int myCustomPrimaryColor = 0x7f0403ce;
		public static int notReadBackground = 0x7f0403d9;
		public static int notReadTextColor = 0x7f0403da;
		public static int readBackground = 0x7f04043d;
		public static int readTextColor = 0x7f04043e;

		private attr() {}
	}

	public static final class bool {
		public static int card = 0x7f050002;
		public static int showMenuEtc = 0x7f05000b;

		private bool() {}
	}

	public static final class color {
		public static int basic_blue1 = 0x7f060022;
		public static int basic_blue2 = 0x7f060023;
		public static int basic_blue3 = 0x7f060024;
		public static int basic_orange1 = 0x7f060025;
		public static int basic_orange2 = 0x7f060026;
		public static int basic_white1 = 0x7f060027;
		public static int basic_white2 = 0x7f060028;
		public static int ic_launcher_background = 0x7f06007b;
		public static int primary_text_default_material_light = 0x7f0603be;
		public static int sb__defaultBackground = 0x7f0603c3;
		public static int white = 0x7f0603eb;

		private color() {}
	}

	public static final class dimen {
		public static int banner_height = 0x7f070057;
		public static int slidingmenu_offset_main = 0x7f070418;
		public static int slidingmenu_shadow_width = 0x7f070419;
		public static int tab_height = 0x7f07041e;
		public static int width320 = 0x7f070427;
		public static int width50 = 0x7f070428;

		private dimen() {}
	}

	public static final class drawable {
		public static int arrow_down = 0x7f08007c;
		public static int arrow_up = 0x7f08007d;
		public static int back = 0x7f080080;
		public static int background_black = 0x7f080081;
		public static int cat_foot = 0x7f08008b;
		public static int clip = 0x7f08008d;
		public static int hana = 0x7f0800a8;
		public static int ic_action_add = 0x7f0800a9;
		public static int ic_action_arrow_back = 0x7f0800aa;
		public static int ic_action_arrow_back_dark = 0x7f0800ab;
		public static int ic_action_arrow_downward = 0x7f0800ac;
		public static int ic_action_arrow_forward = 0x7f0800ad;
		public static int ic_action_arrow_upward = 0x7f0800ae;
		public static int ic_action_bookmark_border = 0x7f0800af;
		public static int ic_action_dark_add = 0x7f0800b0;
		public static int ic_action_delete_forever = 0x7f0800b1;
		public static int ic_action_delete_sweep = 0x7f0800b2;
		public static int ic_action_find_in_page = 0x7f0800b3;
		public static int ic_action_help = 0x7f0800b4;
		public static int ic_action_history = 0x7f0800b5;
		public static int ic_action_menu = 0x7f0800b6;
		public static int ic_action_more_vert = 0x7f0800b7;
		public static int ic_action_not_interested = 0x7f0800b8;
		public static int ic_action_open_in_browser = 0x7f0800b9;
		public static int ic_action_playlist_add_check = 0x7f0800ba;
		public static int ic_action_plus_one = 0x7f0800bb;
		public static int ic_action_rate_review = 0x7f0800bc;
		public static int ic_action_refresh = 0x7f0800bd;
		public static int ic_action_refresh_dark = 0x7f0800be;
		public static int ic_action_reorder = 0x7f0800bf;
		public static int ic_action_search = 0x7f0800c0;
		public static int ic_action_search_dark = 0x7f0800c1;
		public static int ic_action_settings_ethernet = 0x7f0800c2;
		public static int ic_action_shuffle = 0x7f0800c3;
		public static int ic_action_sort = 0x7f0800c4;
		public static int ic_action_sync = 0x7f0800c5;
		public static int ic_action_system_update = 0x7f0800c6;
		public static int ic_action_zoom_in = 0x7f0800c7;
		public static int ic_action_zoom_out = 0x7f0800c8;
		public static int ic_file_download = 0x7f0800d5;
		public static int ic_menu_antena = 0x7f0800da;
		public static int ic_menu_arrow_down = 0x7f0800db;
		public static int ic_menu_arrow_up = 0x7f0800dc;
		public static int ic_menu_back = 0x7f0800dd;
		public static int ic_menu_check = 0x7f0800de;
		public static int ic_menu_clip = 0x7f0800df;
		public static int ic_menu_clock = 0x7f0800e0;
		public static int ic_menu_forward = 0x7f0800e1;
		public static int ic_menu_list = 0x7f0800e2;
		public static int ic_menu_manage = 0x7f0800e3;
		public static int ic_menu_move = 0x7f0800e4;
		public static int ic_menu_play_clip = 0x7f0800e5;
		public static int ic_menu_random = 0x7f0800e6;
		public static int ic_menu_recent_history = 0x7f0800e7;
		public static int ic_menu_refresh = 0x7f0800e8;
		public static int ic_menu_right = 0x7f0800e9;
		public static int ic_menu_shuffle = 0x7f0800ea;
		public static int ic_menu_smile = 0x7f0800eb;
		public static int ic_menu_sort_popular = 0x7f0800ec;
		public static int ic_menu_top = 0x7f0800ed;
		public static int ic_menu_world = 0x7f0800ef;
		public static int ic_menu_zoom = 0x7f0800f0;
		public static int ic_menu_zoom_out = 0x7f0800f1;
		public static int ic_shortcut_not_interested = 0x7f0800f8;
		public static int ic_stat_file_download = 0x7f0800f9;
		public static int list = 0x7f0800fa;
		public static int neko = 0x7f080138;
		public static int neko3 = 0x7f080139;
		public static int pattern = 0x7f080149;
		public static int pattern_2 = 0x7f08014a;
		public static int pattern_3 = 0x7f08014b;
		public static int pattern_4 = 0x7f08014c;
		public static int pattern_5 = 0x7f08014d;
		public static int pictogram_12 = 0x7f08014e;
		public static int random = 0x7f080150;
		public static int reload = 0x7f080151;
		public static int revert = 0x7f080152;
		public static int saya = 0x7f080153;
		public static int scrollbar_thumb = 0x7f080154;
		public static int swipeback_arrow_left = 0x7f08015f;
		public static int tanpopo = 0x7f080160;
		public static int top = 0x7f080164;
		public static int undo = 0x7f0801bd;
		public static int vpi__tab_indicator = 0x7f0801be;
		public static int vpi__tab_selected_focused_holo = 0x7f0801bf;
		public static int vpi__tab_selected_holo = 0x7f0801c0;
		public static int vpi__tab_selected_pressed_holo = 0x7f0801c1;
		public static int vpi__tab_unselected_focused_holo = 0x7f0801c2;
		public static int vpi__tab_unselected_holo = 0x7f0801c3;
		public static int vpi__tab_unselected_pressed_holo = 0x7f0801c4;

		private drawable() {}
	}

	public static final class id {
		public static int action_search = 0x7f090044;
		public static int adLinearLayout = 0x7f090048;
		public static int adViewBelow = 0x7f090049;
		public static int ad_pr = 0x7f09004a;
		public static int ad_sub_title = 0x7f09004b;
		public static int ad_title = 0x7f09004c;
		public static int ad_view = 0x7f09004d;
		public static int appBar = 0x7f090066;
		public static int articleList = 0x7f09006a;
		public static int bookmark_drawer_layout = 0x7f09007a;
		public static int bookmark_list = 0x7f09007b;
		public static int bookmark_navigation_view = 0x7f09007c;
		public static int bookmark_tool_bar = 0x7f09007d;
		public static int bottom_control = 0x7f09007f;
		public static int button_cancel = 0x7f09008a;
		public static int button_left = 0x7f09008b;
		public static int cardView = 0x7f09008f;
		public static int content_frame = 0x7f0900a8;
		public static int drag_list_drawer_layout = 0x7f0900d0;
		public static int drag_list_item_container = 0x7f0900d1;
		public static int drag_list_item_subTitle = 0x7f0900d2;
		public static int drag_list_item_title = 0x7f0900d3;
		public static int drag_list_list = 0x7f0900d4;
		public static int drag_list_navigation_view = 0x7f0900d5;
		public static int drag_list_toolbar = 0x7f0900d6;
		public static int etc = 0x7f0900e8;
		public static int footer_text = 0x7f0900f9;
		public static int history_drawer_layout = 0x7f09010a;
		public static int history_list = 0x7f09010b;
		public static int history_navigation_view = 0x7f09010c;
		public static int history_tool_bar = 0x7f09010d;
		public static int horizontalScrollView2 = 0x7f090112;
		public static int iconImageView = 0x7f090115;
		public static int image = 0x7f09011c;
		public static int img_view = 0x7f09011d;
		public static int item_blog_title = 0x7f090127;
		public static int item_bookmark = 0x7f090128;
		public static int item_container = 0x7f090129;
		public static int item_date = 0x7f09012a;
		public static int item_not_read = 0x7f09012b;
		public static int item_read = 0x7f09012c;
		public static int item_site_container = 0x7f09012d;
		public static int item_site_title = 0x7f09012e;
		public static int item_title = 0x7f09012f;
		public static int kaizen_editText = 0x7f090133;
		public static int layout_kaizen_root = 0x7f090136;
		public static int mainLayout = 0x7f090143;
		public static int main_drawer_layout = 0x7f090144;
		public static int main_navi_text = 0x7f090145;
		public static int main_navigation_view = 0x7f090146;
		public static int menu_item1 = 0x7f090161;
		public static int menu_item2 = 0x7f090162;
		public static int menu_item3 = 0x7f090163;
		public static int menu_item_back = 0x7f090164;
		public static int menu_item_bookmark = 0x7f090165;
		public static int menu_item_bottom = 0x7f090166;
		public static int menu_item_check_site_list = 0x7f090167;
		public static int menu_item_delete_all = 0x7f090168;
		public static int menu_item_forward = 0x7f090169;
		public static int menu_item_history = 0x7f09016a;
		public static int menu_item_keywords = 0x7f09016b;
		public static int menu_item_move = 0x7f09016c;
		public static int menu_item_move_random = 0x7f09016d;
		public static int menu_item_ng_words = 0x7f09016e;
		public static int menu_item_open_browser = 0x7f09016f;
		public static int menu_item_reload = 0x7f090170;
		public static int menu_item_revert = 0x7f090171;
		public static int menu_item_review = 0x7f090172;
		public static int menu_item_search = 0x7f090173;
		public static int menu_item_settings = 0x7f090174;
		public static int menu_item_share = 0x7f090175;
		public static int menu_item_show_all = 0x7f090176;
		public static int menu_item_site_list_display_setting = 0x7f090177;
		public static int menu_item_site_list_order_setting = 0x7f090178;
		public static int menu_item_sort = 0x7f090179;
		public static int menu_item_top = 0x7f09017a;
		public static int menu_item_toplay = 0x7f09017b;
		public static int menu_item_zoom_in = 0x7f09017c;
		public static int menu_item_zoom_out = 0x7f09017d;
		public static int menu_search = 0x7f09017e;
		public static int ng_word = 0x7f0901ae;
		public static int ng_words_drawer_layout = 0x7f0901af;
		public static int ng_words_list = 0x7f0901b0;
		public static int ng_words_menu_add = 0x7f0901b1;
		public static int ng_words_navigation_view = 0x7f0901b2;
		public static int ng_words_tool_bar = 0x7f0901b3;
		public static int pref_toolbar = 0x7f0901e4;
		public static int pref_toolbar_relative = 0x7f0901e5;
		public static int progress = 0x7f0901ea;
		public static int progressbar_horizontal = 0x7f0901ed;
		public static int search_drawer_layout = 0x7f090212;
		public static int search_list = 0x7f090215;
		public static int search_navigation_view = 0x7f090217;
		public static int search_privately = 0x7f090219;
		public static int search_tool_bar = 0x7f09021b;
		public static int show_hide_item_container = 0x7f090228;
		public static int show_hide_item_subTitle = 0x7f090229;
		public static int show_hide_item_title = 0x7f09022a;
		public static int show_hide_layout = 0x7f09022b;
		public static int show_hide_list = 0x7f09022c;
		public static int show_hide_navigation_view = 0x7f09022d;
		public static int show_hide_tab_list = 0x7f09022e;
		public static int show_hide_toolbar = 0x7f09022f;
		public static int show_switch = 0x7f090230;
		public static int site_list_drawer_layout = 0x7f090232;
		public static int site_list_list = 0x7f090233;
		public static int site_list_menu_down = 0x7f090234;
		public static int site_list_menu_up = 0x7f090235;
		public static int site_list_navigation_view = 0x7f090236;
		public static int site_list_tool_bar = 0x7f090237;
		public static int slidingListView = 0x7f09023b;
		public static int swipe_layout = 0x7f09025b;
		public static int tab_list = 0x7f09025e;
		public static int tabs = 0x7f09025f;
		public static int textview = 0x7f09027d;
		public static int tool_bar = 0x7f090283;
		public static int viewpager = 0x7f0902a2;
		public static int webView1 = 0x7f0902a5;
		public static int web_search = 0x7f0902a6;
		public static int webviewMainLayout = 0x7f0902a7;
		public static int webview_navigation_view = 0x7f0902a8;

		private id() {}
	}

	public static final class integer {
		public static int list_nend_SpotID = 0x7f0a000e;
		public static int main_nend_spotID = 0x7f0a002f;
		public static int webview_nend_SpotID = 0x7f0a0053;

		private integer() {}
	}

	public static final class layout {
		public static int archives_item_row = 0x7f0c0020;
		public static int article_list = 0x7f0c0021;
		public static int bookmark = 0x7f0c0022;
		public static int bookmark_navigation_header = 0x7f0c0023;
		public static int checkedtextview_list_item = 0x7f0c0026;
		public static int drag_list_activity = 0x7f0c0037;
		public static int drag_list_item_row = 0x7f0c0038;
		public static int drag_list_navigation_header = 0x7f0c0039;
		public static int footer = 0x7f0c003b;
		public static int history = 0x7f0c003c;
		public static int history_navigation_header = 0x7f0c003d;
		public static int item_row = 0x7f0c0041;
		public static int item_row_ad = 0x7f0c0042;
		public static int item_row_card = 0x7f0c0043;
		public static int item_row_nend = 0x7f0c0044;
		public static int kaizen_dialog = 0x7f0c0045;
		public static int keyword_menu_items = 0x7f0c0046;
		public static int main = 0x7f0c004e;
		public static int main_ad_top = 0x7f0c004f;
		public static int main_navigation_header = 0x7f0c0050;
		public static int menu_checked_items = 0x7f0c0060;
		public static int menu_items = 0x7f0c0061;
		public static int ng_word_item_row = 0x7f0c0082;
		public static int ng_words = 0x7f0c0083;
		public static int ng_words_edit_dialog = 0x7f0c0084;
		public static int ng_words_footer = 0x7f0c0085;
		public static int ng_words_navigation_header = 0x7f0c0086;
		public static int no_item = 0x7f0c0087;
		public static int pref_with_toolbar = 0x7f0c0098;
		public static int progress_bar = 0x7f0c00a9;
		public static int search = 0x7f0c00aa;
		public static int search_navigation_header = 0x7f0c00ab;
		public static int show_hide_activity = 0x7f0c00af;
		public static int show_hide_item_row = 0x7f0c00b0;
		public static int show_hide_list_item_row = 0x7f0c00b1;
		public static int site_item_row = 0x7f0c00b2;
		public static int site_list = 0x7f0c00b3;
		public static int site_list_navigation_header = 0x7f0c00b4;
		public static int slidingmenu = 0x7f0c00b5;
		public static int view_image = 0x7f0c00b8;
		public static int view_image2 = 0x7f0c00b9;
		public static int webview = 0x7f0c00bb;
		public static int webview_bk = 0x7f0c00bc;
		public static int webview_navigation_header = 0x7f0c00bd;

		private layout() {}
	}

	public static final class menu {
		public static int bookmark_menu = 0x7f0e0000;
		public static int bookmark_navigation_menu = 0x7f0e0001;
		public static int drag_list_menu = 0x7f0e0002;
		public static int drag_list_navigation_menu = 0x7f0e0003;
		public static int history_menu = 0x7f0e0004;
		public static int history_navigation_menu = 0x7f0e0005;
		public static int main_menu = 0x7f0e0006;
		public static int main_navigation_menu = 0x7f0e0007;
		public static int ng_words_menu = 0x7f0e0008;
		public static int search_menu = 0x7f0e0009;
		public static int search_navigation_menu = 0x7f0e000a;
		public static int show_hide_list_menu = 0x7f0e000b;
		public static int site_list_menu = 0x7f0e000c;
		public static int site_list_navigation_menu = 0x7f0e000d;
		public static int webview_context_menu = 0x7f0e000e;
		public static int webview_menu = 0x7f0e000f;
		public static int webview_navigation_menu = 0x7f0e0010;

		private menu() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0f0000;
		public static int ic_launcher_foreground = 0x7f0f0001;
		public static int ic_launcher_round = 0x7f0f0002;

		private mipmap() {}
	}

	public static final class string {
		public static int ADMOB_APP_IDname = 0x7f110000;
		public static int ApsAppKey = 0x7f110001;
		public static int TIME_TO_AD = 0x7f110002;
		public static int a8_amazon_tag = 0x7f110003;
		public static int a8mat = 0x7f110004;
		public static int adUrl = 0x7f110020;
		public static int add = 0x7f110021;
		public static int addBookmark = 0x7f110022;
		public static int app_name = 0x7f110024;
		public static int articleDescr = 0x7f110027;
		public static int articleTitle = 0x7f110028;
		public static int authority = 0x7f110029;
		public static int blogList = 0x7f11002a;
		public static int bookmark = 0x7f11002b;
		public static int check_site_list = 0x7f11003b;
		public static int close = 0x7f11003d;
		public static int copy_link_address = 0x7f110051;
		public static int copy_link_text = 0x7f110052;
		public static int defaultTheme = 0x7f110054;
		public static int delete_all = 0x7f110055;
		public static int displaySetting = 0x7f110056;
		public static int download_complete = 0x7f110057;
		public static int drawer_close = 0x7f110058;
		public static int drawer_open = 0x7f110059;
		public static int failed_to_save = 0x7f110069;
		public static int fiveAdAppID = 0x7f11006d;
		public static int fiveAdWebviewSlotID = 0x7f11006e;
		public static int goBack = 0x7f11006f;
		public static int goForward = 0x7f110070;
		public static int history = 0x7f110072;
		public static int imageSearchUrl = 0x7f110074;
		public static int keywords = 0x7f110076;
		public static int listFileName = 0x7f110077;
		public static int list_IMOBILE_NATIVE_MID = 0x7f110078;
		public static int list_IMOBILE_NATIVE_PID = 0x7f110079;
		public static int list_IMOBILE_NATIVE_SID = 0x7f11007a;
		public static int list_nend_ApiKey = 0x7f11007b;
		public static int mainApsForAdmobSlotUUID = 0x7f11008d;
		public static int mainApsSlotUUID = 0x7f11008e;
		public static int main_IMOBILE_BANNER_MID = 0x7f11008f;
		public static int main_IMOBILE_BANNER_PID = 0x7f110090;
		public static int main_IMOBILE_BANNER_SID = 0x7f110091;
		public static int main_admob_unit_id = 0x7f110092;
		public static int main_nend_apiKey = 0x7f110093;
		public static int market_url = 0x7f110094;
		public static int maxAdMainUnitId = 0x7f1100ab;
		public static int maxAdWebviewUnitId = 0x7f1100ac;
		public static int menu = 0x7f1100ad;
		public static int menu_header = 0x7f1100ae;
		public static int move = 0x7f1100af;
		public static int move_random = 0x7f1100b0;
		public static int move_top = 0x7f1100b1;
		public static int msg_share_file = 0x7f1100b2;
		public static int newList = 0x7f1100fa;
		public static int ngWordsTitle = 0x7f1100fb;
		public static int noItem = 0x7f1100fc;
		public static int openBrowser = 0x7f110109;
		public static int package_name = 0x7f11010a;
		public static int pangleAppId = 0x7f11010b;
		public static int pangleWebviewPlacementId = 0x7f11010c;
		public static int policy_url = 0x7f110112;
		public static int reload = 0x7f110114;
		public static int revert = 0x7f110115;
		public static int review = 0x7f110116;
		public static int saved = 0x7f11011e;
		public static int search = 0x7f11011f;
		public static int search_hint = 0x7f110120;
		public static int search_label = 0x7f110121;
		public static int search_link_text = 0x7f110122;
		public static int search_privately = 0x7f110124;
		public static int settingUrl = 0x7f110128;
		public static int settings = 0x7f110129;
		public static int share = 0x7f11012a;
		public static int share_app = 0x7f11012b;
		public static int share_link = 0x7f11012c;
		public static int share_tag = 0x7f11012d;
		public static int siteList = 0x7f110130;
		public static int siteSetting = 0x7f110131;
		public static int site_list_display_setting = 0x7f110132;
		public static int site_list_ng_words = 0x7f110133;
		public static int site_list_order_setting = 0x7f110134;
		public static int tap_to_display = 0x7f110138;
		public static int timeRssJsonUrl = 0x7f110139;
		public static int toPlayStore = 0x7f11013a;
		public static int toolbar_title = 0x7f11013b;
		public static int web_search = 0x7f1101bd;
		public static int webviewApsSlotUUID = 0x7f1101be;
		public static int webview_IMOBILE_BANNER_MID = 0x7f1101bf;
		public static int webview_IMOBILE_BANNER_PID = 0x7f1101c0;
		public static int webview_IMOBILE_BANNER_SID = 0x7f1101c1;
		public static int webview_nend_ApiKey = 0x7f1101c2;
		public static int zoomIn = 0x7f1101c3;
		public static int zoomOut = 0x7f1101c4;

		private string() {}
	}

	public static final class style {
		public static int MyCustomTheme_Dark = 0x7f120142;
		public static int MyCustomTheme_Green = 0x7f120143;
		public static int MyCustomTheme_Indigo = 0x7f120144;
		public static int MyCustomTheme_Light = 0x7f120145;
		public static int MyCustomTheme_Orange = 0x7f120146;
		public static int MyCustomTheme_Pink = 0x7f120147;
		public static int MyCustomTheme_Purple = 0x7f120148;
		public static int MyCustomTheme_Red = 0x7f120149;
		public static int MyCustomTheme_Toolbar = 0x7f12014a;
		public static int MyCustomTheme_Yellow = 0x7f12014b;
		public static int My_Dark = 0x7f120140;
		public static int My_Light = 0x7f120141;

		private style() {}
	}

	public static final class styleable {
		public static int MyCustomTheme_articleTitleTextColor;
		public static int MyCustomTheme_myCustomPrimaryColor = 1;
		public static int MyCustomTheme_notReadBackground = 2;
		public static int MyCustomTheme_notReadTextColor = 3;
		public static int MyCustomTheme_readBackground = 4;
		public static int MyCustomTheme_readTextColor = 5;
		public static int[] MyCustomTheme = {0x7f040046, 0x7f0403ce, 0x7f0403d9, 0x7f0403da, 0x7f04043d, 0x7f04043e};

		private styleable() {}
	}

	public static final class xml {
		public static int network_security_config = 0x7f140005;
		public static int preferences = 0x7f140006;
		public static int searchable = 0x7f140007;

		private xml() {}
	}
}
