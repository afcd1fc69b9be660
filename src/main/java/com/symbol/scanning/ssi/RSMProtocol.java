/*
 * Sends Remote Scanner Management (RSM) requests to a scanner as RSM_COMMAND packets over the
 * SSIProtocol instance given to the constructor, and turns the replies into attribute objects.
 * Each request payload starts with a 4-byte header: a 2-byte length, an op code and a status byte.
 * InitProtocol must succeed first; until then every attribute get, set and list method returns
 * null or false, though SendPassThru does not check this. RSMAttribute serializes an attribute for
 * ATTRIBUTE_SET, and CreateRSMAttribute parses one back from a reply. Array and string values
 * longer than one reply are completed by further ATTRIBUTE_GET_OFFSET requests through
 * GetAttributeWithOffset, and ListAttributes calls itself in the same way to continue a truncated
 * ID list.
 */
package com.symbol.scanning.ssi;

import com.symbol.scanning.Scanner;

import java.util.ArrayList;

public class RSMProtocol
{
    public static final String TAG = "RSMProtocol";

    // RSM data header layout:
    //  _BYTE[2] : RSM Data Length
    //  _BYTE[1] : RSM Op Code
    //  _BYTE[1] : RSM Status Code
    // followed by the operation data at RSM_DATA_OFFSET

    private final static int RSM_DATA_OFFSET = 4;
    /**
     * Sent in the RMS_GET_PACKETSIZE request as the largest reply size the host will accept.
     */
    private final static int RSM_MAX_RESPONSE_SIZE = 240;
    private final static int RSM_LENGTH_OFFSET = 0;
    private final static int RSM_OPCODE_OFFSET = 2;
    /**
     * Reply byte that SetAttributes checks for a nonzero (failing) status.
     */
    private final static int RSM_STATUS_OFFSET = 3;

    /**
     * Both packet sizes are set only by a successful InitProtocol, from the reply data that
     * follows the 4-byte RSM header.
     */
    private int m_ReceivePacketSize;
    private int m_TransmitPacketSize;
    /**
     * Gates GetAttributes, GetAttributeWithOffset, ListAttributes and SetAttributes; it becomes
     * true only after the packet-size exchange has succeeded.
     */
    private boolean m_bInitialized;
    private SSIProtocol m_ssiProtocol;

    public RSMProtocol(SSIProtocol ssiProtocol) {
        m_ssiProtocol = null;
        m_bInitialized = false;
        m_ReceivePacketSize = 0;
        m_TransmitPacketSize = 0;

        m_ssiProtocol = ssiProtocol;
    }

