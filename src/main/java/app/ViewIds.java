/*
 * Holds 636 named int constants in a single final class, each a distinct value in one run from
 * 2131296256 to 2131296891 that rises by one per declaration. The names are listed in
 * character-code order, with capitals before lowercase, so a constant's value follows from its
 * place in that ordering and not from any digits in its name. All but two are constant expressions
 * fixed where they are declared. button_continue_bup and button_open_eda are blank finals, and the
 * static block at the end fills them once, when the class is initialised.
 */
package app;

/**
 * Declared final so no subclass can add or shadow entries, and every member is static, so each
 * constant is read through the class name, as in ViewIds.mailEditText. Fields given a literal here
 * are constant expressions. Code that uses them receives the number itself when it is built and
 * may use them as switch case labels. A changed value only reaches such code once it is built
 * again.
 */
public final class ViewIds {
    /**
     * ALT holds the lowest value, 2131296256, and each later declaration adds one, so a value
     * equals 2131296256 plus the entry's zero-based position. For example, aboutTxt is the twelfth
     * entry (position 11), which gives 2131296267, and subtracting 2131296256 from a value
     * recovers its position. The widest gap between two entries is 635, far below the int limit of
     * 2147483647, so differences between them cannot overflow.
     */
    public static final int ALT = 2131296256;

    public static final int CTRL = 2131296257;

    /**
     * CW270 comes before CW90 because names are compared character by character and '2' sorts
     * below '9'. CW270 therefore takes 2131296258 and CW90 takes 2131296259, and the digits in a
     * name play no part in its value.
     */
    public static final int CW270 = 2131296258;

    public static final int CW90 = 2131296259;

    public static final int FAQBtn = 2131296260;

    public static final int FUNCTION = 2131296261;

    public static final int META = 2131296262;

    public static final int SHIFT = 2131296263;

    public static final int SYM = 2131296264;

    public static final int VisitIvecoImage = 2131296265;

    public static final int VisitIvecoText = 2131296266;

    /**
     * aboutTxt is the first lowercase name and comes straight after the last capitalised one, at
     * 2131296267. Uppercase letters have lower character codes than lowercase ones, which is why
     * every capitalised entry sits at the bottom of the range.
     */
    public static final int aboutTxt = 2131296267;

    public static final int accept_radio_button = 2131296268;

    public static final int accessibility_action_clickable_span = 2131296269;

    /**
     * The thirty-two accessibility_custom_action entries follow the string order of their
     * suffixes, not their numeric order. _0 is 2131296270, _1 is 2131296271 and _10 is 2131296272,
     * so adding N to _0 does not give _N. Look each entry up by name instead of computing it from
     * a base.
     */
    public static final int accessibility_custom_action_0 = 2131296270;

    public static final int accessibility_custom_action_1 = 2131296271;

    public static final int accessibility_custom_action_10 = 2131296272;

    public static final int accessibility_custom_action_11 = 2131296273;

    public static final int accessibility_custom_action_12 = 2131296274;

    public static final int accessibility_custom_action_13 = 2131296275;

    public static final int accessibility_custom_action_14 = 2131296276;

    public static final int accessibility_custom_action_15 = 2131296277;

    public static final int accessibility_custom_action_16 = 2131296278;

    public static final int accessibility_custom_action_17 = 2131296279;

    public static final int accessibility_custom_action_18 = 2131296280;

    public static final int accessibility_custom_action_19 = 2131296281;

    /**
     * _2 lands at 2131296282, twelve above _0, because the ten entries _10 through _19 sort
     * between _1 and _2.
     */
    public static final int accessibility_custom_action_2 = 2131296282;

    public static final int accessibility_custom_action_20 = 2131296283;

    public static final int accessibility_custom_action_21 = 2131296284;

    public static final int accessibility_custom_action_22 = 2131296285;

    public static final int accessibility_custom_action_23 = 2131296286;

    public static final int accessibility_custom_action_24 = 2131296287;

    public static final int accessibility_custom_action_25 = 2131296288;

    public static final int accessibility_custom_action_26 = 2131296289;

    public static final int accessibility_custom_action_27 = 2131296290;

    public static final int accessibility_custom_action_28 = 2131296291;

    public static final int accessibility_custom_action_29 = 2131296292;

    public static final int accessibility_custom_action_3 = 2131296293;

    /**
     * _30 and _31 take 2131296294 and 2131296295, just below _4 at 2131296296, because their first
     * suffix character '3' sorts below '4'.
     */
    public static final int accessibility_custom_action_30 = 2131296294;

    public static final int accessibility_custom_action_31 = 2131296295;

    public static final int accessibility_custom_action_4 = 2131296296;

    public static final int accessibility_custom_action_5 = 2131296297;

    public static final int accessibility_custom_action_6 = 2131296298;

