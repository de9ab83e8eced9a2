#!/usr/bin/env bash
# Part of the Maven build (generate-sources). Unpacks every AAR that Maven copied to target/aars,
# puts its classes on the class path (target/classes), links the app's manifest, res and assets
# with the AARs' res through Debian's aapt (R.java for the app and each AAR with resources, and
# the resource APK), and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
mkdir -p "$t/classes" "$t/aar" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
libs=()
packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$t/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
        fi
    fi
    if [ -d "$dir/res" ]; then
        libs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
if [ -d src/main/assets ]; then
    assets=(-A src/main/assets)
fi
extra=$(IFS=:; echo "${packages[*]}")
# aapt refuses asset names that are not ASCII; those are added to the resource APK below.
ignore='!.svn:!.git:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*.scc:*~:!隐私协议.html:!用户协议.html'
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --ignore-assets "$ignore" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
(cd src/main && jar uf "$t/resources.ap_" assets/html/隐私协议.html assets/html/用户协议.html)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.bridavia.arcamera
PROPS