    /**
     * Returns true at once if already initialized, so calling it again sends nothing. It returns
     * false without any traffic when the SSI layer reports no RSM support, and false when the send
     * fails or the reply is not an RSM reply.
     */
    public boolean InitProtocol() {
        if (!m_bInitialized) {
            if (!m_ssiProtocol.m_bSupportRSM)
                return false;

            // The request is 6 bytes: the 4-byte header with length 6 and op code
            // RMS_GET_PACKETSIZE, then the 2-byte maximum response size, high byte first.
            SSIProtocol.SSIPacket ssiRSMPacket = m_ssiProtocol.new SSIPacket(SSICommand.RSM_COMMAND, SSIProtocol.MsgSource.SOURCE_HOST);
            ArrayList<Byte> payLoad = new ArrayList<Byte>();

            //  _BYTE[2] : RSM Data Length
            //  _BYTE[1] : RSM Op Code
            //  _BYTE[1] : RSM Status Code
            payLoad.add(SSIProtocol.HiByte(6));
            payLoad.add(SSIProtocol.LowByte(6));
            payLoad.add(RSMCommand.RMS_GET_PACKETSIZE);
            payLoad.add((byte) 0);

            //  _BYTE[2] : maximum response size
            payLoad.add(SSIProtocol.HiByte(RSM_MAX_RESPONSE_SIZE));
            payLoad.add(SSIProtocol.LowByte(RSM_MAX_RESPONSE_SIZE));

            ssiRSMPacket.generateByteStream(payLoad);

            Scanner.Debug.LogInfo(TAG, "Sending SSICommand.RSM_COMMAND");
            // A nonzero result from SendCommand is treated as failure, and the reply is then not
            // read.
            if (m_ssiProtocol.SendCommand(ssiRSMPacket, null, true, SSICommand.RSM_COMMAND) != 0)
                return false;

            // The reply is fetched from the request packet object, not returned by SendCommand.
            SSIProtocol.SSIPacket ssiResponse = ssiRSMPacket.get_ssiResponse();

            if (ssiResponse == null || ssiResponse.byOpCode != SSICommand.RSM_COMMAND) {
                Scanner.Debug.LogError(TAG, "RSM Initialization failed");
                return false;
            }

            Scanner.Debug.LogInfo(TAG, "RSM Initialization success");

            // Reply bytes 4–5 hold the receive size and bytes 6–7 the transmit size; each pair
            // goes to MAKEWORD with the higher index first, the same order used for every 16-bit
            // field read in this class.
            m_ReceivePacketSize = m_ssiProtocol.MAKEWORD(ssiResponse.ssiByteStream.get(5), ssiResponse.ssiByteStream.get(4));
            m_TransmitPacketSize = m_ssiProtocol.MAKEWORD(ssiResponse.ssiByteStream.get(7), ssiResponse.ssiByteStream.get(6));
            Scanner.Debug.LogInfo(TAG, "m_ReceivePacketSize = " + m_ReceivePacketSize);
            Scanner.Debug.LogInfo(TAG, "m_TransmitPacketSize = " + m_TransmitPacketSize);
            // Set only after both sizes are stored, so a failed attempt leaves the object
            // uninitialized and InitProtocol can simply be called again.
            m_bInitialized = true;
        }

        return true;
    } // InitProtocol

    /**
     * The caller supplies the complete RSM payload, header included. Unlike the other request
     * methods this one needs no prior InitProtocol and does not check the reply's op code.
     */
    public SSIProtocol.SSIPacket SendPassThru(ArrayList<Byte> payLoad) {

        // returns null if SendCommand fails; otherwise the caller must inspect
        // the status byte of the returned response

        SSIProtocol.SSIPacket ssiRSMPacket = m_ssiProtocol.new SSIPacket(SSICommand.RSM_COMMAND, SSIProtocol.MsgSource.SOURCE_HOST);

        ssiRSMPacket.generateByteStream(payLoad);

        Scanner.Debug.LogInfo(TAG, "Sending SSICommand.RSM_COMMAND");
        if (m_ssiProtocol.SendCommand(ssiRSMPacket, null, true, SSICommand.RSM_COMMAND) != 0)
            return null;

        return ssiRSMPacket.get_ssiResponse();
    }

    // ATTR ID ACCESSORS

    public RSMAttribute GetAttribute(int attr) {
        ArrayList<Integer> attributes = new ArrayList<Integer>();
        attributes.add(attr);

        ArrayList<RSMAttribute> attrs = GetAttributes(attributes);

        if (attrs == null)
            return null;

        // A non-null list from GetAttributes always has at least one entry, since
        // ParseAttributeByteStream adds an attribute before it can stop; that entry may be the
        // 0xFFFF end tag.
        return attrs.get(0);
    }

