#!/usr/bin/env bash
# Turns the AndroidX .aar files that Maven copied into something javac and Robolectric can use:
# their classes go into target/classes (Robolectric's own into target/test-classes), and Debian's
# aapt makes R for the app and each library, and the resource package named in test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res_args=() packages=()
for kind in main test; do
    out=$t/classes
    [ "$kind" = test ] && out=$t/test-classes
    mkdir -p "$out"
    for aar in "$t/aar/$kind"/*.aar; do
        [ -f "$aar" ] || continue
        dir=$t/aar-unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ]; then
            # This aapt refuses <id name="x"/>; <item type="id" name="x"/> means the same.
            find "$dir/res" -name '*.xml' -path '*/values*' \
                -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