    public static final int accessibility_custom_action_7 = 2131296299;

    public static final int accessibility_custom_action_8 = 2131296300;

    /**
     * _9 closes the series at 2131296301, so the thirty-two entries fill every value from
     * 2131296270 to 2131296301 with no gaps.
     */
    public static final int accessibility_custom_action_9 = 2131296301;

    /**
     * action0 precedes action_bar because the digit '0' has a lower character code than '_'. The
     * same rule places action_text (2131296319) before actions (2131296320), since '_' sorts below
     * 's'.
     */
    public static final int action0 = 2131296302;

    public static final int action_bar = 2131296303;

    public static final int action_bar_activity_content = 2131296304;

    public static final int action_bar_container = 2131296305;

    public static final int action_bar_root = 2131296306;

    public static final int action_bar_spinner = 2131296307;

    public static final int action_bar_subtitle = 2131296308;

    public static final int action_bar_title = 2131296309;

    public static final int action_container = 2131296310;

    public static final int action_context_bar = 2131296311;

    public static final int action_divider = 2131296312;

    public static final int action_image = 2131296313;

    public static final int action_menu_divider = 2131296314;

    public static final int action_menu_presenter = 2131296315;

    public static final int action_mode_bar = 2131296316;

    public static final int action_mode_bar_stub = 2131296317;

    public static final int action_mode_close_button = 2131296318;

    public static final int action_text = 2131296319;

    public static final int actions = 2131296320;

    public static final int activity_chooser_view_content = 2131296321;

    public static final int add = 2131296322;

    public static final int adjust_height = 2131296323;

    public static final int adjust_width = 2131296324;

    public static final int albumLabel = 2131296325;

    public static final int alertTitle = 2131296326;

    public static final int all = 2131296327;

    public static final int always = 2131296328;

    public static final int amu_text = 2131296329;

    public static final int appVersionTxt = 2131296330;

    public static final int artistLabel = 2131296331;

    public static final int async = 2131296332;

    public static final int audioBalanceSeekbar = 2131296333;

    public static final int audioLoudnessLabel = 2131296334;

    public static final int audioLoudnessSwitch = 2131296335;

    public static final int audioNotificationsSwitch = 2131296336;

    public static final int audioPresetClassic = 2131296337;

    public static final int audioPresetFlat = 2131296338;

    public static final int audioPresetJazz = 2131296339;

    public static final int audioPresetRock = 2131296340;

    public static final int audioPresetUser = 2131296341;

    public static final int audioPresets = 2131296342;

    /**
     * audioSeekbar1 to audioSeekbar7 all have one-digit suffixes, so here string order matches
     * numeric order and the values run from 2131296343 to 2131296349. audioSeekbarN equals
     * audioSeekbar1 plus N minus 1; for example, audioSeekbar5 is 2131296347.
     */
    public static final int audioSeekbar1 = 2131296343;

    public static final int audioSeekbar2 = 2131296344;

    public static final int audioSeekbar3 = 2131296345;

    public static final int audioSeekbar4 = 2131296346;

    public static final int audioSeekbar5 = 2131296347;

    public static final int audioSeekbar6 = 2131296348;

    public static final int audioSeekbar7 = 2131296349;

    public static final int audioSettingsBtn = 2131296350;

    /**
     * auto (2131296351) precedes automatic (2131296352) because a name that is a prefix of another
     * sorts first.
     */
    public static final int auto = 2131296351;

    public static final int automatic = 2131296352;

    public static final int auxInTxt = 2131296353;

    public static final int auxInView = 2131296354;

    public static final int average_speed_value = 2131296355;

    public static final int axis_x = 2131296356;

    public static final int axis_y = 2131296357;

    public static final int backgroundPathLabel = 2131296358;

    public static final int backgroundView = 2131296359;

    public static final int badManeuverList = 2131296360;

    public static final int bar_char_container = 2131296361;

    public static final int bar_host_x = 2131296362;

    public static final int bar_host_y = 2131296363;

    public static final int bar_host_z = 2131296364;

    public static final int barrier = 2131296365;

    public static final int beginning = 2131296366;

    public static final int blocking = 2131296367;

    public static final int bold = 2131296368;

    public static final int bonus_malus_description = 2131296369;

    public static final int bonus_malus_title = 2131296370;

    public static final int bottom = 2131296371;

    public static final int bottomIcon = 2131296372;

    public static final int bottomTextView = 2131296373;

    /**
     * btn1 to btn5 are consecutive, from 2131296374 to 2131296378. The capitalised btn names that
     * follow start at 2131296379, because digits sort below uppercase letters.
     */
    public static final int btn1 = 2131296374;

    public static final int btn2 = 2131296375;

    public static final int btn3 = 2131296376;

