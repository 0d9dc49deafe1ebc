// Stand-in for the game's LivingEntity (Minecraft), not the real class.
package net.minecraft.world.entity;

public abstract class LivingEntity {
    protected float health = 20.0f;

    public float getHealth() {
        return this.health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isDeadOrDying() {
        return this.health <= 0.0f;
    }
}
