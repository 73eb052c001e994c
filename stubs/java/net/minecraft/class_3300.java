package net.minecraft;

import java.net.URL;
import java.util.Optional;

/** Stand-in for the game's resource manager: resources read from the class path under assets/NAMESPACE/. */
public final class class_3300 {
    public Optional<class_3298> method_14486(class_2960 id) {
        URL url = ClassLoader.getSystemResource("assets/" + id.namespace() + "/" + id.path());
        return Optional.ofNullable(url).map(class_3298::new);
    }
}
