#!/bin/bash
# Unzips the AARs in $1: classes (classes.jar and libs/*.jar) into $2; when $3 is given, each AAR's
# res/ and AndroidManifest.xml into $3/<aar name>/ for aapt.
set -e
aars=$1; classes=$2; res=$3
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    tmp=$(mktemp -d)
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -n "$res" ]; then
        mkdir -p "$res/$name"
        cp "$tmp/AndroidManifest.xml" "$res/$name/"
        [ -d "$tmp/res" ] && cp -r "$tmp/res" "$res/$name/"
    fi
    rm -rf "$tmp"
done
rm -rf "$classes/META-INF"
