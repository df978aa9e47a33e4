package pr.com.prono.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ucrop_color_inactive_aspect_ratio = 0x7f0503ca;

    public static int ucrop_color_inactive_controls_color = 0x7f0503cb;

    public static int ucrop_color_progress_wheel_line = 0x7f0503cc;

    public static int ucrop_color_widget = 0x7f0503cf;

    public static int ucrop_color_widget_background = 0x7f0503d1;

    public static int ucrop_color_widget_rotate_angle = 0x7f0503d2;

    public static int ucrop_color_widget_text = 0x7f0503d4;
  }

  public static final class drawable {
    private drawable() {}

    public static int cam_app = 0x7f070081;

    public static int cam_flash_auto = 0x7f070082;

    public static int cam_flash_off = 0x7f070083;

    public static int cam_flash_on = 0x7f070084;

    public static int cam_shutter = 0x7f070085;

    public static int cam_switch = 0x7f070086;

    public static int notif = 0x7f070118;

    public static int prono_ucrop_crop = 0x7f070126;

    public static int prono_ucrop_rotate = 0x7f070127;

    public static int prono_ucrop_scale = 0x7f070128;
  }

  public static final class font {
    private font() {}

    public static int inter = 0x7f080000;

    public static int inter_variable = 0x7f080001;
  }

  public static final class id {
    private id() {}

    public static int controls_shadow = 0x7f09008a;

    public static int controls_wrapper = 0x7f09008b;

    public static int friends_add_button = 0x7f0900d7;

    public static int friends_back = 0x7f0900d8;

    public static int friends_bar = 0x7f0900d9;

    public static int friends_bar_line = 0x7f0900da;

    public static int friends_dialog_host = 0x7f0900db;

    public static int friends_list_item_avatar = 0x7f0900dc;

    public static int friends_list_item_avatar_wrap = 0x7f0900dd;

    public static int friends_list_item_divider = 0x7f0900de;

    public static int friends_list_item_empty = 0x7f0900df;

    public static int friends_list_item_empty_all_text = 0x7f0900e0;

    public static int friends_list_item_empty_blocked_text = 0x7f0900e1;

    public static int friends_list_item_empty_invite = 0x7f0900e2;

    public static int friends_list_item_empty_no_friends = 0x7f0900e3;

    public static int friends_list_item_empty_no_online = 0x7f0900e4;

    public static int friends_list_item_empty_no_request = 0x7f0900e5;

    public static int friends_list_item_empty_online_text = 0x7f0900e6;

    public static int friends_list_item_empty_pending_text = 0x7f0900e7;

    public static int friends_list_item_game = 0x7f0900e8;

    public static int friends_list_item_mutual_1 = 0x7f0900e9;

    public static int friends_list_item_mutual_2 = 0x7f0900ea;

    public static int friends_list_item_mutual_3 = 0x7f0900eb;

    public static int friends_list_item_mutual_4 = 0x7f0900ec;

    public static int friends_list_item_mutual_wrap = 0x7f0900ed;

    public static int friends_list_item_name = 0x7f0900ee;

    public static int friends_list_item_presence = 0x7f0900ef;

    public static int friends_list_recycler = 0x7f0900f0;

    public static int friends_tab_badged_count = 0x7f0900f1;

    public static int friends_tab_badged_text = 0x7f0900f2;

    public static int friends_tabs = 0x7f0900f3;

    public static int friends_title = 0x7f0900f4;

    public static int image_view_logo = 0x7f090111;

    public static int image_view_state_aspect_ratio = 0x7f090112;

    public static int image_view_state_rotate = 0x7f090113;

    public static int image_view_state_scale = 0x7f090114;

    public static int layout_aspect_ratio = 0x7f090123;

    public static int layout_rotate_wheel = 0x7f090124;

    public static int layout_scale_wheel = 0x7f090125;

    public static int prono_trim = 0x7f0901b2;

    public static int prono_trim_a = 0x7f0901b3;

    public static int prono_trim_b = 0x7f0901b4;

    public static int prono_trim_bar = 0x7f0901b5;

    public static int state_aspect_ratio = 0x7f0901ff;

    public static int state_rotate = 0x7f090200;

    public static int state_scale = 0x7f090201;

    public static int text_view_crop = 0x7f090223;

    public static int text_view_rotate = 0x7f090224;

    public static int text_view_scale = 0x7f090225;

    public static int toolbar = 0x7f090231;

    public static int toolbar_title = 0x7f090232;

    public static int ucrop = 0x7f090242;

    public static int ucrop_frame = 0x7f090243;

    public static int ucrop_photobox = 0x7f090244;

    public static int widget_friends_add_cancel = 0x7f090258;

    public static int widget_friends_add_entry_line = 0x7f090259;

    public static int widget_friends_add_panel = 0x7f09025a;

    public static int widget_friends_add_send = 0x7f09025b;

    public static int widget_friends_add_text_edit = 0x7f09025c;

    public static int widget_friends_add_title = 0x7f09025d;

    public static int widget_friends_add_title_line = 0x7f09025e;

    public static int widget_friends_add_underline = 0x7f09025f;

    public static int wrapper_controls = 0x7f090266;

    public static int wrapper_states = 0x7f090269;
  }

  public static final class layout {
    private layout() {}

    public static int ucrop_activity_photobox = 0x7f0c0071;

    public static int ucrop_controls = 0x7f0c0073;

    public static int widget_friends_add = 0x7f0c0078;

    public static int widget_friends_list = 0x7f0c0079;

    public static int widget_friends_list_adapter_item = 0x7f0c007a;

    public static int widget_friends_list_adapter_item_empty = 0x7f0c007b;

    public static int widget_friends_tab_badged = 0x7f0c007c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;
  }

  public static final class style {
    private style() {}

    public static int Friends_Tab = 0x7f12012e;
  }

  public static final class xml {
    private xml() {}

    public static int files = 0x7f140000;
  }
}
