// Stand-in for the Paper server API (not the real server): only the members MaanAuth calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;

public class FireworkMeta {
    private final List<FireworkEffect> effects = new ArrayList<>();
    private int power = 1;

    public void addEffect(FireworkEffect effect) { effects.add(effect); }
    public void setPower(int power) { this.power = power; }

    @Override
    public String toString() { return effects + " power " + power; }
}
