// Part of the sample app's build (build.sh), in place of a dexer's clean output: Soot's dex output marks
// each local with an empty generic signature, which JADX reports as a warning above every method.
// This drops the local-variable debug items of a dex file (line numbers stay).
// Usage: java -cp <dexlib2 on the class path> StripLocals.java IN.dex OUT.dex
import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.debug.DebugItem;
import org.jf.dexlib2.iface.debug.LocalInfo;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.rewriter.DexRewriter;
import org.jf.dexlib2.rewriter.Rewriter;
import org.jf.dexlib2.rewriter.RewriterModule;
import org.jf.dexlib2.rewriter.Rewriters;

public class StripLocals {
    public static void main(String[] args) throws Exception {
        DexRewriter rewriter = new DexRewriter(new RewriterModule() {
            @Override
            public Rewriter<MethodImplementation> getMethodImplementationRewriter(Rewriters rewriters) {
                return m -> {
                    List<DebugItem> kept = new ArrayList<>();
                    for (DebugItem item : m.getDebugItems()) {
                        if (!(item instanceof LocalInfo)) {
                            kept.add(item);
                        }
                    }
                    return new ImmutableMethodImplementation(m.getRegisterCount(), m.getInstructions(), m.getTryBlocks(), kept);
                };
            }
        });
        // Reads args[0] and writes args[1]; with fewer than two arguments, args[1] is evaluated
        // first and throws before any file is read.
        DexFileFactory.writeDexFile(args[1], rewriter.getDexFileRewriter().rewrite(
                DexFileFactory.loadDexFile(args[0], Opcodes.getDefault())));
    }
}
