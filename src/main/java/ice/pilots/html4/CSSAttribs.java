package ice.pilots.html4;

/**
 * The computed style of one box. Lengths are pixels, and AUTO (-123456) marks a length that
 * is auto or not given. Colours are 0xRRGGBB, -1 for none.
 */
class CSSAttribs {

    static final int AUTO = -123456;

    /**
     * Values of display
     */
    static final int INLINE = 0;
    static final int BLOCK = 1;
    static final int LIST_ITEM = 2;
    static final int NONE = 3;

    /**
     * position: 124 static, 125 relative, 126 absolute, 127 fixed
     */
    static final int STATIC = 124;
    static final int RELATIVE = 125;
    static final int ABSOLUTE = 126;

    /**
     * Values of text_align
     */
    static final int LEFT = 0;
    static final int RIGHT = 1;
    static final int CENTER = 2;

    /**
     * white_space: 0 normal, 1 pre
     */
    static final int PRE = 1;

    /**
     * Bits of text_decoration
     */
    static final int UNDERLINE = 1;
    static final int LINE_THROUGH = 4;

    /**
     * Values of the border styles; a side of style none has width 0
     */
    static final int SOLID = 0;
    static final int DASHED = 1;
    static final int DOTTED = 2;
    static final int DOUBLE = 3;

    /**
     * Values of list_style_type
     */
    static final int DISC = 1;
    static final int CIRCLE = 2;
    static final int SQUARE = 3;
    static final int DECIMAL = 4;
    static final int LOWER_ALPHA = 5;
    static final int UPPER_ALPHA = 6;
    static final int LOWER_ROMAN = 7;
    static final int UPPER_ROMAN = 8;

    int display;
    int position = STATIC;
    /**
     * Bit 1 float left, bit 2 float right; clear uses the same bits
     */
    int do_floats;
    int clear;
    int z_index;
    /**
     * Bit 1: visible
     */
    int misc = 1;
    CSSRect clip;

    int left = AUTO;
    int right = AUTO;
    int top = AUTO;
    int bottom = AUTO;
    int width = AUTO;
    int height = AUTO;
    /**
     * Bit 0x100000: width holds a percentage; bit 8: height holds a percentage
     */
    int percentage_flag;

    int margin_left;
    int margin_right;
    int margin_top;
    int margin_bottom;
    int padding_left;
    int padding_right;
    int padding_top;
    int padding_bottom;
    int border_left_width;
    int border_right_width;
    int border_top_width;
    int border_bottom_width;
    /**
     * -1: the colour of the text
     */
    int border_left_color = -1;
    int border_right_color = -1;
    int border_top_color = -1;
    int border_bottom_color = -1;
    int border_left_style;
    int border_right_style;
    int border_top_style;
    int border_bottom_style;

    /**
     * An index of FontCache's family list, java.awt.Font style bits and the size
     */
    int font_family;
    int font_style;
    int font_size;

    int color;
    int bg_color = -1;
    /**
     * The colour of links, from BODY's link attribute
     */
    int link_color;
    int text_align;
    int white_space;
    /**
     * The height of a line in pixels, AUTO for normal; line_factor, when not 0, gives it as a
     * factor of the font size instead (8.8 fixed point)
     */
    int line_height = AUTO;
    int line_factor;
    int text_decoration;
    int list_style_type;

    CSSAttribs() {
    }

    CSSAttribs(CSSAttribs o) {
        display = o.display;
        position = o.position;
        do_floats = o.do_floats;
        clear = o.clear;
        z_index = o.z_index;
        misc = o.misc;
        clip = o.clip;
        left = o.left;
        right = o.right;
        top = o.top;
        bottom = o.bottom;
        width = o.width;
        height = o.height;
        percentage_flag = o.percentage_flag;
        margin_left = o.margin_left;
        margin_right = o.margin_right;
        margin_top = o.margin_top;
        margin_bottom = o.margin_bottom;
        padding_left = o.padding_left;
        padding_right = o.padding_right;
        padding_top = o.padding_top;
        padding_bottom = o.padding_bottom;
        border_left_width = o.border_left_width;
        border_right_width = o.border_right_width;
        border_top_width = o.border_top_width;
        border_bottom_width = o.border_bottom_width;
        border_left_color = o.border_left_color;
        border_right_color = o.border_right_color;
        border_top_color = o.border_top_color;
        border_bottom_color = o.border_bottom_color;
        border_left_style = o.border_left_style;
        border_right_style = o.border_right_style;
        border_top_style = o.border_top_style;
        border_bottom_style = o.border_bottom_style;
        inherit(o);
        bg_color = o.bg_color;
    }

    /**
     * Takes the values that a child gets from its parent.
     */
    void inherit(CSSAttribs p) {
        misc = (misc & ~1) | (p.misc & 1);
        font_family = p.font_family;
        font_style = p.font_style;
        font_size = p.font_size;
        color = p.color;
        link_color = p.link_color;
        text_align = p.text_align;
        white_space = p.white_space;
        line_height = p.line_height;
        line_factor = p.line_factor;
        // decorations are drawn across the whole content, so they pass on as well
        text_decoration = p.text_decoration;
        list_style_type = p.list_style_type;
    }

    /**
     * Borders of the width w on every side, in one colour at the top and left and another at
     * the bottom and right: a raised or a sunken frame.
     */
    void bevel(int w, int topLeft, int bottomRight) {
        border_left_width = border_right_width = border_top_width = border_bottom_width = w;
        border_top_color = border_left_color = topLeft;
        border_bottom_color = border_right_color = bottomRight;
    }

    static final String[] colorNames = {
            "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia",
            "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua"
    };
    static final int[] colorValues = {
            0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000, 0xff0000, 0x800080, 0xff00ff,
            0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff
    };

    /**
     * An HTML colour: one of the sixteen names, or six hex digits with or without '#'. Returns
     * -1 for anything else.
     */
    static int parseColor(String s) {
        if (s == null) return -1;
        s = s.trim();
        for (int i = 0; i < colorNames.length; i++) {
            if (colorNames[i].equalsIgnoreCase(s)) return colorValues[i];
        }
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6) return -1;
        try {
            return Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
