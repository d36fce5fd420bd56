/*
 * Static helpers for JSON text that share no state. decodeUnicode undoes backslash escapes,
 * formatJson adds line breaks and tab indentation, and sortJSONObject rebuilds an object with its
 * top-level keys in sorted order.
 */
package com.garnelin.request.utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsonUtil {
    public static String decodeUnicode(String theString) {
        char aChar;
        int len = theString.length();
        StringBuilder outBuffer = new StringBuilder(len);
        for (int x = 0; x < len; ) {
            aChar = theString.charAt(x++);
            if (aChar == '\\') {
                aChar = theString.charAt(x++);
                if (aChar == 'u') {
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        aChar = theString.charAt(x++);
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        "Malformed   \\uxxxx   encoding.");
                        }
                    }
                    outBuffer.append((char) value);
                } else {
                    // Only t, r, n and f become control characters; any other escaped character,
                    // such as a quote, a backslash or b, is kept without its backslash.
                    if (aChar == 't') {
                        aChar = '\t';
                    } else if (aChar == 'r') {
                        aChar = '\r';
                    } else if (aChar == 'n') {
                        aChar = '\n';
                    } else if (aChar == 'f') {
                        aChar = '\f';
                    }
                    outBuffer.append(aChar);
                }
            } else {
                outBuffer.append(aChar);
            }
        }
        return outBuffer.toString();
    }

    // Breaks lines and indents with tabs at braces, brackets and commas outside string values
    public static String formatJson(String jsonString) {
        // Quoted strings are copied as they are, so {"m":"a,b"} keeps "a,b" whole.
        // Example: {"a":1} becomes "{", newline, tab, "a":1, newline, "}".
        if (jsonString== null || jsonString.isEmpty()) return "";
        StringBuilder formattedJson = new StringBuilder();
        int indentLevel = 0;
        char previousChar = 0;
        boolean inString = false;
        for (int i = 0; i < jsonString.length(); i++) {
            char currentChar = jsonString.charAt(i);

            // Inside a string every character is copied with no line breaks, and a quote right
            // after an unescaped backslash doesn't close it.
            if (inString || currentChar == '"') {
                formattedJson.append(currentChar);
                if (currentChar == '"' && previousChar != '\\') {
                    inString = !inString;
                }
                // An escaped backslash escapes nothing after it.
                previousChar = (previousChar == '\\' && currentChar == '\\') ? 0 : currentChar;
                continue;
            }

            switch (currentChar) {
                // An empty {} comes out as "{", newline, tab, newline, "}", since the indent is
                // written before the closer is seen.
                case '{':
                case '[':
                    formattedJson.append(currentChar);
                    formattedJson.append('\n');
                    indentLevel++;
                    for (int j = 0; j < indentLevel; j++) {
                        formattedJson.append('\t');
                    }
                    break;
                case '}':
                // An unmatched closer drives indentLevel negative, and the loop then writes no
                // tabs.
                case ']':
                    formattedJson.append('\n');
                    indentLevel--;
                    for (int j = 0; j < indentLevel; j++) {
                        formattedJson.append('\t');
                    }
                    formattedJson.append(currentChar);
                    break;
                case ',':
                    formattedJson.append(currentChar);
                    // Outside strings, a comma right after a backslash stays on the same line.
                    if (previousChar != '\\') {
                        formattedJson.append('\n');
                        for (int j = 0; j < indentLevel; j++) {
                            formattedJson.append('\t');
                        }
                    }
                    break;
                // Spaces and newlines outside strings are copied as given, so input that is
                // already formatted keeps them beside the added ones.
                default:
                    formattedJson.append(currentChar);
                    break;
            }
            previousChar = currentChar;
        }
        return formattedJson.toString();
    }
    
    /**
     * Only top-level keys are reordered, with nested values put back unsorted. String.compareTo
     * orders keys by character code and case-sensitively, so "B" precedes "a".
     */
    public static JSONObject sortJSONObject(JSONObject originalJson) {
        try {
            Iterator<String> keys = originalJson.keys();
            ArrayList<Map.Entry<String, Object>> entryList = new ArrayList<>();

            while (keys.hasNext()) {
                String key = keys.next();
                Object value = originalJson.get(key);
                entryList.add(new AbstractMap.SimpleEntry<>(key, value));
            }

            Collections.sort(entryList, Map.Entry.comparingByKey());

            JSONObject sortedJson = new JSONObject();
            for (Map.Entry<String, Object> entry : entryList) {
                sortedJson.put(entry.getKey(), entry.getValue());
            }
            return sortedJson;
        } catch (Exception e) {
            // On any failure, including a null argument throwing at keys(), the original object is
            // returned, which is null for null input.
            Logger.error(e);
        }
        return originalJson;
    }
}