    /**
     * Requests several attribute IDs in one ATTRIBUTE_GET and parses every attribute in the reply.
     * If any single attribute fails to parse, the whole result is null.
     */
    public ArrayList<RSMAttribute> GetAttributes(ArrayList<Integer> attributes) {
        ArrayList<RSMAttribute> attrs = null;
        if (!m_bInitialized)
            return null;

        SSIProtocol.SSIPacket ssiRSMPacket = m_ssiProtocol.new SSIPacket(SSICommand.RSM_COMMAND, SSIProtocol.MsgSource.SOURCE_HOST);
        ArrayList<Byte> payLoad = new ArrayList<Byte>();

        // Header plus two bytes per ID, for example 4 + 2*3 = 10 for three attributes.
        int length = RSM_DATA_OFFSET + 2 * attributes.size();

        payLoad.add(SSIProtocol.HiByte(length));
        payLoad.add(SSIProtocol.LowByte(length));
        payLoad.add(RSMCommand.ATTRIBUTE_GET);
        payLoad.add((byte) 0);

        for (int ii = 0; ii < attributes.size(); ii++) {
            int attr = attributes.get(ii);
            payLoad.add(SSIProtocol.HiByte(attr));
            payLoad.add(SSIProtocol.LowByte(attr));
        }

        ssiRSMPacket.generateByteStream(payLoad);

        Scanner.Debug.LogInfo(TAG, "Sending SSICommand.RSM_COMMAND ATTRIBUTE_GET");
        if (m_ssiProtocol.SendCommand(ssiRSMPacket, null, true, SSICommand.RSM_COMMAND) != 0)
            return null;

        SSIProtocol.SSIPacket ssiResponse = ssiRSMPacket.get_ssiResponse();

        if (ssiResponse == null || ssiResponse.byOpCode != SSICommand.RSM_COMMAND)
            return null;

        // Multiple mode reads attributes until the end tag or until the declared RSM length is
        // used up.
        attrs = ParseAttributeByteStream(ssiResponse.ssiByteStream, true);

        return attrs;
    } // GetAttributes

    /**
     * Fetches one attribute's value starting at a byte offset into it. CreateRSMAttribute uses
     * this to get the rest of an array or string that did not fit in one reply, and the reply is
     * parsed by CreateRSMAttribute again. A remainder that is still too long therefore triggers a
     * further request, until one reply holds the tail.
     */
    protected RSMAttribute GetAttributeWithOffset(int attr, int offset) {
        ArrayList<RSMAttribute> attrs = null;

        if (!m_bInitialized)
            return null;

        SSIProtocol.SSIPacket ssiRSMPacket = m_ssiProtocol.new SSIPacket(SSICommand.RSM_COMMAND, SSIProtocol.MsgSource.SOURCE_HOST);
        ArrayList<Byte> payLoad = new ArrayList<Byte>();

        int length = RSM_DATA_OFFSET+4;
        payLoad.add(SSIProtocol.HiByte(length));
        payLoad.add(SSIProtocol.LowByte(length));

        payLoad.add(RSMCommand.ATTRIBUTE_GET_OFFSET);
        payLoad.add((byte) 0);

        payLoad.add(SSIProtocol.HiByte(attr));
        payLoad.add(SSIProtocol.LowByte(attr));
        payLoad.add(SSIProtocol.HiByte(offset));
        payLoad.add(SSIProtocol.LowByte(offset));

        ssiRSMPacket.generateByteStream(payLoad);

        Scanner.Debug.LogInfo(TAG, "Sending SSICommand.RSM_COMMAND ATTRIBUTE_GET_OFFSET " + attr + " @ " + offset);
        if (m_ssiProtocol.SendCommand(ssiRSMPacket, null, true, SSICommand.RSM_COMMAND) != 0)
            return null;

        SSIProtocol.SSIPacket ssiResponse = ssiRSMPacket.get_ssiResponse();

        if (ssiResponse == null || ssiResponse.byOpCode != SSICommand.RSM_COMMAND)
            return null;

        // Single mode parses only the first attribute in the reply.
        attrs = ParseAttributeByteStream(ssiResponse.ssiByteStream, false);

        if (attrs != null)
            return attrs.get(0);

        return null;
    } // GetAttributeWithOffset

    // ATTR ID LIST ACCESSORS

    public ArrayList<Integer> ListAttributes() {
        // Starts the listing at attribute ID 0.
        return ListAttributes(0);
    }

