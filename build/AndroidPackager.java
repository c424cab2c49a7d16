/*
 * Turns the AAR dependencies and the app's own resources into unpacked classes, one R class per
 * package and a resource APK for tests. main compares a text of input names, sizes and times with
 * the stamp from the last run and returns early on a match. Otherwise it rebuilds target/android,
 * unpacks classes and merged service files, and extracts and patches resources. It then runs one
 * aapt package call and renumbers each library's R.txt against aapt's merged R.txt. The helpers
 * read the static paths that main sets first.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
 * unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes),
 * packages src/main/res, the libraries' res and src/main/assets with Debian's aapt,
 * writes R for the app and for every library package, and the test_config.properties
 * that Robolectric's binary resource mode reads.
 *
 * Usage: java build/AndroidPackager.java BASEDIR TARGETDIR FRAMEWORK_RES_APK
 */
public class AndroidPackager {
    /**
     * Absolute paths taken from the first two arguments; every helper resolves against them, so
     * they must be set before any helper runs.
     */
    static Path base, target;
    static String frameworkRes;
    /**
     * Filled by loadFrameworkAttrs; while it is empty, dropUnknownAndroidAttrs returns its input
     * unchanged, so resource cleaning and manifest filtering strip attributes only after that call
     * in main.
     */
    static Set<String> frameworkAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        frameworkRes = args[2];
        Path android = target.resolve("android");
        Path stamp = android.resolve("inputs.stamp");
        String inputs = inputsDigest();
        // A matching stamp is not enough: the run is repeated when the app's package directory is
        // missing under target/classes, so an emptied classes directory still triggers a full run.
        if (Files.exists(stamp) && Files.readString(stamp).equals(inputs)
                && Files.exists(target.resolve("classes/fr/quatania/sos"))) {
            return;
        }
        deleteTree(android);
        Files.createDirectories(android);
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        List<Path> mainAars = list(target.resolve("aars/main"));
        // An AAR file name present in both lists is unpacked only into target/classes: with a.aar
        // in both aars/main and aars/test, testAars drops it, so test-classes holds no second
        // copy.
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> testAars = list(target.resolve("aars/test")).stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

        // Service files are gathered across all AARs of one scope and written once by
        // writeServices, so two jars with the same META-INF/services name are joined instead of
        // the last one overwriting the first; the TreeMap writes them in name order.
        Map<String, List<byte[]>> services = new TreeMap<>();
        for (Path aar : mainAars) unpackClasses(aar, classes, services);
        writeServices(classes, services);
        Map<String, List<byte[]>> testServices = new TreeMap<>();
        for (Path aar : testAars) unpackClasses(aar, testClasses, testServices);
        writeServices(testClasses, testServices);