    public static final int btn4 = 2131296377;

    public static final int btn5 = 2131296378;

    public static final int btnAcceptConditions = 2131296379;

    public static final int btnClosePager = 2131296380;

    public static final int btnDeviceFolder = 2131296381;

    public static final int btnDse = 2131296382;

    public static final int btnExtDashLayout2 = 2131296383;

    public static final int btnExtDashLayout3 = 2131296384;

    public static final int btnExtDashLayout4 = 2131296385;

    public static final int btnExtDashboard = 2131296386;

    public static final int btnIvecoAssist = 2131296387;

    public static final int btnMaintenance = 2131296388;

    public static final int btnManual = 2131296389;

    public static final int btnMediaAudioSettings = 2131296390;

    public static final int btnMediaAudioShuffle = 2131296391;

    public static final int btnMediaAux = 2131296392;

    public static final int btnMediaDevice = 2131296393;

    public static final int btnMediaLoop = 2131296394;

    public static final int btnMediaNext = 2131296395;

    public static final int btnMediaPlay = 2131296396;

    public static final int btnMediaPrev = 2131296397;

    public static final int btnMediaUsb = 2131296398;

    public static final int btnMultimedia = 2131296399;

    public static final int btnRemote = 2131296400;

    public static final int btnUsbFolder = 2131296401;

    public static final int btnVehicle = 2131296402;

    /**
     * '_' sorts after every uppercase letter but before every lowercase one. So btn_close
     * (2131296403) follows the last capitalised btn name and comes ahead of btnsContainer
     * (2131296405).
     */
    public static final int btn_close = 2131296403;

    public static final int btn_zoom_to_location = 2131296404;

    public static final int btnsContainer = 2131296405;

    public static final int btnsContaineralt = 2131296406;

    public static final int butt = 2131296407;

    public static final int buttonPanel = 2131296408;

    /**
     * Unlike its neighbours, this field has no initializer. It is a blank final, and the static
     * block at the end of the class gives it its value once. It is therefore not a constant
     * expression: it cannot serve as a switch case label, and callers read the field at run time,
     * which first triggers initialisation of ViewIds. Its value, 2131296409, still fits the run
     * between buttonPanel (2131296408) and calculationEnabledSwitch (2131296411).
     */
    public static final int button_continue_bup;

    /**
     * The second blank final, also set in the static block, receives 2131296410, the slot between
     * button_continue_bup and calculationEnabledSwitch. Any static initializer placed above that
     * block may not read it by simple name, because Java requires a blank final to be definitely
     * assigned before such a use.
     */
    public static final int button_open_eda;

    public static final int calculationEnabledSwitch = 2131296411;

    public static final int cancel_action = 2131296412;

    public static final int center = 2131296413;

    public static final int center_horizontal = 2131296414;

    public static final int center_vertical = 2131296415;

    public static final int chains = 2131296416;

    public static final int checkBoxMonth = 2131296417;

    public static final int checkbox = 2131296418;

    public static final int checked = 2131296419;

    public static final int chronometer = 2131296420;

    public static final int circle = 2131296421;

    public static final int clearMailBtn = 2131296422;

    public static final int clip_horizontal = 2131296423;

    public static final int clip_vertical = 2131296424;

    public static final int closeButton = 2131296425;

    public static final int closeTripMsgTextView = 2131296426;

    public static final int close_btn = 2131296427;

    public static final int clusterItemsList = 2131296428;

    public static final int collapseActionView = 2131296429;

    public static final int consumption_value = 2131296430;

    public static final int container = 2131296431;

    public static final int container1 = 2131296432;

    public static final int content = 2131296433;

    public static final int contentPanel = 2131296434;

    public static final int coordinator = 2131296435;

    public static final int coverImage = 2131296436;

    public static final int custom = 2131296437;

    public static final int customBackgroundSwitch = 2131296438;

    public static final int customBgBtn = 2131296439;

    public static final int customPanel = 2131296440;

    public static final int dailyLogo = 2131296441;

    public static final int dark = 2131296442;

    public static final int dateTv = 2131296443;

    public static final int date_last_location = 2131296444;

    public static final int ddc_property_bg_id = 2131296445;

    public static final int decor_content_parent = 2131296446;

    public static final int default_activity_button = 2131296447;

    public static final int deleteDseHistoryBtn = 2131296448;

    public static final int deny_radio_button = 2131296449;

    public static final int design_bottom_sheet = 2131296450;

    public static final int design_menu_item_action_area = 2131296451;

    public static final int design_menu_item_action_area_stub = 2131296452;

    public static final int design_menu_item_text = 2131296453;

    public static final int design_navigation_view = 2131296454;

    public static final int dialogMessage = 2131296455;

    public static final int dialogMessageHtml = 2131296456;

    public static final int dialogTitle = 2131296457;