    /**
     * Asks for the IDs of all attributes from attr upward with ATTRIBUTE_GETALL. The returned list
     * includes the 0xFFFF end tag as its last element whenever the device sent one.
     */
    public ArrayList<Integer> ListAttributes(int attr) {
        ArrayList<Integer> attrs = null;

        Scanner.Debug.LogInfo(TAG, "ListAttributes +");

        if (!m_bInitialized)
            return null;

        SSIProtocol.SSIPacket ssiRSMPacket = m_ssiProtocol.new SSIPacket(SSICommand.RSM_COMMAND, SSIProtocol.MsgSource.SOURCE_HOST);
        ArrayList<Byte> payLoad = new ArrayList<Byte>();

        payLoad.add(SSIProtocol.HiByte(RSM_DATA_OFFSET+2));
        payLoad.add(SSIProtocol.LowByte(RSM_DATA_OFFSET+2));
        payLoad.add(RSMCommand.ATTRIBUTE_GETALL); // attribute list
        payLoad.add((byte) 0);

        payLoad.add(SSIProtocol.HiByte(attr));
        payLoad.add(SSIProtocol.LowByte(attr));

        ssiRSMPacket.generateByteStream(payLoad);

        Scanner.Debug.LogInfo(TAG, "Sending SSICommand.RSM_COMMAND");
        if (m_ssiProtocol.SendCommand(ssiRSMPacket, null, true, SSICommand.RSM_COMMAND) != 0)
            return null;

        SSIProtocol.SSIPacket ssiResponse = ssiRSMPacket.get_ssiResponse();

        if (ssiResponse == null || ssiResponse.byOpCode != SSICommand.RSM_COMMAND)
            return null;

        // A reply needs at least the 4-byte header plus one 2-byte ID.
        if (!(ssiResponse.ssiByteStream.size() >= 6))
            return null;

        // The declared RSM length from bytes 0–1 limits how far the loop reads, together with the
        // real stream size.
        int nRSMLength = m_ssiProtocol.MAKEWORD(ssiResponse.ssiByteStream.get(1), ssiResponse.ssiByteStream.get(0));

        attrs = new ArrayList<Integer>();

        // IDs are read in pairs from offset 4. With a declared length of 10, the IDs at offsets 4,
        // 6 and 8 are read; after the third, nOffset is 10 and 10 - 10 < 2 ends the loop. The loop
        // also stops right after adding an end tag.
        int nOffset = RSM_DATA_OFFSET;
        int attribute;
        do {
            attribute = m_ssiProtocol.MAKEWORD(ssiResponse.ssiByteStream.get(nOffset+1), ssiResponse.ssiByteStream.get(nOffset));
            attrs.add(attribute);
            nOffset += 2;
        } while (0xFFFF != attribute && nRSMLength - nOffset >= 2 && ssiResponse.ssiByteStream.size() - nOffset >= 2);

        // no end tag in this reply: continue listing from the next attribute ID
        if (0xFFFF != attribute) {
            // Each recursion is another round trip that starts one past the last ID received. If a
            // deeper request fails, the IDs gathered so far are still returned, without an end
            // tag.
            ArrayList<Integer> nextAttrs = ListAttributes(attribute+1);

            if (nextAttrs != null)
                attrs.addAll(nextAttrs);
        }

        return attrs;

    } // ListAttributes

    public boolean SetAttribute(RSMAttribute attr) {
        ArrayList<RSMAttribute> attrs = new ArrayList<RSMAttribute>();
        attrs.add(attr);

        return SetAttributes(attrs);
    }

