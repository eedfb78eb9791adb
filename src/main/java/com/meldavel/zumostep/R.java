package com.meldavel.zumostep;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f030002;
        public static int purple_200 = 0x7f030007;
        public static int purple_500 = 0x7f030008;
        public static int purple_700 = 0x7f030009;
        public static int teal_200 = 0x7f03000a;
        public static int teal_700 = 0x7f03000b;
        public static int white = 0x7f03000e;

        private color() {
        }
    }

    public static final class drawable {
        public static int alien_level_01 = 0x7f050001;
        public static int alien_level_02 = 0x7f050002;
        public static int alien_level_03 = 0x7f050003;
        public static int alien_level_04 = 0x7f050004;
        public static int alien_level_05 = 0x7f050005;
        public static int alien_level_06 = 0x7f050006;
        public static int alien_level_07 = 0x7f050007;
        public static int alien_level_08 = 0x7f050008;
        public static int alien_level_09 = 0x7f050009;
        public static int alien_level_10 = 0x7f05000a;
        public static int ic_launcher_background = 0x7f050011;
        public static int ic_launcher_foreground = 0x7f050012;
        public static int widget_background = 0x7f050020;
        public static int widget_preview_ring = 0x7f050021;
        public static int widget_refresh_indicator = 0x7f050022;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_image = 0x7f060078;
        public static int widget_refresh_progress = 0x7f060079;
        public static int widget_root = 0x7f06007a;

        private id() {
        }
    }

    public static final class layout {
        public static int zumo_step_widget = 0x7f080009;
        public static int zumo_step_widget_preview = 0x7f08000a;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0003;
        public static int avatar_title = 0x7f0a0004;
        public static int back = 0x7f0a0005;
        public static int best_streak = 0x7f0a0006;
        public static int cancel = 0x7f0a000e;
        public static int cd_avatar = 0x7f0a000f;
        public static int cd_back = 0x7f0a0010;
        public static int cd_collapse = 0x7f0a0011;
        public static int cd_expand = 0x7f0a0012;
        public static int cd_settings = 0x7f0a0013;
        public static int confirm = 0x7f0a0016;
        public static int daily_goal_reached = 0x7f0a0017;
        public static int day_di = 0x7f0a0018;
        public static int day_do = 0x7f0a0019;
        public static int day_fr = 0x7f0a001a;
        public static int day_mi = 0x7f0a001b;
        public static int day_mo = 0x7f0a001c;
        public static int day_sa = 0x7f0a001d;
        public static int day_so = 0x7f0a001e;
        public static int explanation_avatar_body = 0x7f0a0022;
        public static int explanation_avatar_title = 0x7f0a0023;
        public static int explanation_freeze_body = 0x7f0a0024;
        public static int explanation_freeze_title = 0x7f0a0025;
        public static int explanation_panel_summary = 0x7f0a0026;
        public static int explanation_panel_title = 0x7f0a0027;
        public static int explanation_streak_body = 0x7f0a0028;
        public static int explanation_streak_title = 0x7f0a0029;
        public static int explanation_xp_body = 0x7f0a002a;
        public static int explanation_xp_title = 0x7f0a002b;
        public static int freeze_slot_available = 0x7f0a002c;
        public static int freeze_slot_empty = 0x7f0a002d;
        public static int friend_avg_per_day = 0x7f0a002e;
        public static int friend_error_already_added = 0x7f0a002f;
        public static int friend_error_connection = 0x7f0a0030;
        public static int friend_error_not_found = 0x7f0a0031;
        public static int friend_error_self = 0x7f0a0032;
        public static int friend_offline_notice = 0x7f0a0033;
        public static int friend_remove = 0x7f0a0034;
        public static int friend_this_week = 0x7f0a0035;
        public static int friend_today = 0x7f0a0036;
        public static int friend_week_rolling = 0x7f0a0037;
        public static int friends_add_button = 0x7f0a0038;
        public static int friends_add_section = 0x7f0a0039;
        public static int friends_count = 0x7f0a003a;
        public static int friends_empty_desc = 0x7f0a003b;
        public static int friends_empty_title = 0x7f0a003c;
        public static int friends_title = 0x7f0a003d;
        public static int friends_username_placeholder = 0x7f0a003e;
        public static int friends_your_friends = 0x7f0a003f;
        public static int grant_permission = 0x7f0a0040;
        public static int language_de = 0x7f0a0043;
        public static int language_en = 0x7f0a0044;
        public static int level_label = 0x7f0a0045;
        public static int level_max_label = 0x7f0a0046;
        public static int max_level = 0x7f0a0089;
        public static int nav_friends = 0x7f0a008a;
        public static int nav_home = 0x7f0a008b;
        public static int nav_progress = 0x7f0a008c;
        public static int nav_settings = 0x7f0a008d;
        public static int profile_section = 0x7f0a0090;
        public static int profile_setting_up = 0x7f0a0091;
        public static int progress_title = 0x7f0a0092;
        public static int ranking_today = 0x7f0a0095;
        public static int ranking_week = 0x7f0a0096;
        public static int ranking_you_tag = 0x7f0a0097;
        public static int remaining_steps_today = 0x7f0a0098;
        public static int reward_daily_goal_desc = 0x7f0a0099;
        public static int reward_daily_goal_title = 0x7f0a009a;
        public static int reward_freeze_used_desc = 0x7f0a009b;
        public static int reward_freeze_used_detail = 0x7f0a009c;
        public static int reward_freeze_used_title = 0x7f0a009d;
        public static int reward_level_up_desc = 0x7f0a009e;
        public static int reward_level_up_detail = 0x7f0a009f;
        public static int reward_level_up_title = 0x7f0a00a0;
        public static int reward_streak_detail = 0x7f0a00a1;
        public static int reward_summary_desc = 0x7f0a00a2;
        public static int reward_summary_title = 0x7f0a00a3;
        public static int reward_weekly_goal_desc = 0x7f0a00a4;
        public static int reward_weekly_goal_detail = 0x7f0a00a5;
        public static int reward_weekly_goal_title = 0x7f0a00a6;
        public static int save = 0x7f0a00a7;
        public static int settings = 0x7f0a00a9;
        public static int settings_back_to_stepper = 0x7f0a00aa;
        public static int settings_daily_goal_prompt = 0x7f0a00ab;
        public static int settings_daily_goal_section = 0x7f0a00ac;
        public static int settings_dialog_title = 0x7f0a00ad;
        public static int settings_language_section = 0x7f0a00ae;
        public static int settings_manual_error = 0x7f0a00af;
        public static int settings_manual_hint = 0x7f0a00b0;
        public static int settings_title = 0x7f0a00b1;
        public static int share_zumo_button = 0x7f0a00b2;
        public static int share_zumo_description = 0x7f0a00b3;
        public static int share_zumo_heading = 0x7f0a00b4;
        public static int share_zumo_message = 0x7f0a00b5;
        public static int share_zumo_qr_description = 0x7f0a00b6;
        public static int steps_unit = 0x7f0a00bc;
        public static int streak_days = 0x7f0a00bd;
        public static int streak_days_short = 0x7f0a00be;
        public static int streak_freeze_title = 0x7f0a00bf;
        public static int streak_title = 0x7f0a00c0;
        public static int sys_version = 0x7f0a00c2;
        public static int this_week = 0x7f0a00c5;
        public static int today = 0x7f0a00c6;
        public static int today_steps_progress = 0x7f0a00c7;
        public static int update_button = 0x7f0a00ca;
        public static int update_check_button = 0x7f0a00cb;
        public static int update_check_current = 0x7f0a00cc;
        public static int update_check_manifest_error = 0x7f0a00cd;
        public static int update_check_network_error = 0x7f0a00ce;
        public static int update_checking = 0x7f0a00cf;
        public static int update_description = 0x7f0a00d0;
        public static int update_download_failed = 0x7f0a00d1;
        public static int update_downloading = 0x7f0a00d2;
        public static int update_heading = 0x7f0a00d3;
        public static int update_install_button = 0x7f0a00d4;
        public static int update_install_failed = 0x7f0a00d5;
        public static int update_permission_button = 0x7f0a00d6;
        public static int update_permission_description = 0x7f0a00d7;
        public static int update_ready = 0x7f0a00d8;
        public static int update_verification_failed = 0x7f0a00d9;
        public static int username_error_blocked = 0x7f0a00da;
        public static int username_error_connection = 0x7f0a00db;
        public static int username_error_invalid = 0x7f0a00dc;
        public static int username_error_taken = 0x7f0a00dd;
        public static int username_label = 0x7f0a00de;
        public static int weekly_steps_progress = 0x7f0a00df;
        public static int widget_app_settings = 0x7f0a00e0;
        public static int widget_as_of = 0x7f0a00e1;
        public static int widget_background_description = 0x7f0a00e2;
        public static int widget_background_granted = 0x7f0a00e3;
        public static int widget_background_rationale = 0x7f0a00e4;
        public static int widget_background_rationale_again = 0x7f0a00e5;
        public static int widget_background_title = 0x7f0a00e6;
        public static int widget_background_unavailable = 0x7f0a00e7;
        public static int widget_background_unsupported_detail = 0x7f0a00e8;
        public static int widget_description = 0x7f0a00e9;
        public static int widget_health_settings = 0x7f0a00ea;
        public static int widget_open_to_sync = 0x7f0a00eb;
        public static int widget_permission_denied = 0x7f0a00ec;
        public static int widget_permission_needed = 0x7f0a00ed;
        public static int widget_refresh_failed = 0x7f0a00ee;
        public static int widget_refreshing = 0x7f0a00ef;
        public static int widget_request_background = 0x7f0a00f0;
        public static int widget_request_steps = 0x7f0a00f1;
        public static int xp_progress = 0x7f0a00f2;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ZumoStep = 0x7f0b0009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int update_file_paths = 0x7f0d0002;
        public static int zumo_step_widget_info = 0x7f0d0003;

        private xml() {
        }
    }
}
