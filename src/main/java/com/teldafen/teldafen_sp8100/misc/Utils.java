/*
 * Static helpers that turn integers, text, times and colors into and out of byte arrays, with hex
 * dumps, bit tests and a few view and layout conversions. Most readers take an offset into the
 * caller's array and do no bounds checks, so an offset too near the end throws
 * ArrayIndexOutOfBoundsException. Multi-byte readers without BE in the name read the least
 * significant byte first, and the BE variants read the most significant byte first. Bytes are
 * widened through unsignedByte before any arithmetic, so values of 128 and up are not
 * sign-extended.
 */
package com.teldafen.teldafen_sp8100.misc;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;

public class Utils
{
    /**
     * Indexed by a 4-bit nibble value from 0 to 15 to give its uppercase hex digit.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Widens the byte to 0..255 first, so pos 7 tests the top bit without sign extension.
     */
    public static boolean bitTest(byte b, int pos)
    {
        return bitTest(unsignedByte(b), pos);
    }

    /**
     * Takes byte 0 of the little-endian encoding, which is the low 8 bits, so 300 gives 44 (0x2C).
     */
    public static byte intToByte(int n)
    {
        byte[] n_array = intToByteArray(n, 1, false);
        return n_array[0];
    }

    // Bigendian = true : Sends LSB last so byteArray=L0(MSB),L1,L2,L3(LSB)
    public static byte[] intToByteArray(int n, int byte_len, boolean fBigEndian)
    {
        // Always returns a 4-byte array. Little-endian output does not use byte_len: byte 0 is the
        // LSB and callers take a prefix of the array.
        byte[] mybytes = {0, 0, 0, 0};

        if(fBigEndian)
            mybytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(n).array();
        else
            mybytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array();

        // Big-endian output moves the low bytes to the front. For n=0x00123456 the int encodes as
        // 00 12 34 56, and byte_len 3 turns that into 12 34 56 00.
        if(fBigEndian)
            switch(byte_len)
            {
                case 3: mybytes[0] = mybytes[1];
                        mybytes[1] = mybytes[2];
                        mybytes[2] = mybytes[3];
                        mybytes[3] = 0;
                        break;
                case 2: mybytes[0] = mybytes[2];
                        mybytes[1] = mybytes[3];
                        mybytes[2] = 0;
                        mybytes[3] = 0;
                        break;
                case 1: mybytes[0] = mybytes[3];
                        mybytes[3] = 0;
                default:
                        break;
            }

      return(mybytes);
    }

    /**
     * Keeps the low sz bytes, least significant first; sz must be 0..4 because the source array
     * has four bytes. For example, 0x1234 with sz 2 gives 34 12.
     */
    public static byte[] valueToByteArray(int val, int sz)
    {
        byte[] tmp = intToByteArray(val, sz, false);
        byte[] new_bytes = new byte[sz];

        for(int i=0; i<sz; i++)
            new_bytes[i] = tmp[i];

        return(new_bytes);
    }

    public static byte[] timeToByteArray()
    {
        // Unix time in whole seconds as 8 little-endian bytes, the layout that arrayToTime reads
        // back.
        return(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(System.currentTimeMillis()/1000).array());
    }

    public static int Make32(byte[] bytes, int offset)
    {
        // Sum of the widened bytes weighted 1, 256, 65536 and 16777216, so 01 02 03 04 gives
        // 0x04030201. A top byte of 128 or more overflows to a negative int that has the same bits
        // as the unsigned value.
        return(unsignedByte(bytes[offset+0]) + unsignedByte(bytes[offset+1])*256 + unsignedByte(bytes[offset+2])*65536 + unsignedByte(bytes[offset+3])*16777216);
    }

    public static int Make32BE(byte[] bytes, int offset)
    {
        // Same weights with the first byte most significant, so 01 02 03 04 gives 0x01020304.
        return(unsignedByte(bytes[offset+3]) + unsignedByte(bytes[offset+2])*256 + unsignedByte(bytes[offset+1])*65536 + unsignedByte(bytes[offset+0])*16777216);
    }

