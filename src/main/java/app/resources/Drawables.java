/*
 * Maps names to fixed int IDs, split into two kinds that behave differently under Java. Fields
 * given a value at their declaration are compile-time constants, so the compiler copies the number
 * into every class that reads them, and changing one means recompiling those readers. Blank finals
 * get their value in the static block at the end, are read at run time after the class is
 * initialised, and cannot serve as switch case labels or annotation values. Within the class the
 * values rise in the same order as the names, and no value repeats.
 */
package app.resources;

/**
 * Holds only static data. Reading any field that the static block assigns makes the JVM run that
 * block first, so every such field already has its value by the time another class can see it.
 */
public final class Drawables {

    /**
     * A blank final: its value, 2131230729, is set in the static block and is the lowest in the
     * class. Because it has no initialiser here, readers load it at run time rather than getting a
     * copy inlined at compile time.
     */
    public static final int abc_ab_share_pack_mtrl_alpha;

    /**
     * 2131230730 is one above the blank final before it and one below the one after it. Inline and
     * static-block fields therefore share a single numbered sequence, ordered by name.
     */
    public static final int abc_action_bar_item_background_material = 2131230730;

    public static final int abc_btn_borderless_material;

    public static final int abc_btn_check_material;

    public static final int abc_btn_check_material_anim;

    /**
     * The suffixes jump from 000 to 015, yet the values are adjacent, 2131230734 and 2131230735.
     * The number follows the field's position in name order, not the digits in its name.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230734;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230735;

    public static final int abc_btn_colored_material;

    public static final int abc_btn_default_mtrl_shape;

    public static final int abc_btn_radio_material;

    public static final int abc_btn_radio_material_anim;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230740;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230741;

    /**
     * Likewise 00001 and 00012 map to the neighbouring values 2131230742 and 2131230743.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230742;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230743;

    public static final int abc_cab_background_internal_bg;

    public static final int abc_cab_background_top_material;

    public static final int abc_cab_background_top_mtrl_alpha;

    public static final int abc_control_background_material = 2131230747;

    public static final int abc_dialog_material_background;

    public static final int abc_edit_text_material;

    public static final int abc_ic_ab_back_material;

    /**
     * 2131230751 sits between 2131230750 and 2131230753, both assigned in the static block. Moving
     * a field between the two kinds of initialisation leaves its place in the sequence unchanged.
     */
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230751;

    public static final int abc_ic_clear_material = 2131230752;

    public static final int abc_ic_commit_search_api_mtrl_alpha;

    public static final int abc_ic_go_search_api_material = 2131230754;

    public static final int abc_ic_menu_copy_mtrl_am_alpha;

    public static final int abc_ic_menu_cut_mtrl_alpha;

    public static final int abc_ic_menu_overflow_material = 2131230757;

    public static final int abc_ic_menu_paste_mtrl_am_alpha;

    public static final int abc_ic_menu_selectall_mtrl_alpha;

    public static final int abc_ic_menu_share_mtrl_alpha;

    public static final int abc_ic_search_api_material = 2131230761;

    /**
     * The six star fields take 2131230762 to 2131230767 with no gaps, in name order.
     */
    public static final int abc_ic_star_black_16dp = 2131230762;

    public static final int abc_ic_star_black_36dp = 2131230763;

    public static final int abc_ic_star_black_48dp = 2131230764;

    public static final int abc_ic_star_half_black_16dp = 2131230765;

    public static final int abc_ic_star_half_black_36dp = 2131230766;

    public static final int abc_ic_star_half_black_48dp = 2131230767;

    public static final int abc_ic_voice_search_api_material = 2131230768;

    public static final int abc_item_background_holo_dark = 2131230769;

    public static final int abc_item_background_holo_light = 2131230770;

    public static final int abc_list_divider_material = 2131230771;

    public static final int abc_list_divider_mtrl_alpha;

    public static final int abc_list_focused_holo = 2131230773;

    public static final int abc_list_longpressed_holo = 2131230774;

    public static final int abc_list_pressed_holo_dark = 2131230775;

    public static final int abc_list_pressed_holo_light = 2131230776;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230777;

    public static final int abc_list_selector_background_transition_holo_light = 2131230778;

    public static final int abc_list_selector_disabled_holo_dark = 2131230779;

    public static final int abc_list_selector_disabled_holo_light = 2131230780;

    public static final int abc_list_selector_holo_dark = 2131230781;

    public static final int abc_list_selector_holo_light = 2131230782;

    /**
     * This field and the next take 2131230783 and 2131230784 from the static block, between the
     * inline 2131230782 before them and the blank finals after.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult;

    public static final int abc_popup_background_mtrl_mult;

    public static final int abc_ratingbar_indicator_material;

    public static final int abc_ratingbar_material;

    public static final int abc_ratingbar_small_material;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230788;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230789;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230790;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230791;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230792;

    public static final int abc_seekbar_thumb_material;

    public static final int abc_seekbar_tick_mark_material;

    public static final int abc_seekbar_track_material;

    public static final int abc_spinner_mtrl_am_alpha;

    public static final int abc_spinner_textfield_background_material;

    public static final int abc_switch_thumb_material;

    public static final int abc_switch_track_mtrl_alpha;

    public static final int abc_tab_indicator_material;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230801;

    public static final int abc_text_cursor_material;

    public static final int abc_text_select_handle_left_mtrl_dark;

    public static final int abc_text_select_handle_left_mtrl_light;

    public static final int abc_text_select_handle_middle_mtrl_dark;

    public static final int abc_text_select_handle_middle_mtrl_light;

    public static final int abc_text_select_handle_right_mtrl_dark;

    public static final int abc_text_select_handle_right_mtrl_light;

    public static final int abc_textfield_activated_mtrl_alpha;

    public static final int abc_textfield_default_mtrl_alpha;

    public static final int abc_textfield_search_activated_mtrl_alpha;

    public static final int abc_textfield_search_default_mtrl_alpha;

    public static final int abc_textfield_search_material;

    /**
     * 2131230814 closes an unbroken run that starts at 2131230729. That is 814 − 729 + 1 = 86
     * values, one for each field from the top of the class to here.
     */
    public static final int abc_vector_test = 2131230814;

