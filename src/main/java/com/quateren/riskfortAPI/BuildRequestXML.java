/*
 * Assembles XML request documents as arrays of UTF-8 byte fragments rather than as strings. Two
 * static template tables, built once at class load, hold the fixed open and close tags. Each
 * builder allocates a fresh byte[][] of fixed capacity, walks a cursor through it, copies template
 * fragments in by reference and puts XML-escaped values between them, leaving unused slots null.
 * Most optional elements are written only when their value is non-null, and element order in the
 * output follows the order of the statements, not the template index numbers. getXML is the final
 * step: it joins the non-null fragments and decodes them into a string, so a builder's array is
 * not a document until it passes through getXML.
 */
package com.quateren.riskfortAPI;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// This class builds a charset representation of various requests like showindex, evaluation, etc,in buffer format
public class BuildRequestXML implements RiskFortConstants {
    /**
     * Used when UTF-8 encoding fails and for the warnings and errors raised while reading
     * device-ID cookies in the evaluate and update builders.
     */
    private static final Logger logger =
            LogManager.getLogger(BuildRequestXML.class);
    /**
     * Used both to encode every fragment and to decode the joined bytes in getXML, so the two
     * directions always agree. As a compile-time constant it is already usable while the template
     * tables below are being built during static initialisation.
     */
    static final String NAME_CHARSET = "UTF-8";
    /**
     * Built once by _createDelAssReq and shared by every delete request; its slots are read
     * through the INDEX_DEL_ASS_* constants below. Fragments are handed out by reference, so no
     * code may change the bytes inside them.
     */
    private static final byte[][] REQ_DELETE_ASSOCIATION =
            _createDelAssReq();
    /**
     * Built once by _createCommonAssReq and shared by every builder, including the delete builder
     * for its CLIENTTXNID tags. Request arrays hold references to these same byte arrays, so
     * writing into one would corrupt every later request.
     */
    private static final byte[][] REQ_COMMON_ASSOCIATION =
            _createCommonAssReq();
    /**
     * Slot numbers in the delete template, in pairs of opening and closing tag. They do not follow
     * the order in which tags appear in a request, and _createDelAssReq fills slots by literal
     * number, so any change here must be mirrored there.
     */
    private static final int INDEX_DEL_ASS_POLICYREQ_START = 0;
    private static final int INDEX_DEL_ASS_CALLERID_START = 1;
    private static final int INDEX_DEL_ASS_CALLERID_END = 2;
    private static final int INDEX_DEL_ASS_USERID_START = 3;
    private static final int INDEX_DEL_ASS_USERID_END = 4;
    private static final int INDEX_DEL_ASS_TAG_START = 5;
    private static final int INDEX_DEL_ASS_TAG_END = 6;
    private static final int INDEX_DEL_ASS_POLICYREQ_END = 7;
    private static final int INDEX_DEL_ASS_GROUP_START = 8;
    private static final int INDEX_DEL_ASS_GROUP_END = 9;
    private static final int INDEX_DEL_ASS_SUBGROUP_START = 10;
    private static final int INDEX_DEL_ASS_SUBGROUP_END = 11;
    private static final int INDEX_DEL_ASS_SESSIONID_START = 12;
    private static final int INDEX_DEL_ASS_SESSIONID_END = 13;
    /**
     * Slot numbers in the common template, 0 to 69, mostly an even opening tag followed by its odd
     * closing tag. _createCommonAssReq fills slots by literal number, so these values and that
     * method must be kept in step.
     */
    private static final int INDEX_COMMON_ASS_POLICYREQ_START = 0;
    private static final int INDEX_COMMON_ASS_POLICYREQ_END = 1;
    private static final int INDEX_COMMON_ASS_CALLERID_START = 2;
    private static final int INDEX_COMMON_ASS_CALLERID_END = 3;
    private static final int INDEX_COMMON_ASS_USERID_START = 4;
    private static final int INDEX_COMMON_ASS_USERID_END = 5;
    private static final int INDEX_COMMON_ASS_TAG_START = 6;
    private static final int INDEX_COMMON_ASS_TAG_END = 7;
    private static final int INDEX_COMMON_ASS_AUTHPARAMS_START = 8;
    private static final int INDEX_COMMON_ASS_AUTHPARAMS_END = 9;
    private static final int INDEX_COMMON_ASS_IDENTITY_START = 10;
    private static final int INDEX_COMMON_ASS_IDENTITY_END = 11;
    private static final int INDEX_COMMON_ASS_LOCATION_START = 12;
    private static final int INDEX_COMMON_ASS_LOCATION_END = 13;
    private static final int INDEX_COMMON_ASS_DEVICEID_START = 14;
    private static final int INDEX_COMMON_ASS_DEVICEID_END = 15;
    private static final int INDEX_COMMON_ASS_DEVICESIG_START = 16;
    private static final int INDEX_COMMON_ASS_DEVICESIG_END = 17;
    private static final int INDEX_COMMON_ASS_AUTHRESULT_START = 18;
    private static final int INDEX_COMMON_ASS_AUTHRESULT_END = 19;
    private static final int INDEX_COMMON_ASS_ACTION_START = 20;
    private static final int INDEX_COMMON_ASS_ACTION_END = 21;
    private static final int INDEX_COMMON_ASS_CREDENTIAL_START = 22;
    private static final int INDEX_COMMON_ASS_CREDENTIAL_END = 23;
    private static final int INDEX_COMMON_ASS_NSTRIKES_START = 24;
    private static final int INDEX_COMMON_ASS_NSTRIKES_END = 25;
    private static final int INDEX_COMMON_ASS_IPADDRESS_START = 26;
    private static final int INDEX_COMMON_ASS_IPADDRESS_END = 27;
    private static final int INDEX_COMMON_ASS_AGGIDINFO_START = 28;
    private static final int INDEX_COMMON_ASS_AGGIDINFO_END = 29;
    private static final int INDEX_COMMON_ASS_GROUPNAME_START = 30;
    private static final int INDEX_COMMON_ASS_GROUPNAME_END = 31;
    private static final int INDEX_COMMON_ASS_SUBGROUPNAME_START = 32;
    private static final int INDEX_COMMON_ASS_SUBGROUPNAME_END = 33;
    private static final int INDEX_COMMON_ASS_SESSIONID_START = 34;
    private static final int INDEX_COMMON_ASS_SESSIONID_END = 35;
    private static final int INDEX_COMMON_ASS_TRANSACTION_START = 36;
    private static final int INDEX_COMMON_ASS_TRANSACTION_END = 37;
    private static final int INDEX_COMMON_ASS_ACTIONELEMENT_START = 38;
    private static final int INDEX_COMMON_ASS_ACTIONELEMENT_END = 39;
    private static final int INDEX_COMMON_ASS_EXTELEMENT_START = 40;
    private static final int INDEX_COMMON_ASS_EXTELEMENT_END = 41;
    private static final int INDEX_COMMON_ASS_CHANNEL_START = 42;
    private static final int INDEX_COMMON_ASS_CHANNEL_END = 43;
    private static final int INDEX_COMMON_ASS_LATITUDE_START = 44;
    private static final int INDEX_COMMON_ASS_LATITUDE_END = 45;
    private static final int INDEX_COMMON_ASS_LONGITUDE_START = 46;
    private static final int INDEX_COMMON_ASS_LONGITUDE_END = 47;
    private static final int INDEX_COMMON_ASS_CONTINENT_START = 48;
    private static final int INDEX_COMMON_ASS_CONTINENT_END = 49;
    private static final int INDEX_COMMON_ASS_REGION_START = 50;
    private static final int INDEX_COMMON_ASS_REGION_END = 51;
    private static final int INDEX_COMMON_ASS_COUNTRY_START = 52;
    private static final int INDEX_COMMON_ASS_COUNTRY_END = 53;
    private static final int INDEX_COMMON_ASS_COUNTRYISO2_START = 54;
    private static final int INDEX_COMMON_ASS_COUNTRYISO2_END = 55;
    private static final int INDEX_COMMON_ASS_STATE_START = 56;
    private static final int INDEX_COMMON_ASS_STATE_END = 57;
    private static final int INDEX_COMMON_ASS_CITY_START = 58;
    private static final int INDEX_COMMON_ASS_CITY_END = 59;
    private static final int INDEX_COMMON_ASS_CONNECTIONTYPE_START = 60;
    private static final int INDEX_COMMON_ASS_CONNECTIONTYPE_END = 61;
    private static final int INDEX_COMMON_ASS_LINESPEED_START = 62;
    private static final int INDEX_COMMON_ASS_LINESPEED_END = 63;
    private static final int INDEX_COMMON_ASS_ADDOUTPUT_START = 64;
    private static final int INDEX_COMMON_ASS_ADDOUTPUT_END = 65;
    private static final int INDEX_COMMON_ASS_MFPSHORTFORM_START = 66;
    private static final int INDEX_COMMON_ASS_MFPSHORTFORM_END = 67;
    private static final int INDEX_COMMON_ASS_CLIENTTXNID_START = 68;
    private static final int INDEX_COMMON_ASS_CLIENTTXNID_END = 69;
    /**
     * Complete element written straight after the opening POLICYREQ tag by every builder, the
     * delete builder included.
     */
    private static final byte[] REQ_SDK_VERSION = _getBytes("<VERSION>8.1</VERSION>");
    /**
     * Complete message-ID elements: show and update requests carry 1, create and evaluate requests
     * carry 0. The delete request gets its message ID from its own opening fragment instead.
     */
    private static final byte[] REQ_SHOW_MESSAGEID =
            _getBytes("<MESSAGEID>1</MESSAGEID>");
    private static final byte[] REQ_CREATE_MESSAGEID =
            _getBytes("<MESSAGEID>0</MESSAGEID>");
    private static final byte[] REQ_EVAL_MESSAGEID =
            _getBytes("<MESSAGEID>0</MESSAGEID>");
    private static final byte[] REQ_UPDATE_MESSAGEID =
            _getBytes("<MESSAGEID>1</MESSAGEID>");

