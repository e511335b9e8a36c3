/*
 * Holds three mutable simulation settings that QftFile carries with each state. The binary form
 * stores only the bond dimension and the Golay flag, while the JSON form stores all three fields.
 */
package dev.talvimex.qft;

/**
 * Configuration for .qft file simulation.
 */
public class QftConfig {
    private int bondDimension;
    private boolean golayEnabled;
    private double truncationThreshold;

    public QftConfig(int bondDimension, boolean golayEnabled, double truncationThreshold) {
        this.bondDimension = bondDimension;
        this.golayEnabled = golayEnabled;
        this.truncationThreshold = truncationThreshold;
    }

    public static QftConfig defaultConfig() {
        // fromBytes also uses 64 when the stored bond byte is 0, and always uses 1e-10 as the
        // threshold, since the binary header has no room for it.
        return new QftConfig(64, true, 1e-10);
    }

    public int getBondDimension() {
        return bondDimension;
    }

    public void setBondDimension(int bondDimension) {
        this.bondDimension = bondDimension;
    }

    public boolean isGolayEnabled() {
        return golayEnabled;
    }

    public void setGolayEnabled(boolean golayEnabled) {
        this.golayEnabled = golayEnabled;
    }

    public double getTruncationThreshold() {
        return truncationThreshold;
    }

    public void setTruncationThreshold(double truncationThreshold) {
        this.truncationThreshold = truncationThreshold;
    }
}
