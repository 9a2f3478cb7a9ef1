package com.example.media;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int admin_requests_filter_values = 0x7f030000;

    public static int admin_requests_filters = 0x7f030001;
  }

  public static final class color {
    private color() {}

    public static int account_change_password_surface = 0x7f06001b;

    public static int black = 0x7f060022;

    public static int login_bg = 0x7f060088;

    public static int login_card = 0x7f060089;

    public static int login_green_end = 0x7f06008a;

    public static int login_green_glow = 0x7f06008b;

    public static int login_green_start = 0x7f06008c;

    public static int login_outline = 0x7f06008d;

    public static int login_text_muted = 0x7f06008e;

    public static int login_text_primary = 0x7f06008f;

    public static int main_bg = 0x7f0602ee;

    public static int status_added = 0x7f0603ec;

    public static int status_cancelled = 0x7f0603ed;

    public static int status_open = 0x7f0603ee;

    public static int status_unavailable = 0x7f0603ef;

    public static int streaming_accent_green = 0x7f0603f0;

    public static int streaming_badge_bg = 0x7f0603f1;

    public static int streaming_bg = 0x7f0603f2;

    public static int streaming_bg_elevated = 0x7f0603f3;

    public static int streaming_card = 0x7f0603f4;

    public static int streaming_card_stroke = 0x7f0603f5;

    public static int streaming_field_stroke = 0x7f0603f6;

    public static int streaming_music_purple = 0x7f0603f7;

    public static int streaming_rating_bg = 0x7f0603f8;

    public static int streaming_red = 0x7f0603f9;

    public static int streaming_red_dark = 0x7f0603fa;

    public static int streaming_red_dim = 0x7f0603fb;

    public static int streaming_series_blue = 0x7f0603fc;

    public static int streaming_sheet_bg = 0x7f0603fd;

    public static int streaming_text = 0x7f0603fe;

    public static int streaming_text_dim = 0x7f0603ff;

    public static int streaming_text_muted = 0x7f060400;

    public static int tile_bottom = 0x7f060407;

    public static int tile_label = 0x7f060408;

    public static int tile_shadow = 0x7f060409;

    public static int tile_top = 0x7f06040a;

    public static int white = 0x7f06040d;
  }

  public static final class dimen {
    private dimen() {}

    public static int music_player_dock_height = 0x7f07044b;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_logo = 0x7f080077;

    public static int bg_category_gradient_1 = 0x7f08007a;

    public static int bg_category_gradient_2 = 0x7f08007b;

    public static int bg_category_gradient_3 = 0x7f08007c;

    public static int bg_category_gradient_4 = 0x7f08007d;

    public static int bg_category_gradient_favorites = 0x7f08007e;

    public static int bg_category_gradient_my_playlists = 0x7f08007f;

    public static int bg_category_gradient_playlists = 0x7f080080;

    public static int bg_icon_circle_blue = 0x7f080081;

    public static int bg_icon_circle_purple = 0x7f080082;

    public static int bg_icon_circle_red = 0x7f080083;

    public static int bg_login_avatar_ring = 0x7f080084;

    public static int bg_login_button = 0x7f080085;

    public static int bg_main_screen = 0x7f080086;

    public static int bg_menu_tile = 0x7f080087;

    public static int bg_music_player_dock = 0x7f080088;

    public static int bg_music_public_toggle_row = 0x7f080089;

    public static int bg_request_badge = 0x7f08008a;

    public static int bg_shuffle_hero = 0x7f08008b;

    public static int bg_status_added = 0x7f08008c;

    public static int bg_status_cancelled = 0x7f08008d;

    public static int bg_status_open = 0x7f08008e;

    public static int bg_status_unavailable = 0x7f08008f;

    public static int bg_streaming_badge = 0x7f080090;

    public static int bg_streaming_rating = 0x7f080091;

    public static int ic_arrow_back = 0x7f08013d;

    public static int ic_cast = 0x7f080147;

    public static int ic_chevron_right = 0x7f080149;

    public static int ic_favorite_border = 0x7f080150;

    public static int ic_favorite_filled = 0x7f080151;

    public static int ic_film_request = 0x7f080152;

    public static int ic_home_24 = 0x7f080173;

    public static int ic_launcher_background = 0x7f080175;

    public static int ic_launcher_foreground_inset = 0x7f080176;

    public static int ic_login_user = 0x7f080177;

    public static int ic_playlist_add = 0x7f080209;

    public static int ic_repeat = 0x7f08020a;

    public static int ic_repeat_one = 0x7f08020b;

    public static int ic_shuffle = 0x7f08020d;

    public static int ic_tile_account = 0x7f08020e;

    public static int ic_tile_films = 0x7f08020f;

    public static int ic_tile_live = 0x7f080210;

    public static int ic_tile_music = 0x7f080211;

    public static int ic_tile_series = 0x7f080212;

    public static int icoon_launcher_art = 0x7f08021c;
  }

  public static final class id {
    private id() {}

    public static int account_admin_update_app = 0x7f0a0031;

    public static int account_app_version = 0x7f0a0032;

    public static int account_change_password = 0x7f0a0033;

    public static int account_logout = 0x7f0a0034;

    public static int account_logout_all = 0x7f0a0035;

    public static int account_manage_music_playlists = 0x7f0a0036;

    public static int account_manage_requests = 0x7f0a0037;

    public static int account_manage_users = 0x7f0a0038;

    public static int account_my_requests = 0x7f0a0039;

    public static int account_root = 0x7f0a003a;

    public static int account_session_info = 0x7f0a003b;

    public static int account_welcome = 0x7f0a003c;

    public static int action_account = 0x7f0a0041;

    public static int action_home = 0x7f0a004c;

    public static int action_kids_mode = 0x7f0a004e;

    public static int action_movie_request = 0x7f0a0054;

    public static int action_search = 0x7f0a0055;

    public static int admin_playlist_action = 0x7f0a0063;

    public static int admin_request_added = 0x7f0a0064;

    public static int admin_request_sub = 0x7f0a0065;

    public static int admin_request_title = 0x7f0a0066;

    public static int admin_request_unavailable = 0x7f0a0067;

    public static int admin_requests_filter = 0x7f0a0068;

    public static int admin_requests_list = 0x7f0a0069;

    public static int admin_requests_progress = 0x7f0a006a;

    public static int admin_requests_refresh = 0x7f0a006b;

    public static int admin_requests_root = 0x7f0a006c;

    public static int admin_requests_status = 0x7f0a006d;

    public static int admin_user_delete = 0x7f0a006e;

    public static int admin_user_edit = 0x7f0a006f;

    public static int admin_user_sub = 0x7f0a0070;

    public static int admin_user_title = 0x7f0a0071;

    public static int admin_users_list = 0x7f0a0072;

    public static int admin_users_new_btn = 0x7f0a0073;

    public static int admin_users_progress = 0x7f0a0074;

    public static int admin_users_query = 0x7f0a0075;

    public static int admin_users_refresh = 0x7f0a0076;

    public static int admin_users_root = 0x7f0a0077;

    public static int admin_users_search_btn = 0x7f0a0078;

    public static int admin_users_status = 0x7f0a0079;

    public static int button_login = 0x7f0a00a5;

    public static int card_poster = 0x7f0a00ab;

    public static int card_progress_row = 0x7f0a00ac;

    public static int card_rating = 0x7f0a00ad;

    public static int card_rating_row = 0x7f0a00ae;

    public static int card_title = 0x7f0a00af;

    public static int card_watch_percent = 0x7f0a00b0;

    public static int card_watch_progress = 0x7f0a00b1;

    public static int card_year = 0x7f0a00b2;

    public static int cast_remote_back = 0x7f0a00c1;

    public static int cast_remote_duration = 0x7f0a00c2;

    public static int cast_remote_forward = 0x7f0a00c3;

    public static int cast_remote_play_pause = 0x7f0a00c4;

    public static int cast_remote_position = 0x7f0a00c5;

    public static int cast_remote_root = 0x7f0a00c6;

    public static int cast_remote_seek = 0x7f0a00c7;

    public static int cast_remote_subtitles = 0x7f0a00c8;

    public static int cast_remote_title = 0x7f0a00c9;

    public static int cast_remote_toolbar = 0x7f0a00ca;

    public static int cast_remote_volume_down = 0x7f0a00cb;

    public static int cast_remote_volume_up = 0x7f0a00cc;

    public static int checkbox_remember = 0x7f0a00d7;

    public static int collection_empty = 0x7f0a00e2;

    public static int collection_progress = 0x7f0a00e3;

    public static int collection_recycler = 0x7f0a00e4;

    public static int collection_root = 0x7f0a00e5;

    public static int collection_toolbar = 0x7f0a00e6;

    public static int films_content = 0x7f0a0165;

    public static int films_empty = 0x7f0a0166;

    public static int films_error = 0x7f0a0167;

    public static int films_progress = 0x7f0a0168;

    public static int films_refresh = 0x7f0a0169;

    public static int films_retry = 0x7f0a016a;

    public static int films_root = 0x7f0a016b;

    public static int films_scroll = 0x7f0a016c;

    public static int genre_container = 0x7f0a017c;

    public static int genre_header = 0x7f0a017d;

    public static int genre_recycler = 0x7f0a017e;

    public static int genre_title = 0x7f0a017f;

    public static int hub_root = 0x7f0a0191;

    public static int hub_tile_account = 0x7f0a0192;

    public static int hub_tile_films = 0x7f0a0193;

    public static int hub_tile_music = 0x7f0a0194;

    public static int hub_tile_series = 0x7f0a0195;

    public static int input_admin_user_email = 0x7f0a01a2;

    public static int input_admin_user_is_admin = 0x7f0a01a3;

    public static int input_admin_user_password = 0x7f0a01a4;

    public static int input_admin_user_username = 0x7f0a01a5;

    public static int input_create_email = 0x7f0a01a6;

    public static int input_create_password = 0x7f0a01a7;

    public static int input_create_username = 0x7f0a01a8;

    public static int input_password = 0x7f0a01a9;

    public static int input_password_confirm = 0x7f0a01aa;

    public static int input_password_current = 0x7f0a01ab;

    public static int input_password_new = 0x7f0a01ac;

    public static int input_playlist_name = 0x7f0a01ad;

    public static int input_request_title = 0x7f0a01ae;

    public static int input_request_year = 0x7f0a01af;

    public static int input_username = 0x7f0a01b0;

    public static int layout_admin_user_email = 0x7f0a01ba;

    public static int layout_admin_user_password = 0x7f0a01bb;

    public static int layout_admin_user_username = 0x7f0a01bc;

    public static int layout_create_email = 0x7f0a01bd;

    public static int layout_create_password = 0x7f0a01be;

    public static int layout_create_username = 0x7f0a01bf;

    public static int layout_password = 0x7f0a01c0;

    public static int layout_password_confirm = 0x7f0a01c1;

    public static int layout_password_current = 0x7f0a01c2;

    public static int layout_password_new = 0x7f0a01c3;

    public static int layout_playlist_name = 0x7f0a01c4;

    public static int layout_request_title = 0x7f0a01c5;

    public static int layout_request_year = 0x7f0a01c6;

    public static int layout_username = 0x7f0a01c7;

    public static int live_empty = 0x7f0a01d1;

    public static int live_error = 0x7f0a01d2;

    public static int live_progress = 0x7f0a01d6;

    public static int live_recycler = 0x7f0a01d7;

    public static int live_refresh = 0x7f0a01d8;

    public static int live_root = 0x7f0a01d9;

    public static int live_subtitle = 0x7f0a01da;

    public static int live_title = 0x7f0a01db;

    public static int live_watch_button = 0x7f0a01dc;

    public static int login_card = 0x7f0a01de;

    public static int login_error = 0x7f0a01df;

    public static int login_progress = 0x7f0a01e0;

    public static int login_root = 0x7f0a01e1;

    public static int login_version_blocker = 0x7f0a01e2;

    public static int login_version_blocker_hint = 0x7f0a01e3;

    public static int login_version_blocker_message = 0x7f0a01e4;

    public static int login_version_blocker_title = 0x7f0a01e5;

    public static int login_version_blocker_update = 0x7f0a01e6;

    public static int main = 0x7f0a01e8;

    public static int main_brand = 0x7f0a01e9;

    public static int menu_account_badge = 0x7f0a0205;

    public static int menu_account_icon = 0x7f0a0206;

    public static int menu_row = 0x7f0a0207;

    public static int movie_description = 0x7f0a0212;

    public static int movie_meta = 0x7f0a0213;

    public static int movie_poster = 0x7f0a0214;

    public static int movie_title = 0x7f0a0215;

    public static int music_artist_avatar = 0x7f0a026a;

    public static int music_artist_count = 0x7f0a026b;

    public static int music_artist_header_avatar = 0x7f0a026c;

    public static int music_artist_header_name = 0x7f0a026d;

    public static int music_artist_header_sub = 0x7f0a026e;

    public static int music_artist_list = 0x7f0a026f;

    public static int music_artist_name = 0x7f0a0270;

    public static int music_artist_play_all = 0x7f0a0271;

    public static int music_artist_root = 0x7f0a0272;

    public static int music_artist_shuffle = 0x7f0a0273;

    public static int music_browse_root = 0x7f0a0274;

    public static int music_browse_scroll = 0x7f0a0275;

    public static int music_cast_route = 0x7f0a0276;

    public static int music_category_bg = 0x7f0a0277;

    public static int music_category_list = 0x7f0a0278;

    public static int music_category_name = 0x7f0a0279;

    public static int music_category_progress = 0x7f0a027a;

    public static int music_category_root = 0x7f0a027b;

    public static int music_category_subtitle = 0x7f0a027c;

    public static int music_content_container = 0x7f0a027d;

    public static int music_favorites_cast = 0x7f0a027e;

    public static int music_favorites_empty = 0x7f0a027f;

    public static int music_favorites_list = 0x7f0a0280;

    public static int music_favorites_play_all = 0x7f0a0281;

    public static int music_favorites_progress = 0x7f0a0282;

    public static int music_favorites_root = 0x7f0a0283;

    public static int music_favorites_shuffle = 0x7f0a0284;

    public static int music_next = 0x7f0a0285;

    public static int music_now_artist = 0x7f0a0286;

    public static int music_now_playing = 0x7f0a0287;

    public static int music_play_pause = 0x7f0a0288;

    public static int music_player_bar_root = 0x7f0a0289;

    public static int music_playlist_cast = 0x7f0a028a;

    public static int music_playlist_delete_btn = 0x7f0a028b;

    public static int music_playlist_detail_owner = 0x7f0a028c;

    public static int music_playlist_detail_owner_bar = 0x7f0a028d;

    public static int music_playlist_detail_progress = 0x7f0a028e;

    public static int music_playlist_detail_public = 0x7f0a028f;

    public static int music_playlist_detail_public_row = 0x7f0a0290;

    public static int music_playlist_detail_reorder_hint = 0x7f0a0291;

    public static int music_playlist_detail_root = 0x7f0a0292;

    public static int music_playlist_empty = 0x7f0a0293;

    public static int music_playlist_fab = 0x7f0a0294;

    public static int music_playlist_list_root = 0x7f0a0295;

    public static int music_playlist_meta = 0x7f0a0296;

    public static int music_playlist_name = 0x7f0a0297;

    public static int music_playlist_owner = 0x7f0a0298;

    public static int music_playlist_play_all = 0x7f0a0299;

    public static int music_playlist_progress = 0x7f0a029a;

    public static int music_playlist_recycler = 0x7f0a029b;

    public static int music_playlist_shuffle = 0x7f0a029c;

    public static int music_playlist_track_list = 0x7f0a029d;

    public static int music_playlist_tracks_empty = 0x7f0a029e;

    public static int music_prev = 0x7f0a029f;

    public static int music_progress = 0x7f0a02a0;

    public static int music_repeat = 0x7f0a02a1;

    public static int music_search_empty = 0x7f0a02a2;

    public static int music_search_input = 0x7f0a02a3;

    public static int music_search_layout = 0x7f0a02a4;

    public static int music_shell_root = 0x7f0a02a5;

    public static int music_shuffle = 0x7f0a02a6;

    public static int music_stop = 0x7f0a02a7;

    public static int music_time_duration = 0x7f0a02a8;

    public static int music_time_elapsed = 0x7f0a02a9;

    public static int music_track_duration = 0x7f0a02aa;

    public static int music_track_favorite = 0x7f0a02ab;

    public static int music_track_index = 0x7f0a02ac;

    public static int music_track_list = 0x7f0a02ad;

    public static int music_track_playlist = 0x7f0a02ae;

    public static int music_track_sub = 0x7f0a02af;

    public static int music_track_title = 0x7f0a02b0;

    public static int my_request_cancel = 0x7f0a02b1;

    public static int my_request_date = 0x7f0a02b2;

    public static int my_request_status = 0x7f0a02b3;

    public static int my_request_title = 0x7f0a02b4;

    public static int my_request_watch = 0x7f0a02b5;

    public static int my_requests_empty = 0x7f0a02b6;

    public static int my_requests_list = 0x7f0a02b7;

    public static int my_requests_progress = 0x7f0a02b8;

    public static int my_requests_refresh = 0x7f0a02b9;

    public static int my_requests_root = 0x7f0a02ba;

    public static int placeholder_root = 0x7f0a02f4;

    public static int player_root = 0x7f0a02f5;

    public static int player_toolbar = 0x7f0a02f6;

    public static int player_view = 0x7f0a02f7;

    public static int playlist_picker_create = 0x7f0a02f8;

    public static int playlist_picker_empty = 0x7f0a02f9;

    public static int playlist_picker_list = 0x7f0a02fa;

    public static int playlist_picker_progress = 0x7f0a02fb;

    public static int recycler_continue = 0x7f0a0306;

    public static int recycler_last_added = 0x7f0a0307;

    public static int section_continue = 0x7f0a0325;

    public static int section_continue_header = 0x7f0a0326;

    public static int section_last_added = 0x7f0a0327;

    public static int section_last_added_header = 0x7f0a0328;

    public static int sheet_btn_cast = 0x7f0a0330;

    public static int sheet_btn_play = 0x7f0a0331;

    public static int sheet_btn_remote = 0x7f0a0332;

    public static int sheet_cast_route = 0x7f0a0333;

    public static int sheet_description = 0x7f0a0334;

    public static int sheet_meta = 0x7f0a0335;

    public static int sheet_poster = 0x7f0a0336;

    public static int sheet_title = 0x7f0a0337;

    public static int sheet_unavailable = 0x7f0a0338;

    public static int tile_account = 0x7f0a0389;

    public static int tile_films = 0x7f0a038a;

    public static int tile_live = 0x7f0a038b;

    public static int toolbar = 0x7f0a0392;

    public static int top10_poster = 0x7f0a0396;

    public static int top10_rank = 0x7f0a0397;

    public static int top10_title = 0x7f0a0398;

    public static int top10_year = 0x7f0a0399;
  }

  public static final class layout {
    private layout() {}

    public static int activity_account = 0x7f0d001c;

    public static int activity_admin_requests = 0x7f0d001d;

    public static int activity_admin_users = 0x7f0d001e;

    public static int activity_cast_remote = 0x7f0d001f;

    public static int activity_collection_movies = 0x7f0d0020;

    public static int activity_films = 0x7f0d0021;

    public static int activity_hub = 0x7f0d0022;

    public static int activity_live = 0x7f0d0023;

    public static int activity_login = 0x7f0d0024;

    public static int activity_main = 0x7f0d0025;

    public static int activity_music_artist = 0x7f0d0026;

    public static int activity_music_browse = 0x7f0d0027;

    public static int activity_music_category = 0x7f0d0028;

    public static int activity_music_favorites = 0x7f0d0029;

    public static int activity_music_playlist_detail = 0x7f0d002a;

    public static int activity_music_playlist_list = 0x7f0d002b;

    public static int activity_music_shell = 0x7f0d002c;

    public static int activity_my_requests = 0x7f0d002d;

    public static int activity_placeholder = 0x7f0d002e;

    public static int activity_player = 0x7f0d002f;

    public static int bottom_sheet_movie_actions = 0x7f0d0030;

    public static int bottom_sheet_music_playlist_picker = 0x7f0d0031;

    public static int dialog_admin_user_edit = 0x7f0d0048;

    public static int dialog_change_password = 0x7f0d0049;

    public static int dialog_create_user = 0x7f0d004a;

    public static int dialog_movie_request = 0x7f0d004b;

    public static int dialog_music_playlist_create = 0x7f0d004c;

    public static int include_genre_section = 0x7f0d0059;

    public static int include_music_cast_route = 0x7f0d005a;

    public static int include_music_player_bar = 0x7f0d005b;

    public static int item_admin_music_playlist = 0x7f0d005c;

    public static int item_admin_request = 0x7f0d005d;

    public static int item_admin_user = 0x7f0d005e;

    public static int item_live_stream = 0x7f0d005f;

    public static int item_movie = 0x7f0d0060;

    public static int item_music_artist = 0x7f0d0061;

    public static int item_music_category = 0x7f0d0062;

    public static int item_music_playlist = 0x7f0d0063;

    public static int item_music_track = 0x7f0d0064;

    public static int item_my_request = 0x7f0d0065;

    public static int item_streaming_card = 0x7f0d0066;

    public static int item_top10 = 0x7f0d0067;

    public static int menu_account_action = 0x7f0d0085;
  }

  public static final class menu {
    private menu() {}

    public static int menu_films = 0x7f0f0000;

    public static int menu_toolbar_home = 0x7f0f0001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_round = 0x7f100001;
  }

  public static final class string {
    private string() {}

    public static int account_admin_update_app = 0x7f13001b;

    public static int account_app_version = 0x7f13001c;

    public static int account_change_password_button = 0x7f13001d;

    public static int account_change_password_empty_current = 0x7f13001e;

    public static int account_change_password_empty_new = 0x7f13001f;

    public static int account_change_password_hint_confirm = 0x7f130020;

    public static int account_change_password_hint_current = 0x7f130021;

    public static int account_change_password_hint_new = 0x7f130022;

    public static int account_change_password_mismatch = 0x7f130023;

    public static int account_change_password_save = 0x7f130024;

    public static int account_change_password_success = 0x7f130025;

    public static int account_change_password_title = 0x7f130026;

    public static int account_change_password_too_short = 0x7f130027;

    public static int account_create_user_button = 0x7f130028;

    public static int account_create_user_email_hint = 0x7f130029;

    public static int account_create_user_email_required = 0x7f13002a;

    public static int account_create_user_password_hint = 0x7f13002b;

    public static int account_create_user_password_required = 0x7f13002c;

    public static int account_create_user_save = 0x7f13002d;

    public static int account_create_user_success = 0x7f13002e;

    public static int account_create_user_title = 0x7f13002f;

    public static int account_create_user_username_hint = 0x7f130030;

    public static int account_create_user_username_required = 0x7f130031;

    public static int account_logout_all_confirm_message = 0x7f130032;

    public static int account_logout_all_confirm_title = 0x7f130033;

    public static int account_logout_all_devices = 0x7f130034;

    public static int account_manage_requests_button = 0x7f130035;

    public static int account_manage_users_button = 0x7f130036;

    public static int account_my_requests_button = 0x7f130037;

    public static int account_session_info = 0x7f130038;

    public static int account_session_unknown = 0x7f130039;

    public static int admin_music_playlist_hidden = 0x7f13003a;

    public static int admin_music_playlist_hide = 0x7f13003b;

    public static int admin_music_playlist_show = 0x7f13003c;

    public static int admin_music_playlist_visible = 0x7f13003d;

    public static int admin_music_playlists = 0x7f13003e;

    public static int admin_requests_delete = 0x7f13003f;

    public static int admin_requests_delete_confirm = 0x7f130040;

    public static int admin_requests_delete_success = 0x7f130041;

    public static int admin_requests_mark_added = 0x7f130042;

    public static int admin_requests_mark_unavailable = 0x7f130043;

    public static int admin_requests_status_confirm = 0x7f130044;

    public static int admin_requests_status_count = 0x7f130045;

    public static int admin_requests_title = 0x7f130046;

    public static int admin_users_delete = 0x7f130047;

    public static int admin_users_delete_confirm = 0x7f130048;

    public static int admin_users_edit = 0x7f130049;

    public static int admin_users_edit_title = 0x7f13004a;

    public static int admin_users_err_cannot_delete_self = 0x7f13004b;

    public static int admin_users_err_last_admin_delete = 0x7f13004c;

    public static int admin_users_err_last_admin_demote = 0x7f13004d;

    public static int admin_users_is_admin = 0x7f13004e;

    public static int admin_users_loading = 0x7f13004f;

    public static int admin_users_new = 0x7f130050;

    public static int admin_users_new_password_optional = 0x7f130051;

    public static int admin_users_only_admin = 0x7f130052;

    public static int admin_users_search = 0x7f130053;

    public static int admin_users_search_hint = 0x7f130054;

    public static int admin_users_title = 0x7f130055;

    public static int app_name = 0x7f130057;

    public static int app_update_download_button = 0x7f130058;

    public static int app_update_download_desc = 0x7f130059;

    public static int app_update_download_failed = 0x7f13005a;

    public static int app_update_download_ready_hint = 0x7f13005b;

    public static int app_update_download_ready_toast = 0x7f13005c;

    public static int app_update_download_started = 0x7f13005d;

    public static int app_update_download_title = 0x7f13005e;

    public static int app_update_install_button = 0x7f13005f;

    public static int app_update_install_failed = 0x7f130060;

    public static int app_update_install_permission = 0x7f130061;

    public static int app_update_notification_action = 0x7f130062;

    public static int app_update_notification_channel = 0x7f130063;

    public static int app_update_ready_big_text = 0x7f130064;

    public static int app_update_ready_text = 0x7f130065;

    public static int app_update_ready_title = 0x7f130066;

    public static int app_update_title = 0x7f130067;

    public static int cast_remote_back_10 = 0x7f130092;

    public static int cast_remote_forward_10 = 0x7f130093;

    public static int cast_remote_no_media = 0x7f130094;

    public static int cast_remote_pause = 0x7f130095;

    public static int cast_remote_play = 0x7f130096;

    public static int cast_remote_sub_disabled = 0x7f130097;

    public static int cast_remote_sub_enabled = 0x7f130098;

    public static int cast_remote_sub_off = 0x7f130099;

    public static int cast_remote_sub_on = 0x7f13009a;

    public static int cast_remote_sub_unavailable = 0x7f13009b;

    public static int cast_remote_title = 0x7f13009c;

    public static int cast_remote_volume = 0x7f13009d;

    public static int cast_remote_volume_down = 0x7f13009e;

    public static int cast_remote_volume_percent = 0x7f13009f;

    public static int cast_remote_volume_up = 0x7f1300a0;

    public static int collection_empty = 0x7f1300b5;

    public static int error_generic = 0x7f130243;

    public static int films_badge_movie = 0x7f130114;

    public static int films_cached_loading_hint = 0x7f130115;

    public static int films_category_heading = 0x7f130116;

    public static int films_content_today = 0x7f130117;

    public static int films_empty = 0x7f130118;

    public static int films_empty_kids = 0x7f130119;

    public static int films_empty_search = 0x7f13011a;

    public static int films_kids_heading = 0x7f13011b;

    public static int films_last_added = 0x7f13011c;

    public static int films_load_error = 0x7f13011d;

    public static int films_load_error_cached = 0x7f13011e;

    public static int films_retry = 0x7f13011f;

    public static int films_top10_big = 0x7f130120;

    public static int hub_films = 0x7f130122;

    public static int hub_films_desc = 0x7f130123;

    public static int hub_music = 0x7f130124;

    public static int hub_music_desc = 0x7f130125;

    public static int hub_series = 0x7f130126;

    public static int hub_series_badge = 0x7f130127;

    public static int hub_subtitle = 0x7f130128;

    public static int hub_title = 0x7f130129;

    public static int live_empty = 0x7f13012d;

    public static int live_load_error = 0x7f13012e;

    public static int live_load_timeout = 0x7f13012f;

    public static int live_no_url = 0x7f130130;

    public static int live_stream_badge = 0x7f130131;

    public static int live_watch_button = 0x7f130132;

    public static int live_wip_message = 0x7f130133;

    public static int live_wip_title = 0x7f130134;

    public static int login_brand = 0x7f130135;

    public static int login_button = 0x7f130136;

    public static int login_error_empty = 0x7f130137;

    public static int login_password_hint = 0x7f130138;

    public static int login_remember_credentials = 0x7f130139;

    public static int login_title = 0x7f13013a;

    public static int login_username_hint_user = 0x7f13013b;

    public static int main_logout = 0x7f13014d;

    public static int main_welcome = 0x7f13014e;

    public static int menu_account = 0x7f13016c;

    public static int menu_films = 0x7f13016d;

    public static int menu_home = 0x7f13016e;

    public static int menu_kids_mode_off = 0x7f13016f;

    public static int menu_kids_mode_on = 0x7f130170;

    public static int menu_live = 0x7f130171;

    public static int menu_movie_request = 0x7f130172;

    public static int movie_action_cast = 0x7f130173;

    public static int movie_action_play = 0x7f130174;

    public static int movie_action_remote = 0x7f130175;

    public static int movie_cast_connected = 0x7f130176;

    public static int movie_cast_pick_device = 0x7f130177;

    public static int movie_cast_unavailable = 0x7f130178;

    public static int movie_request_dialog_message = 0x7f130179;

    public static int movie_request_dialog_title = 0x7f13017a;

    public static int movie_request_error = 0x7f13017b;

    public static int movie_request_send = 0x7f13017c;

    public static int movie_request_success = 0x7f13017d;

    public static int movie_request_title_helper = 0x7f13017e;

    public static int movie_request_title_hint = 0x7f13017f;

    public static int movie_request_title_required = 0x7f130180;

    public static int movie_request_year_helper = 0x7f130181;

    public static int movie_request_year_hint = 0x7f130182;

    public static int movie_request_year_invalid = 0x7f130183;

    public static int movie_stream_unavailable = 0x7f130184;

    public static int music_artists_heading = 0x7f1301e9;

    public static int music_cast_connect_first = 0x7f1301ea;

    public static int music_cast_empty = 0x7f1301eb;

    public static int music_cast_favorites = 0x7f1301ec;

    public static int music_cast_playlist = 0x7f1301ed;

    public static int music_cast_started = 0x7f1301ee;

    public static int music_cast_unavailable = 0x7f1301ef;

    public static int music_category_pick = 0x7f1301f0;

    public static int music_category_tap = 0x7f1301f1;

    public static int music_empty_category = 0x7f1301f2;

    public static int music_favorite_add = 0x7f1301f3;

    public static int music_favorite_remove = 0x7f1301f4;

    public static int music_favorite_toggle = 0x7f1301f5;

    public static int music_favorites = 0x7f1301f6;

    public static int music_favorites_card_hint = 0x7f1301f7;

    public static int music_favorites_empty = 0x7f1301f8;

    public static int music_favorites_subtitle = 0x7f1301f9;

    public static int music_my_playlists = 0x7f1301fa;

    public static int music_my_playlists_empty = 0x7f1301fb;

    public static int music_my_playlists_hint = 0x7f1301fc;

    public static int music_next = 0x7f1301fd;

    public static int music_notification_channel = 0x7f1301fe;

    public static int music_notification_channel_desc = 0x7f1301ff;

    public static int music_notification_loading = 0x7f130200;

    public static int music_notification_permission_hint = 0x7f130201;

    public static int music_now_playing_label = 0x7f130202;

    public static int music_play_all = 0x7f130203;

    public static int music_play_pause = 0x7f130204;

    public static int music_playback_error = 0x7f130205;

    public static int music_playlist_add_track = 0x7f130206;

    public static int music_playlist_added = 0x7f130207;

    public static int music_playlist_by_user = 0x7f130208;

    public static int music_playlist_create = 0x7f130209;

    public static int music_playlist_delete = 0x7f13020a;

    public static int music_playlist_delete_confirm = 0x7f13020b;

    public static int music_playlist_name_hint = 0x7f13020c;

    public static int music_playlist_name_required = 0x7f13020d;

    public static int music_playlist_pick_title = 0x7f13020e;

    public static int music_playlist_private = 0x7f13020f;

    public static int music_playlist_public_hint = 0x7f130210;

    public static int music_playlist_public_title = 0x7f130211;

    public static int music_playlist_reorder_hint = 0x7f130212;

    public static int music_playlist_saved = 0x7f130213;

    public static int music_playlist_tracks_empty = 0x7f130214;

    public static int music_playlists = 0x7f130215;

    public static int music_playlists_empty = 0x7f130216;

    public static int music_playlists_public_hint = 0x7f130217;

    public static int music_prev = 0x7f130218;

    public static int music_repeat = 0x7f130219;

    public static int music_search_empty = 0x7f13021a;

    public static int music_search_hint = 0x7f13021b;

    public static int music_search_min = 0x7f13021c;

    public static int music_seek = 0x7f13021d;

    public static int music_shuffle = 0x7f13021e;

    public static int music_shuffle_artist = 0x7f13021f;

    public static int music_shuffle_subtitle = 0x7f130220;

    public static int music_stop = 0x7f130221;

    public static int music_title = 0x7f130222;

    public static int music_track_count = 0x7f130223;

    public static int music_tracks_heading = 0x7f130224;

    public static int my_requests_cancel = 0x7f130225;

    public static int my_requests_cancel_confirm = 0x7f130226;

    public static int my_requests_empty = 0x7f130227;

    public static int my_requests_empty_title = 0x7f130228;

    public static int my_requests_movie_not_found = 0x7f130229;

    public static int my_requests_status_added = 0x7f13022a;

    public static int my_requests_status_cancelled = 0x7f13022b;

    public static int my_requests_status_open = 0x7f13022c;

    public static int my_requests_status_unavailable = 0x7f13022d;

    public static int my_requests_title = 0x7f13022e;

    public static int my_requests_watch = 0x7f13022f;

    public static int placeholder_content = 0x7f130237;

    public static int player_error_generic = 0x7f130238;

    public static int player_subtitle_nl_ready = 0x7f130239;

    public static int screen_account = 0x7f13023a;

    public static int screen_films = 0x7f13023b;

    public static int screen_live = 0x7f13023c;

    public static int search_films = 0x7f13023d;

    public static int session_expired_message = 0x7f130242;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_Media = 0x7f140077;

    public static int MediaHubCard = 0x7f14015e;

    public static int MediaListCard = 0x7f14015f;

    public static int TextAppearance_Media = 0x7f14027e;

    public static int TextAppearance_Media_Body = 0x7f14027f;

    public static int TextAppearance_Media_CardSubtitle = 0x7f140280;

    public static int TextAppearance_Media_CardTitle = 0x7f140281;

    public static int TextAppearance_Media_Hero = 0x7f140282;

    public static int TextAppearance_Media_Section = 0x7f140283;

    public static int Theme_Media = 0x7f1402f9;

    public static int Theme_Media_AlertDialog = 0x7f1402fa;

    public static int Theme_Media_BottomSheet = 0x7f1402fb;

    public static int Theme_Media_Launch = 0x7f1402fc;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f160000;

    public static int data_extraction_rules = 0x7f160001;

    public static int file_paths = 0x7f160002;
  }
}
