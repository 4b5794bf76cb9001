/*
 * Tracks float placement while one block's lines are laid out. Floaters queued by addFloater are
 * placed on the next advance call at the current y, narrowing the free span ax1..ax2. Each side's
 * placed rectangles form a stack that advance pops once y passes their bottom. clearLeft,
 * clearRight and skipTill jump y past floats and return how far they moved. Instances come from a
 * static free list: newFloatManager takes or creates one and resets it, and dispose pushes it
 * back, after which the caller must stop using it.
 */
package ice.pilots.html4;

import java.awt.Rectangle;

/**
 * Manages floating boxes, keeps an array of rectangles for
 * the current active left floats and active right floats.
 */
class FloatManager {

    /**
     * Head of the free list shared by every layout; clearPool just drops it.
     */
    private static FloatManager firstFree = null;
    /**
     * Links this instance into the free list while it is pooled.
     */
    protected FloatManager next;

    int breaks[] = new int[1000];

    /**
     * Every floater added, chained through CSSBox.next, which addFloater overwrites.
     * firstJustAdded marks the first one advance has not placed yet.
     */
    private CSSBox firstFloater;
    private CSSBox lastFloater;
    private CSSBox firstJustAdded;
    private Rectangle activeLeftFloaters[];
    private Rectangle activeRightFloaters[];
    private int numLeft;
    private int numRight;
    private int x1;
    private int x2;
    private int y;
    private int ax1;
    private int ax2;

    /**
     * Reuses the pooled head when there is one, so the returned manager may be an earlier disposed
     * instance; init resets its bounds, y and stacks.
     */
    static FloatManager newFloatManager(int x1, int x2) {
        FloatManager retVal;
        if (firstFree != null) {
            retVal = firstFree;
            firstFree = firstFree.next;
        } else {
            retVal = new FloatManager();
        }
        retVal.init(x1, x2);
        return retVal;
    }

    static void clearPool() {
        firstFree = null;
    }

    /**
     * x1..x2 are the line bounds. ax1..ax2 are the part of that span left free by active floats.
     * Each side starts with room for 20 active rectangles, and advance makes more when it fills.
     */
    protected void init(int x1, int x2) {
        this.y = 0;
        this.x1 = x1;
        this.ax1 = x1;
        this.x2 = x2;
        this.ax2 = x2;
        activeLeftFloaters = new Rectangle[20];
        activeRightFloaters = new Rectangle[20];
        numRight = 0;
        numLeft = 0;
    }

    /**
     * Clears the box references so a pooled manager holds no boxes; the arrays are rebuilt by init
     * on reuse.
     */
    void dispose() {
        lastFloater = null;
        firstFloater = null;
        firstJustAdded = null;
        activeLeftFloaters = null;
        activeRightFloaters = null;
        next = firstFree;
        firstFree = this;
    }

    /**
     * Offset of the free span from the line start. Example: x1 0 and a 110-wide left float give
     * 110.
     */
    int getAvailableX() {
        return ax1 - x1;
    }

    int getAvailableWidth() {
        return ax2 - ax1;
    }

    /**
     * Appending resets the floater's next, so it is unlinked from any list it was in.
     */
    void addFloater(CSSBox floater) {
        if (firstJustAdded == null) {
            firstJustAdded = floater;
        }
        if (firstFloater != null) {
            lastFloater.next = floater;
            floater.next = null;
            lastFloater = floater;
        } else {
            lastFloater = floater;
            firstFloater = floater;
            floater.next = null;
        }
    }

    /**
     * Pops every left float and moves y to the lowest bottom among them, or leaves y unchanged if
     * none reach lower. Example: y 10 with bottoms 40 and 25 moves y to 40 and returns 30.
     */
    int clearLeft() {
        int newy = y;
        while (true) {
            if (numLeft > 0) {
                Rectangle r = activeLeftFloaters[numLeft - 1];
                if (r != null) {
                    if (r.y + r.height > newy) {
                        newy = r.y + r.height;
                    }
                }
                activeLeftFloaters[numLeft - 1] = null;
                numLeft--;
            } else {
                break;
            }
        }
        int amount = newy - y;
        y += amount;
        ax1 = x1;
        return amount;
    }

    int clearRight() {
        int newy = y;
        while (true) {
            if (numRight > 0) {
                Rectangle r = activeRightFloaters[numRight - 1];
                if (r != null) {
                    if (r.y + r.height > newy) {
                        newy = r.y + r.height;
                    }
                }
                activeRightFloaters[numRight - 1] = null;
                numRight--;
            } else {
                break;
            }
        }
        int amount = newy - y;
        y += amount;
        ax2 = x2;
        return amount;
    }

