#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res
# and the app's res go through Debian's aapt into target/resources.apk (what Robolectric loads),
# with an R.java for every library package. Usage: android-resources.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
unpacked=$target/aar-unpacked
rjava=$target/generated-sources/r
rm -rf "$unpacked" "$rjava"
mkdir -p "$unpacked" "$rjava" "$target/classes" "$target/test-classes/com/android/tools"
packages=()
res_dirs=()
for aar in "$target"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$target/classes"; fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # This aapt knows API 29: resources for newer versions go, and so do the forms it can't read.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res_dirs+=(-S "$dir/res")
done
rm -f "$target/classes/META-INF/MANIFEST.MF" "$target/classes/module-info.class"
# An R class is written for each library package whose code reads its own resources.
kinds='(id|string|attr|style|styleable|dimen|drawable|layout|color|integer|bool|anim|animator|interpolator|raw|xml|font|array|transition)'
referenced=$(grep -rhoaE "[A-Za-z0-9/_]+/R\\\$$kinds" "$target/classes" | sed -E 's|/R\$.*||' | tr / . | sort -u)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -Fxf <(echo "$referenced") | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$target/AndroidManifest.xml" -S src/main/res "${res_dirs[@]}" \
  -I "$framework" -J "$rjava" -F "$target/resources.apk"
# The app's own R.java is the committed one.
rm -f "$rjava/ru/dratador/app/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=ru.dratador.app
PROPS
