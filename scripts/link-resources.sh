#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks each AAR that Maven copied into target/aar, puts its classes on
# the class paths (target/classes), links the app's res with Capacitor's and the libraries' through
# Debian's aapt, writes each library package's R, merges the assets, and tells Robolectric where all of
# it lies (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar-unpacked" "$target/aar-res" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/classes" "$target/aar-unpacked" "$target/test-classes/com/android/tools" "$target/aar-res" \
    "$target/generated-sources/r" "$target/assets"

resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$target/aar-unpacked/$name
    unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qqo "$aar/classes.jar" -d "$target/classes"
    for jar in "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes"
    done
    [ -d "$aar/res" ] || continue
    # The build's copy only: aapt takes ids as <item type="id"/>, and framework-res (API 29) has no lStar.
    cp -r "$aar/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>||g' -e 's|android:lStar="[^"]*"||g' {} +
    resources+=(-S "$target/aar-res/$name")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
done

cp -r "$capacitor/assets/." "$target/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I "$framework" -A "$target/assets" -J "$target/generated-sources/r" \
    --extra-packages "$packages" -F "$target/resources.ap_"
# The committed src/main/java/app/valronor/mi/R.java stays the app's R.
rm -f "$target/generated-sources/r/app/valronor/mi/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=app.valronor.mi
EOF