    public static final int dialog_button = 2131296458;

    public static final int dimensions = 2131296459;

    public static final int direct = 2131296460;

    public static final int disableHome = 2131296461;

    public static final int divider = 2131296462;

    public static final int downtoup = 2131296463;

    public static final int drawer_layout = 2131296464;

    public static final int drawing_of_timeline = 2131296465;

    public static final int dseBtns = 2131296466;

    public static final int dseFooter = 2131296467;

    public static final int dseHeader = 2131296468;

    public static final int dseHistoryBtn = 2131296469;

    public static final int dseHistoryCalendarBtn = 2131296470;

    public static final int dseHistoryMailBtn = 2131296471;

    public static final int dseHistoryOverallScore = 2131296472;

    public static final int dseManeuverIcon = 2131296473;

    public static final int dseManeuverMessage = 2131296474;

    public static final int dseMessageContainer = 2131296475;

    public static final int dseNickNameField = 2131296476;

    public static final int dseNicknameCancelBtn = 2131296477;

    public static final int dseNicknameOkBtn = 2131296478;

    public static final int dsePropAcceleration = 2131296479;

    public static final int dsePropDeceleration = 2131296480;

    public static final int dsePropEngine = 2131296481;

    public static final int dseResetMissionBtn = 2131296482;

    public static final int dseScoreIconsContainer = 2131296483;

    public static final int dseScoreTv = 2131296484;

    public static final int dseScoresContainer = 2131296485;

    public static final int dseStarScoreContainer = 2131296486;

    public static final int dseStatisticsBtn = 2131296487;

    /**
     * dseTripDetailStar1 to dseTripDetailStar5 are consecutive, from 2131296488 to 2131296492, so
     * StarN equals Star1 plus N minus 1. A loop over the five can therefore step by one from
     * Star1.
     */
    public static final int dseTripDetailStar1 = 2131296488;

    public static final int dseTripDetailStar2 = 2131296489;

    public static final int dseTripDetailStar3 = 2131296490;

    public static final int dseTripDetailStar4 = 2131296491;

    public static final int dseTripDetailStar5 = 2131296492;

    public static final int dseTripTimeSeekBar = 2131296493;

    public static final int dseVehicleListBtn = 2131296494;

    /**
     * dse_statisticsContainer (2131296495) comes after dseVehicleListBtn (2131296494) because '_'
     * has a higher character code than the capital 'V'.
     */
    public static final int dse_statisticsContainer = 2131296495;

    public static final int dse_view_pager_id = 2131296496;

    public static final int edit_query = 2131296497;

    public static final int edit_vehicle_btn = 2131296498;

    public static final int emptyListTextView = 2131296499;

    public static final int emptyView = 2131296500;

    public static final int end = 2131296501;

    public static final int end_padder = 2131296502;

    public static final int enterAlways = 2131296503;

    public static final int enterAlwaysCollapsed = 2131296504;

    public static final int eqBackLine = 2131296505;

    public static final int eqBarsContainer = 2131296506;

    public static final int eqContainer = 2131296507;

    public static final int exitUntilCollapsed = 2131296508;

    public static final int expand_activities_button = 2131296509;

    public static final int expanded_menu = 2131296510;

    public static final int extContainer1 = 2131296511;

    public static final int extContainer2 = 2131296512;

    public static final int fastScrollView = 2131296513;

    public static final int fastdialogMessage = 2131296514;

    public static final int fastdialogTitle = 2131296515;

    public static final int favStationBtn = 2131296516;

    public static final int fill = 2131296517;

    public static final int fill_horizontal = 2131296518;

    public static final int fill_vertical = 2131296519;

    /**
     * filled (2131296520) follows fill_vertical (2131296519) because '_' sorts below 'e'.
     */
    public static final int filled = 2131296520;

    public static final int filterLabelContainer = 2131296521;

    public static final int filterTextView = 2131296522;

    public static final int finish_flag = 2131296523;

    public static final int finish_flag_container = 2131296524;

    public static final int fixed = 2131296525;

    public static final int forever = 2131296526;

    public static final int fragment_container_view_tag = 2131296527;

    public static final int fragment_map_container = 2131296528;

    public static final int freqBandLabels = 2131296529;

    public static final int freqInfoContainer = 2131296530;

    public static final int freqSeekBar = 2131296531;

    public static final int freqSeekBarGroup = 2131296532;

    public static final int fuelConsumptionLabel = 2131296533;

    public static final int fuel_liter = 2131296534;

    public static final int ghost_view = 2131296535;

    public static final int gone = 2131296536;

    public static final int goodManeuverList = 2131296537;

    public static final int group_divider = 2131296538;

    public static final int group_feature = 2131296539;

    public static final int groups = 2131296540;

