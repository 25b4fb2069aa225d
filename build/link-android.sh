#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aars, puts their
# classes in target/classes, links every resource with Debian's aapt against API 29's framework-res,
# writes the libraries' R classes, and writes Robolectric's test config for the linked resources.
set -euo pipefail
capacitor=$1
top=$(cd "$(dirname "$0")/.." && pwd)
out=$top/target
cd "$top"
rm -rf "$out/aar" "$out/assets" "$out/generated-sources/aapt"
mkdir -p "$out/aar" "$out/assets" "$out/classes" "$out/generated-sources/aapt" "$out/test-classes/com/android/tools"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads <item type="id" name="x"/> where newer AARs write <id name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -s "$dir/R.txt" ] && [ -n "$package" ]; then packages+=":$package"; fi
done

cp -r "$capacitor/assets/." "$out/assets/"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$out/assets/"; fi

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/aapt" \
  --extra-packages "$packages" -F "$out/resources.ap_"
# The app's own R is src/main/java/com/rallaro/ka/beta/R.java
rm "$out/generated-sources/aapt/com/rallaro/ka/beta/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.rallaro.ka.beta
EOF
