/*
 * The SP8100 is a hardware device; this is part of a plain stand-in that lets the app's code run
 * in tests. FieldFile reads the stand-in's settings and fields from a small text file.
 *
 * Field file format: one item a line; '#' outside quotes starts a comment; blank lines are skipped.
 *
 *   config auth=0 password=1234 login=0 rate=500 fg=000000 bg=FFFFFF app=FFFFFF
 *   field <type> <c0> <c1> <c2> <c3> <c4> <c5> <c6> <c7> <value> "<title>" [<extended> ...]
 *
 * config (optional; each key optional, defaults as shown above except password, empty):
 *   auth      auth level the config reply sends: 0 full access, 1 read-only, 2 login needed
 *   password  the password a login must send
 *   login     auth level answered to a correct password; a wrong one answers 1 (read-only).
 *             The answered level is also what later config replies send.
 *   rate      poll rate in ms
 *   fg, bg, app  foreground, background and app colours, RRGGBB hex
 *
 * field: fields are numbered from 0 in file order; field 0 is the app title (its extended data).
 *   type      string, analog, button, digital, spacer, image, style, graph, series, colour,
 *             colour2 (the colour picker's second field) or joystick, or the number
 *             (ApplicationController.FIELD_TYPE_*)
 *   c0..c7    the 8 config bytes, two hex digits each
 *   value     the field's current value, 16 bits, decimal or 0x hex
 *   title     quoted text, sent 0-terminated after the config bytes; "" for none
 *   extended  the field's extended data: zero or more pieces, joined in order, each either quoted
 *             text (sent exactly as written, so add \0 where the app wants a terminated string)
 *             or bare hex bytes (e.g. 0A00 or CC6633)
 *
 * Quoted text takes the escapes \t \n \0 \\ \" and \xHH. StandInSP8100.load(Path) reads the
 * file as ISO-8859-1, so text goes to the app as the file's own bytes.
 */
package com.teldafen.teldafen_sp8100.stub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class FieldFile {
    private static final List<String> TYPES = Arrays.asList("invalid", "string", "analog", "button",
            "digital", "spacer", "image", "style", "graph", "series", "colour", "colour2", "joystick");

    static class Field {
        int type;
        byte[] config = new byte[8];
        int value;
        byte[] title;
        byte[] extended;
    }

    int auth = 0;
    String password = "";
    int login = 0;
    int rate = 500;
    int fg = 0x000000;
    int bg = 0xFFFFFF;
    int app = 0xFFFFFF;
    final List<Field> fields = new ArrayList<>();

    static FieldFile parse(Reader reader) throws IOException {
        FieldFile file = new FieldFile();
        BufferedReader in = new BufferedReader(reader);
        String line;
        int lineNo = 0;
        while ((line = in.readLine()) != null) {
            lineNo++;
            List<Object> t = tokens(line);
            if (t.isEmpty())
                continue;
            try {
                if ("config".equals(t.get(0))) {
                    for (Object o : t.subList(1, t.size()))
                        file.setKey(((String) o).split("=", 2));
                } else if ("field".equals(t.get(0))) {
                    file.fields.add(field(t));
                } else {
                    throw new IllegalArgumentException("unknown line");
                }
            } catch (RuntimeException e) {
                throw new IOException("field file line " + lineNo + ": " + e, e);
            }
        }
        return file;
    }

    private void setKey(String[] kv) {
        switch (kv[0]) {
            case "auth": auth = Integer.parseInt(kv[1]); break;
            case "password": password = kv[1]; break;
            case "login": login = Integer.parseInt(kv[1]); break;
            case "rate": rate = Integer.parseInt(kv[1]); break;
            case "fg": fg = Integer.parseInt(kv[1], 16); break;
            case "bg": bg = Integer.parseInt(kv[1], 16); break;
            case "app": app = Integer.parseInt(kv[1], 16); break;
            default: throw new IllegalArgumentException("unknown key " + kv[0]);
        }
    }

    private static Field field(List<Object> t) {
        Field f = new Field();
        String type = (String) t.get(1);
        f.type = TYPES.contains(type) ? TYPES.indexOf(type) : Integer.parseInt(type);
        for (int i = 0; i < 8; i++)
            f.config[i] = (byte) Integer.parseInt((String) t.get(2 + i), 16);
        f.value = Integer.decode((String) t.get(10)) & 0xFFFF;
        f.title = (byte[]) t.get(11);
        ByteArrayOutputStream ext = new ByteArrayOutputStream();
        for (Object o : t.subList(12, t.size()))
            ext.writeBytes(o instanceof byte[] ? (byte[]) o : hex((String) o));
        f.extended = ext.toByteArray();
        return f;
    }

    private static byte[] hex(String s) {
        if (s.length() % 2 != 0)
            throw new IllegalArgumentException("odd hex " + s);
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Splits a line into bare words (String) and quoted texts (byte[], escapes decoded). */
    private static List<Object> tokens(String line) {
        List<Object> out = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '#')
                break;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // An unterminated quote runs off the line and throws.
                for (i++; (c = line.charAt(i)) != '"'; i++) {
                    if (c == '\\') {
                        c = line.charAt(++i);
                        if (c == 't') c = '\t';
                        else if (c == 'n') c = '\n';
                        else if (c == '0') c = 0;
                        else if (c == 'x') {
                            c = (char) Integer.parseInt(line.substring(i + 1, i + 3), 16);
                            i += 2;
                        }
                    }
                    b.write(c);
                }
                i++;
                out.add(b.toByteArray());
            } else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i)) && line.charAt(i) != '#')
                    i++;
                out.add(line.substring(start, i));
            }
        }
        return out;
    }
}
