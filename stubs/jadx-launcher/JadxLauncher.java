// Stand-in for the jadx command line launcher (jadx-cli), run by ../jadx as a single-file source.
// It hands the work to jadx-core 1.4.7 (JadxDecompiler) with jadx-dex-input on the class path.
// Usage: --version, or -d OUTDIR APK.
import java.io.File;

import jadx.api.JadxArgs;
import jadx.api.JadxDecompiler;
import jadx.core.Jadx;

public class JadxLauncher {
    public static void main(String[] argv) {
        JadxArgs args = new JadxArgs();
        for (int i = 0; i < argv.length; i++) {
            switch (argv[i]) {
                case "--version" -> {
                    System.out.println(Jadx.getVersion());
                    return;
                }
                case "-d" -> args.setOutDir(new File(argv[++i]));
                // Unlike jadx-cli, which parses many options, any argument other than --version
                // and -d is taken as an input file here.
                default -> args.getInputFiles().add(new File(argv[i]));
            }
        }
        if (args.getInputFiles().isEmpty()) {
            System.err.println("usage: jadx -d OUTDIR APK");
            System.exit(1);
        }
        try (JadxDecompiler jadx = new JadxDecompiler(args)) {
            jadx.load();
            jadx.save();
            if (jadx.getErrorsCount() != 0) {
                jadx.printErrorsReport();
                System.out.println("ERROR finished with errors, count: " + jadx.getErrorsCount());
                System.exit(1);
            }
            System.out.println("INFO done");
        } catch (Exception e) {
            System.err.println("ERROR - jadx error: " + e.getMessage());
            System.exit(1);
        }
    }
}
