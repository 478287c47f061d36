package com.calvitro.codec.transform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Lexical parser. This class implements basic methods in support of lexical
 * parsing of input files.
 */
public class TextUtil {
    private static int scrambleSeedA = 52845;

    private static int scrambleSeedB = 22719;

    public static StringBuffer errorLog = new StringBuffer("");

    /**
     * Clears txt, then copies plain text into it until a directive starting with '@' or ':' is
     * found. It then returns the directive's name and removes everything through the name from
     * input. Double-quoted text is copied without its quotes, and '@' or ':' inside it is literal.
     * Returns null, with input unchanged, when no directive is completed.
     */
    public static String parseDirective(StringBuffer input, StringBuffer txt) {
        if (input == null) {
            return null;
        }
        int state = 0;
        int i = 0;

        int len = input.length();

        /*
		 * state 0 - copying char state 1 - taking directive name state 2 -
		 * taking ":" directive name "state 3 - taking text "
         */
        StringBuffer token = new StringBuffer();
        txt.setLength(0);
        int textstart = 0;
        while (i < len) {
            char ch = input.charAt(i);

            switch (state) {
                case 0:
                    // check for break characters
                    if (ch == '@' || ch == ':') {
                        state = 1;
                        token.setLength(0);
                    } else if (ch == '"') {
                        textstart = txt.length();
                        state = 3;
                    } else {
                        txt.append(ch);
                    }

                    break;

                case 1:
                    if (ch == '"') {
                        state = 2;
                    } else if (Character.isLetterOrDigit(ch) || ch == '_') {
                        token.append(ch);
                    } else {
                        // The terminating character stays in input, so the next call sees it
                        // first.
                        dropPrefix(input, i);
                        return token.toString();
                    }

                    break;

                case 2:
                    if (ch == '"') {
                        // A quoted name such as @"a b" ends at its closing quote, which is dropped
                        // together with the name.
                        dropPrefix(input, i + 1);
                        return token.toString();
                    } else {
                        token.append(ch);
                    }

                    break;

                case 3:
                    if (ch == '"') {
                        // an empty quoted pair yields a literal quote
                        if (textstart == txt.length()) {
                            txt.append('"');
                        }

                        state = 0;
                    } else {
                        txt.append(ch);
                    }

                    break;
            }

            i++;
        }

        if (state == 1) {
            // end of directive
            dropPrefix(input, len);
            return token.toString();
        }

        if (state == 3) {
            // An unclosed quoted run gets its opening quote back, so ab"cd stays ab"cd in txt.
            txt.insert(textstart, '"');
        }

        return null;
    }

    // drop prefix chars from input
    public static void dropPrefix(StringBuffer input, int count) {
        String s = input.toString();
        // count must lie between 0 and the length. Otherwise substring throws
        // StringIndexOutOfBoundsException and input is left unchanged.
        s = s.substring(count);
        input.setLength(0);

        int len = s.length();

        for (int i = 0; i < len; i++) {
            input.append(s.charAt(i));
        }
    }

    // return tokens in string
    public static Vector splitTokens(String s) {
        Vector tokens = new Vector(10);

        if (s == null || s.trim().length() == 0) {
            return tokens;
        }

        int state = 0;
        StringBuffer tok = new StringBuffer();

        int len = s.length();

        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);

