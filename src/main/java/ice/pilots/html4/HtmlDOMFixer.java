/*
 * Repairs the DOM tree as it is built. Each new node goes under its parent, a permitted ancestor
 * or a nearby spot, and synthetic intermediate elements are generated where the content-model
 * tables allow them. addChildNode runs do_fix_add up to twice, first with check_required on and
 * then off. do_fix_add handles special child ids, then climbs ancestors and asks test_r whether
 * the child fits, directly or through wrappers that test_r builds into node_to_add. Fields shared
 * across calls track once-only elements, the latest map, hackTable, a misplaced-title parent and
 * held-back id-49 elements, which moveIsIndexElements later moves into the body.
 */
package ice.pilots.html4;

import java.util.Stack;

/**
 * The flag fields keep their values between calls, so every placement decision depends on what
 * this instance has already added.
 */
class HtmlDOMFixer {

    /**
     * Supplies getDBody, getHead, getDocumentDElement and createElement for the placements and
     * synthetic elements made below.
     */
    protected DDocument doc;

    /**
     * Text nodes carry this id, as the casts to DTextNode show. elems[92] is 0, so test_r rejects
     * any child under text, while many rows of elem_children list 92 as an allowed child.
     */
    private final static int PCDATA = 92;

    /**
     * When this bit is set, test_r will not generate the id as an intermediate element. The one
     * exception is id 87 during the second pass. elems[13] = 2 and elems[43] = 24 lack the bit, so
     * both can be generated.
     */
    private final static int START_TAG_REQUIRED_MASK = 0x200;
    /**
     * When this bit is set, do_fix_add stops climbing past that parent. canCloseNodeWith also
     * returns false for it unless the option bit is set as well.
     */
    private final static int END_TAG_REQUIRED_MASK = 0x100;
    /**
     * Overrides the required-end bit. canCloseNodeWith then returns true, and in the second pass
     * do_fix_add may climb past such a parent. For example, elems[1] = 1797 = 0x705 has both bits.
     */
    private final static int END_TAG_OPTION_MASK = 0x400;
    /**
     * The low byte selects the elem_children row. Row 0 is empty, and a zero low byte makes an
     * added child act as a leaf, so the caller keeps the parent as the insertion point. For
     * example, 512 = 0x200 gives row 0.
     */
    private final static int TAG_ID_MASK = 0xff;

    // Allowed child tag ids, selected by the low byte of an elems entry
    private final static int[][] elem_children = {
            {},
            {92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 42, 44, 45, 46, 47, 50, 51, 55, 60, 67, 68, 69,
                    70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91},
            {92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 23, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37,
                    38, 39, 40, 42, 44, 45, 46, 47, 48, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73,
                    74, 75, 77, 78, 79, 82, 88, 89, 90, 91},
            {92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47, 50, 51, 55, 60, 64, 67, 68, 69,
                    70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91},
            {92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38,
                    39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
                    76, 77, 78, 79, 82, 88, 89, 90, 91},
            {92, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 50, 51, 55, 60, 67, 68, 69, 70, 71, 72,
                    73, 74, 75, 77, 78, 82, 88, 89, 91},
            {4, 6, 12, 17, 25, 26, 27, 30, 32, 35, 36, 37, 38, 39, 40, 42, 49, 56, 58, 59, 61, 64, 66, 79, 90},
            {92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38,
                    39, 40, 42, 44, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
                    77, 78, 79, 82, 88, 89, 90, 91},
            {92, 1, 2, 3, 7, 10, 14, 15, 18, 19, 24, 29, 44, 45, 46, 47, 50, 51, 55, 67, 68, 69, 70, 71, 73, 74, 75, 82,
                    88, 89, 91},
            {22, 28},
            {25, 53, 56, 61, 90, 79, 1, 73, 92, 14, 31},
            {92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 35, 36, 37, 38, 39,
                    40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77,
                    78, 79, 82, 88, 89, 90, 91},
            {92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47, 50, 55, 60, 67, 68, 69, 70, 71,
                    72, 73, 74, 75, 77, 78, 82, 88, 89, 91},
            {62, 63, 70},
            {63},
            {92},
            {92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38,
                    39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 52, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74,
                    75, 77, 78, 79, 82, 88, 89, 90, 91},
            {92, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 17, 18, 19, 24, 25, 26, 27, 29, 31, 35, 36, 37, 38, 39, 40, 42, 44,
                    46, 50, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 72, 73, 74, 75, 77, 78, 79, 88, 89, 90, 91},
            {16, 20, 21, 70, 80, 83, 85},
            {70, 76, 87},
            {20},
            {70, 76, 81, 84},
            {8, 49, 54, 57, 60, 70, 76, 86},
            {92},
            {13, 34, 41, 58, 70},
            {33, 34, 58},
            {43},
            {92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37,
                    38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74,
                    75, 76, 77, 78, 79, 82, 88, 89, 90, 91},
    };