    public static final int guideline = 2131296541;

    /**
     * guideline15, 17, 18 and 19 come before guideline1_horizontal (2131296546), since after
     * "guideline1" a digit sorts below '_'. guideline2 only appears at 2131296548, after both
     * guideline1_ entries.
     */
    public static final int guideline15 = 2131296542;

    public static final int guideline17 = 2131296543;

    public static final int guideline18 = 2131296544;

    public static final int guideline19 = 2131296545;

    public static final int guideline1_horizontal = 2131296546;

    public static final int guideline1_vertical = 2131296547;

    public static final int guideline2 = 2131296548;

    public static final int guideline2_horizontal = 2131296549;

    public static final int guideline3 = 2131296550;

    public static final int guideline4 = 2131296551;

    public static final int guideline5 = 2131296552;

    public static final int guideline6 = 2131296553;

    public static final int guideline7 = 2131296554;

    public static final int guideline8 = 2131296555;

    public static final int guideline9 = 2131296556;

    public static final int hardware = 2131296557;

    public static final int headerLayout = 2131296558;

    public static final int help_label_view_page = 2131296559;

    public static final int help_label_view_ref = 2131296560;

    public static final int hexagon = 2131296561;

    public static final int home = 2131296562;

    public static final int homeAsUp = 2131296563;

    public static final int homeBtns = 2131296564;

    public static final int horizontal = 2131296565;

    public static final int hybrid = 2131296566;

    public static final int icon = 2131296567;

    public static final int iconImg = 2131296568;

    public static final int icon_group = 2131296569;

    public static final int icon_only = 2131296570;

    public static final int icons_layout = 2131296571;

    public static final int ifRoom = 2131296572;

    public static final int imBtn_back = 2131296573;

    public static final int imBtn_btDisconnected = 2131296574;

    public static final int imBtn_help = 2131296575;

    public static final int imBtn_home = 2131296576;

    public static final int imBtn_menu = 2131296577;

    public static final int imBtn_settings = 2131296578;

    public static final int image = 2131296579;

    public static final int imageView = 2131296580;

    public static final int imageView2 = 2131296581;

    public static final int imageView3 = 2131296582;

    public static final int include = 2131296583;

    public static final int indicator = 2131296584;

    public static final int indicator_vehicle = 2131296585;

    public static final int info = 2131296586;

    public static final int invisible = 2131296587;

    public static final int isomapView = 2131296588;

    public static final int italic = 2131296589;

    public static final int item_touch_helper_previous_elevation = 2131296590;

    public static final int label_1 = 2131296591;

    public static final int label_3 = 2131296592;

    public static final int label_y = 2131296593;

    public static final int labeled = 2131296594;

    public static final int largeLabel = 2131296595;

    public static final int lbl_eq_bass = 2131296596;

    public static final int lbl_eq_high = 2131296597;

    public static final int lbl_eq_mid = 2131296598;

    public static final int lbl_left = 2131296599;

    public static final int lbl_right = 2131296600;

    public static final int left = 2131296601;

    public static final int lefttoright = 2131296602;

    public static final int light = 2131296603;

    public static final int line = 2131296604;

    /**
     * line1 and line3 take the neighbouring values 2131296605 and 2131296606. The numbering
     * follows only the declared names, not the digits inside them.
     */
    public static final int line1 = 2131296605;

    public static final int line3 = 2131296606;

    public static final int linear = 2131296607;

    public static final int linearLayout2 = 2131296608;

    public static final int linearLayout3 = 2131296609;

    public static final int listMode = 2131296610;

    public static final int listView = 2131296611;

    public static final int list_item = 2131296612;

    public static final int list_vehicles_btn = 2131296613;

    public static final int loadingView = 2131296614;

    public static final int loadingViewLogin = 2131296615;

    public static final int lottie_layer_name = 2131296616;

    public static final int mailEditText = 2131296617;

    public static final int mainContainer = 2131296618;

    public static final int mainHeader = 2131296619;

    public static final int mainLayout = 2131296620;

    public static final int main_title = 2131296621;

    public static final int maneuverIcon = 2131296622;

    public static final int maneuverLabel = 2131296623;

    public static final int maneuverList = 2131296624;

    public static final int maneuverListEmptyLabel = 2131296625;

    public static final int maneuverScore = 2131296626;

    public static final int mapView = 2131296627;

    public static final int map_point_label = 2131296628;

    public static final int masked = 2131296629;

    public static final int mediaPlayerLayout = 2131296630;

    public static final int mediaSeekbarContainer = 2131296631;

    public static final int media_actions = 2131296632;

    public static final int media_buttons_panel = 2131296633;

    public static final int message = 2131296634;

    public static final int middle = 2131296635;

    public static final int middle_line = 2131296636;

    public static final int mini = 2131296637;

