#!/usr/bin/env bash
# Compiles the app's resources with the AARs' ones: R classes for the app and each AAR package
# (into $4/generated-sources/r) and the resource package $4/resources.ap_ that Robolectric loads.
# Usage: aapt.sh <src/main> <unpacked AARs> <android-all jar> <target dir>
set -euo pipefail
main=$1 aars=$2 android_all=$3 target=$4
framework=/usr/share/android-framework-res/framework-res.apk

# Debian's framework-res is API 29: the newer android: attributes that the AARs use are declared,
# with their real ids from android-all, in a small supplementary package "android".
extra=$target/android-extra
rm -rf "$extra" && mkdir -p "$extra/res/values"
aapt dump resources "$framework" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$extra/known"
javap -cp "$android_all" -constants 'android.R$attr' \
    | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(-\?[0-9]*\);/\1 \2/p' | sort -k1,1 > "$extra/all"
{
    echo '<resources>'
    join -v1 "$extra/all" "$extra/known" | while read -r name id; do
        printf '<public type="attr" name="%s" id="0x%08x"/><attr name="%s"/>\n' "$name" "$id" "$name"
    done
    echo '</resources>'
} > "$extra/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$extra/AndroidManifest.xml"
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -F "$extra/android-extra.apk"

res=(-S "$main/res")
packages=()
for dir in "$aars"/*/; do
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name="x"/> in a library's values files.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$main/AndroidManifest.xml" "${res[@]}" \
    -I "$extra/android-extra.apk" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