    /**
     * Sends each attribute's attrByteStream as it stands, so every attribute must already have
     * been filled by generateByteStream or CreateRSMAttribute. Returns true only when the reply is
     * an RSM reply with status 0.
     */
    public boolean SetAttributes(ArrayList<RSMAttribute> attrs) {
        if (!m_bInitialized)
            return false;

        SSIProtocol.SSIPacket ssiRSMPacket = m_ssiProtocol.new SSIPacket(SSICommand.RSM_COMMAND, SSIProtocol.MsgSource.SOURCE_HOST);
        ArrayList<Byte> payLoad = new ArrayList<Byte>();

        // Starts at 4 to count the header itself; each attribute's byte count is added in the
        // loop.
        int length = RSM_DATA_OFFSET;

        payLoad.add(RSMCommand.ATTRIBUTE_SET);
        payLoad.add((byte) 0);

        for (int ii = 0; ii < attrs.size(); ii++) {
            RSMAttribute attr = attrs.get(ii);

            length += attr.attrByteStream.size();
            for (int jj = 0; jj < attr.attrByteStream.size(); jj++) {
                Byte val = attr.attrByteStream.get(jj);
                payLoad.add(val);
            }
        }

        // The length is only known after the loop, so it is put in front afterwards. Inserting at
        // index 0 and then 1 leaves it high byte first. Attributes of 5 and 8 bytes give 4 + 5 + 8
        // = 17.
        payLoad.add(0, SSIProtocol.HiByte(length));
        payLoad.add(1, SSIProtocol.LowByte(length));

        ssiRSMPacket.generateByteStream(payLoad);

        Scanner.Debug.LogInfo(TAG, "Sending SSICommand.RSM_COMMAND ATTRIBUTE_SET");
        if (m_ssiProtocol.SendCommand(ssiRSMPacket, null, true, SSICommand.RSM_COMMAND) != 0)
            return false;

        SSIProtocol.SSIPacket ssiResponse = ssiRSMPacket.get_ssiResponse();

        if (ssiResponse == null || ssiResponse.byOpCode != SSICommand.RSM_COMMAND)
            return false;

        // byte 3 of the reply is the RSM status code
        if (ssiResponse.ssiByteStream.get(RSM_STATUS_OFFSET) != 0)
            return false;

        return true;
    } // SetAttributes(ArrayList<RSMAttribute> attrs)


    ///////// MARSHALLING /////////

    public static class RSMAttribute
    {
        /**
         * 16-bit attribute ID; 0xFFFF is the end tag that marks the end of a parsed list.
         */
        public int attribute;
        /**
         * One of the RSMCommand RSM_TYPE codes. The switches unbox it, so a null type throws
         * NullPointerException.
         */
        public Byte type;
        /**
         * Element type; used only when type is RSM_TYPE_ARRAY.
         */
        public Byte subtype;
        public boolean bRead;
        public boolean bWrite;
        public boolean bPersistent;
        /**
         * Holds a Byte, Short, Integer, String or ArrayList<Byte> to match type;
         * generateByteStream returns false on a mismatch.
         */
        public Object value;
        /**
         * Wire bytes of this attribute. After parsing it holds only the bytes taken from the
         * current reply, which is how far the parser advances.
         */
        public ArrayList<Byte> attrByteStream;

        public RSMAttribute() {
            attrByteStream = new ArrayList<Byte>();
        }

        @Override
        public String toString() {
            String output = "";

            for (int ii = 0; ii < attrByteStream.size(); ii++) {
                // Bytes are sign-extended before hex conversion, so 0xAB prints as ffffffab and
                // 0x0A as a.
                output = output.concat(Integer.toHexString(attrByteStream.get(ii).byteValue()) + " ");
            }
            return output;
        }

