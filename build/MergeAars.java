// Build helper, run by the root pom with `java MergeAars.java <folder of AARs> <jar to write>`.
// Maven puts no AAR on a class path and an AAR holds no R class: this writes one jar with the classes
// of every AAR and an R class for each AAR's package, made from its R.txt. R.txt gives 0x0 for each
// id, so every resource gets a unique id outside the app's 0x7f range (shared by all packages, as in a
// merged app), and styleable arrays keep their framework attr values.
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;

/**
 * All state lives in locals of main and is passed down: ids gives each "type name" key one id
 * across every AAR, and written keeps the first entry of each name in the jar.
 */
public class MergeAars {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path sources = Files.createTempDirectory("r-sources");
        Path classes = Files.createTempDirectory("r-classes");
        Map<String, Integer> ids = new HashMap<>();
        Set<String> written = new HashSet<>();
        List<String> rFiles = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> list = Files.list(Paths.get(args[0]))) {
            // Sorting fixes the order in which ids are handed out and which AAR's copy of a
            // duplicated class is kept, so reruns give the same jar.
            aars = list.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(Paths.get(args[1])))) {
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    Matcher matcher = PACKAGE.matcher(read(zip, zip.getEntry("AndroidManifest.xml")));
                    ZipEntry rTxt = zip.getEntry("R.txt");
                    // An AAR with no package attribute or no R.txt still has its classes copied,
                    // but gets no R class.
                    if (matcher.find() && rTxt != null) {
                        rFiles.add(writeR(sources, matcher.group(1), read(zip, rTxt), ids).toString());
                    }
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(zip.getEntry("classes.jar")))) {
                        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                            add(jar, written, entry.getName(), in);
                        }
                    }
                }
            }
            List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn"));
            javac.addAll(rFiles);
            // run returns 0 only when every source compiled; the null arguments make it use the
            // standard streams.
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
                throw new IllegalStateException("R classes did not compile");
            }
            // Compiled R classes are copied in after the AAR classes, so a class of the same name
            // already taken from an AAR keeps its place.
            try (Stream<Path> walk = Files.walk(classes)) {
                for (Path file : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    try (InputStream in = Files.newInputStream(file)) {
                        // Entry names need forward slashes, so a Windows separator in the relative
                        // path is swapped.
                        add(jar, written, classes.relativize(file).toString().replace('\\', '/'), in);
                    }
                }
            }
        }
    }

    private static void add(ZipOutputStream jar, Set<String> written, String name, InputStream in)
            throws IOException {
        // Directory entries and anything under META-INF are dropped, and written.add is false for
        // a name already copied, so the first AAR in sorted order keeps it.
        if (name.endsWith("/") || name.startsWith("META-INF/") || !written.add(name)) {
            return;
        }
        jar.putNextEntry(new ZipEntry(name));
        // For a ZipInputStream this copies only the current entry, as reads stop at its end.
        in.transferTo(jar);
        jar.closeEntry();
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Path writeR(Path sources, String pkg, String rTxt, Map<String, Integer> ids)
            throws IOException {
        // Inner classes come out sorted by type name, while styleable arrays keep their R.txt
        // order.
        Map<String, StringBuilder> types = new TreeMap<>();
        Map<String, int[]> arrays = new LinkedHashMap<>();
        // The last int[] line read; the styleable index lines after it belong to that array.
        String array = null;
        for (String line : rTxt.split("\n")) {
            // "int <type> <name> <value>" or "int[] styleable <name> { <values> }"
            String[] parts = line.trim().split(" ", 4);
            if (parts.length < 4) {
                continue;
            }
            String type = parts[1];
            String name = parts[2];
            String value;
            if (parts[0].equals("int[]")) {
                // Long.decode reads the hex values and intValue wraps any above Integer.MAX_VALUE
                // into negative ints, so "{ 0x1, 0x0 }" becomes [1, 0].
                String inner = parts[3].replaceAll("[{} ]", "");
                arrays.put(name, inner.isEmpty() ? new int[0]
                        : Stream.of(inner.split(",")).mapToInt(v -> Long.decode(v).intValue()).toArray());
                array = name;
                continue;
            } else if (type.equals("styleable")) {
                // An index into the array above; a library attr (0x0 there) takes that attr's id.
                value = parts[3];
                int[] values = arrays.get(array);
                // Index names are the array name, an underscore and the attr name: for array Foo,
                // Foo_bar at index 1 fills slot 1 with the id of key "attr bar", the same id the
                // attr field bar gets whichever line comes first, while the index field keeps the
                // index.
                int index = Integer.parseInt(value);
                if (values[index] == 0) {
                    values[index] = id(ids, "attr " + name.substring(array.length() + 1));
                }
            } else {
                value = "0x" + Integer.toHexString(id(ids, type + " " + name));
            }
            field(types, type, "int", name, value);
        }
        // Arrays are written last, once every index line has filled in its library attrs; a
        // negative int prints as eight hex digits, which Java still reads as an int literal.
        arrays.forEach((name, values) -> field(types, "styleable", "int[]", name, "{ "
                + Arrays.stream(values).mapToObj(v -> "0x" + Integer.toHexString(v)).collect(Collectors.joining(", ")) + " }"));
        StringBuilder source = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> source.append("    public static final class ").append(type)
                .append(" {\n").append(fields).append("    }\n"));
        source.append("}\n");
        // The source path mirrors the package, so javac finds each R class in the folder its
        // package names.
        Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        return Files.writeString(file, source);
    }

    /**
     * A key seen before returns its id; a new one takes 0x7e000000 plus the map's size, so the
     * first key gets 0x7e000000 and the third 0x7e000002.
     */
    private static int id(Map<String, Integer> ids, String key) {
        Integer id = ids.get(key);
        if (id == null) {
            id = 0x7e000000 + ids.size();
            ids.put(key, id);
        }
        return id;
    }

    private static void field(Map<String, StringBuilder> types, String type, String javaType,
                              String name, String value) {
        // The builder for a type is made on first use, and each call appends one field line to it.
        types.computeIfAbsent(type, t -> new StringBuilder()).append("        public static final ")
                .append(javaType).append(' ').append(name).append(" = ").append(value).append(";\n");
    }
}
