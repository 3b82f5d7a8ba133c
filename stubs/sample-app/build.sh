#!/usr/bin/env bash
# Builds sample.apk, the sample app used to try CovRA (stands in for an app built with the Android SDK):
# javac against the platforms' android.jar, classes.dex through Soot's dex output (Soot from the
# project's Maven dependencies), Debian's aapt and framework-res.apk for the binary manifest.
# The sources carry by hand what AndroLog would add, a Log.i("COVRA", "METHOD=<signature>") at the
# start of each method written here, so CovRA sees the app as instrumented; coverage.log is the log
# of a run of it.
# Needs: apt-get install aapt android-framework-res zip.  Not signed.
# Usage: stubs/sample-app/build.sh [platforms dir, default /tmp/platforms (made when missing)]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
platforms=${1:-/tmp/platforms}
jar=$platforms/android-16/android.jar
[ -f "$jar" ] || "$here/../make-platforms.sh" "$platforms"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
out=$(mvn -q -B -f "$here/../../pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/cp.txt" 2>&1) || { echo "$out" >&2; exit 1; }
javac -nowarn -g:source,lines --release 8 -cp "$jar" -d "$work/classes" $(find "$here/src" -name '*.java')
java -cp "$(cat "$work/cp.txt")" soot.Main -process-dir "$work/classes" -src-prec only-class \
    -soot-classpath "$jar" -allow-phantom-refs -output-format dex -output-dir "$work/dex" >/dev/null
aapt package -f -M "$here/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$work/sample.apk"
mkdir "$work/final"
java -cp "$(cat "$work/cp.txt")" "$here/StripLocals.java" "$work/dex/classes.dex" "$work/final/classes.dex"
(cd "$work/final" && touch -t 198001010000 classes.dex && zip -q -X "$work/sample.apk" classes.dex)
cp "$work/sample.apk" "$here/sample.apk"
ls -l "$here/sample.apk"