        // Serializes the attribute as: 2-byte attribute ID, 1-byte type, 1-byte property flags
        // (bit0 readable, bit1 writable, bit2 persistent), followed by the type-specific value.
        // Returns false if the value does not match the type.
        public boolean generateByteStream() {
            // Cleared so that calling this again rebuilds the stream instead of appending to it.
            attrByteStream.clear();

            attrByteStream.add(SSIProtocol.HiByte(attribute));
            attrByteStream.add(SSIProtocol.LowByte(attribute));
            attrByteStream.add(type);

            byte props = 0;

            if (bRead)
                props |= 0x01;
            if (bWrite)
                props |= 0x02;
            if (bPersistent)
                props |= 0x04;

            attrByteStream.add(props);

            // A value of unknown type adds no value bytes and still returns true.
            switch(type) {
                case RSMCommand.RSM_TYPE_BYTE:
                case RSMCommand.RSM_TYPE_CHAR:
                case RSMCommand.RSM_TYPE_BIT_FLAG:
                    if (value instanceof Byte) {
                        attrByteStream.add((Byte) value);
                    }
                    else
                    {
                        return false;
                    }
                    break;
                case RSMCommand.RSM_TYPE_DWORD:
                case RSMCommand.RSM_TYPE_SDWORD:
                    if (value instanceof Integer) {
                        // Written in the order CreateRSMAttribute reads it back: the high word
                        // first, each word high byte first, at value offsets 4–7.
                        attrByteStream.add(SSIProtocol.HiByte(SSIProtocol.HiWord(((Integer) value).intValue())));
                        attrByteStream.add(SSIProtocol.LowByte(SSIProtocol.HiWord(((Integer) value).intValue())));
                        attrByteStream.add(SSIProtocol.HiByte(SSIProtocol.LowWord(((Integer) value).intValue())));
                        attrByteStream.add(SSIProtocol.LowByte(SSIProtocol.LowWord(((Integer) value).intValue())));
                    }
                    else
                    {
                        return false;
                    }
                    break;
                case RSMCommand.RSM_TYPE_SWORD:
                case RSMCommand.RSM_TYPE_WORD:
                    if (value instanceof Short) {
                        // The short is widened to int for HiByte and LowByte.
                        attrByteStream.add(SSIProtocol.HiByte(((Short) value).shortValue()));
                        attrByteStream.add(SSIProtocol.LowByte(((Short) value).shortValue()));
                    }
                    else
                    {
                        return false;
                    }
                    break;
                case RSMCommand.RSM_TYPE_STRING:
                    if (value instanceof String) {
                        String newString = (String) value;

                        // string length includes the terminating zero
                        int stringLength = newString.length() + 1;

                        // For "abc" this writes length 4, two zero offset bytes, then 61 62 63 00,
                        // giving 12 bytes with the 4-byte attribute header. Each char keeps only
                        // its low 8 bits.
                        attrByteStream.add(SSIProtocol.HiByte(stringLength));
                        attrByteStream.add(SSIProtocol.LowByte(stringLength));
                        // An offset of 0 means the value is sent from its first character.
                        attrByteStream.add((byte) 0); // string offset
                        attrByteStream.add((byte) 0); // string offset

                        for (int i = 0; i < newString.length(); i++) {
                            attrByteStream.add((byte) newString.charAt(i));
                        }
                        attrByteStream.add((byte) 0);
                    }
                    else
                    {
                        return false;
                    }
                    break;
                case RSMCommand.RSM_TYPE_ARRAY:
                    // only byte arrays are serialized; other subtypes produce an empty array
                    if (value instanceof ArrayList<?>) {
                        ArrayList<?> valuearray = (ArrayList<?>) value;

                        // subtype is the element type of the array
                        attrByteStream.add(subtype);

                        // array length
                        int len = 0;

                        ArrayList<Byte> bytes = new ArrayList<Byte>();

                        switch (subtype) {
                            case RSMCommand.RSM_TYPE_BYTE:
                                // Only the first element's class is checked before the whole list
                                // is cast.
                                if (valuearray.size() > 0 && !(valuearray.get(0) instanceof Byte))
                                        return false;

                                bytes = (ArrayList<Byte>) value;
                                len = bytes.size();
                                break;
                            default:
                                break;
                        }

                        // Array layout is ID, type, flags, subtype, 2-byte length and 2-byte
                        // offset: 9 bytes before the data, matching the 9 that CreateRSMAttribute
                        // skips. A 3-byte array takes 12 bytes.
                        attrByteStream.add(SSIProtocol.HiByte(len));
                        attrByteStream.add(SSIProtocol.LowByte(len));
                        attrByteStream.add((byte) 0); // array offset
                        attrByteStream.add((byte) 0); // array offset

                        for (int i = 0; i < bytes.size(); i++) {
                            attrByteStream.add(bytes.get(i));
                        }
                    }
                    else
                        return false;
                default:
                    break;
            }

            return true;
        }
    } // RSMAttribute