    // Flags per tag id: the low byte selects the elem_children row, the higher bits are the masks above
    private final static int[] elems = {
            26,     // 0
            1797,   // 1
            769,    // 2
            769,    // 3
            771,    // 4
            775,    // 5
            512,    // 6
            1793,   // 7
            512,    // 8
            512,    // 9
            769,    // 10
            769,    // 11
            1796,   // 12
            2,      // 13
            512,    // 14
            785,    // 15
            769,    // 16
            1796,   // 17
            769,    // 18
            1793,   // 19
            512,    // 20
            532,    // 21
            516,    // 22
            772,    // 23
            769,    // 24
            1802,   // 25
            1796,   // 26
            1801,   // 27
            1,      // 28
            769,    // 29
            784,    // 30
            1793,   // 31
            1803,   // 32
            512,    // 33
            793,    // 34
            1793,   // 35
            1793,   // 36
            1793,   // 37
            1793,   // 38
            1793,   // 39
            1793,   // 40
            22,     // 41
            512,    // 42
            24,     // 43
            1793,   // 44
            1796,   // 45
            512,    // 46
            512,    // 47
            772,    // 48
            512,    // 49
            769,    // 50
            780,    // 51
            769,    // 52
            516,    // 53
            512,    // 54
            1798,   // 55
            778,    // 56
            512,    // 57
            795,    // 58
            795,    // 59
            775,    // 60
            1802,   // 61
            782,    // 62
            527,    // 63
            513,    // 64
            512,    // 65
            776,    // 66
            769,    // 67
            769,    // 68
            769,    // 69
            791,    // 70
            781,    // 71
            1793,   // 72
            1793,   // 73
            769,    // 74
            1793,   // 75
            791,    // 76
            769,    // 77
            769,    // 78
            786,    // 79
            19,     // 80
            516,    // 81
            783,    // 82
            531,    // 83
            516,    // 84
            531,    // 85
            783,    // 86
            533,    // 87
            1793,   // 88
            1793,   // 89
            1802,   // 90
            1793,   // 91
            0       // 92
    };

    /**
     * Holds the last child with id 55 that reached the table lookup. A later id-6 child whose
     * parent is not 55 is appended to it instead.
     */
    private DMapElement latestMap;
    /**
     * Holds the node waiting to be attached. test_r replaces it with each synthetic wrapper it
     * builds, and sets it to null once it has attached the node itself under the head.
     */
    private DNode node_to_add;
    /**
     * Marks ids already explored by test_r. It is allocated once per do_fix_add call before the
     * ancestor walk, so an id ruled out for a lower ancestor stays ruled out for higher ones in
     * the same call.
     */
    private boolean[] checked;
    /**
     * addChildNode sets this true for the first attempt and false for the retry. It decides
     * whether required-end parents can be climbed past and whether id 87 may be generated.
     */
    private boolean check_required = true;
    /**
     * These four flags are set the first time an element with id 41, 13, 43 or 86 is added or
     * generated. Later ones are then redirected, merged, dropped or refused, as the branches below
     * show.
     */
    private boolean head_exists = false;
    private boolean body_exists = false;
    private boolean html_exists = false;
    private boolean title_exists = false;
    /**
     * Once set, addChildNode returns this node for every later call without adding anything.
     */
    DNode parentOfIllegalTitleNode;

    // Table node before which misplaced content is inserted
    DNode hackTable;

    /**
     * A lazily created stack of id-49 elements held back by do_fix_add. moveIsIndexElements
     * empties it into the body.
     */
    private Stack isIndexElements;

    HtmlDOMFixer(DDocument doc) {
        this.doc = doc;
    }