    public static final int minute_label = 2131296638;

    public static final int minutes_layout = 2131296639;

    public static final int mmMediaBtn = 2131296640;

    public static final int mmRadioBtn = 2131296641;

    public static final int mtrl_child_content_container = 2131296642;

    public static final int mtrl_internal_children_alpha_tag = 2131296643;

    public static final int multiply = 2131296644;

    public static final int nav_item_about = 2131296645;

    public static final int nav_item_iveco_contacts = 2131296646;

    public static final int nav_item_tutorial = 2131296647;

    public static final int navigation_header_container = 2131296648;

    public static final int navigation_view = 2131296649;

    public static final int never = 2131296650;

    public static final int nextFreqBtn = 2131296651;

    public static final int no_gps_label = 2131296652;

    public static final int no_vehicle = 2131296653;

    /**
     * no_gps_label (2131296652) and no_vehicle (2131296653) come before none (2131296654) because
     * '_' has a lower character code than 'n'.
     */
    public static final int none = 2131296654;

    public static final int normal = 2131296655;

    public static final int notif_detail_link = 2131296656;

    public static final int notification_background = 2131296657;

    public static final int notification_main_column = 2131296658;

    public static final int notification_main_column_container = 2131296659;

    public static final int numAttempts = 2131296660;

    public static final int outline = 2131296661;

    public static final int packed = 2131296662;

    public static final int pager = 2131296663;

    public static final int parallax = 2131296664;

    public static final int parent = 2131296665;

    public static final int parentPanel = 2131296666;

    public static final int parent_matrix = 2131296667;

    public static final int passwordTimer = 2131296668;

    public static final int pay_attention_header = 2131296669;

    public static final int pcmFotaNote = 2131296670;

    public static final int pcmVersionTxt = 2131296671;

    public static final int percent = 2131296672;

    public static final int pin = 2131296673;

    public static final int placeholder_missing_map_points = 2131296674;

    public static final int preset_empty_slot_id = 2131296675;

    public static final int prevFreqBtn = 2131296676;

    public static final int privacy_notice = 2131296677;

    public static final int progBar = 2131296678;

    public static final int progress_circular = 2131296679;

    public static final int progress_horizontal = 2131296680;

    public static final int psts_tab_title = 2131296681;

    public static final int radial = 2131296682;

    public static final int radio = 2131296683;

    public static final int radioStationListTitle = 2131296684;

    public static final int rangeFrom = 2131296685;

    public static final int rangeSeekBar = 2131296686;

    public static final int rangeSeekBarContainer = 2131296687;

    /**
     * rangeTo (2131296688) follows the two rangeSeekBar entries, because 'T' sorts above 'S'. So
     * rangeFrom and rangeTo are not adjacent despite their paired names.
     */
    public static final int rangeTo = 2131296688;

    public static final int ras_job_failed = 2131296689;

    public static final int ras_job_finished = 2131296690;

    public static final int ras_job_running = 2131296691;

    public static final int rectangle = 2131296692;

    public static final int recyclerView = 2131296693;

    public static final int rememberCheckBox = 2131296694;

    public static final int reportProblemDetailWebView = 2131296695;

    /**
     * Capital 'P' sorts below '_', so the two camel-case reportProblem entries take 2131296695 and
     * 2131296696, ahead of report_problem_list at 2131296697.
     */
    public static final int reportProblemWebView = 2131296696;

    public static final int report_problem_list = 2131296697;

    public static final int report_problem_title = 2131296698;

    public static final int resetExtDashBtn = 2131296699;

    public static final int restart = 2131296700;

    public static final int reverse = 2131296701;

    public static final int right = 2131296702;

    public static final int right_icon = 2131296703;

    public static final int right_side = 2131296704;

    public static final int righttoleft = 2131296705;

    public static final int round = 2131296706;

    public static final int satellite = 2131296707;

    public static final int save_image_matrix = 2131296708;

    public static final int save_non_transition_alpha = 2131296709;

    public static final int save_scale_type = 2131296710;

    public static final int scoreAccelerationTv = 2131296711;

    public static final int scoreContainer = 2131296712;

    public static final int scoreDecelerationTv = 2131296713;

    public static final int scoreEngineUseTv = 2131296714;

    public static final int scoreTv = 2131296715;

    public static final int screen = 2131296716;

    public static final int scroll = 2131296717;

    public static final int scrollIndicatorDown = 2131296718;

    public static final int scrollIndicatorUp = 2131296719;

    public static final int scrollView = 2131296720;

    public static final int scrollView3 = 2131296721;

    public static final int scrollable = 2131296722;

    public static final int search_badge = 2131296723;

    public static final int search_bar = 2131296724;

    public static final int search_button = 2131296725;

    public static final int search_close_btn = 2131296726;

