#!/usr/bin/env bash
# Stand-in for an Android SDK "platforms" folder: lays out <dir>/android-16/android.jar from
# Maven's com.google.android:android:4.1.1.4 plus the JDK's java.base classes (Soot needs
# java.lang and friends in that jar; the Maven artifact leaves them out).
# Usage: stubs/make-platforms.sh <dir>      e.g. stubs/make-platforms.sh /tmp/platforms
set -euo pipefail
dir=${1:?usage: make-platforms.sh <dir>}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
out=$(mvn -q -B dependency:copy -Dartifact=com.google.android:android:4.1.1.4:jar -DoutputDirectory="$work" 2>&1) \
    || { echo "$out" >&2; exit 1; }
mkdir -p "$work/classes"
(cd "$work/classes" && jar xf ../android-4.1.1.4.jar)
jimage extract --dir "$work/jdk" --include 'regex:/java.base/java/.*' "$java_home/lib/modules"
# The JDK's classes win over the artifact's java.* stubs.
cp -r "$work/jdk/java.base/java" "$work/classes/"
mkdir -p "$dir/android-16"
rm -f "$dir/android-16/android.jar"
jar cf "$dir/android-16/android.jar" -C "$work/classes" .
echo "$dir/android-16/android.jar"
