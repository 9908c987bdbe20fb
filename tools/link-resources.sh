#!/usr/bin/env bash
# Links the app's Android resources with Capacitor's and every AAR's into the resource apk that
# Robolectric reads, generates each library's R class, and unpacks the AARs' classes.
# Runs from Maven's generate-sources phase, after the AARs are copied to target/aar.
set -euo pipefail
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar-x" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/assets" "$target/generated-sources/r" "$target/classes" \
    "$target/test-classes/com/android/tools"

resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
    unpacked="$target/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$unpacked"
    for jar in "$unpacked/classes.jar" "$unpacked"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$unpacked/res" ]; then
        # aapt 10 rejects <id name="x"/>: the same id as an item links.
        find "$unpacked/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$unpacked/res")
    fi
    if [ -f "$unpacked/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml")
    fi
done

cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay --debug-mode -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" -A "$target/assets" \
    --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.apk"
# R.java in src/main/java stays the app's R class.
rm "$target/generated-sources/r/com/jalvanor/learning/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=com.jalvanor.learning
PROPERTIES