    /**
     * This function creates the XML request for delete association
     *
     * @return byte[][] containing the data for delete association
     */
    private static byte[][] _createDelAssReq() {
        // Slots are filled by literal index and out of numeric order, but all 14 slots (0 to 13)
        // are assigned, so no template entry is null.
        byte[][] data = new byte[14][];
        // This opening fragment already includes the delete request's message ID of 2, which is
        // why getDeleteAssociationRequestXML writes no separate message-ID element.
        data[0] = _getBytes("<POLICYREQ><MESSAGEID>2</MESSAGEID>");
        data[1] = _getBytes("<CALLERID>");
        data[2] = _getBytes("</CALLERID>");
        data[3] = _getBytes("<USERID>");
        data[4] = _getBytes("</USERID>");
        data[8] = _getBytes("<GROUP>");
        data[9] = _getBytes("</GROUP>");
        data[10] = _getBytes("<SUBGROUP>");
        data[11] = _getBytes("</SUBGROUP>");
        data[12] = _getBytes("<SESSIONID>");
        data[13] = _getBytes("</SESSIONID>");
        data[5] = _getBytes("<TAG>");
        data[6] = _getBytes("</TAG>");
        data[7] = _getBytes("</POLICYREQ>");

        return data;
    }

    private static byte[][] _createCommonAssReq() {
        // Every one of the 70 slots from 0 to 69 gets a fragment below, though not in numeric
        // order; a slot left out would stay null and getXML would drop that tag without any error.
        byte[][] data = new byte[70][];

        data[0] = _getBytes("<POLICYREQ>");
        data[1] = _getBytes("</POLICYREQ>");
        data[2] = _getBytes("<CALLERID>");
        data[3] = _getBytes("</CALLERID>");
        data[4] = _getBytes("<USERID>");
        data[5] = _getBytes("</USERID>");
        data[30] = _getBytes("<GROUP>");
        data[31] = _getBytes("</GROUP>");
        data[32] = _getBytes("<SUBGROUP>");
        data[33] = _getBytes("</SUBGROUP>");
        data[34] = _getBytes("<SESSIONID>");
        data[35] = _getBytes("</SESSIONID>");
        data[6] = _getBytes("<TAG>");
        data[7] = _getBytes("</TAG>");
        data[8] = _getBytes("<AUTHPARAMS>");
        data[9] = _getBytes("</AUTHPARAMS>");
        data[10] = _getBytes("<IDENTITY>");
        data[11] = _getBytes("</IDENTITY>");
        data[12] = _getBytes("<LOCATION>");
        data[13] = _getBytes("</LOCATION>");
        // This opening tag stops inside the type attribute's quotes. Callers must write the type
        // value next, then the two characters that close the quote and the tag, then the device
        // ID, then slot 15.
        data[14] = _getBytes("<DEVICEID type=\"");
        data[15] = _getBytes("</DEVICEID>");
        data[16] = _getBytes("<DEVICESIG>");
        data[17] = _getBytes("</DEVICESIG>");
        data[66] = _getBytes("<SHORTDEVICESIG>");
        data[67] = _getBytes("</SHORTDEVICESIG>");
        data[18] = _getBytes("<AUTHRESULT>");
        data[19] = _getBytes("</AUTHRESULT>");
        data[20] = _getBytes("<ACTION>");
        data[21] = _getBytes("</ACTION>");
        data[22] = _getBytes("<CREDENTIAL>");
        data[23] = _getBytes("</CREDENTIAL>");
        data[24] = _getBytes("<NSTRIKES>");
        data[25] = _getBytes("</NSTRIKES>");
        data[26] = _getBytes("<IPADDRESS>");
        data[27] = _getBytes("</IPADDRESS>");
        // The KEY attribute is fixed in the template, so only the element's text varies between
        // requests.
        data[28] = _getBytes("<AGGREGATORINFO KEY=\"AggregatorID\">");
        data[29] = _getBytes("</AGGREGATORINFO>");
        data[36] = _getBytes("<TRANSACTION>");
        data[37] = _getBytes("</TRANSACTION>");
        data[40] = _getBytes("<EXT>");
        data[41] = _getBytes("</EXT>");
        // The same ACTION tag text is stored a second time: slots 20 and 21 are used inside
        // AUTHPARAMS, while 38 and 39 are used inside TRANSACTION.
        data[38] = _getBytes("<ACTION>");
        data[39] = _getBytes("</ACTION>");
        data[42] = _getBytes("<CHANNEL>");
        data[43] = _getBytes("</CHANNEL>");
        data[44] = _getBytes("<LAT>");
        data[45] = _getBytes("</LAT>");
        data[46] = _getBytes("<LONG>");
        data[47] = _getBytes("</LONG>");
        data[48] = _getBytes("<CONTINENT>");
        data[49] = _getBytes("</CONTINENT>");
        data[50] = _getBytes("<REGION>");
        data[51] = _getBytes("</REGION>");
        data[52] = _getBytes("<COUNTRY>");
        data[53] = _getBytes("</COUNTRY>");
        data[54] = _getBytes("<COUNTRYCODE>");
        data[55] = _getBytes("</COUNTRYCODE>");
        data[56] = _getBytes("<STATE>");
        data[57] = _getBytes("</STATE>");
        data[58] = _getBytes("<CITY>");
        data[59] = _getBytes("</CITY>");
        data[60] = _getBytes("<CONNECTIONTYPE>");
        data[61] = _getBytes("</CONNECTIONTYPE>");
        data[62] = _getBytes("<LINESPEED>");
        data[63] = _getBytes("</LINESPEED>");
        data[64] = _getBytes("<ADDITIONALOUT>");
        data[65] = _getBytes("</ADDITIONALOUT>");
        data[68] = _getBytes("<CLIENTTXNID>");
        data[69] = _getBytes("</CLIENTTXNID>");
        return data;
    }