    /**
     * Parses one attribute that starts at offset and records the bytes it used in the new object's
     * attrByteStream, so the caller knows how far to advance. It returns null when the stream is
     * too short for the attribute's type or the array or string header is inconsistent. Array and
     * string values cut off at the end of the stream are completed through GetAttributeWithOffset
     * before returning.
     */
    protected RSMAttribute CreateRSMAttribute(ArrayList<Byte> attrByteStream, int offset) {
        RSMAttribute attr = null;

        // too short to hold an attribute ID
        if (attrByteStream.size()-offset < 2)
            return attr;

        attr = new RSMAttribute();

        // Bytes consumed so far. The end tag uses just these 2; the word and dword cases add to
        // it, and other types overwrite it.
        int length = 2;

        // Bytes offset and offset+1 form the ID, with the earlier byte as the high half, mirroring
        // generateByteStream.
        attr.attribute = m_ssiProtocol.MAKEWORD(attrByteStream.get(offset+1), attrByteStream.get(offset+0));

        // a tag of 0xFFFF marks the end of the payload
        if (0xFFFF == attr.attribute)
            return attr;

        // ID, type, flags and at least one value byte must be present.
        if (attrByteStream.size()-offset < 5)
            return null;

        attr.type = attrByteStream.get(offset+2);
        // The Byte is sign-extended to int, which does not change the three flag bits tested
        // below.
        int properties = attrByteStream.get(offset+3);

        attr.bRead = (properties & 0x01) != 0;
        attr.bWrite = (properties & 0x02) != 0;
        attr.bPersistent = (properties & 0x04) != 0;

        switch (attr.type) {
            case RSMCommand.RSM_TYPE_ARRAY:
                // The array needs its 9-byte header plus at least one data byte.
                if (attrByteStream.size()-offset < 10)
                    return null;

                attr.subtype = attrByteStream.get(offset+4);
                // totalLen is the full array length; arrayOffset is where the data in this reply
                // starts within it.
                int totalLen = m_ssiProtocol.MAKEWORD(attrByteStream.get(offset+6), attrByteStream.get(offset+5));
                int arrayOffset = m_ssiProtocol.MAKEWORD(attrByteStream.get(offset+8), attrByteStream.get(offset+7));

                if (totalLen < arrayOffset)
                    return null;

                // Remaining data plus the 9-byte header. With totalLen 300 and arrayOffset 0 this
                // is 309.
                length = totalLen - arrayOffset + 9;

                RSMAttribute remainder = null;
                // retrieve the remainder if the value does not fit in this reply
                if (length > attrByteStream.size() - offset) {
                    length = attrByteStream.size() - offset;
                    // If only 200 bytes remain in this reply, 191 data bytes are read here and the
                    // rest is requested from offset 0 + 191 = 191.
                    remainder = GetAttributeWithOffset(attr.attribute, arrayOffset + (length - 9));
                }
                switch( attr.subtype ) {
                    case RSMCommand.RSM_TYPE_BYTE:
                        ArrayList<Byte> bytes = new ArrayList<Byte>();

                        for (int ii=9; ii < length; ii++)
                            bytes.add(attrByteStream.get(offset+ii));

                        attr.value = bytes;

                        break;
                    default:
                        break;
                }

                // add the remainder to the final if requested
                if (remainder != null && remainder.value != null && attr.value != null) {
                    ArrayList<Byte> remainderArray = (ArrayList<Byte>) remainder.value;
                    ArrayList<Byte> newArray = (ArrayList<Byte>) attr.value;
                    for (int ii = 0; ii < remainderArray.size(); ii++)
                        newArray.add(remainderArray.get(ii));
                }
                break;

            // Where default sits in a Java switch does not affect matching. Unknown types leave
            // value null.
            default:
                break;
            case RSMCommand.RSM_TYPE_BYTE:
            case RSMCommand.RSM_TYPE_CHAR:
            case RSMCommand.RSM_TYPE_BIT_FLAG:
                attr.value = new Byte(attrByteStream.get(offset+4));
                // 4-byte attribute header plus one value byte, which the earlier check of at least
                // 5 bytes guarantees.
                length = 5;
                break;
            case RSMCommand.RSM_TYPE_SWORD:
            case RSMCommand.RSM_TYPE_WORD:
                if (attrByteStream.size()-offset < 6)
                    return null;
                attr.value = new Short( (short) m_ssiProtocol.MAKEWORD(attrByteStream.get(offset+5), attrByteStream.get(offset+4)));
                // 2 + 4 = 6: header plus a 2-byte value at offsets 4–5.
                length += 4;
                break;

            case RSMCommand.RSM_TYPE_DWORD:
            case RSMCommand.RSM_TYPE_SDWORD:
                if (attrByteStream.size()-offset < 8)
                    return null;
                attr.value = new Integer( m_ssiProtocol.MAKEDWORD(attrByteStream.get(offset+7), attrByteStream.get(offset+6), attrByteStream.get(offset+5), attrByteStream.get(offset+4)));
                // 2 + 6 = 8: header plus a 4-byte value at offsets 4–7.
                length += 6;
                break;

            case RSMCommand.RSM_TYPE_STRING:
                if (attrByteStream.size()-offset < 10)
                    return null;

                // The total length counts the terminating zero written by generateByteStream;
                // offsetLen is where this reply's characters begin.
                int totalStringLen = m_ssiProtocol.MAKEWORD(attrByteStream.get(offset+5), attrByteStream.get(offset+4));
                int offsetLen = m_ssiProtocol.MAKEWORD(attrByteStream.get(offset+7), attrByteStream.get(offset+6));
                int len = totalStringLen - offsetLen;
                if (len < 0)
                    return null;
                // 8 header bytes precede the string data
                length = len + 6 + 2;

                RSMAttribute remainderStringAttr = null;
                // retrieve the remainder if the value does not fit in this reply
                if (length > attrByteStream.size() - offset) {
                    length = attrByteStream.size() - offset;
                    len = length - 8;
                    // With total 300, offset 0 and 100 bytes available, 92 characters are read
                    // here and the rest is requested from offset 92.
                    remainderStringAttr = GetAttributeWithOffset(attr.attribute, offsetLen + (length - 8));
                }

                byte string[] = new byte[len];
                int ii;
                // Copying stops at the first zero, so the terminator and anything after it are
                // left out of the String.
                for (ii = 0; ii < len; ii++) {
                    string[ii] = attrByteStream.get(offset + 8 + ii).byteValue();
                    if( string[ii] == 0 )
                        break;
                }
                // The bytes are decoded with the platform default charset.
                attr.value = new String(string, 0, ii);

                // add the remainder to the final if requested
                if (remainderStringAttr != null) {
                    String remainderString = (String) remainderStringAttr.value;
                    String newString = (String) attr.value;
                    attr.value = newString + remainderString;
                }
                break;
        }

        // Copies exactly the bytes this attribute used from the current reply;
        // ParseAttributeByteStream moves forward by this count.
        for (int ii=offset; ii < (offset + length); ii++)
            attr.attrByteStream.add(attrByteStream.get(ii));

        return attr;
    }


