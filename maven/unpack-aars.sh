#!/usr/bin/env bash
# Unpacks each AAR in $1 into $2/<name> (its resources and manifest, for aapt) and puts its
# classes (classes.jar, libs/*.jar) into $3, the module's own classes.
set -euo pipefail
aars=$1 out=$2 classes=$3
mkdir -p "$out" "$classes"
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "${out:?}/$name"
    unzip -q -o "$aar" -d "$out/$name"
    for jar in "$out/$name"/classes.jar "$out/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x META-INF/MANIFEST.MF; fi
    done
done
