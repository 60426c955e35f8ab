package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The message format both transports carry: a record written by XmlBuilder and read back through
 * TreeParser as MessageChannel reads it.
 */
public class MessageTest {
	@Test
	public void aRecordReadsBackWithAnEmptyLastValueAndNestedTagsCloseInOrder() throws Exception {
		DataRecord sent = DataRecord.createValue(30);
		sent.addValue("a|b");
		sent.addValue("");
		XmlBuilder xb = new XmlBuilder();
		sent.write(xb);
		XmlElement node = new TreeParser().parse(xb.toString());
		DataRecord read = DataRecord.createValue(node.getIntAttribute("c"));
		read.parseValues(node.getText());
		assertEquals(2, read.valueCount());
		assertEquals("a|b", read.getValue(0));
		assertEquals("", read.getValue(1));

		xb = new XmlBuilder();
		xb.writeStartTag("g", null, null);
		xb.writeStartTag("v", null, null);
		xb.writeStartTag("g", null, null);
		xb.closeElement();
		xb.closeElement();
		xb.closeElement();
		assertEquals("<g><v><g></g></v></g>", xb.toString());
	}
}
