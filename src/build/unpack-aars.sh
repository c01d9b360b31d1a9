#!/usr/bin/env bash
# Build step (generate-sources): Maven puts no AAR on a class path, so unpack them here.
#   main AARs (target/aars-main.txt, plus the jetified recyclerview-swipe): classes.jar -> target/classes,
#                                       res/ and manifest package -> target/aar-res.txt, target/aar-packages.txt
#   test-only AARs (target/aars-test.txt less the main ones, e.g. androidx.test:monitor) -> target/test-classes
# Also writes target/compile-classpath.txt (android-all, jar deps, every main classes.jar) for plain javac checks.
# Usage: unpack-aars.sh <target dir> <jetified aar>
set -euo pipefail
target=$1
jetified=$2
aardir=$target/aar
mkdir -p "$aardir" "$target/classes" "$target/test-classes" "$target/tmp"

# The build-classpath files are ':'-separated with no trailing newline: split them without `while read`.
split() { if [ -f "$1" ]; then { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; fi; }
mapfile -t main < <(split "$target/aars-main.txt"; echo "$jetified")
mapfile -t test < <(split "$target/aars-test.txt")

: > "$target/aar-res.txt"
: > "$target/aar-packages.txt"
jars=()

unpack() { # <aar> <classes destination>; prints the unpacked dir
    local aar=$1 dest=$2 dir
    dir=$aardir/$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$dest"
        jars+=("$jar")
    done
    # aapt v1 rejects <id name="x"/> in library values: rewrite to <item type="id" name="x"/>
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
}

for aar in "${main[@]}"; do
    unpack "$aar" "$target/classes"
    dir=$aardir/$(basename "$aar" .aar)
    has_res=
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && has_res=1
    [ -n "$has_res" ] && echo "$dir/res" >> "$target/aar-res.txt"
    # an R class for each library whose code names resources (own res or an R.txt from its dependencies)
    if [ -n "$has_res" ] || [ -s "$dir/R.txt" ]; then
        sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$target/aar-packages.txt"
    fi
done
main_jars=("${jars[@]}")

for aar in "${test[@]}"; do
    skip=
    for m in "${main[@]}"; do [ "$m" = "$aar" ] && skip=1 && break; done
    [ -n "$skip" ] || unpack "$aar" "$target/test-classes"
done

{ split "$target/jars-main.txt"; printf '%s\n' "${main_jars[@]}"; } | paste -sd: > "$target/compile-classpath.txt"
echo "[aar] ${#main[@]} main AARs -> $target/classes; $(wc -l < "$target/aar-res.txt") with res; classpath: $target/compile-classpath.txt"
