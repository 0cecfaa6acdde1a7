/*
 * Holds integer identifiers for dimension resources, one public constant per resource name. Each
 * field is a static final int with a constant initializer, so the Java compiler copies its value
 * into every class that reads it; a changed value takes effect in callers only once they are
 * recompiled as well. The class is final and declares no instance members.
 */
package unnamed;

public final class DimenIds {
    public static final int compat_button_inset_horizontal_material = 2131165184;
    public static final int compat_button_inset_vertical_material = 2131165185;
    public static final int compat_button_padding_horizontal_material = 2131165186;
    public static final int compat_button_padding_vertical_material = 2131165187;
    public static final int compat_control_corner_material = 2131165188;
    public static final int compat_notification_large_icon_max_height = 2131165189;
    public static final int compat_notification_large_icon_max_width = 2131165190;
    /**
     * The values rise by one per field, except for a jump of four between
     * compat_notification_large_icon_max_width and this constant.
     */
    public static final int fastscroll_default_thickness = 2131165194;
    public static final int fastscroll_margin = 2131165195;
    public static final int fastscroll_minimum_range = 2131165196;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165197;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165198;
    public static final int item_touch_helper_swipe_escape_velocity = 2131165199;
    public static final int notification_action_icon_size = 2131165200;
    public static final int notification_action_text_size = 2131165201;
    public static final int notification_big_circle_margin = 2131165202;
    public static final int notification_content_margin_start = 2131165203;
    public static final int notification_large_icon_height = 2131165204;
    public static final int notification_large_icon_width = 2131165205;
    public static final int notification_main_column_padding_top = 2131165206;
    public static final int notification_media_narrow_margin = 2131165207;
    public static final int notification_right_icon_size = 2131165208;
    public static final int notification_right_side_padding_top = 2131165209;
    public static final int notification_small_icon_background_padding = 2131165210;
    public static final int notification_small_icon_size_as_large = 2131165211;
    public static final int notification_subtext_size = 2131165212;
    public static final int notification_top_pad = 2131165213;
    public static final int notification_top_pad_large_text = 2131165214;
}
