#!/bin/bash
# Run by Maven at generate-sources: unpacks the support library's AARs onto the class paths and
# makes R and target/resources.ap_ with Debian's aapt. Arguments: project dir, target dir.
set -e
base=$1
cd "$2"
unpack() {
    for a in "$1"/*.aar; do
        d=${a%.aar}
        mkdir -p "$d"
        (cd "$d" && jar xf "../$(basename "$a")")
        if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "../$d/classes.jar"); fi
    done
    rm -rf "$2/META-INF"
}
unpack aar classes
unpack aar-test test-classes
res=()
for d in aar/*/; do [ -d "$d/res" ] && res+=(-S "$d/res"); done
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview:android.support.compat:android.support.coreui:android.support.fragment:android.support.coreutils \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
