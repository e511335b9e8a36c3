/*
 * Holds an n-qubit complex state vector as two parallel double arrays of length 2^n, together with
 * a QftConfig and string metadata. Factory methods and constructors validate the qubit count and
 * build a state. The vector methods (norm, inner product, fidelity, trace distance) read the
 * arrays directly. toBytes and fromBytes convert to a little-endian form with a 16-byte header
 * followed by interleaved real/imag doubles, and load and save wrap that form in file I/O.
 * Metadata and the truncation threshold survive only the Gson-based JSON round trip.
 */
package dev.talvimex.qft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * QFT File Format - Quantum State Interchange Format
 * 
 * A compact, versioned binary format for persisting quantum simulator states
 * with configuration metadata.
 * 
 * Features:
 * - Full state vector amplitude storage
 * - Configurable simulation parameters (bond dimension, Golay codes)
 * - Key/value metadata (carried in the JSON export)
 * - JSON and binary I/O
 */
public class QftFile {
    
    // Format constants
    public static final String VERSION = "1.0.0";
    /**
     * fromBytes compares these four bytes one at a time, and toBytes writes them first.
     */
    private static final byte[] MAGIC = {'Q', 'F', 'T', 0x01};
    
    // State data
    private final int numQubits;
    /**
     * Index i holds the amplitude of basis state |i>. Both arrays are sized once as 2^numQubits,
     * and only their contents change afterwards.
     */
    private final double[] amplitudesReal;
    private final double[] amplitudesImag;
    
    // Configuration
    private QftConfig config;
    
    // Custom metadata (protocol-specific)
    private final Map<String, String> metadata;

    /**
     * Create a new QFT file with default configuration.
     */
    public QftFile(int numQubits) {
        this(numQubits, QftConfig.defaultConfig());
    }
    
    /**
     * Create a new QFT file with specified configuration.
     */
    public QftFile(int numQubits, QftConfig config) {
        // The cap of 30 keeps 1 << numQubits a positive int, giving at most 2^30 doubles per
        // array.
        if (numQubits < 1 || numQubits > 30) {
            throw new IllegalArgumentException("numQubits must be 1-30, got " + numQubits);
        }
        this.numQubits = numQubits;
        this.config = config;
        this.metadata = new HashMap<>();
        
        // For example, 3 qubits gives dim 8, and the state starts as |000>.
        int dim = 1 << numQubits;
        this.amplitudesReal = new double[dim];
        this.amplitudesImag = new double[dim];
        
        // Initialize to |0...0>
        amplitudesReal[0] = 1.0;
    }

    /**
     * Create from existing amplitude data.
     */
    public static QftFile fromAmplitudes(double[] real, double[] imag) {
        if (real.length != imag.length) {
            throw new IllegalArgumentException("Real and imag arrays must have same length");
        }
        int dim = real.length;
        // dim & (dim - 1) clears the lowest set bit, so only powers of two give 0: 8 & 7 = 0
        // passes, while 6 & 5 = 4 is rejected.
        if (dim == 0 || (dim & (dim - 1)) != 0) {
            throw new IllegalArgumentException("Amplitude count must be a power of 2");
        }
        // For a power of two, the count of trailing zeros is the exponent: 8 gives 3 qubits.
        int numQubits = Integer.numberOfTrailingZeros(dim);
        if (numQubits > 30) {
            throw new IllegalArgumentException("Too many qubits: " + numQubits);
        }
        
        // The constructor's initial 1.0 at index 0 is fully overwritten by the copies, and the
        // default config is used.
        QftFile qft = new QftFile(numQubits);
        System.arraycopy(real, 0, qft.amplitudesReal, 0, dim);
        System.arraycopy(imag, 0, qft.amplitudesImag, 0, dim);
        return qft;
    }

    // ==================== Accessors ====================

    public int getNumQubits() {
        return numQubits;
    }

    public int getDimension() {
        return 1 << numQubits;
    }

    public QftConfig getConfig() {
        return config;
    }

    public void setConfig(QftConfig config) {
        this.config = config;
    }

    /**
     * Returns copies, so callers' edits don't reach the stored state. getAmplitudesImag does the
     * same.
     */
    public double[] getAmplitudesReal() {
        return amplitudesReal.clone();
    }

    public double[] getAmplitudesImag() {
        return amplitudesImag.clone();
    }