    /**
     * @param callerID       - this param can be null
     * @param sessionID      - this param can be null
     * @param tag            - not used
     * @param action         - this param should not be null
     * @param credential     - this param should not be null
     * @param nstrikes       - this param can be null
     * @param userid         - this param should not be null
     * @param orgName        - this param can be null
     * @param suborgName     - this param can be null
     * @param ipAdd          - this param should not be null
     * @param deviceSig      - this param should not be null
     * @param deviceIDs      - this param can be null
     * @param aidValue       - this param can be null
     * @param actionElement  - this param can be null
     * @param extensibleElements - this param can be null
     * @param channel - this param can be null
     * @param mfpShortForm - this param can be null
     * @param clientTxnId - this param can be null
     * @return byte[][] containing the data for Evaluation request
     * @throws RFSDKException
     */
    protected static byte[][] getEvaluateRequestXML(String callerID, String sessionID, String tag, String action, String credential, String nstrikes, String userid, String orgName, String suborgName, String ipAdd, String deviceSig, Map deviceIDs, String aidValue, String actionElement, String extensibleElements, String channel, String mfpShortForm, String clientTxnId) throws RFSDKException {
        // Capacity 70 matches the worst case exactly: 3 header slots, 3 for each of the 11
        // three-slot optional or required groups, 6 fixed wrapper tags, up to 10 for two device
        // IDs, 11 for the transaction block and 1 closing tag add up to 70. Any new element needs
        // this size raised.
        byte[][] data = new byte[70][];
        // Filled only on the unknown device-ID type path, just before the exception is thrown.
        String errorMsg = "";

        // Cursor to the next free slot; with post-increment, after each write i equals the number
        // of slots filled so far.
        int i = 0;
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_POLICYREQ_START];
        data[i++] = REQ_SDK_VERSION;
        data[i++] = REQ_EVAL_MESSAGEID;

