/*
 * Stands in the box tree for a floated element and holds a block box for the float's content. When
 * the enclosing chunk is measured, it passes that block to the nearest block-box ancestor as a
 * floater and takes up no line space itself. Non-block content is first wrapped in a new BlockBox,
 * and the FloatBox becomes the parent of whatever block it keeps.
 */
package ice.pilots.html4;

import java.awt.Point;

/**
 * A floater is attached at the closest parent block box when its
 * chunk is measured.
 **/
class FloatBox extends CSSBox {

    private DElement element;
    private CSSBox block;

    /**
     * The CSS is copied into a new CSSAttribs from the content's attributes, and the size fields
     * are reset so the FloatBox itself has no extent in the line.
     */
    FloatBox(DElement el, CSSBox block) {
        super(new CSSAttribs(block.css), block.cssLayout);
        this.element = el;
        if (block.getType() == 1) {
            this.block = block;
        } else {
            // Wrap non-block content in an anonymous block box
            this.block = new BlockBox(el, block.css, block.cssLayout, (byte) 0);
            this.block = this.block.addChild(block);
        }
        this.block.setParentBox(this);
        height = 0;
        width = 0;
        maxWidth = 0;
        minWidth = 0;
        numBreaks = 0;
        totalWidth = 0;
        totalWidth = 1;
    }

    /**
     * Adds the offsets of the nearest table cell, including its vadd, and continues from that
     * cell's parent, or delegates to the nearest positioned ancestor. r is left unchanged when
     * neither is found, and this box's own offset is never added.
     */
    void findAbsolutePosition(Point r) {
        CSSBox tmp = parentBox;
        while (tmp != null) {
            if (tmp instanceof TableCellBox) {
                TableCellBox cell = (TableCellBox) tmp;
                r.x += cell.ox;
                r.y += cell.oy + cell.vadd;
                if (cell.parentBox != null) {
                    cell.parentBox.findAbsolutePosition(r);
                }
                return;
            }
            if (tmp.isPositioned()) {
                tmp.findAbsolutePosition(r);
                return;
            }
            tmp = tmp.parentBox;
        }
    }

    void dispose() {
        super.dispose();
        element = null;
        if (block != null) {
            block.dispose();
            block = null;
        }
    }

    CSSBox getBlock() {
        return block;
    }

    DNode getDomNode() {
        return element;
    }

    /**
     * Type 2 sets it apart from type 1, which this code treats as a block box.
     */
    int getType() {
        return 2;
    }

    /**
     * Returns 0 so the float adds no ascent or descent to the line. If no type 1 ancestor exists,
     * the block is not registered anywhere.
     */
    int getChunkDescentAscent(int re_width, int max_height) {
        // What we do is find the closest block box parent and add this
        // float to it
        CSSBox tmp = parentBox;
        while (tmp != null) {
            if (tmp.getType() == 1) {
                break;
            }
            tmp = tmp.parentBox;
        }
        if (tmp != null) {
            BlockBox box = (BlockBox) tmp;
            box.addFloater(block);
        }
        return 0;
    }

    public String toString() {
        DNode node = getDomNode();
        String nodeString = "NoNode";
        if (node != null) {
            nodeString = node.toString();
        }
        return new StringBuffer("floatbox["
                                ).append(nodeString
                                        ).append("]").toString();
    }
}
