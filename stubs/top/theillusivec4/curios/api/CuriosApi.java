// Stand-in for the Curios mod's API, not the real one: each entity holds one curio type of nine
// slots that a host can fill. The classes are public, as the project reaches them by reflection.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

public final class CuriosApi {
    private static final Map<LivingEntity, CuriosItemHandler> HANDLERS = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static Optional<CuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.of(HANDLERS.computeIfAbsent(entity, ignored -> new CuriosItemHandler()));
    }

    public static final class CuriosItemHandler {
        private final Map<String, CurioStacksHandler> curios = new LinkedHashMap<>();

        private CuriosItemHandler() {
            this.curios.put("curio", new CurioStacksHandler(9));
        }

        /** The stacks handler of each curio type, by its name. */
        public Map<String, CurioStacksHandler> getCurios() {
            return this.curios;
        }
    }

    public static final class CurioStacksHandler {
        private final DynamicStackHandler stacks;

        private CurioStacksHandler(int slots) {
            this.stacks = new DynamicStackHandler(slots);
        }

        public DynamicStackHandler getStacks() {
            return this.stacks;
        }
    }

    public static final class DynamicStackHandler {
        private final ItemStack[] stacks;

        private DynamicStackHandler(int slots) {
            this.stacks = new ItemStack[slots];
            Arrays.fill(this.stacks, ItemStack.EMPTY);
        }

        public int getSlots() {
            return this.stacks.length;
        }

        public ItemStack getStackInSlot(int slot) {
            return this.stacks[slot];
        }

        public void setStackInSlot(int slot, ItemStack stack) {
            this.stacks[slot] = stack;
        }
    }
}
