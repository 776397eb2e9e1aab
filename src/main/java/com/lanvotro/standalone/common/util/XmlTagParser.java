/*
 * A state machine that XmlTokenizer.parse feeds one character at a time, recording attributes,
 * text and element nesting through XmlTokenizer's static accessors until isDone reports true.
 * parse builds a new instance for each call, so state, tagName and the buffer last for one call.
 * The open-tag stack lives in the tokenizer and persists across calls. finish runs only when input
 * ends first.
 */
package com.lanvotro.standalone.common.util;

class XmlTagParser {

    private final XmlTokenizer owner;

    /**
     * An opening or empty tag always ends the run. This flag makes a closing tag end it too; when
     * false, closing tags and processing instructions are consumed and parsing continues.
     */
    private boolean stopAfterElement;

    /**
     * Set when '=' ends a name, used as the map key when the closing quote arrives.
     */
    private String attributeName;

    private String tagName;

    private boolean done;

    // 0: nothing read yet, 1: opening tag, 2: empty element, 3: closing tag, 4: processing instruction
    private int state;

    private boolean inTag;

    /**
     * Zero outside quotes, otherwise the opening quote. Only the same character closes it, so '"'
     * may appear inside '...'.
     */
    private char quoteChar;

    private boolean whitespaceSeen;

    private StringBuffer buffer;

    public XmlTagParser(XmlTokenizer owner, boolean stopAfterElement) {
        this.owner = owner;
        buffer = new StringBuffer(1024);
        state = 0;
        this.stopAfterElement = stopAfterElement;
    }

    public boolean isDone() {
        return done;
    }

    void feed(char ch) throws FileException {
        switch (ch) {
            case '=': handleEquals();
                break;
            case '\"':

            case '\'': handleQuote(ch);
                break;
            case '?': handleQuestionMark();
                break;
            case '<': handleOpenTag();
                break;
            case '/': handleSlash();
                break;
            case '>': handleCloseTag();
                break;
            default: handleText(ch);
                break;
        }
    }

    private void handleEquals() {
        // In `<a x = "1">`, whitespace inside a tag is never buffered, so '=' takes exactly "x" as
        // the name.
        if (quoteChar == 0 && inTag) {
            attributeName = takeBuffer();
        } else {
            buffer.append('=');
        }
    }

    private void handleQuote(char ch) {
        if (quoteChar == 0 && inTag) {
            quoteChar = ch;
        } else if (quoteChar == ch) {
            String val = takeBuffer();
            // A repeated attribute overwrites the earlier value in the shared map.
            XmlTokenizer.getAttributes(owner).put(attributeName, val);
            quoteChar = 0;
        } else {
            buffer.append(ch);
        }
    }

    private void handleText(char ch) throws FileException {
        if (inTag) {
            if (Character.isWhitespace(ch)) {
                // The tag name is the text before the first whitespace. Later words are attribute
                // names.
                if (!whitespaceSeen && tagName == null) {
                    tagName = takeBuffer();
                }
                whitespaceSeen = true;
            } else {
                // The first non-space character in a tag marks an opening tag. After an empty-tag
                // slash, more text means '>' was expected, e.g. `<a/b>`.
                if (state == 0) {
                    state = 1;
                } else if (state == 2) {
                    XmlTokenizer.throwCharFor(owner, '>');
                }
                whitespaceSeen = false;
            }
        } else if (owner.getDepth() == 0) {
            // Outside the top-level tag only whitespace is allowed
            if (!Character.isWhitespace(ch)) {
                XmlTokenizer.throwCharFor(owner, '<');
            }
        }

        // Whitespace is dropped outside the root element and inside a tag outside quotes. It is
        // kept in element text.
        if ((inTag || owner.getDepth() == 0)
            && Character.isWhitespace(ch)
            && quoteChar == 0) {
            // Don't append whitespace outside the top-level tag or
            // inside a tag outside any quotes
        } else {
            buffer.append(ch);
        }
    }

    private void handleOpenTag() throws FileException {
        // Text gathered since the last tag becomes the tokenizer's current value, which readText
        // then returns.
        if (!inTag) {
            inTag = true;
            XmlTokenizer.setCurrentValue(owner, takeBuffer());
        } else {
            XmlTokenizer.throwCharFor(owner, '<');
        }
    }

    private void handleCloseTag() throws FileException {
        if (quoteChar != 0 || !inTag) {
            // A '>' inside quotes or in text is plain text
            handleText('>');
            return;
        }
        inTag = false;
        // With no whitespace in the tag, as in `<a>` or `</a>`, the whole buffer is the name.
        if (tagName == null) {
            tagName = takeBuffer();
        }
        XmlTokenizer.setCurrentElement(owner, tagName);
        tagName = null;
        switch (state) {
            case 1: {
                XmlTokenizer.pushElementOf(owner, XmlTokenizer.peekCurrentElement(owner));
                break;
            }
            case 3: {
                XmlTokenizer.popElementOf(owner, XmlTokenizer.peekCurrentElement(owner));
                if (stopAfterElement) {
                    done = true;
                    return;
                }
                // Fall-through to reset the state - we're done with this tag
            }
            // Clears attributes so that those of a `<?xml ...?>` line or a closing tag do not
            // carry over to the next element.
            case 4: {
                XmlTokenizer.getAttributes(owner).clear();
                state = 0;
                return;
            }
            // An empty element like `<a/>` ends the run without pushing, so depth is unchanged.
            case 2: {
                break; // nothing more to do
            }
            default:
                // Reached only with an unknown state; throws when assertions are enabled for
                // XmlTokenizer.
                if (!assertionsDisabled) {
                    throw new AssertionError();
                }
                return;
        }
        done = true;
    }

    private void handleQuestionMark() {
        if (quoteChar == 0 && inTag) {
            // This is a tag like <?xml?>, just skip the text
            state = 4;
        } else {
            buffer.append('?');
        }
    }

    private void handleSlash() throws FileException {
        if (quoteChar == 0 && inTag) {
            // A slash inside a tag marks either a closing tag like </element>
            // or an empty tag like <element />
            switch (state) {
                case 0: state = 3;
                    break;
                case 1: state = 2;
                    break;
                default:
                    XmlTokenizer.throwCharFor(owner, '>');
            }
        } else {
            buffer.append('/');
        }
    }

    private String takeBuffer() {
        String val = buffer.toString();
        // The new buffer is sized to the old content, so it grows to fit typical token lengths.
        buffer = new StringBuffer(buffer.length());
        return val;
    }

    public void finish() throws FileException {
        if (inTag) {
            XmlTokenizer.throwCharFor(owner, '>');
        }
        // Input ended with elements still open: the innermost, last-pushed tag is reported. If
        // nothing is open, parse returns with no current element.
        if (!XmlTokenizer.getOpenTags(owner).isEmpty()) {
            XmlTokenizer.throwTrailing(owner, XmlTokenizer.getOpenTags(owner).get(XmlTokenizer.getOpenTags(owner).size() - 1));
        }
    }

    /**
     * Follows the assertion status of XmlTokenizer rather than of this class.
     */
    private static final boolean assertionsDisabled =
        !XmlTokenizer.class.desiredAssertionStatus();

    private static char[] toChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x54;
        }
        return chars;
    }

    private static String decode(char[] input) {
        char[] chars = input;
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] ^= (char) switch (i % 5) {
                case 1: yield 72;
                case 2: yield 79;
                case 3: yield 121;
                case 4: yield 84;
                default: yield 13;
            };
        }
        return new String(chars).intern();
    }

}