    // when multiple is set, attributes are parsed until the end tag or the end of the RSM data
    protected ArrayList<RSMAttribute> ParseAttributeByteStream(ArrayList<Byte> ssiByteStream, boolean multiple) {

        // Returns null when the stream is shorter than a header plus one ID, or when any attribute
        // fails to parse. Otherwise the list has at least one entry and may end with the 0xFFFF
        // tag.
        ArrayList<RSMAttribute> output = null;

        if (!(ssiByteStream.size() >= 6))
            return output;

        // The declared RSM length bounds the loop; stream bounds are checked inside
        // CreateRSMAttribute.
        int nRSMLength = m_ssiProtocol.MAKEWORD(ssiByteStream.get(1), ssiByteStream.get(0));

        int nOffset = RSM_DATA_OFFSET;

        output = new ArrayList<RSMAttribute>();

        do {
            RSMAttribute attr = CreateRSMAttribute(ssiByteStream, nOffset);

            if (attr == null)
                return null;

            output.add(attr);
            // For example, with a declared length of 14, a WORD attribute at 4 moves nOffset to
            // 10; 14 - 10 = 4 allows one more read, and an end tag there stops the loop with two
            // entries.
            nOffset += attr.attrByteStream.size();

            // break when no more to process, or when payload size is exceeded
            if(multiple == false || 0xFFFF == attr.attribute || nRSMLength - nOffset < 2)
                break;

        } while (true);

        return output;
    }


} // RSMProtocol
