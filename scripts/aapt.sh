#!/usr/bin/env bash
# Makes R.java and the resource APK (target/app.ap_) with Debian's aapt, from the app's
# resources and those of the AARs that Maven copied to target/aars.
set -eu
cd "$(dirname "$0")/.."
out=target/app.ap_
if [ -f "$out" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml target/aars -newer "$out" -print -quit)" ]; then
    exit 0
fi
res_args=()
packages=()
for aar in target/aars/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    rm -rf target/classes/META-INF
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$extra" -F "$out"