    /**
     * Returns true when cur already has a child. Otherwise it walks up through cur and every
     * ancestor reached only through first-child links, and returns false if any of them has id 64,
     * 26 or 81. For example, an empty node that is the first child of a 64 gives false.
     */
    boolean isFirstWhitespaceAllowed(DNode cur) {
        if (cur.getFirstDChild() != null)
            return true;

        while (cur != null) {
            switch (cur.tagId) {
                case 64:
                case 26:
                case 81:
                    return false;
            }
            DNode parentDNode = cur.getParentDNode();
            // The walk ends at the first node that has a preceding sibling, because only a leading
            // chain can affect first-whitespace handling.
            if (parentDNode == null || parentDNode.getFirstDChild() != cur) {
                break;
            }
            cur = parentDNode;
        }
        return true;
    }

    /**
     * Accepts fixed id pairs only: 1 with 31 or 7, 3 with 1, 7 with 31 or 1, and 31 with 7 or 1.
     * The relation is one-directional: node 3 with child 1 gives true, but node 1 with child 3
     * gives false.
     */
    boolean tagsAreSynonymous(DElement node, int child_id) {
        switch (node.tagId) {
            case 1:
                return
                        child_id == 31 ||
                        child_id == 7;
            case 3:
                return
                        child_id == 1;
            case 7:
                return
                        child_id == 31 ||
                        child_id == 1;
            case 31:
                return
                        child_id == 7 ||
                        child_id == 1;
            default:
                return false;
        }
    }

    /**
     * Decides from node's id whether it may be closed implicitly when child_id arrives. Ids 58 and
     * 59 always close it, 60 closes 45 and 81 closes 71. Otherwise the flags decide: elems[1] =
     * 0x705 has the option bit and gives true, while elems[2] = 769 = 0x301 has only the required
     * bit and gives false.
     */
    boolean canCloseNodeWith(DNode node, int child_id) {
        int parent_id = node.tagId;
        switch (child_id) {
            case 58:
            case 59:
                return true;
            case 60:
                if (parent_id == 45) {
                    return true;
                }
                break;
            case 81:
                if (parent_id == 71) {
                    return true;
                }
                break;
        }

        // Ids beyond the table have no flags, so they are never closed implicitly.
        if (parent_id >= elems.length) {
            return false;
        }

        int parent_flags = elems[parent_id];

        if ((parent_flags & END_TAG_OPTION_MASK) != 0) {
            return true;
        }

        if ((parent_flags & END_TAG_REQUIRED_MASK) != 0) {
            return false;
        }

        // A parent with neither end bit, such as 512 = 0x200, can always be closed.
        return true;
    }

    /**
     * Returns the node held by the hackTable field and clears the field.
     *
     * @return The DNode held by the hackTable field, or null
     */
    DNode closeHackTable() {
        if (hackTable == null) {
            return null;
        }
        DNode node = hackTable;
        hackTable = null;
        return node;
    }

