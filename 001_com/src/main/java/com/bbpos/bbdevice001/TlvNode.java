/*
 * Holds one TLV element (tag, name, value and child nodes) and sorts nodes by tag without regard
 * to case.
 */
package com.bbpos.bbdevice001;

import java.util.List;

class TlvNode implements Comparable{

    public String tag;
    public String name;
    public String value;
    public boolean constructed;
    public List<TlvNode> children;

    //orders nodes by tag, ignoring case
    public int compareTag(TlvNode node) {
        return tag.compareToIgnoreCase(node.tag);
    }

    protected  void reset() {
        tag = null;
        name = null;
        value = null;
        constructed = false;
        children = null;
    }

    @Override
    public int compareTo(Object o) {
        // The cast means comparing with anything other than a TlvNode throws ClassCastException.
        return compareTag((TlvNode)o);
    }
}