    public static int Make24(byte[] bytes, int offset)
    {
        // Three bytes can give at most 16777215, so the result is never negative.
        return(unsignedByte(bytes[offset+0]) + unsignedByte(bytes[offset+1])*256 + unsignedByte(bytes[offset+2])*65536);
    }

    public static int Make24BE(byte[] bytes, int offset)
    {
        return(unsignedByte(bytes[offset+2]) + unsignedByte(bytes[offset+1])*256 + unsignedByte(bytes[offset+0])*65536);
    }

    public static int Make16(byte[] bytes, int offset)
    {
        // Result is in 0..65535; the bytes 34 12 give 0x1234.
        return(unsignedByte(bytes[offset+0]) + unsignedByte(bytes[offset+1]) * 256);
    }

    public static int[] makeIP(byte[] bytes, int offset)
    {
        int[] ip = {0, 0, 0, 0};

        // Each octet is widened to 0..255 and kept in array order.
        for(int i=0; i<4; i++)
            ip[i] = Utils.unsignedByte(bytes[offset+i]);
        return(ip);
    }

    public static int Make16BE(byte[] bytes, int offset)
    {
        // The first byte is the high byte, so 12 34 gives 0x1234.
        return(unsignedByte(bytes[offset+1]) + unsignedByte(bytes[offset+0]) * 256);
    }

    /**
     * Drops NUL bytes and bytes of 128 and up, and splits the rest on tabs. No text returns an
     * empty array.
     */
    public static String[] makeStrings(byte[] bytes)
    {
        char c;
        String mystring = "";

        for(int i=0; i<bytes.length; i++)
        {
            if((bytes[i] & 0xFF) >= 128)
                c = 0;
            else
                c = (char)bytes[i];

            if(c != 0)
                mystring += c;
        }

        if(mystring.isEmpty())
            return(new String[0]);
        else
            return(mystring.split("\t"));
    }

    /**
     * Copies forward one byte at a time, and a len of zero or less copies nothing. Within one
     * array where dst starts after an overlapping src, the copy repeats bytes instead of moving
     * them.
     */
    public static void CopyBytes(byte[] dst, int dst_offset, byte[] src, int src_offset, int len)
    {
        for( ; len > 0; len--)
        {
            dst[dst_offset++] = src[src_offset++];
        }
    }

    public static byte[] stringToBytes(String s, int max_len)
    {
        // Since all characters will be ASCII we can use ISO-8859-1 & a byte to char conversion
        Charset charset = Charset.forName("ISO-8859-1");
        CharsetEncoder encoder = charset.newEncoder();
        byte[] b = new byte[max_len];
        ByteBuffer bb = ByteBuffer.wrap(b);

        CharBuffer cb = CharBuffer.wrap(s);
        // The output is exactly max_len bytes. Encoding stops when the buffer fills, so longer
        // text is cut, or at the first character ISO-8859-1 cannot map; unused bytes stay zero.
        encoder.encode(cb, bb, true);

        return(b);
    }

    public static byte[] stringToBytes(String s)
    {
        // The one extra byte stays zero and ends the text for the NUL-terminated readers below.
        return(Utils.stringToBytes(s, s.length()+1));
    }

    public static int countOccurrences(String s, String target)
    {
        // Counts removed characters, not matches, so "abab" with target "ab" gives 4. An empty
        // target removes nothing and gives 0.
        return(s.length() - s.replace(target, "").length());
    }


    /**
     * Returns the idx-th tab-separated field, which ends at a tab or NUL. For the bytes
     * a,TAB,b,c,0 and idx 1, the start moves to 2 and the result is "bc". Returns null when the
     * field reaches the array end without a terminator, which also happens when there are fewer
     * than idx tabs.
     */
    public static String bytesToString(byte[] bytes, int idx)
    {
        int idx_start = 0;
        int len = 0;

        // Skip 'idx' number of words
        while(idx_start<bytes.length && idx != 0)
        {
            if(bytes[idx_start++] == '\t')
                idx--;
        }

        while((idx_start+len)<bytes.length && bytes[idx_start+len] != '\t' && bytes[idx_start+len] != 0)
        {
            len++;
        }

        if(idx_start+len >= bytes.length)
            return(null);
        else
            return(new String(bytes, idx_start, len));
    }

