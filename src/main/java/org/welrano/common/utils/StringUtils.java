package org.welrano.common.utils;

public class StringUtils {

    /**
     * @return whether the text is null, empty or only white space
     */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * Replaces {0}, {1}, ... in the pattern by the text of the matching argument.
     */
    public static String format(String pattern, Object... args) {
        String result = pattern;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
