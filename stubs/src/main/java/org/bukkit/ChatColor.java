// Stand-in for the Paper API (stubs/), not Paper itself: only what SmartServerResourceManager and the stand-in server call.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GRAY('7'), GREEN('a'), RED('c'), WHITE('f'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }

    public static String stripColor(String input) {
        return input.replaceAll("\u00A7[0-9a-fk-or]", "");
    }
}
