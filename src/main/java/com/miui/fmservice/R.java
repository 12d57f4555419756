package com.miui.fmservice;

public final class R {

  private R() {
  }

  public static final class color {
    public static final int bg_dialog_saf_btn = 0x7f050021;
    public static final int bg_dialog_saf_btn_intl = 0x7f050022;

    private color() {
    }
  }

  public static final class drawable {
    public static final int appicon = 0x7f070055;
    public static final int bg_cancel = 0x7f070058;
    public static final int bg_confirm = 0x7f070059;
    public static final int bg_dialog_saf = 0x7f07005a;
    public static final int bg_dialog_saf_btn = 0x7f07005b;
    public static final int bg_dialog_saf_btn_intl = 0x7f07005c;
    public static final int bg_dialog_saf_intl = 0x7f07005d;
    public static final int bg_dialog_saf_step = 0x7f07005e;
    public static final int bg_dialog_saf_step_intl = 0x7f07005f;
    public static final int fm_statusbar_icon = 0x7f07006d;

    private drawable() {
    }
  }

  public static final class id {
    public static final int layout_dialog_saf_btn = 0x7f0800e1;
    public static final int layout_dialog_saf_desc = 0x7f0800e2;
    public static final int layout_dialog_saf_step_one_desc = 0x7f0800e3;
    public static final int layout_dialog_saf_step_one_number = 0x7f0800e4;
    public static final int layout_dialog_saf_step_two_desc = 0x7f0800e5;
    public static final int layout_dialog_saf_title = 0x7f0800e6;
    public static final int tv_cancel = 0x7f0801c9;
    public static final int tv_confirm = 0x7f0801ca;
    public static final int tv_desc = 0x7f0801cb;
    public static final int tv_title = 0x7f0801cc;

    private id() {
    }
  }

  public static final class layout {
    public static final int layout_dialog_permission_guide = 0x7f0b002c;
    public static final int layout_dialog_saf = 0x7f0b002d;
    public static final int layout_dialog_saf_intl = 0x7f0b002e;

    private layout() {
    }
  }

  public static final class plurals {
    public static final int notification_rec_content = 0x7f0c0001;

    private plurals() {
    }
  }

  public static final class string {
    public static final int app_name = 0x7f0d001b;
    public static final int dialog_saf_btn = 0x7f0d0024;
    public static final int dialog_saf_desc = 0x7f0d0025;
    public static final int dialog_saf_step_one = 0x7f0d0026;
    public static final int dialog_saf_step_two = 0x7f0d0027;
    public static final int dialog_saf_title = 0x7f0d0028;
    public static final int frequency_mhz_fomart = 0x7f0d002d;
    public static final int notification_rec_title = 0x7f0d0068;
    public static final int permission_cancel = 0x7f0d006e;
    public static final int permission_confirm = 0x7f0d006f;
    public static final int permission_desc_phone_state = 0x7f0d0070;
    public static final int permission_guide_tip = 0x7f0d0071;
    public static final int permission_phone_setting_desc = 0x7f0d0072;
    public static final int permission_phone_state_desc = 0x7f0d0073;
    public static final int permission_read_write_setting_desc = 0x7f0d0074;
    public static final int permission_record_and_file_manage_setting_desc = 0x7f0d0075;
    public static final int permission_record_setting_desc = 0x7f0d0076;
    public static final int permission_require = 0x7f0d0077;
    public static final int permission_to_setting = 0x7f0d0078;
    public static final int record_completed = 0x7f0d0079;
    public static final int station_freq_format = 0x7f0d007b;
    public static final int tip_in_call_state = 0x7f0d007d;
    public static final int tip_plugin_headset = 0x7f0d007e;
    public static final int toast_saf_permission_denied = 0x7f0d007f;

    private string() {
    }
  }

  public static final class style {
    public static final int BottomDialog = 0x7f0e00e4;
    public static final int PermissionActivityTheme = 0x7f0e00f3;
    public static final int SafDialog = 0x7f0e0113;

    private style() {
    }
  }
}