    /**
     * @return the node to which following content is to be added
     */
    DNode addChildNode(DNode parent, DNode child) throws DTDException {
        if (parentOfIllegalTitleNode != null) {
            // A misplaced title was seen: nothing more is added,
            // the stored parent is returned instead
            return parentOfIllegalTitleNode;
        }

        // Recorded before any placement, because test_r wraps and attaches whatever this field
        // holds rather than the child argument.
        node_to_add = child;
        int child_id = child.tagId;

        // While hackTable is set, children with ids 16, 80, 81, 83, 85 or 87 are placed inside the
        // held node. Other children that the parent can hold, directly or through wrappers, go in
        // front of the held node when it is the parent's direct child.
        if (hackTable != null) {
            switch (child_id) {
                case 16:
                case 80:
                case 81:
                case 83:
                case 85:
                case 87:
                    DNode toAdd = hackTable;
                    // The field is cleared before the recursive call so that call places the child
                    // normally instead of entering this branch again.
                    hackTable = null;
                    return addChildNode(toAdd, child);
                default:
                    if (hackTable.getParentDNode() == parent && test_r(parent.tagId, child_id)) {
                        // Content goes in front of the table
                        parent.insertDChildBefore(child, hackTable);
                        return child;
                    }
                    break;
            }
        }

        // First try with the required-tag check on, then without it
        check_required = true;
        // The strict pass refuses to climb past any parent whose end tag is required.
        DNode node = do_fix_add(parent, child, child_id);
        if (node == null) {
            // The relaxed pass may climb past required-end parents that also carry the option bit,
            // and may generate id 87.
            check_required = false;
            node = do_fix_add(parent, child, child_id);
            if (node == null) {
                // When both passes fail under a 79, 87 or 80 parent, the child is inserted in
                // front of the nearest ancestor with id 79. A 1 or 71 child then becomes the
                // insertion point, and that ancestor is remembered in hackTable for the content
                // that follows.
                switch (parent.tagId) {
                    case 79:
                    case 87:
                    case 80:
                        // Find the enclosing table
                        DNode intermediate = parent;
                        while (intermediate != null) {
                            if (intermediate.tagId == 79) {
                                break;
                            }
                            intermediate = intermediate.getParentDNode();
                        }
                        DNode parentOfIntermediate =
                                intermediate.getParentDNode();
                        if (parentOfIntermediate != null) {

                            // Insert the child before the table
                            parentOfIntermediate.insertDChildBefore(child, intermediate);

                            switch (child.tagId) {
                                case 1:
                                case 71:
                                    if ((elems[child.tagId] &
                                            TAG_ID_MASK) != 0) {
                                        this.hackTable = intermediate;
                                        return child;
                                    }
                                    break;
                            }
                        }

                        break;
                }
            }
            // Falling back to parent keeps the caller's insertion point unchanged, even when the
            // child was not attached anywhere.
            if (node == null) {
                node = parent;
            }
        }

        return node;
    }

    /**
     * Each popped element is inserted before the body's current first child, so last-in-first-out
     * popping restores the original order. For example, after pushing A then B, B is placed first
     * and A goes before it, giving A, B. A body must exist whenever the stack holds elements.
     */
    void moveIsIndexElements() {
        // Move the collected elements to the start of the body
        if (isIndexElements != null) {
            DNode dbody = doc.getDBody();
            while (!isIndexElements.isEmpty()) {
                dbody.insertDChildBefore((DNode) isIndexElements.pop(), dbody.getFirstDChild());
            }
            isIndexElements.removeAllElements();
            isIndexElements = null;
        }
    }

