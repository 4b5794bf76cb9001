package ice.pilots.html4;

/**
 * The computed style of a box. Lengths are pixels; -123456 is auto.
 */
class CSSAttribs {
	int position = 124;
	int do_floats;
	int z_index;
	int misc = 1;
	CSSRect clip;
	int left = -123456, right = -123456, top = -123456, bottom = -123456;
	int width = -123456, height = -123456;
	int margin_left, margin_right, margin_top, margin_bottom;
	int padding_left, padding_right, padding_top, padding_bottom;
	int border_left_width, border_right_width, border_top_width, border_bottom_width;
	int percentage_flag;
	int font_family, font_style, font_size = 12;

	CSSAttribs() {
	}

	CSSAttribs(CSSAttribs other) {
		position = other.position;
		do_floats = other.do_floats;
		z_index = other.z_index;
		misc = other.misc;
		clip = other.clip;
		left = other.left;
		right = other.right;
		top = other.top;
		bottom = other.bottom;
		width = other.width;
		height = other.height;
		margin_left = other.margin_left;
		margin_right = other.margin_right;
		margin_top = other.margin_top;
		margin_bottom = other.margin_bottom;
		padding_left = other.padding_left;
		padding_right = other.padding_right;
		padding_top = other.padding_top;
		padding_bottom = other.padding_bottom;
		border_left_width = other.border_left_width;
		border_right_width = other.border_right_width;
		border_top_width = other.border_top_width;
		border_bottom_width = other.border_bottom_width;
		percentage_flag = other.percentage_flag;
		font_family = other.font_family;
		font_style = other.font_style;
		font_size = other.font_size;
	}
}
