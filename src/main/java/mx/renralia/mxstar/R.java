package mx.renralia.mxstar;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int albombackgrund = 2131230839;
        public static int down = 2131230876;
        public static int equ = 2131230877;
        public static int fmusic = 2131230961;
        public static int ftv = 2131230962;
        public static int fvideo = 2131230963;
        public static int gradient_background = 2131230966;
        public static int gradient_backgroundup = 2131230967;
        public static int ic_arabic = 2131230968;
        public static int ic_english = 2131230980;
        public static int ic_launcher_background = 2131230983;
        public static int ic_music = 2131230991;
        public static int ic_pause = 2131230992;
        public static int ic_persian = 2131230993;
        public static int ic_play = 2131230995;
        public static int ic_stat_radio = 2131230998;
        public static int ic_tv = 2131230999;
        public static int ic_video = 2131231000;
        public static int imdb = 2131231001;
        public static int item_selected = 2131231002;
        public static int language_icon = 2131231003;
        public static int live = 2131231004;
        public static int load = 2131231005;
        public static int loading = 2131231006;
        public static int logosplash = 2131231007;
        public static int music_backgrund_starter = 2131231068;
        public static int musicbackgrund = 2131231069;
        public static int musiclist = 2131231070;
        public static int musiclistnew = 2131231071;
        public static int mxlogo = 2131231072;
        public static int navigationcolor = 2131231074;
        public static int next_vector = 2131231075;
        public static int not_playing = 2131231076;
        public static int option = 2131231090;
        public static int play_vector = 2131231091;
        public static int playing = 2131231092;
        public static int playvideo = 2131231093;
        public static int progress_glide = 2131231095;
        public static int prv_vector = 2131231096;
        public static int puse_vector = 2131231097;
        public static int random = 2131231098;
        public static int record = 2131231099;
        public static int repeat = 2131231100;
        public static int repeatoff = 2131231101;
        public static int rotate = 2131231102;
        public static int save = 2131231103;
        public static int scaner_style = 2131231104;
        public static int search_background = 2131231105;
        public static int searchbar = 2131231106;
        public static int sharedeep = 2131231107;
        public static int sort = 2131231108;
        public static int subtitle = 2131231109;
        public static int trapp = 2131231113;
        public static int unsave = 2131231114;
        public static int up = 2131231115;
        public static int update = 2131231116;
        public static int videolist = 2131231117;
        public static int videoresume = 2131231118;
        public static int vresume = 2131231119;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131886109;

        private string() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131099706;
        public static int colorPrimary = 2131099707;
        public static int colorPrimaryDark = 2131099708;

        private color() {
        }
    }

    public static final class anim {
        public static int anim1 = 2130837516;
        public static int anim2 = 2130837517;
        public static int fade_in = 2130837534;
        public static int fade_out = 2130837535;
        public static int textanimation = 2130837576;
        public static int zoom_in = 2130837577;
        public static int zoom_in2 = 2130837578;

        private anim() {
        }
    }

    public static final class id {
        public static int albomtitle = 2131361881;
        public static int albomtumb_view = 2131361882;
        public static int alltime = 2131361887;
        public static int backgrund = 2131361901;
        public static int backgrund1 = 2131361902;
        public static int backgrund_color = 2131361903;
        public static int blast = 2131361909;
        public static int bottom_navigation_view = 2131361912;
        public static int changeview = 2131361938;
        public static int circularProgressBar = 2131361943;
        public static int clearsearch = 2131361946;
        public static int close = 2131361950;
        public static int container = 2131361956;
        public static int cotroler = 2131361963;
        public static int exit_button = 2131362022;
        public static int exitinfo = 2131362023;
        public static int exo_pause = 2131362051;
        public static int exo_play = 2131362052;
        public static int exo_progress = 2131362057;
        public static int exo_subtitles = 2131362068;
        public static int flashButton = 2131362089;
        public static int image_view = 2131362120;
        public static int imdb = 2131362121;
        public static int imgimdb = 2131362122;
        public static int infotxt = 2131362127;
        public static int infovideo = 2131362128;
        public static int language_button = 2131362140;
        public static int layouthome = 2131362142;
        public static int leftmusic = 2131362146;
        public static int lyrics_scroll = 2131362154;
        public static int lyrics_text = 2131362155;
        public static int menu_ar = 2131362184;
        public static int menu_en = 2131362185;
        public static int menu_fa = 2131362186;
        public static int name = 2131362222;
        public static int navigation_music = 2131362230;
        public static int navigation_tv = 2131362231;
        public static int navigation_video = 2131362232;
        public static int next = 2131362237;
        public static int nextmusic = 2131362238;
        public static int option = 2131362265;
        public static int play_pause_view = 2131362281;
        public static int player_list_view = 2131362282;
        public static int player_view = 2131362283;
        public static int playvideo = 2131362284;
        public static int prb = 2131362292;
        public static int previous = 2131362294;
        public static int progres_text = 2131362295;
        public static int progressBar = 2131362296;
        public static int qr_view = 2131362299;
        public static int recyclerAlbomView = 2131362303;
        public static int recyclerMenuView = 2131362304;
        public static int repeat = 2131362307;
        public static int resumelast = 2131362309;
        public static int rotateview = 2131362316;
        public static int save = 2131362320;
        public static int savedlist = 2131362323;
        public static int search = 2131362332;
        public static int searchbt = 2131362343;
        public static int set_lang = 2131362349;
        public static int sharedeep = 2131362352;
        public static int sort = 2131362365;
        public static int spin_kit = 2131362370;
        public static int subtitle = 2131362393;
        public static int surface_view = 2131362395;
        public static int swipeRefreshLayout = 2131362396;
        public static int textView2 = 2131362419;
        public static int timelive = 2131362431;
        public static int title = 2131362432;
        public static int tumb_view = 2131362450;
        public static int videolist = 2131362458;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_splash = 2131558429;
        public static int albom_item = 2131558430;
        public static int deeplink = 2131558434;
        public static int fragment_music = 2131558464;
        public static int fragment_tv = 2131558465;
        public static int fragment_video = 2131558466;
        public static int media_controller = 2131558494;
        public static int musicitem = 2131558527;
        public static int notif_download = 2131558528;
        public static int notif_player = 2131558529;
        public static int qr_scaner = 2131558561;
        public static int tv_player = 2131558566;
        public static int tvitem = 2131558567;
        public static int video_player = 2131558568;
        public static int videoitem = 2131558569;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_navigation_menu = 2131689472;
        public static int language_menu = 2131689473;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_NoActionBar = 2131951628;
        public static int Theme_MxStar = 2131952381;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int network_security_config = 2132082691;

        private xml() {
        }
    }
}
