#!/usr/bin/env bash
# Build step (generate-sources): Debian's aapt v1 links the app's processed res (target/processed-res, from
# DataBindingGen) with every AAR's res, writes R.java for the app and each library package, and the resource
# package Robolectric loads (target/resources.ap_).
# Usage: aapt.sh <aapt> <framework-res.apk> <target dir>
set -euo pipefail
aapt=$1
framework=$2
target=$3

res_args=(-S "$target/processed-res")
while IFS= read -r dir || [ -n "$dir" ]; do
    [ -n "$dir" ] && res_args+=(-S "$dir")
done < "$target/aar-res.txt"
packages=$(sed '/^$/d' "$target/aar-packages.txt" | sort -u | paste -sd:)
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
"$aapt" package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$framework" \
    "${res_args[@]}" \
    "${asset_args[@]}" \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
echo "[aapt] R for com.nordalix.sydroid and $packages -> $target/resources.ap_"
