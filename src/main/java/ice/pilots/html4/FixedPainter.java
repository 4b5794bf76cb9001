/*
 * Positions each box in the inherited z-ordered list against its nearest non-static ancestor and
 * records the overall extent. For each box it solves the horizontal left, right, width and
 * margins, then the vertical top, bottom, height and margins, the way CSS treats positioned boxes.
 * It then lays the box out and grows maxWidth and maxHeight. It also overrides the visibility and
 * clipping hooks that FloatPainter's painting and hit testing call, walking the parentBox chain
 * and honouring the clip rectangles of non-static ancestors. Painting and hit testing read the ox,
 * oy, width and height that layout sets, so layout has to run after the list changes.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Rectangle;

class FixedPainter extends FloatPainter {

    /**
     * Scratch rectangle for the parent's bounding box, reused and reset to zero for every box in
     * the loop.
     */
    private Rectangle bbox = new Rectangle();
    /**
     * Furthest right and bottom edges, ox + width and oy + height, over all boxes laid out by the
     * last layout call; both stay 0 when the list is empty.
     */
    int maxWidth;
    int maxHeight;

    /**
     * pw and ph are the containing width and height used when no non-static BlockBox ancestor
     * supplies its own size.
     */
    void layout(int pw, int ph) {

        maxHeight = 0;
        maxWidth = 0;

        for (CSSBox floater = first; floater != null; floater = floater.next) {

            int childWidth = pw;
            int childHeight = ph;
            int floaterX = 0;
            int floaterY = 0;

            // If the containing block of the box is absolutely positioned
            // then the box itself is computed relative to the y and x of
            // the containing block
            bbox.x = 0;
            bbox.y = 0;
            bbox.width = 0;
            bbox.height = 0;
            // The parent's bounding box is the fallback origin: it supplies left when both left
            // and right are auto, and top when top is auto.
            CSSBox firstAbs = floater.parentBox;
            if (firstAbs != null) {
                firstAbs.findBoundingBox(bbox);
            }
            CSSBox abs = firstAbs;
            // Static ancestors are skipped; only the nearest non-static one sets the origin. If
            // none exists, floaterX and floaterY stay 0 and pw and ph are kept.
            while (abs != null) {
                if (abs.css.position == CSSAttribs.STATIC) {
                    abs = abs.parentBox;
                } else {
                    // A relative ancestor keeps the parent's bounding-box corner as origin, and
                    // bbox is shifted by the ancestor's offset so that a later fallback left or
                    // top is measured from that ancestor.
                    if (abs.css.position == CSSAttribs.RELATIVE) {
                        floaterX = bbox.x;
                        floaterY = bbox.y;
                        bbox.x -= abs.ox;
                        bbox.y -= abs.oy;
                    } else {
                        // Any other non-static ancestor supplies its own offset as the origin.
                        floaterX = abs.ox;
                        floaterY = abs.oy;
                    }
                    // Only a BlockBox ancestor replaces pw and ph as the containing size; other
                    // kinds keep the sizes passed in.
                    if (abs instanceof BlockBox) {
                        childWidth = abs.width;
                        childHeight = abs.height;
                    }
                    break;
                }
            }

            // Compute horizontal position
            floater.calcMinMaxWidths();
            int left = floater.css.left;
            int cright = floater.css.right;
            int cmargin_left = floater.css.margin_left;
            int cmargin_right = floater.css.margin_right;
            int cwidth = floater.css.width;
            // The percentage flag marks width as a percent of the containing width, for example 40
            // of 500 giving 200.
            if ((floater.css.percentage_flag & 0x100000) != 0) {
                cwidth = (childWidth * cwidth) / 100;
            }
            // Space left for the box and its margins after borders and padding, for example 500 -
            // (2 + 2 + 8 + 8) = 480.
            int availableSpace = childWidth - (floater.css.border_left_width + floater.css.border_right_width
                                               + floater.css.padding_left + floater.css.padding_right);
            if (left == CSSAttribs.AUTO && cright == CSSAttribs.AUTO) {
                // Neither left nor right given, use the x of the
                // bounding box of the parent
                left = bbox.x;
            }
            // With auto width any auto side becomes 0, so the box stretches between the two sides.
            if (cwidth == CSSAttribs.AUTO) {
                if (left == CSSAttribs.AUTO) {
                    left = 0;
                }
                if (cright == CSSAttribs.AUTO) {
                    cright = 0;
                }
            }
            // When any of left, right or width is auto, auto margins become 0. Centering below
            // therefore happens only when all three are given.
            if (left == CSSAttribs.AUTO || cright == CSSAttribs.AUTO ||
                    cwidth == CSSAttribs.AUTO) {
                if (cmargin_left == CSSAttribs.AUTO) {
                    cmargin_left = 0;
                }
                if (cmargin_right == CSSAttribs.AUTO) {
                    cmargin_right = 0;
                }
            }
            // Example: space 480, left 10, right 10, width 200 gives (480 - 10 - 10 - 200) / 2 =
            // 130 for each margin.
            if (cmargin_left == CSSAttribs.AUTO &&
                    cmargin_right == CSSAttribs.AUTO) {
                // Center it
                cmargin_left = cmargin_right = (availableSpace - left - cright - cwidth) / 2;
            }
            if (cmargin_left == CSSAttribs.AUTO) {
                cmargin_left = availableSpace - left - cright - cwidth - cmargin_right;
            } else {
                if (cmargin_right == CSSAttribs.AUTO) {
                    cmargin_right = availableSpace - left - cright - cwidth - cmargin_left;
                } else {
                    // Width takes the leftover space. Example: space 480, left 10, right 0,
                    // margins 5 and 5 gives 460.
                    if (cwidth == CSSAttribs.AUTO) {
                        cwidth = availableSpace - left - cright - cmargin_left - cmargin_right;
                        // Width is clamped to the box's own maxWidth, and the surplus goes to left
                        // when the style gave right, keeping the right edge, otherwise to right.
                        // Example: 460 with maxWidth 200 moves 260 into that side. The check reads
                        // css.right, not the already defaulted cright.
                        if (cwidth > floater.maxWidth) {
                            if (floater.css.right != CSSAttribs.AUTO) {
                                left += cwidth - floater.maxWidth;
                            } else {
                                cright += cwidth - floater.maxWidth;
                            }
                            cwidth = floater.maxWidth;
                        } else if (cwidth < floater.minWidth) {
                            cwidth = floater.minWidth;
                        }
                    } else {
                        // Width is known, so the one auto side takes the leftover space.
                        if (left == CSSAttribs.AUTO) {
                            left = availableSpace - cwidth - cright - cmargin_left - cmargin_right;
                        } else {
                            if (cright == CSSAttribs.AUTO) {
                                cright = availableSpace - left - cwidth - cmargin_left - cmargin_right;
                            } else {
                                // Over constrained, deal with it by discarding cright
                                cright = availableSpace - left - cwidth - cmargin_left - cmargin_right;
                            }
                        }
                    }
                }
            }

            // Compute vertical position

            int top = floater.css.top;
            int bottom = floater.css.bottom;
            int cmargin_top = floater.css.margin_top;
            int cmargin_bottom = floater.css.margin_bottom;
            int cheight = floater.css.height;
            // The percentage flag marks height as a percent of the containing height.
            if ((floater.css.percentage_flag & 8) != 0) {
                cheight = (childHeight * cheight) / 100;
            }
            availableSpace = childHeight - (floater.css.border_top_width + floater.css.border_bottom_width
                                            + floater.css.padding_top + floater.css.padding_bottom);
            // A missing top falls back to the parent's bounding-box y, so top is a number from
            // here on.
            if (top == CSSAttribs.AUTO) {
                top = bbox.y;
            }
            // With auto height an auto bottom becomes 0.
            if (cheight == CSSAttribs.AUTO) {
                if (bottom == CSSAttribs.AUTO) {
                    bottom = 0;
                }
            }
            // Auto margins become 0 whenever height or bottom is auto, so centering below needs
            // both of them given.
            if (cheight == CSSAttribs.AUTO || bottom == CSSAttribs.AUTO) {
                if (cmargin_top == CSSAttribs.AUTO) {
                    cmargin_top = 0;
                }
                if (cmargin_bottom == CSSAttribs.AUTO) {
                    cmargin_bottom = 0;
                }
            }
            if (cmargin_top == CSSAttribs.AUTO &&
                    cmargin_bottom == CSSAttribs.AUTO) {
                // Center it
                cmargin_top = cmargin_bottom =
                                  (availableSpace - top - bottom - cheight) / 2;
            }
            if (cmargin_top == CSSAttribs.AUTO) {
                cmargin_top = availableSpace - top - bottom - cheight - cmargin_bottom;
            } else {
                if (cmargin_bottom == CSSAttribs.AUTO) {
                    cmargin_bottom = availableSpace - top - bottom - cheight - cmargin_top;
                } else {
                    if (cheight == CSSAttribs.AUTO) {
                        // Height is computed at the end
                        cheight = -1;
                    } else {
                        if (top == CSSAttribs.AUTO) {
                            top = availableSpace - cheight - bottom - cmargin_top - cmargin_bottom;
                        } else {
                            if (bottom == CSSAttribs.AUTO) {
                                bottom = availableSpace - top - cheight - cmargin_top - cmargin_bottom;
                            } else {
                                // Over constrained, recompute top
                                top = availableSpace - bottom - cheight - cmargin_top - cmargin_bottom;
                            }
                        }
                    }
                }
            }

            // Now do layout
            floater.ox = left + cmargin_left + floaterX;
            // Final offset is side plus margin plus the ancestor origin found above.
            floater.oy = top + cmargin_top + floaterY;

            // Positioned boxes lay themselves out. Others get a pooled FloatManager spanning
            // 0..cwidth for their own floats; skipTill grows the height past floats still active
            // at the end, and dispose returns the manager to the pool.
            if (floater.isPositioned()) {
                PositionedBox posBox = (PositionedBox) floater;
                posBox.layout(cwidth, cheight);
            } else {
                FloatManager floatManager = FloatManager.newFloatManager(0, cwidth);
                floater.layout(cwidth, cheight, floatManager);
                floater.height += floatManager.skipTill(cwidth);
                floatManager.dispose();
            }

            // A negative cheight (auto height) leaves the laid-out height as it is. Example:
            // cheight 100 and a laid-out height of 130 with no top given moves oy up by 30 so the
            // bottom edge stays put, while a height of 70 is stretched to 100.
            if (cheight >= 0) {
                // The box should be cheight or taller if it contains
                // children overflowing it
                if (floater.height > cheight) {
                    // Box is too tall
                    if (floater.css.top == CSSAttribs.AUTO) {
                        // Move it up
                        floater.oy -= (floater.height - cheight);
                    }
                } else {
                    // Box is too short and stuff fills out
                    floater.height = cheight;
                }
            }
            // Keep track of the maximum extent
            if (floater.ox + floater.width > maxWidth) {
                // Extents are in the same space as ox and oy, so they include each box's ancestor
                // origin.
                maxWidth = floater.ox + floater.width;
            }
            if (floater.oy + floater.height > maxHeight) {
                maxHeight = floater.oy + floater.height;
            }
        }
    }

    /**
     * True only when the list holds no boxes.
     */
    boolean isEmpty() {
        return (first == null) ? true : false;
    }

    /**
     * Checking starts with the box itself, so a non-static box with bit 1 of misc clear hides
     * itself as well as its descendants. Static boxes are never tested.
     */
    protected boolean isVisible(CSSBox parent) {
        while (parent != null) {
            if (parent.css.position != CSSAttribs.STATIC &&
                    (parent.css.misc &
                     1) == 0) {
                // One of my parents is hidden
                return false;
            }
            parent = parent.parentBox;
        }
        return true;
    }

    /**
     * Starts one level up, so the box's own clip is not applied here. do_paint calls this before
     * translating, so the rectangles are in container coordinates, and clipRect intersects, so
     * nested clips only narrow.
     */
    protected void applyClippingFromParents(Graphics g, CSSBox parent) {
        parent = parent.parentBox;
        while (parent != null) {
            if (parent.css.position != CSSAttribs.STATIC &&
                    parent.css.clip != null
               ) {
                // Apply clip
                g.clipRect(parent.ox + parent.css.clip.left,
                           parent.oy + parent.css.clip.top,
                           parent.css.clip.right - parent.css.clip.left,
                           parent.css.clip.bottom - parent.css.clip.top);
            }
            parent = parent.parentBox;
        }
    }

    /**
     * Hit-test twin of applyClippingFromParents. Right and bottom clip edges are exclusive, so a
     * point exactly on them counts as clipped.
     */
    protected boolean isClippedByParents(CSSBox parent, int x, int y) {
        parent = parent.parentBox;
        while (parent != null) {
            if (parent.css.position != CSSAttribs.STATIC &&
                    parent.css.clip != null &&
                    (x < parent.ox + parent.css.clip.left ||
                     y < parent.oy + parent.css.clip.top ||
                     x >= parent.ox + parent.css.clip.right ||
                     y >= parent.oy + parent.css.clip.bottom)) {
                return true;
            }
            parent = parent.parentBox;
        }
        return false;
    }
}