        // Optional elements are written as open tag, escaped value, close tag, or skipped entirely
        // when null. An empty string still produces an empty element such as
        // <CALLERID></CALLERID>.
        if (callerID != null) {
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CALLERID_START];
            data[i++] = _getEscapedBytes(callerID);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CALLERID_END];
        }

        if(clientTxnId != null){
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CLIENTTXNID_START];
            data[i++] = _getEscapedBytes(clientTxnId);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CLIENTTXNID_END];
        }

        if (sessionID != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SESSIONID_START];
            data[i++] = _getEscapedBytes(sessionID);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SESSIONID_END];
        }
        // AUTHPARAMS is always written, wrapping action and then credential. If either is null,
        // _getEscapedBytes returns null for that slot and getXML skips it, leaving an empty
        // element instead of failing.
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_AUTHPARAMS_START];

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_ACTION_START];
        data[i++] = _getEscapedBytes(action);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_ACTION_END];
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CREDENTIAL_START];
        data[i++] = _getEscapedBytes(credential);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CREDENTIAL_END];
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_AUTHPARAMS_END];
        // IDENTITY wraps, in this order, the optional strike count, the user ID, the group and the
        // subgroup; the IDENTITY close tag comes right after the subgroup.
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_IDENTITY_START];

        if (nstrikes != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_NSTRIKES_START];
            data[i++] = _getEscapedBytes(nstrikes);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_NSTRIKES_END];
        }

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_USERID_START];
        data[i++] = _getEscapedBytes(userid);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_USERID_END];

        if (orgName != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_GROUPNAME_START];
            data[i++] = _getEscapedBytes(orgName);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_GROUPNAME_END];
        }

        if (suborgName != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SUBGROUPNAME_START];
            data[i++] = _getEscapedBytes(suborgName);
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SUBGROUPNAME_END];
        }

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_IDENTITY_END];
        // In this request LOCATION contains only the IP address; latitude, longitude and the
        // region fields are written only by the update builder.
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_LOCATION_START];

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_IPADDRESS_START];
        data[i++] = _getEscapedBytes(ipAdd);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_IPADDRESS_END];

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_LOCATION_END];

        // Each map entry's key selects the device-ID type and its value must be a Cookie. Entries
        // with null parts, a cookie not named "did" or a null cookie value only log a warning and
        // are skipped, but an unrecognised key throws. A non-String key or non-Cookie value causes
        // a ClassCastException from the casts below.
        if (deviceIDs != null) {
            Set entrySet = deviceIDs.entrySet();
            Iterator it = entrySet.iterator();
            Map.Entry entry;
            String key;
            Cookie value;

            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                key = (String) entry.getKey();
                value = (Cookie) entry.getValue();

                if ((key != null) && (value != null)) {
                    // Only a cookie whose name is exactly "did" supplies a device ID; the
                    // comparison is written so a null cookie name yields false instead of an
                    // exception.
                    if ("did".equals(value.getName())) {
                        String deviceID = value.getValue();

                        if (deviceID != null) {
                            // The key decides the type attribute: HTTP_COOKIE gives http and
                            // FLASH_COOKIE gives flash. For example, an HTTP_COOKIE entry whose
                            // cookie value is abc produces <DEVICEID type="http">abc</DEVICEID>
                            // across five slots.
                            if (key.equals("HTTP_COOKIE")) {
                                data[i++] =
                                        REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICEID_START];
                                data[i++] = _getEscapedBytes("http");
                                // Closes the type attribute's quote and the opening tag left open
                                // by slot 14 of the template.
                                data[i++] = "\">".getBytes();
                                data[i++] = _getEscapedBytes(deviceID);
                                data[i++] =
                                        REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICEID_END];
                            } else if (key.equals("FLASH_COOKIE")) {
                                data[i++] =
                                        REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICEID_START];
                                data[i++] = _getEscapedBytes("flash");
                                data[i++] = "\">".getBytes();
                                data[i++] = _getEscapedBytes(deviceID);
                                data[i++] =
                                        REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICEID_END];
                            } else {
                                // Throwing here abandons the partly filled array, so no request is
                                // produced when any device-ID key is unrecognised.
                                errorMsg = "Unknown deviceid type " + key;
                                logger.error(errorMsg);
                                throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS, errorMsg);
                            }
                        } else {
                            // Evaluate tolerates a null cookie value by skipping the entry; the
                            // update builder throws in the same case.
                            logger.warn("Cookie value is null");
                        }
                    } else {
                        logger.warn("Unknown Cookie name " + value.getName());
                    }
                } else {
                    if (key == null) {
                        logger.warn("Cookie type is null");
                    }

                    if (value == null) {
                        logger.warn("Cookie value is null");
                    }
                }
            }
        }

        // Unlike the null checks elsewhere, isBlank also drops empty and whitespace-only values,
        // so null, "" and "  " all leave out the AGGREGATORINFO element.
        if (!StringUtils.isBlank(aidValue)) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_AGGIDINFO_START];
            data[i++] = _getEscapedBytes(aidValue);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_AGGIDINFO_END];
        }

        // DEVICESIG is always written in this request; a null deviceSig leaves an empty element.
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICESIG_START];
        data[i++] = _getEscapedBytes(deviceSig);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICESIG_END];

        if (mfpShortForm != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_MFPSHORTFORM_START];
            data[i++] = _getEscapedBytes(mfpShortForm);
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_MFPSHORTFORM_END];
        }

        // The TRANSACTION wrapper appears only if at least one of its three children is non-null.
        // For example, with only channel set to web the block is
        // <TRANSACTION><CHANNEL>web</CHANNEL></TRANSACTION>, and with all three null nothing is
        // written.
        if ((actionElement != null) || (extensibleElements != null) || (channel != null)) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_TRANSACTION_START];

            if (actionElement != null) {
                data[i++] =
                        REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_ACTION_START];
                data[i++] = _getEscapedBytes(actionElement);
                data[i++] =
                        REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_ACTION_END];
            }

            if (extensibleElements != null) {
                data[i++] =
                        REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_EXTELEMENT_START];
                data[i++] = _getEscapedBytes(extensibleElements);
                data[i++] =
                        REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_EXTELEMENT_END];
            }

            if (channel != null) {
                data[i++] =
                        REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CHANNEL_START];
                data[i++] = _getEscapedBytes(channel);
                data[i++] =
                        REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CHANNEL_END];
            }
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_TRANSACTION_END];
        }
        // With every optional part present and two device IDs, this closing tag fills the last of
        // the 70 slots.
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_POLICYREQ_END];
        return data;
    }

    /**
     * This function creates the XML request for showindex
     *
     * @param callerId the caller ID - can be null
     * @param userId   the user ID
     * @param orgName  the group name - can be null
     * @return byte[][] having data for indexQueryRequest
     * @throws RFSDKException
     */
    public static byte[][] getShowAssociationRequestXML(String callerId, String userId, String orgName, String suborgName, String filterValue, String clientTxnId) throws RFSDKException {
        // Capacity 22 exceeds the worst case of 19 slots (3 header, 3 each for six elements, 1
        // closing tag); the trailing nulls are skipped by getXML.
        byte[][] data = new byte[22][];
        int i = 0;

        // Show requests carry message ID 1 and, unlike evaluate, have no AUTHPARAMS, IDENTITY or
        // LOCATION wrappers: the user and group elements sit directly inside POLICYREQ.
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_POLICYREQ_START];
        data[i++] = REQ_SDK_VERSION;
        data[i++] = REQ_SHOW_MESSAGEID;

        if (callerId != null) {
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CALLERID_START];
            data[i++] = _getEscapedBytes(callerId);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CALLERID_END];
        }

        if(clientTxnId != null){
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CLIENTTXNID_START];
            data[i++] = _getEscapedBytes(clientTxnId);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CLIENTTXNID_END];
        }

        // USERID is always written; a null userId gives an empty element because the escaped value
        // slot stays null.
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_USERID_START];
        data[i++] = _getEscapedBytes(userId);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_USERID_END];

        if (orgName != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_GROUPNAME_START];
            data[i++] = _getEscapedBytes(orgName);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_GROUPNAME_END];
        }

        if (suborgName != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SUBGROUPNAME_START];
            data[i++] = _getEscapedBytes(suborgName);
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SUBGROUPNAME_END];
        }

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_POLICYREQ_END];

        return data;
    }

    /**
     * This function creates the XML request for delete association
     *
     * @return byte[][] containing the data for delete association
     */
    public static byte[][] getDeleteAssociationRequestXML(String callerId, String userId, String orgName, String suborgName, String tag, String clientTxnId) {
        // Capacity 24 exceeds the worst case of 21 slots (opening fragment, version, 3 each for
        // six elements, closing tag).
        byte[][] data = new byte[24][];
        int i = 0;
        // This fragment already carries the message ID, so only the version element follows it.
        data[i++] = REQ_DELETE_ASSOCIATION[INDEX_DEL_ASS_POLICYREQ_START];
        data[i++] = REQ_SDK_VERSION;

        if (callerId != null) {
            data[i++] = REQ_DELETE_ASSOCIATION[INDEX_DEL_ASS_CALLERID_START];
            data[i++] = _getEscapedBytes(callerId);
            data[i++] = REQ_DELETE_ASSOCIATION[INDEX_DEL_ASS_CALLERID_END];
        }

        if(clientTxnId != null){
            // The delete template has no CLIENTTXNID tags, so this element uses the common
            // template's fragments, which are equally complete elements in the output.
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CLIENTTXNID_START];
            data[i++] = _getEscapedBytes(clientTxnId);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CLIENTTXNID_END];
        }

        // The group, subgroup and tag tags come from the delete template, whose text matches the
        // common template's GROUP, SUBGROUP and TAG entries.
        data[i++] = REQ_DELETE_ASSOCIATION[INDEX_DEL_ASS_USERID_START];
        data[i++] = _getEscapedBytes(userId);
        data[i++] = REQ_DELETE_ASSOCIATION[INDEX_DEL_ASS_USERID_END];

        if (orgName != null) {
            data[i++] = REQ_DELETE_ASSOCIATION[INDEX_DEL_ASS_GROUP_START];
            data[i++] = _getEscapedBytes(orgName);
            data[i++] = REQ_DELETE_ASSOCIATION[INDEX_DEL_ASS_GROUP_END];
        }

        if (suborgName != null) {
            data[i++] = REQ_DELETE_ASSOCIATION[INDEX_DEL_ASS_SUBGROUP_START];
            data[i++] = _getEscapedBytes(suborgName);
            data[i++] = REQ_DELETE_ASSOCIATION[INDEX_DEL_ASS_SUBGROUP_END];
        }

        // TAG is optional here but always written by the create builder.
        if (tag != null) {
            data[i++] = REQ_DELETE_ASSOCIATION[INDEX_DEL_ASS_TAG_START];
            data[i++] = _getEscapedBytes(tag);
            data[i++] = REQ_DELETE_ASSOCIATION[INDEX_DEL_ASS_TAG_END];
        }

        data[i++] = REQ_DELETE_ASSOCIATION[INDEX_DEL_ASS_POLICYREQ_END];
        return data;
    }

    /**
     * This function creates the XML request for create association
     *
     * @param callerId          - this param can be null
     * @param sessionId         - this param can be null
     * @param userId            - this param should not be null
     * @param orgName           - this param can be null
     * @param suborgName        - this param can be null
     * @param deviceId          - this param should not be null
     * @param type              - this param should not be null
     * @param tag               - this param should not be null
     * @param channel           - this param can be null
     * @param additionalInputs  data
     * @param clientTxnId - this param can be null
     * @return byte[][] containing the data for Create Association
     */
    protected static byte[][] getCreateAssociationRequestXML(String callerId, String sessionId, String userId, String orgName, String suborgName, String deviceId, String type, String tag, String channel, AdditionalInputs additionalInputs, String clientTxnId) {
        // Capacity 43 exceeds the worst case of 38 slots: 3 header, 3 each for six optional or
        // required elements, 8 for the transaction block, 5 for DEVICEID, 3 for TAG and 1 closing
        // tag.
        byte[][] data = new byte[43][];
        int i = 0;
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_POLICYREQ_START];
        data[i++] = REQ_SDK_VERSION;
        data[i++] = REQ_CREATE_MESSAGEID;

        if (callerId != null) {
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CALLERID_START];
            data[i++] = _getEscapedBytes(callerId);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CALLERID_END];
        }

        if(clientTxnId != null){
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CLIENTTXNID_START];
            data[i++] = _getEscapedBytes(clientTxnId);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CLIENTTXNID_END];
        }

        if (sessionId != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SESSIONID_START];
            data[i++] = _getEscapedBytes(sessionId);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SESSIONID_END];
        }

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_USERID_START];
        data[i++] = _getEscapedBytes(userId);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_USERID_END];

        if (orgName != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_GROUPNAME_START];
            data[i++] = _getEscapedBytes(orgName);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_GROUPNAME_END];
        }

        if (suborgName != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SUBGROUPNAME_START];
            data[i++] = _getEscapedBytes(suborgName);
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SUBGROUPNAME_END];
        }

        // The block is entered when either value is non-null, and CHANNEL is then always written.
        // With channel null but additionalInputs present, the output holds an empty
        // <CHANNEL></CHANNEL> element.
        if (channel != null || additionalInputs != null) {
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_TRANSACTION_START];
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CHANNEL_START];
            data[i++] = _getEscapedBytes(channel);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CHANNEL_END];

            // Accumulates every additional input into one text value for a single EXT element; it
            // stays empty and unused when additionalInputs is null.
            String extensibleElements = "";
            if (additionalInputs != null) {
                Iterator it = additionalInputs.get().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    // Each pair becomes key=value followed by a newline, in the map's iteration
                    // order. For example, entries a to 1 and b to 2 give "a=1\nb=2\n", which is
                    // then escaped as a whole.
                    extensibleElements += pairs.getKey() + "=" + pairs.getValue() +'\n';
                }
                data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_EXTELEMENT_START];
                data[i++] = _getEscapedBytes(extensibleElements);
                data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_EXTELEMENT_END];
            }
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_TRANSACTION_END];
        }

        // The caller's type fills the attribute left open by slot 14. Because the value is
        // XML-escaped, a double quote in it becomes an entity and cannot end the attribute early.
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICEID_START];
        data[i++] = _getEscapedBytes(type);
        data[i++] = "\">".getBytes();
        data[i++] = _getEscapedBytes(deviceId);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICEID_END];
        // TAG is always written after DEVICEID here; a null tag yields an empty element.
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_TAG_START];
        data[i++] = _getEscapedBytes(tag);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_TAG_END];
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_POLICYREQ_END];

        return data;
    }

    /**
     * This function creates the XML request for Update Attributes
     *
     * @param userid         this param should not be null
     * @param orgName        this param can be null
     * @param suborgName     this param can be null
     * @param secondaryAuthResult this param should not be null
     * @param nstrikes       this param can be null
     * @param action         this param should not be null
     * @param credential     this param should not be null
     * @param ipAdd          this param should not be null
     * @param latitude       the lattitude in float
     * @param longitude      the longitude in float
     * @param continent      this param can be null
     * @param country        this param can be null
     * @param countryIso2    this param can be null
     * @param state          this param can be null
     * @param region         this param can be null
     * @param city           this param can be null
     * @param connectionType this param can be null
     * @param lineSpeed      this param can be null
     * @param additionalOutput this param should not be null
     * @param deviceSig      this param can be null
     * @param deviceIDs      this param should not be null
     * @param sessionId      this param can be null
     * @param transactionId    this param can be null
     * @param callerId       this param can be null
     * @param channel    this param can be null
     * @param mfpShortForm    this param can be null
     * @param additionalInputs    this param can be null
     * @param clientTxnId this param can be null
     * @return byte[][] containing the data for Update Attributes
     * @throws RFSDKException
     */
    public static byte[][] getUpdateAttributesRequestXML(String callerId, String sessionId,String transactionId, String secondaryAuthResult, String nstrikes, String action, String credential, String userid, String orgName, String suborgName, String ipAdd, float latitude, float longitude, String continent, String country, String countryIso2, String state, String region, String city, String connectionType, String lineSpeed, Map additionalOutput, String deviceSig, Map deviceIDs, String channel, String mfpShortForm,AdditionalInputs additionalInputs, String clientTxnId) throws RFSDKException {
        // Seven slots per additionalOutput entry plus 103 fixed. Counting every optional part with
        // two device IDs, the last write lands at slot 99 + 7n, within 103 + 7n. additionalOutput
        // must be non-null because size() is called here before any check.
        byte[][] data = new byte[103 + 7 * additionalOutput.size()][];
        int i = 0;

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_POLICYREQ_START];
        data[i++] = REQ_SDK_VERSION;
        data[i++] = REQ_UPDATE_MESSAGEID;

        // Caller and transaction IDs share one CALLERID element joined by a pipe, with a missing
        // side left empty. For example, C1 with null gives "C1|", null with T9 gives "|T9", and
        // both give "C1|T9"; the pipe is not altered by escaping.
        if (callerId != null || transactionId !=null) {
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CALLERID_START];
            String  callTransID = (callerId == null ? "" : callerId) + "|" + (transactionId == null ? "" : transactionId);
            data[i++] = _getEscapedBytes(callTransID);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CALLERID_END];
        }

        if(clientTxnId != null) {
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CLIENTTXNID_START];
            data[i++] = _getEscapedBytes(clientTxnId);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CLIENTTXNID_END];
        }

        if (sessionId != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SESSIONID_START];
            data[i++] = _getEscapedBytes(sessionId);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SESSIONID_END];
        }

        // Same construction as in the create builder: an empty CHANNEL element is written when
        // only additionalInputs is set, and the inputs become newline-separated key=value lines in
        // one EXT element.
        if (channel != null || additionalInputs != null) {
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_TRANSACTION_START];
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CHANNEL_START];
            data[i++] = _getEscapedBytes(channel);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CHANNEL_END];

            String extensibleElements = "";
            if (additionalInputs != null) {
                Iterator it = additionalInputs.get().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    extensibleElements += pairs.getKey() + "=" + pairs.getValue() +'\n';
                }
                data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_EXTELEMENT_START];
                data[i++] = _getEscapedBytes(extensibleElements);
                data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_EXTELEMENT_END];
            }
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_TRANSACTION_END];
        }

        // In this request AUTHRESULT comes before AUTHPARAMS, and a null secondaryAuthResult
        // leaves the element empty.
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_AUTHRESULT_START];
        data[i++] = _getEscapedBytes(secondaryAuthResult);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_AUTHRESULT_END];
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_AUTHPARAMS_START];

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_ACTION_START];
        data[i++] = _getEscapedBytes(action);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_ACTION_END];
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CREDENTIAL_START];
        data[i++] = _getEscapedBytes(credential);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CREDENTIAL_END];
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_AUTHPARAMS_END];
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_IDENTITY_START];

        if (nstrikes != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_NSTRIKES_START];
            data[i++] = _getEscapedBytes(nstrikes);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_NSTRIKES_END];
        }

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_USERID_START];
        data[i++] = _getEscapedBytes(userid);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_USERID_END];

        if (orgName != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_GROUPNAME_START];
            data[i++] = _getEscapedBytes(orgName);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_GROUPNAME_END];
        }

        if (suborgName != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SUBGROUPNAME_START];
            data[i++] = _getEscapedBytes(suborgName);
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_SUBGROUPNAME_END];
        }

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_IDENTITY_END];
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_LOCATION_START];

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_IPADDRESS_START];
        data[i++] = _getEscapedBytes(ipAdd);
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_IPADDRESS_END];
        // Latitude and longitude are always written as Float.toString text, so 12.5f becomes 12.5
        // and an unset 0.0f still appears as 0.0.
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_LATITUDE_START];
        data[i++] =
                _getEscapedBytes(Float.toString(latitude));
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_LATITUDE_END];
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_LONGITUDE_START];
        data[i++] =
                _getEscapedBytes(Float.toString(longitude));
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_LONGITUDE_END];

        // Each optional location field is skipped when null. The written order is continent,
        // country, country code, state, region, city, connection type, line speed, which differs
        // from the order of their template slot numbers.
        if (continent != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CONTINENT_START];
            data[i++] = _getEscapedBytes(continent);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CONTINENT_END];
        }

        if (country != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_COUNTRY_START];
            data[i++] = _getEscapedBytes(country);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_COUNTRY_END];
        }

        if (countryIso2 != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_COUNTRYISO2_START];
            data[i++] = _getEscapedBytes(countryIso2);
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_COUNTRYISO2_END];
        }

        if (state != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_STATE_START];
            data[i++] = _getEscapedBytes(state);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_STATE_END];
        }

        if (region != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_REGION_START];
            data[i++] = _getEscapedBytes(region);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_REGION_END];
        }

        if (city != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CITY_START];
            data[i++] = _getEscapedBytes(city);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CITY_END];
        }

        if (connectionType != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CONNECTIONTYPE_START];
            data[i++] = _getEscapedBytes(connectionType);
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_CONNECTIONTYPE_END];
        }

        if (lineSpeed != null) {
            data[i++] =
                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_LINESPEED_START];
            data[i++] = _getEscapedBytes(lineSpeed);
            data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_LINESPEED_END];
        }

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_LOCATION_END];

        // Each entry becomes an element named by its key. Keys go in unescaped through _getBytes,
        // so they must be valid tag names and non-null; values are escaped. For example, score
        // mapped to 5 gives <score>5</score>.
        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_ADDOUTPUT_START];

        Iterator iterator = additionalOutput.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();

            // A value that is not a String fails this cast with a ClassCastException, abandoning
            // the request.
            String value = (String) entry.getValue();

            // The seven writes per entry here are what the 7 * additionalOutput.size() term in the
            // array size reserves.
            data[i++] = _getBytes("<");
            data[i++] = _getBytes(key);
            data[i++] = _getBytes(">");

            data[i++] = _getEscapedBytes(value);

            data[i++] = _getBytes("</");
            data[i++] = _getBytes(key);
            data[i++] = _getBytes(">");
        }

        data[i++] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_ADDOUTPUT_END];

        // deviceIDs must be non-null here, since entrySet is called without a check. Unlike the
        // evaluate builder, every irregular entry throws instead of being skipped.
        Set entrySet = deviceIDs.entrySet();
        Iterator it = entrySet.iterator();
        Map.Entry entry;
        String key;
        Cookie value;

        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            key = (String) entry.getKey();
            value = (Cookie) entry.getValue();

            if ((key != null) && (value != null)) {
                if ("did".equals(value.getName())) {
                    String deviceID = value.getValue();

                    if (deviceID != null) {
                        if (key.equals("HTTP_COOKIE")) {
                            // From here on writes use pre-increment, so the slot at the cursor
                            // left after the ADDITIONALOUT close stays null and i ends pointing at
                            // the last filled slot. The null is harmless because getXML skips it,
                            // but any edit here must keep the increments consistent. For example,
                            // with n = 0 the first write goes to slot 83, not 82.
                            data[++i] =
                                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICEID_START];
                            data[++i] = _getEscapedBytes("http");
                            data[++i] = "\">".getBytes();
                            data[++i] = _getEscapedBytes(deviceID);
                            data[++i] =
                                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICEID_END];
                        } else if (key.equals("FLASH_COOKIE")) {
                            data[++i] =
                                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICEID_START];
                            data[++i] = _getEscapedBytes("flash");
                            data[++i] = "\">".getBytes();
                            data[++i] = _getEscapedBytes(deviceID);
                            data[++i] =
                                    REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICEID_END];
                        } else {
                            String errorMsg = "Unknown deviceid type " + key;
                            logger.error(errorMsg);
                            throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS, errorMsg);
                        }
                    } else {
                        // A "did" cookie with a null value is rejected here, where the evaluate
                        // builder only warns.
                        logger.error("Cookie Value is null");
                        throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS,
                                "Cookie Value is null");
                    }
                } else {
                    // Any cookie not named "did" rejects the whole request here.
                    String errorMsg = "Unknown Cookie type " + value.getName();
                    logger.error(errorMsg);
                    throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS, errorMsg);
                }
            } else {
                // A null key is reported first; the value check below runs only when the key is
                // non-null, in which case the value must be the null part.
                if (key == null) {
                    logger.error("Cookie type is null");
                    throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS, "Cookie type is null");
                }

                if (value == null) {
                    logger.error("Cookie Value is null");
                    throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS,
                            "Cookie Value is null");
                }
            }
        }

        // DEVICESIG is optional here, unlike in the evaluate builder where it is always written.
        if (deviceSig != null) {
            data[++i] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICESIG_START];
            data[++i] = _getEscapedBytes(deviceSig);
            data[++i] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_DEVICESIG_END];
        }

        if (mfpShortForm != null) {
            data[++i] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_MFPSHORTFORM_START];
            data[++i] = _getEscapedBytes(mfpShortForm);
            data[++i] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_MFPSHORTFORM_END];
        }

        // Closing tag; with every optional part present and two device IDs this lands at slot 99 +
        // 7n.
        data[++i] = REQ_COMMON_ASSOCIATION[INDEX_COMMON_ASS_POLICYREQ_END];

        return data;
    }


    /**
     * This function converts the string to a UTF-8 byte array
     *
     * @param data the string to be converted
     * @return byte [] converted data
     */
    private static final byte[] _getBytes(String data) {
        // Java platforms are required to support UTF-8, so the catch path is not expected. If it
        // ran, null would be returned and getXML would silently drop the fragment. A null argument
        // throws NullPointerException, which matters for additionalOutput keys.
        byte[] ret = null;

        try {
            ret = data.getBytes(NAME_CHARSET);
        } catch (UnsupportedEncodingException e) {
            logger.error("UTF-8 is not a supported charset", e);
        }

        return ret;
    }

    /**
     * This function XML-escapes the string and converts it to a UTF-8 byte array
     *
     * @param data the string to be converted
     * @return byte [] converted data, or null if data is null
     */
    private static final byte[] _getEscapedBytes(String data) {
        byte[] ret = null;
        // escapeXml replaces &, <, >, " and ' with entity references and returns null for null
        // input, so a null value skips encoding and reaches the caller as a null slot.
        data = StringEscapeUtils.escapeXml(data);
        try {
            if (data != null) {
                ret = data.getBytes(NAME_CHARSET);
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("UTF-8 is not a supported charset", e);
        }

        return ret;
    }

    /**
     * This function gets the data in byte [][] format and writes it to the byte array output stream
     *
     * @param data byte [][] value
     * @return String
     * @throws RFSDKException
     */
    static String getXML(byte[][] data) throws RFSDKException {
        // Joins the fragments in array order; the array must come from one of the builders above
        // so that tags balance.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        // Null slots are skipped: unused capacity at the end, the gap left by pre-increment in the
        // update builder, and escaped values that were null. Skipping a null value leaves an empty
        // element such as <USERID></USERID>.
        for (int i = 0; i < data.length; i++) {
            if (data[i] != null) {
                // ByteArrayOutputStream.write with offset and length declares no IOException, so
                // no handling is needed inside the loop.
                bout.write(data[i], 0, data[i].length);
            }
        }

        String s = null;

        try {
            // Decoding with the same charset used to encode reproduces the text exactly; an empty
            // array yields an empty string.
            s = new String(bout.toByteArray(), NAME_CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Turns the checked encoding exception into the SDK's own exception with the
            // ENCODING_NOT_SUPPORTED code, so callers of the builders handle a single exception
            // type.
            throw new RFSDKException(RiskFortSDKResponseCodes.ENCODING_NOT_SUPPORTED,
                    e.getLocalizedMessage());
        }

        return s;
    }
}
