#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here.
#   android-build.sh TARGET [GEN_DIR AP_FILE]
# 1. Unpacks every AAR of TARGET/aars and puts its classes.jar on the class path (TARGET/classes).
# 2. Compiles src/main/res, stubs/res and the AARs' res folders with Debian's aapt against
#    framework-res.apk: R classes for the app and each library package into GEN_DIR, the binary
#    resources into AP_FILE, and the config that points Robolectric at them.
set -euo pipefail
T=$(realpath "$1"); P=$(cd "$(dirname "$0")/.." && pwd)
GEN=${2:-$T/generated-sources/r}; AP=${3:-$T/resources.ap_}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar-files" "$T/aar-classes" "$T/aar-res" "$T/classes" "$GEN"
res=(-S "$P/src/main/res" -S "$P/stubs/res"); pkgs=com.viethoa
for f in "${AARS:-$T/aars}"/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar-files/$n
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ] && [ ! -e "$T/aar-classes/.$n" ]; then
    unzip -qo "$d/classes.jar" -d "$T/aar-classes" && touch "$T/aar-classes/.$n"
  fi
  if [ -d "$d/res" ]; then
    if [ ! -d "$T/aar-res/$n" ]; then
      # Three fixes that aapt 1 needs (see ../shared/BUILD-NOTES.md).
      cp -r "$d/res" "$T/aar-res/$n.tmp"
      find "$T/aar-res/$n.tmp" -name 'values*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
      find "$T/aar-res/$n.tmp" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      mv "$T/aar-res/$n.tmp" "$T/aar-res/$n"
    fi
    res+=(-S "$T/aar-res/$n")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
[ -e "$T/classes/.aar-classes" ] || { cp -a "$T/aar-classes/." "$T/classes/" && touch "$T/classes/.aar-classes"; }
aapt package -f -m -M "$P/src/main/AndroidManifest.xml" "${res[@]}" --auto-add-overlay \
  --extra-packages "$pkgs" -I "$FRAMEWORK" -J "$GEN" -F "$AP"
mkdir -p "$T/classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dradedor.cofidoc\n' \
  "$P/src/main/AndroidManifest.xml" "$AP" > "$T/classes/com/android/tools/test_config.properties"
