/*
 * Turns a call-log XML string into a flat list of Entry objects with a DOM parser. XmlParser.parse
 * builds the document and uses get to collect the missed section, then placed, then received, so
 * the list keeps that grouping. get passes each element child of a section to the Entry
 * constructor, which reads the child tag texts and derives a dialstring.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BroadWorksCallLog {
	private static final String TAG = "ccbw3." + BroadWorksCallLog.class.getSimpleName();
	/**
	 * type is the section the record came from, not a value read from its own tags.
	 */
	public static class Entry {
		public String callLogId;
		public String dialstring;
		public String name;
		public String type;
		public String countryCode;
		public String phoneNumber;
		public String time;
        
        public static final String A_callLogsEntry = "callLogsEntry";
        private static final String A_callLogId = "callLogId";
        private static final String A_name = "name";
        private static final String A_countryCode = "countryCode";
        private static final String A_phoneNumber = "phoneNumber";
        private static final String A_time = "time";
        private static final String A_type = "type";
        
        public static final String AV_Unavailable = "Unavailable";
		public static final String AV_type_placed = "placed";
		public static final String AV_type_received = "received";
        public static final String AV_type_missed = "missed";
		public static final String AV_type_all = "all";

		/**
		 * Each of the five child tags must exist, since getValue dereferences the first match; an
		 * empty tag gives null. Separators are stripped for dialstring, so "+45 12-34" becomes
		 * "+451234".
		 */
		public Entry(Element element, String AV_type) {
			type = AV_type;
			callLogId = getValue(A_callLogId, element);
			name = getValue(A_name, element);
			countryCode = getValue(A_countryCode, element);
			phoneNumber = getValue(A_phoneNumber, element);
			time = getValue(A_time, element);
			if (phoneNumber != null) {
				dialstring = PhoneNumberUtils.stripSeparators(phoneNumber);
			}
		}

		public Entry(String callLogId, String name, String phoneNumber, String time, String type) {
			this.callLogId = callLogId;
			this.name = name;
			this.phoneNumber = phoneNumber;
			this.time = time;
			this.type = type;
		}

		/**
		 * Returns the first text child of the first descendant named tag.
		 */
		private String getValue(String tag, Element element) {
			NodeList nodeList = element.getElementsByTagName(tag).item(0).getChildNodes();
			Node node = nodeList.item(0);
			// an empty element has no text child
			return nodeList != null && node != null ? node.getNodeValue() : null;
		}

		@Override
		public String toString() {
			String string = callLogId;
			if (type != null) {
				string += ", " + type;
			}
			if (name != null) {
				string += ", " + name;
			}
			if (phoneNumber != null) {
				string += ", " + phoneNumber;
			}
			if (time != null) {
				string += ", " + time;
			}
			return string;
		}
	}
    
    public class XmlParser {
        
        public List parse(String xmlData)
        throws ParserConfigurationException, UnsupportedEncodingException, IOException, SAXException {
            List callLogEntries = new ArrayList();
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    // Makes the parser reject input that has a DOCTYPE declaration; a parser
                    // lacking the feature throws, and the catch lets parsing go on without it.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // feature not supported by this parser
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                ByteArrayInputStream bais = new ByteArrayInputStream(xmlData.getBytes("utf-8"));
                InputSource is = new InputSource(bais);
                Document doc = db.parse(is);
                // Merging adjacent text nodes lets getValue find a whole value in the first text
                // child.
                doc.getDocumentElement().normalize();
                doc.getDocumentElement().normalize();
				callLogEntries.addAll(get(Entry.AV_type_missed, doc));
				callLogEntries.addAll(get(Entry.AV_type_placed, doc));
				callLogEntries.addAll(get(Entry.AV_type_received, doc));
            } finally {
                // Runs on success and on failure alike, logging how many entries were collected.
                Log.d(TAG, "parse() done, got " + callLogEntries.size() + " calls");
            }
            return callLogEntries;
        }
    
        /**
         * Only the first element named after the section is read, and it must exist since item(0)
         * is dereferenced; whitespace text between its children is skipped by the node type check.
         */
        List get(String AV_type, Document doc) {
            List callLogEntries = new ArrayList();
            NodeList elementList = doc.getElementsByTagName(AV_type);
            if (elementList != null) {
                NodeList nodeList = elementList.item(0).getChildNodes();
                if (nodeList != null) {
                    for (int x = 0; x < nodeList.getLength(); x++) {
                        Node node = nodeList.item(x);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            callLogEntries.add(new Entry((Element) node, AV_type));
                        }
                    }
                }
            }
            
            return callLogEntries;
        }
    }
}
