// Stand-in for the Paper server API (not the real server): only the members MaanAuth calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    public enum Type { BALL }

    private final List<Color> colors = new ArrayList<>();
    private final List<Color> fades = new ArrayList<>();
    private Type type = Type.BALL;
    private boolean trail;

    public static Builder builder() { return new FireworkEffect().new Builder(); }

    @Override
    public String toString() {
        return type + " " + colors + " fading to " + fades + (trail ? " with trail" : "");
    }

    public final class Builder {
        public Builder withColor(Color... c) { colors.addAll(List.of(c)); return this; }
        public Builder withFade(Color... c) { fades.addAll(List.of(c)); return this; }
        public Builder with(Type t) { type = t; return this; }
        public Builder trail(boolean t) { trail = t; return this; }
        /**
         * Returns the one effect the builder edits; Paper makes a new effect and rejects one
         * without colours.
         */
        public FireworkEffect build() { return FireworkEffect.this; }
    }
}