    /**
     * Return the new DNode where the following node must be added,
     * or null if the child could not be placed
     */
    private DNode do_fix_add(DNode parent, DNode child, int child_id) {
        // The special cases for particular child ids run first, then the direct lookup in the
        // parent's row, then the ancestor walk with test_r. Ids outside the table skip all of this
        // and are appended at the end.
        int parentTagId = parent.tagId;

        // A 46 under a 1 bypasses the content model entirely. It is always appended, and the
        // parent stays the insertion point.
        if (child_id == 46 && parentTagId == 1) {
            // Drop a single leading space before the child
            DNode prev = parent.getFirstDChild();
            if (prev != null && prev.tagId == PCDATA) {
                char[] ca = ((DTextNode) prev).text;
                if (ca != null) {
                    if (ca.length == 1) {
                        if (ca[0] == ' ') {
                            parent.removeDChild(prev);
                        }
                    }
                }
            }
            parent.appendDChild(child);
            return parent;
        } else if (child_id == 49) {
            // Collected for moving unless it appears inside the body
            boolean mayAddToHead = true;
            DNode node = parent;
            // The walk stops at an ancestor with tag id 43, or above the top. Meeting 13 first
            // places the element normally; otherwise it is collected and not attached now.
            while (node != null && node.tagId != 43) {
                if (node.tagId == 13) {
                    mayAddToHead = false;
                    break;
                }
                node = node.getParentDNode();
            }
            // The element is not attached now; it is stored and the parent stays the insertion
            // point, leaving moveIsIndexElements to place it.
            if (mayAddToHead) {
                if (isIndexElements == null) {
                    isIndexElements = new Stack();
                }
                isIndexElements.addElement(child);
                return parent;
            }
        } else if (child_id == 43) {
            // A repeated 43 is never attached, and the parent remains the insertion point.
            if (html_exists) // only once
            {
                return parent;
            }
            html_exists = true;
        } else if (child_id == 13) {
            // A repeated 13 is appended under the document element when getDBody returns null.
            // Otherwise its attributes are merged into the existing body and the child itself is
            // dropped.
            if (body_exists) {
                DElement bod = doc.getDBody();
                if (child != null) {
                    if (bod == null) {
                        doc.getDocumentDElement().appendDChild(child);
                        return child;
                    } else {
                        // Copy the attributes to the existing body
                        bod.copyAttrsFrom((DElement) child,
                                false
                        );
                        return parent;
                    }
                }
                return null;
            }
            body_exists = true;
        }

        // Once a body exists, a 14 arriving under 43 goes into the body and becomes the insertion
        // point.
        if (parentTagId == 43) {
            if (body_exists &&
                    child_id == 14) {
                parent.doc.getDBody().appendDChild(child);
                return child;
            }
        }

        // A 59 parent takes no children here: the child is dropped and the parent kept.
        if (parentTagId == 59) {
            return parent;
        }
        // Under a 58, only 33 and 34 are allowed to continue; anything else is dropped.
        if (parentTagId == 58 && child_id != 33 && child_id != 34) {
            return parent;
        }
        // Without this range check, an id past the table would index out of bounds.
        if (parentTagId < elems.length &&
                child_id < elems.length) {
            int parent_flags = elems[parentTagId];
            if (parent_flags >= 0) {
                // Direct child lookup
                int[] children = elem_children[parent_flags & TAG_ID_MASK];
                for (int j = 0; j < children.length; j++) {
                    if (children[j] == child_id) {
                        // A direct 41 child that arrives after a head already exists is not
                        // attached. The existing head becomes the insertion point instead.
                        if (child_id == 41) {
                            if (head_exists) {
                                return parent.doc.getHead();
                            }
                            head_exists = true;
                        } else if (child_id == 86) {
                            title_exists = true;
                        }
                        parent.appendDChild(node_to_add);
                        // A child with a nonzero row is a container and takes the content that
                        // follows. For example, a 46 child has elems = 512, whose low byte is 0,
                        // so its parent is returned.
                        if ((elems[child.tagId] & TAG_ID_MASK) != 0) {
                            return child;
                        } else {
                            return child.getParentDNode();
                        }
                    }
                }
            }

            if (child_id == PCDATA) {
                // Don't add empty text
                if (((DTextNode) child).isEmpty()) {
                    return parent;
                }
            } else if (child_id == 41) {
                if (head_exists) {
                    return null;
                } else {
                    head_exists = true;
                }
            }
            if (child_id == 86 &&
                    title_exists) {
                // A second title is not added anywhere
                parentOfIllegalTitleNode = parent;
                return parentOfIllegalTitleNode;
            }

            // Records the latest 55 here so that stray 6 children can be appended to it.
            if (child_id == 55) {
                latestMap = (DMapElement) child;
            } else if (child_id == 6 &&
                    parentTagId != 55) {
                if (latestMap != null) {
                    latestMap.appendDChild(child);
                    return parent;
                }
            }

            // A fresh array per call means earlier calls never hide ids from this search.
            checked = new boolean[elems.length];
            DNode iterparent = parent;

            // Each iteration tries the hard-coded placements for iterparent, then the content
            // model through test_r. If neither works, it climbs one level, unless the end-tag
            // rules or a text child stop it. parentTagId always tracks iterparent's id.
            do {
                // An 87 arriving under an empty 81 whose parent is synthetic is merged into that
                // parent. Its attributes are copied and the parent is marked real, the 87 itself
                // is not attached, and the 81 stays the insertion point.
                if (parentTagId == 81 && child_id == 87) {
                    DElement mynewparent = (DElement) iterparent.getParentDNode();
                    if (mynewparent.getSynthetic() && !iterparent.hasChildNodes()) {
                        mynewparent.setSynthetic(false);
                        mynewparent.copyAttrsFrom((DElement) child);
                        return iterparent;
                    }
                } else {
                    if (parentTagId == 73 &&
                            child_id == 26) {
                        return iterparent.appendDChild(child);
                    }
                    // Under 43 with a body present, anything the 13 content model accepts goes
                    // into the body. test_r may have swapped node_to_add for a wrapper, which is
                    // why node_to_add is appended.
                    if (parentTagId == 43 &&
                            body_exists &&
                            doc.getDBody() != null &&
                            test_r(13, child_id)) {
                        return doc.getDBody().appendDChild(node_to_add);
                    }
                }

                // Parents whose row is 10 append a 64 directly and keep the parent as the
                // insertion point. If such a parent is still empty, any child other than 53 is
                // wrapped in a synthetic 53. Text arriving after it already has children is
                // retried one level up.
                if ((elems[parentTagId] & TAG_ID_MASK) == 10) {
                    if (child_id == 64) {
                        iterparent.appendDChild(child);
                        return iterparent;
                    }
                    if (child_id != 53 && !iterparent.hasChildNodes()) {
                        if (child_id == 64) {
                            return iterparent.appendDChild(child);
                        }
                        DElement generated = doc.createElement(53);
                        iterparent.appendDChild(generated);
                        generated.setSynthetic(true);
                        generated.appendDChild(child);
                        return child;
                    }
                    if (child instanceof DTextNode) {
                        return do_fix_add(iterparent.getParentDNode(), child, child_id);
                    }
                } else {
                    // Hard-coded exceptions let 7 and 1 take these ids directly, whatever their
                    // table rows say.
                    if (parentTagId == 7 && (child_id == 64 || child_id == 27 || child_id == 25)) {
                        iterparent.appendDChild(child);
                        return child;
                    }
                    if (parentTagId == 1 && (child_id == 64 || child_id == 17 || child_id == 26
                            || child_id >= 35 && child_id <= 40)) {
                        iterparent.appendDChild(child);
                        return child;
                    }
                    // A 53 arriving inside a 64 that lies under a 53 becomes that 53's sibling.
                    // Otherwise the walk checks each ancestor up. At a 1 under a 61, the 1 is
                    // moved inside the new child, which is appended to the 61. At a 53, a
                    // synthetic one is made real; otherwise the node below it moves into the new
                    // child, which becomes that 53's sibling.
                    if (child_id == 53 && parentTagId != 53 && parentTagId != 31) {
                        if (parentTagId == 64) {
                            for (DNode ancestor = iterparent.getParentDNode(); ancestor != null; ancestor = ancestor.getParentDNode()) {
                                if (ancestor.tagId == 53) {
                                    ancestor.getParentDNode().appendDChild(child);
                                    return child;
                                }
                            }
                        }
                        DNode up;
                        for (DNode cur = iterparent; cur != null; cur = up) {
                            up = cur.getParentDNode();
                            if (up != null) {
                                int upTagId = up.tagId;
                                if (upTagId == 1) {
                                    DNode grand = up.getParentDNode();
                                    if (grand.tagId == 61) {
                                        grand.removeDChild(up);
                                        node_to_add.appendDChild(up);
                                        grand.appendDChild(node_to_add);
                                        return cur;
                                    }
                                } else if (upTagId == 53) {
                                    if (((DElement) up).getSynthetic()) {
                                        ((DElement) up).setSynthetic(false);
                                    } else {
                                        up.removeDChild(cur);
                                        node_to_add.appendDChild(cur);
                                        up.getParentDNode().appendDChild(node_to_add);
                                    }
                                    return parent;
                                }
                                parentTagId = upTagId;
                            }
                        }
                        // After the walk, parentTagId holds the id of the topmost ancestor. Unless
                        // that id is 90, the child is wrapped in a synthetic 90 with a left margin
                        // under iterparent.
                        if (parentTagId != 90) {
                            // Wrap the child in an indented block
                            DElement generated = doc.createElement(90);
                            generated.setAttribute("style", "margin-left: 13px");
                            iterparent.appendDChild(generated);
                            generated.setSynthetic(true);
                            generated.appendDChild(child);
                            return child;
                        }
                    } else if (parentTagId == 31) {
                        if (child_id == 90 || child_id == 64 || child_id == 17 || child_id == 27
                                || child_id == 42 || child_id == 53) {
                            iterparent.appendDChild(child);
                            return child;
                        }
                    } else if (parentTagId == 73) {
                        if (child_id == 79) {
                            iterparent.appendDChild(child);
                            return child;
                        }
                    } else if (child_id == 53 && parentTagId == 53) {
                        iterparent.getParentDNode().appendDChild(node_to_add);
                        return child;
                    }
                }

                // test_r may have wrapped the child in generated elements, so the appended node
                // can be the outermost wrapper. If test_r already attached the node under the
                // head, node_to_add is null and nothing is appended here. The child, or its
                // possibly synthetic parent, becomes the insertion point.
                if (test_r(parentTagId, child_id)) {
                    if (node_to_add != null) {
                        iterparent.appendDChild(node_to_add);
                    }
                    if ((elems[child.tagId] & TAG_ID_MASK) != 0) {
                        return child;
                    }
                    return child.getParentDNode();
                }

                if (iterparent != null) {
                    // For example, elems[2] = 0x301 stops the walk in both passes, while elems[1]
                    // = 0x705 stops it only in the first pass.
                    if ((elems[parentTagId] & END_TAG_REQUIRED_MASK) != 0) {
                        if (check_required) {
                            return null;
                        }
                        if ((elems[parentTagId] & END_TAG_OPTION_MASK) == 0) {
                            return null;
                        }
                    }

                    if (child_id == PCDATA) {
                        // Text nodes are not moved upwards
                        return null;
                    }
                    iterparent = iterparent.getParentDNode();
                    if (iterparent != null) {
                        parentTagId = iterparent.tagId;
                    }
                }
            } while (iterparent != null);

            // The walk went past the root without finding a place, so addChildNode's retry or
            // fallback applies.
            return null;
        }
        // Ids past the table are appended as they are. Text keeps the parent as the insertion
        // point, while any other child becomes the insertion point.
        parent.appendDChild(child);
        if (child_id == PCDATA) {
            return parent;
        }
        return child;
    }

