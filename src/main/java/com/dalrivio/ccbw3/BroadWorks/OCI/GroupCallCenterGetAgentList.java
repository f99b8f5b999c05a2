/*
 * Collects agent entries from a table in a pull-parser response: the constructor reads every
 * remaining event to the end of the document and keeps only the text of the first col in each row.
 * The col counter is a field updated while the constructor runs; toString prints the count and the
 * entries.
 */
package com.dalrivio.ccbw3.BroadWorks.OCI;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupCallCenterGetAgentList {
    private static final String TAG = "ccbw3." + GroupCallCenterGetAgentList.class.getSimpleName();

    //
    // report typed data:agentTable
    //
    public ArrayList<String> agentTable = new ArrayList<>();

    //
    // Data table attributes
    //
    int row = 0, col = 0;

    public GroupCallCenterGetAgentList(XmlPullParser parser) throws XmlPullParserException, IOException {
        //
        // Data elements + tags
        //
        int event = parser.getEventType();
        String name, value = "";

        agentTable.clear();

        //
        // Process response
        //
        while (event != XmlPullParser.END_DOCUMENT) {
            name = parser.getName();

            if (event == XmlPullParser.TEXT) {
                value = parser.getText();
            }
            else if (event == XmlPullParser.START_TAG) {
            }
            else if (event == XmlPullParser.END_TAG) {
                if ("row".equals(name)) {
                    col = 0; // reset for next row
                }
                else if ("col".equals(name)) {
                    // After the first col is added, col becomes 1, so the later cols of that row
                    // are skipped until the row's end tag sets it back to 0; a row with cols a, b,
                    // c adds only a.
                    if (col == 0) { // record agentTable[]
                        agentTable.add(value);
                        col++;
                    }
                }
            }

            event = parser.next();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Prints the size and then the entries, e.g. two agents a and b give "agentTable: 2 (a,
        // b)" and an empty list gives "agentTable: 0".
        sb.append("agentTable: ").append(agentTable.size());
        if (agentTable.size() > 0) {
            sb.append(" (");
            for (int row = 0; row < agentTable.size(); row++) {
                if (row > 0) {
                    sb.append(", ");
                }
                sb.append(agentTable.get(row));
            }
            sb.append(")");
        }

        return sb.toString();
    }
}
