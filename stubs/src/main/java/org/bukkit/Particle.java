// Stand-in for the Bukkit API (no registry here serves it): particle types and the data each needs.
package org.bukkit;

public enum Particle {
    FLAME, ELECTRIC_SPARK, EXPLOSION, FIREWORK, HAPPY_VILLAGER, HEART, DUST(Color.class);

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }
}