            switch (state) {
                case 0:
                    // check for break characters
                    if (ch == '@' || ch == ':') {
                        state = 1;
                        tok.setLength(0);
                    } else if (ch == '\'') {
                        // Text between single quotes is skipped, so an '@' inside it starts no
                        // directive.
                        state = 3;
                    }

                    break;

                case 1:
                    if (ch == '"') {
                        state = 2;
                    } else if (Character.isLetterOrDigit(ch) || ch == '_') {
                        tok.append(ch);
                    } else {
                        state = 0;
                        tokens.addElement(tok.toString());
                        // Stepping back lets the terminator start the next directive, so "@a@b"
                        // yields "a" and "b".
                        i--; // reread this char
                    }

                    break;

                case 2:
                    if (ch == '"') {
                        state = 0;
                        tokens.addElement(tok.toString());
                    } else {
                        tok.append(ch);
                    }

                    break;

                case 3:
                    if (ch == '\'') {
                        state = 0;
                    }

                    break;
            }
        }

        // A name still open at the end is kept, even an unclosed quoted one. A pending
        // single-quoted run adds nothing.
        if (state != 0 && state != 3) {
            tokens.addElement(tok.toString());
        }

        return tokens;
    }

    /**
     * reads a file into a byte array.
     *
     * @param fileName String - the name of the file.
     */
    public static byte[] readFileBytes(String fileName) throws IOException {
        File fil = new File(fileName);
        long len = fil.length();
        byte[] buff = new byte[(int) len];
        FileInputStream fis = new FileInputStream(fil);
        // The whole file is read with one call. Getting fewer bytes than the file length raises an
        // IOException.
        int rc = fis.read(buff);

        if (rc != len) {
            throw new IOException("Only read " + rc + " of " + len + " for "
                    + fil);
        }

        fis.close();
        return buff;
    }

    /**
     * writes bytes to a file.
     *
     * @param fileName String - the name of the file
     * @param b1 byte[] - the array of bytes to be written.
     */
    public static void writeFileBytes(String fileName, byte[] b1)
            throws IOException {
        FileOutputStream fos = new FileOutputStream(fileName);
        fos.write(b1);
        fos.close();
    }

    /**
     * exclusive or with key.
     *
     * @param key int
     * @return byte[]
     * @param vec byte[]
     */
    public static byte[] xorWithKey(byte[] vec, int key) {
        long len = vec.length;
        byte[] keyWord = new byte[(int) len];

        try {
            short xorKey = new Integer(key).shortValue();

            for (int i = 0; i < len; i++) {
                byte b1 = vec[i];
                // Only bits 8 to 15 of key take part. The short's arithmetic shift moves them into
                // the low byte, and the byte XOR keeps just that byte. For key 0x1234 every byte
                // is XORed with 0x12, and applying the method twice restores vec.
                int b2 = xorKey >> 8;
                b1 ^= b2;
                keyWord[i] = b1;
            }

            return keyWord;
        } catch (Exception ex) {
            System.out.println(ex);
        }

        return keyWord;
    }

    /**
     * replace all occurrences of a string in a string with another string.
     *
     * @param text String - the text
     * @param sch String - string to be searched for
     * @param re String - replacement string
     * @return the processed text string
     */
    public static String replaceAll(String text, String sch, String re) {
        int len = text.length();
        StringBuffer buff = new StringBuffer(len * 4);

        while (true) {
            int pos = text.indexOf(sch);

            if (pos < 0) {
                break;
            }

            buff.append(text.substring(0, pos));
            buff.append(re);
            // Scanning resumes after the inserted replacement, so re may contain sch:
            // replaceAll("aa", "a", "ab") gives "abab". sch must not be empty, since indexOf then
            // matches at 0 and text never shrinks.
            text = text.substring(pos + sch.length());
        }

        buff.append(text); // last bit.
        return buff.toString();
    }

    /**
     * escape XML escape characters (ampersand, double quote, less than,
     * greater than, apostrophe).
     *
     * @param s String - the string to be escaped.
     * @return the escaped string.
     */
    public static String escapeXml(String s) {
        if (s == null) {
            return null;
        }

        // Ampersands are replaced first so the entities added by later replacements are not
        // escaped again. "<" becomes "&lt;", not "&amp;lt;".
        s = replaceAll(s, "&", "&amp;");
        s = replaceAll(s, "\"", "&quot;");
        s = replaceAll(s, "<", "&lt;");
        s = replaceAll(s, ">", "&gt;");
        s = replaceAll(s, "'", "&apos;");
        return s;
    }

    /**
     * this method finds charset conversion for your convenence and it return
     * changed coding String.
     *
     * @param s String - the text
     * @param olecoding String - the charset to encode the text with
     * @param newcoding String - the charset to decode the bytes with
     * @return String
     */
    public static String CodeTran(String s, String olecoding, String newcoding) {
        if (s == null) {
            return s;
        }

        if (olecoding == null) {
            return s;
        }
        if (newcoding == null) {
            return s;
        }

        try {
            // An unsupported charset or any other failure returns s unchanged and appends a note
            // to the shared errorLog.
            byte bs[] = s.getBytes(olecoding);
            return new String(bs, newcoding);
        } catch (Exception e) {
            errorLog.append("    coding switch error    ");
            return s;
        }
    }
}
