/*
 * Turns an XML string into a tree of XmlElement nodes using a kXML pull tokenizer, keeping the
 * open ancestors on a stack and returning whichever node is current when the document ends. The
 * current node and the stack are fields, so an instance runs one parse at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Stack;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class TreeParser {
    private XmlElement currentNode;
    private Stack nodeStack = new Stack();
    protected KXmlParser tokenizer = new KXmlParser();

    public XmlElement parse(String text) throws IOException, XmlPullParserException {
        currentNode = null;
        if (text == null || text.equals("")) {
            throw new XmlPullParserException("Null/empty");
        }
        // The text goes to UTF-8 bytes and is read back as UTF-8, so the platform default charset
        // never affects non-ASCII characters.
        tokenizer.setInput(
                           new InputStreamReader(new ByteArrayInputStream(text.getBytes("UTF-8")),
                                                 "UTF-8"));
        // Token 1 ends the document; 2 opens a tag, 3 closes a tag, 4 is text
        for (int token = tokenizer.nextToken(); token != 1; token = tokenizer.next()) {
            if (token != 0 && token != 1) {
                if (token == 2) {
                    XmlElement node = new XmlElement(tokenizer.getName());
                    // A parent is pushed only when the new tag's name differs from the open node's
                    // name.
                    if (currentNode != null && !node.getName().equals(currentNode.getName())) {
                        nodeStack.push(currentNode);
                    }
                    for (int i = 0; i < tokenizer.getAttributeCount(); i++) {
                        String val = tokenizer.getAttributeValue(i);
                        // Attributes with empty values are not stored on the node.
                        if (val != null && !val.equals("")) {
                            node.setAttribute(tokenizer.getAttributeName(i), val);
                        }
                    }
                    currentNode = node;
                } else if (token == 3) {
                    // For "<v><a/></v>": v becomes current, a pushes v, a's end pops v and adds a
                    // as its child, and v's end finds the stack empty, so v is returned.
                    if (!nodeStack.empty()) {
                        XmlElement parent = (XmlElement) nodeStack.pop();
                        parent.addChild(currentNode);
                        currentNode = parent;
                    }
                } else if (token == 4) {
                    currentNode.setText(tokenizer.getText().toString());
                }
            }
        }
        return currentNode;
    }
}
