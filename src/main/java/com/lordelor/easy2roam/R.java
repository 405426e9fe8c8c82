package com.lordelor.easy2roam;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040001;
        public static final int blue=0x7f040003;
        public static final int green=0x7f040004;
        public static final int grey=0x7f040005;
        public static final int red=0x7f040002;
        public static final int transparent=0x7f040007;
        public static final int lordelor=0x7f040000;
        public static final int white=0x7f040006;
    }
    public static final class drawable {
        public static final int arrow_down=0x7f020000;
        public static final int hires_icon=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int icon_3g=0x7f020003;
        public static final int icon_medium=0x7f020004;
        public static final int icon_mobile=0x7f020005;
        public static final int icon_wifi=0x7f020006;
        public static final int list_divider=0x7f020007;
        public static final int login=0x7f020008;
        public static final int logo=0x7f020009;
        public static final int logout=0x7f02000a;
        public static final int menu_access_costs=0x7f02000b;
        public static final int menu_find_hotspots=0x7f02000c;
        public static final int menu_help=0x7f02000d;
        public static final int menu_manage_networks=0x7f02000e;
        public static final int menu_refresh=0x7f02000f;
        public static final int menu_settings=0x7f020010;
        public static final int menu_topup=0x7f020011;
        public static final int popup_bottom_dark=0x7f020012;
        public static final int popup_center_dark=0x7f020013;
        public static final int popup_top_dark=0x7f020014;
        public static final int topup=0x7f020015;
        public static final int warning=0x7f020016;
        public static final int wifi_signal_1=0x7f020017;
        public static final int wifi_signal_2=0x7f020018;
        public static final int wifi_signal_3=0x7f020019;
        public static final int wifi_signal_4=0x7f02001a;
        public static final int wifi_signal_lock_1=0x7f02001b;
        public static final int wifi_signal_lock_2=0x7f02001c;
        public static final int wifi_signal_lock_3=0x7f02001d;
        public static final int wifi_signal_lock_4=0x7f02001e;
    }
    public static final class id {
        public static final int already_customer=0x7f08000e;
        public static final int balance=0x7f080005;
        public static final int connected_to=0x7f080003;
        public static final int first_wifi=0x7f08000b;
        public static final int login_3g=0x7f080007;
        public static final int login_wifi=0x7f08000a;
        public static final int logo=0x7f080000;
        public static final int logout=0x7f08000c;
        public static final int menu_access_costs=0x7f08001b;
        public static final int menu_find_hotspots=0x7f08001c;
        public static final int menu_manage_networks=0x7f08001e;
        public static final int menu_settings=0x7f08001f;
        public static final int menu_update=0x7f08001d;
        public static final int mobile_operator=0x7f080008;
        public static final int more_wifi=0x7f080009;
        public static final int not_registered_yet=0x7f080014;
        public static final int online_logo=0x7f080001;
        public static final int online_status=0x7f080002;
        public static final int splash_enter_password=0x7f080011;
        public static final int splash_enter_username=0x7f08000f;
        public static final int splash_help=0x7f080017;
        public static final int splash_not_registered_yest=0x7f080015;
        public static final int splash_password=0x7f080012;
        public static final int splash_register=0x7f080016;
        public static final int splash_submit=0x7f080013;
        public static final int splash_username=0x7f080010;
        public static final int topup=0x7f08000d;
        public static final int view_flipper=0x7f080006;
        public static final int warning_zone_b=0x7f080004;
        public static final int wifi_row_signal=0x7f08001a;
        public static final int wifi_row_ssid=0x7f080018;
        public static final int wifi_row_lordelor=0x7f080019;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int settings=0x7f030001;
        public static final int splash=0x7f030002;
        public static final int wifilist_row=0x7f030003;
    }
    public static final class menu {
        public static final int menu=0x7f070000;
    }
    public static final class string {
        public static final int access_costs=0x7f05001c;
        public static final int access_costs_3g_zone_a=0x7f05001e;
        public static final int access_costs_3g_zone_b=0x7f05001f;
        public static final int access_costs_session=0x7f050020;
        public static final int access_costs_wifi=0x7f05001d;
        public static final int already_customer=0x7f050039;
        public static final int app_name=0x7f050000;
        public static final int app_name_settings=0x7f050002;
        public static final int app_name_splash=0x7f050001;
        public static final int auto_connect=0x7f050032;
        public static final int auto_connect_summary=0x7f050033;
        public static final int available_networks=0x7f050006;
        public static final int checking_credentials=0x7f05003b;
        public static final int checking_online=0x7f050010;
        public static final int choose_wifi=0x7f05000b;
        public static final int connect=0x7f050008;
        public static final int connected_to=0x7f050012;
        public static final int could_not_connect=0x7f050018;
        public static final int could_not_login=0x7f050019;
        public static final int credentials=0x7f05002a;
        public static final int enable_data_roaming=0x7f050023;
        public static final int enable_data_roaming_title=0x7f050022;
        public static final int enter_password=0x7f05002f;
        public static final int enter_password_hint=0x7f050030;
        public static final int enter_password_summary=0x7f05002e;
        public static final int enter_username=0x7f05002c;
        public static final int enter_username_hint=0x7f05002d;
        public static final int enter_username_summary=0x7f05002b;
        public static final int error_occured=0x7f050017;
        public static final int help=0x7f05003e;
        public static final int invalid_credentials=0x7f05003c;
        public static final int loggingin=0x7f05000e;
        public static final int loggingout=0x7f05000f;
        public static final int logout=0x7f050009;
        public static final int looking_for_networks=0x7f050003;
        public static final int menu_access_costs=0x7f050029;
        public static final int menu_find_hotspots=0x7f050024;
        public static final int menu_help=0x7f050028;
        public static final int menu_manage_networks=0x7f050026;
        public static final int menu_settings=0x7f050027;
        public static final int menu_update=0x7f050025;
        public static final int miscellaneous=0x7f050031;
        public static final int mobile_zone_a=0x7f050007;
        public static final int more_wifi=0x7f05000a;
        public static final int need_internet=0x7f05003d;
        public static final int network=0x7f05000c;
        public static final int no_network=0x7f05000d;
        public static final int not_available=0x7f050013;
        public static final int not_connected=0x7f050011;
        public static final int not_registered_yet=0x7f050037;
        public static final int not_yet_customer=0x7f05003a;
        public static final int offline=0x7f050005;
        public static final int ok=0x7f050021;
        public static final int online=0x7f050004;
        public static final int register=0x7f050038;
        public static final int save_logs=0x7f050034;
        public static final int save_logs_summary=0x7f050035;
        public static final int submit=0x7f050036;
        public static final int topup=0x7f05001b;
        public static final int unknown_network=0x7f05001a;
        public static final int updating_ssid=0x7f050014;
        public static final int updating_ssid_done=0x7f050015;
        public static final int updating_ssid_failed=0x7f050016;
    }
    public static final class style {
        public static final int LordelorAlertDialog=0x7f060002;
        public static final int LordelorDialogTheme=0x7f060001;
        public static final int LordelorTheme=0x7f060000;
    }
}
