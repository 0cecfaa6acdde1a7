#!/usr/bin/env bash
# Called by Maven (generate-sources) after maven-dependency-plugin:build-classpath wrote the
# resolved AAR files (all scopes, transitive) to <target>/aars.txt.
#   1. unzips each AAR into <target>/aar/<name>/ and its classes.jar (+ libs/*.jar) into <target>/classes
#   2. runs aapt once: R.java for the app and for every AAR's package, plus the resources APK
# usage: aapt.sh <target dir> <framework-res.apk> <project dir>
set -euo pipefail
TARGET=$1
FRAMEWORK=$2
BASE=$3
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$TARGET/aar" "$TARGET/generated-sources/r"
mkdir -p "$TARGET/aar" "$TARGET/classes" "$TARGET/generated-sources/r"
res_args=()
pkgs=()
IFS=: read -r -a aars < "$TARGET/aars.txt" || true   # file has no trailing newline
for aar in "${aars[@]}"; do
  dir=$TARGET/aar/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$TARGET/classes" && jar xf "$jar"); fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2-only syntax that aapt 10 rejects ("Found tag id where item is expected")
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    find "$dir/res" -name "*.xml" -exec sed -i -e "/<attr name=\"android:lStar\"/d" -e "s/ android:lStar=\"[^\"]*\"//g" {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# Robolectric reads src/main/AndroidManifest.xml (test_config.properties) AND the compiled copy in
# resources.ap_ (labels, permissions, themes). aapt 10 knows only API 29 attributes, so compile a
# copy without the newer ones the app uses (add names here when aapt says "No resource identifier found").
mkdir -p "$TARGET/aapt"
sed -E 's/[[:space:]]+android:(usesPermissionFlags|dataExtractionRules|localeConfig|enableOnBackInvokedCallback)="[^"]*"//g' \
  "$BASE/src/main/AndroidManifest.xml" > "$TARGET/aapt/AndroidManifest.xml"

assets=()
if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi

aapt package -f -m --auto-add-overlay \
  -M "$TARGET/aapt/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$TARGET/generated-sources/r" \
  -F "$TARGET/resources.ap_"
