package com.zalvoza.app;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_arrow_back = 0x7f07006c;
    public static int ic_close = 0x7f070073;
    public static int ic_content_copy = 0x7f070074;
    public static int ic_content_paste = 0x7f070075;
    public static int ic_download = 0x7f070076;
    public static int ic_flash_off = 0x7f070077;
    public static int ic_flash_on = 0x7f070078;
    public static int ic_launcher_background = 0x7f070079;
    public static int ic_open_in_new = 0x7f07007a;
    public static int ic_photo_camera = 0x7f07007b;
    public static int ic_share = 0x7f07007c;
    public static int icon = 0x7f07007d;
  }
  public static final class id {
    private id() {}
    public static int glass_tag = 0x7f08006a;
    public static int jelly_x = 0x7f08007b;
    public static int jelly_y = 0x7f08007c;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
  }
  public static final class string {
    private string() {}
    public static int accessibility_desc = 0x7f0e001b;
    public static int action_allow_camera = 0x7f0e001c;
    public static int action_cancel = 0x7f0e001d;
    public static int action_choose_color = 0x7f0e001e;
    public static int action_clear = 0x7f0e001f;
    public static int action_clear_retry = 0x7f0e0020;
    public static int action_close_camera = 0x7f0e0021;
    public static int action_confirm = 0x7f0e0022;
    public static int action_copy = 0x7f0e0023;
    public static int action_custom_color = 0x7f0e0024;
    public static int action_done = 0x7f0e0025;
    public static int action_generate = 0x7f0e0026;
    public static int action_open_link = 0x7f0e0027;
    public static int action_open_settings = 0x7f0e0028;
    public static int action_paste = 0x7f0e0029;
    public static int action_pick_again = 0x7f0e002a;
    public static int action_preset_colors = 0x7f0e002b;
    public static int action_rescan = 0x7f0e002c;
    public static int action_save_image = 0x7f0e002d;
    public static int action_scan_from_photo = 0x7f0e002e;
    public static int action_share_image = 0x7f0e002f;
    public static int action_share_text = 0x7f0e0030;
    public static int action_torch_off = 0x7f0e0031;
    public static int action_torch_on = 0x7f0e0032;
    public static int cd_back = 0x7f0e003c;
    public static int cd_qr_image = 0x7f0e003d;
    public static int cd_selected_color = 0x7f0e003e;
    public static int error_empty = 0x7f0e0057;
    public static int error_generate_failed = 0x7f0e0058;
    public static int error_img_cannot_open = 0x7f0e0059;
    public static int error_img_not_found = 0x7f0e005a;
    public static int error_img_too_large = 0x7f0e005b;
    public static int error_img_unreadable = 0x7f0e005c;
    public static int error_too_long = 0x7f0e005d;
    public static int generate_color_hint = 0x7f0e0067;
    public static int generate_color_label = 0x7f0e0068;
    public static int generate_counter = 0x7f0e0069;
    public static int generate_dense_hint = 0x7f0e006a;
    public static int generate_input_hint = 0x7f0e006b;
    public static int generate_input_label = 0x7f0e006c;
    public static int generate_placeholder = 0x7f0e006d;
    public static int generate_save_hint_gallery = 0x7f0e006e;
    public static int generate_save_hint_legacy = 0x7f0e006f;
    public static int kind_other = 0x7f0e0072;
    public static int kind_text = 0x7f0e0073;
    public static int kind_web = 0x7f0e0074;
    public static int msg_camera_failed = 0x7f0e00b7;
    public static int msg_clipboard_empty = 0x7f0e00b8;
    public static int msg_copied = 0x7f0e00b9;
    public static int msg_copy_failed = 0x7f0e00ba;
    public static int msg_no_browser = 0x7f0e00bb;
    public static int msg_open_settings_failed = 0x7f0e00bc;
    public static int msg_photo_qr_not_found = 0x7f0e00bd;
    public static int msg_photo_qr_unreadable = 0x7f0e00be;
    public static int msg_photo_scan_failed = 0x7f0e00bf;
    public static int msg_save_failed = 0x7f0e00c0;
    public static int msg_saved_document = 0x7f0e00c1;
    public static int msg_saved_gallery = 0x7f0e00c2;
    public static int msg_share_failed = 0x7f0e00c3;
    public static int qr_color_current = 0x7f0e00c6;
    public static int qr_color_hex_label = 0x7f0e00c7;
    public static int qr_tab_generate = 0x7f0e00c8;
    public static int qr_tab_scan = 0x7f0e00c9;
    public static int result_host = 0x7f0e00cc;
    public static int result_other_note = 0x7f0e00cd;
    public static int result_userinfo_warning = 0x7f0e00ce;
    public static int result_web_note = 0x7f0e00cf;
    public static int scan_camera_desc = 0x7f0e00d0;
    public static int scan_camera_hint = 0x7f0e00d1;
    public static int scan_camera_title = 0x7f0e00d2;
    public static int scan_decoding_body = 0x7f0e00d3;
    public static int scan_decoding_title = 0x7f0e00d4;
    public static int scan_failed_title = 0x7f0e00d5;
    public static int scan_gallery_desc = 0x7f0e00d6;
    public static int scan_gallery_title = 0x7f0e00d7;
    public static int scan_no_camera = 0x7f0e00d8;
    public static int scan_permission_blocked_body = 0x7f0e00d9;
    public static int scan_permission_body = 0x7f0e00da;
    public static int scan_permission_title = 0x7f0e00db;
    public static int scan_photo_loading = 0x7f0e00dc;
    public static int share_image_title = 0x7f0e00df;
    public static int share_text_title = 0x7f0e00e0;
    public static int tool_qr_title = 0x7f0e00e8;
  }
  public static final class xml {
    private xml() {}
    public static int accessibility_config = 0x7f110000;
    public static int file_paths = 0x7f110001;
  }
}