        loadFrameworkAttrs();
        List<Path> libResDirs = new ArrayList<>();
        Map<String, List<Path>> libRTxt = new TreeMap<>();
        // Resources of test-only AARs go into the same aapt call as the main ones, so the single
        // resource APK holds them too.
        for (Path aar : concat(mainAars, testAars)) {
            Path out = android.resolve("libs").resolve(aar.getFileName().toString().replace(".aar", ""));
            String pkg = unpackResources(aar, out);
            if (Files.isDirectory(out.resolve("res"))) libResDirs.add(out.resolve("res"));
            // Libraries without a package attribute or with an empty R.txt get no R class; AARs
            // that declare the same package share one list, which writeLibraryR combines into a
            // single R.java.
            if (pkg != null && Files.exists(out.resolve("R.txt")) && Files.size(out.resolve("R.txt")) > 0) {
                libRTxt.computeIfAbsent(pkg, k -> new ArrayList<>()).add(out.resolve("R.txt"));
            }
        }
        Path appRes = android.resolve("app-res");
        // Resources are cleaned on a copy, so src/main/res is never rewritten; without a res
        // directory an empty one still gives aapt a valid first -S path.
        if (Files.isDirectory(base.resolve("src/main/res"))) {
            copyTree(base.resolve("src/main/res"), appRes);
            cleanRes(appRes);
        } else {
            Files.createDirectories(appRes);
        }
        Path manifest = android.resolve("AndroidManifest.xml");
        // The application id of BuildConfig.java goes into the packaged manifest; R stays in fr.quatania.sos.
        Matcher appId = Pattern.compile("APPLICATION_ID = \"([^\"]+)\"")
                .matcher(Files.readString(base.resolve("src/main/java/fr/quatania/sos/BuildConfig.java")));
        // Unknown android: attributes are dropped first, then foreground service types beyond API
        // 29; both work on the text only, and src/main/AndroidManifest.xml is left as it is.
        String manifestText = api29ServiceTypes(dropUnknownAndroidAttrs(Files.readString(base.resolve("src/main/AndroidManifest.xml"))));
        // Only the literal attribute text is replaced; with no APPLICATION_ID match in
        // BuildConfig.java, or a package attribute written another way, the packaged manifest
        // keeps the original package.
        if (appId.find()) manifestText = manifestText.replace("package=\"fr.quatania.sos\"", "package=\"" + appId.group(1) + "\"");
        Files.writeString(manifest, manifestText);

