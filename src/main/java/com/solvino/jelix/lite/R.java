package com.solvino.jelix.lite;

public final class R {
    public static final class drawable {
        public static final int block_attached_c0=0x7f020000;
        public static final int block_attached_c1=0x7f020001;
        public static final int block_attached_c2=0x7f020002;
        public static final int block_attached_c3=0x7f020003;
        public static final int block_attached_c4=0x7f020004;
        public static final int block_attached_c5=0x7f020005;
        public static final int block_normal_c0=0x7f020006;
        public static final int block_normal_c1=0x7f020007;
        public static final int block_normal_c2=0x7f020008;
        public static final int block_normal_c3=0x7f020009;
        public static final int block_normal_c4=0x7f02000a;
        public static final int block_normal_c5=0x7f02000b;
        public static final int corner_attached_c0=0x7f02000c;
        public static final int corner_attached_c1=0x7f02000d;
        public static final int corner_attached_c2=0x7f02000e;
        public static final int corner_attached_c3=0x7f02000f;
        public static final int corner_attached_c4=0x7f020010;
        public static final int corner_attached_c5=0x7f020011;
        public static final int corner_normal_c0=0x7f020012;
        public static final int corner_normal_c1=0x7f020013;
        public static final int corner_normal_c2=0x7f020014;
        public static final int corner_normal_c3=0x7f020015;
        public static final int corner_normal_c4=0x7f020016;
        public static final int corner_normal_c5=0x7f020017;
        public static final int cursor_locked=0x7f020018;
        public static final int cursor_normal=0x7f020019;
        public static final int ic_vibrate=0x7f02001a;
        public static final int ic_volume=0x7f02001b;
        public static final int icon=0x7f02001c;
        public static final int liquid=0x7f02001d;
        public static final int liquid_corners=0x7f02001e;
        public static final int sample_block=0x7f02001f;
        public static final int sample_block_key=0x7f020020;
        public static final int sample_chain=0x7f020021;
        public static final int sample_connection=0x7f020022;
        public static final int sample_empty_drag_1=0x7f020023;
        public static final int sample_empty_drag_2=0x7f020024;
        public static final int sample_fill_1=0x7f020025;
        public static final int sample_fill_2=0x7f020026;
        public static final int sample_fill_3=0x7f020027;
        public static final int sample_fill_4=0x7f020028;
        public static final int sample_fill_5=0x7f020029;
        public static final int sample_move_1=0x7f02002a;
        public static final int sample_move_2=0x7f02002b;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int achievement_item=0x7f030001;
        public static final int achievements=0x7f030002;
        public static final int main=0x7f030003;
        public static final int new_game=0x7f030004;
        public static final int paused=0x7f030005;
        public static final int preferences=0x7f030006;
        public static final int stats=0x7f030007;
        public static final int tutorial=0x7f030008;
        public static final int tutorial_2=0x7f030009;
        public static final int tutorial_3=0x7f03000a;
        public static final int tutorial_4=0x7f03000b;
        public static final int tutorial_5=0x7f03000c;
        public static final int tutorial_6=0x7f03000d;
        public static final int tutorial_key=0x7f03000e;
        public static final int tutorial_prefs=0x7f03000f;
    }
    public static final class raw {
        public static final int block_move=0x7f040000;
        public static final int combo_done=0x7f040001;
        public static final int drop_warning=0x7f040002;
        public static final int music_loop=0x7f040003;
        public static final int score_chain_01=0x7f040004;
        public static final int score_chain_02=0x7f040005;
        public static final int score_chain_03=0x7f040006;
        public static final int score_chain_04=0x7f040007;
        public static final int score_chain_05=0x7f040008;
        public static final int score_chain_06=0x7f040009;
        public static final int score_chain_07=0x7f04000a;
        public static final int score_chain_08=0x7f04000b;
        public static final int score_chain_09=0x7f04000c;
    }
    public static final class string {
        public static final int about=0x7f050000;
        public static final int achievement_prefix=0x7f05002a;
        public static final int achievement_suffix=0x7f05002b;
        public static final int achievements=0x7f050040;
        public static final int achievements_underline=0x7f050041;
        public static final int all_gone=0x7f05002c;
        public static final int all_gone_details=0x7f05002d;
        public static final int app_copyright=0x7f050004;
        public static final int app_name=0x7f050001;
        public static final int app_name_lite=0x7f050002;
        public static final int best_game=0x7f050014;
        public static final int buy_now=0x7f050017;
        public static final int coast_to_coast=0x7f05002e;
        public static final int coast_to_coast_details=0x7f05002f;
        public static final int code_red=0x7f050030;
        public static final int code_red_details=0x7f050031;
        public static final int current=0x7f050043;
        public static final int day=0x7f05000a;
        public static final int day_prefix=0x7f050046;
        public static final int day_suffix=0x7f050048;
        public static final int days=0x7f050009;
        public static final int days_prefix=0x7f050045;
        public static final int days_suffix=0x7f050047;
        public static final int death_in=0x7f050016;
        public static final int enjoy=0x7f050028;
        public static final int from_line=0x7f050029;
        public static final int game_design=0x7f050005;
        public static final int game_development=0x7f050006;
        public static final int game_over=0x7f050010;
        public static final int iron_man=0x7f050032;
        public static final int iron_man_details=0x7f050033;
        public static final int keep_on_running=0x7f050034;
        public static final int keep_on_running_details=0x7f050035;
        public static final int king_cobra=0x7f050036;
        public static final int king_cobra_details=0x7f050037;
        public static final int last_game=0x7f050013;
        public static final int lifetime=0x7f050044;
        public static final int market_not_available=0x7f05000b;
        public static final int money_bags=0x7f050038;
        public static final int money_bags_details=0x7f050039;
        public static final int multitasker=0x7f05003a;
        public static final int multitasker_details=0x7f05003b;
        public static final int new_game=0x7f05000f;
        public static final int next=0x7f05001b;
        public static final int none=0x7f050042;
        public static final int not_dead_yet=0x7f05003c;
        public static final int not_dead_yet_details=0x7f05003d;
        public static final int paused=0x7f050018;
        public static final int play=0x7f05001a;
        public static final int play_time=0x7f050012;
        public static final int preferences=0x7f05000c;
        public static final int prev=0x7f05001c;
        public static final int remaining=0x7f050049;
        public static final int score=0x7f050011;
        public static final int sound_background=0x7f05000e;
        public static final int sound_effects=0x7f05000d;
        public static final int tap_screen=0x7f050019;
        public static final int treasure_map=0x7f05003e;
        public static final int treasure_map_details=0x7f05003f;
        public static final int trial_version=0x7f050007;
        public static final int trial_version_expired=0x7f050008;
        public static final int tutorial=0x7f050015;
        public static final int tutorial_key_str_1=0x7f05001f;
        public static final int tutorial_key_str_2=0x7f050020;
        public static final int tutorial_key_str_3=0x7f050021;
        public static final int tutorial_key_str_4=0x7f050022;
        public static final int tutorial_prefs_str_1=0x7f05001d;
        public static final int tutorial_prefs_str_2=0x7f05001e;
        public static final int tutorial_string_2=0x7f050023;
        public static final int tutorial_string_3=0x7f050024;
        public static final int tutorial_string_4=0x7f050025;
        public static final int tutorial_string_5=0x7f050026;
        public static final int tutorial_string_6=0x7f050027;
        public static final int version=0x7f050003;
    }
    public static final class style {
        public static final int Detail=0x7f060002;
        public static final int Header=0x7f060001;
        public static final int Heading=0x7f060000;
    }
    public static final class about {
        public static final int root_layout=0x7f070000;
        public static final int trial_version=0x7f070002;
        public static final int version_field=0x7f070001;
    }
    public static final class achievement_item {
        public static final int current=0x7f080001;
        public static final int details=0x7f080004;
        public static final int lifetime=0x7f080002;
        public static final int name=0x7f080003;
        public static final int root=0x7f080000;
    }
    public static final class achievements {
        public static final int list=0x7f090000;
    }
    public static final class attr {
    }
    public static final class main {
        public static final int board=0x7f0a0000;
    }
    public static final class new_game {
        public static final int best_game=0x7f0b0002;
        public static final int last_game=0x7f0b0001;
        public static final int new_button=0x7f0b0003;
        public static final int root_layout=0x7f0b0000;
        public static final int trial_version=0x7f0b0005;
        public static final int tutorial_button=0x7f0b0004;
    }
    public static final class preferences {
        public static final int parent_layout=0x7f0c0000;
        public static final int sound_background_seek=0x7f0c0004;
        public static final int sound_effects_seek=0x7f0c0003;
        public static final int sound_toggle=0x7f0c0001;
        public static final int vibrate_toggle=0x7f0c0002;
    }
    public static final class stats {
        public static final int achievement_list=0x7f0d0002;
        public static final int score=0x7f0d0000;
        public static final int time=0x7f0d0001;
    }
    public static final class tutorial {
        public static final int frame_holder=0x7f0e0000;
        public static final int new_button=0x7f0e0001;
        public static final int next_button=0x7f0e0003;
        public static final int prev_button=0x7f0e0002;
    }
}
