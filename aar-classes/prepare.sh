#!/bin/bash
# Unzips each AAR that Maven copied to target/aar: its classes (classes.jar, libs/*.jar) go to
# target/classes, its res joins the app's res for aapt, which makes R for the app and every AAR
# package (ids matching), the binary resources for Robolectric, and test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
kod=$(cd ../src/main && pwd)
ki=$(pwd)/target
rm -rf "$ki/aar-unpacked" "$ki/generated-sources/r"
mkdir -p "$ki/classes/com/android/tools" "$ki/aar-unpacked" "$ki/generated-sources/r"
resek=()
csomagok=()
for aar in "$ki"/aar/*.aar; do
    d="$ki/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$ki/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 takes ids only as <item type="id"/>
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        resek+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        csomagok+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
rm -f "$ki"/classes/META-INF/*.kotlin_module
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$kod/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S "$kod/res" "${resek[@]}" -A "$kod/assets" \
    --extra-packages "$(IFS=:; echo "${csomagok[*]}")" \
    -J "$ki/generated-sources/r" -F "$ki/resources.ap_"
cat > "$ki/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$kod/AndroidManifest.xml
android_resource_apk=$ki/resources.ap_
android_custom_package=hu.norreza.inwerclient
PROPS
