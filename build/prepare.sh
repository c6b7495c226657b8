#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries Maven resolved,
# compiles the app's and the libraries' resources with Debian's aapt into R classes and the
# resource package Robolectric loads, and compiles the native engine into libnative-lib.so.
set -euo pipefail
shopt -s nullglob
base=$1; target=$2; javahome=$3
aars="$target/aars"; classes="$target/classes"; gen="$target/generated-sources/r"
mkdir -p "$aars" "$classes" "$gen" "$target/native"

resdirs=(); packages=()
IFS=":" read -ra files < "$target/aar-list.txt" || true
for aar in "${files[@]}"; do
    [ -f "$aar" ] || continue
    dir="$aars/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${resdirs[@]}" \
    -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -Wall -I"$javahome/include" -I"$javahome/include/linux" \
    -I"$base/src/main/c" -I"$base/stubs" \
    "$base"/src/main/c/*.c "$base"/stubs/*.c -lpthread -lm \
    -o "$target/native/libnative-lib.so"
