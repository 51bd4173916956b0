/*
 * Holds one command packet made of a sequence byte, a command byte, an optional payload and an XOR
 * checksum, and converts it to and from its escaped wire form. convertToSend frames the packet
 * between SOF and EOF and replaces SOF, ESCAPE_CHARACTER or EOF in the sequence, payload or
 * checksum with ESCAPE_CHARACTER followed by 0x5E, 0x5C or 0x5D. retrievePacket reverses this from
 * a stream positioned just after the start flag, reads up to EOF and takes the last decoded byte
 * as the checksum, which compareCS then tests against calcCS. buildPacket fills an outgoing
 * packet, taking its sequence from the shared counter ApplicationController.seqValue.
 */
package com.teldafen.teldafen_sp8100.packet;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.misc.Utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class CCSPacket {
    private final String TAG = "CCSPacket";
    private static final boolean D = false;

    /**
     * Counts seq, cmd, payload and checksum before escaping: the payload length plus 3.
     */
    private int len = 0;
    private byte seq = 0;
    private byte cmd = (byte) 0xff;
    private byte cs = 0;
    private byte[] payload;

    /**
     * Bytes a frame has in addition to the payload: five, three of them counted in
     * PACKET_HEADER_FOOTER_BYTES.
     */
    private final int PACKET_OVERHEAD_BYTES = 5;
    /**
     * Sequence, command and checksum, the part of len that is not payload.
     */
    private final int PACKET_HEADER_FOOTER_BYTES = 3;


    public CCSPacket() {
    }

    // Create a new packet from its parts, cs is previously calculated
    public CCSPacket(byte seq, byte cmd, byte[] payload, byte cs) {
        setSeq(seq);
        setCmd(cmd);
        setPayload(new byte[payload.length]);
        Utils.CopyBytes(getPayload(), 0, payload, 0, payload.length);
        this.cs = cs;
        setLen(payload.length + PACKET_HEADER_FOOTER_BYTES);
    }



    /**
     * Gives the copy its own payload array, so later writes to one do not reach the other.
     */
    public CCSPacket(CCSPacket packet) {
        setLen(packet.getLen());
        setSeq(packet.getSeq());
        setCmd(packet.getCmd());
        if (packet.getPayload() != null) {
            setPayload(new byte[packet.getPayload().length]);
            Utils.CopyBytes(getPayload(), 0, packet.getPayload(), 0, getPayload().length);
        }
        this.cs = packet.cs;
    }

    /**
     * Reads seq at index 1, cmd at 2 and the payload from index 3, leaving the last two bytes
     * unread; six bytes give a 1-byte payload and len 4. The checksum is computed from the parsed
     * fields. Null or short input gets 0xff fields and cs one below calcCS, so compareCS is false.
     */
    public CCSPacket(byte[] bytes) {
        byte[] newPayload = null;
        if (bytes != null && bytes.length >= PACKET_OVERHEAD_BYTES) {
            setSeq(bytes[1]);
            setCmd(bytes[2]);
            if (bytes.length > PACKET_OVERHEAD_BYTES) {
                newPayload = new byte[bytes.length - PACKET_OVERHEAD_BYTES];

                Utils.CopyBytes(newPayload, 0, bytes, PACKET_HEADER_FOOTER_BYTES, (bytes.length - PACKET_OVERHEAD_BYTES));
                setLen(newPayload.length + PACKET_HEADER_FOOTER_BYTES);
            } else {
                setLen(PACKET_HEADER_FOOTER_BYTES);
            }
            setPayload(newPayload);
            cs = calcCS();
        } else {
            setCmd((byte) 0xff);
            setSeq((byte) 0xff);
            setPayload(null);
            setLen(0);
            cs = (byte) (calcCS() - 1);
        }
    }

    public int getLen() {
        return len;
    }

    private void setLen(int len) {
        this.len = len;
    }

    public byte getSeq() {
        return seq;
    }

    public void setSeq(byte seq) {
        this.seq = seq;
    }

    public byte getCmd() {
        return cmd;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public byte[] getPayload() {
        return payload;
    }

    private void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Refills this object and returns it. The sequence takes seqValue before the increment, so
     * consecutive builds get consecutive sequence bytes, and the byte counter wraps from 127 to
     * -128.
     */
    public CCSPacket buildPacket(byte command, byte[] payload) {
        if (payload != null) {
            setLen(payload.length + PACKET_HEADER_FOOTER_BYTES);
            setPayload(new byte[payload.length]);
            Utils.CopyBytes(getPayload(), 0, payload, 0, payload.length);
        } else {
            setLen(PACKET_HEADER_FOOTER_BYTES);
        }

        setSeq(ApplicationController.seqValue++);
        setCmd(command);

        cs = calcCS();

        return this;
    }

    public CCSPacket retrievePacket(InputStream input) throws IOException {
        // Blocks until an unescaped EOF arrives; a stream that ends inside the body throws
        // EOFException.
        removeEscape(input);

        return this;
    }

    private byte calcCS() {
        // XOR of seq, cmd and each payload byte; seq 0x01, cmd 0x10 and payload {0x22} give 0x33.
        byte calcCSVal = (byte) (getSeq() ^ getCmd());
        if (payload != null) {
            for (int i = 0; i < payload.length; i++)
                calcCSVal ^= payload[i];
        }

        return (calcCSVal);
    }

    public boolean compareCS() {
        return cs == calcCS();
    }

    public byte getCS() {
        return cs;
    }

    public byte[] convertToSend() {
        int write_idx;

        int ff_cnt = 0;

        if (getSeq() == ApplicationController.SOF || getSeq() == ApplicationController.ESCAPE_CHARACTER || getSeq() == ApplicationController.EOF)
            ff_cnt++;

        byte tmp_payload[] = getPayload();
        if (tmp_payload != null) {
            for (int i = 0; i < tmp_payload.length; i++) {
                if (tmp_payload[i] == ApplicationController.SOF || tmp_payload[i] == ApplicationController.ESCAPE_CHARACTER || tmp_payload[i] == ApplicationController.EOF)
                    ff_cnt++;
            }
        }

        // The checksum sent is computed here rather than taken from the stored cs.
        byte tmpCs = calcCS();
        if (tmpCs == ApplicationController.SOF || tmpCs == ApplicationController.ESCAPE_CHARACTER || tmpCs == ApplicationController.EOF)
            ff_cnt++;

        // Adds the SOF and EOF flags to len, plus one byte for each escape. A 2-byte payload
        // holding one flag value needs 5 + 2 + 1 = 8 bytes.
        byte[] sendBytes = new byte[getLen() + 2 + ff_cnt];

        sendBytes[0] = ApplicationController.SOF;//Start flag
        write_idx = 1;

        switch (getSeq())//Sequence number
        {
            case (byte) ApplicationController.SOF:
                sendBytes[write_idx++] = ApplicationController.ESCAPE_CHARACTER;
                sendBytes[write_idx++] = 0x5E;
                break;
            case (byte) ApplicationController.ESCAPE_CHARACTER:
                sendBytes[write_idx++] = ApplicationController.ESCAPE_CHARACTER;
                sendBytes[write_idx++] = 0x5C;
                break;
            case (byte) ApplicationController.EOF:
                sendBytes[write_idx++] = ApplicationController.ESCAPE_CHARACTER;
                sendBytes[write_idx++] = 0x5D;
                break;
            default:
                sendBytes[write_idx++] = getSeq();
        }

        // The command byte is written as is and is not counted in ff_cnt.
        sendBytes[write_idx++] = getCmd();//Command byte

        if (tmp_payload != null) {
            for (int i = 0; i < tmp_payload.length; i++) {
                switch (tmp_payload[i]) {
                    case (byte) ApplicationController.SOF:
                        sendBytes[write_idx++] = ApplicationController.ESCAPE_CHARACTER;
                        sendBytes[write_idx++] = 0x5E;
                        break;
                    case (byte) ApplicationController.ESCAPE_CHARACTER:
                        sendBytes[write_idx++] = ApplicationController.ESCAPE_CHARACTER;
                        sendBytes[write_idx++] = 0x5C;
                        break;
                    case (byte) ApplicationController.EOF:
                        sendBytes[write_idx++] = ApplicationController.ESCAPE_CHARACTER;
                        sendBytes[write_idx++] = 0x5D;
                        break;
                    default:
                        sendBytes[write_idx++] = tmp_payload[i];
                }
            }
        }

        switch (tmpCs) {
            case (byte) ApplicationController.SOF:
                sendBytes[write_idx++] = ApplicationController.ESCAPE_CHARACTER;
                sendBytes[write_idx++] = 0x5E;
                break;
            case (byte) ApplicationController.ESCAPE_CHARACTER:
                sendBytes[write_idx++] = ApplicationController.ESCAPE_CHARACTER;
                sendBytes[write_idx++] = 0x5C;
                break;
            case (byte) ApplicationController.EOF:
                sendBytes[write_idx++] = ApplicationController.ESCAPE_CHARACTER;
                sendBytes[write_idx++] = 0x5D;
                break;
            default:
                sendBytes[write_idx++] = tmpCs;
        }

        sendBytes[write_idx] = ApplicationController.EOF;//End flag

        return sendBytes;
    }

    /**
     * Decodes one byte that may be escaped. An escape followed by an unknown code yields
     * ESCAPE_CHARACTER, and the second byte is not kept.
     */
    private byte parseByte(InputStream input) throws IOException {
        byte val = (byte) input.read();

        if (val == ApplicationController.ESCAPE_CHARACTER) {
            val = (byte) input.read();
            switch (val) {
                case 0x5E:
                    val = ApplicationController.SOF;
                    break;
                case 0x5C:
                    val = ApplicationController.ESCAPE_CHARACTER;
                    break;
                case 0x5D:
                    val = ApplicationController.EOF;
                    break;
                default:
                    val = ApplicationController.ESCAPE_CHARACTER;
            }
        }

        return val;
    }

    /**
     * Must run first, because removeEscape treats every byte after these two as body.
     */
    private void parseHeader(InputStream input) throws IOException {
        setSeq(parseByte(input));
        setCmd(parseByte(input));
    }

    private void removeEscape(InputStream input) throws IOException {
        parseHeader(input);

        // Since we don't know the length here, we need to use a stream, then convert back to a fixed byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while (true) {
            int read = input.read();
            if (read < 0)
                throw new EOFException();
            byte val = (byte) read;
            // Only an unescaped EOF ends the packet; an escaped one (0x5D) is data.
            if (val == ApplicationController.EOF)
                break;

            if (val == ApplicationController.ESCAPE_CHARACTER) {
                read = input.read();
                if (read < 0)
                    throw new EOFException();
                val = (byte) read;
                switch (val) {
                    case 0x5E:
                        baos.write(ApplicationController.SOF);
                        break;
                    case 0x5C:
                        baos.write(ApplicationController.ESCAPE_CHARACTER);
                        break;
                    case 0x5D:
                        baos.write(ApplicationController.EOF);
                        break;
                    default:    // Unknown escape: keep only the escape byte
                        baos.write(ApplicationController.ESCAPE_CHARACTER);
                }
            } else
                baos.write(val);
        }

        // With an empty body the payload is cleared, cs is set one below calcCS so compareCS is
        // false, and len is 2.
        if (baos.size() == 0) {
            setPayload(null);
            cs = (byte) (calcCS() - 1);
            setLen(baos.size() + 2);
            return;
        }

        // The last decoded byte is the checksum and the rest is payload. A decoded body of 41 42
        // 07 gives payload 41 42, cs 07 and len 5.
        byte[] buffer = new byte[baos.size() - 1];
        byte[] buff2 = baos.toByteArray();
        for (int i = 0; i < (baos.size() - 1); i++) {
            buffer[i] = buff2[i];
        }

        setPayload(buffer);
        cs = buff2[baos.size() - 1];
        setLen(baos.size() + 2);
    }

    /**
     * For the four request commands, returns the first two payload bytes read low byte first.
     * Returns -1 for other commands or for a payload shorter than 2 bytes.
     */
    public int getFIndex() {
        int findex = -1;

        if ((getCmd() == ApplicationController.REQ_UPDATE || getCmd() == ApplicationController.REQ_FIELD || getCmd() == ApplicationController.REQ_EXTENDED || getCmd() == ApplicationController.REQ_UPEXT)
                && payload != null && payload.length >= 2)
            findex = Utils.Make16(payload, 0);

        return (findex);
    }
}