        Path rGen = android.resolve("r-gen");
        Files.createDirectories(rGen);
        // The app's res is the first -S directory, so with aapt's left-to-right precedence its
        // values win over same-named library resources, and --auto-add-overlay lets the later
        // directories add resources the first one does not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "--custom-package", "fr.quatania.sos", "-I", frameworkRes, "-S", appRes.toString()));
        for (Path res : libResDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        // -F writes the resource APK named in test_config.properties, -J the R.java tree copied
        // below, and --output-text-symbols the merged R.txt that writeLibraryR numbers against.
        cmd.addAll(List.of("-F", android.resolve("resources.ap_").toString(), "-J", rGen.toString(),
                "--output-text-symbols", android.toString()));
        // A non-zero exit throws before the stamp is written, so the next build runs the whole
        // packaging again.
        run(cmd);

        Path rOut = target.resolve("generated-sources/r");
        deleteTree(rOut);
        Path appR = findFile(rGen, "R.java");
        Path appRDest = rOut.resolve("fr/quatania/sos/R.java");
        Files.createDirectories(appRDest.getParent());
        Files.copy(appR, appRDest, StandardCopyOption.REPLACE_EXISTING);

        // Final ids keyed by type and name from aapt's R.txt: the line int attr colorPrimary
        // 0x7f010005 becomes attr/colorPrimary → 2130771973. Styleable entries and int[] lines are
        // left out because writeLibraryR rebuilds them for each library.
        Map<String, Integer> merged = new HashMap<>();
        for (String line : Files.readAllLines(android.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4 && f[0].equals("int") && !f[1].equals("styleable")) {
                merged.put(f[1] + "/" + f[2], Integer.decode(f[3].trim()));
            }
        }
        for (Map.Entry<String, List<Path>> e : libRTxt.entrySet()) {
            if (e.getKey().equals("fr.quatania.sos")) continue;
            writeLibraryR(e.getKey(), e.getValue(), merged, rOut);
        }

        // Robolectric reads this file from the test classpath; the paths written are absolute
        // because base and target were made absolute.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + android.resolve("resources.ap_") + "\n"
                + "android_custom_package=fr.quatania.sos\n");
        // Written last; deleteTree already removed the old stamp with target/android, so a failure
        // anywhere above leaves no stamp and the next run does not return early.
        Files.writeString(stamp, inputs);
    }

    /** What the packaging depends on: the AARs, src/main/res, assets and the manifest. */
    static String inputsDigest() throws IOException {
        // Each AAR adds name:size; each regular file under the listed paths adds its path relative
        // to base, its size and its modification time, e.g.
        // src/main/res/values/strings.xml:812:5000. Files.walk on a single file yields just that
        // file, so the manifest and this script count too; sorting keeps the text stable between
        // runs.
        StringBuilder sb = new StringBuilder();
        for (String dir : List.of("aars/main", "aars/test")) {
            for (Path p : list(target.resolve(dir))) sb.append(p.getFileName()).append(':').append(Files.size(p)).append('\n');
        }
        for (String dir : List.of("src/main/res", "src/main/assets", "src/main/AndroidManifest.xml", "build/AndroidPackager.java")) {
            Path root = base.resolve(dir);
            if (!Files.exists(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    sb.append(base.relativize(p)).append(':').append(Files.size(p)).append(':')
                            .append(Files.getLastModifiedTime(p).toMillis()).append('\n');
                }
            }
        }
        return sb.toString();
    }

    static void unpackClasses(Path aar, Path dest, Map<String, List<byte[]>> services) throws IOException {
        // Every entry of classes.jar and of any jar under libs/ is written below dest with its own
        // path, so a later AAR in sorted order overwrites a same-named class from an earlier one;
        // directories, the jar manifest and the signature files directly in META-INF are skipped.
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
                        ZipEntry inner;
                        while ((inner = jar.getNextEntry()) != null) {
                            String n = inner.getName();
                            if (inner.isDirectory() || n.equals("META-INF/MANIFEST.MF")
                                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
                            // readAllBytes on a ZipInputStream stops at the end of the current
                            // entry, so data holds exactly this file.
                            byte[] data = jar.readAllBytes();
                            if (n.startsWith("META-INF/services/")) {
                                services.computeIfAbsent(n, k -> new ArrayList<>()).add(data);
                                continue;
                            }
                            Path out = dest.resolve(n);
                            Files.createDirectories(out.getParent());
                            Files.write(out, data);
                        }
                    }
                }
            }
        }
    }

    static void writeServices(Path dest, Map<String, List<byte[]>> services) throws IOException {
        for (Map.Entry<String, List<byte[]>> e : services.entrySet()) {
            Path out = dest.resolve(e.getKey());
            Files.createDirectories(out.getParent());
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // Each contribution is followed by a newline, so one file's last line cannot run into
            // the next file's first line.
            for (byte[] b : e.getValue()) { all.write(b); all.write('\n'); }
            Files.write(out, all.toByteArray());
        }
    }

    /** Unpacks res/ and R.txt of an AAR; returns its package name. */
    static String unpackResources(Path aar, Path out) throws IOException {
        // pkg stays null when the AAR has no manifest or its manifest has no package attribute;
        // only the first package="..." match counts.
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (entry.isDirectory()) continue;
                if (name.startsWith("res/") || name.equals("R.txt")) {
                    Path dest = out.resolve(name);
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(entry)) { Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING); }
                } else if (name.equals("AndroidManifest.xml")) {
                    String text = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                    if (m.find()) pkg = m.group(1);
                }
            }
        }
        if (Files.isDirectory(out.resolve("res"))) cleanRes(out.resolve("res"));
        return pkg;
    }

    /** Rewrites what aapt v1 (API 29) rejects: <id name=""/> and android: attributes it does not know. */
    static void cleanRes(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path p : files) {
            String text = Files.readString(p);
            // <id name="anchor" /> becomes <item type="id" name="anchor"/>; the next line does the
            // same for an empty <id></id> pair. Files whose text did not change are not rewritten.
            String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            fixed = dropUnknownAndroidAttrs(fixed);
            if (!fixed.equals(text)) Files.writeString(p, fixed);
        }
    }

    /** foregroundServiceType flags of API 29. aapt v1 rejects the later ones (camera, microphone),
     *  so the packaged manifest leaves them out; src/main/AndroidManifest.xml keeps them. */
    static final Set<String> API29_SERVICE_TYPES = Set.of("dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection");

    static String api29ServiceTypes(String text) {
        Matcher m = Pattern.compile("android:foregroundServiceType=\"([^\"]*)\"").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Keeps only API 29 flags, in their order: location|camera|microphone becomes
            // location.
            String kept = Stream.of(m.group(1).split("\\|")).filter(API29_SERVICE_TYPES::contains).collect(Collectors.joining("|"));
            // With no flag kept, the whole attribute is removed and the whitespace before it
            // stays; quoteReplacement keeps $ and \ in the value from being read as group
            // references.
            m.appendReplacement(sb, kept.isEmpty() ? "" : Matcher.quoteReplacement("android:foregroundServiceType=\"" + kept + "\""));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String dropUnknownAndroidAttrs(String text) {
        // Before loadFrameworkAttrs has filled the set, or when aapt listed no attributes, the
        // text passes through untouched.
        if (frameworkAttrs.isEmpty()) return text;
        // Three passes remove android: names the framework APK does not declare: attributes in
        // tags, with their leading whitespace; style items, self-closing or with a text body; and
        // <attr name="android:..."/> declarations. Kept matches are put back verbatim.
        // xmlns:android="..." is not matched, since the pattern needs android: before the name.
        Matcher m = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        text = sb.toString();
        m = Pattern.compile("\\s*<item name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>[^<]*</item>)").matcher(text);
        sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        text = sb.toString();
        m = Pattern.compile("\\s*<attr name=\"android:([A-Za-z0-9_]+)\"\\s*/>").matcher(text);
        sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        return sb.toString();
    }

    static void loadFrameworkAttrs() throws Exception {
        // stderr is merged into stdout and all output is read before waitFor, so the process
        // cannot stall on a full pipe; the exit code is not checked, and lines other than the attr
        // spec lines are ignored.
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        Pattern attr = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m = attr.matcher(line);
                if (m.find()) frameworkAttrs.add(m.group(1));
            }
        }
        p.waitFor();
    }

    /** One R.java per library package: the library's own R.txt names, with aapt's merged ids. */
    static void writeLibraryR(String pkg, List<Path> rTxts, Map<String, Integer> merged, Path rOut) throws IOException {
        // types maps each R type to field names and Java literals, with TreeMaps keeping classes
        // and fields sorted; when several R.txt files share a package, a later file's value for
        // the same field replaces the earlier one.
        Map<String, Map<String, String>> types = new TreeMap<>();
        for (Path rTxt : rTxts) {
            // These three maps are rebuilt for each R.txt and use that library's local numbering:
            // its own attr ids mapped to names, its styleable arrays, and its styleable index
            // constants.
            Map<Integer, String> localAttrNames = new HashMap<>();
            Map<String, int[]> arrays = new LinkedHashMap<>();
            Map<String, Integer> indices = new LinkedHashMap<>();
            for (String line : Files.readAllLines(rTxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                // An attr line also falls through to the last branch below, so attributes get
                // their merged ids in R.attr as well.
                if (f[0].equals("int") && f[1].equals("attr")) localAttrNames.put(Integer.decode(f[3].trim()), f[2]);
                if (f[0].equals("int[]")) {
                    String body = f[3].replaceAll("[{}\\s]", "");
                    // "{ 0x7f010003, 0x0101009a }" is stripped to 0x7f010003,0x0101009a and each
                    // part decoded; "{ }" gives an empty array.
                    arrays.put(f[2], body.isEmpty() ? new int[0]
                            : Arrays.stream(body.split(",")).mapToInt(Integer::decode).toArray());
                } else if (f[1].equals("styleable")) {
                    indices.put(f[2], Integer.decode(f[3].trim()));
                } else {
                    Integer id = merged.get(f[1] + "/" + f[2]);
                    // A name missing from aapt's merged R.txt is written as 0x0.
                    types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], "0x" + Integer.toHexString(id == null ? 0 : id));
                }
            }
            Map<String, String> styleable = types.computeIfAbsent("styleable", k -> new TreeMap<>());
            for (Map.Entry<String, int[]> a : arrays.entrySet()) {
                String name = a.getKey();
                int[] local = a.getValue();
                long[] finalIds = new long[local.length];
                for (int i = 0; i < local.length; i++) {
                    int id = local[i];
                    // Only ids whose top byte is 0x7f are library-local; they are looked up by
                    // attr name in the merged table, with 0 when not found, while framework ids
                    // such as 0x0101009a are kept as they are.
                    if ((id >>> 24) != 0x7f) { finalIds[i] = id; continue; }
                    String attrName = localAttrNames.get(id);
                    Integer mergedId = attrName == null ? null : merged.get("attr/" + attrName);
                    finalIds[i] = mergedId == null ? 0 : mergedId;
                }
                Integer[] order = new Integer[local.length];
                for (int i = 0; i < order.length; i++) order[i] = i;
                // Positions are sorted by the unsigned value of the final id, and every index
                // constant is remapped to match. With local { 0x7f010003, 0x0101009a } and
                // 0x7f010003 merged as 0x7f010010: finalIds is { 0x7f010010, 0x0101009a }, order
                // [1, 0], newIndex [1, 0], and the array is written { 0x101009a, 0x7f010010 }.
                Arrays.sort(order, Comparator.comparingLong(i -> finalIds[i] & 0xffffffffL));
                int[] newIndex = new int[local.length];
                StringBuilder arr = new StringBuilder("{ ");
                for (int k = 0; k < order.length; k++) {
                    newIndex[order[k]] = k;
                    arr.append(k == 0 ? "" : ", ").append("0x").append(Long.toHexString(finalIds[order[k]]));
                }
                styleable.put(name, arr.append(" }").toString());
                for (Map.Entry<String, Integer> idx : indices.entrySet()) {
                    if (idx.getKey().startsWith(name + "_") && idx.getValue() < local.length
                            && !arrays.containsKey(idx.getKey())) {
                        String attrPart = idx.getKey().substring(name.length() + 1);
                        String expected = attrNameAt(local[idx.getValue()], localAttrNames);
                        // Index constants are matched by prefix, so with arrays View and
                        // View_Layout the key View_Layout_width also starts with View_. Comparing
                        // the attr name at the old index with the rest of the key skips it for
                        // View. Framework attrs have no local name and are accepted without this
                        // check.
                        if (expected != null && !expected.equals(attrPart)) continue;
                        styleable.put(idx.getKey(), String.valueOf(newIndex[idx.getValue()]));
                    }
                }
            }
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> t : types.entrySet()) {
            if (t.getValue().isEmpty()) continue;
            src.append("    public static final class ").append(t.getKey()).append(" {\n");
            for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                boolean array = f.getValue().startsWith("{");
                // Values starting with { become int[] fields and all others int; the fields are
                // static but not final.
                src.append("        public static ").append(array ? "int[] " : "int ").append(f.getKey())
                        .append(" = ").append(f.getValue()).append(";\n");
            }
            src.append("    }\n");
        }
        src.append("}\n");
        Path out = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src.toString());
    }

    static String attrNameAt(int id, Map<Integer, String> localAttrNames) {
        // Returns null for framework and other non-0x7f ids, which the caller treats as a match.
        if ((id >>> 24) == 0x7f) return localAttrNames.get(id);
        return null;
    }

    static void run(List<String> cmd) throws Exception {
        // aapt's output goes straight to the build log; a non-zero exit throws with the full
        // command line.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        // A missing directory gives an empty list; sorting fixes both the unpack order and the
        // stamp text.
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    }

    static <T> List<T> concat(List<T> a, List<T> b) { List<T> r = new ArrayList<>(a); r.addAll(b); return r; }

    static Path findFile(Path dir, String name) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElseThrow(); }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before their parent, because Files.delete fails on a
            // non-empty directory.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
