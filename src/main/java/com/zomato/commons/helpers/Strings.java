/*
 * Static text helpers cover URL decoding, null-or-blank checks, truncation, random strings,
 * HTML-to-plain-text conversion that keeps line breaks, and width-based wrapping. getStringPerLine
 * splits a message into the lines a Paint of a given width would draw. getTextViewLineCount counts
 * those lines, and getThresholdLength walks them to find how much of a message fits in a line
 * limit with a suffix appended. getEllipsizeAddedTruncatedString feeds its shortened text through
 * unescapeHtml, which relies on the blank-line and newline patterns.
 */
package com.zomato.commons.helpers;

import android.graphics.Paint;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.zomato.commons.network.NetworkConfigHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Strings {
    public static final String ELLIPSIZE = "...";
    /**
     * Matches a run of spaces and line breaks holding at least two break characters, such as "\n
     * \n", which is an empty line between pieces of text.
     */
    public static final Pattern blankLinesPattern = Pattern.compile("[ ]*[\r\n]+[ \r\n]*[\r\n]+[ ]*");
    /**
     * Every construction throws, so the class is used only through its static members.
     */
    public Strings() {
        throw new AssertionError("No instances.");
    }

    @Deprecated
    public static boolean isNullOrEmpty(CharSequence input) {
        // Whitespace-only input counts as empty: "  " gives true.
        return input == null || input.toString().trim().isEmpty();
    }

    public static String decodeString(String encoded) {
        String unescaped = encoded;

        try {
            // Decodes percent escapes and turns '+' into a space, so "a%20b+c" becomes "a b c";
            // malformed input such as a lone '%' is logged and the original string is returned.
            unescaped = URLDecoder.decode(encoded, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(new StringDecodingException("Could not decode " + encoded, e));
        }

        return unescaped;
    }

    public static String valueOrDefault(String value, String def) {
        return isNullOrEmpty(value) ? def : value;
    }

    /**
     * No ellipsis is added, and a length at or above the string's length returns it unchanged.
     */
    public static String truncateAt(String str, int length) {
        if (str.length() > length)
            return str.substring(0, length);
        else
            return str;
    }

    public static String unescapeHtml(String input) {
        try {
            if (isNullOrEmpty(input)) return "";
            // Blank-line runs are replaced first, so the single-newline pass sees only lone
            // breaks: "a\n\n b" becomes "a<br/><br/>b" and "a\nb" becomes "a<br/>b"; without this,
            // Html.fromHtml would collapse the raw newlines into spaces.
            Matcher blankLinesMatcher = blankLinesPattern.matcher(input);
            String blankFormattedInput = blankLinesMatcher.replaceAll("<br/><br/>");
            Matcher newLinesMatcher = newLinePattern.matcher(blankFormattedInput);
            String newLineFormattedInput = newLinesMatcher.replaceAll("<br/>");
            return Html.fromHtml(newLineFormattedInput).toString();
        } catch (Throwable t) {
            // Any failure, including one during HTML parsing, is printed and yields an empty
            // string.
            t.printStackTrace();
            return "";
        }
    }

    public static final Random random = new Random();
    public static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static String randomString(int length) {
        return randomStringWithCharSet(length, ALPHANUMERIC);
    }

    /**
     * Each character is drawn independently and uniformly from charSet, so repeats occur; length 0
     * gives "", and a positive length with an empty charSet throws because nextInt(0) is illegal.
     */
    public static String randomStringWithCharSet(int length, String charSet) {
        int numChars = charSet.length();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(charSet.charAt(random.nextInt(numChars)));
        return sb.toString();
    }

    /**
     * A null or blank text gives just "*", and " Name " becomes "Name*".
     */
    public static String getAstrixAppendedString(String text){
        String asterisk = "*";
        SpannableStringBuilder str = new SpannableStringBuilder();
        if(!Strings.isNullOrEmpty(text)){
            str.append(text.trim());
        }
        str.append(asterisk);
        return str.toString();
    }

    public static class StringDecodingException extends Exception {
        public StringDecodingException(String message, Exception originalCause) {
            super(message, originalCause);
        }
    }

    /**
     * Absorbs the spaces around a single line break, so each break becomes one <br/> with no
     * leftover spaces.
     */
    public static final Pattern newLinePattern = Pattern.compile("[ ]*[\r\n]+[ ]*");
    public static final Pattern whitespacePattern = Pattern.compile("[\r\n ]+");

    public static String getEllipsizeAddedTruncatedString(String input, int maxLength) {
        if (input == null) {
            return "";
        }

        String stringText = input;
        // Whitespace is collapsed before measuring: "Hello\n\nworld" with maxLength 5 becomes
        // "Hello world", which is longer than 5 and is cut to "Hello...". The check uses the
        // trimmed length but the cut uses the untrimmed text, so a leading space counts toward
        // maxLength.
        Matcher matcher = whitespacePattern.matcher(stringText);
        stringText = matcher.replaceAll(" ");

        if(stringText.trim().length() > maxLength) {
            stringText = stringText.substring(0, maxLength)+ELLIPSIZE;
        }

        // HTML entities are decoded and tags dropped only after the cut, so the returned text can
        // be shorter than maxLength plus the ellipsis.
        return Strings.unescapeHtml(stringText);
    }

    /**
     * Returns null for a null set and "" for an empty one; element order follows the set's
     * iterator.
     */
    public static String join(Set<String> s, String delimiter) {
        if (s == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        Iterator<String> iter = s.iterator();
        if (iter.hasNext()) {
            builder.append(iter.next());
        }
        while (iter.hasNext()) {
            builder.append(delimiter).append(iter.next());
        }
        return builder.toString();
    }

    public static int getTextViewLineCount(String message, float width, Paint paint) {
        List<String> stringPerLineList = getStringPerLine(message, width, paint);
        return stringPerLineList.size();

    }

    /**
     * Greedy wrap: words, split on single whitespace characters, are added to the current line
     * while the joined line measures strictly less than width, and the word that reaches width
     * starts the next line. If width fits "aa bb" but not "aa bb cc", that text gives ["aa bb",
     * "cc"]. Consecutive spaces produce empty words, which are kept and add extra spaces when
     * joined.
     */
    public static ArrayList<String> getStringPerLine(String message, float width, Paint paint){
        ArrayList<String> lines = new ArrayList<>();
        ArrayList<String> wordsPerLine = new ArrayList<>();
        if (TextUtils.isEmpty(message))return lines;
        String[] messageArray = message.split("\\s");
        for (String word : messageArray) {
            if (paint.measureText(word) < width) {
                wordsPerLine.add(word);
                if (paint.measureText(TextUtils.join(" ", wordsPerLine)) >= width) {
                    wordsPerLine.remove(wordsPerLine.size()-1);
                    lines.add(TextUtils.join(" ", wordsPerLine));
                    wordsPerLine.clear();
                    wordsPerLine.add(word);
                }
            } else if (TextUtils.isEmpty(word) || (paint.measureText(word) <= width)) {
                List<String> linesPerWord = Arrays.asList(word);
                for (String line : linesPerWord) {
                    wordsPerLine.add(line);
                    if (paint.measureText(TextUtils.join(" ", wordsPerLine)) >= width) {
                        wordsPerLine.remove(wordsPerLine.size()-1);
                        lines.add(TextUtils.join(" ", wordsPerLine));
                        wordsPerLine.clear();
                        wordsPerLine.add(line);
                    }
                }
            } else {
                // Word is wider than a line: break it into pieces that fit
                int j = 0;
                // temp grows one character at a time from j; when it reaches width, the piece
                // without its last character is emitted and j restarts at that character, and the
                // tail is emitted at the word's end. Each piece is then placed with the same
                // greedy rule.
                List<String> allLines = new ArrayList<>();
                for (int i = 1; i <= word.length(); i++) {
                    String temp = word.substring(j, i);
                    if (paint.measureText(temp) >= width) {
                        allLines.add(word.substring(j, i-1));
                        j = i - 1;
                    }
                    if (i == word.length()) {
                        allLines.add(word.substring(j, i));
                    }
                }
                for (String line : allLines) {
                    wordsPerLine.add(line);
                    if (paint.measureText(TextUtils.join(" ", wordsPerLine)) >= width) {
                        wordsPerLine.remove(wordsPerLine.size()-1);
                        lines.add(TextUtils.join(" ", wordsPerLine));
                        wordsPerLine.clear();
                        wordsPerLine.add(line);
                    }
                }
            }
        }
        // Flushes the last partial line, which the loop never emits by itself.
        if (!wordsPerLine.isEmpty()) {
            lines.add(TextUtils.join(" ", wordsPerLine));
        }
        return lines;
    }

    /**
     * Removes all \n characters and trims the message
     *
     * @return trimmed message string
     */
    public static String trimNewLines(String message) {
        // Only "\n" is removed, not "\r", and lines are joined with no space: "a\nb" becomes "ab".
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        return message.replaceAll("\n", "").trim();
    }

    /**
     * Replaces tabs with spaces and trims the message
     *
     * @return trimmed message string
     */
    public static String trimTabs(String message) {
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        return message.replaceAll("\t", " ").trim();
    }
    public static boolean isNumeric(String stringToCheck) {
        // Accepts an optional leading minus followed by one or more digits, so "-42" is true while
        // "+4", "4.2" and "" are false; a null argument throws NullPointerException.
        return stringToCheck.matches("-?\\d+");
    }

    /**
     * Returns the number of characters of the message that fit in maxLines,
     * leaving room for appendText and readMore on the last line.
     */
    public static int getThresholdLength(String message, int maxLines, String appendText, CharSequence readMore, float width, Paint paint) {
        if (TextUtils.isEmpty(message)) {
            return 0;
        }
        // Explicit newlines always end a line, so each part is wrapped on its own and its lines
        // count toward maxLines.
        String[] messageArray = Pattern.compile("\n").split(message);
        int totalCharacterCount = 0;
        int currentLineCount = 0;
        int totalExtraCharacterCount = 0;
        String textToAppend = appendText + readMore;
        for (int j = 0; j < messageArray.length; j++) {
            String messagePart = messageArray[j];
            List<String> stringPartPerLineList = getStringPerLine(messagePart, width, paint);
            for (int i = 0; i < stringPartPerLineList.size(); i++) {
                String stringPerLine = stringPartPerLineList.get(i);
                currentLineCount++;
                totalCharacterCount += stringPerLine.length();

                // At the limit line, if text remains, the suffix is appended and the one-line
                // recursive call finds how many characters of the combination fit; the overflow is
                // subtracted to leave room for the suffix. If this is the message's final line,
                // everything fits and the full length is returned. A maxLines of 0 or less is
                // never reached, so the full length comes back.
                if (currentLineCount == maxLines) {
                    if (i != stringPartPerLineList.size() - 1 || j != messageArray.length - 1) {
                        if (textToAppend.length() > 0) {
                            stringPerLine += textToAppend;
                            int thresholdLength = getThresholdLength(stringPerLine, 1, "", "", width, paint);
                            totalCharacterCount -= Math.max(0, stringPerLine.length() - thresholdLength);
                        }
                        totalCharacterCount += (totalExtraCharacterCount);
                        return  totalCharacterCount;
                    }
                    return message.length();
                } else {
                    // Each earlier line adds one character for the newline or space dropped
                    // between it and the next. With wide enough lines, "aaaa\nbbbb\ncccc",
                    // maxLines 2 and an empty suffix give 4 + 4 + 1 = 9, the length of
                    // "aaaa\nbbbb".
                    totalExtraCharacterCount +=1;
                }
            }
        }
        return message.length();
    }
}
