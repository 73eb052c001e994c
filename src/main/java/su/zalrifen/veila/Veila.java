/*
 * Mod entry point whose initialization hook runs no code.
 */
package su.zalrifen.veila;

import net.fabricmc.api.ModInitializer;

public class Veila implements ModInitializer {
	@Override
	public void onInitialize() {

	}
}
