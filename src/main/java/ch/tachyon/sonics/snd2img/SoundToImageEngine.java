/*
 * Renders video frames in parallel but writes them in order. The caller hands each frame to a free
 * FrameRenderer, a fixed pool renders and encodes it, and a collector thread writes the bytes to
 * the frames stream in submission order. Errors from the worker or collector threads are parked in
 * exRef and rethrown on the caller's next processNextFrame or finish call.
 */
package ch.tachyon.sonics.snd2img;

import ch.tachyon.sonics.snd2img.utils.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class SoundToImageEngine { 

    private final OutputStream framesOutputStream;

    private final NoiseDot[] noiseDots; // TODO: Not the right place !!!

    private ExecutorService pool;
    private BlockingQueue<FrameRenderer> renderersQueue;
    private BlockingQueue<Future<byte[]>> imagesQueue;
    private Thread collectorThread;

    private AtomicReference<Exception> exRef = new AtomicReference<>();
      
    public SoundToImageEngine(
            SoundFeaturesBlackboard blackboard, 
            VideoResolutionType resolution, 
            OutputStream framesOutputStream) { 
        // One processor is left for the caller thread that feeds frames: for example, 8 processors
        // give 7 threads, and a single processor still gives 1.
        this(blackboard, resolution, framesOutputStream, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    public SoundToImageEngine(
            SoundFeaturesBlackboard blackboard, 
            VideoResolutionType resolution, 
            OutputStream framesOutputStream, 
            int nbThreads) { 

        this.framesOutputStream = framesOutputStream;
        // Every renderer gets this same array, so they all share the noise dots.
        noiseDots = new NoiseDot[FrameRenderer.NB_NOISE];
        renderersQueue = new ArrayBlockingQueue<>(nbThreads);
        for(int i = 0; i < nbThreads; i++)  {
            renderersQueue.add(new FrameRenderer(blackboard, resolution, noiseDots));
        }
        imagesQueue = new ArrayBlockingQueue<>(nbThreads, true);
        pool = Executors.newFixedThreadPool(nbThreads);

        collectorThread = new Thread(this::collectLoop, "Images Collector");
        collectorThread.setDaemon(true);
        collectorThread.start();
    }

    public void processNextFrame() throws Exception { 
        FrameRenderer frameRenderer = renderersQueue.take(); // Blocks if all renderers are busy
        // Feature picking and noise-dot updates run here on the caller thread, in frame order,
        // before the render is handed off; only the render itself runs in the pool.
        frameRenderer.pickSoundFeatures();
        frameRenderer.processNoiseDots();
        FutureTask<byte[]> task = new FutureTask<>(() -> {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            byte[] result = renderFrame(frameRenderer);
            // Putting the renderer back in the queue after its render lets the next take in
            // processNextFrame proceed.
            renderersQueue.add(frameRenderer);
            return result;
        });
        pool.submit(task);
        // Futures are queued in submission order and the collector drains them in that order, so
        // frames are written in order even if they finish out of order. put blocks once nbThreads
        // results are pending.
        imagesQueue.put(task);
        if(exRef.get() != null) { 
            throw exRef.getAndSet(null); // re-throw exception that occured in worker or collector thread
        }
    }

    private static byte[] renderFrame(FrameRenderer frameRenderer) throws IOException, InterruptedException { 
        byte[] frameBuffer = frameRenderer.renderFrame();
        BufferedImage frameImage = ImageUtils.byteArrayToImage(
                frameBuffer, 
                frameRenderer.getWidth(), 
                frameRenderer.getHeight());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageUtils.saveImage(frameImage, output);
        output.flush();
        output.close();
        return output.toByteArray();
    }

    private void collectLoop() { 
        for(;;) { 
            try {
                // get blocks until this frame is rendered, even if later frames are already done.
                byte[] imageData = imagesQueue.take().get();
                if(imageData == null) { 
                    return; // end marker put by finish()
                }
                framesOutputStream.write(imageData);
            } catch (IOException | InterruptedException | ExecutionException ex) {
                // The loop goes on after an error, and a later error replaces an earlier one that
                // has not been reported yet.
                exRef.set(ex);
            }
        }
    }

    public void finish() throws Exception { 
        pool.shutdown();
        pool.awaitTermination(10, TimeUnit.SECONDS);
        // Running the marker here sets its result, null, before the collector reaches it behind
        // all the real frames.
        FutureTask<byte[]> endMarker = new FutureTask<>(() -> null);
        endMarker.run();
        imagesQueue.put(endMarker);
        collectorThread.join(); // all images are written once the collector reaches the end marker
        if(exRef.get() != null) { 
            throw exRef.getAndSet(null);
        }
    }
}
