/*
 * JUnit 5 tests that pin down how QftFile behaves: construction and named states, the copying
 * rules of its accessors, norm and state comparison, cloning, and its binary and JSON round-trips.
 * The serialization tests check which fields each form keeps. In the binary form, metadata is lost
 * and the truncation threshold comes back as the default, while the JSON form keeps both. Each
 * test builds its own states, so they share no state and can run in any order. One test writes
 * files under a JUnit temporary directory, and the large-state test is skipped when the heap is
 * too small.
 */
package dev.talvimex.qft;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QftFileTest {
    /**
     * Tolerance for values built from square roots, where exact equality would fail on rounding.
     */
    private static final double EPS = 1e-12;
    /**
     * Amplitude 1/sqrt(2), about 0.7071, on each nonzero entry of the Bell and GHZ states.
     */
    private static final double S = 1.0 / Math.sqrt(2.0);

    // ==================== Jobs ====================

    @Test
    void newStateIsAllZeroWithDefaultConfig() {
        // A new 3-qubit state is the basis state at index 0, with 2^3 = 8 amplitudes and real[0] =
        // 1.
        QftFile qft = new QftFile(3);
        assertArrayEquals(new double[] {1, 0, 0, 0, 0, 0, 0, 0}, qft.getAmplitudesReal());
        assertArrayEquals(new double[8], qft.getAmplitudesImag());
        QftConfig config = qft.getConfig();
        assertEquals(64, config.getBondDimension());
        assertTrue(config.isGolayEnabled());
        assertEquals(1e-10, config.getTruncationThreshold());
        QftConfig own = new QftConfig(8, false, 1e-6);
        // The constructor keeps the given config object itself rather than a copy, so later
        // changes to it show through.
        assertSame(own, new QftFile(1, own).getConfig());
        // Qubit counts must lie in 1..30, so 0 and 31 are refused.
        assertThrows(IllegalArgumentException.class, () -> new QftFile(0));
        assertThrows(IllegalArgumentException.class, () -> new QftFile(31));
    }

    @Test
    void fromAmplitudesTakesPowerOfTwoArrays() {
        double[] real = {0, 0.6, 0, 0};
        double[] imag = {0, 0, 0, 0.8};
        QftFile qft = QftFile.fromAmplitudes(real, imag);
        // Writing to the caller's array after construction leaves the state unchanged, so
        // fromAmplitudes stores its own copy.
        real[1] = 5;
        assertEquals(2, qft.getNumQubits());
        assertArrayEquals(new double[] {0, 0.6, 0, 0}, qft.getAmplitudesReal());
        // getAmplitude returns the pair {real, imag}, here index 3 with imaginary part 0.8.
        assertArrayEquals(new double[] {0, 0.8}, qft.getAmplitude(3));
        assertThrows(IllegalArgumentException.class, () -> QftFile.fromAmplitudes(new double[2], new double[4]));
        // Arrays of length 6 are refused because the length must be 2^n; empty arrays are refused
        // as well.
        assertThrows(IllegalArgumentException.class, () -> QftFile.fromAmplitudes(new double[6], new double[6]));
        assertThrows(IllegalArgumentException.class, () -> QftFile.fromAmplitudes(new double[0], new double[0]));
    }

    @Test
    void namedStatesHaveTheirAmplitudes() {
        assertArrayEquals(new double[] {S, 0, 0, S}, QftFile.bellState().getAmplitudesReal(), EPS);
        assertArrayEquals(new double[] {S, 0, 0, 0, 0, 0, 0, S}, QftFile.ghzState(3).getAmplitudesReal(), EPS);
        assertArrayEquals(new double[] {0.5, 0.5, 0.5, 0.5}, QftFile.uniformState(2).getAmplitudesReal(), EPS);
        // Index 5 is binary 101, so only amplitude 5 of the eight is 1.
        assertArrayEquals(new double[] {0, 0, 0, 0, 0, 1, 0, 0}, QftFile.basisState(3, 5).getAmplitudesReal());
        assertArrayEquals(new double[] {1, 0}, QftFile.basisState(1, 0).getAmplitudesReal());
        // Two qubits give indices 0..3, so index 4 is out of range.
        assertThrows(IndexOutOfBoundsException.class, () -> QftFile.basisState(2, 4));
    }

    @Test
    void amplitudesAreReadAndWrittenThroughCopies() {
        QftFile qft = new QftFile(1);
        qft.setAmplitude(1, 0.3, -0.4);
        assertArrayEquals(new double[] {0.3, -0.4}, qft.getAmplitude(1));
        // Writing into the returned arrays does not change the state, which shows the getters hand
        // back copies.
        qft.getAmplitudesReal()[0] = 9;
        qft.getAmplitudesImag()[0] = 9;
        assertArrayEquals(new double[] {1, 0}, qft.getAmplitude(0));
        double[] real = {0.1, 0.2};
        qft.setAmplitudes(real, new double[] {0.3, 0.4});
        // setAmplitudes also copies its input, so index 0 keeps 0.1.
        real[0] = 9;
        assertArrayEquals(new double[] {0.1, 0.3}, qft.getAmplitude(0));
        assertThrows(IndexOutOfBoundsException.class, () -> qft.getAmplitude(2));
        assertThrows(IndexOutOfBoundsException.class, () -> qft.setAmplitude(-1, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> qft.setAmplitudes(new double[2], new double[3]));
    }

    @Test
    void metadataTravelsWithJsonButNotBinary() throws QftFormatException {
        QftFile qft = QftFile.bellState();
        qft.setMetadata("source", "test");
        // getAllMetadata returns a copy, so this put does not reach the file.
        qft.getAllMetadata().put("other", "x");
        assertEquals(Map.of("source", "test"), qft.getAllMetadata());
        QftFile fromJson = QftFile.fromJson(qft.toJson());
        assertEquals("test", fromJson.getMetadata("source"));
        assertEquals(Map.of("source", "test"), fromJson.getAllMetadata());
        // The binary form has no room for metadata, so the decoded map is empty.
        assertEquals(Map.of(), QftFile.fromBytes(qft.toBytes()).getAllMetadata());
    }

    @Test
    void normIsMeasuredAndRestored() {
        // Amplitudes 3 and 4i give 9 + 16 = 25 as the squared norm and 5 as the norm. Normalizing
        // divides both by 5, giving 0.6 and 0.8i.
        QftFile qft = QftFile.fromAmplitudes(new double[] {3, 0}, new double[] {0, 4});
        assertEquals(25, qft.normSquared(), EPS);
        assertEquals(5, qft.norm(), EPS);
        assertFalse(qft.isNormalized(1e-6));
        qft.normalize();
        assertArrayEquals(new double[] {0.6, 0}, qft.getAmplitude(0), EPS);
        assertArrayEquals(new double[] {0, 0.8}, qft.getAmplitude(1), EPS);
        assertTrue(qft.isNormalized(1e-9));
        QftFile zero = QftFile.fromAmplitudes(new double[2], new double[2]);
        // An all-zero vector has norm 0 and cannot be scaled to 1, so normalize throws.
        assertThrows(IllegalStateException.class, zero::normalize);
    }

    @Test
    void statesAreCompared() {
        // <this|other> conjugates this: with this = i|0> and other = |0>, it is -i.
        QftFile imaginary = QftFile.fromAmplitudes(new double[] {0, 0}, new double[] {1, 0});
        assertArrayEquals(new double[] {0, -1}, imaginary.innerProduct(new QftFile(1)), EPS);
        // Plus has overlap 1/sqrt(2) with |0>. Fidelity squares its magnitude to 0.5, and trace
        // distance is sqrt(1 - 0.5).
        QftFile plus = QftFile.uniformState(1);
        assertEquals(0.5, plus.fidelity(new QftFile(1)), EPS);
        assertEquals(Math.sqrt(0.5), plus.traceDistance(new QftFile(1)), EPS);
        // States with different qubit counts cannot be compared.
        assertThrows(IllegalArgumentException.class, () -> plus.fidelity(new QftFile(2)));
    }

    @Test
    void cloneCopiesAmplitudesAndMetadata() {
        QftFile original = QftFile.bellState();
        original.setMetadata("k", "v");
        QftFile copy = original.clone();
        assertEquals(Map.of("k", "v"), copy.getAllMetadata());
        // Changing the copy must leave the original untouched, which shows clone copies amplitudes
        // and metadata deeply.
        copy.setAmplitude(0, 0, 1);
        copy.setMetadata("k", "changed");
        assertArrayEquals(new double[] {S, 0}, original.getAmplitude(0), EPS);
        assertEquals("v", original.getMetadata("k"));
        assertArrayEquals(new double[] {S, 0}, copy.getAmplitude(3), EPS);
        // Unlike amplitudes and metadata, the config is shared between original and clone.
        assertSame(original.getConfig(), copy.getConfig());
    }

    @Test
    void binaryFormHasHeaderThenLittleEndianDoubles() throws QftFormatException {
        QftFile qft = QftFile.bellState();
        qft.setAmplitude(1, 0.25, -0.5);
        byte[] bytes = qft.toBytes();
        // 16 header bytes plus 16 bytes for each of the 4 amplitudes (a real and an imaginary
        // double) make 80.
        assertEquals(16 + 4 * 16, bytes.length);
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The header starts with 'Q','F','T' and a byte 1, followed by the qubit count 2. Bytes 5
        // and 6 match the default bond dimension 64 and the enabled Golay flag, and the rest are
        // zero.
        assertArrayEquals(new byte[] {'Q', 'F', 'T', 1, 2, 64, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                Arrays.copyOf(bytes, 16));
        // Each amplitude is stored as its real part then its imaginary part, so amplitude 1 sits
        // at offsets 32 and 40.
        assertEquals(S, buffer.getDouble(16));
        assertEquals(0.0, buffer.getDouble(24));
        assertEquals(0.25, buffer.getDouble(32));
        assertEquals(-0.5, buffer.getDouble(40));
        QftFile back = QftFile.fromBytes(bytes);
        assertArrayEquals(qft.getAmplitudesReal(), back.getAmplitudesReal());
        assertArrayEquals(qft.getAmplitudesImag(), back.getAmplitudesImag());
    }

    @Test
    void binaryFormRefusesStatesTooLargeForAByteArray() {
        // 27 qubits are 2 GiB of amplitudes, one past what a byte array can hold.
        assumeTrue(Runtime.getRuntime().maxMemory() > (3L << 30), "needs a heap over 3 GiB");
        QftFile qft = new QftFile(27);
        // 2^27 amplitudes times 16 bytes is 2^31, which is past Integer.MAX_VALUE, so toBytes must
        // throw instead of overflowing the size.
        assertThrows(IllegalStateException.class, qft::toBytes);
    }

    @Test
    void filesHoldTheBinaryForm(@TempDir Path dir) throws Exception {
        QftFile qft = QftFile.ghzState(3);
        Path path = dir.resolve("ghz.qft");
        // save and load accept both Path and String, and both write the same bytes as toBytes.
        qft.save(path);
        assertArrayEquals(qft.getAmplitudesReal(), QftFile.load(path.toString()).getAmplitudesReal());
        String other = dir.resolve("other.qft").toString();
        qft.save(other);
        assertArrayEquals(qft.toBytes(), QftFile.load(Path.of(other)).toBytes());
    }

    @Test
    void jsonFormCarriesStateAndFallsBackToDefaultConfig() {
        QftFile qft = QftFile.fromAmplitudes(new double[] {0.6, 0}, new double[] {0, -0.8});
        QftFile back = QftFile.fromJson(qft.toJson());
        assertEquals(1, back.getNumQubits());
        assertArrayEquals(qft.getAmplitudesReal(), back.getAmplitudesReal());
        assertArrayEquals(qft.getAmplitudesImag(), back.getAmplitudesImag());
        QftConfig fallback = QftFile.fromJson(
                "{\"numQubits\":1,\"amplitudesReal\":[0,1],\"amplitudesImag\":[0,0]}").getConfig();
        assertEquals(64, fallback.getBondDimension());
        assertTrue(fallback.isGolayEnabled());
        assertEquals(1e-10, fallback.getTruncationThreshold());
    }

    @Test
    void configTravelsWithBothFormsButThresholdWithJsonOnly() throws QftFormatException {
        QftFile qft = new QftFile(2);
        qft.setConfig(QftConfig.defaultConfig());
        // getConfig returns the live config, so these setters change what both encodings write.
        qft.getConfig().setBondDimension(16);
        qft.getConfig().setGolayEnabled(false);
        qft.getConfig().setTruncationThreshold(1e-6);
        QftConfig binary = QftFile.fromBytes(qft.toBytes()).getConfig();
        assertEquals(16, binary.getBondDimension());
        assertFalse(binary.isGolayEnabled());
        // The binary header keeps bond dimension and Golay flag but not the threshold, which
        // decodes as the default 1e-10.
        assertEquals(1e-10, binary.getTruncationThreshold());
        QftConfig json = QftFile.fromJson(qft.toJson()).getConfig();
        assertEquals(16, json.getBondDimension());
        assertFalse(json.isGolayEnabled());
        assertEquals(1e-6, json.getTruncationThreshold());
    }

    @Test
    void toStringSummarisesTheState() {
        // The norm is printed with six decimals.
        assertEquals("QftFile(2 qubits, dim=4, norm=1.000000)", QftFile.bellState().toString());
    }

    // ==================== Binary format rules ====================

    @Test
    void malformedBinaryIsRefused() {
        byte[] good = new QftFile(2).toBytes();
        // 15 bytes is one short of the 16-byte header.
        assertThrows(QftFormatException.class, () -> QftFile.fromBytes(new byte[15]));
        byte[] badMagic = good.clone();
        // Changing byte 3 of the 'Q','F','T',1 prefix makes the data unrecognised.
        badMagic[3] = 2;
        assertThrows(QftFormatException.class, () -> QftFile.fromBytes(badMagic));
        // Qubit counts 0 and 31 fall outside 1..30 and are refused on decoding too.
        for (int qubits : new int[] {0, 31}) {
            byte[] badQubits = good.clone();
            badQubits[4] = (byte) qubits;
            assertThrows(QftFormatException.class, () -> QftFile.fromBytes(badQubits));
        }
        // Dropping one payload byte leaves the last double incomplete.
        assertThrows(QftFormatException.class, () -> QftFile.fromBytes(Arrays.copyOf(good, good.length - 1)));
    }

    @Test
    void bondDimensionIsKeptInOneByte() throws QftFormatException {
        QftFile qft = new QftFile(1, new QftConfig(300, true, 1e-10));
        // The bond dimension is held in one header byte, so 300 comes back clamped to 255.
        assertEquals(255, QftFile.fromBytes(qft.toBytes()).getConfig().getBondDimension());
        qft.getConfig().setBondDimension(0);
        // A stored bond dimension of 0 reads back as the default 64.
        assertEquals(64, QftFile.fromBytes(qft.toBytes()).getConfig().getBondDimension());
    }
}