    /**
     * Returns a two-element array of [real, imag].
     */
    public double[] getAmplitude(int index) {
        if (index < 0 || index >= getDimension()) {
            throw new IndexOutOfBoundsException("Index " + index + " out of range for " + numQubits + " qubits");
        }
        return new double[] { amplitudesReal[index], amplitudesImag[index] };
    }

    public void setAmplitude(int index, double real, double imag) {
        if (index < 0 || index >= getDimension()) {
            throw new IndexOutOfBoundsException("Index " + index + " out of range for " + numQubits + " qubits");
        }
        amplitudesReal[index] = real;
        amplitudesImag[index] = imag;
    }

    /**
     * Both arrays must match the current dimension exactly, because the qubit count cannot change
     * after construction.
     */
    public void setAmplitudes(double[] real, double[] imag) {
        int dim = getDimension();
        if (real.length != dim || imag.length != dim) {
            throw new IllegalArgumentException("Expected " + dim + " amplitudes");
        }
        System.arraycopy(real, 0, amplitudesReal, 0, dim);
        System.arraycopy(imag, 0, amplitudesImag, 0, dim);
    }

    // ==================== Metadata ====================

    public void setMetadata(String key, String value) {
        metadata.put(key, value);
    }

    public String getMetadata(String key) {
        return metadata.get(key);
    }

    public Map<String, String> getAllMetadata() {
        return new HashMap<>(metadata);
    }

    // ==================== Quantum Operations ====================

    /**
     * Compute the squared norm of the state vector.
     */
    public double normSquared() {
        double sum = 0;
        for (int i = 0; i < getDimension(); i++) {
            sum += amplitudesReal[i] * amplitudesReal[i] + amplitudesImag[i] * amplitudesImag[i];
        }
        return sum;
    }

    public double norm() {
        return Math.sqrt(normSquared());
    }

    /**
     * Compares the squared norm, not the norm, against 1, and the tolerance bound is strict.
     */
    public boolean isNormalized(double tolerance) {
        return Math.abs(normSquared() - 1.0) < tolerance;
    }

    public void normalize() {
        double n = norm();
        // A norm below 1e-15 is rejected before it can be used as a divisor.
        if (n < 1e-15) {
            throw new IllegalStateException("Cannot normalize zero state");
        }
        for (int i = 0; i < getDimension(); i++) {
            amplitudesReal[i] /= n;
            amplitudesImag[i] /= n;
        }
    }

    /**
     * Compute inner product <this|other>.
     */
    public double[] innerProduct(QftFile other) {
        if (numQubits != other.numQubits) {
            throw new IllegalArgumentException("Dimension mismatch: " + numQubits + " vs " + other.numQubits);
        }
        double realPart = 0, imagPart = 0;
        for (int i = 0; i < getDimension(); i++) {
            // conj(a_i) * b_i
            double thisReal = amplitudesReal[i], thisImag = amplitudesImag[i];
            double otherReal = other.amplitudesReal[i], otherImag = other.amplitudesImag[i];
            // Expanding (ar - i·ai)(br + i·bi) gives a real part of ar·br + ai·bi and an imaginary
            // part of ar·bi - ai·br.
            realPart += thisReal * otherReal + thisImag * otherImag;
            imagPart += thisReal * otherImag - thisImag * otherReal;
        }
        return new double[] { realPart, imagPart };
    }

    /**
     * Compute fidelity |<this|other>|^2.
     */
    public double fidelity(QftFile other) {
        double[] inner = innerProduct(other);
        // This is the squared modulus of the inner product. For example, bellState against
        // basisState(2, 0) gives an inner product of 1/√2 and a fidelity of 0.5.
        return inner[0] * inner[0] + inner[1] * inner[1];
    }

    /**
     * Compute trace distance for pure states.
     */
    public double traceDistance(QftFile other) {
        double f = fidelity(other);
        // For bellState against |00>, f = 0.5, so the distance is about 0.707. If rounding pushes
        // f above 1, the square root of a negative number yields NaN.
        return Math.sqrt(1.0 - f);
    }

    /**
     * Clone this state.
     */
    @Override
    public QftFile clone() {
        // The copy refers to the same QftConfig instance, so setters called on it affect both
        // states. The metadata entries are copied into the copy's own map.
        QftFile copy = new QftFile(numQubits, config);
        System.arraycopy(amplitudesReal, 0, copy.amplitudesReal, 0, getDimension());
        System.arraycopy(amplitudesImag, 0, copy.amplitudesImag, 0, getDimension());
        copy.metadata.putAll(metadata);
        return copy;
    }

