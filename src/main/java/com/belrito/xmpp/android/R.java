package com.belrito.xmpp.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int avail_list=0x7f070000;
        public static final int emoticon_list=0x7f070001;
        public static final int emoticon_symbols=0x7f070002;
    }
    public static final class drawable {
        public static final int emo_im_angel=0x7f0200a1;
        public static final int emo_im_cool=0x7f0200a2;
        public static final int emo_im_crying=0x7f0200a3;
        public static final int emo_im_embarrassed=0x7f0200a4;
        public static final int emo_im_foot_in_mouth=0x7f0200a5;
        public static final int emo_im_happy=0x7f0200a6;
        public static final int emo_im_kissing=0x7f0200a7;
        public static final int emo_im_laughing=0x7f0200a8;
        public static final int emo_im_lips_are_sealed=0x7f0200a9;
        public static final int emo_im_money_mouth=0x7f0200aa;
        public static final int emo_im_sad=0x7f0200ab;
        public static final int emo_im_surprised=0x7f0200ac;
        public static final int emo_im_tongue_sticking_out=0x7f0200ad;
        public static final int emo_im_undecided=0x7f0200ae;
        public static final int emo_im_winking=0x7f0200af;
        public static final int emo_im_wtf=0x7f0200b0;
        public static final int emo_im_yelling=0x7f0200b1;
        public static final int gray_bubble=0x7f0200b5;
        public static final int green_bubble=0x7f0200b6;
        public static final int ic_launcher=0x7f0200bf;
        public static final int list_item_bg=0x7f0200f0;
        public static final int list_item_bg_clicked=0x7f0200f1;
        public static final int list_item_bg_selector=0x7f0200f2;
        public static final int message_got_receipt_from_server=0x7f0200f9;
        public static final int message_got_receipt_from_target=0x7f0200fa;
        public static final int presence_available=0x7f0200fd;
        public static final int presence_away=0x7f0200fe;
        public static final int presence_away_ext=0x7f0200ff;
        public static final int presence_dnd=0x7f020100;
        public static final int topbar_bg=0x7f020123;
    }
    public static final class layout {
        public static final int chat=0x7f030011;
        public static final int list_item=0x7f03002c;
        public static final int login_layout=0x7f03002f;
        public static final int main=0x7f030031;
        public static final int received_message=0x7f030034;
        public static final int send_message=0x7f030035;
        public static final int status_layout=0x7f03003a;
    }
    public static final class menu {
        public static final int chat_menu=0x7f0c0002;
        public static final int menu=0x7f0c0007;
    }
    public static final class string {
        public static final int add_buddy=0x7f060008;
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
        public static final int menu_add_contact=0x7f060005;
        public static final int menu_add_emoticon=0x7f060009;
        public static final int menu_custom_status=0x7f060007;
        public static final int menu_sign_out=0x7f060006;
        public static final int menu_status=0x7f060003;
        public static final int menu_status_condensed=0x7f060004;
        public static final int topbar_contacts=0x7f060002;
    }
    public static final class id {
        public static final int client=0x7f0a0109;
        public static final int current_presence=0x7f0a0133;
        public static final int date=0x7f0a0077;
        public static final int icon=0x7f0a0134;
        public static final int image=0x7f0a0074;
        public static final int info=0x7f0a0075;
        public static final int item_add_contact=0x7f0a018a;
        public static final int item_add_emoticon=0x7f0a0180;
        public static final int item_availability=0x7f0a0189;
        public static final int item_sign_out=0x7f0a018b;
        public static final int login=0x7f0a0121;
        public static final int message=0x7f0a0063;
        public static final int newmessages=0x7f0a010a;
        public static final int password=0x7f0a0117;
        public static final int presence=0x7f0a007b;
        public static final int send_button=0x7f0a0078;
        public static final int send_message=0x7f0a0079;
        public static final int server_address=0x7f0a011f;
        public static final int server_port=0x7f0a0120;
        public static final int state=0x7f0a012d;
        public static final int status=0x7f0a0108;
        public static final int statusbar=0x7f0a0132;
        public static final int time=0x7f0a012c;
        public static final int topbar=0x7f0a0073;
        public static final int username=0x7f0a0076;
    }
}
