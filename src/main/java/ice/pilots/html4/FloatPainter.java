/*
 * Keeps a singly linked list of boxes, joined by their next field and ordered by ascending
 * css.z_index, and paints and hit-tests them. Boxes with a negative z-index are painted by
 * paintNegativeZ_Indices and the rest by paintPositiveZ_Indices, each in a clipped child Graphics
 * translated to the box's offset. Hit testing walks from the end of the list back, so later,
 * higher boxes win. The visibility and parent-clipping hooks do nothing here; FixedPainter
 * overrides them.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

class FloatPainter {

    protected CSSBox first;
    protected CSSBox last;

    void clear() {
        last = first = null;
    }

    CSSBox getFirst() {
        return first;
    }

    /**
     * Into an empty list the floater is taken with its whole next chain. Otherwise it goes before
     * the first box with a larger z-index, so equal values keep insertion order. Example: z 0, 2,
     * 5 plus a new 2 gives 0, 2, new 2, 5. Appending at the end keeps the floater's own chain.
     */
    void add(CSSBox floater) {
        if (first == null) {
            first = floater;
            while (floater.next != null) {
                floater = floater.next;
            }
            last = floater;
        } else {
            if (floater.css.z_index < first.css.z_index) {
                CSSBox tmp = first;
                first = floater;
                first.next = tmp;
            } else {
                CSSBox current = first;
                CSSBox next = first.next;
                while (next != null) {
                    if (floater.css.z_index < next.css.z_index) {
                        current.next = floater;
                        floater.next = next;
                        break;
                    }
                    current = next;
                    next = next.next;
                }
                if (next == null) {
                    last.next = floater;
                    while (floater.next != null) {
                        floater = floater.next;
                    }
                    last = floater;
                }
            }
        }
    }

    /**
     * A child Graphics keeps the clip and translation from leaking to the caller. Parent clips are
     * applied before translating because they are in container coordinates, and the outline
     * painter is shifted by the same offset and shifted back afterwards.
     */
    protected void do_paint(Graphics g, CSSBox box, boolean force) {
        if (!force && box.css.position == CSSAttribs.RELATIVE) {
            // Skipped here unless forced
            return;
        }
        if (isVisible(box)) {
            box.cssLayout.outlinePainter.translate(box.ox, box.oy);
            Graphics g2 = g.create();
            applyClippingFromParents(g2, box);
            g2.translate(box.ox, box.oy);
            g2.clipRect(0, 0, box.width, box.height);
            box.paint(g2);
            g2.dispose();
            box.cssLayout.outlinePainter.translate(-box.ox, -box.oy);
        }
    }

    /**
     * Relies on the sort order: the negative z-index boxes form a prefix, and painting stops at
     * the first non-negative one.
     */
    void paintNegativeZ_Indices(Graphics g) {
        CSSBox current = first;
        while (current != null) {
            if (current.css.z_index < 0) {
                do_paint(g, current, false);
                current = current.next;
            } else {
                break;
            }
        }
    }

    /**
     * Skips the negative prefix and paints the rest in order, so later boxes in the list are drawn
     * on top.
     */
    void paintPositiveZ_Indices(Graphics g) {
        CSSBox current = first;
        while (current != null) {
            if (current.css.z_index < 0) {
                current = current.next;
            } else {
                break;
            }
        }
        while (current != null) {
            do_paint(g, current, false);
            current = current.next;
        }
    }

    /**
     * Tests against the box's clip rectangle when it has one, otherwise its bounds, with exclusive
     * right and bottom edges, and passes coordinates relative to the box origin.
     */
    protected CSSBox do_getBoxAt(int x, int y, Point point, CSSBox current) {
        CSSBox retval = null;
        if (current.css.clip != null) {
            // Hit test against the clip rectangle
            CSSRect clip = current.css.clip;
            if (x >= current.ox + clip.left &&
                    y >= current.oy + clip.top &&
                    x < current.ox + clip.right &&
                    y < current.oy + clip.bottom) {
                retval = current.getBoxAt(x - current.ox, y - current.oy, point);
            }
        } else {
            if (x >= current.ox && y >= current.oy &&
                    x < (current.ox + current.width) &&
                    y < (current.oy + current.height)) {
                retval = current.getBoxAt(x - current.ox, y - current.oy, point);
            }
        }
        return retval;
    }

    CSSBox getBoxAt(int x, int y, Point point) {
        return getBox_r(first, x, y, point);
    }

    /**
     * Recursing before testing the current box means the last box in the list is tried first;
     * recursion depth equals the list length. An invisible or clipped box returns null only for
     * itself.
     */
    private final CSSBox getBox_r(CSSBox current, int x, int y, Point point) {
        if (current == null) {
            return null;
        }
        // Later boxes are on top, so check them first
        CSSBox retval = getBox_r(current.next, x, y, point);
        if (retval == null) {
            if (!isVisible(current)) {
                return null;
            }
            if (isClippedByParents(current, x, y)) {
                return null;
            }
            retval = do_getBoxAt(x, y, point, current);
        }
        return retval;
    }

    protected boolean isVisible(CSSBox box) {
        return true;
    }

    protected void applyClippingFromParents(Graphics g, CSSBox parent) {
        // NOP
    }

    protected boolean isClippedByParents(CSSBox parent, int x, int y) {
        // NOP
        return false;
    }
}
