#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}, puts their classes where javac and
# surefire look (target/classes, target/test-classes), and links the app's resources with Debian's
# aapt into R.java (target/generated-sources/aapt) and target/resources.ap_ for Robolectric.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/unpacked" "$T/generated-sources/aapt"
mkdir -p "$T/aar/unpacked" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"
packages=""
resdirs=()
for scope in main test; do
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    for aar in "$T/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$T/aar/unpacked/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            # exit status 11: the jar holds nothing but META-INF
            if [ -e "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]; fi
        done
        if [ "$scope" = main ]; then
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            packages="${packages:+$packages:}$pkg"
            [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resdirs+=(-S "$dir/res")
        fi
    done
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    "${assets[@]}" -I "$FRAMEWORK" --extra-packages "$packages" \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