    public static final int search_edit_frame = 2131296727;

    public static final int search_go_btn = 2131296728;

    public static final int search_mag_icon = 2131296729;

    public static final int search_plate = 2131296730;

    public static final int search_src_text = 2131296731;

    public static final int search_voice_btn = 2131296732;

    public static final int second_group = 2131296733;

    public static final int select_dialog_listview = 2131296734;

    public static final int selected = 2131296735;

    public static final int separator = 2131296736;

    public static final int shortcut = 2131296737;

    public static final int showCustom = 2131296738;

    public static final int showHome = 2131296739;

    public static final int showTitle = 2131296740;

    public static final int slideDescription = 2131296741;

    public static final int slideImage = 2131296742;

    public static final int slidePager = 2131296743;

    public static final int slidePagerDSE = 2131296744;

    public static final int slidePagerVehicle = 2131296745;

    public static final int smallBtnContainer = 2131296746;

    public static final int smallLabel = 2131296747;

    public static final int snackbar_action = 2131296748;

    public static final int snackbar_text = 2131296749;

    public static final int snap = 2131296750;

    public static final int snapMargins = 2131296751;

    public static final int software = 2131296752;

    public static final int solid = 2131296753;

    public static final int solid_line = 2131296754;

    public static final int songEndTimeLabel = 2131296755;

    public static final int songInitTimeLabel = 2131296756;

    public static final int songLabel = 2131296757;

    public static final int songTimeSeeker = 2131296758;

    public static final int space2 = 2131296759;

    public static final int spaceContainer = 2131296760;

    public static final int space_before = 2131296761;

    public static final int spacer = 2131296762;

    public static final int splashLayout = 2131296763;

    /**
     * The splashStep entries use two-digit suffixes, so string order matches numeric order across
     * all ten. splashStepN equals 2131296763 plus N, which gives 2131296764 for splashStep01 and
     * 2131296773 for splashStep10.
     */
    public static final int splashStep01 = 2131296764;

    public static final int splashStep02 = 2131296765;

    public static final int splashStep03 = 2131296766;

    public static final int splashStep04 = 2131296767;

    public static final int splashStep05 = 2131296768;

    public static final int splashStep06 = 2131296769;

    public static final int splashStep07 = 2131296770;

    public static final int splashStep08 = 2131296771;

    public static final int splashStep09 = 2131296772;

    public static final int splashStep10 = 2131296773;

    public static final int split_action_bar = 2131296774;

    public static final int spread = 2131296775;

    public static final int spread_inside = 2131296776;

    public static final int square = 2131296777;

    public static final int src_atop = 2131296778;

    public static final int src_in = 2131296779;

    public static final int src_over = 2131296780;

    public static final int standard = 2131296781;

    public static final int start = 2131296782;

    public static final int start_flag = 2131296783;

    public static final int start_flag_container = 2131296784;

    public static final int stationBtn = 2131296785;

    public static final int stationFreq = 2131296786;

    public static final int stationGenre = 2131296787;

    public static final int stationListBtn = 2131296788;

    public static final int stationName = 2131296789;

    public static final int stationSignal = 2131296790;

    /**
     * stationlabel, with a lowercase 'l', sorts after every capitalised station entry. It
     * therefore takes 2131296791, one past stationSignal.
     */
    public static final int stationlabel = 2131296791;

    public static final int stats_btn = 2131296792;

    public static final int status_bar_latest_event_content = 2131296793;

    public static final int stretch = 2131296794;

    public static final int submenuarrow = 2131296795;

    public static final int submit_area = 2131296796;

    public static final int sweep = 2131296797;

    public static final int tabMode = 2131296798;

    public static final int tabs = 2131296799;

    /**
     * The eight tag_ entries run consecutively from 2131296800 to 2131296807, ordered by the
     * characters after "tag_", not by the order in which they might be used.
     */
    public static final int tag_accessibility_actions = 2131296800;

    public static final int tag_accessibility_clickable_spans = 2131296801;

    public static final int tag_accessibility_heading = 2131296802;

    public static final int tag_accessibility_pane_title = 2131296803;

    public static final int tag_screen_reader_focusable = 2131296804;

    public static final int tag_transition_group = 2131296805;

    public static final int tag_unhandled_key_event_manager = 2131296806;

    public static final int tag_unhandled_key_listeners = 2131296807;

    public static final int take_picture = 2131296808;

    public static final int terrain = 2131296809;

    public static final int text = 2131296810;

    public static final int text2 = 2131296811;

    public static final int textSpacerNoButtons = 2131296812;

    public static final int textSpacerNoTitle = 2131296813;

    public static final int textStart = 2131296814;

    /**
     * textView, textView2 and textView3 hold 2131296815, 2131296816 and 2131296817. The shortest
     * name sorts first because it is a prefix of the other two.
     */
    public static final int textView = 2131296815;

