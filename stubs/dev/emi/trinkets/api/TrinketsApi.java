// Stand-in for the Trinkets mod's API, not the real one: each entity holds one group of nine
// accessory slots that a host can fill. The classes are public, as the project reaches them by
// reflection.
package dev.emi.trinkets.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

public final class TrinketsApi {
    private static final Map<LivingEntity, TrinketComponent> COMPONENTS = new WeakHashMap<>();

    private TrinketsApi() {
    }

    public static Optional<TrinketComponent> getTrinketComponent(LivingEntity entity) {
        return Optional.of(COMPONENTS.computeIfAbsent(entity, ignored -> new TrinketComponent()));
    }

    public static final class TrinketComponent {
        private final Map<String, Map<String, TrinketInventory>> inventory = new LinkedHashMap<>();

        private TrinketComponent() {
            this.inventory.put("accessory", new LinkedHashMap<>(Map.of("slot", new TrinketInventory(9))));
        }

        /** Slot groups by name, each holding its slot types' inventories by name. */
        public Map<String, Map<String, TrinketInventory>> getInventory() {
            return this.inventory;
        }
    }

    public static final class TrinketInventory {
        private final ItemStack[] stacks;

        private TrinketInventory(int size) {
            this.stacks = new ItemStack[size];
            Arrays.fill(this.stacks, ItemStack.EMPTY);
        }

        public int size() {
            return this.stacks.length;
        }

        public ItemStack getStack(int slot) {
            return this.stacks[slot];
        }

        public void setStack(int slot, ItemStack stack) {
            this.stacks[slot] = stack;
        }
    }
}
