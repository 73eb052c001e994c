/*
 * Client-only entry point; onInitializeClient is empty, so client startup does nothing here.
 */
package su.zalrifen.veila.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class VeilaClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {

	}
}
