#!/usr/bin/env bash
# Android build steps that Maven has no plugin for. Called by exec-maven-plugin (phase generate-sources)
# in the app module:  android-gen.sh <app module dir> <unpacked-AAR dir>...
#  1. aapt (Debian, v1) over the app's res + every AAR's res -> R.java for the app package and for every
#     library package that has resources (--extra-packages), and target/android/resources.ap_ for Robolectric
#  2. aidl (Debian) over src/main/aidl -> target/generated-sources/aidl
#  3. target/test-classes/com/android/tools/test_config.properties: Robolectric's binary resources mode
set -euo pipefail
shopt -s nullglob
BASE=$(cd "$1" && pwd); shift
T="$BASE/target"
GEN_R="$T/generated-sources/r"
GEN_AIDL="$T/generated-sources/aidl"
OUT="$T/android"
FRAMEWORK_RES="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)

for tool in aapt aidl; do
  command -v "$tool" >/dev/null 2>&1 || { echo "android-gen: '$tool' not found - run ./setup.sh first" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-gen: $FRAMEWORK_RES missing - run ./setup.sh first" >&2; exit 1; }

rm -rf "$GEN_R" "$GEN_AIDL" "$OUT"
mkdir -p "$GEN_R" "$GEN_AIDL" "$OUT/assets" "$T/test-classes/com/android/tools"

# 1. resources. aapt v1: the first -S wins, later ones are overlays (hence --auto-add-overlay)
res_args=(-S "$BASE/src/main/res")
extra_pkgs=()
for aars in "$@"; do
  for d in "$aars"/*/; do
    d=${d%/}
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
      [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && extra_pkgs+=("$pkg")
    fi
  done
done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$OUT/assets/"
extra_arg=()
if [ ${#extra_pkgs[@]} -gt 0 ]; then
  extra_arg=(--extra-packages "$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd: -)")
fi
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" -A "$OUT/assets" \
  -I "$FRAMEWORK_RES" -J "$GEN_R" "${extra_arg[@]}" -F "$OUT/resources.ap_"
# No manifest merger: Robolectric gets the app manifest as it is.
cp "$MANIFEST" "$OUT/AndroidManifest.xml"

# 2. AIDL
if [ -d "$BASE/src/main/aidl" ]; then
  mapfile -t aidl_files < <(find "$BASE/src/main/aidl" -name '*.aidl' | sort)
  if [ ${#aidl_files[@]} -gt 0 ]; then
    aidl --lang=java -I "$BASE/src/main/aidl" -o "$GEN_AIDL" "${aidl_files[@]}"
  fi
fi

# 3. Robolectric (same keys the Android Gradle plugin writes)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_custom_package=$APP_PACKAGE
PROPS
echo "android-gen: R.java for $APP_PACKAGE + ${#extra_pkgs[@]} library packages; resources.ap_, AIDL, test_config.properties done"
