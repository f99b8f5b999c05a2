/*
 * Turns BroadWorks directory XML into a BroadWorksEnterpriseDirectory holding a list of
 * DirectoryDetails and the paging counters numberOfRecords, startIndex and totalAvailableRecords.
 * XmlParser has two pull-parser passes: one for the Enterprise directory, which fills many fields
 * and cleans up names, and one for Personal, GroupCommon and EnterpriseCommon directories, which
 * keeps only name and number. Both remember the last text seen, assign it when the matching end
 * tag arrives, open a new record at the record's start tag and finish it at its end tag.
 * Preferences supplies the default domain, the VON filter and favorite flags.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.telephony.PhoneNumberUtils;
import android.util.Xml;

import com.dalrivio.ccbw3.Log;
import com.dalrivio.ccbw3.Preferences;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BroadWorksEnterpriseDirectory {
    private static final String TAG = "ccbw3." + BroadWorksEnterpriseDirectory.class.getSimpleName();
    /**
     * Records in document order after filtering; each parse call creates a new directory and list
     * rather than filling this one.
     */
    public List<DirectoryDetails> enterpriseDirectory;
    public int numberOfRecords;
    public int startIndex;
    public int totalAvailableRecords;
    
    /////////////////////
    
    public static final String A_Enterprise = "Enterprise";
    public static final String A_directoryDetails = "directoryDetails";
    public static final String A_enterpriseDirectory = "enterpriseDirectory";
    public static final String A_numberOfRecords = "numberOfRecords";
    public static final String A_startIndex = "startIndex";
    public static final String A_totalAvailableRecords = "totalAvailableRecords";
    public static final String A_entry = "entry";
    public static final String A_commonPhoneEntry = "commonPhoneEntry";
    
    /////////////////////
    
    public static final String AV_source_enterprise = "Enterprise";
    public static final String AV_source_enterprise_common = "EnterpriseCommon";
    public static final String AV_source_group = "GroupCommon";
    public static final String AV_source_personal = "Personal";
    public static final String AV_source_phone = "phone";
    
    /////////////////////
    
    public class XmlParser {
        // We don't use namespaces
        private final String ns = null;
        
        // Enterprise directory
        public BroadWorksEnterpriseDirectory parse(String xmlData)
        throws XmlPullParserException, IOException {
            // Expects the root element Enterprise, else require throws. Counter tags must hold
            // integers, since parseInt throws out of this method; record tags such as userId are
            // only expected inside a directoryDetails element, where details is set.
            BroadWorksEnterpriseDirectory directory = new BroadWorksEnterpriseDirectory();
            List<DirectoryDetails> enterpriseDirectory = new ArrayList<DirectoryDetails>();
            directory.enterpriseDirectory = enterpriseDirectory;
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            p.setInput(new StringReader(xmlData));
            p.nextTag();
            
            // Get contacts
            String kAttrib = "";
            DirectoryDetails details = null;
            int event = p.getEventType();
            p.require(XmlPullParser.START_TAG, ns, A_Enterprise);
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = p.getName();
                if (event == XmlPullParser.TEXT) {
                    kAttrib = p.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    boolean addContact = false;
                    if (A_numberOfRecords.equals(name)) {
                        directory.numberOfRecords = Integer.parseInt(kAttrib);
                    } else if (A_startIndex.equals(name)) {
                        directory.startIndex = Integer.parseInt(kAttrib);
                    } else if (A_totalAvailableRecords.equals(name)) {
                        directory.totalAvailableRecords = Integer.parseInt(kAttrib);
                    } else if ("userId".equals(name)) {
                        details.userId = kAttrib;
                    } else if ("groupId".equals(name)) {
                        details.groupId = kAttrib;
                    } else if ("serviceProvider".equals(name)) {
                        details.serviceProvider = kAttrib;
                    } else if ("firstName".equals(name)) {
                        details.firstName = kAttrib;
                    } else if ("lastName".equals(name)) {
                        details.lastName = kAttrib;
                    } else if ("number".equals(name)) {
                        details.number = kAttrib;
                    } else if ("extension".equals(name)) {
                        details.extension = kAttrib;
                    } else if ("mobile".equals(name)) {
                        details.additionalDetails_mobile = kAttrib;
                    } else if ("emailAddress".equals(name)) {
                        details.additionalDetails_emailAddress = kAttrib;
                    } else if ("title".equals(name)) {
                        details.additionalDetails_title = kAttrib;
                    } else if ("department".equals(name)) {
                        details.additionalDetails_department = kAttrib;
                    } else if (A_directoryDetails.equals(name) && details != null) {
                        // a userId without a domain gets the default domain appended
                        if (details.userId != null && !details.userId.contains("@")) {
                            // The default domain value is appended unchanged, with no separator
                            // added here.
                            details.userId += Preferences.getInstance().getDefaultDomain();
                        }
                        // A record counts as virtual when its userId has the _VON@ marker or its
                        // first name is a known service name (see isVirtualUser); virtual records
                        // keep only the last name in displayName below.
                        details.isVirtualUser = details.userId.contains("_VON@") || isVirtualUser(details.firstName);
                        details.isCallCenter = isCallCenter(details.firstName);
                        details.concatenateSearchableColumns();
                        // fix the display name
                        if (details.firstName != null && !details.isVirtualUser) {
                            details.displayName = details.firstName;
                        } else {
                            details.displayName = "";
                        }
                        // A space is added only when something precedes the last name, so these
                        // steps give "Ann Lee" for Ann and Lee, "Sales" for a virtual Hunt Group
                        // with last name Sales, and "" when neither name applies.
                        if (details.lastName != null) {
                            if (details.displayName.length() > 0) {
                                details.displayName += " ";
                            }
                            details.displayName += details.lastName;
                        }
                        // Drops the main number when it already contains the mobile number, for
                        // example number "+4512345678" and mobile "12345678", so only the mobile
                        // number remains.
                        if (details.additionalDetails_mobile != null && details.number != null) {
                            if (details.number.contains(details.additionalDetails_mobile)) {
                                details.number = null;
                            }
                        }
                        // Favorites are keyed by the userId after any default domain has been
                        // appended.
                        details.favorite = Preferences.getInstance().isFavorite(details.userId);
                        details.source = AV_source_enterprise;
                        details.setSortName();
                        // first and last name are the same phone number
                        if (details.firstName != null && details.firstName.equals(details.lastName)) {
                            // Differing names, or equal names that do not form a global phone
                            // number, leave the flag false.
                            if (PhoneNumberUtils.isGlobalPhoneNumber(details.firstName)) {
                                details.nameLooksLikeAPhoneNumber = true;
                            }
                        }
                        addContact = true;
                        // With the VON preference off, records whose userId contains _VON@ are
                        // logged and left out, although they were fully built above.
                        if (!Preferences.getInstance().shouldIncludeVON() && details.userId.contains("_VON@")) {
                            Log.d(TAG, "Skipping " + details.toString());
                            addContact = false;
                        }
                        if (addContact) {
                            enterpriseDirectory.add(details);
                        }
                    }
                    kAttrib = null;
                } else if (event == XmlPullParser.START_TAG && A_directoryDetails.equals(name)) {
                    // Each directoryDetails start tag replaces details with a fresh object, so
                    // fields never carry from one record into the next.
                    details = new DirectoryDetails();
                }
                event = p.next();
            }
            return directory;
        }
        
        //////////////////////////////
        // Common directory stuff
        //////////////////////////////
        
        // Personal directory
        // Group directory
        public BroadWorksEnterpriseDirectory parse(String source, String xmlData)
        throws XmlPullParserException, IOException {
            // Reads Personal, GroupCommon or EnterpriseCommon directory XML; source must equal the
            // root element name, otherwise require throws. Entries keep only name and number. A
            // NullPointerException, such as from a name or number tag outside any entry or an
            // entry without a name, is caught and logged, and the records gathered before it are
            // returned.
            Log.d(TAG, "parse(" + source + "), xml: " + xmlData);
            BroadWorksEnterpriseDirectory directory = new BroadWorksEnterpriseDirectory();
            List<DirectoryDetails> contacts = new ArrayList<DirectoryDetails>();
            directory.enterpriseDirectory = contacts;
            try {
                XmlPullParser p = Xml.newPullParser();
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                p.setInput(new StringReader(xmlData));
                p.nextTag();
                // Get contacts
                String kAttrib = "";
                DirectoryDetails contact = null;
                int event = p.getEventType();
                // GroupCommon and EnterpriseCommon wrap each record in commonPhoneEntry; any other
                // source, such as Personal, uses entry.
                String kTag = A_entry;
                if (AV_source_group.equals(source) || AV_source_enterprise_common.equals(source)) {
                    kTag = A_commonPhoneEntry;
                }
                p.require(XmlPullParser.START_TAG, ns, source);
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = p.getName();
                    if (event == XmlPullParser.TEXT) {
                        kAttrib = p.getText();
                    } else if (event == XmlPullParser.END_TAG) {
                        if (A_numberOfRecords.equals(name)) {
                            // Integer.valueOf is unboxed into the int counters; non-numeric text
                            // throws NumberFormatException, which is not caught here.
                            directory.numberOfRecords = Integer.valueOf(kAttrib);
                        } else if (A_startIndex.equals(name)) {
                            directory.startIndex = Integer.valueOf(kAttrib);
                        } else if (A_totalAvailableRecords.equals(name)) {
                            directory.totalAvailableRecords = Integer.valueOf(kAttrib);
                        } else if ("name".equals(name)) {
                            contact.displayName = kAttrib;
                        } else if ("number".equals(name)) {
                            contact.number = kAttrib;
                        } else if (kTag.equals(name) && contact != null) {
                            // All of these records are marked virtual and never flagged as a
                            // phone-number name, unlike the Enterprise pass, which decides both
                            // per record.
                            contact.isVirtualUser = true;
                            contact.concatenateSearchableColumns();
                            // sortName is the display name upper-cased, so "Ann Lee" gives "ANN
                            // LEE".
                            contact.sortName = contact.displayName.toUpperCase();
                            // The built userId joins source, name and number, so "Personal", "Ann"
                            // and "123" give "PersonalAnn123"; it keys the favorite lookup below,
                            // so the same contact in two directories has two separate favorite
                            // flags.
                            contact.userId = source + contact.displayName + contact.number;
                            contact.source = source;
                            contact.nameLooksLikeAPhoneNumber = false;
                            contact.favorite = Preferences.getInstance().isFavorite(contact.userId);
                            Log.d(TAG, "parse(), got a contact: " + " " + contact.toString());
                            contacts.add(contact);
                        }
                        kAttrib = null;
                    } else if (event == XmlPullParser.START_TAG && kTag.equals(name)) {
                        contact = new DirectoryDetails();
                    }
                    event = p.next();
                }
            } catch (NullPointerException e) {
                Log.d(TAG, "parse(" + source + ") NullPointerException: " + e.getMessage());
            } finally {
                // The finally block logs the count whether the loop finished, stopped on a caught
                // NullPointerException or threw a parser error.
                Log.d(TAG, "parse(" + source + ") done.");
                Log.d(TAG, "parse(" + source + ") found " + directory.enterpriseDirectory.size() + " contacts");
            }
            return directory;
        }
        
        //////////////////////////////
        
        private boolean isCallCenter(String name) {
            // True for names starting with "Call Center" or "Callcenter"; the match is
            // case-sensitive, and null or empty names give false.
            boolean ret = false;
            
            if (name != null && name.length() > 0) {
                if (name.startsWith("Call Center") || name.startsWith("Callcenter")) {
                    ret = true;
                }
            }
            
            return ret;
        }
        
        /**
         * Flags first names that match service instance names from a fixed list, partly in English
         * and partly in other languages; Call Center, Auto Attendant, Callcenter and Menuvalg
         * match as prefixes, and the rest must match exactly and case-sensitively. Null or empty
         * names give false.
         */
        private boolean isVirtualUser(String name) {
            boolean ret = false;
            
            if (name != null && name.length() > 0) {
                if (name.startsWith("Call Center") || name.equals("Hunt Group") || name.startsWith("Auto Attendant")
                        || name.equals("Flexible Seating Guest") || name.equals("Group Paging")
                        || name.equals("BroadWorks Anywhere") || name.equals("Instant Group Call") || name.equals("Meet-Me Conferencing")
                        || name.equals("Voice Messaging Group") || name.equals("Collaborate - Audio") || name.equals("VoiceXML")
                        
                        || name.startsWith("Callcenter") || name.equals("Søgegruppe")
                        || name.startsWith("Menuvalg") || name.equals("Sammelrufnummer") || name.equals("Automatische Sprachvermittlung")
                        || name.equals("Flexible-Seating-Teilnehmer") || name.equals("Durchsagegruppe")
                        || name.equals("Anywhere") || name.equals("Sofort-konferenz-gruppe") || name.equals("Meet-Me-Konferenz")
                        || name.equals("Sprachnachrichten Gruppe")
                   ) {
                    ret = true;
                }
            }
            
            return ret;
        }
    }
}