    /**
     * Return if the child can be contained in the parent, possibly through
     * generated intermediate elements
     */
    private final boolean test_r(int parent_id, int child_id) {

        // Returns true when child_id is in parent_id's row. Otherwise it searches depth-first
        // through allowed children that are unvisited and generatable. On success, each level
        // wraps node_to_add in a synthetic element of its id, building the chain from the inside
        // out. Id 92 is the only entry with flags 0.
        final int parent_flags = elems[parent_id];

        if (parent_flags == 0) {
            checked[parent_id] = true;
            return false;
        }

        final int[] children = elem_children[parent_flags & TAG_ID_MASK];

        for (int j = 0; j < children.length; j++) {
            if (children[j] == child_id) {
                return true;
            }
        }

        // Not a direct child, so try a recursive search
        checked[parent_id] = true;
        // Ids with the start-required bit are skipped, except 87 when check_required is false. For
        // example, test_r(43, 1) finds 1 missing from row 24 {13, 34, 41, 58, 70}. Since 13 has
        // flags 2, it recurses into row 2, which lists 1, and wraps the child in a synthetic 13
        // unless a body already exists.
        for (int j = 0; j < children.length && node_to_add != null; j++) {
            int idCur = children[j];
            if (!checked[idCur] &&
                    (!check_required &&
                            idCur == 87 || (elems[idCur] & START_TAG_REQUIRED_MASK) == 0) &&
                    test_r(idCur, child_id)) {
                // A deeper level already attached the node under the head, so there is nothing
                // left to wrap.
                if (node_to_add == null) {
                    return true;
                }
                // A 41 is generated only once. Later matches attach the node to the existing head,
                // or to a new synthetic 41 under the document element when getHead returns null.
                // node_to_add is cleared so no outer level wraps it again.
                if (idCur == 41) {
                    if (head_exists) {
                        DNode head = doc.getHead();
                        if (head != null) {
                            head.appendDChild(node_to_add);
                            node_to_add = null;
                        } else {
                            DElement generated = doc.createElement(idCur);
                            doc.getDocumentDElement().appendDChild(generated);
                            generated.setSynthetic(true);
                            generated.appendDChild(node_to_add);
                            node_to_add = null;
                        }
                        return true;
                    }
                    head_exists = true;
                } else if (idCur == 13) {
                    if (body_exists) {
                        return false;
                    }
                    body_exists = true;
                } else if (idCur == 43) {
                    if (html_exists) {
                        return false;
                    }
                    html_exists = true;
                }

                // idCur is generated in between
                DElement parent = doc.createElement(idCur);
                parent.setSynthetic(true);
                parent.appendDChild(node_to_add);
                node_to_add = parent;
                return true;
            }
        }

        return false;
    }
}
