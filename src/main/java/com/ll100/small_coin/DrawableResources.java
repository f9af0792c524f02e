/*
 * Maps names to fixed int values: one public static final int field per name, sorted
 * alphabetically by name and strictly ascending by value, with no methods and no mutable state.
 * Other code reads the fields directly. Because each field is a compile-time constant, the Java
 * compiler copies its value into every class that reads it, so a changed value here only takes
 * effect once those classes are recompiled.
 */
package com.ll100.small_coin;

/**
 * auto generate drawable resources
 */
public final class DrawableResources {
    /**
     * Within the abc_ run the values rise by exactly one per field, so a name's position in the
     * run fixes its value. For example, the eighth field, abc_btn_colored_material, is 2131230729
     * + 7 = 2131230736.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230729;

    public static final int abc_action_bar_item_background_material = 2131230730;

    public static final int abc_btn_borderless_material = 2131230731;

    /**
     * Since every value in the class is larger than the one before it, no two fields share a
     * value, and looking a field up by its value always finds at most one name.
     */
    public static final int abc_btn_check_material = 2131230732;

    public static final int abc_btn_check_material_anim = 2131230733;

    public static final int abc_btn_check_to_on_mtrl_000 = 2131230734;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230735;

    public static final int abc_btn_colored_material = 2131230736;

    public static final int abc_btn_default_mtrl_shape = 2131230737;

    public static final int abc_btn_radio_material = 2131230738;

    public static final int abc_btn_radio_material_anim = 2131230739;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230740;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230741;

    /**
     * The numeric suffixes in these two names, 00001 and 00012, have no relation to the values.
     * The values are consecutive, 2131230742 and 2131230743, because only the sort order of the
     * names decides the value.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230742;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230743;

    public static final int abc_cab_background_internal_bg = 2131230744;

    public static final int abc_cab_background_top_material = 2131230745;

    public static final int abc_cab_background_top_mtrl_alpha = 2131230746;

    public static final int abc_control_background_material = 2131230747;

    public static final int abc_dialog_material_background = 2131230748;

    public static final int abc_edit_text_material = 2131230749;

    public static final int abc_ic_ab_back_material = 2131230750;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230751;

    public static final int abc_ic_clear_material = 2131230752;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230753;

    public static final int abc_ic_go_search_api_material = 2131230754;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230755;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230756;

    public static final int abc_ic_menu_overflow_material = 2131230757;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230758;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230759;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131230760;

    public static final int abc_ic_search_api_material = 2131230761;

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

    public static final int abc_list_divider_mtrl_alpha = 2131230772;

    public static final int abc_list_focused_holo = 2131230773;

    public static final int abc_list_longpressed_holo = 2131230774;

    public static final int abc_list_pressed_holo_dark = 2131230775;

    public static final int abc_list_pressed_holo_light = 2131230776;

    /**
     * The long transition names count like any other entry. Each still takes the next value in the
     * run, here 2131230777 and 2131230778.
     */
    public static final int abc_list_selector_background_transition_holo_dark = 2131230777;

    public static final int abc_list_selector_background_transition_holo_light = 2131230778;

    public static final int abc_list_selector_disabled_holo_dark = 2131230779;

    public static final int abc_list_selector_disabled_holo_light = 2131230780;

    public static final int abc_list_selector_holo_dark = 2131230781;

    public static final int abc_list_selector_holo_light = 2131230782;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230783;

    public static final int abc_popup_background_mtrl_mult = 2131230784;

    public static final int abc_ratingbar_indicator_material = 2131230785;

    public static final int abc_ratingbar_material = 2131230786;

    public static final int abc_ratingbar_small_material = 2131230787;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230788;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230789;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230790;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230791;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230792;

    public static final int abc_seekbar_thumb_material = 2131230793;

    public static final int abc_seekbar_tick_mark_material = 2131230794;

    public static final int abc_seekbar_track_material = 2131230795;

    public static final int abc_spinner_mtrl_am_alpha = 2131230796;

    public static final int abc_spinner_textfield_background_material = 2131230797;

    public static final int abc_switch_thumb_material = 2131230798;

    public static final int abc_switch_track_mtrl_alpha = 2131230799;

    public static final int abc_tab_indicator_material = 2131230800;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230801;

    public static final int abc_text_cursor_material = 2131230802;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131230803;

    public static final int abc_text_select_handle_left_mtrl_light = 2131230804;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230805;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131230806;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131230807;

    public static final int abc_text_select_handle_right_mtrl_light = 2131230808;

    public static final int abc_textfield_activated_mtrl_alpha = 2131230809;

    public static final int abc_textfield_default_mtrl_alpha = 2131230810;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230811;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230812;

    public static final int abc_textfield_search_material = 2131230813;

    /**
     * The abc_ run ends here at 2131230814, and the next field jumps to 2131230864. Fields that
     * sit next to each other are therefore not always one apart, so an id should be read from its
     * own field rather than derived by adding an offset to another.
     */
    public static final int abc_vector_test = 2131230814;

    /**
     * The btn_ group holds eight fields with consecutive values, 2131230864 through 2131230871.
     * Checked and radio names alternate with their animation variants in alphabetical order.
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
     * ic_notification stands alone at 2131231083. It is more than two hundred above the last btn_
     * value and more than a hundred below the first notification_ value.
     */
    public static final int ic_notification = 2131231083;

    /**
     * The notification_ fields and the following notify_ field form one consecutive run of twelve
     * values, 2131231192 through 2131231203, because their names sort next to each other.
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
     * The dark and light tooltip frames differ by one, with dark first because it sorts first.
     */
    public static final int tooltip_frame_dark = 2131231236;

    public static final int tooltip_frame_light = 2131231237;

    /**
     * The upsdk_ fields take six consecutive values, 2131231239 through 2131231244. The value
     * 2131231238, between tooltip_frame_light and this field, belongs to no field in this class.
     */
    public static final int upsdk_btn_emphasis_normal_layer = 2131231239;

    public static final int upsdk_cancel_bg = 2131231240;

    public static final int upsdk_cancel_normal = 2131231241;

    public static final int upsdk_cancel_pressed_bg = 2131231242;

    public static final int upsdk_third_download_bg = 2131231243;

    /**
     * upsdk_update_all_button holds the largest value in the class, 2131231244. A field added
     * after it in name order would need a larger value to keep the ascending order.
     */
    public static final int upsdk_update_all_button = 2131231244;
}
