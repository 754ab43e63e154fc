package leap.droidcord;

/**
 * Wrapper for resource IDs.
 */
public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int pref_example_list_titles = 0x7f010000;
        public static int pref_example_list_values = 0x7f010001;
        public static int pref_sync_frequency_titles = 0x7f010002;
        public static int pref_sync_frequency_values = 0x7f010003;
        public static int send_token_as = 0x7f010004;
    }

    public static final class color {
        private color() {
        }

        public static int embed_background = 0x7f020000;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int activity_horizontal_margin = 0x7f030000;
        public static int activity_vertical_margin = 0x7f030001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int add = 0x7f040000;
        public static int add_friend = 0x7f040001;
        public static int attachment_file_background = 0x7f040002;
        public static int audio_player_background = 0x7f040003;
        public static int bubble_recv = 0x7f040004;
        public static int bubble_sent = 0x7f040005;
        public static int button = 0x7f040006;
        public static int buttonoff = 0x7f040007;
        public static int delet_friend = 0x7f040008;
        public static int direct = 0x7f040009;
        public static int embed_background = 0x7f04000a;
        public static int friend_send = 0x7f04000b;
        public static int ic_action_channel = 0x7f04000c;
        public static int ic_action_user = 0x7f04000d;
        public static int ic_action_vc = 0x7f04000e;
        public static int ic_btn_close_panel = 0x7f04000f;
        public static int ic_launcher = 0x7f040010;
        public static int ic_stat_droidcord = 0x7f040011;
        public static int ic_tab_channel = 0x7f040012;
        public static int ic_tab_channel_selected = 0x7f040013;
        public static int ic_tab_channel_unselected = 0x7f040014;
        public static int main_search_button = 0x7f040015;
        public static int main_search_field = 0x7f040016;
        public static int member_gamepad = 0x7f040017;
        public static int members = 0x7f040018;
        public static int members_active = 0x7f040019;
        public static int members_active_no = 0x7f04001a;
        public static int menu = 0x7f04001b;
        public static int pinned_item_background = 0x7f04001c;
        public static int servers = 0x7f04001d;
        public static int settings = 0x7f04001e;
    }

    public static final class id {
        private id() {
        }

        public static int api_url = 0x7f050000;
        public static int app_sound_button = 0x7f050001;
        public static int attach_audio_button = 0x7f050002;
        public static int attach_camera_button = 0x7f050003;
        public static int attach_file_button = 0x7f050004;
        public static int attach_image_button = 0x7f050005;
        public static int attach_sounds_button = 0x7f050006;
        public static int attach_video_button = 0x7f050007;
        public static int attachment_icon = 0x7f050008;
        public static int attachment_image = 0x7f050009;
        public static int attachment_progress = 0x7f05000a;
        public static int attachment_save = 0x7f05000b;
        public static int audio_attachment_icon = 0x7f05000c;
        public static int audio_attachment_meta = 0x7f05000d;
        public static int audio_attachment_name = 0x7f05000e;
        public static int audio_play_button = 0x7f05000f;
        public static int audio_seekbar = 0x7f050010;
        public static int audio_time = 0x7f050011;
        public static int audio_volume_icon = 0x7f050012;
        public static int cancel_reply = 0x7f050013;
        public static int cdn_url = 0x7f050014;
        public static int channel_item_name = 0x7f050015;
        public static int direct_messages = 0x7f050016;
        public static int dm_chat_hint = 0x7f050017;
        public static int dm_chat_tab = 0x7f050018;
        public static int dm_friend_add = 0x7f050019;
        public static int dm_friend_delete = 0x7f05001a;
        public static int dm_friend_pending = 0x7f05001b;
        public static int dm_item_icon = 0x7f05001c;
        public static int dm_item_name = 0x7f05001d;
        public static int dm_item_status = 0x7f05001e;
        public static int dm_overview_activity_icon = 0x7f05001f;
        public static int dm_overview_activity_row = 0x7f050020;
        public static int dm_overview_activity_text = 0x7f050021;
        public static int dm_overview_bio = 0x7f050022;
        public static int dm_overview_friend_buttons = 0x7f050023;
        public static int dm_overview_icon = 0x7f050024;
        public static int dm_overview_meta = 0x7f050025;
        public static int dm_overview_name = 0x7f050026;
        public static int dm_overview_presence = 0x7f050027;
        public static int dm_overview_presence_row = 0x7f050028;
        public static int dm_overview_presence_text = 0x7f050029;
        public static int dm_overview_tab = 0x7f05002a;
        public static int dm_status = 0x7f05002b;
        public static int dm_tab = 0x7f05002c;
        public static int embed = 0x7f05002d;
        public static int embed_author = 0x7f05002e;
        public static int embed_color = 0x7f05002f;
        public static int embed_content = 0x7f050030;
        public static int embed_icon = 0x7f050031;
        public static int embed_image = 0x7f050032;
        public static int embed_site_name = 0x7f050033;
        public static int embed_title = 0x7f050034;
        public static int embed_video = 0x7f050035;
        public static int file_attachment_icon = 0x7f050036;
        public static int file_attachment_meta = 0x7f050037;
        public static int file_attachment_name = 0x7f050038;
        public static int gateway_url = 0x7f050039;
        public static int guild_channels = 0x7f05003a;
        public static int guild_channels_empty = 0x7f05003b;
        public static int guild_channels_tab = 0x7f05003c;
        public static int guild_item_icon = 0x7f05003d;
        public static int guild_item_name = 0x7f05003e;
        public static int guild_member_activity_icon = 0x7f05003f;
        public static int guild_member_icon = 0x7f050040;
        public static int guild_member_name = 0x7f050041;
        public static int guild_member_presence = 0x7f050042;
        public static int guild_member_secondary = 0x7f050043;
        public static int guild_members = 0x7f050044;
        public static int guild_members_empty = 0x7f050045;
        public static int guild_members_tab = 0x7f050046;
        public static int guild_menu_channel_name = 0x7f050047;
        public static int guild_overview_icon = 0x7f050048;
        public static int guild_overview_meta = 0x7f050049;
        public static int guild_overview_name = 0x7f05004a;
        public static int guild_overview_tab = 0x7f05004b;
        public static int image_webview = 0x7f05004c;
        public static int login_button = 0x7f05004d;
        public static int login_form = 0x7f05004e;
        public static int message = 0x7f05004f;
        public static int messages = 0x7f050050;
        public static int msg_attachments = 0x7f050051;
        public static int msg_author = 0x7f050052;
        public static int msg_avatar = 0x7f050053;
        public static int msg_body = 0x7f050054;
        public static int msg_composer = 0x7f050055;
        public static int msg_content = 0x7f050056;
        public static int msg_counter = 0x7f050057;
        public static int msg_menu = 0x7f050058;
        public static int msg_metadata = 0x7f050059;
        public static int msg_reply = 0x7f05005a;
        public static int msg_send = 0x7f05005b;
        public static int msg_spacer_left = 0x7f05005c;
        public static int msg_spacer_right = 0x7f05005d;
        public static int msg_timestamp = 0x7f05005e;
        public static int record_audio_cancel = 0x7f05005f;
        public static int record_audio_send = 0x7f050060;
        public static int record_audio_status = 0x7f050061;
        public static int record_audio_toggle = 0x7f050062;
        public static int reply_author = 0x7f050063;
        public static int reply_avatar = 0x7f050064;
        public static int reply_content = 0x7f050065;
        public static int reply_panel = 0x7f050066;
        public static int reply_to = 0x7f050067;
        public static int send_token_as = 0x7f050068;
        public static int server_search_bar = 0x7f050069;
        public static int server_search_button = 0x7f05006a;
        public static int server_search_input = 0x7f05006b;
        public static int server_status = 0x7f05006c;
        public static int server_tab = 0x7f05006d;
        public static int servers = 0x7f05006e;
        public static int settings_tab = 0x7f05006f;
        public static int status = 0x7f050070;
        public static int status_text = 0x7f050071;
        public static int status_timestamp = 0x7f050072;
        public static int tab_indicator_icon = 0x7f050073;
        public static int tab_indicator_title = 0x7f050074;
        public static int token = 0x7f050075;
        public static int use_gateway = 0x7f050076;
        public static int viewer_save = 0x7f050077;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_chat = 0x7f060000;
        public static int activity_direct_message_menu = 0x7f060001;
        public static int activity_guild_menu = 0x7f060002;
        public static int activity_image_viewer = 0x7f060003;
        public static int activity_login = 0x7f060004;
        public static int activity_main = 0x7f060005;
        public static int app_sound_message_item = 0x7f060006;
        public static int attachment_file_item = 0x7f060007;
        public static int attachment_item = 0x7f060008;
        public static int audio_attachment_item = 0x7f060009;
        public static int channel_list_item = 0x7f06000a;
        public static int chat_attachment_menu = 0x7f06000b;
        public static int chat_record_audio_dialog = 0x7f06000c;
        public static int dm_list_item = 0x7f06000d;
        public static int embed = 0x7f06000e;
        public static int guild_list_item = 0x7f06000f;
        public static int guild_menu_channel_item = 0x7f060010;
        public static int guild_menu_member_item = 0x7f060011;
        public static int message = 0x7f060012;
        public static int tab_indicator = 0x7f060013;
    }

    public static final class string {
        private string() {
        }

        public static int about_discroto_description = 0x7f070000;
        public static int about_discroto_summary = 0x7f070001;
        public static int about_discroto_title = 0x7f070002;
        public static int action_copy = 0x7f070003;
        public static int action_delete = 0x7f070004;
        public static int action_pin_to_top = 0x7f070005;
        public static int api_url = 0x7f070006;
        public static int api_url_default = 0x7f070007;
        public static int app_name = 0x7f070008;
        public static int attachment_add_audio = 0x7f070009;
        public static int attachment_add_file = 0x7f07000a;
        public static int attachment_camera = 0x7f07000b;
        public static int attachment_camera_soon = 0x7f07000c;
        public static int attachment_image = 0x7f07000d;
        public static int attachment_link = 0x7f07000e;
        public static int attachment_link_soon = 0x7f07000f;
        public static int attachment_menu_title = 0x7f070010;
        public static int attachment_sounds = 0x7f070011;
        public static int attachment_video = 0x7f070012;
        public static int audio_playback_toggle = 0x7f070013;
        public static int audio_record_cancel = 0x7f070014;
        public static int audio_record_finished = 0x7f070015;
        public static int audio_record_ready = 0x7f070016;
        public static int audio_record_recording = 0x7f070017;
        public static int audio_record_send = 0x7f070018;
        public static int audio_record_start = 0x7f070019;
        public static int audio_record_stop = 0x7f07001a;
        public static int audio_record_title = 0x7f07001b;
        public static int cdn_url = 0x7f07001c;
        public static int cdn_url_default = 0x7f07001d;
        public static int chat_more = 0x7f07001e;
        public static int choose_audio = 0x7f07001f;
        public static int choose_file_manager = 0x7f070020;
        public static int choose_image = 0x7f070021;
        public static int choose_video = 0x7f070022;
        public static int direct_messages_cache_notice = 0x7f070023;
        public static int direct_messages_error_restricted_proxy = 0x7f070024;
        public static int dm_activity_none = 0x7f070025;
        public static int dm_activity_playing = 0x7f070026;
        public static int dm_overview_group = 0x7f070027;
        public static int dm_overview_hint = 0x7f070028;
        public static int dm_overview_username = 0x7f070029;
        public static int dm_presence_dnd = 0x7f07002a;
        public static int dm_presence_idle = 0x7f07002b;
        public static int dm_presence_offline = 0x7f07002c;
        public static int dm_presence_online = 0x7f07002d;
        public static int dm_presence_unknown = 0x7f07002e;
        public static int dm_tab_chat = 0x7f07002f;
        public static int error_audio_playback = 0x7f070030;
        public static int error_audio_recording = 0x7f070031;
        public static int error_audio_recording_start = 0x7f070032;
        public static int error_audio_recording_stop = 0x7f070033;
        public static int error_dm_not_found = 0x7f070034;
        public static int error_field_required = 0x7f070035;
        public static int error_file_open = 0x7f070036;
        public static int error_file_too_large = 0x7f070037;
        public static int error_friend_request_captcha = 0x7f070038;
        public static int error_friend_request_discriminator = 0x7f070039;
        public static int error_friend_request_generic = 0x7f07003a;
        public static int error_friend_request_proxy = 0x7f07003b;
        public static int error_friend_request_restricted = 0x7f07003c;
        public static int error_friend_search_ambiguous = 0x7f07003d;
        public static int error_friend_search_empty = 0x7f07003e;
        public static int error_friend_search_loaded_only = 0x7f07003f;
        public static int error_friend_search_loading = 0x7f070040;
        public static int error_friend_search_not_found = 0x7f070041;
        public static int error_guild_not_found = 0x7f070042;
        public static int error_loading_channels = 0x7f070043;
        public static int error_loading_members = 0x7f070044;
        public static int error_no_audio_picker = 0x7f070045;
        public static int error_no_file_manager = 0x7f070046;
        public static int error_no_sounds = 0x7f070047;
        public static int error_sound_playback = 0x7f070048;
        public static int friend_delete_confirm_msg = 0x7f070049;
        public static int friend_delete_confirm_title = 0x7f07004a;
        public static int friend_request_sent = 0x7f07004b;
        public static int friend_search_hint = 0x7f07004c;
        public static int gateway_url = 0x7f07004d;
        public static int gateway_url_default = 0x7f07004e;
        public static int guild_empty_channels = 0x7f07004f;
        public static int guild_empty_members = 0x7f070050;
        public static int guild_loading_channels = 0x7f070051;
        public static int guild_loading_members = 0x7f070052;
        public static int guild_member_default_status = 0x7f070053;
        public static int guild_overview_channels_only = 0x7f070054;
        public static int guild_overview_counts = 0x7f070055;
        public static int guild_overview_hint = 0x7f070056;
        public static int guild_overview_members_only = 0x7f070057;
        public static int guild_tab_channels = 0x7f070058;
        public static int guild_tab_members = 0x7f070059;
        public static int guilds_cache_notice = 0x7f07005a;
        public static int guilds_error_restricted_proxy = 0x7f07005b;
        public static int item_pinned_to_top = 0x7f07005c;
        public static int login = 0x7f07005d;
        public static int message_actions_title = 0x7f07005e;
        public static int msg_composer_hint = 0x7f07005f;
        public static int msg_copied = 0x7f070060;
        public static int open_attachment_menu = 0x7f070061;
        public static int pref_default_display_name = 0x7f070062;
        public static int pref_description_social_recommendations = 0x7f070063;
        public static int pref_header_data_sync = 0x7f070064;
        public static int pref_header_general = 0x7f070065;
        public static int pref_header_notifications = 0x7f070066;
        public static int pref_ringtone_silent = 0x7f070067;
        public static int pref_title_add_friends_to_messages = 0x7f070068;
        public static int pref_title_display_name = 0x7f070069;
        public static int pref_title_new_message_notifications = 0x7f07006a;
        public static int pref_title_ringtone = 0x7f07006b;
        public static int pref_title_social_recommendations = 0x7f07006c;
        public static int pref_title_sync_frequency = 0x7f07006d;
        public static int pref_title_system_sync_settings = 0x7f07006e;
        public static int pref_title_vibrate = 0x7f07006f;
        public static int proxy_warning = 0x7f070070;
        public static int reply_arrow = 0x7f070071;
        public static int reply_to = 0x7f070072;
        public static int send = 0x7f070073;
        public static int send_file = 0x7f070074;
        public static int send_image = 0x7f070075;
        public static int send_token_as = 0x7f070076;
        public static int sound_menu_title = 0x7f070077;
        public static int sound_message_default = 0x7f070078;
        public static int sound_message_meta = 0x7f070079;
        public static int sound_playback_toggle = 0x7f07007a;
        public static int title_activity_chat = 0x7f07007b;
        public static int title_activity_direct_message_menu = 0x7f07007c;
        public static int title_activity_guild_menu = 0x7f07007d;
        public static int title_activity_settings = 0x7f07007e;
        public static int token = 0x7f07007f;
        public static int token_info = 0x7f070080;
        public static int use_gateway = 0x7f070081;
    }

    public static final class style {
        private style() {
        }

        public static int AppBaseTheme = 0x7f080000;
        public static int AppBaseTheme_NoActionBar = 0x7f080001;
        public static int AppTheme = 0x7f080002;
        public static int AppTheme_NoActionBar = 0x7f080003;
    }

    public static final class xml {
        private xml() {
        }

        public static int pref_data_sync = 0x7f090000;
        public static int pref_general = 0x7f090001;
        public static int pref_headers = 0x7f090002;
        public static int pref_notification = 0x7f090003;
    }
}
