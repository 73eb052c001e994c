/*
 * Runs the fog simulation as a sequence of steps, starting one every 0.3 s and spreading each
 * step's layers over several frames. update() is meant to be called once per frame after init():
 * it measures frame times, starts a step when the interval has passed and none is running, and
 * then hands the next slice of layers to FogSimulationShader.simulateRange. When the slice reaches
 * FogWorldVolume.SIZE_Z, the density textures are swapped and the swap time is stored, which
 * getFogInterpolationAlpha uses to blend the previous and current textures. All state is static
 * and shared across these calls, and none of it is guarded for use from several threads.
 */
package su.zalrifen.veila.client.simulation;

import java.util.ArrayDeque;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Main manager for 3D fog simulation.
 * <p>
 * Шаг симуляции запускается каждые 0.3 секунды и распределяется по кадрам
 * порциями слоёв:
 * <ul>
 *   <li>Число слоёв на кадр ограничено бюджетом по времени кадра и оставшимся временем шага</li>
 *   <li>После обработки всех слоёв текстуры плотности меняются местами</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class FogSimulationManager {

    /**
     * update() does nothing until init() has set this.
     */
    private static boolean initialized = false;
    private static long lastSimulationTime = 0;
    
    // Время swap'а для interpolation
    private static long lastSwapTimeNs = 0;

    // Ровно 0.3 с между шагами симуляции.
    private static final long SIMULATION_INTERVAL_NS = 300_000_000L; // 0.3 с
    
    // Target duration for one full simulation step: 0.3s
    private static final long TARGET_STEP_DURATION_NS = 300_000_000L; 

    // Размер окна, по которому усредняется частота кадров.
    private static final long FRAME_TIME_WINDOW_NS = 100_000_000L; // 100 мс

    // Window for completed step statistics.
    private static final long STAT_WINDOW_NS = 5_000_000_000L; // 5000 ms
    
    /**
     * Bounds on the slice size per frame; LAYER_BUDGET_FACTOR is the share of a baseline frame
     * that the simulation may use.
     */
    private static final int MAX_LAYERS_PER_FRAME = 32;
    private static final int MIN_LAYERS_PER_FRAME = 2;
    private static final double LAYER_BUDGET_FACTOR = 0.75;

    // Длительности кадров за последние FRAME_TIME_WINDOW_NS.
    private static final ArrayDeque<Long> recentFrameDurations = new ArrayDeque<>();
    private static final ArrayDeque<Long> recentFrameTimestamps = new ArrayDeque<>();

    // Baseline frame times measured only on non-simulating frames.
    private static final ArrayDeque<Long> baselineFrameDurations = new ArrayDeque<>();
    /**
     * Only frames recorded while no step is running are kept here, so the cost of simulating does
     * not inflate the baseline used to plan the layer budget.
     */
    private static final ArrayDeque<Long> baselineFrameTimestamps = new ArrayDeque<>();

    // Completed step timings (from simulation start to swap)
    private static final ArrayDeque<Long> completedStepDurations = new ArrayDeque<>();
    private static final ArrayDeque<Long> completedStepTimestamps = new ArrayDeque<>();
    /**
     * Zero means no frame has been seen yet, so the first update() records no duration.
     */
    private static long lastFrameTimestamp = 0;
    private static long lastStatsPrintTime = 0;

    private static boolean simulationActive = false;
    private static int currentLayer = 0;
    private static long simulationStartedAtNs = 0;
    /**
     * Exponential moving average of the measured cost per layer; beginSimulation resets it to 1 ms
     * for each new step.
     */
    private static long averageLayerCostNs = 1_000_000L; // начальное предположение

    // Глобальные параметры симуляции.
    private static float globalEmissionMultiplier = 0.6f;
    private static float globalAbsorptionMultiplier = 1.0f;
    private static float globalDecay = 0.025f;
    private static float diffusionRate = 0.15f;
    // Anisotropic diffusion weights (up / down / horizontal).
    private static float upDiffusion = 1.5f;
    private static float downDiffusion = 1.0f;
    private static float horizontalDiffusion = 1.0f;

    private FogSimulationManager() {
        // Статический класс
    }
    
    public static void init() {
        if (initialized) {
            return;
        }
        
        FogDensityTextures.init();
        FogSimulationShader.init();

        initialized = true;
        lastSimulationTime = System.nanoTime();
    }
    
    /**
     * Order matters: timing is recorded first, then a step may start, and a step started here runs
     * its first slice in the same call.
     */
    public static void update() {
        if (!initialized) return;
    
        long currentTime = System.nanoTime();
        
        // === 1. Frame timing ===
        if (lastFrameTimestamp != 0) {
            long frameDuration = currentTime - lastFrameTimestamp;
            recordFrameDuration(frameDuration, currentTime);
            if (!simulationActive) {
                recordBaselineFrameDuration(frameDuration, currentTime);
            }
        }
        lastFrameTimestamp = currentTime;

        // === 2. Schedule Next Simulation ===
        // Стартуем каждые SIMULATION_INTERVAL_NS, если сейчас не идёт симуляция.
        if (!simulationActive) {
            if (currentTime - lastSimulationTime >= SIMULATION_INTERVAL_NS) {
                beginSimulation();
                // The interval is measured from step start to step start, so a step that runs past
                // 0.3 s lets the next one begin on the first frame after it finishes.
                lastSimulationTime = currentTime;
            }
        }

        // === 3. Execute Simulation Steps ===
        if (simulationActive) {
            runSimulationStep();
        }
    }

    private static void beginSimulation() {
        simulationActive = true;
        currentLayer = 0;
        simulationStartedAtNs = System.nanoTime();
        averageLayerCostNs = 1_000_000L;
    }

    private static void runSimulationStep() {
        int remainingLayers = FogWorldVolume.SIZE_Z - currentLayer;

        // Nothing left to simulate: publish the result and stop.
        if (remainingLayers <= 0) {
            FogDensityTextures.swap();
            simulationActive = false;
            return;
        }

        int layersThisFrame = computeLayersPerFrame(remainingLayers);
        int endLayer = Math.min(FogWorldVolume.SIZE_Z, currentLayer + layersThisFrame);

        long workStart = System.nanoTime();
        FogSimulationShader.simulateRange(
            currentLayer, endLayer,
            globalEmissionMultiplier,
            globalAbsorptionMultiplier, globalDecay, diffusionRate,
            upDiffusion, downDiffusion, horizontalDiffusion
        );
        long workDuration = System.nanoTime() - workStart;
        
        // Each slice's cost feeds 20% into the average. For example, 4 layers in 3 ms observe 750
        // µs, and 1 ms * 0.8 + 750 µs * 0.2 gives 950 µs. The 0.5 ms floor keeps the later
        // division in computeLayersPerFrame from yielding huge layer counts.
        if (layersThisFrame > 0) {
            long observedCost = Math.max(500_000L, workDuration / layersThisFrame);
            averageLayerCostNs = Math.max(500_000L, (long) (averageLayerCostNs * 0.8 + observedCost * 0.2));
        }

        currentLayer = endLayer;

        // The step's duration runs from beginSimulation to the swap, so it includes every frame in
        // between, not only the GPU work.
        if (currentLayer >= FogWorldVolume.SIZE_Z) {
            long stepDuration = System.nanoTime() - simulationStartedAtNs;
            recordCompletedStep(stepDuration);
            FogDensityTextures.swap();
            lastSwapTimeNs = System.nanoTime(); // Запоминаем время swap'а для interpolation
            simulationActive = false;
        }
    }

    /**
     * Выбираем число слоёв на текущий кадр: по бюджету кадра от baseline frame time
     * и по оставшемуся времени шага.
     * Если время симуляции исчерпано, используем максимальное число слоёв, чтобы всё успеть быстрее.
     */
    private static int computeLayersPerFrame(int remainingLayers) {
        // For example, a 16 ms baseline gives a 12 ms frame budget, which at 1 ms per layer allows
        // 12 layers. With 100 ms elapsed, 200 ms remain, so ceil(200/16) = 13 frames are left.
        // With 130 layers remaining, progress needs ceil(130/13) = 10, and the result is min(32,
        // 12, 10) = 10.
        long baselineFrameTime = getBaselineFrameTimeNs();
        // Durations come from nanoTime differences and can average to zero, which would make the
        // framesLeft division infinite.
        if (baselineFrameTime <= 0) {
            baselineFrameTime = 16_000_000L; // ~60 FPS fallback
        }

        long elapsedSimulationTime = System.nanoTime() - simulationStartedAtNs;
        long remainingBudgetNs = TARGET_STEP_DURATION_NS - elapsedSimulationTime;

        // Once the step has overrun its 0.3 s target, the time budget is ignored and the maximum
        // slice is taken to finish sooner.
        if (remainingBudgetNs <= 0) {
            return Math.min(remainingLayers, MAX_LAYERS_PER_FRAME);
        }

        long frameBudgetNs = Math.max(1_000_000L, (long) (baselineFrameTime * LAYER_BUDGET_FACTOR));
        int layersByBudget = Math.max(MIN_LAYERS_PER_FRAME,
                (int) Math.round((double) frameBudgetNs / averageLayerCostNs));
        int framesLeft = Math.max(1, (int) Math.ceil((double) remainingBudgetNs / baselineFrameTime));
        int layersByProgress = Math.max(MIN_LAYERS_PER_FRAME,
                (int) Math.ceil((double) remainingLayers / framesLeft));
        int layers = Math.min(MAX_LAYERS_PER_FRAME, Math.min(layersByBudget, layersByProgress));
        // The final clamp to remainingLayers can return fewer than MIN_LAYERS_PER_FRAME on the
        // last slice.
        return Math.min(remainingLayers, Math.max(MIN_LAYERS_PER_FRAME, layers));
    }

    private static void recordFrameDuration(long duration, long timestamp) {
        recentFrameDurations.addLast(duration);
        recentFrameTimestamps.addLast(timestamp);
        // The duration and timestamp deques are kept in step, so each removal pops both. Only
        // entries older than 100 ms relative to the newest timestamp are dropped.
        while (!recentFrameTimestamps.isEmpty() && timestamp - recentFrameTimestamps.peekFirst() > FRAME_TIME_WINDOW_NS) {
            recentFrameTimestamps.removeFirst();
            recentFrameDurations.removeFirst();
        }
    }

    private static void recordBaselineFrameDuration(long duration, long timestamp) {
        baselineFrameDurations.addLast(duration);
        baselineFrameTimestamps.addLast(timestamp);
        while (!baselineFrameTimestamps.isEmpty() && timestamp - baselineFrameTimestamps.peekFirst() > FRAME_TIME_WINDOW_NS) {
            baselineFrameTimestamps.removeFirst();
            baselineFrameDurations.removeFirst();
        }
    }

    private static long getAverageFrameTimeNs() {
        if (recentFrameDurations.isEmpty()) {
            return 16_000_000L;
        }

        long sum = 0;
        for (Long duration : recentFrameDurations) {
            sum += duration;
        }

        return sum / recentFrameDurations.size();
    }

    /**
     * An empty window returns the same 16 ms fallback as computeLayersPerFrame.
     */
    private static long getBaselineFrameTimeNs() {
        if (baselineFrameDurations.isEmpty()) {
            return 16_000_000L;
        }

        long sum = 0;
        for (Long duration : baselineFrameDurations) {
            sum += duration;
        }

        return sum / baselineFrameDurations.size();
    }

    private static void recordCompletedStep(long duration) {
        long timestamp = System.nanoTime();
        completedStepDurations.addLast(duration);
        completedStepTimestamps.addLast(timestamp);
        // Keeps only steps completed within the last 5 s, relative to this step's finish time.
        while (!completedStepTimestamps.isEmpty() && timestamp - completedStepTimestamps.peekFirst() > STAT_WINDOW_NS) {
            completedStepTimestamps.removeFirst();
            completedStepDurations.removeFirst();
        }

        // Statistics are printed on the first completed step and afterwards at most once per 5 s
        // window, always at a step completion.
        if (lastStatsPrintTime == 0 || timestamp - lastStatsPrintTime >= STAT_WINDOW_NS) {
            lastStatsPrintTime = timestamp;
            printStepStats();
        }
    }

    private static void printStepStats() {
        if (completedStepDurations.isEmpty()) return;
        long sum = 0;
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (Long d : completedStepDurations) {
            sum += d;
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        long avg = sum / completedStepDurations.size();
        // Locale.ROOT fixes the decimal separator regardless of the user's locale.
        System.out.printf(Locale.ROOT,
                "[FogSim] step stats last 5s: avg=%.2f ms min=%.2f ms max=%.2f ms%n",
                avg / 1_000_000.0, min / 1_000_000.0, max / 1_000_000.0);
    }
    
    /**
     * Возвращает 3D-текстуру, содержащую текущую плотность.
     */
    public static int getCurrentDensityTexture() {
        return FogDensityTextures.getReadTexture();
    }
    
    public static int getPreviousDensityTexture() {
        return FogDensityTextures.getPreviousTexture();
    }

    /**
     * Возвращает коэффициент интерполяции между prev и current текстурами.
     * @return alpha [0, 1], где 0 = prev texture, 1 = current texture
     */
    public static float getFogInterpolationAlpha() {
        // Without a previous texture there is nothing to blend, so the current one is used fully.
        if (!FogDensityTextures.hasPreviousState()) {
            return 1.0f;
        }
        
        long currentTime = System.nanoTime();
        long elapsed = currentTime - lastSwapTimeNs;
        
        // A non-positive elapsed time is treated as the moment of the swap and selects the
        // previous texture.
        if (elapsed <= 0) return 0.0f;
        
        // 150 ms after a swap alpha is 0.5, and from 300 ms on it stays at 1.
        float alpha = (float) elapsed / SIMULATION_INTERVAL_NS;
        return Math.min(alpha, 1.0f);
    }

    /**
     * No range check is applied; the new value reaches the shader on the next simulateRange call,
     * which can be partway through a step.
     */
    public static void setGlobalEmissionMultiplier(float value) {
        globalEmissionMultiplier = value;
    }

    public static void setGlobalAbsorptionMultiplier(float value) {
        globalAbsorptionMultiplier = value;
    }

    public static void setGlobalDecay(float value) {
        globalDecay = value;
    }
}
