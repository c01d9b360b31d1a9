import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Build step standing in for the Android Gradle plugin's data-binding compiler (run by Maven at generate-sources,
 * before aapt).
 *
 * Usage: java DataBindingGen.java <res dir> <processed res dir> <generated source dir> <app package>
 *
 * Every res file is copied to the processed res dir. A layout whose root is {@code <layout>} is unwrapped (its
 * {@code <data>} dropped), its real root tagged {@code layout/<name>_0}, and a class
 * {@code <app package>.databinding.<Name>Binding} is generated with one public final field per view that has an
 * android:id (camelCase of the id, typed by the tag; an {@code <include>} becomes the included layout's binding).
 */
public class DataBindingGen {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final Set<String> ANDROID_VIEW_TAGS = Set.of("View", "ViewGroup", "ViewStub", "SurfaceView",
            "TextureView");
    private static final Set<String> JAVA_KEYWORDS = Set.of("abstract", "assert", "boolean", "break", "byte", "case",
            "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends",
            "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
            "interface", "long", "native", "new", "package", "private", "protected", "public", "return", "short",
            "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try",
            "void", "volatile", "while", "true", "false", "null", "var", "record", "yield");

    /** One view of a binding layout that has an id. */
    private record Field(String name, String type, String idRef, String includedLayout) {
    }

    private final Path resDir;
    private final Path outRes;
    private final Path outSrc;
    private final String appPackage;
    private final DocumentBuilder builder;
    /** Binding layouts by name, with their fields (the union over layout-* variants). */
    private final Map<String, Map<String, Field>> bindings = new TreeMap<>();
    /** Parsed binding layouts waiting for their fields, once all binding layout names are known. */
    private final Map<Path, Element> pendingRoots = new LinkedHashMap<>();

    private DataBindingGen(Path resDir, Path outRes, Path outSrc, String appPackage) throws Exception {
        this.resDir = resDir;
        this.outRes = outRes;
        this.outSrc = outSrc;
        this.appPackage = appPackage;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        this.builder = factory.newDocumentBuilder();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: DataBindingGen <res dir> <processed res dir> <generated source dir> <package>");
            System.exit(2);
        }
        new DataBindingGen(Path.of(args[0]), Path.of(args[1]), Path.of(args[2]), args[3]).run();
    }

    private void run() throws Exception {
        Path bindingDir = outSrc.resolve(appPackage.replace('.', '/')).resolve("databinding");
        deleteTree(outRes);
        deleteTree(bindingDir);
        Files.createDirectories(outRes);
        Files.createDirectories(bindingDir);
        if (!Files.isDirectory(resDir)) {
            System.out.println("[databinding] no " + resDir + ": nothing to do");
            return;
        }

        List<Path> files;
        try (Stream<Path> walk = Files.walk(resDir)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : files) {
            Path rel = resDir.relativize(file);
            Path target = outRes.resolve(rel);
            Files.createDirectories(target.getParent());
            boolean isLayout = rel.getNameCount() == 2 && rel.getName(0).toString().startsWith("layout")
                    && file.getFileName().toString().endsWith(".xml");
            if (!isLayout || !unwrapLayout(file, target)) {
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        for (Map.Entry<Path, Element> entry : pendingRoots.entrySet()) {
            String name = layoutName(entry.getKey());
            collectFields(entry.getValue(), bindings.get(name), entry.getKey());
        }
        for (Map.Entry<String, Map<String, Field>> entry : bindings.entrySet()) {
            String className = bindingClassName(entry.getKey());
            Files.writeString(bindingDir.resolve(className + ".java"),
                    bindingSource(className, entry.getValue().values()), StandardCharsets.UTF_8);
        }
        System.out.println("[databinding] " + bindings.size() + " binding classes, " + files.size()
                + " res files -> " + outRes);
    }

    /** Writes the unwrapped layout to target if file is a {@code <layout>} file; false if it is a plain layout. */
    private boolean unwrapLayout(Path file, Path target) throws Exception {
        Document doc = builder.parse(file.toFile());
        Element layout = doc.getDocumentElement();
        if (!"layout".equals(layout.getTagName())) {
            return false;
        }
        Element root = null;
        for (Node n = layout.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && !"data".equals(e.getTagName())) {
                if (root != null) {
                    throw new IllegalStateException(file + ": <layout> holds more than one view root");
                }
                root = e;
            }
        }
        if (root == null) {
            throw new IllegalStateException(file + ": <layout> holds no view root");
        }

        // The namespace declarations of <layout> move to the new root.
        NamedNodeMap attrs = layout.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
                    && !root.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getLocalName())) {
                root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getName(), a.getValue());
            }
        }
        layout.removeChild(root);
        doc.replaceChild(root, layout);

        String name = layoutName(file);
        if (!"merge".equals(root.getTagName())) {
            String prefix = root.lookupPrefix(ANDROID_NS);
            if (prefix == null) {
                prefix = "android";
                root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:android", ANDROID_NS);
            }
            root.setAttributeNS(ANDROID_NS, prefix + ":tag", "layout/" + name + "_0");
        }

        doc.setXmlStandalone(true);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(doc), new StreamResult(target.toFile()));

        bindings.computeIfAbsent(name, k -> new LinkedHashMap<>());
        pendingRoots.put(file, root);
        return true;
    }

    private void collectFields(Element e, Map<String, Field> fields, Path file) {
        String tag = e.getTagName();
        String id = e.getAttributeNS(ANDROID_NS, "id");
        if (!id.isEmpty() && !"merge".equals(tag) && !"fragment".equals(tag)) {
            String idRef = idReference(id, file);
            String idName = idRef.substring(idRef.lastIndexOf('.') + 1);
            String fieldName = fieldName(idName);
            String included = null;
            String type;
            if ("include".equals(tag)) {
                String layout = e.getAttribute("layout");
                String includedName = layout.substring(layout.indexOf('/') + 1);
                if (bindings.containsKey(includedName)) {
                    included = bindingClassName(includedName);
                    type = included;
                } else {
                    type = "android.view.View";
                }
            } else if ("view".equals(tag)) {
                type = e.hasAttribute("class") ? e.getAttribute("class").replace('$', '.') : "android.view.View";
            } else {
                type = viewClass(tag);
            }
            fields.putIfAbsent(fieldName, new Field(fieldName, type, idRef, included));
        }
        if ("include".equals(tag)) {
            return;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                collectFields(child, fields, file);
            }
        }
    }

    private static String idReference(String id, Path file) {
        if (id.startsWith("@+id/") || id.startsWith("@id/")) {
            return "R.id." + id.substring(id.indexOf('/') + 1);
        }
        if (id.startsWith("@android:id/") || id.startsWith("@+android:id/")) {
            return "android.R.id." + id.substring(id.indexOf('/') + 1);
        }
        throw new IllegalStateException(file + ": unsupported android:id " + id);
    }

    private static String viewClass(String tag) {
        if (tag.contains(".")) {
            return tag.replace('$', '.');
        }
        if (ANDROID_VIEW_TAGS.contains(tag)) {
            return "android.view." + tag;
        }
        if ("WebView".equals(tag)) {
            return "android.webkit." + tag;
        }
        return "android.widget." + tag;
    }

    private String bindingSource(String className, Iterable<Field> fields) {
        StringBuilder decl = new StringBuilder();
        StringBuilder init = new StringBuilder();
        for (Field f : fields) {
            decl.append("    public final ").append(f.type()).append(' ').append(f.name()).append(";\n");
            if (f.includedLayout() != null) {
                init.append("        View ").append(f.name()).append("Root = root.findViewById(")
                        .append(f.idRef()).append(");\n");
                init.append("        this.").append(f.name()).append(" = ").append(f.name()).append("Root == null ? null : ")
                        .append(f.includedLayout()).append(".bind(").append(f.name()).append("Root);\n");
            } else {
                init.append("        this.").append(f.name()).append(" = (").append(f.type())
                        .append(") root.findViewById(").append(f.idRef()).append(");\n");
            }
        }
        return "// Generated by src/build/DataBindingGen.java from the layout's <layout> form. Do not edit.\n"
                + "package " + appPackage + ".databinding;\n\n"
                + "import android.view.View;\n\n"
                + "import androidx.databinding.DataBindingUtil;\n"
                + "import androidx.databinding.ViewDataBinding;\n\n"
                + "import " + appPackage + ".R;\n\n"
                + "public class " + className + " extends ViewDataBinding {\n"
                + decl + "\n"
                + "    private " + className + "(View root) {\n"
                + "        super(root);\n"
                + init
                + "    }\n\n"
                + "    /** The binding already kept by view, or a new one bound to it. */\n"
                + "    public static " + className + " bind(View view) {\n"
                + "        Object existing = DataBindingUtil.getBinding(view);\n"
                + "        if (existing instanceof " + className + ") {\n"
                + "            return (" + className + ") existing;\n"
                + "        }\n"
                + "        return new " + className + "(view);\n"
                + "    }\n"
                + "}\n";
    }

    private static String layoutName(Path file) {
        String n = file.getFileName().toString();
        return n.substring(0, n.length() - ".xml".length());
    }

    static String bindingClassName(String layoutName) {
        StringBuilder sb = new StringBuilder();
        for (String part : layoutName.split("_")) {
            if (!part.isEmpty()) {
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return sb.append("Binding").toString();
    }

    static String fieldName(String idName) {
        StringBuilder sb = new StringBuilder();
        for (String part : idName.split("_")) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() == 0) {
                sb.append(Character.toLowerCase(part.charAt(0))).append(part.substring(1));
            } else {
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        String name = sb.toString();
        return JAVA_KEYWORDS.contains(name) ? name + "_" : name;
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
