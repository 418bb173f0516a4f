#!/usr/bin/env bash
# Puts each AAR's classes on the class path (main ones in target/classes, test ones in
# target/test-classes) and makes R with aapt from the app's res merged with the AARs' res.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
res_args=()
for scope in main test; do
    dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
    mkdir -p "$dest"
    for aar in "$out"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        # The test scope holds the main AARs too: only the ones main lacks go to test-classes.
        [ "$scope" = test ] && [ -e "$out/aars/main/$(basename "$aar")" ] && continue
        dir=$out/aars/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
        for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"; done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    done
done
mkdir -p $out/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $out/generated-sources/r -F $out/app.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout
