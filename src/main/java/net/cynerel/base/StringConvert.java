package net.cynerel.base;

/**
 * Folds hiragana into katakana so that a search matches either script.
 */
public class StringConvert {
    public static String hiraganaToKatakana(String text) {
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            // ぁ (U+3041) to ゖ (U+3096) sit 0x60 below their katakana.
            if (c >= '\u3041' && c <= '\u3096') {
                sb.setCharAt(i, (char) (c + 0x60));
            }
        }
        return sb.toString();
    }
}
