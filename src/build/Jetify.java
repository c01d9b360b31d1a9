import java.io.File;
import java.util.Set;

import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

/**
 * Build step doing what the Android build's Jetifier does: rewrites a support-library AAR
 * (com.yanzhenjie:recyclerview-swipe) to AndroidX with the served jetifier-processor.
 *
 * Usage: java -cp "<jetifier jars>/*" Jetify.java <input.aar> <output.aar>
 */
public class Jetify {
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: Jetify <input.aar> <output.aar>");
            System.exit(2);
        }
        File in = new File(args[0]);
        File out = new File(args[1]);
        if (out.isFile() && out.lastModified() >= in.lastModified()) {
            System.out.println("[jetifier] up to date: " + out);
            return;
        }
        out.getParentFile().mkdirs();
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        Processor processor = Processor.Companion.createProcessor4(
                config,
                false,  // reversed
                false,  // rewritingSupportLib
                true,   // useFallbackIfTypeIsMissing: the AAR names support classes the config does not map
                false,  // allowAmbiguousPackages
                true,   // stripSignatures
                null,   // dataBindingVersion
                TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        processor.transform2(Set.of(new FileMapping(in, out)), true, false);
        System.out.println("[jetifier] " + in.getName() + " -> " + out);
    }
}