    public static String bytesToString(byte[] bytes)
    {
        int len = 0;

        while(len<bytes.length && bytes[len] != 0 && bytes[len] < 128)
        {
            len++;
        }

        if(len<bytes.length && bytes[len] >= 128)
            bytes[len] = 0;

        // With no NUL found, the last byte of the caller's array is overwritten with 0 and
        // dropped, so "abc" gives "ab". An empty array makes this index -1 and throws.
        if(len == bytes.length) {
            bytes[bytes.length - 1] = 0;
            len--;
        }

        return(new String(bytes, 0, len));
    }

    /**
     * Leaves the array unchanged and returns null when no NUL is found.
     */
    public static String bytesToString2(byte[] bytes)
    {
        int len = 0;

        while(len<bytes.length && bytes[len] != 0)
        {
            len++;
        }

        if(len >= bytes.length)
            return(null);
        else
            return(new String(bytes, 0, len));
    }


    public static String SecondsToPrettyString(int seconds)
    {
        // Minutes are not wrapped into hours: 125 gives "02:05" and 3600 gives "60:00".
        return(String.format("%02d", seconds/60) + ":" + String.format("%02d", seconds%60));
    }

    public static Long arrayToTime(byte[] arr, int ofst)
    {
        byte[] tmp_bfr = new byte[8];

        for(int i=0; i<8; i++)
            tmp_bfr[i] = arr[i+ofst];
        // Reads the 8 little-endian bytes at ofst that timeToByteArray writes.
        return(ByteBuffer.wrap(tmp_bfr).order(ByteOrder.LITTLE_ENDIAN).getLong());
    }


    /**
     * Folds the pairwise gcd starting from 0, since gcd(0, v) is v. [12, 18, 8] goes 12, 6, 2. An
     * empty list gives 0 and a single element is returned as is. A null element throws on
     * intValue.
     */
    public static int gcd(List<Integer> list)
    {
        int gcd_val = 0;

        if(list.size()>1)
        {
            for (Integer val : list)
            {
                gcd_val = gcd(gcd_val, val.intValue());
            }
        }
        else if(list.size() == 1)
        {
            gcd_val = list.get(0).intValue();
        }
        return(gcd_val);
    }

    /**
     * Euclid's algorithm; the recursion ends when the remainder reaches 0.
     */
    private static int gcd(int p, int q)
    {
        return q == 0 ? p : gcd(q, p % q);
    }


    /**
     * Writes three characters per byte, two hex digits and a space, so {0x0A, 0xFF} gives "0A FF "
     * with a trailing space. A null array gives the text "null".
     */
    public static String bytesToHex(byte[] bytes)
    {
        if(bytes == null)
            return("null");
        char[] hexChars = new char[bytes.length * 3];
        for(int j = 0; j < bytes.length; j++)
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }


    /**
     * Same three-character format for a single byte.
     */
    public static String byteToHex(byte b)
    {
        int v;
        char[] hexChars = new char[3];

        v = b & 0xFF;
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        hexChars[2] = ' ';
        return new String(hexChars);
    }

    /**
     * Shows only the low 16 bits with the high byte first, so 0x12345 gives "2345 ".
     */
    public static String wordToHex(int w)
    {
        int v;
        char[] hexChars = new char[5];

        v = (w & 0xFF00)>>8;
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        v = w & 0xFF;
        hexChars[2] = hexArray[v >>> 4];
        hexChars[3] = hexArray[v & 0x0F];
        hexChars[4] = ' ';
        return new String(hexChars);
    }

    /**
     * True for null, for empty text, and for text made only of spaces and non-printable
     * characters. CR and LF count as printable, so "\n" is not blank, but a tab is.
     */
    public static boolean stringIsBlank(CharSequence str)
    {
        if(str != null)
        {
            final int len = str.length();
            for(int i = 0; i < len; ++i)
            {
                char temp_c = str.charAt(i);
                if(Utils.isPrintableAscii(temp_c) && temp_c != ' ')
                    return(false);
            }
        }
        return(true);
    }