    // ==================== I/O ====================

    /**
     * Load from file.
     */
    public static QftFile load(String path) throws IOException, QftFormatException {
        return load(Path.of(path));
    }

    /**
     * Load from Path.
     */
    public static QftFile load(Path path) throws IOException, QftFormatException {
        // Reads the whole file into memory before parsing.
        byte[] data = Files.readAllBytes(path);
        return fromBytes(data);
    }

    /**
     * Save to file.
     */
    public void save(String path) throws IOException {
        save(Path.of(path));
    }

    /**
     * Save to Path.
     */
    public void save(Path path) throws IOException {
        byte[] data = toBytes();
        Files.write(path, data);
    }

    /**
     * Serialize to byte array.
     */
    public byte[] toBytes() {
        int headerSize = 4 + 1 + 1 + 2 + 8; // magic + numQubits + bondDim + flags/reserved + reserved
        // Each amplitude takes 16 bytes. For example, 3 qubits need 8 × 16 = 128 bytes, for a
        // total of 144.
        long stateSize = (long) getDimension() * 2 * 8; // real + imag for each amplitude
        // A byte array holds under 2^31 bytes, so 27 or more qubits don't fit in the binary form.
        if (headerSize + stateSize > Integer.MAX_VALUE) {
            throw new IllegalStateException("State too large for the binary form: " + (headerSize + stateSize) + " bytes");
        }
        
        // The cast cannot overflow, because the size was checked just above.
        ByteBuffer buffer = ByteBuffer.allocate((int) (headerSize + stateSize));
        // Little-endian order must match the order set in fromBytes.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        // Header
        buffer.put(MAGIC);
        buffer.put((byte) numQubits);
        // The bond dimension must fit in one byte, so 300 is written as 255. A stored 0 is read
        // back as 64.
        buffer.put((byte) Math.min(config.getBondDimension(), 255));
        
        int flags = 0;
        // Only bit 0 is used, to carry the Golay setting.
        if (config.isGolayEnabled()) flags |= 0x01;
        buffer.put((byte) flags);
        
        // Reserved bytes
        buffer.put((byte) 0);
        // With one reserved byte and these eight, the header reaches 16 bytes, which is where
        // fromBytes starts reading the state.
        buffer.put(new byte[8]);
        
        // State data
        for (int i = 0; i < getDimension(); i++) {
            // Real and imaginary parts are interleaved for each index, matching the read loop in
            // fromBytes.
            buffer.putDouble(amplitudesReal[i]);
            buffer.putDouble(amplitudesImag[i]);
        }
        
        // The buffer is filled exactly to its capacity, so the backing array is the complete
        // encoding.
        return buffer.array();
    }

    /**
     * Deserialize from byte array.
     */
    public static QftFile fromBytes(byte[] data) throws QftFormatException {
        // Sixteen bytes covers only the header, and the state length is checked once the qubit
        // count is known.
        if (data.length < 16) {
            throw new QftFormatException("File too small");
        }
        
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        // Check magic
        byte[] magic = new byte[4];
        buffer.get(magic);
        if (magic[0] != MAGIC[0] || magic[1] != MAGIC[1] || magic[2] != MAGIC[2] || magic[3] != MAGIC[3]) {
            throw new QftFormatException("Invalid magic number");
        }
        
        // Read header
        int numQubits = buffer.get() & 0xFF;
        if (numQubits < 1 || numQubits > 30) {
            throw new QftFormatException("Invalid numQubits: " + numQubits);
        }
        
        int bondDim = buffer.get() & 0xFF;
        if (bondDim == 0) bondDim = 64;
        
        // Any nonzero flags byte enables Golay, not only bit 0.
        boolean golayEnabled = buffer.get() != 0;
        
        buffer.get(); // reserved
        
        // Skip remaining reserved header bytes
        buffer.position(16);
        
        // Read state
        int dim = 1 << numQubits;
        // For example, 3 qubits need 16 + 128 = 144 bytes. Any longer input is accepted, and its
        // extra bytes are ignored.
        long expectedSize = 16L + (long) dim * 16;
        if (data.length < expectedSize) {
            throw new QftFormatException("File truncated: expected " + expectedSize + " bytes, got " + data.length);
        }
        
        // The threshold and metadata are not in the binary form, so the threshold is fixed at
        // 1e-10 and the metadata comes back empty.
        QftConfig config = new QftConfig(bondDim, golayEnabled, 1e-10);
        QftFile qft = new QftFile(numQubits, config);
        
        for (int i = 0; i < dim; i++) {
            qft.amplitudesReal[i] = buffer.getDouble();
            qft.amplitudesImag[i] = buffer.getDouble();
        }
        
        return qft;
    }