    /**
     * Clears both sides the same way as clearLeft and clearRight combined and returns the distance
     * moved; FixedPainter adds it to a box's height.
     */
    int skipTill(int lineWidth) {
        int newy = y;
        while (true) {
            if (numLeft > 0) {
                Rectangle r = activeLeftFloaters[numLeft - 1];
                if (r != null) {
                    if (r.y + r.height > newy) {
                        newy = r.y + r.height;
                    }
                }
                activeLeftFloaters[numLeft - 1] = null;
                numLeft--;
            } else {
                break;
            }
        }
        while (true) {
            if (numRight > 0) {
                Rectangle r = activeRightFloaters[numRight - 1];
                if (r != null) {
                    if (r.y + r.height > newy) {
                        newy = r.y + r.height;
                    }
                }
                activeRightFloaters[numRight - 1] = null;
                numRight--;
            } else {
                break;
            }
        }
        int amount = newy - y;
        y += amount;
        ax1 = x1;
        ax2 = x2;
        return amount;
    }

    /**
     * After moving down, the most recent floats on each side whose bottom is at or above y are
     * popped. The newest remaining float then bounds ax1 or ax2. Pending floaters are placed at y,
     * left ones at ax1 and right ones ending at ax2 but not before x1. Each rectangle adds twice
     * the floater's offset as outset.
     */
    void advance(int height) {
        // Free span is reset to the full line, then narrowed by the newest still-active float on
        // each side.
        this.y += height;
        ax1 = x1;
        ax2 = x2;
        while (true) {
            if (numLeft > 0) {
                Rectangle r = activeLeftFloaters[numLeft - 1];
                // Popping stops at the first float that still extends below y, so older entries
                // beneath it stay on the stack until it is gone.
                if (r != null && r.y + r.height > y) {
                    ax1 = r.x + r.width;
                    break;
                }
                activeLeftFloaters[numLeft - 1] = null;
                numLeft--;
            } else {
                break;
            }
        }
        while (true) {
            if (numRight > 0) {
                Rectangle r = activeRightFloaters[numRight - 1];
                if (r != null && r.y + r.height > y) {
                    ax2 = r.x;
                    break;
                }
                activeRightFloaters[numRight - 1] = null;
                numRight--;
            } else {
                break;
            }
        }
        if (firstJustAdded != null) {
            // Setup new floaters
            CSSBox floater = firstJustAdded;
            while (floater != null) {
                // Width and height plus the outset of the float taken
                // into account
                Rectangle r = new Rectangle(0, 0,
                                            floater.width + (floater.ox * 2),
                                            floater.height + (floater.oy * 2));
                // Bit 1 marks a left float and bit 2 a right one; a floater with neither is
                // skipped but still counts as handled.
                if ((floater.css.do_floats & 1) != 0) {
                    // Find an x position for this float.
                    r.x = ax1;
                    // Example: ax1 0 and a floater 100 wide with ox 5 give a 110-wide rectangle at
                    // 0, floater.ox 5, and ax1 110.
                    floater.ox += r.x;
                    ax1 = r.x + r.width;
                    r.y = y;
                    floater.oy += y;
                    if (numLeft == activeLeftFloaters.length)
                        activeLeftFloaters = grow(activeLeftFloaters);
                    activeLeftFloaters[numLeft++] = r;
                } else {
                    if ((floater.css.do_floats & 2) != 0) {
                        r.x = ax2 - r.width;
                        // A right float wider than the free span is pinned to the line start
                        // rather than placed before x1.
                        if (r.x < x1) {
                            r.x = x1;
                        }
                        floater.ox += r.x;
                        ax2 = r.x;
                        r.y = y;
                        floater.oy += y;
                        if (numRight == activeRightFloaters.length)
                            activeRightFloaters = grow(activeRightFloaters);
                        activeRightFloaters[numRight++] = r;
                    }
                }
                floater = floater.next;
            }
            // floater is null here, so nothing stays pending and the next advance places only
            // newly added floaters.
            firstJustAdded = floater;
        }
    }

    /**
     * The rectangles in an array twice as long.
     */
    private static Rectangle[] grow(Rectangle[] a) {
        Rectangle[] b = new Rectangle[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * Only the line bounds move; ax1 and ax2 follow at the next advance or clear.
     */
    void translate(int dx1, int dx2) {
        x1 += dx1;
        x2 += dx2;
    }

    boolean hasActiveFloaters() {
        return (numLeft > 0 || numRight > 0) ? true : false;
    }

    CSSBox getFirstFloater() {
        return firstFloater;
    }
}