    public static final int textView2 = 2131296816;

    public static final int textView3 = 2131296817;

    public static final int text_input_password_toggle = 2131296818;

    public static final int textinput_counter = 2131296819;

    public static final int textinput_error = 2131296820;

    public static final int textinput_helper_text = 2131296821;

    public static final int time = 2131296822;

    public static final int timeTv = 2131296823;

    public static final int timelineScrollView = 2131296824;

    public static final int timeline_container = 2131296825;

    /**
     * title_template (2131296829) follows titleView (2131296828) because '_' sorts after the
     * uppercase 'V'.
     */
    public static final int title = 2131296826;

    public static final int titleDividerNoCustom = 2131296827;

    public static final int titleView = 2131296828;

    public static final int title_template = 2131296829;

    public static final int top = 2131296830;

    public static final int topBtnContainer = 2131296831;

    public static final int topIcon = 2131296832;

    public static final int topPanel = 2131296833;

    public static final int topTextView = 2131296834;

    public static final int top_linear_layout = 2131296835;

    public static final int top_title = 2131296836;

    public static final int total_hours = 2131296837;

    public static final int total_km = 2131296838;

    public static final int touch_outside = 2131296839;

    public static final int track_details = 2131296840;

    public static final int track_last_location = 2131296841;

    public static final int train_detail_image = 2131296842;

    /**
     * The five transition_ entries occupy 2131296843 to 2131296847. current_scene is lowest and
     * transform highest, following the letters after the shared prefix.
     */
    public static final int transition_current_scene = 2131296843;

    public static final int transition_layout_save = 2131296844;

    public static final int transition_position = 2131296845;

    public static final int transition_scene_layoutid_cache = 2131296846;

    public static final int transition_transform = 2131296847;

    public static final int triangle = 2131296848;

    public static final int tripClosureContainer = 2131296849;

    public static final int tripDetailBasedOnLabel = 2131296850;

    public static final int tripDetailConsumptionLabel = 2131296851;

    public static final int tripDetailEndLabel = 2131296852;

    public static final int tripDetailStartLabel = 2131296853;

    public static final int tripDetails = 2131296854;

    public static final int trip_distance_value = 2131296855;

    public static final int underline = 2131296856;

    public static final int uniform = 2131296857;

    public static final int unlabeled = 2131296858;

    public static final int up = 2131296859;

    public static final int uptodown = 2131296860;

    public static final int useLogo = 2131296861;

    public static final int valueText = 2131296862;

    public static final int vehicleDetailsContainer = 2131296863;

    public static final int vehicle_last_seen = 2131296864;

    public static final int vehicle_list = 2131296865;

    public static final int vehicle_name = 2131296866;

    public static final int vehicle_picture = 2131296867;

    public static final int vehicle_placeholder = 2131296868;

    public static final int vehicle_plate = 2131296869;

    public static final int vehicle_vin = 2131296870;

    public static final int vertical = 2131296871;

    public static final int vertical_line = 2131296872;

    public static final int vertical_line_color_view = 2131296873;

    public static final int view3 = 2131296874;

    public static final int view4 = 2131296875;

    public static final int viewFlipper = 2131296876;

    public static final int view_offset_helper = 2131296877;

    public static final int visible = 2131296878;

    public static final int visible_removing_fragment_view_tag = 2131296879;

    public static final int voltage = 2131296880;

    /**
     * volume_minus, volume_mute and volume_plus are 2131296881, 2131296882 and 2131296883. "mi"
     * sorts before "mu", so minus comes first.
     */
    public static final int volume_minus = 2131296881;

    public static final int volume_mute = 2131296882;

    public static final int volume_plus = 2131296883;

    public static final int webview = 2131296884;

    public static final int wide = 2131296885;

    public static final int window = 2131296886;

    public static final int withText = 2131296887;

    public static final int wrap = 2131296888;

    /**
     * wrap_content holds 2131296889, two below the top of the range at 2131296891. A new constant
     * must avoid every value from 2131296256 up to 2131296891, or comparisons against it would
     * match an existing entry.
     */
    public static final int wrap_content = 2131296889;

    public static final int x = 2131296890;

    public static final int y = 2131296891;

    static {
        // Assigns button_continue_bup. Java requires each blank static final to be assigned
        // exactly once during static initialisation, so deleting or repeating this line stops the
        // class from building. The assignment runs once, when the class is first initialised; any
        // read that happens before then sees 0.
        button_continue_bup = 2131296409;
        // Sets button_open_eda to 2131296410, one above the line before. Together the two blank
        // finals fill slots 2131296409 and 2131296410, the positions their declarations hold in
        // the sorted list.
        button_open_eda = 2131296410;
    }
}
