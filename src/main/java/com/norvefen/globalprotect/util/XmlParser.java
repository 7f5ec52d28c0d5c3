/*
 * Builds a tree of XmlNode objects from XML fed one character at a time through parseChar, a state
 * machine whose parseState, nodeStack and root persist between calls. An opening tag creates a
 * node, attaches it under the node on top of nodeStack and pushes it. Attributes and text go to
 * the top node, and a closing tag pops it. The closing tag's name is collected into tail but not
 * compared with the opening name. Once a document has been fed, findNode looks nodes up by a
 * backslash-separated name path starting at root.
 */
package com.norvefen.globalprotect.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public class XmlParser
{
    public XmlParser()
    {
        nodeStack = new Stack<XmlNode>();
    }

    /**
     * Splits by the regex and drops empty pieces: a first pass counts them to size the array and a
     * second copies them. For example, \response\status split on one backslash gives an empty
     * first piece, so the result is just response and status.
     */
    public static String[] splitNonEmpty(String value, String regex)
    {
        String[] tmp = value.split(regex);
        int length=0;
        for (int i = 0; i < tmp.length; i ++) {
            if (tmp[i].length() != 0
                && tmp[i] != ""
                && tmp[i] != null) {
                length++;
            }
        }

        String[] data = new String[length];

        length=0;
        for (int i = 0; i < tmp.length; i ++) {
            if (tmp[i].length() != 0
                && tmp[i] != ""
                && tmp[i] != null) {
                data[length] = tmp[i];
                length++;
            }
        }

        return data;
    }

    /**
     * Takes a path of backslash-separated names whose first element must be the root's name, e.g.
     * response\status. A mismatch is only logged. A path with zero or one names returns root
     * unchecked, and a name missing anywhere along the path returns null.
     */
    public XmlNode findNode(String path)
    {
        // The literal holds two backslashes, which as a regex match a single backslash.
        String[] nameList = splitNonEmpty(path, "\\\\");
        XmlNode node = root;
        // Each step checks element i against the current node's name and then moves to the first
        // child named by element i+1; for response\status on a root named response, the result is
        // root's first status child.
        for (int i = 0; node != null && i < nameList.length - 1; i ++) {
            if (node.name.equals(nameList[i]) == false) {
                Log.ERROR("could not find node:" + node.name);
            }
            node = node.findChild(nameList[i + 1]);
        }

        return node;
    }
    /**
     * Handles one character: most states consume it and return, but states 7, 42 and 72 change
     * parseState and continue the loop, so the new state handles the same character again.
     */
    public void parseChar(char ch)
    {
        char c = ch;
        // A state may hand the same character on to another state via continue
        while (true) {
        switch (parseState) {
        // State 0 waits for a '<' and ignores every other character, including any text before the
        // first element.
        case 0: {
            if (Character.isWhitespace(c)) {
                parseState = 0;
                break;
            }
            if ('<' == c) {
                parseState = 1;
                break;
            }
            break;
        }
        // The first non-whitespace character after '<' starts a new element. It becomes a child of
        // the open element on top of the stack, or root when the stack is empty, and is pushed so
        // that later attributes and text go to it.
        case 1: {
            if (Character.isWhitespace(c)) {
                parseState = 1;
                break;
            }
            else {
                XmlNode node = new XmlNode();

                if (nodeStack.size() > 0) {
                    nodeStack.peek().children.add(node);
                    node.parent = nodeStack.peek();
                } else {
                    root = node;
                }

                nodeStack.push(node);

                nodeStack.peek().name = new String();
                nodeStack.peek().name += c;

                parseState = 2;
                break;
            }
        }
        // Collects the tag name until whitespace, which leads to the attribute states, or '>',
        // which leads to the text state.
        case 2: {
            if (Character.isWhitespace(c)) {
                parseState = 3;
                break;
            }
            else if ('>' == c) {
                parseState = 4;
                break;
            }
            else {
                nodeStack.peek().name += c;

                parseState = 2;
                break;
            }
        }
        // Between attributes '?' is skipped. A '>' on a node named ?xml returns to state 0 without
        // popping, so that declaration node stays on the stack and becomes root, with the document
        // element as its child.
        case 3: {
            if (Character.isWhitespace(c)) {
                parseState = 3;
                break;
            }
            else if ('>' == c) {
                /* stop reading "<? " */
                if (nodeStack.peek().name.equals("?xml")) {
                    parseState = 0;
                    break;
                }
                parseState = 4;
                break;
            }
            else if ('?' == c) {
                parseState = 3;
                break;
            }
            else {
                // Any other character starts a new attribute whose name begins with it;
                // attributeCount rises before the capacity check, so the new slot index is the old
                // count.
                XmlAttribute[] attributes = nodeStack
                    .peek().attributes;
                int count = nodeStack.peek()
                                     .attributeCount;

                nodeStack.peek().attributeCount++;

                // The slots double when full, so any number of attributes fits.
                if (count == attributes.length) {
                    attributes = nodeStack.peek().attributes = Arrays.copyOf(attributes, count * 2);
                }
                attributes[count] = new XmlAttribute();
                attributes[count].name += c;

                parseState = 31;
                break;
            }
        }
        // After '>' whitespace is skipped, so leading spaces in text are lost. A '<' goes to state
        // 42 to decide between a child and a closing tag, and anything else begins the text.
        case 4: {
            if ('<' == c) {
                parseState = 42;
                break;
            }
            else if (Character.isWhitespace(c)) {
                parseState = 4;
                break;
            }
            else {
                nodeStack.peek().text += c;

                parseState = 5;
                break;
            }
        }
        // Text, spaces included, is appended until '<', so <a>  hi </a> gives the text "hi ". That
        // '<' always leads into the closing-tag states, so an element with text is expected to
        // have no child elements after the text.
        case 5: {
            if ('<' == c) {
                nodeStack.peek().text
                .length();
                parseState = 6;
                break;
            }
            else {
                nodeStack.peek().text += c;

                parseState = 5; // only add tail text
                break;
            }
        }
        // Skips whitespace after '<' and starts tail with the first other character, which in a
        // closing tag is '/', so tail ends up holding /name.
        case 6: {
            if (Character.isWhitespace(c)) {
                parseState = 6;
                break;
            }
            else {
                parseState = 61;

                nodeStack.peek().tail += c;
                break;
            }
        }
        // The pop happens on the character after the closing '>', and that character is then
        // handed on to state 71. The last closing tag is popped only if more input follows.
        case 7: {
            parseState = 71;

            XmlNode node = nodeStack.pop();
            Log.LOG_LOUD("pop up node = "
                         + node.name + ", attribute= "
                         + node.text);
            // Hands the same character on to state 71.
            continue;
        }
        // <start-node stat="sdf">
        // </start-node>
        case 31: {
            if (Character.isWhitespace(c)) {
                parseState = 32;
                break;
            }
            else if ('=' == c) {
                parseState = 33;
                break;
            }
            else {
                XmlAttribute[] attributes = nodeStack
                    .peek().attributes;
                int count = nodeStack.peek()
                                     .attributeCount;

                attributes[count - 1].name += c;

                parseState = 31; // only add attribute name
                break;
            }
        }
        // The first non-whitespace character after a spaced name moves to the value state but is
        // not stored, so in name = "v" this state consumes the '='.
        case 32: {
            if (Character.isWhitespace(c)) {
                parseState = 32;
                break;
            }
            else {
                parseState = 33;
                break;
            }
        }
        // A '"' opens a quoted value read in state 341; any other character starts an unquoted
        // value read in state 34.
        case 33: {
            if (Character.isWhitespace(c)) {
                parseState = 33;
                break;
            }
            else if ('"' == c) {
                parseState = 341;
                break;
            }
            else {
                XmlAttribute[] attributes = nodeStack
                    .peek().attributes;
                int count = nodeStack.peek()
                                     .attributeCount;

                attributes[count - 1].value += c;

                parseState = 34; // start add attribute value without
                                 // quote
                break;
            }
        }
        // Quoted values keep whitespace and '>' because only the closing quote ends them.
        case 341: {
            if ('"' != c) {
                XmlAttribute[] attributes = nodeStack
                    .peek().attributes;
                int count = nodeStack.peek()
                                     .attributeCount;

                attributes[count - 1].value += c;

                parseState = 341; // keep adding attribute
                                  // value
                break;
            }
            else {
                parseState = 342; // exit attribute value with
                                  // quote parsing area
                break;
            }
        }
        case 342: {
            if (Character.isWhitespace(c)) {
                parseState = 3; // switch to another attribute
                break;
            }
            else if ('>' == c) {
                parseState = 4; // go get node text
                break;
            }
            else {
                parseState = 342; // bad parsing, just ignore this
                break;
            }
        }
        // Unquoted values end at whitespace or '>', so they cannot contain either.
        case 34: {
            if (Character.isWhitespace(c)) {
                parseState = 3; // switch to another attribute
                break;
            }
            else if ('>' == c) {
                parseState = 4; // go get node text
                break;
            }
            else {
                XmlAttribute[] attributes = nodeStack
                    .peek().attributes;
                int count = nodeStack.peek()
                                     .attributeCount;

                attributes[count - 1].value += c;

                parseState = 34; // start add attribute value
                                 // without quote
                break;
            }
        }
        // <start-node stat="sdf">
        // </start-node>
        case 42: {
            // A '/' means a closing tag; any other character is handed to state 1 as the first
            // letter of a child element's name.
            if ('/' == c) {
                parseState = 6;
                continue;
            }
            else {
                parseState = 1;

                continue;
            }
        }
        case 51: {
            if ('<' == c) {
                parseState = 6;
            }
            break;
        }
        // Reads the rest of the closing name into tail until whitespace or '>'; a '>' sets state
        // 7, which pops on the next character.
        case 61: { // start pop up node
            if (Character.isWhitespace(c)) {
                parseState = 62;
                break;
            }
            else if ('>' == c) {
                parseState = 7;
                break;
            }
            else {
                XmlNode node = nodeStack.peek();
                node.tail += c;

                parseState = 61;
                break;
            }
        }
        // Ignores anything after the closing name until '>'.
        case 62: {
            if (Character.isWhitespace(c)) {
                parseState = 62;
                break;
            }
            else if ('>' == c) {
                parseState = 7;
                break;
            }
            break;
        }
        // After a pop, whitespace is skipped and '<' leads on; any other text between elements is
        // only logged as an error and dropped.
        case 71: {
            if (Character.isWhitespace(c)) {
                parseState = 71;
                break;
            }
            else if ('<' == c) {
                parseState = 72;
                break;
            }
            else {
                Log.ERROR("syntax error");
                break;
            }
        }
        // A '/' closes the parent element; any other character goes back to state 1 to start a
        // sibling element.
        case 72: {
            if ('/' == c) {
                parseState = 6;
                break;
            }
            else {
                parseState = 1;
                continue;
            }
        }
        }
        return;
        }
    }

    /**
     * An inner class, so each attribute belongs to an XmlParser instance; name and value start
     * empty so the parser can append characters with +=.
     */
    public class XmlAttribute
    {
        public String name = null;
        public String value = null;
        public XmlAttribute()
        {
            name = new String();
            value = new String();
        }
    };

    /**
     * One element: text holds its text content, tail holds the characters read from its closing
     * tag, and parent and children link it into the tree that parseChar builds.
     */
    public class XmlNode
    {
        public String text = new String();
        String name = null;
        /**
         * Starts with four slots and doubles when full. Unused slots stay null, so getAttribute
         * beyond attributeCount returns null while within the capacity.
         */
        XmlAttribute[] attributes = new XmlAttribute[4];
        int attributeCount = 0;
        String tail = new String();
        ArrayList<XmlNode> children = new ArrayList<XmlNode>();
        XmlNode parent = null;

        /**
         * Returns the first child with the given name, or null when none matches; equals is called
         * on childname, so a child whose name is null never matches.
         */
        XmlNode findChild(String childname)
        {
            for (int i = 0; i < children.size(); i ++) {
                XmlNode c = children.get(i);
                if (childname.equals(c.name)) {
                    return c;
                }
            }
            return null;
        }

        /**
         * Delegates to ArrayList.get, so an index outside 0 to getChildCount() - 1 throws
         * IndexOutOfBoundsException.
         */
        public XmlNode getChild(int idx)
        {
            return children.get(idx);
        }
        public int getChildCount()
        {
            return children.size();
        }
        public int getAttributeCount()
        {
            return attributeCount;
        }

        /**
         * An index past the array's current capacity throws ArrayIndexOutOfBoundsException.
         */
        public XmlAttribute getAttribute(int id)
        {
            return attributes[id];
        }
    };

    /**
     * Holds the chain of open elements, innermost on top; it empties only when every open element
     * has been popped.
     */
    Stack<XmlNode> nodeStack = null;
    /**
     * Set by each element that starts while the stack is empty, which includes the first element
     * of the input.
     */
    XmlNode root = null;
    /**
     * Never reset when a document ends, so each document needs a new parser.
     */
    int parseState = 0;
}
