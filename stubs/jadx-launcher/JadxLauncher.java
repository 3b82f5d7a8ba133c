// Stand-in for the jadx command line launcher (jadx-cli), run by ../jadx as a single-file source.
// It hands the work to jadx-core 1.4.7 (JadxDecompiler) with jadx-dex-input on the class path.
// Options: --version, -d/--output-dir DIR, -ds/--output-dir-src DIR, -dr/--output-dir-res DIR,
// -r/--no-res, -s/--no-src, -j/--threads-count N, --show-bad-code, -q/--quiet, -v/--verbose; one input file.
import java.io.File;

import jadx.api.JadxArgs;
import jadx.api.JadxDecompiler;
import jadx.core.Jadx;

public class JadxLauncher {
    public static void main(String[] a) {
        JadxArgs args = new JadxArgs();
        for (int i = 0; i < a.length; i++) {
            switch (a[i]) {
                case "--version" -> {
                    System.out.println(Jadx.getVersion());
                    return;
                }
                case "-d", "--output-dir" -> args.setOutDir(new File(a[++i]));
                case "-ds", "--output-dir-src" -> args.setOutDirSrc(new File(a[++i]));
                case "-dr", "--output-dir-res" -> args.setOutDirRes(new File(a[++i]));
                case "-r", "--no-res" -> args.setSkipResources(true);
                case "-s", "--no-src" -> args.setSkipSources(true);
                case "-j", "--threads-count" -> args.setThreadsCount(Integer.parseInt(a[++i]));
                case "--show-bad-code" -> args.setShowInconsistentCode(true);
                case "-q", "--quiet", "-v", "--verbose" -> { }
                default -> {
                    if (a[i].startsWith("-")) {
                        System.err.println("ERROR - unknown option: " + a[i]);
                        System.exit(1);
                    }
                    args.getInputFiles().add(new File(a[i]));
                }
            }
        }
        if (args.getInputFiles().isEmpty()) {
            System.err.println("usage: jadx [-d OUTDIR] [options] <input file>");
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
