#!/usr/bin/env bash
# Turns a module's AAR dependencies into something Maven can use.
# Called by exec-maven-plugin (phase process-resources) in the android-libs / android-test-libs modules, after
# maven-dependency-plugin:copy-dependencies copied every AAR to <module>/target/aar-files/
# (dependency:unpack-dependencies cannot: "No such archiver: 'aar'").
#  - each AAR is unzipped to <module>/target/aars/<artifactId>-<version>/ (res/, R.txt, AndroidManifest.xml, ...)
#  - its classes.jar and libs/*.jar are unzipped into <module>/target/classes: in a reactor build Maven hands
#    that folder to the modules that depend on this one (javac, kotlinc, kapt and surefire all see it).
#    (Unzipping into the app module's own target/classes does NOT work: kotlin-maven-plugin drops the
#    module's output folder from kotlinc's/kapt's class path.)
#  - aapt2-only resource syntax is rewritten for Debian's aapt (v1).
set -euo pipefail
shopt -s nullglob
T="$(cd "${1:-.}" && pwd)/target"
command -v unzip >/dev/null 2>&1 || { echo "unpack-aars: 'unzip' not found - run ./setup.sh first" >&2; exit 1; }
mkdir -p "$T/aars" "$T/classes"
n=0
for aar in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$aar" .aar)"
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    # <id name="x"/> is aapt2 shorthand; aapt v1 says "Found tag id where item is expected"
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"    # (no -x: unzip exits 11 when an excluded name is absent)
  done
  n=$((n+1))
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
echo "unpack-aars: $n AARs -> $T/classes"
