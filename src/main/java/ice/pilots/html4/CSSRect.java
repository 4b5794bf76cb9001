package ice.pilots.html4;

/**
 * A rectangle of box-local pixels, as CSS clip: rect(top, right, bottom, left) gives it. Right
 * and bottom are exclusive.
 */
class CSSRect {

    int left;
    int top;
    int right;
    int bottom;
}
