// Stand-in for the TensorFlow Lite Interpreter: the served library's native part does not load on
// the JVM and no face model is served. It does not read the model. run() projects the whole float
// input tensor onto the outputs with fixed pseudo-random signs, so the same input always gives the
// same outputs and clearly different inputs give distant ones.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class Interpreter {
    public Interpreter(ByteBuffer model, Options options) {
    }

    public void run(Object input, Object output) {
        FloatBuffer values = ((ByteBuffer) input).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
        float[] outputs = ((float[][]) output)[0];
        Arrays.fill(outputs, 0f);
        long state = 0x9E3779B97F4A7C15L;
        while (values.hasRemaining()) {
            float value = values.get();
            for (int j = 0; j < outputs.length; j++) {
                if ((j & 63) == 0) {
                    state ^= state << 13;
                    state ^= state >>> 7;
                    state ^= state << 17;
                }
                outputs[j] += ((state >>> (j & 63)) & 1) == 0 ? value : -value;
            }
        }
    }

    public void close() {
    }

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }
}