    // ==================== JSON Export ====================

    /**
     * Export to JSON string.
     */
    public String toJson() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        
        JsonExport export = new JsonExport();
        export.numQubits = numQubits;
        export.config = config;
        // Clones keep the export independent of later changes to this state.
        export.amplitudesReal = amplitudesReal.clone();
        export.amplitudesImag = amplitudesImag.clone();
        export.metadata = new HashMap<>(metadata);
        
        return gson.toJson(export);
    }

    /**
     * Import from JSON string.
     */
    public static QftFile fromJson(String json) {
        Gson gson = new Gson();
        // Gson fills fields by name. A missing numQubits stays 0, so the constructor throws.
        // Amplitude arrays that are shorter or null make arraycopy throw, and any extra elements
        // in longer arrays are ignored.
        JsonExport export = gson.fromJson(json, JsonExport.class);
        
        // A JSON object without a config falls back to the default values.
        QftFile qft = new QftFile(export.numQubits, export.config != null ? export.config : QftConfig.defaultConfig());
        System.arraycopy(export.amplitudesReal, 0, qft.amplitudesReal, 0, qft.getDimension());
        System.arraycopy(export.amplitudesImag, 0, qft.amplitudesImag, 0, qft.getDimension());
        if (export.metadata != null) {
            qft.metadata.putAll(export.metadata);
        }
        return qft;
    }

    /**
     * The field names become the JSON keys, so renaming a field changes the format that toJson and
     * fromJson exchange.
     */
    private static class JsonExport {
        int numQubits;
        QftConfig config;
        double[] amplitudesReal;
        double[] amplitudesImag;
        Map<String, String> metadata;
    }

    // ==================== String Representation ====================

    @Override
    public String toString() {
        // Computes the norm on every call, which means a full pass over all 2^n amplitudes.
        return String.format("QftFile(%d qubits, dim=%d, norm=%.6f)", numQubits, getDimension(), norm());
    }

    // ==================== Static Factory Methods ====================

    /**
     * Create a Bell state |Φ+> = (|00> + |11>) / √2
     */
    public static QftFile bellState() {
        double sqrt2Inv = 1.0 / Math.sqrt(2.0);
        // Index 0 is |00> and index 3 is |11>. Each probability is 0.5, so the state is
        // normalized.
        double[] real = { sqrt2Inv, 0.0, 0.0, sqrt2Inv };
        double[] imag = { 0.0, 0.0, 0.0, 0.0 };
        return fromAmplitudes(real, imag);
    }

    /**
     * Create a GHZ state |GHZ> = (|0...0> + |1...1>) / √2
     */
    public static QftFile ghzState(int numQubits) {
        QftFile qft = new QftFile(numQubits);
        double sqrt2Inv = 1.0 / Math.sqrt(2.0);
        qft.amplitudesReal[0] = sqrt2Inv;
        // The last index has every bit set. For example, 3 qubits gives index 7, which is |111>,
        // while index 0 replaces the constructor's 1.0.
        qft.amplitudesReal[qft.getDimension() - 1] = sqrt2Inv;
        return qft;
    }

    /**
     * Create a uniform superposition state.
     */
    public static QftFile uniformState(int numQubits) {
        QftFile qft = new QftFile(numQubits);
        // For example, 2 qubits gives 1/2 per amplitude, and 4 × 0.25 sums to 1.
        double amp = 1.0 / Math.sqrt(qft.getDimension());
        for (int i = 0; i < qft.getDimension(); i++) {
            qft.amplitudesReal[i] = amp;
        }
        return qft;
    }

    /**
     * Create a computational basis state |index>.
     */
    public static QftFile basisState(int numQubits, int index) {
        QftFile qft = new QftFile(numQubits);
        // The range is checked after construction, so an invalid qubit count is reported first.
        if (index < 0 || index >= qft.getDimension()) {
            throw new IndexOutOfBoundsException("Index " + index + " out of range");
        }
        // Clears the constructor's |0> amplitude. When index is 0, the next line sets it back to
        // 1.
        qft.amplitudesReal[0] = 0.0;
        qft.amplitudesReal[index] = 1.0;
        return qft;
    }
}
