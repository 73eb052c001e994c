package su.zalrifen.veila.client.simulation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Smooth, seeded 2D value noise in about -1..1: the same seed and point always give the same value.
 */
@Environment(EnvType.CLIENT)
public final class SimpleNoiseSampler {

    private final long seed;

    public SimpleNoiseSampler(long seed) {
        this.seed = seed;
    }

    public double sample(double x, double y) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        double fx = fade(x - x0);
        double fy = fade(y - y0);

        double bottom = lerp(lattice(x0, y0), lattice(x0 + 1, y0), fx);
        double top = lerp(lattice(x0, y0 + 1), lattice(x0 + 1, y0 + 1), fx);
        return lerp(bottom, top, fy);
    }

    /** A value in -1..1 for each lattice point, hashed from the seed and the point. */
    private double lattice(int x, int y) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (y * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-52 - 1.0;
    }

    private static double fade(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