    public static int bytesToColor(byte[] bytes, int offset)
    {
        // Reads blue, green, red from offset, offset+1 and offset+2; alpha is opaque.
        return(Color.rgb(unsignedByte(bytes[offset+2]), unsignedByte(bytes[offset+1]), unsignedByte(bytes[offset])));
    }

    public static int bytesToARGBColor(byte[] bytes, int offset)
    {
        // Reads blue, green, red, alpha from four bytes starting at offset.
        return(Color.argb(unsignedByte(bytes[offset+3]), unsignedByte(bytes[offset+2]), unsignedByte(bytes[offset+1]), unsignedByte(bytes[offset])));
    }

    public static int reverseColor(int full_color)
    {
        // Inverts each RGB channel and sets alpha to opaque.
        return(Color.rgb(255-Color.red(full_color), 255-Color.green(full_color), 255-Color.blue(full_color)));
    }


    public static void setBackgroundAndKeepPadding(View view, Drawable background)
    {
        // Padding is read before the background changes and applied after it, so the view ends
        // with its own padding plus the drawable's.
        Rect padding = new Rect();
        background.getPadding(padding);
        int top=view.getPaddingTop()+padding.top;
        int lef=view.getPaddingLeft()+padding.left;
        int rig=view.getPaddingRight()+padding.right;
        int bot=view.getPaddingBottom()+padding.bottom;

        view.setBackgroundDrawable(background);
        view.setPadding(lef,top,rig,bot);
    }

    public static int getMaximumLineLength(String s)
    {
        // Splits on \n only, so a CR before a newline counts toward that line's length. An empty
        // string gives 0.
        String[] lines = s.split("\n");
        int max_len = 0;

        for(int i=0; i<lines.length; i++)
        {
            if(lines[i].length() > max_len)
                max_len = lines[i].length();
        }
        return(max_len);
    }


    public static int byteToGravity(byte val)
    {
        // val[3:0] = horizontal, val[7:4] = vertical
        int gravity = 0;

        // A horizontal nibble of 0 maps to left, 1 to centre, and 2 to 15 to right. The vertical
        // nibble maps the same way to top, centre and bottom, so 0x21 gives CENTER_HORIZONTAL |
        // BOTTOM.
        switch(unsignedByte(val) & 0x0F)
        {
            case 0:
                gravity = Gravity.LEFT;
                break;
            case 1:
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            default:
                gravity = Gravity.RIGHT;
                break;
        }

        switch((unsignedByte(val) >> 4) & 0x0F)
        {
            case 0:
                gravity |= Gravity.TOP;
                break;
            case 1:
                gravity |= Gravity.CENTER_VERTICAL;
                break;
            default:
                gravity |= Gravity.BOTTOM;
                break;
        }

        return(gravity);
    }

	public static boolean bitTest(int val, int pos)
    {
        int  test;

        // Java uses only the low 5 bits of a shift count, so pos 32 tests bit 0 again.
        test = 1<<pos;
        if((val & test) == test)
            return(true);
        else
            return(false);
    }

    public static boolean isPrintableAscii(char c)
    {
        // Printable ASCII, plus '\r' and '\n'
        return (' ' <= c && c <= '~') || c == '\r' || c == '\n';
    }


    /**
     * onOff 1 sets the bit and any other value clears it. The cast back keeps only the low 8 bits,
     * so bitNum must be 0..7 to change the result.
     */
    public static byte setBit(byte d1, int onOff, int bitNum)
    {
        int tmp_d1 = d1;
        if(onOff == 1)
            tmp_d1 = tmp_d1 | 1<<bitNum;
        else
            tmp_d1 = tmp_d1 & ~(1<<bitNum);

        return((byte)tmp_d1);
    }


    /**
     * Maps -128..127 onto 0..255; for example, (byte) 0xFF gives 255.
     */
    public static int unsignedByte(byte in)
    {
        return(in & 0xFF);
    }
}
