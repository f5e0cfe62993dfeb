package com.melnodor.sb.monitor;

/**
 * An exponentially weighted moving average. The first sample starts the average; each later
 * sample moves it by alpha times the difference.
 */
class EWMA implements Cloneable {

    private final double alpha;

    private double value;

    private boolean started = false;

    /**
     * @param alpha the weight of each new sample, in (0..1]
     */
    EWMA(double alpha) {
        this.alpha = alpha;
    }

    void update(double sample) {
        if (started) {
            value += alpha * (sample - value);
        } else {
            value = sample;
            started = true;
        }
    }

    double value() {
        return value;
    }

    @Override
    protected EWMA clone() {
        try {
            return (EWMA) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
