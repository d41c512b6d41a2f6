#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that Maven copied to target/aar-files
# and puts its classes in target/classes (with "test": target/test-aar-files, target/test-classes).
# Then it builds R (for the app and each support library) and the resource package Robolectric
# loads, from the app's res/ and assets/ and the res/ of each AAR.
set -euo pipefail
cd "$(dirname "$0")"
if [ "${1:-}" = test ]; then from=target/test-aar-files to=target/test-aar classes=target/test-classes
else from=target/aar-files to=target/aar classes=target/classes; fi
mkdir -p "$classes" "$to"
for file in $(find "$from" -name '*.aar'); do
  dir="$to/$(dirname "${file#$from/}" | tr / .)"
  [ -d "$dir" ] && continue
  unzip -q -o "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"
  done
done
[ "${1:-}" = test ] && exit 0
gen=target/generated-sources/r
mkdir -p "$gen" target/test-classes/com/android/tools src/main/assets
args=() packages=()
for aar in target/aar/*/; do
  [ -d "$aar/res" ] || continue
  args+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.garrilia.mp3.lagu.sunda.offline
PROPS
