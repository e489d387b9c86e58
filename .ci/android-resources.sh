#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): puts the classes of each library AAR on the class path, links the
# app's and the libraries' resources with Debian's aapt2 into target/android/resources.ap_, generates R, and
# tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/flat" "$T/android" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

packages=()
libs=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    # Libraries that only the tests bring (Robolectric's androidx.test) go on the test class path.
    case $name in androidx.test.*) classes=$T/test-classes ;; *) classes=$T/classes ;; esac
    if [ ! -e "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] || continue
            unzip -qo "$jar" -x 'META-INF/*' -d "$classes" 2>/dev/null || [ $? -eq 11 ]  # 11: the jar has no META-INF
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
        fi
        touch "$dir/.done"
    fi
    [ -e "$T/flat/$name.zip" ] && libs+=(-R "$T/flat/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

rm -f "$T/flat/app.zip"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
rm -rf "$T/generated-sources/r"/*
aapt2 link -o "$T/android/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
    "${libs[@]}" -R "$T/flat/app.zip" --auto-add-overlay --java "$T/generated-sources/r" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=net.dorrerex.antepguide
PROPS
