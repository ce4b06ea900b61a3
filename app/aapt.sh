#!/bin/bash
# Builds R (the app's package and every library package) and the resources apk with Debian's aapt,
# and writes the Robolectric test config that points at them.
# $1 = repository root, $2 = the app module's target folder, $3 = the unzipped AAR resources.
set -e
root=$1; target=$2; libs=$3
args=(); pkgs=()
for dir in "$libs"/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/assets"
# the AARs' assets (e.g. the date picker's font) go into the apk as on a device
for aar in "$libs"/../aars/*.aar; do unzip -q -o "$aar" 'assets/*' -d "$target" 2>/dev/null || true; done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${args[@]}" -A "$target/assets" \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalrito.joujou
CONFIG
