#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into <build dir>/aars and puts their classes into the
# classes dir (Maven puts no AAR on a class path), then makes R for the app and for every AAR
# that has resources, and the resources APK and test_config.properties through which
# Robolectric finds them. Called by Maven with the build dir and the classes dir.
set -euo pipefail
out="$1"
classes="$2"
root="$(cd "$(dirname "$0")" && pwd)"
res=()
pkgs=()
mkdir -p "$classes"
for aar in "$out"/aars/*.aar; do
    d="${aar%.aar}"
    if [ ! -d "$d" ]; then
        unzip -q -o "$aar" -d "$d"
        unzip -q -o "$d/classes.jar" -d "$classes" -x 'META-INF/*' > /dev/null
        for lib in "$d"/libs/*.jar; do
            [ -f "$lib" ] && unzip -q -o "$lib" -d "$classes" -x 'META-INF/*' > /dev/null
        done
    fi
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
mkdir -p "$out/generated-sources/r" "$out/robolectric/com/android/tools"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/robolectric/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$out/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/robolectric/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.syvodor.livemoney
PROPS
