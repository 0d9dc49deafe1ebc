// Stand-in for Forge's @Mod, not the real annotation.
package net.minecraftforge.fml.common;

import net.minecraftforge.api.distmarker.Dist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        /**
         * Every element is required here; Forge gives each a default.
         */
        String modid();

        Dist[] value();

        Bus bus();

        enum Bus {
            MOD,
            FORGE
        }
    }
}
