// Stand-in for the Bukkit API (no registry here serves it): the named colours that fireworks use.
package org.bukkit;

public final class Color {
    public static final Color RED = new Color("RED");
    public static final Color BLUE = new Color("BLUE");
    public static final Color GREEN = new Color("GREEN");
    public static final Color YELLOW = new Color("YELLOW");
    public static final Color PURPLE = new Color("PURPLE");
    public static final Color ORANGE = new Color("ORANGE");
    public static final Color WHITE = new Color("WHITE");

    private final String name;

    private Color(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