    /**
     * The value jumps from 2131230814 to 2131230864. No field in this class holds a value in
     * between, and from here to the end every field is initialised inline.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230864;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230865;

    public static final int btn_checkbox_unchecked_mtrl = 2131230866;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230867;

    public static final int btn_radio_off_mtrl = 2131230868;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230869;

    public static final int btn_radio_on_mtrl = 2131230870;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230871;

    /**
     * The twelve notification fields fill 2131231192 to 2131231203 with no gaps.
     */
    public static final int notification_action_background = 2131231192;

    public static final int notification_bg = 2131231193;

    public static final int notification_bg_low = 2131231194;

    public static final int notification_bg_low_normal = 2131231195;

    public static final int notification_bg_low_pressed = 2131231196;

    public static final int notification_bg_normal = 2131231197;

    public static final int notification_bg_normal_pressed = 2131231198;

    public static final int notification_icon_background = 2131231199;

    public static final int notification_template_icon_bg = 2131231200;

    public static final int notification_template_icon_low_bg = 2131231201;

    public static final int notification_tile_bg = 2131231202;

    public static final int notify_panel_notification_icon_bg = 2131231203;

    /**
     * This field and the next, 2131231236 and 2131231237, are the two highest values in the class.
     */
    public static final int tooltip_frame_dark = 2131231236;

    public static final int tooltip_frame_light = 2131231237;

    static {
        // Runs once, when the class is initialised. Java requires each blank final above to be
        // assigned here exactly once, so a missing or repeated assignment fails to compile. The
        // assignments follow declaration order, and every field assigned here has a name starting
        // with abc_.
        abc_ab_share_pack_mtrl_alpha = 2131230729;
        abc_btn_borderless_material = 2131230731;
        abc_btn_check_material = 2131230732;
        abc_btn_check_material_anim = 2131230733;
        abc_btn_colored_material = 2131230736;
        abc_btn_default_mtrl_shape = 2131230737;
        abc_btn_radio_material = 2131230738;
        abc_btn_radio_material_anim = 2131230739;
        abc_cab_background_internal_bg = 2131230744;
        abc_cab_background_top_material = 2131230745;
        abc_cab_background_top_mtrl_alpha = 2131230746;
        abc_dialog_material_background = 2131230748;
        abc_edit_text_material = 2131230749;
        abc_ic_ab_back_material = 2131230750;
        abc_ic_commit_search_api_mtrl_alpha = 2131230753;
        abc_ic_menu_copy_mtrl_am_alpha = 2131230755;
        abc_ic_menu_cut_mtrl_alpha = 2131230756;
        abc_ic_menu_paste_mtrl_am_alpha = 2131230758;
        abc_ic_menu_selectall_mtrl_alpha = 2131230759;
        abc_ic_menu_share_mtrl_alpha = 2131230760;
        abc_list_divider_mtrl_alpha = 2131230772;
        abc_menu_hardkey_panel_mtrl_mult = 2131230783;
        abc_popup_background_mtrl_mult = 2131230784;
        abc_ratingbar_indicator_material = 2131230785;
        abc_ratingbar_material = 2131230786;
        abc_ratingbar_small_material = 2131230787;
        abc_seekbar_thumb_material = 2131230793;
        abc_seekbar_tick_mark_material = 2131230794;
        abc_seekbar_track_material = 2131230795;
        abc_spinner_mtrl_am_alpha = 2131230796;
        abc_spinner_textfield_background_material = 2131230797;
        abc_switch_thumb_material = 2131230798;
        abc_switch_track_mtrl_alpha = 2131230799;
        abc_tab_indicator_material = 2131230800;
        abc_text_cursor_material = 2131230802;
        abc_text_select_handle_left_mtrl_dark = 2131230803;
        abc_text_select_handle_left_mtrl_light = 2131230804;
        abc_text_select_handle_middle_mtrl_dark = 2131230805;
        abc_text_select_handle_middle_mtrl_light = 2131230806;
        abc_text_select_handle_right_mtrl_dark = 2131230807;
        abc_text_select_handle_right_mtrl_light = 2131230808;
        abc_textfield_activated_mtrl_alpha = 2131230809;
        abc_textfield_default_mtrl_alpha = 2131230810;
        abc_textfield_search_activated_mtrl_alpha = 2131230811;
        abc_textfield_search_default_mtrl_alpha = 2131230812;
        // 2131230813 is the highest value the block sets, one below the inline 2131230814 that
        // follows it in name order.
        abc_textfield_search_material = 2131230813;
    }

}
