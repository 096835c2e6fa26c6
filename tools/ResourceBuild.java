// Build step (run by pom.xml as a single-file Java program): unpacks the AAR dependencies, compiles
// the app's res with every library's res through Debian's aapt (v1) into an apk for Robolectric,
// and generates the R classes.
//
// aapt v1 always gives attr the type id 0x01, while the committed androidx.cardview.R and
// androidx.navigation.common.R hold the ids of the usual layout (attr 0x04, color 0x06, dimen 0x07,
// style 0x13). Their resources are pinned through a generated public.xml, attr under type 0x01, and
// type ids 0x01 and 0x04 are swapped afterwards in resources.arsc, the binary XML files and the R
// sources.
//
// args: basedir, the main AARs, all AARs of the tests (both path-separator lists)
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class ResourceBuild {
    /**
     * Packages whose R classes are committed under src/main/java; their resources get pinned ids
     * and they are left out of aapt's extra packages.
     */
    static final Set<String> committed_r = Set.of("androidx.cardview", "androidx.navigation.common");
    static final String framework = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target");
        List<String> main_aars = split(args[1]), test_aars = split(args[2]);
        Path classes = target.resolve("classes"), test_classes = target.resolve("test-classes");
        Path lib_res = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
        // Both output trees are wiped first so no file from an earlier run, such as a removed
        // library's res or a stale R class, survives.
        delete(lib_res);
        delete(gen);
        Files.createDirectories(gen);

        List<String> res_dirs = new ArrayList<>(), packages = new ArrayList<>();
        int n = 0;
        for (String aar : main_aars) {
            // Each main AAR unpacks its res into its own numbered folder (aar-res/0, aar-res/1,
            // …), so files with the same relative path from different libraries do not overwrite
            // each other.
            Path res = lib_res.resolve(String.valueOf(n++));
            String pkg = unpack(Paths.get(aar), classes, res);
            // An AAR with no res entries never creates its folder, so it adds no -S directory and
            // no extra package.
            if (Files.isDirectory(res)) {
                res_dirs.add(res.toString());
                // Leaving a committed package out of --extra-packages means aapt writes no R class
                // for it, and the committed one keeps the ids that the pinning below reproduces.
                if (!committed_r.contains(pkg))
                    packages.add(pkg);
            }
        }
        // AARs that only the tests use contribute classes alone; passing null as res skips their
        // resources.
        for (String aar : test_aars)
            if (!main_aars.contains(aar))
                unpack(Paths.get(aar), test_classes, null);

        // the pinned ids, from the committed R classes
        Path pinned = target.resolve("pinned-res/values");
        Files.createDirectories(pinned);
        StringBuilder pub = new StringBuilder("<resources>\n");
        // One pattern matches either a nested class header, capturing the resource type, or an int
        // field, capturing its name, the type byte and the four-digit entry part of a 0x7f id.
        Pattern field = Pattern.compile("class (\\w+) \\{|int (\\w+) = 0x7f(\\w\\w)(\\w{4});");
        for (String r : List.of("androidx/cardview/R.java", "androidx/navigation/common/R.java")) {
            Matcher m = field.matcher(Files.readString(base.resolve("src/main/java").resolve(r)));
            String type = null;
            while (m.find()) {
                // The most recent class header sets the type for the fields that follow it.
                if (m.group(1) != null) type = m.group(1);
                else pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%s%s\"/>\n", type,
                        type.equals("style") ? m.group(2).replace('_', '.') : m.group(2), type.equals("attr") ? "01" : m.group(3), m.group(4)));
            }
        }
        Files.writeString(pinned.resolve("public.xml"), pub.append("</resources>\n"));

        Path apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", framework, "-S", base.resolve("src/main/res").toString(), "-S", pinned.getParent().toString()));
        for (String res : res_dirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.addAll(List.of("--custom-package", "com.syrono.gfacalc", "--extra-packages", String.join(":", packages),
                "-J", gen.toString(), "-F", apk.toString()));
        // aapt's output is shown on this console, and a nonzero exit aborts before any swapping,
        // so a failed build never leaves half-swapped files.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IllegalStateException("aapt failed");

        // The apk and the generated R sources must both be swapped, or the ids the code uses would
        // not match the ids in resources.arsc and the binary XML.
        swap_apk(apk);
        try (Stream<Path> files = Files.walk(gen)) {
            for (Path f : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList()))
                Files.writeString(f, swap_source(Files.readString(f)));
        }
        Files.createDirectories(target.resolve("assets"));
        Path config = test_classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Robolectric reads this properties file from the test classpath to find the resource apk,
        // the manifest, the assets and the R package.
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" +
                base.resolve("src/main/AndroidManifest.xml") + "\nandroid_merged_assets=" + target.resolve("assets") +
                "\nandroid_custom_package=com.syrono.gfacalc\n");
    }

    static List<String> split(String list) {
        // Empty pieces are dropped, so an empty list argument gives an empty list.
        return Arrays.stream(list.split(File.pathSeparator)).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    static void delete(Path dir) throws IOException {
        if (Files.exists(dir))
            try (Stream<Path> files = Files.walk(dir)) {
                // Paths are deleted in reverse sorted order, so every file and subfolder goes
                // before the folder that holds it.
                for (Path f : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                    Files.delete(f);
            }
    }

    // classes.jar and libs/*.jar into classes; res (mended for aapt v1) into res; returns the package
    static String unpack(Path aar, Path classes, Path res) throws IOException {
        String pkg = "";
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (name.equals("AndroidManifest.xml")) {
                    // The package is taken from the plain-text manifest with a regex; if there is
                    // no match, pkg stays at its initial value.
                    Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                    extract_jar(zip.getInputStream(e), classes);
                } else if (res != null && name.startsWith("res/") && !e.isDirectory()) {
                    Path out = res.resolve(name.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (name.endsWith(".xml"))
                        data = mend(new String(data, StandardCharsets.UTF_8), !name.startsWith("res/values")).getBytes(StandardCharsets.UTF_8);
                    Files.write(out, data);
                }
            }
        }
        return pkg;
    }

    // what aapt v1 rejects in the library res
    static String mend(String xml, boolean file) {
        // Rewrites <id> elements as <item type="id">, removes format from redeclared android:
        // attrs in either attribute order, and drops the android:lStar declaration.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("(<attr name=\"android:\\w+\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        return file ? xml.replace("@id/", "@+id/") : xml;
    }

    static void extract_jar(InputStream in, Path dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            // Directories and META-INF entries are skipped; every other jar entry is written under
            // dir by its path.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.write(out, zip.readAllBytes());
        }
    }

    // ---- type ids 0x01 <-> 0x04 ----

    static int swap_type(int type) {
        return type == 1 ? 4 : type == 4 ? 1 : type;
    }

    static int swap_id(int id) {
        // Only app ids (package byte 0x7f) change, and only their type byte: 0x7f010005 becomes
        // 0x7f040005, 0x7f060001 stays the same, and a 0x01 framework id is left alone.
        return (id >>> 24) == 0x7f ? (id & 0xff00ffff) | (swap_type((id >> 16) & 0xff) << 16) : id;
    }

    static String swap_source(String java) {
        // In the R sources, every 0x7f01xxxx literal becomes 0x7f04xxxx and every 0x7f04xxxx
        // becomes 0x7f01xxxx.
        Matcher m = Pattern.compile("0x7f0([14])(\\w{4})").matcher(java);
        // android:lStar (API 31) is not in the framework apk and was dropped: core reads it at the index
        // of its own lStar
        return m.replaceAll(r -> "0x7f0" + (r.group(1).equals("1") ? "4" : "1") + r.group(2)).replaceAll(
                "(int ColorStateListItem_lStar = (\\d+);)", "$1 public static final int ColorStateListItem_android_lStar = $2;");
    }

    static void swap_apk(Path apk) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries()))
                files.put(e.getName(), zip.getInputStream(e).readAllBytes());
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                // The buffer wraps the same array that is written out below, so the in-place swaps
                // change the stored bytes and the CRC is computed on the swapped data.
                ByteBuffer b = ByteBuffer.wrap(f.getValue()).order(ByteOrder.LITTLE_ENDIAN);
                if (f.getKey().equals("resources.arsc")) swap_table(b);
                else if (f.getKey().endsWith(".xml") && b.limit() > 8 && b.getShort(0) == 0x0003) swap_xml(b);
                ZipEntry e = new ZipEntry(f.getKey());
                // Stored entries need their size and CRC set before putNextEntry, so both are
                // computed from the bytes here.
                e.setMethod(ZipEntry.STORED);
                e.setSize(f.getValue().length);
                CRC32 crc = new CRC32();
                crc.update(f.getValue());
                e.setCrc(crc.getValue());
                out.putNextEntry(e);
                out.write(f.getValue());
            }
        }
    }

    static void swap_value(ByteBuffer b, int at) { // Res_value: size, res0, dataType, data
        int type = b.get(at + 3);
        // Only reference-like data types hold resource ids, so only those values have their id
        // swapped; other values are left as they are.
        if (type == 1 || type == 2 || type == 7 || type == 8)
            b.putInt(at + 4, swap_id(b.getInt(at + 4)));
    }

    static void swap_table(ByteBuffer b) {
        // Walks the top-level chunks, starting after the table header, and skips everything except
        // package chunks.
        for (int pkg = b.getShort(2); pkg < b.limit(); pkg += b.getInt(pkg + 4)) {
            if (b.getShort(pkg) != 0x0200) continue;
            // Skips the package chunk header, the package id and the fixed 256-byte name to reach
            // the offset of the type string pool.
            int types = pkg + b.getInt(pkg + 8 + 4 + 256); // the type string pool
            int offsets = types + b.getShort(types + 2);
            int first = b.getInt(offsets);
            // Swaps the string offsets of the first and fourth type names (type ids 1 and 4), so
            // the name "attr" follows its new id.
            b.putInt(offsets, b.getInt(offsets + 12));
            b.putInt(offsets + 12, first);
            for (int c = pkg + b.getShort(pkg + 2); c < pkg + b.getInt(pkg + 4); c += b.getInt(c + 4)) {
                int kind = b.getShort(c);
                if (kind == 0x0202 || kind == 0x0201)
                    b.put(c + 8, (byte) swap_type(b.get(c + 8)));
                if (kind != 0x0201) continue;
                int count = b.getInt(c + 12), entries = c + b.getInt(c + 16);
                for (int i = 0; i < count; i++) {
                    // Entry offsets follow the chunk header, and an offset of -1 means the
                    // configuration has no value for that entry.
                    int off = b.getInt(c + b.getShort(c + 2) + 4 * i);
                    if (off == -1) continue;
                    int e = entries + off;
                    // Without the complex flag, the entry holds a single Res_value right after its
                    // header.
                    if ((b.getShort(e + 2) & 1) == 0) {
                        swap_value(b, e + b.getShort(e));
                        continue;
                    }
                    b.putInt(e + 8, swap_id(b.getInt(e + 8))); // parent
                    int maps = b.getInt(e + 12);
                    // Map entries are 12 bytes each: a name id, which is swapped because it names
                    // an attr, followed by a Res_value.
                    for (int k = 0, m = e + b.getShort(e); k < maps; k++, m += 12) {
                        b.putInt(m, swap_id(b.getInt(m)));
                        swap_value(b, m + 4);
                    }
                }
            }
        }
    }

    static void swap_xml(ByteBuffer b) {
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            int kind = b.getShort(c);
            if (kind == 0x0180) {
                // The resource map is a plain array of attribute ids that follows the 8-byte chunk
                // header.
                for (int i = c + 8; i < c + b.getInt(c + 4); i += 4)
                    b.putInt(i, swap_id(b.getInt(i)));
            } else if (kind == 0x0102) {
                int ext = c + b.getShort(c + 2);
                // Reads the start element's attribute start, size and count; each attribute's
                // typed value sits 12 bytes into it.
                int start = b.getShort(ext + 8), size = b.getShort(ext + 10), count = b.getShort(ext + 12);
                for (int i = 0; i < count; i++)
                    swap_value(b, ext + start + i * size + 12);
            }
        }
    }
}
