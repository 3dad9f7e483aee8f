package dev.valralin.compat.mixin;

import com.ldtteam.blockui.views.BOWindow;
import com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView;

import dev.valralin.client.recipes.CatalogRecipeList;
import dev.valralin.recipes.RecipeCatalogConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When the recipe catalog is enabled, the crafting module opens the catalog recipe list in place
 * of its own window.
 */
@Mixin(value = CraftingModuleView.class, remap = false)
public abstract class CraftingCatalogWindowMixin {
    @Inject(method = "getWindow", at = @At("HEAD"), cancellable = true)
    private void valraLin$catalog(final CallbackInfoReturnable<BOWindow> cir) {
        // The setting is read each time the window is requested, so a change applies on the next
        // open.
        if (RecipeCatalogConfig.ENABLED.get()) {
            // The view is passed so the catalog list shows this module's recipes.
            cir.setReturnValue(new CatalogRecipeList((CraftingModuleView) (Object) this));
        }
    }
}
