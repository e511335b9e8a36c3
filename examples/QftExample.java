import dev.talvimex.qft.QftFile;

/**
 * Makes a Bell state, saves it to the path given as the argument, loads it back and prints it.
 */
public class QftExample {
    public static void main(String[] args) throws Exception {
        QftFile bell = QftFile.bellState();
        bell.setMetadata("source", "QftExample");
        bell.save(args[0]);

        QftFile loaded = QftFile.load(args[0]);
        System.out.println("Loaded: " + loaded);
        System.out.println("Fidelity with the original: " + loaded.fidelity(bell));
        // The binary file carries no metadata; the JSON form does.
        System.out.println("Original as JSON:");
        System.out.println(bell.toJson());
    }
}
