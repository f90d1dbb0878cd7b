package tc.isd.services;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Turns '&' colour and format codes into the section sign form that the server sends to clients.
 */
public final class TextFormatter {
    private static final Pattern COLOR_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private final boolean colorsEnabled;

    /**
     * With colors disabled, text is returned as written.
     */
    public TextFormatter(boolean colorsEnabled) {
        this.colorsEnabled = colorsEnabled;
    }

    /**
     * Null becomes an empty string. An '&' that is not followed by a code is left as it is.
     */
    public String color(String text) {
        if (text == null) {
            return "";
        }
        if (!colorsEnabled) {
            return text;
        }
        return COLOR_CODE.matcher(text).replaceAll(match -> "\u00a7" + match.group(1).toLowerCase(Locale.ROOT));
    }
}
